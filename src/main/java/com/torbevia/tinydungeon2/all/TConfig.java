/*
 * Builds and drives a full-screen settings overlay for the Avg activity: a translucent vertical
 * panel with a ListView of option rows above a close-button bar, placed in the caller's
 * AbsoluteLayout only while open. Row clicks flip or step values in globaldata.environment and
 * globaldata.flags, and seek bars push volumes into tmediaplayer. notifyDataSetChanged then makes
 * the adapter rebuild the visible rows from those current values. Opening takes three steps:
 * show() attaches the panel, later tick() calls advance the phase and start the slide-in through
 * show1(), and the animation's end sets PhaseTick. hide() slides the panel up, then detaches it,
 * clears tKey and returns to PhaseNone; isAnime blocks the close button while either slide runs.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

public class TConfig {
	/**
	 * Steps of the open sequence held in phase: show() sets PhaseShow, tick() moves it to
	 * PhaseShow1 and then PhaseShowWait, the slide-in's end sets PhaseTick and the slide-out's end
	 * returns to PhaseNone.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShow2 = 3;
	private static final int PhaseShowWait = 4;
	private static final int PhaseTick = 5;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListView listView;
	private Button button;
	private ListConfigAdapter listConfigAdapter;
	private GestureDetector gestureDetector;
	/**
	 * Current step of the open/close sequence; only tick(), show() and the animation end listeners
	 * change it.
	 */
	private int phase;
	/**
	 * True from the start of a slide animation until its end listener runs; the close button
	 * ignores clicks while it is set.
	 */
	private boolean isAnime;
	/**
	 * Set by the gesture listener: cleared on each touch-down and set once that touch becomes a
	 * long press.
	 */
	private boolean longtap;
	/**
	 * Text sizes for row captions and help lines, copied from the constants in the constructor and
	 * read by the adapter each time it builds a row.
	 */
	private float captionFontsize;
	private float captionHelpFontSize;

	/**
	 * Item indices in display order. getPosition turns a ListView row into one of these, so
	 * getView, isEnabled and the click handler all switch on them. The four Caption items are
	 * image headers, not settings.
	 */
	private static final int ItemCaptionText = 0;
	private static final int ItemMessageSpeed = 1;
	private static final int ItemAutoSpeed = 2;
	private static final int ItemSkipMode = 3;
	private static final int ItemCaptionSystem = 4;
	private static final int ItemEffectMode = 5;
	private static final int ItemVibrationMode = 6;
	private static final int ItemCaptionSound = 7;
	private static final int ItemBGMVolume = 8;
	private static final int ItemSEVolume = 9;
	private static final int ItemVoiceVolume = 10;
	private static final int ItemVoiceMode = 11;
	private static final int ItemVoiceCut = 12;
	private static final int ItemCaptionOther = 13;
	private static final int ItemStore = 14;
	private static final int ItemOther = 15;
	private static final int ItemReset = 16;
	private static final int ItemDownload = 17;
	/**
	 * One past ItemDownload; getCount starts from it and subtracts the hidden items.
	 */
	private static final int ItemCount = 18;

	/**
	 * ARGB colors: Enable and Disable mark the chosen and unchosen option labels in a row, and the
	 * background's 0xc0 alpha makes the panel partly transparent.
	 */
	private static final int ConfigEnableFontColor = 0xffe0e0e0;
	private static final int ConfigDisableFontColor = 0xff606060;
	/**
	 * Font sizes passed to TextView.setTextSize, which takes scaled pixels.
	 */
	private static final int ConfigCaptionFontSize = 18;
	private static final int ConfigCaptionHelpFontSize = 12;
	private static final int ConfigCaptionFontColor = 0xffe0e0e0;
	private static final int ConfigCaptionHelpFontColor = 0xff808080;
	private static final int ConfigCaptionDisabledFontColor = 0xffa0a0a0;
	private static final int ConfigBackgroundColor = 0xc0000000;
	private static final int ConfigSelectCursorColor = 0x80808080;

	/**
	 * Builds the whole view tree once, detached and invisible. context must be the Avg activity,
	 * because every cast of it to Avg throws ClassCastException otherwise. Sizes come from
	 * tScreenStatus, so the panel exactly covers the game surface.
	 */
	TConfig(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		// Height of the close bar and button, scaled by magnification; for example, 1.5 gives 72
		// px. The same amount is taken off the list height so the bar fits below the list.
		int closeSize = (int)(48 * ((Avg)context).tScreenStatus.magnification);

		captionFontsize = ConfigCaptionFontSize;
		captionHelpFontSize = ConfigCaptionHelpFontSize;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
			tScreenStatus.surfaceWidth,
			tScreenStatus.surfaceHeight,
			tScreenStatus.left,
			tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);

		// The detector sees only the touches that configOnTouchListener passes on; it is not
		// attached to a view itself.
		gestureDetector = new GestureDetector(this.context, simpleOnGestureListener);

		listConfigAdapter = new ListConfigAdapter(this.context);
		listView = new ListView(context);
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - closeSize,
				tScreenStatus.left,
				tScreenStatus.top));
		listView.setAdapter(listConfigAdapter);
		listConfigAdapter.notifyDataSetChanged();
		listView.setOnTouchListener(configOnTouchListener);
		listView.setOnItemClickListener(configOnItemClickListener);
		// Translucent gray highlight for the pressed or selected row.
		listView.setSelector(new PaintDrawable(ConfigSelectCursorColor));
		// A transparent cache color hint stops the list from painting an opaque background behind
		// rows while it scrolls over the translucent panel.
		listView.setCacheColorHint(0x00000000);
		// Removes the fade at the list's top and bottom edges.
		listView.setFadingEdgeLength(0);

		LinearLayout subLayout = new LinearLayout(context);
		subLayout.setGravity(Gravity.CENTER);
		subLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
		subLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		// The button is 48 by 80 units scaled by magnification, the same height as the bar that
		// holds it.
		button.setHeight(closeSize);
		button.setWidth((int)(80 * ((Avg)context).tScreenStatus.magnification));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.log("onClick");
				// Clicks are ignored while a slide runs, so no hide can begin during the slide-in
				// or while a slide-out is still going.
				if (!isAnime) {
					hide();
				}
			}
		});
		// The order of addView sets the vertical order: the list on top, the close bar beneath.
		subLayout.addView(button);
		layout.addView(listView);
		layout.addView(subLayout);

		// The panel stays invisible until the slide-in actually starts, so it is never seen at its
		// final spot before animating.
		layout.setVisibility(LinearLayout.INVISIBLE);

		phase = PhaseNone;
		isAnime = false;
	}

	/**
	 * Applies a row click to the stored setting, then notifyDataSetChanged redraws the rows so the
	 * bright option label follows the new value. Rows with no case here, such as the volume rows
	 * whose seek bars act on their own, do nothing. Caption and download rows never arrive,
	 * because isEnabled returns false for them.
	 */
	private final AdapterView.OnItemClickListener configOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position_, long id) {
			// The row is translated back to an item index first, since hidden items shift every
			// row after them.
			final int item = getPosition(position_);

			switch (item) {
			case ItemMessageSpeed:
				((Avg) context).globaldata.environment.incMessageSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemAutoSpeed:
				((Avg) context).globaldata.environment.incAutoSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemSkipMode:
				((Avg) context).globaldata.environment.setSkipMode(!((Avg) context).globaldata.environment.getSkipMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemEffectMode:
				((Avg) context).globaldata.environment.setEffectMode(!((Avg) context).globaldata.environment.getEffectMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVibrationMode:
				((Avg) context).globaldata.environment.setVibrationMode(!((Avg) context).globaldata.environment.getVibrationMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVoiceMode:
				((Avg) context).globaldata.environment.setVoiceMode(!((Avg) context).globaldata.environment.getVoiceMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVoiceCut:
				((Avg) context).globaldata.environment.setVoiceCut(!((Avg) context).globaldata.environment.getVoiceCut());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemStore:
				((Avg) context).globaldata.environment.setStoreMode(
						Convert2Int(((Avg) context).globaldata.environment.getStoreMode() == 0));
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemOther:
				((Avg) context).globaldata.flags.setGlobalFlag(
						((Avg) context).settings.otherMenuFlagNum,
						Convert2Int(((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.otherMenuFlagNum) == 0));
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemReset: {
				// Reset asks for confirmation first; nothing changes unless the positive button is
				// pressed, and No or the back key just close the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.config_reset_dialog_message);
				builder.setPositiveButton(R.string.config_reset_dialog_yes,
						new DialogInterface.OnClickListener() {
							// Restores defaults: both speeds to 1, skip off, effects on, vibration
							// off, voice on, voice cut off, and 50 on every track including all
							// four SE tracks. It then refreshes the rows so the seek bars and
							// highlights show the new values.
							public void onClick(DialogInterface dialog, int id) {
								((Avg) context).globaldata.environment.setMessageSpeed(1);
								((Avg) context).globaldata.environment.setAutoSpeed(1);
								((Avg) context).globaldata.environment.setSkipMode(false);
								((Avg) context).globaldata.environment.setEffectMode(true);
								((Avg) context).globaldata.environment.setVibrationMode(false);
								((Avg) context).globaldata.environment.setVoiceMode(true);
								((Avg) context).globaldata.environment.setVoiceCut(false);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE1, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE2, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE3, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, 50);
								listConfigAdapter.notifyDataSetChanged();
							}
						});
				builder.setNegativeButton(R.string.config_reset_dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
					}
				});
				builder.setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
			}
		}
	};

	private final View.OnTouchListener configOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Feeds every list touch to the gesture detector. Returning false leaves the event
			// unconsumed, so the ListView still scrolls and fires item clicks.
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener
			= new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			longtap = false;
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			longtap = true;
			super.onLongPress(e);
		}
	};

	/**
	 * Supplies one row view per visible item; each method converts the ListView position with
	 * getPosition before deciding what the row is.
	 */
	private class ListConfigAdapter extends BaseAdapter {
		private Context context;

		public ListConfigAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Starts from all items and subtracts the hidden ones, matching the skips in
			// getPosition. Example: voiceUse false with the other two flags true gives 18 - 3 - 1
			// = 14 rows.
			int itemCount = ItemCount;
			if (!((Avg)this.context).settings.voiceUse) {
				itemCount -= 3;
			}
			if (!((Avg)this.context).settings.otherMenuUse) {
				itemCount--;
			}
			if (!((Avg)this.context).storePackageFlag) {
				itemCount--;
			}
			// This decrement runs in every case and removes the last item, ItemDownload, from the
			// count, so getPosition never maps a row to it.
			itemCount--;

			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from live settings in getView, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position_, View view_, ViewGroup parent) {
			// A fresh row is built on every call and view_ is not reused, so each refresh reads
			// the current setting values.
			int position = getPosition(position_);
			LinearLayout layout = new LinearLayout(this.context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// Header items become a full-width image on config_back. Every other item gets a
			// caption line with its option controls on the right and a help line beneath.
			if (position == ItemCaptionText || position == ItemCaptionSystem ||
					position == ItemCaptionSound || position == ItemCaptionOther) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				int image = R.drawable.config_caption_sound;
				if (position == ItemCaptionText) {
					image = R.drawable.config_caption_text;
				}
				else if (position == ItemCaptionSystem) {
					image = R.drawable.config_caption_system;
				}
				else if (position == ItemCaptionSound) {
					image = R.drawable.config_caption_sound;
				}
				else if (position == ItemCaptionOther) {
					image = R.drawable.config_caption_other;
				}
				imageView.setImageResource(image);
				imageView.setBackgroundResource(R.drawable.config_back);
				imageView.setScaleType(ImageView.ScaleType.FIT_START);
				layout.addView(imageView);
			} else {
				// Padding scales with magnification: 16 units become 24 px at 1.5, and captions
				// get double that on each side.
				int padding = (int)(16 * ((Avg)this.context).tScreenStatus.magnification);

				LinearLayout subLayout = new LinearLayout(this.context);
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				TextView subText = new TextView(context);
				TextView textView = new TextView(context);
				textView.setTextSize(captionFontsize);
				textView.setTextColor(ConfigCaptionFontColor);
				textView.setPadding(padding * 2, 4, padding * 2, 2);
				subLayout.addView(textView);
				layout.addView(subLayout);

				subText = new TextView(context);
				subText.setTextSize(captionHelpFontSize);
				subText.setTextColor(ConfigCaptionHelpFontColor);
				subText.setPadding(padding * 2, 2, padding * 2, 4);
				layout.addView(subText);

				// Right-aligned container for the option labels or seek bar, placed in the same
				// horizontal row as the caption.
				LinearLayout item2Layout = new LinearLayout(context);
				item2Layout.setOrientation(LinearLayout.HORIZONTAL);
				item2Layout.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				item2Layout.setLayoutParams(layoutParams);

				if (position == ItemMessageSpeed) {
					textView.setText(R.string.config_caption_message_speed);
					subText.setText(R.string.config_help_message_speed);

					// The label whose index equals the stored speed is drawn bright and the others
					// dim; a value outside 0 to 2 leaves all three dim.
					int value = ((Avg)context).globaldata.environment.getMessageSpeed();
					for (int i = 0; i < 3; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_speed_slow);
						} else if (i == 1) {
							texts.setText(R.string.config_speed_normal);
						} else if (i == 2) {
							texts.setText(R.string.config_speed_fast);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemAutoSpeed) {
					textView.setText(R.string.config_caption_auto_speed);
					subText.setText(R.string.config_help_auto_speed);
					int value = ((Avg)context).globaldata.environment.getAutoSpeed();
					for (int i = 0; i < 3; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_speed_slow2);
						} else if (i == 1) {
							texts.setText(R.string.config_speed_normal2);
						} else if (i == 2) {
							texts.setText(R.string.config_speed_fast2);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemSkipMode) {
					textView.setText(R.string.config_caption_skip_mode);
					subText.setText(R.string.config_help_skip_mode);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						// The second label (index 1) is bright when skip mode is on, and the first
						// when it is off.
						texts.setTextColor(i == (((Avg)context).globaldata.environment.getSkipMode() ? 1 : 0) ?
								ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_skip_kidoku);
						} else if (i == 1) {
							texts.setText(R.string.config_skip_midoku);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemEffectMode) {
					textView.setText(R.string.config_caption_screen_effect);
					subText.setText(R.string.config_help_screen_effect);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						int value = ((Avg)context).globaldata.environment.getEffectMode() ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_disabled);
						} else if (i == 1) {
							texts.setText(R.string.config_enabled);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemVibrationMode) {
					textView.setText(R.string.config_caption_vibration);
					subText.setText(R.string.config_help_vibration);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						int value = ((Avg)context).globaldata.environment.getVibrationMode() ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_disabled);
						} else if (i == 1) {
							texts.setText(R.string.config_enabled);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemBGMVolume) {
					textView.setText(R.string.config_caption_bgm_volume);
					subText.setText(R.string.config_help_bgm_volume);
					SeekBar seekBar = new SeekBar(context);
					// The seek bar is 320 by 36 units scaled by magnification; its range of 0 to
					// 100 includes the 50 used by reset.
					AbsoluteLayout.LayoutParams layoutParams1 = new AbsoluteLayout.LayoutParams((int)(320 * ((Avg)context).tScreenStatus.magnification),
							(int)(36 * ((Avg)context).tScreenStatus.magnification), 0, 0);
					seekBar.setLayoutParams(layoutParams1);
					seekBar.setPadding(padding, 0, padding, 0);
					seekBar.setMax(100);
					// Initial progress is set before the listener is attached, so building the row
					// does not trigger a volume change.
					seekBar.setProgress(((Avg)context).globaldata.environment.getBGMVolume());
					// Every progress change sets the BGM track volume at once; the start and stop
					// tracking callbacks do nothing.
					SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
							((Avg)context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, progress);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};
					seekBar.setOnSeekBarChangeListener(changeListener);
					item2Layout.addView(seekBar);
					subLayout.addView(item2Layout);
				}
				else if (position == ItemSEVolume) {
					textView.setText(R.string.config_caption_se_volume);
					subText.setText(R.string.config_help_se_volume);
					SeekBar seekBar = new SeekBar(context);
					AbsoluteLayout.LayoutParams layoutParams1 = new AbsoluteLayout.LayoutParams((int)(320 * ((Avg)context).tScreenStatus.magnification),
							(int)(36 * ((Avg)context).tScreenStatus.magnification), 0, 0);
					seekBar.setLayoutParams(layoutParams1);
					seekBar.setPadding(padding, 0, padding, 0);
					seekBar.setMax(100);
					seekBar.setProgress(((Avg)context).globaldata.environment.getSEVolume());
					// Only TrackSE0 follows this bar, while reset sets all four SE tracks.
					SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
							((Avg)context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, progress);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};
					seekBar.setOnSeekBarChangeListener(changeListener);
					item2Layout.addView(seekBar);
					subLayout.addView(item2Layout);
				}
				else if (position == ItemVoiceVolume) {
					textView.setText(R.string.config_caption_voice_volume);
					subText.setText(R.string.config_help_voice_volume);
					SeekBar seekBar = new SeekBar(context);
					AbsoluteLayout.LayoutParams layoutParams1 = new AbsoluteLayout.LayoutParams((int)(320 * ((Avg)context).tScreenStatus.magnification),
							(int)(36 * ((Avg)context).tScreenStatus.magnification), 0, 0);
					seekBar.setLayoutParams(layoutParams1);
					seekBar.setPadding(padding, 0, padding, 0);
					seekBar.setMax(100);
					seekBar.setProgress(((Avg)context).globaldata.environment.getVoiceVolume());
					// Each progress change sets the voice track volume directly.
					SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
							((Avg)context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, progress);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};
					seekBar.setOnSeekBarChangeListener(changeListener);
					item2Layout.addView(seekBar);
					subLayout.addView(item2Layout);
				}
				else if (position == ItemVoiceMode) {
					textView.setText(R.string.config_caption_voice_mode);
					subText.setText(R.string.config_help_voice_mode);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						int value = ((Avg)context).globaldata.environment.getVoiceMode() ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_disabled);
						} else if (i == 1) {
							texts.setText(R.string.config_enabled);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemVoiceCut) {
					textView.setText(R.string.config_caption_voice_cut);
					subText.setText(R.string.config_help_voice_cut);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						int value = ((Avg)context).globaldata.environment.getVoiceCut() ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_disabled);
						} else if (i == 1) {
							texts.setText(R.string.config_enabled);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemStore) {
					textView.setText(R.string.config_caption_store);
					subText.setText(R.string.config_help_store);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						// Only a stored 1 highlights the yes label; any other value highlights no.
						int value = ((Avg)context).globaldata.environment.getStoreMode() == 1 ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_no);
						} else if (i == 1) {
							texts.setText(R.string.config_yes);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemOther) {
					textView.setText(R.string.config_caption_other);
					subText.setText(R.string.config_help_other);
					for (int i = 0; i < 2; i++) {
						TextView texts = new TextView(context);
						texts.setTextSize(captionFontsize);
						// The flag is read fresh for each label. With otherMenuFlagNot set, a
						// stored 0 shows as switch1 and anything else as switch2; without it, only
						// a stored 1 shows as switch1.
						int flag = ((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.otherMenuFlagNum);
						if (((Avg)context).settings.otherMenuFlagNot) {
							flag = flag == 0 ? 1 : 0;
						}
						int value = flag == 1 ? 1 : 0;
						texts.setTextColor(value == i ? ConfigEnableFontColor : ConfigDisableFontColor);
						if (i == 0) {
							texts.setText(R.string.config_other_switch2);
						} else if (i == 1) {
							texts.setText(R.string.config_other_switch1);
						} else {
							break;
						}
						texts.setPadding(padding, 0, padding, 0);
						item2Layout.addView(texts);
					}
					subLayout.addView(item2Layout);
				}
				else if (position == ItemReset) {
					// Reset has only caption and help text; its action is the dialog in the click
					// handler.
					textView.setText(R.string.config_caption_reset);
					subText.setText(R.string.config_help_reset);
				}
				else if (position == ItemDownload) {
					// Caption color and help text depend on authentication.bought, while isEnabled
					// keeps the row unclickable either way.
					textView.setTextColor(((Avg)context).authentication.bought ?
							ConfigCaptionFontColor : ConfigCaptionDisabledFontColor);
					textView.setText(R.string.config_caption_data_download);
					subText.setText(((Avg)context).authentication.bought ?
							R.string.config_help_data_download :
							R.string.config_help_data_download_disabled);
				}
			}

			return layout;
		}

		public boolean isEnabled(int pos) {
			// Header images and the download item return false, so the ListView neither highlights
			// nor reports clicks on them.
			int position = getPosition(pos);
			return !(position == ItemCaptionText || position == ItemCaptionSystem ||
					position == ItemCaptionSound || position == ItemCaptionOther ||
					position == ItemDownload);
		}
	}

	private int Convert2Int(boolean cond) {
		// Gives the 1/0 form stored by store mode and the global flags.
		return cond ? 1 : 0;
	}

	// Maps a list row to its item index, skipping the items that are hidden.
	private int getPosition(int pos) {
		// Hidden items are skipped in ascending order, so a row pushed past one gap can then pass
		// the next check. Example: with voiceUse and storePackageFlag false, row 11 becomes 14
		// after the voice skip and then 15 (ItemOther) after the store skip.
		int position = pos;
		if (!((Avg)context).settings.voiceUse && position >= ItemVoiceVolume) {
			position += 3;
		}
		if (!((Avg)context).storePackageFlag && position >= ItemStore) {
			position += 1;
		}
		if (!((Avg)context).settings.otherMenuUse && position >= ItemOther) {
			position += 1;
		}
		// With otherMenuUse false, both ItemOther and ItemDownload are skipped, so the row after
		// ItemStore maps straight to ItemReset.
		if (!((Avg)context).settings.otherMenuUse && position >= ItemDownload) {
			position += 1;
		}
		return position;
	}

	public boolean getVisible() {
		// True only from the start of the slide-in until the end of the slide-out; between show()
		// and show1() the panel is attached but still invisible.
		return (layout.getVisibility() == LinearLayout.VISIBLE);
	}

	public void hide() {
		// Slides the panel up by its own height over 250 ms; fill-after holds it off screen until
		// the end listener hides and detaches it.
		final Animation fadeOutAnimation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		fadeOutAnimation.setDuration(250);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setFillEnabled(true);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(LinearLayout.INVISIBLE);
				// Detaching here lets a later show() add the same layout again; adding it while it
				// still has a parent would throw.
				absoluteLayout.removeView(layout);
				((Avg)context).tKey.clear();
				((Avg)context).tKey.clearKeyCode();
				// PhaseNone makes tick() return false again, and clearing isAnime re-enables the
				// close button for the next open.
				phase = PhaseNone;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(fadeOutAnimation);
		// isAnime is set before the slide starts, so the close button cannot start a second hide.
		isAnime = true;
		// Refreshes the rows and asks the game canvas to redraw so the slide gets drawn.
		listConfigAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	public void setVisible(final boolean visible) {
		if (visible) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		// Only attaches the panel; the slide-in starts on the second tick() after this. Must not
		// be called again before hide has detached it, because adding a view that already has a
		// parent throws IllegalStateException.
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}

	public void show1() {
		// The start offset is minus the panel's height, so the panel slides down from above.
		// getHeight reports 0 before the first layout, and the tick that show() leaves before this
		// call gives the view time to be laid out.
		final Animation fadeInAnimation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		fadeInAnimation.setDuration(250);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The panel becomes visible only when the slide begins, at its off-screen start
				// position.
				layout.setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// PhaseTick marks the panel as fully open, and tick() keeps returning true there.
				phase = PhaseTick;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(fadeInAnimation);
		isAnime = true;
		listConfigAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	public boolean tick() {
		// Advances the open sequence one step per call and returns false only in PhaseNone, so
		// true means the overlay is opening, open or closing.
		boolean finished;

		switch (phase) {
			case PhaseNone:
				finished = false;
				break;
			case PhaseShow:
				// The first call after show() only advances the phase, leaving a tick before
				// show1() reads the panel's height.
				phase = PhaseShow1;
				finished = true;
				break;
			case PhaseShow1:
				show1();
				// Set after show1() returns, so the slide runs in PhaseShowWait until its end
				// listener moves the phase to PhaseTick.
				phase = PhaseShowWait;
				finished = true;
				break;
			case PhaseShow2:
				finished = true;
				break;
			case PhaseShowWait:
				finished = true;
				break;
			default:
				finished = true;
				break;
		}

		return finished;
	}

	private static class ViewHolder {
		public TextView tvCaption;
		public TextView tvHelp;
		public TextView[] tvItem = new TextView[3];
		public SeekBar sbVolume;
	}
}

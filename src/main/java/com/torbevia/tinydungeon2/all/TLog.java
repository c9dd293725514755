/*
 * Shows a message log as an overlay panel that slides down over the game surface: a list of at
 * most 100 entries above a close button. The panel is built once and is added to or removed from
 * the host AbsoluteLayout on each show and hide. tick() stages the showing: show() adds the panel,
 * two ticks later show1() starts a 250 ms slide-in, and when that ends the phase becomes
 * PhaseTick, where voiced entries become clickable. hide() slides the panel up, then removes it
 * and clears the host's touch state. The context is cast to Avg to reach the screen status, media
 * player, touch state and canvas.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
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

import java.util.ArrayList;
import java.util.List;

public class TLog {
	private static final int LogFontSize       = 14;
	private static final int LogFontColor      = 0xffe0e0e0;
	private static final int LogBackgroundColor = 0xc0000000;
	
	private Context context;
	private AbsoluteLayout absoluteLayout;

	private int phase;
	private boolean isAnime;
	private boolean visible;
	private LinearLayout layout;
	private ListView listView;
	private ListLogAdapter listLogAdapter;
	private Button button;
	private float fontsize;
	private int padding;

	private static final int PhaseNone      = 0;
	private static final int PhaseShow      = 1;
	private static final int PhaseShow1     = 2;
	private static final int PhaseShowWait  = 3;
	private static final int PhaseTick      = 4;
	private static final int PhaseHideWait  = 5;
	
	private String playVoicePath;
	
	public TLog(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		// Sizes scale with magnification; the list gets surfaceHeight minus this height so the
		// close-button row fits beneath it.
		final int buttonHeight = (int)(48 * ((Avg)context).tScreenStatus.magnification);
		float heightRatio = ((float)((Avg)context).tScreenStatus.surfaceHeight) / 480;
		// Font scales with surface height against a 480 base, so height 960 gives size 28; above
		// density 1.5 it is divided by density - 0.5, so density 2 gives 28 / 1.5, truncated to
		// 18.
		if (tScreenStatus.density <=  1.5F) {
			fontsize = (int)(LogFontSize * heightRatio);
		} else {
			fontsize = (int)(LogFontSize * heightRatio / (tScreenStatus.density - 0.5F));
		}
		padding = (int)(((Avg)context).tScreenStatus.magnification * 8);

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight ,tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);

		listLogAdapter = new ListLogAdapter(context);
		listView = new ListView(context);
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight ,tScreenStatus.left, tScreenStatus.top));
		listView.setAdapter(listLogAdapter);
		listLogAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setSelector(new PaintDrawable(Color.GRAY));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);

		LinearLayout container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER);
		container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_warning));
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		button.setWidth((int)(80 * ((Avg)context).tScreenStatus.magnification));
		button.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {	
				// Ignored while a slide runs, so a second tap can't start another hide on top of
				// the current animation.
				if (! isAnime) {
					hide();
				}
			}
		});

		container.addView(button);

		layout.addView(listView);
		layout.addView(container);

		layout.setVisibility(View.INVISIBLE);
		
		phase = PhaseNone;
		isAnime = false;
		visible = false;
	}
	
	private void playVoice(String voice) {
		((Avg)context).tmediaplayer.playVoice(voice);
	}
	
	public void add(String message, String voice) {
		listLogAdapter.addItem(message, voice);
		listLogAdapter.notifyDataSetChanged();
	}

	public void clear() {
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}

	public boolean getVisible() {
		return visible;
	}

	public void hide() {
		// Slides up by the panel's full height; fill-after keeps it off-screen until
		// onAnimationEnd removes it.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,0, -layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				// The panel is removed, then the host's touch state is cleared, so any gesture or
				// key recorded while the log was open isn't read as game input afterwards.
				absoluteLayout.removeView(layout);
				((Avg)context).tKey.clear();
				((Avg)context).tKey.clearKeyCode();
				phase   = PhaseNone;
				isAnime = false;
				visible = false;
			}
		});

		layout.setAnimation(translateAnimation);
		isAnime = true;
		// While in PhaseHideWait, tick() returns true and does nothing, and no row is clickable,
		// until onAnimationEnd resets the phase.
		phase = PhaseHideWait;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}
	
	private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// isEnabled lets only voiced rows be clicked, so the voice passed on here is
			// non-empty.
			Log log = (Log)((ListView)parent).getItemAtPosition(position);
			log.getMessage();
			playVoice(log.getVoice());
		}
	};

	public void setVisible(boolean visible) {
		if (visible) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		visible = true;
		// The slide is not started here; show1 runs two ticks later, after the panel has been laid
		// out, because its slide distance comes from layout.getHeight().
		absoluteLayout.addView(layout);
		phase = PhaseShow;	
	}

	public void show1() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,- layout.getHeight(), 0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {	
			public void onAnimationStart(Animation animation) {
				// Scrolls toward the last entry so the newest messages are in view as the panel
				// appears.
				listView.setSelection(listView.getCount());
				layout.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {	
			}
			
			public void onAnimationEnd(Animation animation) {
				// From here on voiced entries are clickable and the close button responds again.
				phase = PhaseTick;
				isAnime = false;
			}
		});

		layout.setAnimation(translateAnimation);
		isAnime = true;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}
	
	/**
	 * Advances the show sequence one step per call and returns false only in PhaseNone; after
	 * show(), the first call moves to PhaseShow1, the second starts the slide, and later calls
	 * wait for the animation to set PhaseTick.
	 */
	public boolean tick() {
		boolean ret = true;
		switch (phase) {
			case PhaseNone :
				ret = false;
				break;
			case PhaseShow :
				phase = PhaseShow1;
				break;
			case PhaseShow1 :
				show1();
				phase = PhaseShowWait;
				break;
			case PhaseShowWait :
				break;
			case PhaseTick :
				if (playVoicePath != null) {
					LogUtil.log("call playVoice");
					playVoice(playVoicePath);
				}
				break;
			default: 
		}
		return ret;
	}

	private class ListLogAdapter extends BaseAdapter {
		private Context context;
		private List<Log> list;
		private Bitmap speakerimage;

		public ListLogAdapter(Context context) {
			this.context = context;
			this.list    = new ArrayList<Log>();
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inScaled = false;
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Decoded once, unscaled and in ARGB_8888, and shared by every row that has a voice.
			speakerimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.speaker ,options);
		}

		public void addItem(String message, String voice) {
			// keep at most 100 entries, dropping the oldest
			if (getCount() >= 100) {
				list.remove(0);
			}
			list.add(new Log(message, voice));
		}

		public void clearItem() {
			list.clear();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log log = (Log) getItem(position);
			View view = convertView;
			ViewHolder viewHolder;
			// Rows are built once and then recycled through the ViewHolder stored as the view's
			// tag.
			if (view == null) {
				view = new LinearLayout(context);
				((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
				viewHolder = new ViewHolder();

				viewHolder.tvMessage = new ExTextView(context);
				viewHolder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				viewHolder.tvMessage.setPadding(padding * 2, padding, 0, padding);
				viewHolder.tvMessage.setTextSize(fontsize);
				viewHolder.tvMessage.setTextColor(LogFontColor);
				((LinearLayout)view).addView(viewHolder.tvMessage);
				viewHolder.ivVoice = new ImageView(context);
				// The icon view fills the rest of the row, and FIT_END pins the speaker to its
				// right edge.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				viewHolder.ivVoice.setLayoutParams(params);
				viewHolder.ivVoice.setPadding(0, padding, padding * 2, padding);
				viewHolder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
				((LinearLayout)view).addView(viewHolder.ivVoice);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// The icon is cleared explicitly because a recycled row may still show the speaker
			// from an earlier voiced entry.
			if ((log.getVoice() == null) || (log.getVoice().length() == 0)) {
				viewHolder.ivVoice.setImageBitmap(null);
			} else {
				viewHolder.ivVoice.setImageBitmap(speakerimage);
			}
			viewHolder.tvMessage.setExText(log.getMessage());
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// only entries with a voice are clickable, and only once the log is fully shown
			if (phase == PhaseTick) {
				Log log = (Log)getItem(position);
				if ((log.getVoice() != null) && (log.getVoice().length() != 0)) {
					return true;
				}
			}
			return false;
		}

		public void removeItem(int position) {
			list.remove(position);
		}
	}

	/**
	 * A single log entry; voice is the path handed to the media player, and null or empty means
	 * the entry has none.
	 */
	public class Log {
		private String message;
		private String voice;

		public Log(String message, String voice) {
			this.message = message;
			this.voice   = voice;
		}
 
		public String getMessage() {
			return message;
		}

		public String getVoice() {
			return voice;
		}
	}
	
	private static class ViewHolder {
		ExTextView tvMessage;
		ImageView ivVoice;
	}
}

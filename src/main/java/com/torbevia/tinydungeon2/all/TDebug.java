/*
 * Runs an in-game debug overlay: a translucent full-screen list placed on the given
 * AbsoluteLayout, used to browse the flags held by the Avg context and to edit the ones that hold
 * numbers. The single mode field drives everything: it picks which rows the adapter draws and how
 * getFlagName formats them, what a tap on a row does, and where back() goes. show() builds the
 * main menu and attaches the panel, and a tap on a main row calls makeFlagMenu. A tap on a number
 * row opens a keypad dialog whose ClickListener builds a value in intFlagMenu, and the dialog's
 * confirm button writes that value into the flag. The context must be an Avg, since every flag
 * read and write casts it, and a separate text view added by showTextView shows the running
 * script's status each time statusRender is called.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the overlay views and the menu state; nothing appears on screen after construction until
 * show() is called.
 */
public class TDebug implements View.OnClickListener {

	/**
	 * ARGB colour with alpha 0xC0 of 0xFF, so the game stays faintly visible behind the menu; the
	 * selector below is a half-transparent grey.
	 */
	private static final int BackgroundColor = 0xC0000000;
	private static final int FontSize = 24;
	private static final int SelectCursorColor = 0x80808080;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private TextView textView;
	private LinearLayout layout;
	private ListAdapter listAdapter;
	private ListView listView;
	/**
	 * Current screen of the overlay, one of the Mode constants; ModeHidden means the panel is not
	 * attached. getView, getFlagName, the row tap handler, the dialog confirm button and back()
	 * all branch on it.
	 */
	private int mode;
	private static final int ModeHidden = 0;
	private static final int ModeMainMenu = 1;
	private static final int ModeGlobalFlagMenu = 2;
	private static final int ModeTitleFlagMenu = 3;
	private static final int ModeAlbumFlagMenu = 4;
	private static final int ModeMemoryFlagMenu = 5;
	private static final int ModeSelectFlagMenu = 6;
	private static final int ModeOtherFlagMenu = 7;
	private static final int ModeLocalFlagMenu = 8;
	private static final int ModeScriptMenu = 9;

	private static final String DebugMenuCaptionGlobalFlag = "global flag";
	private static final String DebugMenuCaptionTitleFlag  = "title flag";
	private static final String DebugMenuCaptionAlbumFlag  = "album flag";
	private static final String DebugMenuCaptionMemoryFlag = "memory flag";
	private static final String DebugMenuCaptionSelectFlag = "select flag";
	private static final String DebugMenuCaptionOtherFlag  = "other flag";
	private static final String DebugMenuCaptionLocalFlag  = "local flag";
	private static final String DebugMenuCaptionScript     = "script jump";
	private static final String DebugMenuCaptionStatus     = "status";

	private static final String DebugMenuCaptionAdultFlag = "adult(a)";
	private static final String DebugMenuCaptionBuyFlag   = "buy(b)";

	/**
	 * Row positions of the main menu; they must stay in step with the order of addItem calls in
	 * makeMainMenu and with the Mode values, since a tapped position is turned straight into a
	 * mode.
	 */
	private static final int MainMenuIDGlobalFlag = 0;
	private static final int MainMenuIDTitleFlag  = 1;
	private static final int MainMenuIDAlbumFlag  = 2;
	private static final int MainMenuIDMemoryFlag = 3;
	private static final int MainMenuIDSelectFlag = 4;
	private static final int MainMenuIDOtherFlag  = 5;
	private static final int MainMenuIDLocalFlag  = 6;
	private static final int MainMenuIDScript     = 7;
	private static final int MainMenuIDStatus     = 8;

	/**
	 * Row positions of the other flag list, which makeFlagMenu fills with exactly two rows.
	 */
	private static final int OtherMenuIDAdult     = 0;
	private static final int OtherMenuIDBuy       = 1;

	/**
	 * Value being typed on the keypad; it is a long so a digit press can go past the int range and
	 * be clamped before the confirm button casts it to int.
	 */
	private long intFlagMenu;
	/**
	 * Flag row text plus two line breaks, fixed when the dialog opens; the keypad shows it
	 * followed by the current value.
	 */
	private String stringFlagMenu;
	/**
	 * List position of the row whose dialog is open, used as the flag index written on confirm.
	 */
	private int lastPosition;
	private TextView tvFlagMenu;

	/**
	 * Script labels for the script jump list, one row per entry in this order; getFlagName returns
	 * the entry at the row position.
	 */
	private static final String ScriptMenuID[] = {
		"start",
		"op001",
		"op002","op002a","op002b","op002c",
		"op003","op003a","op003a","op003b","op003c",
		"op004","op004a","op004b",
		"op005","op005a","op005b",
		"op006",
		"ab01" ,
		"ab01a","ab01b",
		"ab02",
		"ab03",
		"ay01",
		"ay02","ay02a","ay02b",
		"ay03",
		"ay04",
		"ay05",
		"ay06",
		"ir01",
		"ir02",
		"ir03",
		"ir04",
		"ir05",
		"ka01",
		"ka02",
		"ka03",
		"ka04",
		"ka05",
		"vi01",
		"vi01a",
		"vi02",
		"vi03",
		"vi04","vi04a","vi04b","vi04c",
		"vi05",
		"vi06",
		"vi07",
		"vi08",
		"vi09",
		"yu01",
		"yu02",
		"yu03",
		"yu04",
		"yuh01",
	};

	/**
	 * Row item of the adapter; only main menu rows carry a caption, and flag rows are added with
	 * null because their text comes from getFlagName.
	 */
	private class Status {
		private String caption;
		public String getCaption() { return caption; }
		public Status(String _caption) {
			caption = _caption;
		}
	}

	/**
	 * Kept as the tag of each row view so a recycled row finds its TextView without a lookup.
	 */
	private class ViewHolder {
		TextView tvCaption;
	}

	/**
	 * Backs the list view: its item count sets how many rows show, while the text of each row is
	 * chosen from mode at draw time.
	 */
	private class ListAdapter extends BaseAdapter {

		private List<Status> list;
		private Context mcontext;

		public ListAdapter(Context mContext) {
			mcontext = mContext;
			list = new ArrayList<Status>();
		}

		public void addItem(String caption) {
			Status status = new Status(caption);
			list.add(status);
		}

		public void clearItem() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list passes one back, otherwise builds a centred TextView
		 * inside a LinearLayout and stores the holder as its tag. The text is set on every call,
		 * so a reused row never keeps the caption it showed before, and notifyDataSetChanged after
		 * a flag changes shows the new value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Status status = (Status)getItem(position);
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0,4,0,4);
				holder.tvCaption.setTextSize(FontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(holder.tvCaption);
				view = linearLayout;
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			switch (mode) {
			case ModeMainMenu:
				holder.tvCaption.setText(status.getCaption());
				break;
			case ModeGlobalFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeTitleFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeAlbumFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeMemoryFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeSelectFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeOtherFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeLocalFlagMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			case ModeScriptMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			}
			return view;
		}

		/**
		 * Every row reacts to taps, including rows that the tap handler then ignores.
		 */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

	/**
	 * Rows of the title, album, memory, other and script lists, and the status row of the main
	 * menu, fall through both branches and do nothing.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, final View view, int position, long id) {
			// A main menu row opens its flag list; each flag mode is its MainMenuID plus 2.
			if (mode == ModeMainMenu && position < MainMenuIDStatus) makeFlagMenu(position + ModeGlobalFlagMenu);
			// The lists of numbers open the keypad for the row tapped.
			else if (mode == ModeGlobalFlagMenu || mode == ModeSelectFlagMenu || mode == ModeLocalFlagMenu) {
				// Stored before the dialog opens because showFlagMenuDialog and its confirm button
				// read the row from this field.
				lastPosition = position;
				showFlagMenuDialog();
			}
		}
	};

	/**
	 * Returning true marks every long press as handled, so it has no further effect on the list.
	 */
	private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, final View view, int position, long id) {
			return true;
		}
	};

	/**
	 * Builds the panel and its list once and wires the tap handlers; the panel is not added to
	 * absoluteLayout here, so the overlay starts hidden.
	 */
	TDebug(Context _context, AbsoluteLayout _absoluteLayout) {
		context = _context;
		absoluteLayout =_absoluteLayout;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(BackgroundColor);

		listAdapter = new ListAdapter(context);

		listView = new ListView(context);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// A cache colour hint of 0 keeps the list from painting an opaque background while it
		// scrolls over the translucent panel.
		listView.setCacheColorHint(0);
		listView.setSelector(new PaintDrawable(SelectCursorColor));
		layout.addView(listView);

		mode = ModeHidden;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Keypad handler shared by all twelve buttons, which are told apart by the tag set in
	 * showFlagMenuDialog: 0 to 9 are digits, 10 flips the sign and 11 clears.
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is an Integer, so it is turned into text and parsed back to an int.
			int key = Integer.parseInt("" + v.getTag());
			if (key <= 9) {
				// A negative value grows away from zero: with -12, pressing 3 gives -12*10-3 =
				// -123. The result is held to the int range, so -214748364 followed by 9 gives
				// -2147483649, which is clamped to Integer.MIN_VALUE.
				if (intFlagMenu < 0) {
					intFlagMenu = intFlagMenu * 10 - key;
					if (intFlagMenu < Integer.MIN_VALUE) intFlagMenu = Integer.MIN_VALUE;
				}
				else {
					// From 0 or a positive value the digit is appended, so 12 followed by 3 gives
					// 123; anything above Integer.MAX_VALUE is clamped to it.
					intFlagMenu = intFlagMenu * 10 + key;
					if (intFlagMenu > Integer.MAX_VALUE) intFlagMenu = Integer.MAX_VALUE;
				}
			} else if (key == 10) {
				// Negating 0 gives 0, so a negative number is typed as digits first and then
				// minus. Negating Integer.MIN_VALUE gives 2147483648, one past the int range,
				// which is clamped to Integer.MAX_VALUE.
				intFlagMenu = -1 * intFlagMenu;
				if (intFlagMenu > Integer.MAX_VALUE) intFlagMenu = Integer.MAX_VALUE;
			} else if (key == 11) {
				intFlagMenu = 0;
			}
			// Redraws the flag text with the new value after each press.
			tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		}

	}

	/**
	 * Builds the row text for an index in the current mode, reading the live value from the Avg
	 * context so the list always shows stored values. Number flags print with %d, and the others
	 * with %-5s, which pads the value to five columns. Returns null for a mode with no branch,
	 * such as the main menu, and for an other-list index above 1.
	 */
	private String getFlagName(int index) {
		String flagName = null;
		if (mode == ModeGlobalFlagMenu) {
			// Index 7 holding 15 gives "g07 15".
			flagName = String.format("g%02d %d", index, ((Avg)context).globaldata.flags.getGlobalFlag(index));
		} else if (mode == ModeTitleFlagMenu) {
			// %10s right-aligns the name in ten columns before the tNN index and the value.
			flagName = String.format("%10s(t%02d) %-5s", ((Avg)context).ttitlemenu.getFlagName(index), index, ((Avg)context).globaldata.flags.getTitleMenuFlag(index));
		} else if (mode == ModeAlbumFlagMenu) {
			flagName = String.format("CG%03d %-5s", index, ((Avg)context).globaldata.flags.getAlbumFlag(index));
		} else if (mode == ModeMemoryFlagMenu) {
			flagName = String.format("Memory%02d %-5s", index, ((Avg)context).globaldata.flags.getMemoryFlag(index));
		} else if (mode == ModeSelectFlagMenu) {
			flagName = String.format("Select%02d %d", index, ((Avg)context).globaldata.flags.getSelectFlag(index));
		} else if (mode == ModeOtherFlagMenu) {
			if (index == OtherMenuIDAdult) {
				flagName = String.format("%8s %-5s", DebugMenuCaptionAdultFlag, ((Avg)context).settings.adultMode);
			} else if (index == OtherMenuIDBuy) {
				flagName = String.format("%8s %-5s", DebugMenuCaptionBuyFlag, ((Avg)context).authentication.bought);
			}
		} else if (mode == ModeLocalFlagMenu) {
			// Local rows from localFlagSize on are the localFlagSize2 extra rows that makeFlagMenu
			// adds, and they also show their offset as wNN. With localFlagSize 100, index 103
			// gives "f103(w03) " followed by the value.
			if (index < ((Avg)context).settings.localFlagSize) {
				flagName = String.format("f%02d %d", index, ((Avg)context).localdata.flags.getLocalFlag(index));
			} else {
				flagName = String.format("f%02d(w%02d) %d", index, index - ((Avg)context).settings.localFlagSize, ((Avg)context).localdata.flags.getLocalFlag(index));
			}
		} else if (mode == ModeScriptMenu) {
			flagName = ScriptMenuID[index];
		}
		return flagName;
	}

	/**
	 * Takes the status text off the host and drops the reference, so statusRender stops writing
	 * and a later showTextView builds a new one.
	 */
	private void hideTextView() {
		if (textView != null) {
			absoluteLayout.removeView(textView);
			textView = null;
		}
	}

	/**
	 * Refills the adapter with null placeholder rows, one per flag, then switches mode. The global
	 * and title lists both use settings.globalFlagSize; the local list uses localFlagSize plus
	 * localFlagSize2, the other list has two rows, and the script list has one row per
	 * ScriptMenuID entry.
	 */
	private void makeFlagMenu(int menu) {
		listAdapter.clearItem();
		int size = ((Avg)context).settings.globalFlagSize;
		if (menu == ModeGlobalFlagMenu) {
			for (int n=0; n<size; n++) {
				listAdapter.addItem(null);
			}
			listAdapter.notifyDataSetChanged();
			mode = menu;
		} else if (menu == ModeTitleFlagMenu) {
			for (int n=0; n<size; n++) {
				listAdapter.addItem(null);
			}
		} else if (menu == ModeAlbumFlagMenu) {
			for (int n=0; n<((Avg)context).settings.albumFlagSize; n++) {
				listAdapter.addItem(null);
			}
		} else if (menu == ModeMemoryFlagMenu) {
			for (int n=0; n<((Avg)context).settings.memoryFlagSize; n++) {
				listAdapter.addItem(null);
			}
		} else if (menu == ModeSelectFlagMenu) {
			for (int n=0; n<((Avg)context).settings.selectFlagSize; n++) {
				listAdapter.addItem(null);
			}
		} else if (menu == ModeOtherFlagMenu) {
			listAdapter.addItem(null);
			listAdapter.addItem(null);
		} else if (menu == ModeLocalFlagMenu) {
			for (int n=0; n<((Avg)context).settings.localFlagSize+((Avg)context).settings.localFlagSize2; n++) {
				listAdapter.addItem(null);
			}
		} else if (menu == ModeScriptMenu) {
			for (int n=0; n<ScriptMenuID.length; n++) {
				listAdapter.addItem(null);
			}
		}
		// Mode must hold the new menu by the time rows are drawn, since getView picks its text
		// from mode.
		listAdapter.notifyDataSetChanged();
		mode = menu;
	}

	/**
	 * Adds nine captions whose positions are the MainMenuID values.
	 */
	private void makeMainMenu() {
		listAdapter.clearItem();
		listAdapter.addItem(DebugMenuCaptionGlobalFlag);	// 0
		listAdapter.addItem(DebugMenuCaptionTitleFlag);		// 1
		listAdapter.addItem(DebugMenuCaptionAlbumFlag);		// 2
		listAdapter.addItem(DebugMenuCaptionMemoryFlag);	// 3
		listAdapter.addItem(DebugMenuCaptionSelectFlag);	// 4
		listAdapter.addItem(DebugMenuCaptionOtherFlag);		// 5
		listAdapter.addItem(DebugMenuCaptionLocalFlag);		// 6
		listAdapter.addItem(DebugMenuCaptionScript);		// 7
		listAdapter.addItem(DebugMenuCaptionStatus);		// 8
		listAdapter.notifyDataSetChanged();
		mode = ModeMainMenu;
	}

	/**
	 * Opens a modal keypad for the flag at lastPosition. The top row shows the flag text and the
	 * value being typed, with minus and clear buttons at the right; below it are two rows of
	 * full-width digits, 0 to 4 and 5 to 9. The value always starts at 0, not at the stored flag,
	 * so confirming without typing writes 0.
	 */
	private void showFlagMenuDialog() {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout inputlayout = new LinearLayout(context);
		inputlayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout numlayout1 = new LinearLayout(context);
		numlayout1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout numlayout2 = new LinearLayout(context);
		numlayout2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout numlayout3 = new LinearLayout(context);
		numlayout3.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout numlayout4 = new LinearLayout(context);
		numlayout4.setOrientation(LinearLayout.HORIZONTAL);
		numlayout4.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		numlayout4.setLayoutParams(pm);

		// A new TextView is made for each dialog; ClickListener writes to this field, so only the
		// latest dialog is updated.
		tvFlagMenu = new TextView(context);
		stringFlagMenu = getFlagName(lastPosition) + "\n\n";
		intFlagMenu = 0;
		tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		tvFlagMenu.setPadding(8,4,0,4);

		ClickListener listener = new ClickListener();
		Button numbutton0 = new Button(context);
		numbutton0.setText("\uFF10 ");
		numbutton0.setTag(0);
		numbutton0.setOnClickListener(listener);
		Button numbutton1 = new Button(context);
		numbutton1.setText("\uFF11");
		numbutton1.setTag(1);
		numbutton1.setOnClickListener(listener);
		Button numbutton2 = new Button(context);
		numbutton2.setText("\uFF12 ");
		numbutton2.setTag(2);
		numbutton2.setOnClickListener(listener);
		Button numbutton3 = new Button(context);
		numbutton3.setText("\uFF13");
		numbutton3.setTag(3);
		numbutton3.setOnClickListener(listener);
		Button numbutton4 = new Button(context);
		numbutton4.setText("\uFF14");
		numbutton4.setTag(4);
		numbutton4.setOnClickListener(listener);
		Button numbutton5 = new Button(context);
		numbutton5.setText("\uFF15 ");
		numbutton5.setTag(5);
		numbutton5.setOnClickListener(listener);
		Button numbutton6 = new Button(context);
		numbutton6.setText("\uFF16 ");
		numbutton6.setTag(6);
		numbutton6.setOnClickListener(listener);
		Button numbutton7 = new Button(context);
		numbutton7.setText("\uFF17 ");
		numbutton7.setTag(7);
		numbutton7.setOnClickListener(listener);
		Button numbutton8 = new Button(context);
		numbutton8.setText("\uFF18");
		numbutton8.setTag(8);
		numbutton8.setOnClickListener(listener);
		Button numbutton9 = new Button(context);
		numbutton9.setText("\uFF19");
		numbutton9.setTag(9);
		numbutton9.setOnClickListener(listener);
		Button numbuttonm = new Button(context);
		numbuttonm.setText("\uFF0D");
		numbuttonm.setTag(10);
		numbuttonm.setOnClickListener(listener);
		Button numbuttonc = new Button(context);
		numbuttonc.setText("C");
		numbuttonc.setTag(11);
		numbuttonc.setOnClickListener(listener);

		numlayout4.addView(numbuttonm);
		numlayout4.addView(numbuttonc);
		inputlayout.addView(tvFlagMenu);
		inputlayout.addView(numlayout4);

		numlayout1.addView(numbutton0);
		numlayout1.addView(numbutton1);
		numlayout1.addView(numbutton2);
		numlayout1.addView(numbutton3);
		numlayout1.addView(numbutton4);
		numlayout2.addView(numbutton5);
		numlayout2.addView(numbutton6);
		numlayout2.addView(numbutton7);
		numlayout2.addView(numbutton8);
		numlayout2.addView(numbutton9);
		linearLayout.addView(inputlayout);
		linearLayout.addView(numlayout1);
		linearLayout.addView(numlayout2);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(linearLayout);
		// Runs on the confirm button; the cast to int cannot change the value because
		// ClickListener keeps it inside the int range.
		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The number entered is written into the flag of the row, and the list redrawn.
				if (mode == ModeGlobalFlagMenu) {
					((Avg)context).globaldata.flags.setGlobalFlag(lastPosition, (int)intFlagMenu);
				} else if (mode == ModeSelectFlagMenu) {
					((Avg)context).globaldata.flags.setSelectFlag(lastPosition, (int)intFlagMenu);
				} else if (mode == ModeLocalFlagMenu) {
					((Avg)context).localdata.flags.setLocalFlag(lastPosition, (int)intFlagMenu);
				}
				listAdapter.notifyDataSetChanged();
			}
		};
		builder.setPositiveButton("确定",  positiveClickListener);
		// The cancel button and a back-key cancel both close the dialog without touching the flag;
		// the typed value is reset when the next dialog opens.
		DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		builder.setNegativeButton("取消", negativeClickListener);
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};
		builder.setOnCancelListener(onCancelListener);
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Steps one level up: from any flag list to the main menu, and from the main menu off the
	 * screen. When already hidden it does nothing.
	 */
	public void back() {
		switch (mode) {
		case ModeMainMenu:
			absoluteLayout.removeView(layout);
			mode = ModeHidden;
			break;
		case ModeGlobalFlagMenu:
			makeMainMenu();
			break;
		case ModeTitleFlagMenu:
			makeMainMenu();
			break;
		case ModeAlbumFlagMenu:
			makeMainMenu();
			break;
		case ModeMemoryFlagMenu:
			makeMainMenu();
			break;
		case ModeSelectFlagMenu:
			makeMainMenu();
			break;
		case ModeOtherFlagMenu:
			makeMainMenu();
			break;
		case ModeLocalFlagMenu:
			makeMainMenu();
			break;
		case ModeScriptMenu:
			makeMainMenu();
			break;
		}
	}

	/**
	 * True in every mode except ModeHidden.
	 */
	public boolean getVisibility() {
		boolean result = false;
		if (mode != ModeHidden) {
			result = true;
		}
		return result;
	}

	/**
	 * Does nothing while the panel is shown, which keeps layout from being added to absoluteLayout
	 * twice; each fresh show starts at the main menu.
	 */
	public void show() {
		if (mode == ModeHidden) {
			makeMainMenu();
			absoluteLayout.addView(layout);
		}
	}

	/**
	 * Adds a full-screen text view whose text sits at the bottom, with a dark drop shadow; a
	 * second call while one exists does nothing.
	 */
	public void showTextView() {
		if (textView == null) {
			textView = new TextView(context);
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
			textView.setGravity(Gravity.BOTTOM);
			textView.setShadowLayer(1.0f, 2.0f, 2.0f, 0xFF202020);
			absoluteLayout.addView(textView);
		}
	}

	/**
	 * Writes the current script's status name followed by its counter over its source size, so a
	 * counter of 12 and a size of 340 give a line ending in "12/340". The leading line break
	 * leaves a blank line above it. Does nothing until showTextView has run.
	 */
	public void statusRender() {
		if (textView != null) {
			String text = "";
			text = text + "\n" + ((Avg)context).localdata.script.getStatus().getName() + ": " + ((Avg)context).tScript.getScriptCounter() + "/" + ((Avg)context).tScript.getScriptSourceSize();
			textView.setText(text);
		}
	}

}

/*
 * Runs the memory-mode overlay: a list of scenes read from an XML resource, where each unlocked
 * entry shows its caption and thumbnail and each locked one a mask image and a question mark. The
 * constructor builds the whole view tree hidden. show adds it to the parent layout. The caller's
 * repeated tick calls then slide it in from the top and keep it up while returning true; after
 * hide slides it out, tick removes it and returns false. Choosing an unlocked entry stores its
 * script file and label on the Avg context and fades out the background music, and isAnime, set
 * while either slide runs, blocks clicks, the close button and the back key.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TMemoryMode {
	/**
	 * Default text size, replaced by the text of a FontSize tag in the list XML.
	 */
	private static final int FontSize = 24;
	private static final String MaskPartsFileName = "thum_mask";
    /**
     * 記憶モードの背景の色
     */
    private static final int MemoryModeBackgroundColor = 0xc0000000;
	/**
	 * 記憶モードの無効色
	 */
	private static final int MemoryModeDisabledColor = 0xff808080;
	/**
	 * 記憶モードの有効色
	 */
	private static final int MemoryModeEnabledColor = 0xffffffff;
	/**
	 * Half-transparent grey drawn behind the pressed or selected row.
	 */
	private static final int MemoryModeSelectCursorColor = 0x80808080;
	/**
	 * Phases run Show (view added), ShowWait (sliding in), Tick (shown), Hide (sliding out),
	 * Finish (removed on the next tick); Start checks and plays the file loadFilename names.
	 */
	private static final int PhaseFinish = 5;
	private static final int PhaseHide = 4;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseStart = 3;
	private static final int PhaseTick = 2;
	/**
	 * File the Start phase checks and plays; cleared each time the slide-in starts.
	 */
	private String loadFilename;
	/**
	 * Hands the chosen entry's file and label to the Avg context, then hides the overlay, fades
	 * out the background music and clears the script's recorded BGM; locked rows do not reach here
	 * because isEnabled returns false for them.
	 */
	private final AdapterView.OnItemClickListener memoryOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!isAnime){
				ListView listview = (ListView)parent;
				Status status = (Status)listview.getItemAtPosition(position);
				((Avg) context).memoryScriptFile = status.getFile();
				((Avg) context).memoryLabelName = status.getLabel();
				hide();
				((Avg) context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				((Avg) context).localdata.script.setBGM(null, 0);
			}

		}
	};
	private final AdapterView.OnItemLongClickListener memoryOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View lClickView, int position, long id) {
			//ロングクリックは何もせず消費する
			return true;
		}
	};
	private Context context;
	private AbsoluteLayout absoluteLayout;
	private TScreenStatus tScreenStatus;
	private int fontSize;
	private LinearLayout layout;
	private ListAdapter listAdapter;
	private ListView listView;
	private Button button;
	/**
	 * True from the start of a slide until its end; while set, clicks, the close button and the
	 * back key are ignored and every row reports disabled.
	 */
	private boolean isAnime;
	private int phase;
	
	TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus){
		
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = tScreenStatus;
		// Close button height, 48 scaled by the screen magnification; the list is this much
		// shorter than the surface so the button row fits below it.
		int buttomHeight = (int) (48f * ((Avg)context).tScreenStatus.magnification);
		fontSize = FontSize;
		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight,tScreenStatus.left,tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.setBackgroundColor(MemoryModeBackgroundColor);
		
		LinearLayout Lbutton = new LinearLayout(context);
		Lbutton.setGravity(Gravity.CENTER);
		
		final Drawable d = context.getResources().getDrawable(R.drawable.close_back);
		Lbutton.setBackgroundDrawable(d);
		
		Lbutton.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight-buttomHeight,tScreenStatus.left,tScreenStatus.top));
	
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(memoryOnItemClickListener);
		listView.setOnItemLongClickListener(memoryOnItemLongClickListener);
		// A transparent cache hint stops the list from painting an opaque background over the
		// translucent overlay while it scrolls.
		listView.setCacheColorHint(0);
		listView.setSelector(new PaintDrawable(MemoryModeSelectCursorColor));


		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttomHeight);
		button.setWidth((int)(80f * ((Avg)context).tScreenStatus.magnification));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//アニメーション中は無視する
				if(!isAnime){
					hide();
				}
			}
		});

		Lbutton.addView(button);
		
		//記憶モードに必要なview追加
		layout.addView(listView);
		layout.addView(Lbutton);

		// Collects the text of each file tag, and reads a FontSize tag as the text size; an IO or
		// parse error ends reading and keeps what was read so far.
		ArrayList<Object> arrayList = new ArrayList<Object>();
		XmlResourceParser xmpParser = context.getResources().getXml(R.xml.xml_memorylist);
		try {
			while(xmpParser.getEventType()!=XmlResourceParser.END_DOCUMENT) {
				if(xmpParser.getEventType() == XmlResourceParser.START_TAG) {
				  String tagName = xmpParser.getName();
				  if(tagName.equals("file")) {
				    arrayList.add(xmpParser.nextText());
				  }else if(tagName.equals("FontSize")){
					  fontSize = Integer.parseInt(xmpParser.nextText());
				  }
				}else if(xmpParser.getEventType() == XmlResourceParser.TEXT) {
					//何しない
				}
				xmpParser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		// First pass finds the largest leading index so the table can be indexed by it: entries
		// numbered 0, 1 and 4 give listLength 4 and five rows.
		int listLength = 0;
		for(int i =0;i<arrayList.size();i++){
			String temp[] = arrayList.get(i).toString().split(",");
			int l = Integer.parseInt(temp[0]);
			if(l>listLength){
				listLength = l;
			}
		}
		String[][] arrayString = new String[listLength+1][];
		
		// Stores the fields after each entry's index in the row that index names; for a repeated
		// index the later entry wins. Example: "2,s.txt,lbl,Cap,th" fills row 2 with s.txt, lbl,
		// Cap and th.
		for(int i=0;i<arrayList.size();i++){
			String s = arrayList.get(i).toString();
			int index = s.indexOf(',');
			int t = Integer.parseInt(s.substring(0, index));
			arrayString[t] = s.substring(index+1).split(",");
		}

		// Rows go to the list in index order as file, label, caption and thumbnail, and a row with
		// a blank label is left out; each index from 0 to the largest must have an entry, since
		// every row is read.
		for(int i=0;i<arrayString.length;i++){
			if(arrayString[i][1].trim().equals("")){
				arrayString[i][1] = null;
			}else{
				listAdapter.addItem(arrayString[i][0], arrayString[i][1], arrayString[i][2], arrayString[i][3]);
			}
			
		}
		// Starts hidden and off the phase cycle until show is called.
		layout.setVisibility(View.INVISIBLE);
		isAnime = false;
		// With phase -1 the default branch of tick returns true.
		phase = -1;
	}
	
	/**
	 * Slides the overlay over 250 ms from one layout height above its place down into it;
	 * fillAfter keeps the end position. It becomes visible only as the animation starts, and phase
	 * becomes Tick at the end. notifyDataSetChanged makes rows re-ask isEnabled, which is false
	 * while isAnime is set, and invalidate redraws the canvas beneath.
	 */
	private void show2() {
		TranslateAnimation translateAnimation 
				= new TranslateAnimation(0,0,0-layout.getHeight(),0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true); 
		translateAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}
			
		});
		layout.setAnimation(translateAnimation);
		isAnime = true;
		phase = PhaseShowWait;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}

	public boolean getVisibility(){
		boolean flag;
		if(layout.getVisibility()==View.VISIBLE){
			flag = true;
		}else{
			flag = false;
		}
		return flag;
	}

	/**
	 * Reverse slide, up by the layout's own height; at the end the view is made invisible and
	 * phase becomes Finish, so the next tick removes it from the parent. The close button, back
	 * key and item click each call this only when no slide is running.
	 */
	public void hide(){
		TranslateAnimation translateAnimation =
			new TranslateAnimation(0,0,0,0-layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true); 
		translateAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
		layout.setAnimation(translateAnimation);
		phase = PhaseHide;
		isAnime = true;
		listAdapter.notifyDataSetChanged();
		((Avg)context).tcanvas.invalidate();
	}
	
	/**
	 * The slide-in itself starts on the next tick, in the Show phase.
	 */
	public void show(){
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}
	
	/**
	 * Returns true while the overlay is in use and false in the Finish phase, which removes the
	 * view, and in the Start phase; the back key, when no slide runs, starts hide in place of the
	 * phase step.
	 */
	public boolean tick(TKey tkey){
		boolean res = false;
		if( tkey.getKeyCode() == KeyEvent.KEYCODE_BACK && !isAnime){
			hide();
			res = true;
		}else{
			switch(phase){
				default:
					res = true;
					break;
				case PhaseFinish:
					absoluteLayout.removeView(layout);
					res = false;
					break;
				case PhaseStart:
					//現在ロード中のファイルの存否あるいは通信状況をチェック
					{
						// FileExists plays the file as background music with count 0 and moves to
						// Tick; FileNotExists leaves the phase unchanged, so the check repeats
						// next tick; any other result reads and clears the HTTP error, moving to
						// Tick on a cancel and otherwise requesting the pack again through
						// executeCgi.
						int exitpack = ((Avg)context).tstorage.isFileExistsPack(loadFilename);
						if (exitpack == TStorage.FileExists) {
							//既存ファイル
							((Avg) context)
									.tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
							phase = PhaseTick;
						} else if (exitpack == TStorage.FileNotExists) {

					} else{
							int errorStatus = ((Avg)context).tHttp.getErrorStatus();
							((Avg)context).tHttp.clearErrorStatus();

							if (errorStatus == THttp.StatusCancel) {
								//ファイル読み込み済みのためなにもしない
		                        phase = PhaseTick;
							}else{
		                        ((Avg)context).tHttp
		                            .executeCgi(loadFilename, "this", "pack", true);
							}
		                }
					}
					break;
				case PhaseShowWait:
				case PhaseTick:
					res = true;
					break;
				case PhaseHide:
					res = true;
					break;
				case PhaseShow:
					show2();
					res = true;
					break;	
			}

		}
		return res;
	}
	
	/**
	 * Row views kept in the row's tag so a recycled row is refilled without being rebuilt.
	 */
	private class ViewHolder{
		TextView subText;
		ImageView subImage;
	}
	
	/**
	 * One list entry: script file and label handed over on a click, plus caption and thumbnail
	 * image name shown when unlocked.
	 */
	private class Status{
		private String file;
		private String label;
		private String caption;
		private String thumnail;
		public String getCaption() {
			return caption;
		}
		public String getFile() {
			return file;
		}
		public String getLabel() {
			return label;
		}
		public String getthumnail() {
			return thumnail;
		}
		public void set(String filename,String label, String caption, String imagename){
			this.file = filename;
			this.label = label;
			this.caption = caption;
			this.thumnail = imagename;
			return;
		}
		public Status(String filename,String label, String caption, String imagename){
			set(filename,label, caption, imagename);
		}
	}

	
    /**
     * Serves entries in the order addItem was called, with each row's id equal to its position.
     */
    private class ListAdapter extends BaseAdapter{
        private Context context;
        private List<Status> list;
        private Bitmap thumnail;
        private Bitmap maskBitmap;
        
        public ListAdapter(Context context){
            this.context = context;
            list = new ArrayList<Status>();
        }
        
        public void addItem(String filename,String label, String caption, String imagename){
            list.add(new Status(filename,label, caption, imagename));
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

        /**
         * Builds a row of thumbnail then centred caption only when no recycled row is given. A
         * row's unlock state is looked up by its list position in the global memory flags;
         * unlocked rows show caption and thumbnail in white, locked ones the mask image and a
         * full-width question mark in grey. The image is loaded again each time a row is filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Status status = (Status) getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                
                holder.subText = new TextView(context);
                holder.subText.setPadding(0, 12, 0, 12); 
                holder.subText.setTextSize(fontSize);
                holder.subText.setGravity(Gravity.CENTER);
                holder.subImage = new ImageView(context);
                holder.subImage.setPadding(8, 8, 8, 8); 
                LinearLayout layout = new LinearLayout(context);
			    layout.addView(holder.subImage);
			    layout.addView(holder.subText,LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT );
			    convertView = layout;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(((Avg) context).globaldata.flags.getMemoryFlag(position)){
            	holder.subText.setTextColor(MemoryModeEnabledColor);
            	holder.subText.setText(status.getCaption());
            	thumnail = ((Avg)context).tstorage.loadImage(status.getthumnail());
            	
            	holder.subImage.setImageBitmap(thumnail);
            }else{
            	holder.subText.setTextColor(MemoryModeDisabledColor);
            	maskBitmap = ((Avg)context).tstorage.loadImage(MaskPartsFileName);
            	holder.subImage.setImageBitmap(maskBitmap);
            	holder.subText.setText("\uff1f" );
            }

            return convertView;
        }
        /**
         * Disables every row while a slide runs and otherwise follows the same memory flag as
         * getView, so locked rows cannot be chosen.
         */
        @Override
        public boolean isEnabled(int position) {
        	boolean flag;
        	if(isAnime){
        		flag = false;
        	}else{
        		flag = ((Avg) context).globaldata.flags.getMemoryFlag(position);
        	}
			return flag;
		}
    }
    
    
    
}

/*
 * Runs the title screen. The constructor loads button images, positions, enable flags and sound
 * names from an XML resource, and start or restart picks the background and sounds and resets game
 * state. tick then runs a phase machine once per frame: it checks for missing download files and
 * fetches them, starts the title sound, then turns taps into menu actions or hands each frame to
 * the CG, BGM or memory screen until that screen's tick returns false. Buttons sit on two pages,
 * page 0 for the main menu and page 1 for extras, and checkButton picks the page for both render
 * and input.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.torbevia.taobaoad.Taobao_HomePage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
	private static final int PNone=0;
	private static final int PInitialize=1;
	private static final int PCheckDownLoad=2;
	private static final int PCheckDownLoadWait=3;
	private static final int PLoadBGM=4;
	private static final int PTick=5;
	private static final int PTick2=6;
	private static final int PTickCGMode=7;
	private static final int PTickBGMMode=8;
	private static final int PTickMemoryMode=9;
	private static final int PEnd=10;
	private List<String> needDownload;
	//download
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuConfig = 5;
	public static final int MenuSite = 6;
	public static final int MenuEnd = 7;
	public static final int MenuExtra = 8;
	public static final int MenuReturn = 9;
	public static final int MenuStart1 = 10;
	public static final int MenuBufferCount = 11;

	private boolean checkDownLaod =  false;

	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeStart1=2;
	private Context context;
	/**
	 * -1 is set while the download failure dialog waits for an answer; no case in tick matches it.
	 */
	private int phase;
	private int selected;
	/**
	 * ModeMemoryMode opens the memory screen on the next PTick, and ModeStart1 makes the next
	 * start call keep page and cursor.
	 */
	private int mode;
	private int page;
	private TMenu[] items;
	private TVIEW tview;
	private Bitmap bg = null;
	private Bitmap tryal = null;
	private String bgm = null;
	private String bgm2 = null;
	private String se = null;
	private String se2 = null;

	/**
	 * resname is "image,x,y,flag"; only the exact text "true" enables the button. A missing part
	 * or a non-number throws, and the constructor does not catch those exceptions.
	 */
	private void setTMenu(int index,String resname){
		String[] strs=resname.split(",");
		items[index]=new TMenu(((Avg)context).tstorage.loadImage(strs[0]),Integer.parseInt(strs[1]),Integer.parseInt(strs[2]));	
		((Avg)context).globaldata.flags.setTitleMenuFlag(index,(strs[3].equals("true")?true:false));
	}
	/**
	 * On page 0 every button except CG, BGM, memory, Start1 and Return passes, and on page 1 only
	 * those five pass; any other page lets all through. E.g. MenuExtra (8) passes on page 0 and
	 * fails on page 1.
	 */
	private boolean checkButton(int index){
		return (page==0?!(index==MenuCGMode||index==MenuBGMMode||index==MenuMemoryMode||index==MenuStart1||index==MenuReturn):(page!=1||!(index==MenuStart||index==MenuContinue||index==MenuConfig||index==MenuSite||index==MenuEnd||index==MenuExtra)));
	}

	public void showGoodDialog(){

		((Avg) context).removeFloat();

		Intent it = new Intent(context, Taobao_HomePage.class);
		context.startActivity(it);

	}
	public void showPurchaseDialog(){

		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.purchase_dialog_title);
		builder.setMessage(R.string.purchase_dialog_message);
		builder.setPositiveButton(R.string.purchase_dialog_btn_access,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				Resources rsc=context.getResources();
				Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(rsc.getString(R.string.purchase_dialog_message_url)));
				it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				((Avg)context).startActivity(it);
			}
		});
		builder.setNegativeButton(R.string.purchase_dialog_close, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setCancelable(true);
		builder.create().show();

	}
	/**
	 * Returns the menu index chosen by a tap, or -1. A press focuses the enabled, visible button
	 * under it on the current page. A move keeps focus only while both the press point and the
	 * current point are inside that button. A tap reports the focused button, then clears all
	 * focus and the key so it acts only once.
	 */
	private int keyAction(TKey key){
		int retval=-1;	
		int status=key.getStatus();
		if(status==TKey.S_Down){
			TPoint downPos=key.getDownPoint();
			for(int i=0;i<items.length;++i){
				if(items[i]==null)continue;
				if(downPos==null)continue;	
				if(items[i].checkPos(downPos.x,downPos.y)){
					if(((Avg)context).globaldata.flags.getTitleMenuFlag(i)&&checkButton(i)){
						items[i].setFocused(true);
					}
				} 
			}
		}
		if(status==TKey.S_SingleTap||status==TKey.S_DoubleTap||status==TKey.S_LongTap){	
			
			for(int i=0;i<items.length;++i){
				if(items[i]!=null&&((Avg)context).globaldata.flags.getTitleMenuFlag(i)){
					if(items[i].getFocused()){
						retval=i;
					}
					items[i].setFocused(false);
				} 
			}


			key.clear();
			key.clearKeyCode();
		}
		
		if(status==TKey.S_Move||status==TKey.S_LongMove){
			
			TPoint downPos=key.getDownPoint();
			TPoint CurrentPos=key.getCurrentPoint();
			
			for(int i=0;i<items.length;++i){
				if(items[i]!=null&&((Avg)context).globaldata.flags.getTitleMenuFlag(i)){
					if (downPos!=null&&CurrentPos!=null) {
						if(items[i].checkPos(downPos.x,downPos.y)&&items[i].checkPos(CurrentPos.x,CurrentPos.y)&&checkButton(i)){
							items[i].setFocused(true);
						}else {
							items[i].setFocused(false);
						}
					}else {
						items[i].setFocused(false);
					}   
				} 
			}
		}


		// A fling unfocuses everything and consumes the key only if it began on an enabled button.
		if(status==TKey.S_Fling){
			TPoint downPos=key.getDownPoint();
			for(int i=0;i<items.length;++i){
				if(items[i]==null||!((Avg)context).globaldata.flags.getTitleMenuFlag(i))continue;
				if(downPos!=null&&items[i].checkPos(downPos.x,downPos.y)){key.clear();key.clearKeyCode();}
				items[i].setFocused(false);
			}
		}
		return retval;	
	}
	public String getFlagName(int index){
		String[] flags={"Start","Continue","CGMode","BGMMode","MemoryMode","Config","Site","End","Extra","Return","Start1"};
		// The index follows the Menu constants; 11 or more gives null.
		return (index<flags.length?flags[index]:null);
	}
	public void hide(){
		if(tview!=null)tview.visible=false;
	}
	
	public void initialize(){
		
		Log.v("标题页面", "初始化");
		
		if(((Avg)context).settings.TitleBgFlagNumUse){//便于改变标题页面的背景
			// e.g. a flag value of 2 loads "title2".
			int bg_count=((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgFlagNum);
			bg=((Avg)context).tstorage.loadImage("title"+bg_count);
		}else{
			bg=((Avg)context).tstorage.loadImage("title");
		}
		if(((Avg)context).settings.TitleBgmFlagNumUse){

			int bgm_count=((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleBgmFlagNum);
			// bgm is overwritten, so once the value 1 has been seen, the bgm2 name stays for later
			// calls even if the flag changes.
			if(bgm_count==1){
				bgm = bgm2;
			};

		}

		if(((Avg)context).settings.TitleSeFlagNumUse){

			int se_count=((Avg)context).globaldata.flags.getGlobalFlag(((Avg)context).settings.TitleSeFlagNum);
			// e.g. se "se_" with flag value 3 gives "se_3.snd", which PLoadBGM plays.
			se2 = se+se_count+".snd";

		}
		if(tryal==null)tryal=((Avg)context).tstorage.loadImage("tryal");
		((Avg)context).tmediaplayer.stopall(true);
		((Avg)context).tstorage.saveGlobalData();
		tview.visible=true;
		((Avg)context).setGameMenuEnabled(false);
		((Avg)context).memoryScriptFile=null;
		((Avg)context).memoryLabelName=null;
		((Avg)context).localdata.script.initialize();
		((Avg)context).localdata.flags.initialize();
		((Avg)context).tlog.clear();
		// Set last, so the next tick starts with the download check.
		phase=PInitialize;
	}
	
	public void render(Canvas canvas){

		// Draws the background or black, the trial logo only when not bought, then each enabled
		// button of the current page.
		if(tview.visible){
			if(bg!=null){		
				TF.DrawBitmap(canvas,bg,0,0);
			}else{
				canvas.drawRGB(0,0,0);
			}
			if(tryal!=null && !((Avg)context).authentication.bought){
				TF.DrawBitmap(canvas,tryal,((Avg)context).settings.tryalLogoX,((Avg)context).settings.tryalLogoY);
			}
			for(int i=0;i<items.length;++i){
				if(items[i]!=null&&((Avg)context).globaldata.flags.getTitleMenuFlag(i)&&checkButton(i))items[i].render(canvas);
			}
		}
	}
	public void restart(){
		initialize();
	}
	public void start(int mode){
		// A call right after a Start1 run keeps page, cursor and mode and ignores the argument;
		// PTick later sets mode back to normal.
		if(this.mode==ModeStart1){

		}else{
			tview.cursor=0;
			tview.page=0;
			selected=-1;
			// Memory mode comes back to the extra page, where its list is.
			page=(mode==ModeMemoryMode?1:0);
			this.mode=mode;
		}

		initialize();
	}
	public void tick(TKey key){
		// While the save/load screen reports visible, no phase runs and the back key is not
		// cleared.
		if(((Avg)context).tSaveLoad.getVisible())return;	
		switch(phase){
		case PInitialize:
			// With files missing it goes to PCheckDownLoad; the wipe and the title sound come only
			// once nothing is missing.
			if(CheckDownloadFile()){
				phase=PCheckDownLoad;
				break;
			}
			((Avg)context).tcanvas.setWipe(2,null,0);
			phase=PLoadBGM;
			Log.v("TTitleMenu", "检查下载点");
			break;

		case PCheckDownLoad:
			// Waits while the downloader is busy. When it is idle with a result other than 1, the
			// current list is downloaded and the phase returns to PInitialize, which checks the
			// files again. The two phases alternate in this way until nothing is missing.
			if(!((Avg)context).tDownloadFiles2.isBusy()){
				if(((Avg)context).tDownloadFiles2.getResult()==1){
					AlertDialog.Builder builder=new AlertDialog.Builder(context);
					builder.setMessage("下载未完成.\n请重新启动游戏.");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							phase=PEnd;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							phase=PEnd;
						}
					});
					builder.setCancelable(true);
					builder.create().show();
					// No case matches -1, so tick idles until the dialog's button or a cancel sets
					// PEnd.
					phase=-1;
					break;
				}
				phase=PInitialize;
				((Avg)context).tDownloadFiles2.start(false,needDownload);
			}
			break;

		case PLoadBGM:

			((Avg)context).tmediaplayer.play(TMediaPlayer.TrackBGM,bgm,true,0);
			if(((Avg)context).settings.TitleSeFlagNumUse){
				((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0,se2,false,1);
			}
			phase = PTick;

			break;

		case PTick:
			// The same tick still goes on to handle keys below.
			if(mode==ModeMemoryMode){
				mode=ModeNormal;
				((Avg)context).tmemorymode.show();
				phase=PTickMemoryMode;
			}

			if(mode==ModeStart1){
				mode=ModeNormal;
			}

			// Back on the extra page returns to page 0; on the main page it ends the game.
			if(key.getKeyCode()==KeyEvent.KEYCODE_BACK){
				if(page==1){
					page=0;
					((Avg)context).tcanvas.setWipe(1,null,0);
				}else{
					((Avg)context).avgFinish();
				}
			}else{

				// -1 from keyAction matches no case, so nothing happens without a tap.
				switch(keyAction(key)){

				case MenuStart:
					Log.v("button","单击开始按钮");
					if(bg!=null)bg=null;
					tview.visible=false;
					((Avg)context).cleanScript();
					((Avg)context).setPhase(40);
					break;
				case MenuContinue:

					((Avg)context).tSaveLoad.showLoad(6);
					break;
				case MenuCGMode:
					((Avg)context).tcgmode.show();
					phase=PTickCGMode;
					break;
				case MenuBGMMode:
					((Avg)context).tbgmmode.show();
					phase=PTickBGMMode;

					break;
				case MenuMemoryMode:
					((Avg)context).tmemorymode.show();
					phase=PTickMemoryMode;
					break;
				case MenuConfig:
					((Avg)context).tconfig.show();

					break;
				case MenuSite:

					Log.v("TTileMenu", "周边购买");

					showGoodDialog();

					break;
				case MenuEnd:
					((Avg)context).avgFinish();
					break;
				case MenuExtra:
					page=1;
					break;
				case MenuReturn:
					page=0;
					break;
				case MenuStart1:
					((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM,true);
					if(bg!=null)bg=null;
					tview.visible=false;
					((Avg)context).tcanvas.setWipe(2,null,0);
					((Avg)context).cleanScript();
					((Avg)context).setPhase(41);
					// Lets the next start call keep the current page and cursor.
					mode=ModeStart1;
					break;
				}
			}
			break;
		case PTickCGMode:
			if(!((Avg)context).tcgmode.tick(key)){
				Log.v("TTitleMenu","cg的单击结束");
				phase=PTick;
			}
			break;
		case PTickBGMMode:
			if(!((Avg)context).tbgmmode.tick(key)){

				phase=PLoadBGM;
			}
			break;
		case PTickMemoryMode:
			if(!((Avg)context).tmemorymode.tick(key)){
				// A chosen memory leaves memoryScriptFile set and hands control on through
				// setPhase, with phase left at PTickMemoryMode; closing without a choice restarts
				// the title sound.
				if(((Avg)context).memoryScriptFile!=null){
					((Avg)context).setPhase(44);
					bg=null;
					tview.visible=false;
				}else{
					phase=PLoadBGM;
				}
			}
			break;
		case PEnd:
			((Avg)context).avgFinish();
			break;
		}
		// Cleared after every phase so that one back press is acted on only once, including when a
		// sub-screen saw it.
		if(key.getKeyCode()==KeyEvent.KEYCODE_BACK){
			key.setKeyCode(0);
		}
	}

	/**
	 * A button whose image holds two states side by side: the left half is normal and the right
	 * half is focused. Only half the width is drawn and hit-tested. E.g. a 200x60 image at (10,20)
	 * is hit for x 10 to 109 and y 20 to 79, and when focused it draws source x 100 to 200.
	 */
	class TMenu{
		private Bitmap image;
		private int x,y;
		private boolean visible;
		private boolean focus;
		public boolean checkPos(int x,int y){
			return getVisible()&&this.x<=x&&x<this.x+image.getWidth()/2&&this.y<=y&&y<this.y+image.getHeight();
		}
		public boolean getFocused(){
			return focus&&image!=null;	
		}
		public boolean getVisible(){
			return visible&&image!=null;	
		}
		public int getX(){
			return x;
		}
		public int getY(){
			return y;
		}
		public void render(Canvas canvas){
			if(image!=null&&visible){
				int w=image.getWidth();
				int h=image.getHeight();
				int x2=(w/2)*(focus?1:0);
				int x3=(w/2)*(focus?2:1);
				canvas.drawBitmap(image,new Rect(x2,0,x3,h),new Rect(x,y,x+w/2,y+h),null);
			}
		}
		public void setFocused(boolean focus){
			// Calls setWipe only when focus changes, so a press or move that keeps focus requests
			// nothing.
			if(this.focus!=focus){
				((Avg)context).tcanvas.setWipe(1,null,0);
			}
			this.focus=focus;
		}
		public void setPos(int x,int y){
			this.x=x;
			this.y=y;
		}
		public void setVisible(boolean f){
			this.visible=f;
		}
		TMenu(Bitmap image,int x,int y){
			this.image=image;
			this.x=x;
			this.y=y;
			visible=true;
			focus=false;
		}
	}

	class TVIEW{
		/**
		 * Gates render; initialize sets it, and hide and the start actions clear it.
		 */
		boolean visible;
		int page;
		int cursor;
	}
	TTitleMenu(Context c){
		checkDownLaod = false;
		context=c;
		// PNone is ignored by tick until start or restart runs initialize.
		phase=0;
		tview = new TVIEW();
		items=new TMenu[MenuBufferCount];
		Resources resources = context.getResources();
		XmlResourceParser xmlParser = resources.getXml(R.xml.xml_titlemenu);
		try {
			// Buttons absent from the XML stay null and are skipped by input and render; parser
			// and IO errors end the read and keep whatever was loaded so far.
			while (xmlParser.getEventType()!=XmlResourceParser.END_DOCUMENT) {
				if(xmlParser.getEventType()==XmlResourceParser.START_TAG){
					if(xmlParser.getName().equals("start"))setTMenu(MenuStart,xmlParser.nextText());
					else if(xmlParser.getName().equals("continue"))setTMenu(MenuContinue,xmlParser.nextText());
					else if(xmlParser.getName().equals("cgmode"))setTMenu(MenuCGMode,xmlParser.nextText());
					else if(xmlParser.getName().equals("bgmmode"))setTMenu(MenuBGMMode,xmlParser.nextText());
					else if(xmlParser.getName().equals("memorymode"))setTMenu(MenuMemoryMode,xmlParser.nextText());
					else if(xmlParser.getName().equals("config"))setTMenu(MenuConfig,xmlParser.nextText());
					else if(xmlParser.getName().equals("site"))setTMenu(MenuSite,xmlParser.nextText());
					else if(xmlParser.getName().equals("end"))setTMenu(MenuEnd,xmlParser.nextText());
					else if(xmlParser.getName().equals("extra"))setTMenu(MenuExtra,xmlParser.nextText());
					else if(xmlParser.getName().equals("return"))setTMenu(MenuReturn,xmlParser.nextText());
					else if(xmlParser.getName().equals("start1"))setTMenu(MenuStart1,xmlParser.nextText());
					else if(xmlParser.getName().equals("bgm"))bgm=xmlParser.nextText();
					else if(xmlParser.getName().equals("bgm2"))bgm2=xmlParser.nextText();//不同的bgm
					else if(xmlParser.getName().equals("se"))se=xmlParser.nextText();
				}
				else if(xmlParser.getEventType()==XmlResourceParser.END_TAG){
				}
				else if(xmlParser.getEventType()==XmlResourceParser.TEXT){
				}
				xmlParser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}
	private boolean CheckDownloadFile() {
		// Rebuilt on each call from every "file" entry; comma field 0 is the file name and field 2
		// its expected size. A missing file is queued, and so is a file of the wrong size, after
		// it is deleted.
		needDownload = new ArrayList<String>();
		Resources resources = context.getResources();
		XmlResourceParser xmlParser = resources.getXml(R.xml.xml_downloadfiles2);
		try {
			while (xmlParser.getEventType()!=XmlResourceParser.END_DOCUMENT) {
				if(xmlParser.getEventType()==XmlResourceParser.START_TAG){
					if(xmlParser.getName().equals("file")){
						String str=xmlParser.nextText();
						if(!((Avg)context).tstorage.checkFile((str.split(","))[0])){
							needDownload.add(str);
						} else if(((Avg)context).tstorage.checkFileSize((str.split(","))[0]) != Long.parseLong((str.split(","))[2])){
							((Avg)context).tstorage.checkFiledelete((str.split(","))[0]);
							needDownload.add(str);
						}
					}
				}
				else if(xmlParser.getEventType()==XmlResourceParser.END_TAG){
				}
				else if(xmlParser.getEventType()==XmlResourceParser.TEXT){
				}
				xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return needDownload.size()>0?true:false;
	}
}

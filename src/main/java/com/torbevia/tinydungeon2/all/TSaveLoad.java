/*
 * Runs the save/load window: a panel that slides down over the game, listing 21 save slots with a
 * close button beneath. showSave or showLoad builds a fresh SaveLoad panel and puts the app into
 * phase 20; tick() then drives the window through its phases: show the panel, wait, react once it
 * has been hidden, optionally fetch files, and finish a load. Slot clicks call save, load or
 * delete in the outer class, and each rebuilds the affected rows through setItem. newIndex holds
 * the slot with the greatest timestamp so its row can carry a " new " tag, and localdata holds a
 * loaded save until PhaseLoadEnd installs it.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 存档/读档窗口类
 */
public class TSaveLoad {

	/**
	 * 存档/读档画面相关处理
	 */
	private class SaveLoad {

		/**
		 * 通过该列表中的item可以获取放置在列表中的每(个)行项目数据.
		 */
		private class ListAdapter extends BaseAdapter{

			/**
			 * Cast to Avg in getView to read the settings, so the adapter only works with an Avg
			 * context.
			 */
			private Context context;
			/**
			 * Holds one Status per row; the SaveLoad constructor adds slots 0 to 20 in order, so a
			 * list index is also the slot number used for file names.
			 */
			private List<Status>list;
			public ListAdapter(Context context) {
				this.context=context;
				this.list=new ArrayList<Status>();
			}
			/**
			 * 
			 * @param thumbnail
			 * @param label	存档时间戳(将显示在顶部)
			 * @param caption	存档标题
			 * @param message	最后一行对话信息
			 */
			public void addItem(Bitmap thumbnail,String label,String caption,String message){
				list.add(new Status(thumbnail,label,caption,message));//新建对像,保存相关数据后添加到list中
			}
			/**
			 * Changes the existing Status in place; the caller must call notifyDataSetChanged
			 * afterwards, as every caller of setItem(…, true) does.
			 */
			public void changeItem(int index,Bitmap thumbnail,String label,String caption,String message){
				Status status=(Status)getItem(index);
				status.set(thumbnail,label,caption,message);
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
			 * 返回当前position位置的view，作为列表项目进行显示.
			 */
			public View getView(int position,View convertView, ViewGroup parent) {
				
				ViewHolder holder;
				Status status = (Status) getItem(position);
				// Rows are built only when the ListView has no recycled view; a recycled view
				// keeps its ViewHolder in its tag and only has its contents rebound below.
				if(convertView == null) {
					holder = new ViewHolder();
					
					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0,4,0,4);//页边距(顶)
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setBackgroundColor(0x80000000);//背景(浅黑)
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);//水平居中
					
					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16,4,16,4);
					// The caption view exists only while saveTitleEnabled is set; the bind step
					// checks the same flag, because tvCaption stays null otherwise.
					if(((Avg)context).settings.saveTitleEnabled){//存档标题处理开关
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0,4,0,4);
						holder.tvCaption.setTextSize(FontSize);
					}
					holder.tvMessage = new ExTextView(context);
					holder.tvMessage.setPadding(0,4,0,4);
					holder.tvMessage.setTextSize(MessageFontSize);
					// LinearLayout(垂直)
					LinearLayout layout=new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);//默认是LinearLayout.HORIZONTAL(水平)
					// Horizontal row under the date line: the thumbnail on the left and a vertical
					// text column (layoutSub) on the right.
					LinearLayout layoutView=new LinearLayout(context);
					layoutView.setOrientation(LinearLayout.HORIZONTAL);//水平
					layoutView.setGravity(Gravity.CENTER_VERTICAL);//垂直居中
					// LinearLayout(水平)
					LinearLayout layoutSub=new LinearLayout(context);
					layoutSub.setOrientation(LinearLayout.VERTICAL);
					layoutSub.setGravity(Gravity.CENTER_HORIZONTAL);
					layoutSub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// Item(时间戳/缩略图/文字部份)
					layout.addView(holder.tvDate);//存档日期(顶部)
					layoutView.addView(holder.ivThumbnail);//图片
					if(((Avg)context).settings.saveTitleEnabled)layoutSub.addView(holder.tvCaption);
					layoutSub.addView(holder.tvMessage);
					layout.addView(layoutView);//缩略图加文字(LinearLayout)
					layoutView.addView(layoutSub);//文字合并(存档标题,最后对话)
					convertView=layout;
					convertView.setTag(holder);
				}else {
					holder = (ViewHolder)convertView.getTag();
				}
				int color;//tvDate
				// Date, caption and message share one colour, grey when the row is disabled, so
				// unusable slots look dimmed.
				if (isEnabled(position)){
					color=FontEnabledColor;
					LogUtil.log(position+":"+"enabled");
				}else {
					color=FontDisabledColor;
				}
				holder.ivThumbnail.setImageBitmap(status.getThumbnail());
				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(color);
				if(((Avg)context).settings.saveTitleEnabled){
					holder.tvCaption.setText(status.getCaption());
					holder.tvCaption.setTextColor(color);
				}
				// A null message is shown as empty text so a recycled row does not keep the
				// previous slot's dialogue.
				if(status.getMessage() != null){
					holder.tvMessage.setExText(status.getMessage());
					holder.tvMessage.setTextColor(color);
				}else {
					holder.tvMessage.setExText("");
					holder.tvMessage.setTextColor(color);
				}
				return convertView;
			}
			/**
			 * Item项目是否可用/可点?
			 */
			@Override
			public boolean isEnabled(int position) {
				boolean f;
				// Every row is disabled while the panel slides, which blocks clicks during the
				// animation.
				if (isAnime){
					f = false;
				}else{
					// A slot is disabled in load mode when its label contains the empty-slot
					// marker, and in save mode when it is slot 0, the auto-save slot.
					Status status=(Status)getItem(position);
					if ((mode==ModeLoad && status.getDate().indexOf(StringNoData)!=-1) //无数据
							||(mode == ModeSave && position==0)){  //  自动存档点不可用
						f = false;
					}else{
						f = true;
					}
				}
				return f; 
			}
			
			/**
			 * 此处用于保存ListView中单项包含的控件(ViewHolder模式)
			 *   作缓存元素保存控件,方便后面修改
			 */
			private class ViewHolder{
				ImageView ivThumbnail;//缩略图
				TextView tvDate;//时间戳
				TextView tvCaption;//标题
				ExTextView tvMessage;//消息
			}
			
			/**
			 * 通过此类可以获取到每(个)行的数据.
			 **/
			private class Status {
				/**
				 * Row data: the thumbnail bitmap, the full label (slot name, optional " new " tag
				 * and timestamp or empty marker), the caption and the last dialogue line.
				 */
				private Bitmap thumbnail;
				private String date;
				private String caption;
				private String message;
				
				public String getCaption() {
					return caption;
				}
				public String getDate() {
					return date;
				}
				public String getMessage() {
					return message;
				}
				public Bitmap getThumbnail() {
					return thumbnail;
				}
				/**
				 * 修改对像数据
				 * @param thumbnail
				 * @param date
				 * @param caption
				 * @param message
				 */
				public void set(Bitmap thumbnail,String date,String caption,String message){ 
					this.thumbnail = thumbnail;
					this.date = date;
					this.caption = caption;
					this.message = message;
				}
				/**
				 * 赋值.
				 * 
				 * @param thumbnail
				 * @param date
				 * @param caption
				 * @param message
				 */
				public Status(Bitmap thumbnail,String date,String caption,String message){
					this.thumbnail = thumbnail;
					this.date = date;
					this.caption = caption;
					this.message = message;
				}
			}// end Status class			
		}// end ListAdapter class

		private LinearLayout SLlayout;
		
		/**
		 * Lets the dialog button callbacks, which run after the click handler has returned, know
		 * which row was chosen.
		 */
		private int lastSelectIndex;//保存最后选择项目索引值.
		
		/**
		 * SaveFileCount 21 gives slots 0 to 20. Slot 0 is the auto-save, and slots 1 to 20 are
		 * manual.
		 */
		private static final int 
			SaveSelectorColor = 0xE0C04040,  //ListView 选择项被点时背景色
			LoadSelectorColor = 0xE040C0C0,
			SaveBackgroundColor = 0xE0200000,//保存画面背景色
			LoadBackgroundColor = 0xE0002020,
			FontEnabledColor = 0xFFE0E0E0,   //字体可用的颜色
			FontDisabledColor = 0xFF808080,
			DateFontEnabledColor = 0xFF00E0E0, //时间戳(可用状态)
			DateFontDisabledColor = 0xFF008080,//时间戳(不可用状态)
			FontSize = 18,                //时间戳与标题字体大小
			MessageFontSize = 14,         //最后对话字体大小
			SaveFileCount = 21,  //保存Item最大个数
			ThumbnailHeight = 72;         //缩略图高度
		
		    /**
		     * StringNoData is written into a row's label when a slot is empty or unusable;
		     * isEnabled and both click handlers look for it in the label to tell empty slots from
		     * filled ones.
		     */
		    private static final String
			StringAUTO = " AUTO ",
		    StringNoData = "---- 未使用 ----",
		    StringDATA = "DATA";
		
		private final static int ModeSave = 0,  //存档模式
						 ModeLoad = 1;  //读档模式
		/**
		 * Fixed by the constructor; it selects colours, which clicks act, and what tick does after
		 * the panel closes.
		 */
		private int mode;                       //保存当前模式
		private ListView listView;              //数据显示
		private ListAdapter listAdapter;        //ListView 数据适配器 
		private Button button;       //返回游戏处理(按钮)
	    /**
	     * True from show()/hide() until their animation ends; clicks, the close button and every
	     * row are blocked while it is set.
	     */
	    private boolean isAnime;  //是否处于动画状态
		
	    /**
		 * ListViwe单击项目时事件处理.
		 * 
		 * 保存方式分两种, 
		 * 	一种是如果存在当前记录,询问是否覆盖?覆盖时直接执行保存,
		 *  另一种是当前游戏中不存在记录，直接执行保存
		 *  
		 * 读取方式直接读取数据.
		 */
		private final AdapterView.OnItemClickListener saveLoadOnItemClickListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("TSaveLoad", "单击保存项:" + position);
				// Both modes are checked in turn, but mode never changes, so only one branch acts.
				if (!isAnime){
					if (mode==ModeLoad){
						// load fills localdata; the panel closes only on success, and tick later
						// sees the hidden panel with non-null localdata and goes on to
						// PhaseLoadEnd.
						if (load(position)) hide();//读取成功后关闭窗口
					}
					if (mode==ModeSave){
						ListAdapter.Status status=(ListAdapter.Status)((ListView)parent).getItemAtPosition(position);
						// An occupied slot needs confirmation before it is overwritten; an empty
						// slot is saved at once.
						if (status.getDate().indexOf(StringNoData)==-1){//存在数据
							lastSelectIndex=position;
							String message=status.getDate() + "\n\n是否要覆盖当前记录？";
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(message);
							builder.setPositiveButton("覆盖", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									save(lastSelectIndex);
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface arg0, int arg1) {}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface arg0) {}
							});
							builder.setCancelable(true);
							builder.create().show();
						}
						else{
							save(position);
						}
					}
				}
			}
		};
		
		/**
		 * listView点击长按处理事件
		 * 
		 * 展开二级菜单询问作删除操作
		 */
		private final AdapterView.OnItemLongClickListener saveLoadOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Deletion is offered only in save mode and never for slot 0; empty slots are
				// ignored.
				if (mode == ModeSave && position > 0){
					ListAdapter.Status status = (ListAdapter.Status)listView.getItemAtPosition(position);
					if (status.getDate().indexOf(StringNoData) == -1){
						lastSelectIndex = position;
						String message = status.getDate() + "\n\n是否要删除当前记录？";
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setIcon(R.drawable.ic_warning);
						builder.setTitle("请确认");
						builder.setMessage(message);
						builder.setPositiveButton("删除", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1) {
								delete(lastSelectIndex);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1) {}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface arg0) {}
						});
						builder.setCancelable(true);
						builder.create().show();
					}
				}
				// Returning true consumes every long press, including ignored ones, so no ordinary
				// click follows it.
				return true;
			}
		};
		
		SaveLoad(int m){
			mode = m;
			// The button height scales with screen magnification; at 2.0 it is 96 pixels, and the
			// list gets the surface height minus this.
			int buttonHeight=(int)(((Avg)context).tScreenStatus.magnification*48.0F);
		
			SLlayout=new LinearLayout(context);//最底层
			SLlayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
					tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight,
					tScreenStatus.left,
					tScreenStatus.top));
			SLlayout.setOrientation(LinearLayout.VERTICAL);//垂直
			int color=(m==ModeSave)?SaveBackgroundColor:LoadBackgroundColor;
			SLlayout.setBackgroundColor(color);
			LinearLayout buttonLayout=new LinearLayout(context);
			buttonLayout.setGravity(Gravity.CENTER);//居中
			buttonLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
			buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));//充满父容器
			listAdapter=new ListAdapter(context);  //数据适配器
			listView=new ListView(context);
			listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight-buttonHeight,
					tScreenStatus.left,
					tScreenStatus.top));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(saveLoadOnItemClickListener);//单击处理
			listView.setOnItemLongClickListener(saveLoadOnItemLongClickListener);//长按处理
			listView.setCacheColorHint(0);//CacheColorHint（列表的缓存指示颜色），把它改为透明
			int selectorColor=(m==ModeSave)?SaveSelectorColor:LoadSelectorColor;
			listView.setSelector(new PaintDrawable(selectorColor));//设置选择的背景色
			
			button=new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);//背景
			button.setHeight(buttonHeight);
			button.setWidth((int)(((Avg)context).tScreenStatus.magnification*80.0F));//按屏幕倍率缩放
			button.setOnClickListener(new View.OnClickListener() {//按钮事件
				public void onClick(View v) {
					if (!isAnime){
						hide();
					}
				}
			});
			buttonLayout.addView(button);//加入按钮
			SLlayout.addView(listView);
			SLlayout.addView(buttonLayout);
			
			// The panel goes into the layout at once but stays invisible until the show
			// animation's start callback.
			absoluteLayout.addView(SLlayout);
			
			// Finds the newest manual slot. The loop starts at 1, so the auto-save is never tagged
			// new, and newIndex stays -1 if no slot has a timestamp.
			newIndex=-1;
			String maxDate="";//被保存文件时间戳
			for (int i=1;i<SaveFileCount;++i){
				String fileName=makeFileName(i);//获取保存文件名数据	
				String date=((Avg)context).tstorage.getTimeStamp2(fileName);//获取该文件的时间戳
				if (date != null){//存在存档文件
					// Timestamps are compared as strings; the strict test keeps the lower slot on
					// a tie.
					if (date.compareTo(maxDate) > 0){
						maxDate=date;
						newIndex=i;
					}
				}
			}
			// Rows are appended in slot order so list positions match slot numbers; newIndex must
			// be known first because setItem reads it for the label.
			for (int i=0;i<SaveFileCount;++i){
				setItem(i,false);//false:将数据添加到listView
			}
			SLlayout.setVisibility(View.INVISIBLE);//隐藏
			isAnime=false;
		}
		
		/**
		 * 返回当前View元素状态(显示/隐藏)
		 * @return
		 */
		private boolean getVisibility(){
			boolean f;
			if (SLlayout.getVisibility() == View.VISIBLE){
				f = true;
			}else{
				f = false;
			}
			return f;
		}
		
		private void hide(){
			// Slides the panel up by its own height over 250 ms; setFillAfter keeps it off screen
			// until the end callback makes it invisible.
			TranslateAnimation a = new TranslateAnimation(0,0,0,-SLlayout.getHeight());//动画参数
			a.setDuration(250);//设置动画时长
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {	}
				// Hiding also removes the panel from the layout and clears pending key state so
				// the game does not act on taps made in the window.
				@Override public void onAnimationEnd(Animation animation) {
					SLlayout.setVisibility(View.INVISIBLE);
					absoluteLayout.removeView(SLlayout);
					((Avg)context).tKey.clear();
					((Avg)context).tKey.clearKeyCode();//清除当前键值状态
					isAnime=false;
				}
			});
			SLlayout.setAnimation(a);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
			isAnime=true;
		}

		private void show(){
			// Mirror of hide: slides down from one panel height above, making the panel visible
			// only when the animation starts.
			TranslateAnimation a=new TranslateAnimation(0,0,-SLlayout.getHeight(),0);
			a.setDuration(250);           //设置动画时长
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					saveload.listAdapter.notifyDataSetChanged();
					// Moves tick out of PhaseShowWait; until this runs, tick does nothing.
					phase = PhaseTick;
					isAnime = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					saveload.SLlayout.setVisibility(View.VISIBLE);
				}
			});
			SLlayout.setAnimation(a);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
			isAnime = true;
		}
		
		/**
		 * 设置窗口的position位置的内容
		 * @param position 窗口当前项目的索引<b>:0-20(index)</b>
		 * @param replace true:替换已有项目的数据, false:添加新项目
		 */
		public void setItem(int position,boolean replace){
			// Thumbnails keep the surface aspect ratio at a height of 72 scaled by magnification;
			// for an 800x480 surface at 1.5 this gives 108 high and 800*72/480*1.5 = 180 wide.
			int thumbnailHeight=(int)(ThumbnailHeight*tScreenStatus.magnification), //保存Item缩略图高度
			    thumbnailWidth=(int)(tScreenStatus.surfaceWidth*ThumbnailHeight/tScreenStatus.surfaceHeight*tScreenStatus.magnification); //保存Item缩略图宽度
			String 
				caption = null,    //标题
				message = null,    //最后一行对话
				dataFileName=makeFileName(position),    //保存数据文件名
				thumbFileName=makeThumbnailName(position);  //缩略图文件名
			
			byte[] thumbnail=null;//缩略图初始为 null 空
			String date=((Avg)context).tstorage.getTimeStamp(dataFileName);//存在文件时间,否则为null
			String name;//文件名
			// Slot labels: 0 becomes " AUTO ", 5 becomes "DATA05" and 12 becomes "DATA12".
			if (position==0){
				name=StringAUTO;
			}else if (position<10){
				name=StringDATA+"0"+position;
			}else{
				name=StringDATA+Integer.toString(position);
			}
			//分两种情况:1.无存档文件或存档不可用 2.可读取的存档文件
			if (date==null){//无存档文件(显示为未使用)
				date=StringNoData;
			}
			else{
				String dateStrings[]=((Avg)context).tstorage.loadLocalDataStrings(((Avg)context).localdata,dataFileName);//从文件中读取数据
				// Outside debug mode, a file whose first string is missing or differs from
				// settings.imeienc is shown as empty, which also disables it for loading.
				if (!((Avg)context).debugFlag &&
						(dateStrings == null || !dateStrings[0].equals(((Avg)context).settings.imeienc))){  //存档与本机不匹配(显示为未使用)
					date=StringNoData;
				}
				else{
					// In debug mode the strings may be null; the row then keeps its timestamp but
					// has no caption or message, though its thumbnail is still read.
					if (dateStrings != null){//从文件中可以读取Item数据
						LogUtil.log("----str[0];" + dateStrings[0]);
						caption=dateStrings[1];
						message=dateStrings[2];
						if (caption != null)caption="Title : " + caption;
					}
					thumbnail=((Avg)context).tstorage.getStorage(thumbFileName);//读取缩略图数据
				}
			}
			Bitmap bm;
			// The stored image is scaled into the fixed-size bitmap, so every row's thumbnail has
			// the same size.
			if (thumbnail != null){//如果缩略图数据不为空,设置为View元素的Bitmap 
				bm=Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);//图片缓存大小和类型
				Canvas canvas = new Canvas(bm);
				Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);//获得图片
				Rect src = new Rect(0, 0, thumbnailWidth, thumbnailHeight); //目标大小
				canvas.drawBitmap(bitmap, null, src , null);  //缩放大小
			}else{ //设置为透明背景
				// Empty slots get a transparent bitmap of the same size, keeping the text column
				// aligned with filled rows.
				bm = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);//图片缓存大小和类型
				bm.eraseColor(0);//透明色(背景色)
			}
			//将存档名与时间戳,存档标题,最后对话保存到listAdapter中显示.
			if (replace){//改变Item的属性
				// Labels read name, then " new " or five spaces of the same width, then the
				// timestamp or empty marker, e.g. "DATA03 new " followed by the time.
				listAdapter.changeItem(position,bm,name+(position==newIndex?" new ":"     ")+date,caption,message);
			}else{ //添加数据到列表项中
				listAdapter.addItem(bm,name+(position==newIndex?" new ":"     ")+date,caption,message);
			}
		}
	}
	
	/**
	 * tick's states. PhaseShowWait has no case and waits in default until show's animation end
	 * sets PhaseTick.
	 */
	private static final int
		PhaseShow = 0,
		PhaseShow1 = 1,
		PhaseShowWait = 2,
		PhaseTick = 3,
		PhaseLoadDL1 = 4,
		PhaseLoadDL2 = 5,
		PhaseLoadEnd = 6;
		
	/**
	 * Joined by makeFileName and makeThumbnailName into per-slot paths under "save/".
	 */
	private static final String
	SaveFilePath = "save/",
	SaveFileThumbnail = "thumb",
	SaveFileData = "data",
	SaveExtThumbnail = ".jpg",
	SaveExtData = ".save";
	
	private Context context;
	private AbsoluteLayout absoluteLayout;//窗口所在的布局
	private SaveLoad  saveload;
	/**
	 * Slot with the newest timestamp among slots 1 to 20, or -1 when none exists; shared by the
	 * SaveLoad constructor, setItem, save and delete.
	 */
	private int newIndex;
	/**
	 * Phase handed back to Avg when the window closes without loading or when a download is
	 * cancelled.
	 */
	private int returnPhase;   //关闭窗口后返回的Phase值
	private TScreenStatus tScreenStatus;//屏状态
	/**
	 * A copy of the game data filled from a save file; null until load succeeds, and reset to null
	 * by showLoad.
	 */
	private LocalData localdata;//读取的存档数据
	/**
	 * Current state of tick, using the Phase constants.
	 */
	private int phase;
	private List<String> downloadList;
	/**
	 * @param index:指定存取位置/索引
	 * @return 指定索引的文件名 <br/>
	 */
	private final String makeFileName(int index){
		// Two-digit slot numbers: index 3 gives "save/data03.save", and makeThumbnailName(3) gives
		// "save/thumb03.jpg".
		return SaveFilePath + SaveFileData + String.format("%02d",index) + SaveExtData;
	}
	private final String makeThumbnailName(int index){
		return SaveFilePath + SaveFileThumbnail + String.format("%02d",index) + SaveExtThumbnail;
	}
	/**
	 * @param context
	 * @param tScreenStatus
	 * @param absoluteLayout
	 */
	TSaveLoad(Context context,TScreenStatus tScreenStatus,AbsoluteLayout absoluteLayout){
		this.context=context;
		this.tScreenStatus=tScreenStatus;
		this.absoluteLayout=absoluteLayout;
	}
	/**
	 * 删除存档
	 * @param index 存档数据文件的索引值
	 */
	private void delete(int index){
		((Avg)context).tstorage.rm(makeFileName(index));//删除当前存储数据
		((Avg)context).tstorage.rm(makeThumbnailName(index));//删除缩略图
		// Deleting the newest save needs a rescan so the " new " tag moves to the next newest
		// slot, and that row must be rebuilt as well.
		if (index==newIndex){//该存档点是当前最新的存档点
			newIndex=-1;
			String maxDate="";
			for (int i=1;i<SaveLoad.SaveFileCount;++i){   //获取剩余存档中最新的文件
				String fileName=makeFileName(i);
				String date=((Avg)context).tstorage.getTimeStamp2(fileName);//获取该文件的时间戳
				if (date != null){
					if (date.compareTo(maxDate) > 0){
						maxDate=date;
						newIndex=i;//获取新的最新存档文件的索引
					}
				}
			}
			saveload.setItem(index,true);
			if (newIndex != -1)saveload.setItem(newIndex,true);
			saveload.listAdapter.notifyDataSetChanged();
		}
		else{//当前最新存档点不被删除
			saveload.setItem(index,true);
			saveload.listAdapter.notifyDataSetChanged();
		}
	}// end delete
	/**
	 * 取出指定索引中文件中的数据存储到 localdata
	 * @param index
	 * @return
	 */
	private boolean load(int index){
		// Loads into a clone of the current data, so a failed read leaves the running game
		// untouched and localdata is set back to null.
		localdata=((Avg)context).localdata.clone();
		boolean f=((Avg)context).tstorage.loadLocalData(localdata,makeFileName(index));//读取存档数据
		if (!f)localdata=null;
		return f;
	}
	/**
	 * 是否处于显示存档窗口模式
	 * @return true:是
	 */
	public boolean getVisible(){
		// False before the first show, after tick has cleared saveload, and while the panel is
		// invisible.
		boolean f;
		if (saveload != null &&
				saveload.getVisibility())f = true;
		else f = false;
		return f;
	}
	/**
	 * 隐藏存档处理
	 */
	public void hide(){
		if (saveload != null)saveload.hide();
	}
	
	/**
	 * Because && binds tighter than ||, manual slots always save, while slot 0 saves only when
	 * auto-save is on and memory mode is off.
	 */
	public void save(int index){
		//自动存档(index 0)只在自动保存有效且不处于记忆模式时处理.
		if (index!=0 || ((Avg)context).localdata.script.getAutoSave() && !((Avg)context).isMemorymodeFlag()){
			String message=((Avg)context).localdata.script.getMessage();
			// When the message window is hidden, the script message is cleared for the save and
			// thumbnail and then restored, so that save has no dialogue line.
			if (!((Avg)context).tMessage.meswin.getVisible()){//对话窗口不处于显示状态
				((Avg)context).localdata.script.setMessage(null);
			}
			((Avg)context).tstorage.saveLocalData(((Avg)context).localdata,makeFileName(index));//保存存档数据
			((Avg)context).tcanvas.makeThumbnail(makeThumbnailName(index));//生成缩略图
			if (!((Avg)context).tMessage.meswin.getVisible()){
				((Avg)context).localdata.script.setMessage(message);
			}
			if (saveload != null){ //窗口存在时,更新index指定存档内容
				int newIndex = -1;
				// Saving to another manual slot makes it the newest; the previous newest index is
				// kept so that row can be rebuilt without its " new " tag. Example: newest 3, save
				// to 7, so rows 7 and 3 are refreshed.
				if (index>0 && index!=this.newIndex){
					newIndex=this.newIndex;
					this.newIndex=index;
				}
				saveload.setItem(index,true);//false: 增加数据,true:修改数据
				// Skipped when there was no earlier newest slot, or when slot 0 or the newest slot
				// itself was saved.
				if (newIndex != -1)saveload.setItem(newIndex,true);
				saveload.listAdapter.notifyDataSetChanged();     //刷新列表
			}
			((Avg)context).tstorage.saveGlobalData();   //保存全局数据
		}
	}//end::save
	
	/**
	 * 显示读档窗口,此时 localdata=null
	 * @param returnPhase : 关闭窗口后返回的Phase
	 */
	public void showLoad(int returnPhase){
		Log.v("TSaveLoad:showLoad当前状态:", String.valueOf(returnPhase));
		this.returnPhase=returnPhase;//还原位置
		// Cleared so a PhaseTick after closing cannot mistake data from an earlier load for a new
		// one.
		localdata = null;
		// A new panel, with fresh rows, is built each time the window opens.
		saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg)context).setPhase(20);//状态改为处理中
		phase = PhaseShow;
	}
	public void showSave(int returnPhase){
		Log.v("TSaveLoad:showSave当前状态:", String.valueOf(returnPhase));
		this.returnPhase = returnPhase;//还原位置
		saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg)context).setPhase(20);//状态改为处理中
		phase = PhaseShow;
	}
	/**
	 * 事件处理
	 */
	public void tick(){
		switch (phase){
		// show() takes the panel height for its slide, which is known only after the panel added
		// in the constructor has been laid out; the extra tick gives that pass a chance to run.
		case PhaseShow:
			phase = PhaseShow1;
			break;
		case PhaseShow1:   // show窗口
			saveload.show();
			phase = PhaseShowWait;
			break;
		case PhaseTick: //动画完成状态
			// Acts only once hide's animation has made the panel invisible; until then PhaseTick
			// just polls.
			if (!saveload.getVisibility()){ //窗口关闭后处理
				if (saveload.mode==SaveLoad.ModeSave){ //保存模式
					Log.v("保存恢复位置",String.valueOf(returnPhase));
					((Avg)context).setPhase(returnPhase);//返回原状态
					saveload=null;
				}
				else if (saveload.mode==SaveLoad.ModeLoad){ //读取模式
					Log.v("读取恢复位置",String.valueOf(returnPhase));
					// A successful load continues to PhaseLoadEnd; closing the window without
					// loading returns to the saved phase.
					if (localdata != null){//存档被读取
						phase=PhaseLoadEnd;//进入读档后处理
					}
					else{
						((Avg)context).setPhase(returnPhase);//还原原状态
						saveload=null;
						downloadList=null;
					}
				}
			}
			break;
		case PhaseLoadDL1:
			// Handles one file per tick: files already present are dropped from the list, and a
			// missing one starts a request and waits in PhaseLoadDL2.
			if (downloadList != null && downloadList.size()>0){
				String fileName=downloadList.get(0);//获取第一个项
				int status=((Avg)context).tstorage.isFileExistsPack(fileName);//检查文件状态
				if (status==TStorage.FileNotImported){
					((Avg)context).tHttp.executeCgi(fileName,"this","pack",true);
					phase=PhaseLoadDL2;
				}else{
					downloadList.remove(0);
				}
			}
			else{
				phase=PhaseLoadEnd;//读取后处理
			}
			break;
		case PhaseLoadDL2:
			// The request's status is read and cleared; a cancel abandons the load and returns to
			// returnPhase, and any other result moves on to the next file.
			int status=((Avg)context).tHttp.getErrorStatus();
			((Avg)context).tHttp.clearErrorStatus();
			if (status == THttp.StatusCancel){
				//出错时返回原状态
				((Avg)context).setPhase(returnPhase);
				saveload=null;
				downloadList=null;
			}else{
				downloadList.remove(0);
				phase=PhaseLoadDL1;//处理下一个文件
			}
			break;
		case PhaseLoadEnd:// 读档处理阶段,恢复读取的数据
			((Avg)context).ttitlemenu.hide();//先隐藏主画面窗口
			((Avg)context).cleanScript();
			((Avg)context).localdata = localdata.clone();
			((Avg)context).setPhase(42);
			((Avg)context).tcanvas.setWipe(2,null,0L);
			saveload=null;
			downloadList=null;
			break;
		default:
			break;
		}// end switch
	}// end tick

}

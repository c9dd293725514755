/*
 * Builds and drives the options menu of the Avg activity, which must be the Context passed in
 * because every handler casts to it. initialize adds the items under fixed IDs.
 * onPrepareOptionsMenu shows or enables them by the activity's phase, memory mode and the
 * visibility of other panels. onOptionsItemSelected dispatches to save/load, config and dialogs.
 * The visible flag reports whether the menu or one of its dialogs is on screen, and isDialog keeps
 * a menu close from clearing it while a dialog opened from the menu is still up.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class TGameMenu{
	/**
	 * Item IDs passed to menu.add and matched by onOptionsItemSelected and findItem, so each must
	 * be distinct.
	 */
	private final static int MenuIDSave = 0;
	private final static int MenuIDLoad = 1;
	private final static int MenuIDConfig = 2;
	private final static int MenuIDTitle = 3;
	private final static int MenuIDCheckVersion = 4;
	private final static int MenuIDDeleteData = 5;
	private final static int MenuIDShare = 6;
	private final static int MenuIDInfomation = 7;
	private final static int MenuIDDebug = 8;
	/**
	 * MenuCaptionMemoryMode replaces MenuCaptionTitle on the title item and in its confirmation
	 * dialog while memory mode is on.
	 */
	private final static String MenuCaptionSave = "保存";
	private final static String MenuCaptionLoad = "读取";
	private final static String MenuCaptionConfig = "运行设置";
	private final static String MenuCaptionMemoryMode = "回想";
	private final static String MenuCaptionTitle = "返回标题";
	private final static String MenuCaptionCheckVersion = "版本检查";
	private final static String MenuCaptionDeleteData = "删除数据";
	private final static String MenuCaptionShare = "游戏分享";
	private final static String MenuCaptionInfomation = "版本信息";
	private final static String MenuCaptionDebug = "debug";
	private Context context;
	/**
	 * References kept from initialize; of these, only titleItem is read again in this class (its
	 * caption is switched in onPrepareOptionsMenu).
	 */
	private MenuItem saveItem;
	private MenuItem loadItem;
	private MenuItem configItem;
	private MenuItem titleItem;
	private MenuItem checkVersionItem;
	private MenuItem deleteDataItem;
	private MenuItem shareItem;
	private MenuItem infomationItem;
	private MenuItem debugItem;
	/**
	 * Set when a selection opens a dialog that outlives the menu, and cleared in
	 * onOptionsMenuClosed and onPrepareOptionsMenu.
	 */
	private boolean isDialog;
	/**
	 * True from onPrepareOptionsMenu until the menu closes without a dialog, or until a dialog's
	 * button or cancel clears it.
	 */
	private boolean visible;
	public TGameMenu(Context parent){
		context = parent;
	}
	/**
	 * Joins the lines of the "help" text from tstorage into one HTML string and shows it in a
	 * scrollable dialog. Both closing and cancelling clear visible.
	 */
	private void showHelpDialog(){
		List<String> tips = ((Avg)context).tstorage.loadText("help");
		String text = "";
		for( int i=0; i<tips.size(); i++ ){
			text = text + tips.get(i);	// html形式の文字列になってるので、改行しなくて大丈夫
		}
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				// An image source in the HTML is looked up as a drawable resource name in this
				// package. Bounds are set to the intrinsic size because Html draws images within
				// their bounds.
				int id = context.getResources().getIdentifier(source, "drawable",
						context.getPackageName());
				Drawable drawable = context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
				return drawable; }
		};
		final Spanned fromHtml = Html.fromHtml(text, imgGetter, null);
		TextView tv = new TextView(context);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText(fromHtml);
		ScrollView sv = new ScrollView(context);
		sv.addView(tv);
		AlertDialog dialog = new AlertDialog.Builder(context)
	         .setIcon(R.drawable.icon)
	         .setView(sv)
	         .setPositiveButton("关闭",
	           new DialogInterface.OnClickListener() {
		     public void onClick(
		       DialogInterface dialog, int which) {
		    	   visible = false;
		    }})
	         .setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	 public void onCancel(DialogInterface dialog) {
	        		 visible = false;
	            }})
	         .setCancelable(true).create();
		dialog.show();
	}
	/**
	 * The title is the app name plus " Ver. " and the package's versionName. If the package lookup
	 * throws, versionTitle stays null and the dialog gets a null title.
	 */
	private void showInfomationDialog(){
		String title = context.getString(
				R.string.app_name);
		String versionTitle = null;
		try {
			versionTitle = title + " Ver. " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		title = versionTitle;
		TextView tv = new TextView(context);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		// getInfomationMessage supplies a string resource id, which getString resolves.
		tv.setText(context.getString(((Avg)context).getInfomationMessage()));
		ScrollView sv = new ScrollView(context);
		sv.addView(tv);
		AlertDialog dialog = new AlertDialog.Builder(context)
	         .setIcon(R.drawable.icon)
	         .setTitle(title)
	         .setView(sv)
	         .setPositiveButton(R.string.infomation_dialog_close,
	           new DialogInterface.OnClickListener() {
		     public void onClick(
		       DialogInterface dialog, int which) {
		    	   visible = false;
		    }})
	         .setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	 public void onCancel(DialogInterface dialog) {
	        		 visible = false;
	            }})
	         .setCancelable(true).create();
		dialog.show();
	}
	/**
	 * Confirmation before leaving the current game. Confirm, cancel and back all clear visible,
	 * but only confirm changes the phase.
	 */
	private void showReturnTitleDialog(){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		if ( !((Avg)context).isMemorymodeFlag() ){
			builder.setMessage(MenuCaptionTitle);
		}else{
			builder.setMessage(MenuCaptionMemoryMode);
		}
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The memory-mode flag is read again at click time, so phase 1 or 5 follows the
				// state at confirmation. The script is then cleaned and wipe 2 started on tcanvas.
				if ( !( ((Avg) context).isMemorymodeFlag() ) ){
					((Avg) context).setPhase(1);
				}else{
					((Avg) context).setPhase(5);
				}
				((Avg) context).cleanScript();
				((Avg) context).tcanvas.setWipe(2,null,0);
				visible = false;
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              visible = false;
          }});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
       	 public void onCancel(DialogInterface dialog) {
       		visible = false;
           }});
        builder.setCancelable(true);
		builder.create().show();
	}
	public boolean getVisibility(){
		return this.visible;	// または、onPreparetOptionsMenuの呼び出し状況を判断しない
	}
	/**
	 * Adds eight items in ID order, each with an icon, plus the debug item only when debugFlag is
	 * set. It must run before onPrepareOptionsMenu, which dereferences titleItem.
	 */
	public void initialize( final Menu menu ){	// メニュー情報の生成・初期化
		// オプション・メニューのテキストとか表示順とか、種類が固定なのでベタですまぬ
		this.saveItem = menu.add(Menu.NONE, MenuIDSave, Menu.NONE, MenuCaptionSave);
		this.saveItem.setIcon(R.drawable.ic_menu_save);
		this.loadItem = menu.add(Menu.NONE, MenuIDLoad, Menu.NONE, MenuCaptionLoad);
		this.loadItem.setIcon(R.drawable.ic_menu_archive);
		this.configItem = menu.add(Menu.NONE, MenuIDConfig, Menu.NONE, MenuCaptionConfig);
		this.configItem.setIcon(R.drawable.ic_menu_preferences);
		this.titleItem = menu.add(Menu.NONE, MenuIDTitle, Menu.NONE, MenuCaptionTitle);
		this.titleItem.setIcon(R.drawable.ic_menu_revert);
		this.checkVersionItem = menu.add(Menu.NONE, MenuIDCheckVersion, Menu.NONE, MenuCaptionCheckVersion);
		this.checkVersionItem.setIcon(R.drawable.ic_menu_search);
		this.deleteDataItem = menu.add(Menu.NONE, MenuIDDeleteData, Menu.NONE, MenuCaptionDeleteData);
		this.deleteDataItem.setIcon(R.drawable.ic_menu_delete);
		this.shareItem = menu.add(Menu.NONE, MenuIDShare, Menu.NONE, MenuCaptionShare);
		this.shareItem.setIcon(R.drawable.ic_menu_share);
		this.infomationItem = menu.add(Menu.NONE, MenuIDInfomation, Menu.NONE, MenuCaptionInfomation);
		this.infomationItem.setIcon(R.drawable.ic_menu_info_details);
		if (((Avg)context).debugFlag){
			this.debugItem = menu.add(Menu.NONE, MenuIDDebug, Menu.NONE,MenuCaptionDebug);
			this.debugItem.setIcon(android.R.drawable.ic_menu_manage);
		}
	}
	/**
	 * Returns true for the handled items; res stays false for share and debug.
	 */
	public boolean onOptionsItemSelected( MenuItem item ){	// メニューアイテムの選択アクションの処理
		boolean res = false;
		switch (item.getItemId()) {
			case MenuIDSave: // セーブ
				((Avg)context).tSaveLoad.showSave(((Avg)context).getPhase());
				res = true;
				break;
			case MenuIDLoad: // ロード
				((Avg)context).tSaveLoad.showLoad(((Avg)context).getPhase());
				res = true;
				break;
			case MenuIDConfig: // 設定
				((Avg)context).tconfig.show();
				res = true;
				break;
			case MenuIDTitle: // 標題
				isDialog = true;	// メニュー非表示(onMenuClosed)を抑制する
				showReturnTitleDialog();
				res = true;
				break;
			case MenuIDCheckVersion: // バージョンチェック
				// Only writes a log entry.
				Log.v("TGameMenu","版本检查");
				res = true;
				break;
			case MenuIDDeleteData: // データの削除
				// A chain of up to three dialogs: pick game data or save records, confirm, then a
				// completion dialog whose button or cancel calls avgFinish. Cancelling at either
				// of the first two levels sets phase 6.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("删除数据");
				builder.setPositiveButton("游戏数据",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
						builder2.setMessage("删除游戏数据\n(保存记录不会被删除)\n是否删除？");
						builder2.setPositiveButton("执行",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog2, int which2) {
								((Avg) context).tstorage.rmgamedata();
								AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
								builder3.setMessage("删除完成\n\n单击结束结束");
								builder3.setPositiveButton("完成",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog3, int which3) {
										((Avg) context).avgFinish();
									}
								});
								builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog3) {
										((Avg) context).avgFinish();
									}
								});
								builder3.setCancelable(true);
								builder3.create().show();
							}
						});
						builder2.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog2, int which2) {
								((Avg) context).setPhase(6);
							}
						});
						builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog2) {
								((Avg) context).setPhase(6);
							}
						});
						builder2.setCancelable(true);
						builder2.create().show();
					}
				});
				builder.setNeutralButton("保存记录",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
						builder2.setMessage("删除所有的保存记录\n请确认？");
						builder2.setPositiveButton("执行",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog2, int which2) {
								((Avg) context).tstorage.rmsavedir();
								((Avg) context).notSaveFinish = true;
								AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
								builder3.setMessage("删除完成\n\n结束游戏");
								builder3.setPositiveButton("完成",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog3, int which3) {
										((Avg) context).avgFinish();
									}
								});
								builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog3) {
										((Avg) context).avgFinish();
									}
								});
								builder3.setCancelable(true);
								builder3.create().show();
							}
						});
						builder2.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog2, int which2) {
								((Avg) context).setPhase(6);
							}
						});
						builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog2) {
								((Avg) context).setPhase(6);
							}
						});
						builder2.setCancelable(true);
						builder2.create().show();
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Avg) context).setPhase(6);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						((Avg) context).setPhase(6);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
				((Avg)context).setPhase(-1);
				res = true;
				break;
			case MenuIDShare: // シェア
				// isDialog is not set here, so the following menu close clears visible.
				ShareDialog.showShareDialog(context);
				break;
			case MenuIDInfomation: // バージョン情報
				isDialog = true;
				showInfomationDialog();
				res = true;
				break;
			case MenuIDDebug: // debug
				((Avg)context).tDebug.show();
				break;
		}
		return res;
	}
	/**
	 * A close after a dialog-opening selection leaves visible true. isDialog is reset either way,
	 * so the next plain close clears visible.
	 */
	public void onOptionsMenuClosed( Menu menu ){	// オプションメニューが閉じた時の処理
		if ( !isDialog ){
			visible = false;
		}
		isDialog = false;	// クリアの位置
	}
	/**
	 * The four main items are made visible first and may be hidden again by the final check, so
	 * that check wins. Save is enabled only in phases 30, 31, 46 and 50..64; for example phase 55
	 * enables it and phase 65 does not.
	 */
	public void onPrepareOptionsMenu( Menu menu ){	// オプションメニューの表示/非表示上の設定
		menu.findItem(MenuIDSave).setVisible(true);	/* 有効/無効に関係なく表示する */
		menu.findItem(MenuIDLoad).setVisible(true);	/* 有効/無効に関係なく表示する */
		menu.findItem(MenuIDConfig).setVisible(true);
		menu.findItem(MenuIDTitle).setVisible(true);
		int phase = ((Avg)context).getPhase();
		if ( phase == 46 || phase == 30 || phase == 31 || ( phase >= 50 && phase <= 64 ) ){
			menu.findItem(MenuIDSave).setEnabled(true);	/* セーブ有効 */
		}else{
			menu.findItem(MenuIDSave).setEnabled(false);	/* セーブ無効 */
		}
		// The version-check and delete items appear only in phase 6, and they are enabled only
		// while tDownloadFiles2 is not busy.
		if ( phase == 6 ){
			menu.findItem(MenuIDCheckVersion).setVisible(true);
			menu.findItem(MenuIDCheckVersion).setEnabled(!(((Avg)context).tDownloadFiles2.isBusy())); // タイトルから実行可能
			menu.findItem(MenuIDDeleteData).setVisible(true);
			menu.findItem(MenuIDDeleteData).setEnabled(!(((Avg)context).tDownloadFiles2.isBusy())); // タイトルから実行可能
		}else{
			menu.findItem(MenuIDCheckVersion).setVisible(false);
			menu.findItem(MenuIDDeleteData).setVisible(false);
		}
		// Memory mode disables save and load whatever the phase.
		if ( !( ((Avg)context).isMemorymodeFlag() ) ){	// メモリモードならば、ここに回想の文字を
			menu.findItem(MenuIDLoad).setEnabled(true);
			titleItem.setTitle(MenuCaptionTitle);
		}else{
			menu.findItem(MenuIDSave).setEnabled(false);
			menu.findItem(MenuIDLoad).setEnabled(false);
			titleItem.setTitle(MenuCaptionMemoryMode);
		}
		// Any of these conditions hides save, load, config and title. tconfig, tSaveLoad and tHttp
		// are null-checked, so when one of them is null it does not hide anything. tlog is
		// dereferenced directly, so it must exist. The version-check and delete items are not
		// affected by this check.
		if ( !(((Avg)context).isGameMenuEnabled()) || ((Avg)context).tlog.getVisible() || ( ((Avg)context).tconfig != null && ((Avg)context).tconfig.getVisible() ) || ( ((Avg)context).tSaveLoad != null && ((Avg)context).tSaveLoad.getVisible()) || ( ((Avg)context).tHttp != null && ((Avg)context).tHttp.isBusy() )){
			menu.findItem(MenuIDSave).setVisible(false);
			menu.findItem(MenuIDLoad).setVisible(false);
			menu.findItem(MenuIDConfig).setVisible(false);
			menu.findItem(MenuIDTitle).setVisible(false);
		}
		// Set even when every item ends up hidden.
		visible = true;	// 自分の可視フラグ
		// Clears a stale flag from an earlier dialog so that it cannot carry over to this menu's
		// close.
		isDialog = false;	// クリアの位置
		return;
	}
}

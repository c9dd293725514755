/*
 * Runs a script-driven game as one Android activity that owns every engine component and drives
 * them all from a single timed loop. onCreate only sets up the window and the canvas. The rest is
 * built in initialize on the first window-focus change, once view sizes are known: settings are
 * read from an XML resource, the drawing scale is fitted to the view, saved data is loaded, and
 * the components are created with shared references to this activity, its layout and the screen
 * status. A Handler chain started in onResume calls runFrame, and tick dispatches on the integer
 * phase field, which components change through setPhase or the start*Wait methods. onPause breaks
 * the chain and stops media; onResume restarts both.
 */
package com.torbevia.tinydungeon2.all;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torbevia.download.commitmsg;
import com.torbevia.taobaoad.Taobao_Cart;
import com.torbevia.taobaoad.Taobao_HomePage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Avg extends Activity
{
  /**
   * Milliseconds between frames, passed to sendMessageDelayed by onResume and by the handler.
   * Every tick-driven component speeds up or slows down with it.
   */
  private static final int REPEAT_INTERVAL = 30;
  /**
   * Set only on the first message of a chain. Later messages come from obtainMessage with what 0,
   * and handleMessage never reads what.
   */
  private static final int MESSAGE_WHAT = 100;
  public final UMSocialService mController = UMServiceFactory
	       .getUMSocialService("com.umeng.share", RequestType.SOCIAL);
  private boolean isRestart = false;
  private Context context;
  public boolean storePackageFlag;
  AbsoluteLayout absoluteLayout;
  private GestureDetector gestureDetector; // 触控管理对象
  public TKey tKey;
  public TCanvasGamma tcanvas;
  public TTitleMenu ttitlemenu;
  public TLog tlog;
  public TMessage tMessage;
  public TMap tMap;
  public TGeneralMap tGeneralMap;
  public TMediaPlayer tmediaplayer;
  public TStorage tstorage;
  public TConfig tconfig;
  public TSelect tSelect;
  public TSaveLoad tSaveLoad;
  public TMovie tmovie;
  public THttp tHttp;
  public THttp2 tHttp2;
  public THttps tHttps;
  public TGameMenu tGameMenu;
  public TScreenStatus tScreenStatus;
  public TDownloadFiles tdownloadfiles;
  public TDownloadFiles2 tDownloadFiles2;
  public TCgMode tcgmode;
  public TBgmMode tbgmmode;
  public TMemoryMode tmemorymode;
  public TDebug tDebug;
  public TScript tScript;
  public TStaffRoll tStaffRoll;
  private WindowManager wm = null;
  private Taobao_Cart myFV = null;
  private boolean isRepeat = false;
  private boolean gamemenuEnabled;
  public GlobalData globaldata;
  public LocalData localdata;
  public AlbumData albumdata;
  private boolean flagInitialize;
  private boolean finishFlag;
  public boolean debugFlag;
  private boolean autoFlag;
  private boolean skipFlag;
  private boolean memorymodeFlag;
  public  String memoryScriptFile;
  public  String memoryLabelName;
  public boolean nowait;
  private boolean mesOffFlag;
  public Settings settings;
  public Authentication authentication;
  /**
   * Key that tick dispatches on; each value selects one handler (46 runs the script, 6 the title
   * menu, 54 to 56 the key, SE and voice waits, 47 the load wait). A value with no branch, such as
   * 70, leaves tick doing nothing.
   */
  private int phase;
  /**
   * Phase to return to after a script load; loadScript, loadStartScript, memoryStartScript and
   * tickScript save it before switching to 47, and waitedReadScript restores it.
   */
  private int phaseStack;
  /**
   * Time in milliseconds when startKeyWait began; tickKeyWait measures the auto-advance delay from
   * it.
   */
  private long autoTimer;
  public ProgressDialog progressDialog;
  public boolean notSaveFinish;
  public commitmsg commit;
  /**
   * Name and count of the background track playing when onPause ran, so onResume can restart the
   * same track.
   */
  private String bgmFilename;
  private int bgmCount;
  private boolean useSelectFlag;
  
  /**
   * True while the floating view is attached to the window manager; createFloat and removeFloat
   * check it so the view is never added or removed twice.
   */
  private boolean myFV_status=false;
  
  /**
   * Plain cast with no check. Any Context that is not this activity throws ClassCastException, so
   * callers must pass the activity itself.
   */
  public static Avg avg(Context context)
  {
	  return (Avg)context;
  }
  
  /**
   * Runs before onCreate, so only plain objects are built here. Authentication.load needs a
   * Context that is ready, and it is first called from initialize.
   */
  public Avg()
  {
	settings = new Settings();
	authentication = new Authentication();
	finishFlag = false;
	notSaveFinish = false;
	isRepeat = false;
	useSelectFlag = true;
    
  }
  
  /**
   * Repeats the full setup, building a new set of components and calling createFloat again, which
   * does nothing while the floating view is already attached.
   */
  public void initagain(){
	  initialize();
  }
  /**
   * Walks the view tree depth first, children before the view itself, and drops drawables so their
   * bitmaps are no longer referenced from the views. An ImageButton is also an ImageView, so both
   * of those branches run for it. Views of other types are only descended into.
   */
  public static final void cleanupView(final View view) {
	  if (view instanceof ViewGroup) {
	  ViewGroup viewGroup = (ViewGroup) view;
	  final int childCount = viewGroup.getChildCount();
	      for (int i = 0; i < childCount; i+=1) {
	      LogUtil.log("i:"+i);
	      cleanupView(viewGroup.getChildAt(i));
	  }
	      
	  }
  
  if (view instanceof ImageButton) {
	    LogUtil.log("ImageButton");
	    ((ImageButton) view).setImageDrawable(null);
	    view.setBackgroundDrawable(null);
	  }
  
  if (view instanceof ImageView)
  {
      LogUtil.log("ImageView");
	  ((ImageView) view).setImageDrawable(null);
  }
  
  if (view instanceof SeekBar) {
	    LogUtil.log("SeekBar");
	    SeekBar sbar = (SeekBar) view;
	    sbar.setProgressDrawable(null);
	    sbar.setThumb(null);
	  }

  }
  
  /**
   * Order matters. tScreenStatus must exist before readSetting writes the canvas size into it,
   * settings must be read before the data stores are sized from them, and tcanvas must already
   * have its laid-out size, which is why this runs from onWindowFocusChanged rather than onCreate.
   */
  private void initialize()
  {
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    settings.imei = telephonyManager.getDeviceId();
    //这个接口得到的imei
    if(settings.imei == null)
    {
    	settings.imei = android.provider.Settings.Secure.getString(
    		this.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID); 
    }
    String imei = settings.imei;
    // Pads an odd-length id with one '{' so the pair loop below never reads past the end. A
    // 15-character id becomes 16 characters.
    if((imei.length() & 1) == 1)
      imei = imei + "{";
    char ac[] = new char[imei.length()];
    // Swaps each pair of characters and XORs both with 0x5d. For "ab" this gives ac[0] = 'b'^0x5d
    // and ac[1] = 'a'^0x5d. Both steps undo themselves, so running the loop twice gives back the
    // padded input.
    for(int i = 0; i < imei.length(); i += 2)
    {
      ac[i] = (char)(imei.charAt(i + 1) ^ 0x5d);
      ac[i + 1] = (char)(imei.charAt(i) ^ 0x5d);
    }

    settings.imeienc = new String(ac);
    absoluteLayout = new AbsoluteLayout(this);
    tScreenStatus = new TScreenStatus();
    //加载xml
    readSetting();
 
    authentication.load();
    // With no authentication URL configured, the game is marked as bought and that is saved at
    // once, so later loads read true.
    if(settings.authenticationURL == null || settings.authenticationURL.equals(""))
    {
      authentication.bought = true;
      authentication.save();
    }
    
    // The flag-area sizes come straight from the XML settings, so a tag that is missing leaves its
    // size at 0.
    globaldata = new GlobalData(settings.imeienc, settings.globalFlagSize, settings.selectFlagSize, settings.albumFlagSize, settings.memoryFlagSize, settings.kidokuFlagSize,11);
    localdata = new LocalData(settings.imeienc, settings.localFlagSize + settings.localFlagSize2);
    
    albumdata = new AlbumData(this);
    storePackageFlag = false;
    // Only a non-empty package name is looked up; otherwise store mode stays 0.
    if(settings.storePackage != null && !settings.storePackage.equals(""))
      storePackageFlag = isInstallPackage(settings.storePackage);
    globaldata.environment.setStoreMode(storePackageFlag ? 1 : 0);
    //宽和高度获取
    int viewWidth = tcanvas.getWidth();
    int viewHeight = tcanvas.getHeight();
    
    // Integer arithmetic decides 4:3. A 640x480 canvas gives 480/3*4 = 640, so wide is false; a
    // 768x432 canvas gives 576, not 768, so wide is true.
    if(tScreenStatus.canvasHeight / 3 * 4 == tScreenStatus.canvasWidth)
      tScreenStatus.wide = false;
    else
      tScreenStatus.wide = true;
    // Fits to the view height first and falls back to the width if the scaled width would
    // overflow. With a 640x480 canvas on a 1280x720 view: 720/480 = 1.5, and 640*1.5 = 960 fits in
    // 1280, so the scale stays 1.5.
    tScreenStatus.magnification = (float)viewHeight / (float)tScreenStatus.canvasHeight;
    if((int)((float)tScreenStatus.canvasWidth * tScreenStatus.magnification) > viewWidth)
      tScreenStatus.magnification = (float)viewWidth / (float)tScreenStatus.canvasWidth;
    // For these exact view and canvas sizes the computed scale is replaced by a fixed one. With a
    // 768-wide canvas, 768*1.112 truncates to 854 and 432*1.112 to 480, filling an 854x480 view.
    if (viewWidth==854 && viewHeight==480 && tScreenStatus.canvasHeight==432 && tScreenStatus.wide)
      tScreenStatus.magnification = (float) 1.112;
    if (viewWidth==800 && viewHeight==480 && tScreenStatus.canvasHeight==432 && tScreenStatus.wide)
      tScreenStatus.magnification = (float) 1.04167;
    tScreenStatus.surfaceWidth = (int)((float)tScreenStatus.canvasWidth * tScreenStatus.magnification);
    tScreenStatus.surfaceHeight = (int)((float)tScreenStatus.canvasHeight * tScreenStatus.magnification);
    // Centres the scaled surface. In the 1280x720 example the surface is 960x720, so left = 160
    // and top = 0.
    tScreenStatus.left = (viewWidth - tScreenStatus.surfaceWidth) / 2;
    tScreenStatus.top = (viewHeight - tScreenStatus.surfaceHeight) / 2;
    tScreenStatus.density = getResources().getDisplayMetrics().density;
    LogUtil.log("displayMetrics.heightPixels:" + viewHeight);
    LogUtil.log("tScreenStatus.canvasHeight:" + tScreenStatus.canvasHeight);
    LogUtil.log("tScreenStatus.magnification:" + tScreenStatus.magnification);
    LogUtil.log("tScreenStatus.surfaceWidth:" + tScreenStatus.surfaceWidth);
    LogUtil.log("tScreenStatus.surfaceHeight:" + tScreenStatus.surfaceHeight);
    LogUtil.log("tScreenStatus.left:" + tScreenStatus.left);
    LogUtil.log("tScreenStatus.top:" + tScreenStatus.top);    
    
    tstorage = new TStorage(this, settings.storagePath);
    tcanvas.initialize(tScreenStatus);
    tlog = new TLog(this, absoluteLayout, tScreenStatus);
    tconfig = new TConfig(this, absoluteLayout, tScreenStatus);
    tcgmode = new TCgMode(this, absoluteLayout, tScreenStatus);
    tbgmmode = new TBgmMode(this, absoluteLayout, tScreenStatus);
    tmemorymode = new TMemoryMode(this, absoluteLayout, tScreenStatus);
    tHttp = new THttp(this, absoluteLayout);
    tHttp2 = new THttp2(this, absoluteLayout);
    tKey = new TKey(tScreenStatus);
    gestureDetector = new GestureDetector(tKey);
    tmovie = new TMovie(this, absoluteLayout, tScreenStatus);

    tmediaplayer = new TMediaPlayer(this);
    phase = 45;
    ttitlemenu = new TTitleMenu(this);
    tMessage = new TMessage(this, tScreenStatus);
    tScript = new TScript(this);
    tSaveLoad = new TSaveLoad(this, tScreenStatus, absoluteLayout);
    tSelect = new TSelect(this);
    tStaffRoll = new TStaffRoll(this, settings.staffRollColor);
    tMap = new TMap(this);
    tGeneralMap = new TGeneralMap(this);
    tcanvas.initializeIconView();
    tDownloadFiles2 = new TDownloadFiles2(this);
    // The absolute layout is added on top of the existing content and fills the window. The
    // overlay components built above place their views in it.
    addContentView(absoluteLayout, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    // The presence of a file named testfile in storage turns on debug mode and the debug text
    // view.
    if(tstorage.checkFile("testfile"))
    {
      debugFlag = true;
      tDebug = new TDebug(context, absoluteLayout);
      tDebug.showTextView();
    }
    tstorage.loadGlobalData();
    // Global data was loaded after store mode was first set, so a stored value of 1 is reset to 0
    // when the store package is not installed, and the corrected data is saved.
    if(!storePackageFlag)
      globaldata.environment.setStoreMode(0);
    tstorage.saveGlobalData();
    // Applies the saved volumes to every track: the BGM volume to the BGM track, the SE volume to
    // all four SE tracks and the voice volume to the voice track.
    tmediaplayer.setVolume(TMediaPlayer.TrackBGM, globaldata.environment.getBGMVolume());
    tmediaplayer.setVolume(TMediaPlayer.TrackSE0, globaldata.environment.getSEVolume());
    tmediaplayer.setVolume(TMediaPlayer.TrackSE1, globaldata.environment.getSEVolume());
    tmediaplayer.setVolume(TMediaPlayer.TrackSE2, globaldata.environment.getSEVolume());
    tmediaplayer.setVolume(TMediaPlayer.TrackSE3, globaldata.environment.getSEVolume());
    tmediaplayer.setVolume(TMediaPlayer.TrackVoice, globaldata.environment.getVoiceVolume());
    tScript.loadInitialScript();
    commit=new commitmsg();
    commit.Init(this);
    
    
    createFloat(context);
    
  }

  
  /**
   * getApplicationInfo throws NameNotFoundException when the package is not installed, which turns
   * into false; any other outcome returns true.
   */
  private boolean isInstallPackage(String s)
  {
    boolean flag = true;
    try
    {
      getPackageManager().getApplicationInfo(s, 0);
    }
    catch(PackageManager.NameNotFoundException namenotfoundexception)
    {
      flag = false;
    }
    return flag;
  }

  /**
   * Setting finishFlag makes onDestroy end the whole process with System.exit once the activity is
   * gone.
   */
  public void avgFinish()
  {
    finishFlag = true;
    finish();
  }

  public String getAuthenticationURL()
  {
    return settings.authenticationURL;
  }

  public boolean getAutoFlag()
  {
    return autoFlag;
  }

  /**
   * Store mode 1 selects the _SP variant of the buy URL; any other mode selects the plain one.
   */
  public String getBuyURL()
  {
    String s;
    if(globaldata.environment.getStoreMode() == 1)
      s = settings.buyURL_SP;
    else
      s = settings.buyURL;
    return s;
  }

  /**
   * Store mode 1 returns the resource without the _sp suffix; any other mode returns the _sp one.
   */
  public int getInfomationMessage()
  {
    int i;
    if(globaldata.environment.getStoreMode() == 1)
      i = R.string.infomation_dialog_message;
    else
      i = R.string.infomation_dialog_message_sp;
    return i;
  }

  public int getPhase()
  {
    return phase;
  }

  public boolean getSkipFlag()
  {
    return skipFlag;
  }

  /**
   * Index 0 selects the purchase title, 1 the message, 2 the store-download text and 3 the
   * store-launch text, each in its _sp form or URL form when store mode is 1. Any other index
   * returns 0, which is not a resource id.
   */
  public int getStoreDlgMessage(int i)
  {
    int j;
    if(i == 0)
    {
      if(globaldata.environment.getStoreMode() == 1)
        j = R.string.purchase_dialog_title_sp;
      else
        j = R.string.purchase_dialog_title;
    }
    else
    if(i == 1)
    {
      if(globaldata.environment.getStoreMode() == 1)
        j = R.string.purchase_dialog_message_url;
      else
        j = R.string.purchase_dialog_message;
    }
    else
    if(i == 2)
    {
      if(globaldata.environment.getStoreMode() == 1)
        j = R.string.purchase_dialog_storedl_sp;
      else
        j = R.string.purchase_dialog_storedl;
    }
    else
    if(i == 3)
    {
      if(globaldata.environment.getStoreMode() == 1)
        j = R.string.purchase_dialog_storeexec_sp;
      else
        j = R.string.purchase_dialog_storeexec;
    }
    else
    {
      j = 0;
    }
    return j;
  }

  public String getStoreURL()
  {
    String s;
    if(globaldata.environment.getStoreMode() == 1)
      s = settings.storeDLURL_SP;
    else
      s = settings.storeDLURL;
    return s;
  }

  public boolean isAuto()
  {
    return autoFlag;
  }

  public boolean isGameMenuEnabled()
  {
    return gamemenuEnabled;
  }

  public boolean isMemorymodeFlag()
  {
    return memorymodeFlag;
  }

  public boolean isMesOffFlag()
  {
    return mesOffFlag;
  }

  public boolean isSelectFlag()
  {
    return useSelectFlag;
  }

  /**
   * Holding a touch, which TKey reports as long press or long move, skips just like the skip flag,
   * but it never changes skipFlag itself.
   */
  public boolean isSkip()
  {
    boolean flag;
    if(skipFlag || tKey.getStatus() == TKey.S_LongPress || tKey.getStatus() == TKey.S_LongMove)
      flag = true;
    else
      flag = false;
    return flag;
  }

  /**
   * The window flags and the no-title feature are set here, before any content is added, because
   * requestWindowFeature must come before content. Everything else waits for the first focus
   * change, so flagInitialize starts false.
   */
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    
    MobclickAgent.onError(this);
    
    context = this;
    LogUtil.log("onCreate()");
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	  window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    tcanvas = new TCanvasGamma(this);
    flagInitialize = false;
    LogUtil.log("onCreate() end");
    UmengUpdateAgent.update(this);
  }

  /**
   * The game menu is created once, on the first call, and later calls reuse it.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  LogUtil.log("onCreateOptionsMenu");
    if(tGameMenu == null)
    {
      tGameMenu = new TGameMenu(this);
      tGameMenu.initialize(menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The floating view is removed first so it never outlives the activity. Components are only torn
   * down if initialize ran, and the process exits only when avgFinish started the finish.
   */
  protected void onDestroy()
  {
	  super.onDestroy();
    LogUtil.log("onDestroy()");
    removeFloat();
    if(flagInitialize)
    {
      tmovie.destroy();
      tmovie = null;
      tmediaplayer.stopall(false);
      tstorage.destroy();
      tHttp.destroy();
      tHttp2.destroy();
    }
    if(finishFlag)
      System.exit(0);
  }

  /**
   * Only the first event of a key press is handled; auto-repeats skip the switch and return true,
   * which consumes them. Back closes the topmost overlay in this order: debug view, log, config,
   * save/load, then a playing movie. In phase 6 the key is handed to TKey for the title menu.
   * Otherwise a dialog asks before finishing.
   */
  public boolean onKeyDown(int keyCode, KeyEvent keyevent)
  {
    boolean flag = true;
    if(keyevent.getRepeatCount() <= 0)
    {
      switch(keyCode)
      {
      case KeyEvent.KEYCODE_BACK:
      	
    	  if(tDebug != null && tDebug.getVisibility())
    	  {
    		  tDebug.back();
    	  } else
          if(tlog != null && tlog.getVisible())
          {
            tlog.hide();
          }else
            if(tconfig != null && tconfig.getVisible())
            {
              tconfig.hide();
            }else
	          if(tSaveLoad != null && tSaveLoad.getVisible())
	          {
	        	  tSaveLoad.hide();
	          }else
	        	  if(tmovie != null && tmovie.isPlaying())
	              {
	            	  tmovie.stop();
	              }else{
	            	  if (phase==6)
	            	  {
	                    	tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
	                    	 break;
	            	  }
            		  
            	  AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	  builder.setMessage("是否结束该游戏");

            	  builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                      avgFinish();
                    }
                  });
            	  builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                  {
            		  public void onClick(DialogInterface dialog, int which) 
            		  {
            			  
            		  }
                  });
            	  builder.setCancelable(true);
            	  builder.create().show();
        	  	}
    	  	break;
    	  
      default:
        flag = super.onKeyDown(keyCode, keyevent);
        break;
      }
    }
    return flag;
  }

  /**
   * The game menu gets the first chance at the item; the default handling runs only when it is
   * absent or returns false.
   */
  public boolean onOptionsItemSelected(MenuItem menuitem)
  {
	  LogUtil.log("onOptionsItemSelected");
    boolean flag;
    if(tGameMenu != null && tGameMenu.onOptionsItemSelected(menuitem))
      flag = true;
    else
      flag = super.onOptionsItemSelected(menuitem);
    return flag;
  }

  /**
   * Relies on onCreateOptionsMenu having created tGameMenu before any menu can close.
   */
  public void onOptionsMenuClosed(Menu menu)
  {
    LogUtil.log("Avg:onOptionsMenuClosed");
    tGameMenu.onOptionsMenuClosed(menu);
  }

  /**
   * Clearing isRepeat makes the next handler message end the frame chain. The playing BGM name and
   * count are saved before stopall so onResume can restart it, and global data is saved unless
   * notSaveFinish is set.
   */
  protected void onPause()
  {
    super.onPause();
    LogUtil.log("onPause()");
    MobclickAgent.onPause(this);
    isRepeat = false;
    if(flagInitialize)
    {
      if(!notSaveFinish)
        tstorage.saveGlobalData();
      tmovie.stop();
      bgmFilename = tmediaplayer.getFilenamePlayingBGM();
      bgmCount = tmediaplayer.getCountPlayingBGM();
      tmediaplayer.stopall(false);
      tstorage.destroy();
      tHttp.destroy();
      tHttp2.destroy();
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
	  LogUtil.log("Avg:onPrepareOptionsMenu");
    if(tGameMenu != null)
      tGameMenu.onPrepareOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  protected void onRestart()
  {
    super.onRestart();
    LogUtil.log("onRestart()");
    isRestart = true;
  }

  /**
   * Before initialization this does nothing, so onWindowFocusChanged calls it by hand once setup
   * is done. The isRepeat check keeps a second frame chain from starting when a chain is already
   * running.
   */
  protected void onResume()
  {
    super.onResume();
    LogUtil.log("onResume()");
    MobclickAgent.onResume(this);
    if(flagInitialize)
    {
      tHttp.destroy();
      tHttp2.destroy();
      if(bgmFilename != null)
        tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
      if(!isRepeat)
      {
        isRepeat = true;
        android.os.Message message = new android.os.Message();
        message.what = MESSAGE_WHAT;
        handler.sendMessageDelayed(message, REPEAT_INTERVAL);
      }
      isRestart = false;
    }
  }

  protected void onStart()
  {
    super.onStart();
    LogUtil.log("onStart()");
  }

  /**
   * Same teardown as onPause, but without saving global data or remembering the BGM.
   */
  protected void onStop()
  {
    super.onStop();
    LogUtil.log("onStop()");
    if(flagInitialize)
    {
      tmovie.stop();
      tmediaplayer.stopall(false);
      tstorage.destroy();
      tHttp.destroy();
      tHttp2.destroy();
    }
  }

  /**
   * Every touch goes to both the gesture detector, whose listener is the same TKey, and to TKey
   * directly. The event is always reported as consumed.
   */
  public boolean onTouchEvent(MotionEvent motionevent)
  {
    gestureDetector.onTouchEvent(motionevent);
    tKey.onTouchEvent(motionevent);
    return true;
  }

  /**
   * The first focus change is the first time the canvas has its real size, so setup happens here
   * once, and then onResume is called again so the frame chain starts.
   */
  public void onWindowFocusChanged(boolean hasFocus)
  {
    
    if(!flagInitialize)
    {
      super.onWindowFocusChanged(hasFocus);
      initialize();
      flagInitialize = true;
      onResume();
     
    } 
    
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
   
  }

  /**
   * Auto and skip never stay on together: turning auto on clears skip. Turning it off leaves skip
   * as it is.
   */
  public void setAutoFlag(boolean flag)
  {
    autoFlag = flag;
    if(flag == true)
      skipFlag = false;
  }

  public void setGameMenuEnabled(boolean flag)
  {
    gamemenuEnabled = flag;
  }

  public void setInitScriptTick()
  {
    phase = 46;
  }

  /**
   * Only phases 40 to 64 change the icon. Turning the message off shows the off icon. Turning it
   * back on restores the skip icon when skipping, otherwise the auto icon when auto is on; with
   * neither flag set, the icon is left unchanged.
   */
  public void setMesOffFlag(boolean flag)
  {
    mesOffFlag = flag;
    if(phase >= 40 && phase <= 64)
      if(flag)
        tcanvas.setIconMode(TCanvas.ModeOff);
      else
      if(!getSkipFlag())
      {
        if(getAutoFlag())
          tcanvas.setIconMode(TCanvas.ModeAuto);
      } else
      {
        tcanvas.setIconMode(TCanvas.ModeSkip);
      }
  }

  public void setPhase(int newPhase)
  {
    phase = newPhase;
  }

  public void setPhaseStack()
  {
    phaseStack = phase;
  }

  /**
   * Turning skip on clears auto; turning it off leaves auto as it is.
   */
  public void setSkipFlag(boolean flag)
  {
    skipFlag = flag;
    if(skipFlag == true)
      autoFlag = false;
  }

  /**
   * Every button, and the cancel listener, does nothing, and back cannot cancel it, so the dialog
   * is only informational and a button press dismisses it.
   */
  public void showDialog(String title, String message, String positiveText, String negativeText)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialoginterface, int i)
      {
      }
    }
);
    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialoginterface, int i)
      {
      }
    }
);
    builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
    {

      public void onCancel(DialogInterface dialoginterface)
      {
      }
    }
);
    builder.setCancelable(false);
    builder.create().show();
  }

  /**
   * Records the start time for auto-advance and moves to phase 54, which tick sends to
   * tickKeyWait.
   */
  public void startKeyWait()
  {
    autoTimer = System.currentTimeMillis();
    phase = 54;
  }

  /**
   * Clears the key code so a press already pending cannot end the SE wait on its first frame.
   */
  public void startSEWait()
  {
    phase = 55;
    tKey.clearKeyCode();
  }

  public void startVoiceWait()
  {
    phase = 56;
    tKey.clearKeyCode();
  }

  private void authenticationFailWait()
  {
  }

  /**
   * Moves to phase 46 whether or not bought is set.
   */
  private void authenticationWait()
  {
    if(((Avg)context).authentication.bought)
      phase = 46;
    else
      phase = 46;
  }

  /**
   * The HTTP, second HTTP and movie ticks run first, and any of them returning true skips the rest
   * of the frame, so game logic, drawing and audio pause while they work. Because of short-circuit
   * evaluation, tHttp returning true also keeps tHttp2 from ticking that frame.
   */
  private void runFrame()
  {
    if(!tHttp.tick(phase) && !tHttp2.tick() && !(tmovie != null && tmovie.tick()))
    {
      tick();
      if(tDebug != null)
        tDebug.statusRender();
      tcanvas.tick();
      
     
      tmediaplayer.tick();
    }
  }

  /**
   * When loadScript returns false, script state is cleared and the title menu starts through phase
   * 1; on success phase 45 hands over to startScript.
   */
  private void initialStartScript()
  {
    if(!tScript.loadScript(settings.startupScript))
    {
      cleanScript();
      phase = 1;
    } else
    {
      phase = 45;
    }
  }

  /**
   * When loadScript returns false, the current phase is saved and phase 47 waits in
   * waitedReadScript.
   */
  private void initialStartScript1()
  {
    if(!tScript.loadScript(settings.startupScript01))
    {
      phaseStack = phase;
      phase = 47;
    } else
    {
      phase = 45;
    }
  }

  /**
   * Restores the saved script position from local data. Keys are cleared so the press that chose
   * the load does not also advance the script.
   */
  private void loadScript()
  {
    if(!tScript.loadScript(localdata.script.getStatus().getName()))
    {
      phaseStack = phase;
      phase = 47;
    } else
    {
      tScript.setScriptCounter(localdata.script.getStatus().getCounter());
      phase = 46;
      tKey.clear();
      tKey.clearKeyCode();
    }
  }

  /**
   * Rebuilds the screen of a saved game: message mode and text, BGM, background and CG images,
   * then a wipe. The text is only read when scriptLoadType is 1 or the message mode is 1.
   */
  private void loadStartScript()
  {
    if(!tScript.loadScript(localdata.script.getStatus().getName2()))
    {
      phaseStack = phase;
      phase = 47;
    } else{
      tScript.setScriptCounter(localdata.script.getStatus().getCounter());
      int messageMode = localdata.script.getMessageMode();
      LogUtil.log("messageMode:"+ messageMode);

      tMessage.meswin.setMode(messageMode);
      tMessage.meswin.clearString();
       LogUtil.log("settings.scriptLoadType:"+ settings.scriptLoadType);
      String message = null;
      if(settings.scriptLoadType == 1 || messageMode == 1)
      {
        message = localdata.script.getMessage();
        if(message != null)
        {
          tMessage.meswin.setString(message);
          tMessage.meswin.flashChar();
          tMessage.meswin.setKeyWait2();
        }
      }
      // A null or empty saved BGM name stops the BGM track instead of leaving the title music
      // playing.
      String bgm = localdata.script.getBGM();
      if(bgm != null && !bgm.equals(""))
        tmediaplayer.play2(TMediaPlayer.TrackBGM, bgm, true, localdata.script.getBGMCount());
      else
        tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
      tcanvas.reloadBGImage();
      tcanvas.reloadCGImage();
      tcanvas.setWipe(2, null, 0L);
      if(settings.scriptLoadType != 0)
        if(messageMode == 1)
          phase = 59;
        else
          phase = 46;
      // This choice overrides the one just above: with a restored message the game waits on it in
      // phase 59, otherwise it runs the script in phase 46.
      if (message!=null) {
    	  phase = 59;
      } else {
    	  phase = 46;
      }
      
      
      setGameMenuEnabled(true);
      tKey.clear();
      tKey.clearKeyCode();
    }
  }

  private void loadStartScript(byte abyte0[], int i)
  {
  }

  /**
   * Starts a replay of a script from memory mode. When a label is set it jumps there, and
   * memorymodeFlag stays on until cleanScript clears it.
   */
  private void memoryStartScript()
  {
    if(!tScript.loadScript(memoryScriptFile))
    {
      phaseStack = phase;
      phase = 47;
    } else
    {
      if(memoryLabelName != null)
        tScript.gotoLabelorFile(memoryLabelName);
      phase = 46;
      memorymodeFlag = true;
      setGameMenuEnabled(true);
      tKey.clear();
      tKey.clearKeyCode();
    }
  }

  private boolean memoryStartScript(String s)
  {
    setGameMenuEnabled(true);
    return true;
  }

  /**
   * Walks the XML events and, for each start tag with a known name, reads its text into settings
   * or tScreenStatus; unknown tags are skipped. Boolean tags are true only for the exact text
   * "true". A number that does not parse throws NumberFormatException out of this method, while
   * parser and IO errors are swallowed, leaving any settings not yet read at their defaults.
   */
  private void readSetting()
  {
    XmlResourceParser xmlresourceparser = getResources().getXml(R.xml.xml_setting);
    try
    {
      while(xmlresourceparser.getEventType() != XmlResourceParser.END_DOCUMENT) 
      {
        if(xmlresourceparser.getEventType() == XmlResourceParser.START_TAG)
        {
          if(xmlresourceparser.getName().equals("AuthenticationURL"))
            settings.authenticationURL = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("AuthenticationURL_SP"))
            settings.authenticationURL_SP = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("ServerURL"))
            settings.serverURL = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StoreDLURL"))
            settings.storeDLURL = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StoreDLURL_SP"))
            settings.storeDLURL_SP = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("BuyURL"))
            settings.buyURL = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("BuyURL_SP"))
            settings.buyURL_SP = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("HelpURL"))
            settings.helpURL = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StorePackage"))
            settings.storePackage = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("CanvasWidth"))
            tScreenStatus.canvasWidth = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("CanvasHeight"))
            tScreenStatus.canvasHeight = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("StoragePath"))
            settings.storagePath = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StartupScript"))
            settings.startupScript = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StartupScript_sub1"))
            settings.startupScript01 = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StartupScript_sub2"))
            settings.startupScript02 = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("StartupScript_sub3"))
            settings.startupScript03 = xmlresourceparser.nextText();
          else
          if(xmlresourceparser.getName().equals("FileExtIsImg"))
            settings.fileExtIsImg = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("AdultMode"))
            settings.adultMode = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("VoiceUse"))
            settings.voiceUse = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("OhterMenuUse"))
            settings.otherMenuUse = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("OhterMenuFlagNot"))
            settings.otherMenuFlagNot = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("OhterMenuFlagNum"))
            settings.otherMenuFlagNum = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TitleBgFlagNum"))
            settings.TitleBgFlagNum = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TitleBgFlagNumUse"))
            settings.TitleBgFlagNumUse = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("TitleBgmFlagNum"))
            settings.TitleBgmFlagNum = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TitleBgmFlagNumUse"))
            settings.TitleBgmFlagNumUse = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("TitleSeFlagNum"))
            settings.TitleSeFlagNum = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TitleSeFlagNumUse"))
            settings.TitleSeFlagNumUse = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("SaveTitleEnabled"))
            settings.saveTitleEnabled = xmlresourceparser.nextText().equals("true") ? true : false;
          else
          if(xmlresourceparser.getName().equals("GlobalFlagSize"))
            settings.globalFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("SelectFlagSize"))
            settings.selectFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("AlbumFlagSize"))
            settings.albumFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("MemoryFlagSize"))
            settings.memoryFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("KidokuFlagSize"))
            settings.kidokuFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("LocalFlagSize"))
            settings.localFlagSize = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("LocalFlagSize2"))
            settings.localFlagSize2 = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("StaffRollColor"))
            settings.staffRollColor = TF.strToInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TryalLogoX"))
            settings.tryalLogoX = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("TryalLogoY"))
            settings.tryalLogoY = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("ScriptLoadType"))
            settings.scriptLoadType = Integer.parseInt(xmlresourceparser.nextText());
          else
          if(xmlresourceparser.getName().equals("PackDataType"))
            settings.packDataType = Integer.parseInt(xmlresourceparser.nextText());
        } else
        if(xmlresourceparser.getEventType() == XmlResourceParser.END_TAG);
        // After nextText the parser sits on the end tag, so next moves past it to the following
        // event.
        xmlresourceparser.next();
      }
      return;
    }
    catch(XmlPullParserException xmlpullparserexception)
    {

    }
    catch(IOException ioexception)
    {

    }
  }

  private void startScript()
  {
    setGameMenuEnabled(true);
    phase = 46;
  }

  /**
   * Runs in four stages each frame. It waits on a download, handles the skip, auto and stop keys
   * in story phases, dispatches on phase when no wipe is running and neither the log nor config
   * consumed the frame, and finally handles the log and hide-message keys.
   */
  private void tick()
  {
    if(tDownloadFiles2.tick()) return;

    // Right turns skip on, left turns auto on, and centre turns either off, but only in phases 40
    // to 63 while the message is shown, config is hidden and the game menu is enabled. Each branch
    // clears the key, so one press triggers one branch.
    if(phase >= 40 && phase < 64 && !isMesOffFlag() && (tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled())
    {
      if(!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
      {
      	Log.v("忽略响应", String.valueOf(getSkipFlag())+";  "+String.valueOf((tKey.getKeyCode())));
        setSkipFlag(true);
        setAutoFlag(false);
        tcanvas.setIconMode(TCanvas.ModeSkip);
        tKey.clear();
        tKey.clearKeyCode();
      }
      if(!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
      {
      	
      	Log.v("自动响应", String.valueOf(getAutoFlag())+";  "+String.valueOf((tKey.getKeyCode())));
        setSkipFlag(false);
        setAutoFlag(true);
        tcanvas.setIconMode(TCanvas.ModeAuto);
        tKey.clear();
        tKey.clearKeyCode();
      }
      if((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
      {
      	Log.v("自动并忽略响应", String.valueOf( getAutoFlag())+";  "+String.valueOf((tKey.getKeyCode())));
      	
        setSkipFlag(false);
        setAutoFlag(false);
        tcanvas.setIconMode(TCanvas.ModeOff);
        tKey.clear();
        tKey.clearKeyCode();
      }
    }
    // While a wipe runs, no phase handler runs; only the key handling around this block still
    // works.
    if(!tcanvas.isWipe())
    {
      if(phase == 10) {
        // When the download finishes, the phase it was started from is restored and the downloader
        // is dropped.
        if(!tdownloadfiles.tick()) {
            phase = tdownloadfiles.getReturnPhase();
            tdownloadfiles = null;
        }
      } else if(!tlog.tick() && !tconfig.tick() && !isMesOffFlag())
      {
        if(phase == 40){ 
        	initialStartScript();
        } else if(phase == 41){
        	
        	initialStartScript1();
        } else if(phase == 42){
        	loadStartScript();
        }else if(phase == 43){
        	
        	loadScript();
        }else if(phase == 44){
        	memoryStartScript();
        }else if(phase == 45){
        	startScript();
        }else if(phase == 47){
        	waitedReadScript();
        }else if(phase == 46){
        	tickScript(tKey);
        }else if(phase == 1){
            ttitlemenu.start(0);
            phase = 6;
        } else if(phase == 5){
            ttitlemenu.start(1);
            phase = 6;
        } else if(phase == 6){
        	ttitlemenu.tick(tKey);
        } else if(phase == 20){
        	tSaveLoad.tick();
        } else if(phase == 30){
        	tSelect.tick(tKey);
        } else if(phase == 31){
        	tMap.tick(tKey);
        } else if(phase == 32){
        	tMap.end();
        } else if(phase == 33){
        	tGeneralMap.tick(tKey);
        } else if(phase == 34){
        	tGeneralMap.end();
        } else if(phase == 51){
        	tickWait(tKey);
        } else if(phase == 52){
        	tickWait2(tKey);
        } else if(phase == 54){
        	tickKeyWait(tKey);
        } else if(phase == 55){
        	tickSEWait(tKey);
        } else if(phase == 56){
        	tickVoiceWait(tKey);
        } else if(phase == 57){
        	tMessage.restartMessage();
        } else if(phase == 58){
        	tMessage.tickMessage(tKey);
        } else if(phase == 59){
        	tMessage.tickMessageWait(tKey);
        } else if(phase == 64){
        	tStaffRoll.tick(tKey);
        } else if(phase == 35){
        	authenticationWait();
        } else if(phase == 36){
        	authenticationFailWait();
        }
      }
    }
      // When the message is hidden, any of the five direction or centre keys shows it again and is
      // used up. While it is shown, down opens the log and up hides the message, both in phase 30
      // or phases 40 to 63.
      if((tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled())
      {
    	  if(!isMesOffFlag())
    	  {
    		  if(phase == 30 || phase >= 40 && phase < 64)
    		  {
    		      if(!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
    		      {
    		          tlog.show();
    		          tKey.clear();
    		          tKey.clearKeyCode();
    		      }    	  
	    	  	  if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
	          {
	              if(tMessage.meswin.getVisible())
	              {
	                  setMesOffFlag(true);
	                  tMessage.meswin.setVisible(false);
	              }
	              tKey.clear();
	              tKey.clearKeyCode();
	          } 
    		  }
	      } else
	      if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
	      {
	          setMesOffFlag(false);
	          tMessage.meswin.setVisible(true);
	          tKey.clear();
	          tKey.clearKeyCode();
	      }
      }
  }

  /**
   * Auto-advance fires once (2 - auto speed) seconds have passed and no voice is playing: a speed
   * of 0 waits 2000 ms and a speed of 1 waits 1000 ms. Centre or skip advances at once and cuts
   * any playing voice.
   */
  private void tickKeyWait(TKey tkey)
  {
    if(isAuto() && autoTimer + (long)((2 - globaldata.environment.getAutoSpeed()) * 1000) < System.currentTimeMillis() && !tmediaplayer.isPlayingVoice())
    {
      localdata.script.setVoice(null);
      setInitScriptTick();
    }
    if(tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip())
    {
      if(tmediaplayer.isPlayingVoice())
        tmediaplayer.stopVoice(false);
      localdata.script.setVoice(null);
      setInitScriptTick();
      tKey.clear();
      tKey.clearKeyCode();
    }
  }

  /**
   * Leaves the wait as soon as the sound effect stops, or earlier on centre or skip, which stops
   * the effect.
   */
  private void tickSEWait(TKey tkey)
  {
    if(!tmediaplayer.isPlayingSE())
      setInitScriptTick();
    else
    if(tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip())
    {
      if(tmediaplayer.isPlayingSE())
        tmediaplayer.stopSE(false);
      setInitScriptTick();
    }
  }

  /**
   * The script only runs while the game menu, config and save/load screens are all hidden. If the
   * tick starts a load, phase 47 waits for it. Skipping sets nowait, so the handler posts the next
   * frame with no delay.
   */
  private void tickScript(TKey tkey)
  {
    if((tGameMenu == null || !tGameMenu.getVisibility()) && (tconfig == null || !tconfig.getVisible()) && (tSaveLoad == null || !tSaveLoad.getVisible()))
    {
      tScript.tick();
      if(tScript.isLoading())
      {
        phaseStack = phase;
        phase = 47;
      }
      if(isSkip())
      {
        nowait = true;
      }
    }
  }

  /**
   * Leaves the wait once the voice ends, or earlier on centre or skip, which stops the voice.
   */
  private void tickVoiceWait(TKey tkey)
  {
    if(tmediaplayer.isPlayingVoice())
    {
      if(tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip())
      {
        if(tmediaplayer.isPlayingVoice())
          tmediaplayer.stopVoice(false);
        setInitScriptTick();
      }
    } else
    {
      setInitScriptTick();
    }
  }

  /**
   * Keeps waiting only while effect mode is on, skip is off, the script timer is still in the
   * future and centre is not pressed. With effect mode off, the wait ends on the next frame.
   */
  private void tickWait(TKey tkey)
  {
    if(globaldata.environment.getEffectMode() && !isSkip() && tScript.scriptWaitTimer > System.currentTimeMillis() && tkey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER)
      return;
    Log.v("停止wait;条件:", String.valueOf((globaldata.environment.getEffectMode()))+"; "+String.valueOf((isSkip()))+"; "+String.valueOf((tScript.scriptWaitTimer <= System.currentTimeMillis()))+"; "+String.valueOf((tkey.getKeyCode())));
    setInitScriptTick();
    tKey.clear();
    tKey.clearKeyCode();
  }

  /**
   * Unlike tickWait, this ignores effect mode and skip, and ends only when the timer runs out or
   * centre is pressed.
   */
  private void tickWait2(TKey tkey)
  {
    if(tScript.scriptWaitTimer <= System.currentTimeMillis() || tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
    {
      setInitScriptTick();
      tKey.clear();
      tKey.clearKeyCode();
    }
  }

  /**
   * An error status of 0 with the script loaded resumes the phase saved in phaseStack before the
   * load. Otherwise (a script that is still missing, too) phase 70
   * parks the loop, since tick has no branch for it, until the dialog button or a cancel resets to
   * title phase 1.
   */
  private void waitedReadScript()
  {
    if(tHttp.getErrorStatus() == THttp.StatusNoError && !tScript.isLoading())
    {
      phase = phaseStack;
      return;
    } else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage("タイトル画面に戻ります");
      builder.setPositiveButton("確認", new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialoginterface, int i)
        {
          cleanScript();
          phase = 1;
        }
      }
);
      builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
      {

        public void onCancel(DialogInterface dialoginterface)
        {
          cleanScript();
          phase = 1;
        }
      }
);
      builder.setCancelable(true);
      builder.create().show();
      phase = 70;
    }
  }

  
  /**
   * Returns everything to the state the title menu expects. Skip and auto are cleared before
   * setMesOffFlag(false) runs, so that call leaves the off icon from the line before it in place.
   */
  public void cleanScript()
  {
    setSkipFlag(false);
    setAutoFlag(false);
    tcanvas.setIconMode(TCanvas.ModeOff);
    setMesOffFlag(false);
    memorymodeFlag = false;
    tHttp.cancel(false);
    tMap.hide();
    tGeneralMap.hide();
    setGameMenuEnabled(false);
    tStaffRoll.hide();
    tSelect.destroy();
    tMessage.meswin.setVisible(false);
    tMessage.meswin.setMode(0);
    tmediaplayer.stopall(true);
    tcanvas.destroyBGImage();
    tcanvas.destroyCGImage();
    localdata.script.setMessage("");
    localdata.script.setMessageMode(0);
    localdata.script.setVoice(null);
    tlog.clear();
    tcanvas.clearStringArray();
    tcanvas.clearStringArrayMes();
  }

  
	
  /**
   * Static, so every instance of this activity shares and changes the same parameters.
   */
  private static WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

  public WindowManager.LayoutParams getMywmParams() {
      return wmParams;
  }

  /**
   * The status flag keeps repeated calls from adding a second view. The type needs the platform's
   * system-alert-window permission. Not focusable and not touch-modal let keys and touches outside
   * the view reach the game. With top-right gravity, x and y are offsets from the right and top
   * edges, and the view is 236x48 pixels.
   */
  private void createFloat(Context context) {

      if(myFV_status==false){
    	  myFV_status=true;

              myFV = new Taobao_Cart(context);   
              
              myFV.setImageResource(R.drawable.shopbtn);  //设置浮动窗口视图  
      	     
              wm =(WindowManager)getApplicationContext().getSystemService("window");  
              wmParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;  //设置window type  
              wmParams.format=PixelFormat.RGBA_8888;   //设置图片格式，效果为背景透明   
              wmParams.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;   //设置Window flag   
              wmParams.gravity=Gravity.TOP | Gravity.RIGHT;          
              
              wmParams.x=10;    
              wmParams.y=10;  
              wmParams.width = 236;   
              wmParams.height = 48;   
              myFV.setOnClickListener(new View.OnClickListener() {
     			
     			@Override
     			public void onClick(View v) {
     				// The floating view is removed before the new activity starts.
     				removeFloat();
     				Intent intent = new Intent(context,Taobao_HomePage.class);
     		    	 context.startActivity(intent);
     			}
     		}); 
              wm.addView(myFV, wmParams); //创建View
                   
    		  
    	  
      }

  }
  
  /**
   * Clears the status before removeView, and does nothing when the view was never added.
   */
  public void removeFloat(){
	  if(myFV_status &&  wm !=null){
		  myFV_status=false;
		  wm.removeView(myFV);
		 
	  }
  }
  /**
   * This is the tick loop. Each message runs runFrame once and posts the next message after 30
   * ms, or after 0 ms when nowait was set during the tick, as in skip mode. At 30 ms that is about
   * 33 ticks per second. The chain ends when a message arrives with isRepeat false: onPause clears
   * it and onResume starts a new chain.
   */
  Handler handler = new Handler()
  {
    // The next message is posted before nowait is reset, so a skip set during runFrame shortens
    // only the delay to the next frame.
    public void handleMessage(android.os.Message message)
    {
      if(isRepeat)
      {
        runFrame();
        android.os.Message nextMessage = obtainMessage();
        int delay;
        if(nowait)
          delay = 0;
        else
          delay = REPEAT_INTERVAL;
        handler.sendMessageDelayed(nextMessage, delay);
        nowait = false;
      }
    }
  };
  class ClickListener implements View.OnClickListener
  {

    public void onClick(View view)
    {
      // Divides the button's top position by 64: a top from 64 to 127 gives 1 and finishes the
      // game, and any other position is ignored.
      switch(((Button)view).getTop() / 64)
      {
      default:
        return;
      case 1:
        avgFinish();
        break;
      }
    }

    ClickListener()
    {
    }
  }

  /**
   * Stores whether the game is bought as one boolean under key Bought in the app's private
   * preferences file Authentication. load defaults to false when nothing has been saved.
   */
  class Authentication
  {

  	boolean bought;
  	static final String PreferencesName = "Authentication";
  	static final String KeyBought = "Bought";
  	
    Authentication(){
    	bought = false;
    }
    
    void load(){
    	SharedPreferences sharedPreferences = getSharedPreferences(
    		PreferencesName, MODE_PRIVATE);
    
    	bought = sharedPreferences.getBoolean(KeyBought, false);
    }
    
    void save(){
    	SharedPreferences sharedPreferences = getSharedPreferences(
    		PreferencesName, MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences
        .edit();
    	editor.putBoolean(KeyBought, bought);
    	// commit writes synchronously, so the value is stored before save returns.
    	editor.commit();
    }
  }

  /**
   * Holds the values readSetting copies from the settings XML, plus the device id and its encoded
   * form set in initialize. Fields with no tag in the XML keep the defaults set in the constructor
   * or the Java defaults.
   */
  class Settings
  {

    boolean fileExtIsImg;
    boolean adultMode;
    boolean voiceUse;
    boolean otherMenuUse;
    boolean otherMenuFlagNot;
    int otherMenuFlagNum;
    int TitleBgFlagNum;
    int TitleSeFlagNum;
    int TitleBgmFlagNum;
    boolean TitleBgFlagNumUse;
    boolean TitleSeFlagNumUse;
    boolean TitleBgmFlagNumUse;
    boolean saveTitleEnabled;
    int globalFlagSize;
    int selectFlagSize;
    int albumFlagSize;
    int memoryFlagSize;
    int kidokuFlagSize;
    int localFlagSize;
    int localFlagSize2;
    String startupScript;
    String startupScript01;
    String startupScript02;
    String startupScript03;
    String storagePath;
    String serverURL;
    String authenticationURL;
    String authenticationURL_SP;
    String buyURL;
    String buyURL_SP;
    String storeDLURL;
    String storeDLURL_SP;
    String storePackage;
    String helpURL;
    String titleURL1;
    String titleURL2;
    String imei;
    String imeienc;
    int staffRollColor;
    int scriptLoadType;
    int packDataType;
    int tryalLogoX;
    int tryalLogoY;
    static final int PackDataTypeDefault = 0;
    static final int PackDataTypeTrokiss = 1;
    static final int PackDataTypeBloodyRondo = 2;
    static final int PackDataTypeKimihagu = 3;
    static final int PackDataTypePrincessEvangile = 4;

    Settings()
    {
      // -1 is the colour passed to TStaffRoll when StaffRollColor is not configured.
      staffRollColor = -1;
      scriptLoadType = 0;
      packDataType = PackDataTypeDefault;
    }
  }

}

/*
 * Plays a movie file from storage in a SurfaceView placed over the screen area, downloading the
 * file first when it is missing. play checks storage and either starts a download or adds a
 * TMovieView to the layout. The caller must then call tick repeatedly: it retries after the
 * download, starts the player once the surface reports creation, and tears the view down at
 * StatusPlayEnd. The inner view's status field is the state both classes share. surfaceCreated
 * moves it to StatusCreated, play to StatusPlayStart, and releaseMediaPlayer to StatusPlayEnd.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.io.IOException;

public class TMovie{

	//定数の設定
	private static final String MovieExt = ".dat";				//拡張子

	//変数の設定
	private boolean isHttp;
	private Context context;
	private AbsoluteLayout layout;
	private TScreenStatus tScreenStatus;
	private TMovieView view;
	/**
	 * Name with the extension already added; tick hands it to the view, which prefixes the storage
	 * path.
	 */
	private String filename;

	//コンストラクタ
	public TMovie(Context context, AbsoluteLayout layout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.layout = layout;
		this.tScreenStatus = tScreenStatus;
		isHttp = false;
	}
	
	//デストラクタ相当
	public void destroy(){
		stop();
	}
	
	//再生中の取得
	public boolean isPlaying(){
		// Every status before StatusPlayEnd counts as playing, including the wait for the surface,
		// so a caller can wait until the movie ends. After that the player is asked, and in the
		// flow shown it has already been released, giving false.
		boolean rc;
		
		rc = false;
		if(view != null){
			if(view.getStatus() < TMovieView.StatusPlayEnd){
				rc = true;														// 再生終了前
			}else{
				rc = view.isPlaying();											// 再生中
			}
		}
		
		return rc;
	}
	
	//動画を開始
	public void play(String filename){
		// For example play("op") looks for "op.dat" in storage.
		this.filename = filename + MovieExt;
		
		// When the file is missing, the download is started and the method returns without
		// touching any current view; tick picks the request up later.
		if( ((Avg)context).tstorage.checkFile(this.filename) == false ){
			LogUtil.log("TMovie#play file not found:"+filename);
			((Avg)context).tHttp.execute(this.filename, "direct");			// ダウンロード開始
			isHttp = true;
			return;
		}
		// Any previous movie is torn down first, so only one movie view sits in the layout.
		stop();
		view = new TMovieView(context);
		// The view covers the surface rectangle recorded in the screen status.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		layout.addView(view);
	}
	
	//動画の停止
	public void stop(){
		// Repeated calls do nothing once view is null; isHttp is only cleared when a view existed.
		if(view != null) {
			view.stop();
			layout.removeView(view);
			view.destroy();
			view = null;
			isHttp = false;
		}
	}
	
	//tick
	public boolean tick(){
		boolean rc;
		
		rc = false;
		// Once the downloader is idle after a request from play, this retries once. The flag is
		// cleared first, so a file that is still missing gives false instead of retrying on every
		// tick.
		if(((Avg)context).tHttp.isBusy() == false && isHttp == true){
			LogUtil.log("TMovie#tick:http retry");
			isHttp = false;
			if(((Avg)context).tstorage.checkFile(filename) == false ){
				rc = false;
			}else{
				// Strips the extension because play adds it again, so "op.dat" becomes "op".
				play(filename.substring(0, filename.lastIndexOf('.')));			// 動画の再生
				rc = true;
			}
		}else if(view == null){
			rc = false;
		}else{
			// Returns true while the movie is pending or playing and false once it has ended,
			// which also removes the view.
			switch(view.getStatus()){
				case TMovieView.StatusNone:														// 未生成
				{
					rc = true;
					break;
				}
				case TMovieView.StatusCreated:													// 生成された
				{
					// The surface exists now, so the player can be bound to the holder; play moves
					// status to StatusPlayStart, so it runs only once.
					view.play(filename);
					rc = true;
					break;
				}
				case TMovieView.StatusPlayStart:												// 再生中
				{
					rc = true;
					break;
				}
				case TMovieView.StatusPlayEnd:
				{
					// Playback finished or failed; later ticks find view null and keep returning
					// false.
					stop();
					rc = false;
					break;																		// 再生終了
				}
			}
		}
		
		return rc;
	}
	
	//サーフェースビュー（クラス）
	public class TMovieView extends SurfaceView implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

		//定数の設定
		public static final int StatusNone = 0;						// 未作成
		public static final int StatusCreated = 1;					// 作成された
		public static final int StatusPlayStart = 2;				// 再生開始
		public static final int StatusPlayEnd = 3;					// 再生終了
		
		//変数の設定
		private MediaPlayer mediaPlayer;								// メディアプレイヤー
		private int videoWidth;											// 幅
		private int videoHeight;										// 高さ
		/**
		 * Playback starts only when both flags are true, whichever of onPrepared and
		 * onVideoSizeChanged comes last.
		 */
		private boolean isVideoSizeKnown = false;						// サイズ判明フラグ
		private boolean isVideoReadyToBePlayed = false;					// 準備完了フラグ
		private Context context;										// コンテキスト
		private int status;												// 状態
		private SurfaceHolder holder;
		
		//コンストラクタ
		public TMovieView(Context context) {
			// Registers this view for its own surface callbacks, so surfaceCreated can advance
			// status; the push-buffers type lets the player render into the surface on older
			// Android versions.
			super(context);
			this.context = context;
			this.status = StatusNone;						// 未作成
	        // Call addCallback to register an interface, so you can know at what
	        // specific moment (e.g. at what point in its lifecycle) the Surface exists and you are able to use it.
			holder = TMovieView.this.getHolder();
			holder.addCallback(this);
	        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		
		///////////////////////////////////////////////////////////////////////////////////////
		//コールバック
		///////////////////////////////////////////////////////////////////////////////////////
		
		//ビデオサイズ変更
	    @Override
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	        LogUtil.log("TSurfaceView#onVideoSizeChanged");
	    	// A zero dimension is ignored, so the size flag stays false and playback waits for a
	    	// later report.
	    	if (width == 0 || height == 0) {
	    		LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
	    		return;
	    	}
	    	isVideoSizeKnown = true;
	    	videoWidth = width;
	    	videoHeight = height;
	    	LogUtil.log("width:"+width+" height:"+height);
	    	if (isVideoReadyToBePlayed && isVideoSizeKnown) {
	    		startVideoPlayback();
	    	}
	    }
	    
	    
	    /////////////////////////////////////////////////////////////////////////////////////////
	    //動画再生
	    /////////////////////////////////////////////////////////////////////////////////////////

	    //動画を再生
	    public void play(String filename){
	        LogUtil.log("TSurfaceView#playVideo");
	    	// Set first so tick stops calling play; if loading fails, releaseMediaPlayer moves
	    	// status on to StatusPlayEnd.
	    	status = StatusPlayStart;					// 再生開始
	        doCleanUp();
	        try {
	            	filename = ((Avg)context).tstorage.storagePath + filename;			// 動画ファイル名/パス
	            	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	            	// Create a new media player and set the listeners
	            mediaPlayer = new MediaPlayer();
	                mediaPlayer.setDataSource(filename);
	                mediaPlayer.setDisplay(holder);
	                
	                // prepare blocks until the file is ready; an IOException from it or from
	                // setDataSource releases the player, which ends the movie.
	                mediaPlayer.prepare();
	                mediaPlayer.setOnBufferingUpdateListener(this);
	                mediaPlayer.setOnCompletionListener(this);
	                mediaPlayer.setOnPreparedListener(this);
	                mediaPlayer.setOnVideoSizeChangedListener(this);

	                //音量を設定
	                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                float volume = ((Avg)context).globaldata.environment.getBGMVolume();
	                // The BGM volume setting is divided by 100, so a setting of 50 gives 0.5 on
	                // both channels.
	                mediaPlayer.setVolume(volume/100f, volume/100f);
	            }
	        catch (IOException e) {
	            e.printStackTrace();
	            releaseMediaPlayer();
	        }
	    }

	    // Reset the state associated with the video.
	    private void doCleanUp() {
	        LogUtil.log("TSurfaceView#doCleanUp");
	    	videoWidth = 0;
	    	videoHeight = 0;
	    	isVideoReadyToBePlayed = false;
	    	isVideoSizeKnown = false;
	    }
	    
	    // 再生を担当するメディアプレイヤーやその他の状態を再生終了状態に戻す
	    private void releaseMediaPlayer() {
	        // Reached from onCompletion, stop, destroy and a failed play. A second call finds
	        // mediaPlayer null and only resets flags, surface type and status.
	        LogUtil.log("TSurfaceView#releaseMediaPlayer");
	    	doCleanUp();
	        if (mediaPlayer != null) {
	            LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
	    		if(mediaPlayer.isPlaying() == true){
		            LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
	    			mediaPlayer.stop();										// 再生中ならば停止
	    		}
            	mediaPlayer.release();
                mediaPlayer = null;
            }
            // The holder goes back to the normal surface type once no video is being pushed.
            holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);				// サーフェスタイプ変更
        	status = StatusPlayEnd;											// 再生終了
	    }
	     
	    // Start the video playback.
	    private void startVideoPlayback() {
	        LogUtil.log("TSurfaceView#startVideoPlayback");
	        // Sizes the surface buffer to the video, while the view keeps the layout size TMovie
	        // gave it, so frames are scaled to fit.
	        holder.setFixedSize(videoWidth, videoHeight);		// ビデオサイズの設定
	        mediaPlayer.start();									// メディアの再生
	    }
	    
	    public void destroy(){
	    	releaseMediaPlayer();
	    }
	    
	    //ステータス取得
	    public int getStatus(){
	    	return status;
	    }
	    
	    //再生中の取得
	    public boolean isPlaying(){
	    	boolean rc;
	    	rc = false;
	    	if(mediaPlayer != null){
	    		rc = mediaPlayer.isPlaying();
	    	}
	    	return rc;
	    }

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
	        LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
	        LogUtil.log("TSurfaceView#onCompletion");
			releaseMediaPlayer();
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
	        LogUtil.log("TSurfaceView#onPrepared");
	        isVideoReadyToBePlayed = true;
	        if (isVideoReadyToBePlayed && isVideoSizeKnown) {
	            startVideoPlayback();
	        }
		}
		
		//停止
		public void stop(){
	    	releaseMediaPlayer();
		}

		//サーフェース変更
		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int formatUnused, int width, int height) {
	        LogUtil.log("TSurfaceView#surfaceChanged");
		}

		//サーフェース生成
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
	        LogUtil.log("TSurfaceView#surfaceCreated");
	        // Lets tick start playback on its next call; nothing is played before the surface
	        // exists.
	        this.status = StatusCreated;				// 作成された
		}
		
		//サーフェース破棄
		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	        LogUtil.log("TSurfaceView#surfaceDestroyed");
		}
		
	}
}

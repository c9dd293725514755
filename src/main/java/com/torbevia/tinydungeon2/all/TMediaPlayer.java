/*
 * Plays background music, four sound-effect tracks and a voice track, with one MediaPlayer and one
 * MediaStatus per track. play(), play2(), fadein() and stop() resolve the file to a local path
 * through tstorage and set the track's state. tick(), called once per frame, steps fade volumes,
 * starts a file queued behind a fade-out and replays a track whose loop count calls for it.
 * Playback begins in onPreparedListener, and CompletionListener counts loops down by setting
 * repeatRequest, which tick() then acts on. Volumes run from 0 to 100 and come from the shared
 * environment settings.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TMediaPlayer {
	/**
	 * nextFile and nextLoopCount hold a file queued to start when a fade-out ends; repeatRequest
	 * is set by the completion listener and used by tick().
	 */
	public class MediaStatus {
		MediaPlayer mediaPlayer;	// 当前播放的媒体
		String currentFile;			// 当前播放文件名
		/**
		 * A count of 0 repeats without end, and n>0 plays the file n times.
		 */
		int currentLoopCount;
		String nextFile;
		int nextLoopCount;
		String path;
		int volume;					// 音量0-100
		int status;
		byte soundBuffer[];
		boolean repeatRequest;
	}

	// 播放状态
	private static final int STATUS_STOP = 0;
	private static final int STATUS_FADEIN = 1;
	private static final int STATUS_PLAYING = 2;
	private static final int STATUS_FADEOUT = 3;

	// 通道
	public static final int TrackBGM = 0;
	/**
	 * Tracks 1 to 4 are contiguous, and isPlayingSE() and stopSE() loop from TrackSE0 to TrackSE3
	 * on that basis.
	 */
	public static final int TrackSE0 = 1;
	public static final int TrackSE1 = 2;
	public static final int TrackSE2 = 3;
	public static final int TrackSE3 = 4;
	public static final int TrackVoice = 5;
	private static final int TrackMax = 6;


	private Context context;
	private MediaStatus mediaStatus[];

	public TMediaPlayer(Context context) {
		this.context=context;
		mediaStatus = new MediaStatus[TrackMax];
		for (int i = 0; i < mediaStatus.length; i++) {
			mediaStatus[i] = new MediaStatus();
			mediaStatus[i].mediaPlayer = null;
			mediaStatus[i].currentFile = null;
			mediaStatus[i].nextFile = null;
			mediaStatus[i].path = null;
			mediaStatus[i].currentLoopCount = 1;
			mediaStatus[i].nextLoopCount = 1;
			mediaStatus[i].volume = getVolume(i);
			mediaStatus[i].status = STATUS_STOP;
			mediaStatus[i].soundBuffer = null;
			mediaStatus[i].repeatRequest = false;
		}
	}
	/**
	 * 获取Track的音量设置
	 */
	private int getVolume(int track) {
		// All four effect tracks share one setting, and the setting is read on each call, so a
		// fade aims at the current value.
		int volume;
		if (track == TrackBGM) {
			volume = ((Avg) context).globaldata.environment.getBGMVolume();
		} else if (track == TrackVoice) {
			volume = ((Avg) context).globaldata.environment.getVoiceVolume();
		} else {
			// 包含Track==TrackSE0的情况
			volume = ((Avg) context).globaldata.environment.getSEVolume();
		}
		return volume;
	}

	/**
	 * 播放音频文件(有参数)
	 * 
	 */
	private void playsub(int track, String fileName, boolean fadeIn, int loopCount) {
		// 加载到AVG专用的文件夹(名字保存在path中)
		if (track == TrackBGM) {
			// For music, the base name is looked up in storagePath ("bgm/x.ogg" becomes "x.ogg").
			// If it is absent the file is copied with copyFilePack3, and if that path is still
			// missing copyFilePack is used.
			String name = fileName;
			int pos = fileName.lastIndexOf('/');
			if (pos >= 0) {
				name = fileName.substring(pos + 1);
			}
			mediaStatus[track].path = ((Avg) context).tstorage.storagePath + name;
			File file = new File(mediaStatus[track].path);
			if (!file.exists()) {
				// 不存在，则复制音频(参数：资源名)
				mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack3(fileName);
			}
			// 检测文件路径
			File path = new File(mediaStatus[track].path);
			if (!path.exists()) {
				mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack(fileName);
			}
		} else {
			// 非背景的声音
			int pos = fileName.lastIndexOf('.');
			// Only TrackSE0 with a ".resogg" extension goes through copyFilePack2; pos>0 excludes
			// a dot in the first position.
			if (pos > 0 && track == TrackSE0 && ".resogg".equals(fileName.substring(pos))) {
				mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack2((fileName));
			} else {
				mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack(fileName);
			}
		}

		Log.v("TMediaPlayer", "播放文件路径:" + mediaStatus[track].path);
		// 如果是渐进
		if (fadeIn) {
			mediaStatus[track].volume = 0;
			mediaStatus[track].status = STATUS_FADEIN;
		} else {
			mediaStatus[track].volume = getVolume(track);
			mediaStatus[track].status = STATUS_PLAYING;
		}

		// An existing player is stopped and reset first if it is playing; a new player is made
		// only on a track's first play.
		if (mediaStatus[track].mediaPlayer != null) {// 决定播放器是否为实体
			if (mediaStatus[track].mediaPlayer.isPlaying()) {
				mediaStatus[track].mediaPlayer.stop();
				mediaStatus[track].mediaPlayer.reset();
			}
		} else {
			mediaStatus[track].mediaPlayer = new MediaPlayer();
		}
		// currentFile names a file only once its prepare has succeeded; a null path leaves the
		// track with no current file.
		mediaStatus[track].currentFile = null;
		// 有文件路径时进行新的播放准备
		if (mediaStatus[track].path != null) {
			playsub2(track, fileName, loopCount);
		}
	}

	/**
	 * 播放音频文件(无参数)
	 * 
	 */
	private void playsub2(int track, String fileName, int loopCount) {
		try {
			FileInputStream fis = new FileInputStream(mediaStatus[track].path);
			// The stream is closed right after setDataSource() takes its descriptor.
			mediaStatus[track].mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));
			mediaStatus[track].mediaPlayer.setOnPreparedListener(new onPreparedListener(track));
			// 音量设置
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f, mediaStatus[track].volume/100f);
			// Native looping is off because repeats run through the loop counts in
			// CompletionListener and tick().
			mediaStatus[track].mediaPlayer.setLooping(false);
			// Prepare is synchronous. On any exception the fields below stay unset, so currentFile
			// stays null; an IOException is also shown as a toast.
			mediaStatus[track].mediaPlayer.prepare();
			mediaStatus[track].currentFile = fileName;
			mediaStatus[track].currentLoopCount = loopCount;
			mediaStatus[track].repeatRequest = false;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(context, e + "", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * 每帧对播放文件情况进行切换 
	 */
	private void tick(int track) {
		switch (mediaStatus[track].status) {
		case STATUS_FADEIN:
			// Rises 2 per tick, so reaching a setting of 60 from 0 takes 30 ticks, and the volume
			// is clamped to the setting.
			mediaStatus[track].volume += 2;
			if (mediaStatus[track].volume >= getVolume(track)) {
				mediaStatus[track].volume = getVolume(track);
				mediaStatus[track].status = STATUS_PLAYING;
			}
			// 用于更新音量
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f, mediaStatus[track].volume/100f);
			break;
		case STATUS_FADEOUT:
			//如果播放器不为空
			if (mediaStatus[track].mediaPlayer!=null&&mediaStatus[track].mediaPlayer.isPlaying()) {
				// Falls 5 per tick, so 60 reaches silence in 12 ticks; the track then stops and
				// any queued file starts without a fade.
				mediaStatus[track].volume -= 5;
				if (mediaStatus[track].volume <= 0) {
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_STOP;
					stopsub(track);
					// 播放下一个文件
					if (mediaStatus[track].nextFile != null) {
						playsub(track, mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
						mediaStatus[track].nextFile = null;
					}
				} else {
					mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f, mediaStatus[track].volume/100f);
				}
			} else {
				// 未在播放时直接播放下一个文件
				if (mediaStatus[track].nextFile != null) {
					stopsub(track);
					playsub(track, mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
					mediaStatus[track].nextFile = null;
				}
			}
			break;
		case STATUS_PLAYING:
			// Repeats are served only in the playing status, so a completion during a fade-in
			// waits until the fade-in ends. The file is then prepared again with the count already
			// decremented.
			if (mediaStatus[track].repeatRequest) {
				mediaStatus[track].mediaPlayer.reset();
				playsub2(track,mediaStatus[track].currentFile , mediaStatus[track].currentLoopCount);
			}
			break;
		}
	}

	/** 渐进播放 */
	public void fadein(int track, String fileName, int loop) {
		// 如果不在播放相同BGM
		if (!fileName.equals(mediaStatus[track].currentFile)) {
			stop(track, false);
			playsub(track, fileName, true, loop);
		}
	}
	/** 取得正在播放或要播放的背景音乐的重复次数 */
	public int getCountPlayingBGM() {
		// A queued track is reported before the current one, so callers see the coming music
		// during a fade-out.
		if (mediaStatus[TrackBGM].nextFile != null) {// 如果有下一首歌
			return mediaStatus[TrackBGM].nextLoopCount;
		} else {
			return mediaStatus[TrackBGM].currentLoopCount;
		}
	}
	/** 获取正在播放的BGM的文件名 */
	public String getFilenamePlayingBGM() {
		if (mediaStatus[TrackBGM].nextFile != null) {// 如果有下一首歌
			return mediaStatus[TrackBGM].nextFile;
		} else {
			return mediaStatus[TrackBGM].currentFile;
		}
	}

	public boolean isPlaying(int track) {
		boolean flag;
		if (mediaStatus[track].mediaPlayer != null) {
			flag = mediaStatus[track].mediaPlayer.isPlaying();
		} else {
			flag = false;
		}
		return flag;
	}

	/** 判断音效是否正在播放  */
	public boolean isPlayingSE() {
		boolean r = false;
		// True if any of tracks 1 to 4 is playing; each track checked is logged.
		for (int i = TrackSE0; i <= TrackSE3; i++) {
			LogUtil.log("index="+i);
			if (isPlaying(i)) {
				r = true;
			}
		}
		return r;
	}
	/** 判断语音是否正在播放  */
	public boolean isPlayingVoice() {
		return isPlaying(TrackVoice);
	}

	/** 判断BGM是否正在播放 */
	public boolean isPlayingBGM() {
		return isPlaying(TrackBGM);
	}

	public void play(int track, String fileName, boolean fadeOut,int loop) {
		Log.v("TMediaPlayer", "play1:" + fileName);
		// Replaying the current file restarts it at once and ignores fadeOut.
		if (fileName.equals(mediaStatus[track].currentFile)) {
			stop(track, false);
			playsub(track, fileName, false, loop);
		} else {
			// With fadeOut set, the current sound fades out and tick() then starts fileName.
			if (fadeOut) {
				// 没有立刻停止，设置几个参数，播放下一首歌
				mediaStatus[track].nextFile = fileName;
				mediaStatus[track].status = STATUS_FADEOUT;
				mediaStatus[track].nextLoopCount = loop;
			} else {
				//设置好状态后，播放
				stop(track, false);
				playsub(track, fileName, false, loop);
			}
		}
	}
	/**
	 * Unlike play(), there is no same-file check, so a fade-out is started even for the file
	 * already playing.
	 */
	public void play2(int track, String fileName, boolean fadeOut,int loop) {
		Log.v("TMediaPlayer", "play2");
		if (fadeOut) {
			// 没有立刻停止音乐
			mediaStatus[track].nextFile = fileName;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loop;
		} else {
			stop(track, false);
			playsub(track, fileName, false, loop);
		}
	}
	public void playVoice(String file) {
		Log.v("TMediaPlayer", "播放声音:");
		// The pack is "voice" plus the first three characters of the file, so "abc123" gives pack
		// "voiceabc" and path "voiceabc/abc123.snd"; file needs at least three characters.
		String pack = "voice" + file.substring(0, 3)+"";//声音包路径
		String path = pack + "/" + file + ".snd";//声音包内的文件路径
		((Avg)context).tstorage.openVoicePack(pack);
		LogUtil.log("pack:"+pack);
		LogUtil.log("path:"+path);
		play(TrackVoice, path, false, 1);
	}
	
	/**
	 * The setting is stored for the track's group, and the live volume changes only if the track
	 * has a player; a running fade-in carries on from the new value.
	 */
	public void setVolume(int track, int volume) {
		if (track == TrackBGM) {
			((Avg) context).globaldata.environment.setBGMVolume(volume);
		} else if (track == TrackVoice) {
			((Avg) context).globaldata.environment.setVoiceVolume(volume);
		} else {
			// 包含Track==TrackSE0的情况
			((Avg) context).globaldata.environment.setSEVolume(volume);
		}
		if (mediaStatus[track].mediaPlayer != null) {
			mediaStatus[track].volume = volume;
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f, mediaStatus[track].volume/100f);
		}
	}

	public void stop(int track, boolean fadeOut) {
		if (fadeOut) {
			// 没有立刻停止，设置几个参数
			mediaStatus[track].nextFile = null;
			mediaStatus[track].status = STATUS_FADEOUT;
		} else {
			stopsub(track);
		}
	}
	public void stopBGM(boolean fadeOut) {
		stop(TrackBGM, fadeOut);
	}
	public void stopSE(boolean fadeOut) {
		for (int i = TrackSE0; i <= TrackSE3; i++) {
			stop(i, fadeOut);
		}
	}
	public void stopVoice(boolean fadeOut) {
		stop(TrackVoice, fadeOut);
	}

	/** 完全停止音频操作 */
	public void stopall(boolean fadeOut) {
		for (int i = 0; i < TrackMax; i++) {
			stop(i, fadeOut);
		}
	}
	public void stopsub(int track) {
		Log.v("TMediaPlayer", "stopsub");
		if (mediaStatus[track].mediaPlayer != null) {
			// The player is kept for reuse. currentFile is passed to rmDataFolder() and then
			// cleared, so a second stop does not repeat the call.
			mediaStatus[track].mediaPlayer.stop();
			mediaStatus[track].mediaPlayer.reset();
			if (mediaStatus[track].currentFile != null) {
				((Avg) context).tstorage.rmDataFolder(mediaStatus[track].currentFile);
				LogUtil.log(mediaStatus[track].currentFile);
				mediaStatus[track].currentFile = null;
			}
		}
	}
	
	/****************************************************
	 * 回调类
	 ***************************************************/

	/** 播放器准备完毕 */
	public class onPreparedListener implements MediaPlayer.OnPreparedListener {

		private int track;

		public onPreparedListener(int track) {
			this.track = track;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.v("TMediaPlayer", "onPlay");
			// This is the only start() call in the class, and it runs once the player is prepared.
			mediaStatus[track].mediaPlayer.start();
		}

	}

	/** 播放器播放完毕 */
	public class CompletionListener implements MediaPlayer.OnCompletionListener {

		private int track;

		public CompletionListener(int track) {
			this.track = track;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.v("TMediaPlayer", "onCompletion");
			// 播放次数为0时请求重新播放，否则减少播放次数
			if (mediaStatus[track].currentLoopCount == 0) {
				if(mediaStatus[track].currentLoopCount<0) {
					mediaStatus[track].mediaPlayer.stop();
					mediaStatus[track].mediaPlayer.reset();
				}else {	
					mediaStatus[track].repeatRequest = true;
				}
			} else {
				mediaStatus[track].currentLoopCount--;
				mediaStatus[track].repeatRequest = mediaStatus[track].currentLoopCount > 0;
			}
		}

	};

	/**
	 * Must run once per frame, since fades, queued files and repeats move forward only here.
	 */
	public void tick() {
		for (int i = 0; i < TrackMax; i++) {
			tick(i);
		}
	}
}

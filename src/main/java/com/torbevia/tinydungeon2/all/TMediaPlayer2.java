/*
 * Plays one audio track at a time through a single MediaPlayer, as a state machine that the caller
 * advances by calling tick() again and again. play, play2 and stop only record the request and set
 * status to ToStop. tick then fades or cuts the current sound and starts an AsyncTask that copies
 * the queued file out of the pack. Once the task reports the copy finished, tick opens that copy
 * and starts it. The outer class passes each call to the inner MP, which holds the current and
 * next track records, the player, and the status that the task and the completion listener also
 * write.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TMediaPlayer2 {

	public static final int TrackBGM = 0; //BGM
	public static final int TrackSE0 = 1; //SE
	public static final int TrackSE1 = 2; //SE
	public static final int TrackSE2 = 3; //SE
	public static final int TrackSE3 = 4; //SE
	public static final int TrackVoice = 5; //Voice

	private static final int TrackMax = 6;

	private Context context;
	private MP mp;

	public TMediaPlayer2(Context context) {
		this.context = context;
		mp = new MP(context);
	}
	
	public void destroy() {
		mp.destroy();
	}

	public int getPlayingCount() {
		return mp.getPlayingCount();
	}

	public String getPlayingName() {
		return mp.getPlayingName();
	}

	public boolean isPlaying() {
		return mp.isPlaying();
	}

	public void play(String filename, boolean loop, int count) {
		mp.play(filename, loop, count);
	}

	public void play2(String filename, boolean loop, int count) {
		mp.play2(filename, loop, count);
	}

	public void setVolumeSystem(int volume) {
		mp.setVolumeSystem(volume);
	}

	public void stop(boolean fade) {
		mp.stop(fade);
	}

	/**
	 * Stops without a fade: the volume drops by the full 100 on the next tick.
	 */
	public void stopall() {
		stop(false);
	}

	/**
	 * Requests take effect only through repeated calls here; returns false when the call begins in
	 * Stop and true otherwise, even if this call ends in Stop.
	 */
	public boolean tick() {
		return mp.tick();
	}


	class MP {
		/**
		 * Volume units removed per tick during a fading stop, so a fade from 100 reaches 0 after
		 * 20 ticks.
		 */
		private static final int FadePitch = 5;
		/**
		 * A track passes through ToStop (old sound ending), then TaskWait or FileCopy while the
		 * copy task runs, then FileCopyEnd, then Playing; a repeat from the completion listener
		 * jumps straight back to FileCopyEnd.
		 */
		private static final int StatusFileCopy = 3;
		private static final int StatusFileCopyEnd = 4;
		private static final int StatusPlaying = 5;
		private static final int StatusStop = 0;
		private static final int StatusTaskWait = 2;
		private static final int StatusToStop = 1;
		/**
		 * Volumes are integers from 0 to 100; setVolume divides by this twice to reach
		 * MediaPlayer's 0.0 to 1.0 range.
		 */
		private static final int VolumeMax = 100;
		/**
		 * current is the track loaded or being stopped; next is the queued request, empty while
		 * its filename is null.
		 */
		private Status current = new Status();
		private Status next = new Status();
		private Context context;
		private MediaPlayer mediaPlayer;
		/**
		 * Path of the copy last opened, reused for replays so the file is not copied again;
		 * repeatRequest, set by the completion listener, makes the next FileCopyEnd use it.
		 */
		private String repeatPath;
		private boolean repeatRequest;
		private int status;
		/**
		 * The running copy task, cancelled and dropped whenever a new request or stop arrives.
		 */
		private Task task;
		private int volumeSystem;

		private MP(Context context) {
			this.context = context;
			mediaPlayer = null;
			current.initialize();
			next.initialize();
			volumeSystem = VolumeMax;
			status = StatusStop;
			repeatRequest = false;
		}

		/**
		 * Cancels any pending copy, stops the player if it is sounding, deletes the current
		 * track's copied file and clears both track records.
		 */
		private void destroy() {
			if (task != null) {
				task.cancel(true);
			}
			task = null;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			if(current.filename != null){
				((Avg) context).tstorage.rmDataFolder(current.filename);
			}
			current.initialize();
			next.initialize();
		}

		/**
		 * Reports the queued track's count when one is queued, so a caller sees a request before
		 * tick has started it.
		 */
		private int getPlayingCount() {
			int i;
			if (next.filename != null)
				i = next.loopCount;
			else
				i = current.loopCount;
			return i;
		}

		private String getPlayingName() {
			String s;
			if (next.filename != null)
				s = next.filename;
			else
				s = current.filename;
			return s;
		}

		private boolean isPlaying() {
			boolean flag;
			if (status != StatusStop)
				flag = true;
			else
				flag = false;
			return flag;
		}

		/**
		 * Queues filename unless it is already the current track, so repeated calls for the same
		 * track do not restart it; filename must not be null, since equals is called on it.
		 */
		private void play(String filename, boolean loop, int loopCount) {
			if (!filename.equals(current.filename)) {
				next.filename = filename;
				next.loopCount = loopCount;
				next.volume = VolumeMax;
				stopsub(false);
			}
		}

		/**
		 * Like play but always queues, so even the current track restarts from the beginning.
		 */
		private void play2(String filename, boolean loop, int loopCount) {
			next.filename = filename;
			next.loopCount = loopCount;
			next.volume = VolumeMax;
			stopsub(false);
		}

		private void setVolume(int volume) {
			current.volume = volume;
			if (mediaPlayer != null) {
				// The integer product is divided before the float step, so fractions of a unit are
				// dropped: volume 30 with system 50 gives 1500 / 100 = 15, then 0.15; volume 3
				// with system 50 gives 1, then 0.01.
				float volumeset = current.volume * volumeSystem / VolumeMax / (float) VolumeMax;
				mediaPlayer.setVolume(volumeset, volumeset);
			}
		}

		/**
		 * Reapplies the current track's volume so the new system level is heard at once.
		 */
		private void setVolumeSystem(int volume) {
			volumeSystem = volume;
			setVolume(current.volume);
		}

		/**
		 * Clears both records before stopsub, so once the sound ends tick finds nothing to load
		 * and settles in Stop; does nothing when already stopped.
		 */
		private void stop(boolean fade) {
			if (status != StatusStop) {
				next.initialize();
				current.initialize();
				stopsub(fade);
			}
		}

		/**
		 * Cancels any copy still running so an older request cannot finish over the new one, then
		 * sets a negative step: -5 fades over 20 ticks, -100 silences on the next tick.
		 */
		private void stopsub(boolean fade) {
			status = StatusToStop;
			if (task != null) {
				task.cancel(true);
			}
			task = null;
			if (fade) {
				current.fadePitch = -FadePitch;
			} else {
				current.fadePitch = -VolumeMax;
			}
		}

		private boolean tick() {
			boolean res = true;
			switch (status) {
			default:
				res = false;
				break;

			case StatusToStop:// 停止中（フェードアウト）
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					// Each tick lowers the volume by fadePitch; at 0 or below the player is
					// stopped and reset, so it no longer reports playing.
					current.volume += current.fadePitch;
					if (current.volume <= 0) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					} else {
						setVolume(current.volume);
					}
				}
				// The queued file's copy starts only after the old sound has ended; with nothing
				// queued, the check after the switch finishes the stop.
				if ((mediaPlayer == null || !mediaPlayer.isPlaying())&& next.filename != null) {
					//スレッドを発行
					if (task != null) {
						task.cancel(res);
						task = null;
					}
					task = new Task(context);
					task.execute(new String[]{next.filename});
					
					status = StatusTaskWait;
				}
				break;

			case StatusPlaying:// 再生中

				break;

			case StatusTaskWait:// タスク完了待ち

				break;

			case StatusFileCopy:// パックからのファイルコピー完了待ち

				break;

			case StatusFileCopyEnd:// ファイルコピー完了

				LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");
				// With no task (a replay from the completion listener) the path is null until
				// repeatRequest supplies repeatPath.
				if (task != null) {
					next.path = task.getPath();
					task = null;
				} else {
					next.path = null;
				}
				if (repeatRequest) {
					next.path = repeatPath;
					repeatRequest = false;
				}
				// A null path, from a failed or cancelled copy with no replay pending, ends
				// playback.
				if (next.path == null) {
					status = StatusStop;
				} else {
					// current takes a copy of next, so clearing next does not touch the track now
					// loading.
					current = next.clone();
					next.initialize();
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
						try {
							// The player an earlier track made (ended or stopped) is reset to take this one.
							mediaPlayer.reset();
							FileInputStream fis = new FileInputStream(current.path);
							mediaPlayer.setDataSource(fis.getFD());
							fis.close();
							mediaPlayer.prepare();
							setVolume(current.volume);

							// initialize leaves path untouched, so next.path still holds the file
							// just opened and repeatPath keeps it for replays.
							repeatPath = next.path;
							mediaPlayer.start();
							status = StatusPlaying;
							// Repeats are counted by the completion listener, not by the player's
							// own looping.
							mediaPlayer.setLooping(false);
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										// 再生完了を通知
										public void onCompletion(MediaPlayer mp) {

											LogUtil.log("TMediaPlayer.MP#onCompletion:"+ current.loopCount);
											// A loopCount of 0 is never decremented and repeats
											// without end. Example: with 2, the first completion
											// leaves 1 and sets repeatRequest. The second leaves 0,
											// resets the player and sets status to Stop.
											if (current.loopCount != 0) {
												current.loopCount--;
												if (current.loopCount > 0) {
													repeatRequest = true;
												}else{
													mediaPlayer.reset();
													status = StatusStop;
												}
											} else {
												repeatRequest = true;
											}
											// FileCopyEnd replays the track that ended, with the
											// count it has left.
											if (repeatRequest && status == StatusPlaying) {
												next = current.clone();
												status = StatusFileCopyEnd;
											}
										}
									});

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}// catch
				}// else
				break;
			}// switch/case

			// The track's copy is removed once it has stopped, or is silent after a stop with
			// nothing queued.
			if (status == StatusStop
					|| (status == StatusToStop && (mediaPlayer == null || !mediaPlayer.isPlaying()))) {
			if (current.filename != null) {
				LogUtil.log("TMediaPlayer.MP#tick remove " + current.filename
						+ " in datafolder");
				((Avg) context).tstorage.rmDataFolder(current.filename);
			}
			current.initialize();
			status = StatusStop;
			}
			return res;
		}
		
		
		/**
		 * One track request: pack file name, plays left, copied file path, volume from 0 to 100
		 * and per-tick volume change while stopping; clone copies these field by field.
		 */
		private class Status implements Cloneable{
			int fadePitch;
			String filename;
			int loopCount;
			String path;
			int volume;
			//再生に使う変数。tick()の命令の後、文字列削除が必要なもの自分で消す(いまのところfilenameだけ)
			private Status(){}
			/**
			 * Resets to a single play at full volume with no fade; path keeps its value.
			 */
			private void initialize(){
				filename = null;
				loopCount = 1;
				volume = VolumeMax;
				fadePitch = 0;
			}
			@Override
			public Status clone(){
				try {
					return (Status)super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}
		}
		
		/**
		 * Copies one file out of the pack on a background thread; onPostExecute sets FileCopyEnd
		 * so the next tick reads getPath().
		 */
		class Task extends AsyncTask<String, Void, String>{
			private String filename;
			private String path;
			private Context context;
			
			private Task(Context context){
				this.context = context;
			}
			private String getPath(){
				return path;
			}
			/**
			 * A task cancelled before this runs returns a null path.
			 */
			@Override
			protected String doInBackground(String[] params) {
				LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
				if(!isCancelled()){
					filename = params[0];
					path = ((Avg)context).tstorage.copyFilePack(filename);
				}else{
					LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
				}
				return path;
			}
			
			/**
			 * Deletes whatever the cancelled copy may have written under its file name.
			 */
			@Override
			protected void onCancelled(){
				LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
				((Avg) context).tstorage.rmDataFolder(filename);;
			}
			@Override
			protected void onPostExecute(String result){
				LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
				status = StatusFileCopyEnd;
			}
			@Override
			protected void onPreExecute(){
				LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
				status = StatusFileCopy;
			}
		}
	}
}

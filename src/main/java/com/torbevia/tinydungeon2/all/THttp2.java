/*
 * Downloads one file over HTTP into local storage on a background AsyncTask, while a polling
 * method on the UI side drives a spinner and a status line. The outer object starts a Task with
 * execute, and the Task reports back only through plain fields. Its status moves from none to
 * connect in onPreExecute, to download on the worker thread, and to end in onPostExecute or
 * onCancelled. tick must be called repeatedly: it reads that status, updates the widgets, and on
 * end copies the task's error code and drops the task so another download can start. A partial
 * file is resumed by appending to it and asking the server for the remaining byte range.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2 {
	/**
	 * Worker for one download. An AsyncTask runs only once, so a retry builds a new one. strings
	 * holds the request URL, the local relative name and the server-side name, in that order.
	 */
	public class Task extends AsyncTask<String, Void, Boolean>{
		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		/**
		 * The three dialog states are never set inside Task; they arrive through setHttpStatus and
		 * are acted on by tick.
		 */
		private static final int STATUS_DIALOGWAIT =4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;
		
		private Context context;
		/**
		 * Read by tick on each poll, and written both by the UI-thread callbacks and by the worker
		 * thread.
		 */
		private int status;
		private int errorStatus;
		/**
		 * Bytes expected in this response and bytes received so far in this run; neither counts
		 * the part already on disk before resuming.
		 */
		private long contentlength;
		private long readsize;
		
		public Task(Context context) {
			this.context=context;
			this.status=STATUS_NONE;
		}
		@Override
		protected Boolean doInBackground(String... strings) {
			boolean ret=false;
			String url=strings[0];
			String fileName = strings[1];
			String file = strings[2];
			String savepath;
			File saveFile;
			
			// The target path is the storage root plus the relative name, so the name may contain
			// subdirectories; the parent directory is passed to tstorage.mkdir first.
			savepath=((Avg)context).tstorage.storagePath + fileName;
			LogUtil.log("savepath:" + savepath);
			String dirPath = savepath.substring(0, savepath.lastIndexOf('/'));
			((Avg)context).tstorage.mkdir(dirPath);
			saveFile = new File(savepath);
			// A nonzero length of an existing file turns the request into a resume from that
			// offset.
			long filelen=0;
			if (saveFile.exists()) {//文件是否存在 
				filelen = saveFile.length();
			}
			try {
				InputStream http=null;
				FileOutputStream out=null;
				HttpURLConnection conn=null;
				byte[] buf=new byte[1024];
				// Opened in append mode, so resumed bytes land after the existing ones.
				out= new FileOutputStream(savepath,true);
				url+="&filename="+fileName;
				// The address requested is baseURL followed by the relative name.
				url=baseURL+fileName;
				// 根据url地址创建URL对象
				URL url2=new URL(url);
				LogUtil.log("url:"+url2.toString());
				conn = (HttpURLConnection) url2.openConnection();
				// 设置超时为30秒
				conn.setReadTimeout(30*1000);
				// Connect and read each time out after 30 seconds, which surfaces as an exception
				// and StatusError.
				conn.setConnectTimeout(30*1000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");
				
				LogUtil.log("param:mode=get&file="+file+"&offset="+filelen);
				if (filelen !=0) {
					// Asks only for the bytes from the current file length to the end; for
					// example, a 2048-byte partial file sends bytes=2048-.
					conn.setRequestProperty("RANGE", "bytes=" + filelen + "-");
				}
				if (!isCancelled())
					conn.connect();
				// 使用getInputStream方法完成连接
				if(!isCancelled()) {
					http = conn.getInputStream();
				}
				if(!isCancelled()) {
					// The length of this response body, or -1 when the server sends none. For a
					// ranged request it covers only the remaining bytes.
					contentlength = conn.getContentLength();
					
					LogUtil.log("http.getContentLength():" + (contentlength));
				}

				status=STATUS_DOWNLOAD;
				int length = 0; // 缓存的长度
				
				// Reads in 1 KB blocks until the end of the stream. The progress passed to
				// tDownloadFiles2 is in kilobytes of the whole file: with 2048 bytes already on
				// disk and 3072 read, it is (3072+2048)/1024 = 5.
				while ((length = http.read(buf)) > 0) {
					if(!isCancelled()) {
						out.write(buf, 0, length);
						readsize+=length;
						
						// 更新已经下载的文件长度
						((Avg)context).tDownloadFiles2.setProgress((int)((readsize+filelen)/1024));
					} else {
						// 发现文件大小不一致立刻中断下载写入
						if(readsize != contentlength) {
							// A cancel before the body is complete marks an error; the
							// cancellation check after the loop then replaces it with
							// StatusCancel.
							this.errorStatus = StatusError;
						}
						// 关闭连接，下一次读取即会中断
						http.close();
						conn.disconnect();
						conn.disconnect();
						http.close();
						if(out!=null)
							out.close();
					}
				}

				if(isCancelled()) {
					status=STATUS_END;
					errorStatus = StatusCancel;
				}

				// Normal completion and cancellation both return true; only an exception yields
				// false.
				ret=true;
				return ret;
			} catch (Exception e) {
				Log.v("http2",e.getMessage());
				// Any failure while connecting, reading or writing lands here and leaves status
				// unchanged until onPostExecute sets end.
				this.errorStatus = StatusError;
			}
			
			return ret;
		}
		@Override
		protected void onCancelled() {
			status=STATUS_END;
			errorStatus = StatusCancel;
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			status=STATUS_END;
		}
		@Override
		protected void onPreExecute() {
			// Resets the counters and the error before the worker starts, so tick shows the
			// connecting state from its first poll.
			status=STATUS_CONNECT;
			this.readsize=0;
			this.contentlength=0;
			this.errorStatus = StatusNoError;
		}
		
		/**
		 * Lets the caller move the task into one of the dialog states, which tick then handles.
		 */
		public void setHttpStatus(int status) {
			this.status = status;
		}
		
		public int getHttpStatus() {
			return this.status;
		}
		
		public long getContentLength() {
			return this.contentlength;
		}
		
		public long getReadsize() {
			return this.readsize;
		}
		public int getErrorStatus() {
			return this.errorStatus;
		}
	}
	
	/**
	 * Error codes shared by Task and the outer object; getErrorStatus reports one after a download
	 * ends.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;
	private Context context;
	private ProgressBar progressBar;
	private TextView message;
	private Task task;
	AlertDialog.Builder alertDialogBuilder=null;
	/**
	 * Kept so that a retry can resubmit the same pair of names.
	 */
	private String fileLocal;
	private String fileServer;
	/**
	 * The finished task's result, reset to StatusNoError when a new download starts or by
	 * clearErrorStatus.
	 */
	private int errorStatus;
	
	private String baseURL="http://cdn.example/td2/";
	
	/**
	 * Builds a vertical strip with a 32x32 spinner above a small grey shadowed label and attaches
	 * it to the given layout. Both stay hidden until a download connects.
	 */
	public THttp2(Context context, AbsoluteLayout absoluteLayout) {
		this.context=context;

		LinearLayout linearLayout;
		
		linearLayout=new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		progressBar= new ProgressBar(context);
			AbsoluteLayout.LayoutParams layoutParams2 = new AbsoluteLayout.LayoutParams(32, 32, 0, 0);
		progressBar.setLayoutParams(layoutParams2);
		progressBar.setVisibility(View.INVISIBLE);
		linearLayout.addView(progressBar);
		
		message=new TextView(context);
		message.setTextColor(0xff888888);
		message.setShadowLayer(1f, 2, 2, 0xff000000);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		linearLayout.addView(message);
		absoluteLayout.addView(linearLayout);

	}

	/**
	 * Meant to be called every frame. Returns true while a task is idle, connecting, downloading
	 * or waiting on a dialog. Returns false once it has ended, been retried or been dismissed, and
	 * also when no task exists.
	 */
	public boolean tick() {
		boolean ret;
		ret=false;
		if(task!=null) {
			switch(task.getHttpStatus()) {
			case Task.STATUS_NONE:
				ret=true;
				break;
			case Task.STATUS_CONNECT:
				this.progressBar.setVisibility(View.VISIBLE);
				this.message.setVisibility(View.VISIBLE);
				this.message.setText("连接中");
				ret=true;
				break;
			case Task.STATUS_DOWNLOAD:
				{
					long contentlength;
					long readsize;
					readsize= task.getReadsize();
					contentlength= task.getContentLength();
					long progress=(readsize)*100;
					if (contentlength > 0) {
						this.message.setText("连接中");
					}
					ret=true;
				}
				break;
			// Takes the result before dropping the task; after this, isBusy is false and
			// getErrorStatus holds the outcome.
			case Task.STATUS_END:
				this.errorStatus = task.getErrorStatus();
				task=null;
				this.progressBar.setVisibility(View.INVISIBLE);
				this.message.setVisibility(View.INVISIBLE);
				this.message.setText("");

				break;
			case Task.STATUS_DIALOGWAIT:
				ret=true;
				break;
			// Clearing task first lets execute start a new Task with the stored names, and the
			// partial file on disk makes that task resume.
			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder=null;
				task=null;
				execute(this.fileLocal, this.fileServer);
				break;
			// Abandons the download without copying the task's error, so getErrorStatus keeps the
			// StatusNoError set by execute.
			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder=null;
				task=null;
				this.progressBar.setVisibility(View.INVISIBLE);
				this.message.setVisibility(View.INVISIBLE);
				this.message.setText("");
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Only requests interruption. The status reaches end after the worker returns and onCancelled
	 * runs, so tick must keep polling.
	 */
	public void cancel() {
		if(task!=null) {
			task.cancel(true);
		}
	}

	public void clearErrorStatus() {
		this.errorStatus = StatusNoError;
	}

	public void destroy() {
		if(task!=null) {
			task.cancel(true);
		}
	}

	/**
	 * Ignored while a task exists, so only one download runs at a time.
	 */
	public void execute(String fileLocal, String fileServer) {
		if(this.task==null) {
			this.errorStatus = StatusNoError;
			this.fileLocal=fileLocal;
			this.fileServer=fileServer;
			this.task=new Task(this.context);
			// Passes the server URL, the local name and the server name as the task's three
			// arguments.
			task.execute(((Avg)context).settings.serverURL+"?getfile=td1", fileLocal,fileServer);
		}
	}

	public int getErrorStatus() {
		return this.errorStatus;
	}

	/**
	 * True from execute until tick handles end, retry or dialog cancel; cancel alone does not
	 * clear it.
	 */
	public boolean isBusy() {
		return task!=null;
	}
}

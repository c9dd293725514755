/*
 * Runs one HTTP request at a time on an AsyncTask and lets the game loop poll its progress.
 * execute issues a GET for serverURL plus the file name, while executeCgi and executeCgi2 POST a
 * form body to fixed scripts. Each of these stores its arguments so that a retry can repeat the
 * same call. tick() reads the task status each frame and shows the progress bar and text while
 * connecting and downloading. On an error it opens a retry/cancel dialog whose buttons feed the
 * choice back into the task status. The task field doubles as the busy flag and is cleared only
 * when tick sees a finished or cancelled request.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp {
	
	/**
	 * Records which execute method a dialog retry calls again.
	 */
	private static final int RetryModeNormal = 0;
	private static final int RetryModeCgi = 1;
	private static final int RetryModeCgi2 = 2;
	
	/**
	 * Outcome values kept in errorStatus and read through getErrorStatus once tick reports the
	 * request done.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;
	
	AlertDialog.Builder alertDialogBuilder = null;
	
	private Context context;
	private Task task;
	private ProgressBar progressBar;
	private TextView message;
	private TextView message2;
	private String filename;
	private String mode;
	private String version;
	private String param;
	private int retryMode;
	/**
	 * Whether a failed request shows the retry/cancel dialog; cancel(true) switches it on for the
	 * running task.
	 */
	private boolean errordialog;
	private int errorStatus;
	
	public THttp(Context context, AbsoluteLayout alayout) {
		this.context = context;
		
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams flparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(flparam);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(32, 32, 0, 0));
		progressBar.setVisibility(View.INVISIBLE);
		layout.addView(progressBar);
		
		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1, 2, 2, Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		layout.addView(message);
		
		message2 = new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1, 2, 2, Color.BLACK);
		message2.setTextSize(12);
		message2.setVisibility(View.INVISIBLE);
		layout.addView(message2);
		
		alayout.addView(layout);
	}
	
	/**
	 * Cancelling makes the task end with StatusCancel. With flag true the next tick shows the
	 * error dialog; with false the request simply finishes.
	 */
	public void cancel(boolean flag) {
		if(task != null) {
			errordialog = flag;
			task.cancel(true);
		}
	}
	
	public void clearErrorStatus() {
		errorStatus = StatusNoError;
	}
	
	/**
	 * Unlike cancel, this leaves errordialog unchanged.
	 */
	public void destroy() {
		if(task != null) {
			task.cancel(true);
		}
	}
	
	public void execute(String filename, String mode) {
		execute(filename, mode, true);
	}
	
	public void execute(String filename, String mode, boolean errordialog) {
		// A call made while a task is set is ignored, including one made after the request ends
		// but before tick has cleared it.
		if(task != null) return;
		
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeNormal;
		task = new Task(context);
		task.execute(
				((Avg)context).settings.serverURL + filename,
				filename,
				mode,
				"get"
				);
					
	}
	
	/**
	 * Builds the form body for get.cgi. The list versions ask for a listing; a name ending in .mkh
	 * asks for its header and any other name for the file itself. A non-null version adds a ver
	 * field. Example: file a/b.mkh with version 3 posts mode=header&file=a/b.mkh&ver=3.
	 */
	public void executeCgi(String filename, String version, String mode, boolean errordialog) {
		if(task != null) return;
		
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		this.version = version;
		retryMode = RetryModeCgi;
		
		if(version != null && version.equals("list")) {
			param = "mode=list";
		} else if(version != null && version.equals("listbuy")) {
			param = "mode=listbuy";
		} else if(version != null && version.equals("listtry")) {
			param = "mode=listtry";
		} else {
			// The file name must have at least four characters or substring throws; only its last
			// four are checked for the extension.
			int pos = filename.length()-4;
			String ext = filename.substring(pos);
			int condition = 0;
			if(ext.lastIndexOf(".mkh") != -1) {
				condition = 1;
			}
			
			if(condition == 1) {
				param = "mode=header&file=" + filename;
			} else {
				param = "mode=file&file=" + filename;
			}
			
			if(version != null) {
				if(version.equals("this")) {
					// Only the parameter is replaced, so the version field keeps "this" and a
					// retry looks up the stored version again.
					version = ((Avg)context).tstorage.getVersionPack(filename);
				}
				
				param += "&ver=" + version;
			}
		}
		
		LogUtil.log(param);

		task = new Task(context);
		task.execute(
				((Avg)context).settings.serverURL + "get.cgi",
				filename,
				mode,
				"post",
				param);

		
	}
	
	/**
	 * Posts a fixed test body to test.cgi; its method string "add" is not "get", so the task sends
	 * it as a POST.
	 */
	public void executeCgi2(String filename, String mode, boolean errordialog) {
		if(task != null) return;
		
		errorStatus = StatusNoError;
		this.errordialog = errordialog;
		this.filename = filename;
		this.mode = mode;
		retryMode = RetryModeCgi2;
		
		//test
		param = "post data test";
		LogUtil.log(param);
		
		task = new Task(context);
		task.execute(
				((Avg)context).settings.serverURL + "test.cgi",
				filename,
				mode,
				"add",
				param);
	}
	
	public int getErrorStatus() {
		return errorStatus;
	}
	
	public boolean isBusy() {
		return (task != null);
	}
	
	/**
	 * Returns true while the request is running or waiting on the dialog. Returns false when there
	 * is no request or it has just finished or been cancelled, and the caller should then read
	 * getErrorStatus.
	 */
	public boolean tick(int type) {
		boolean result = false;
		
		if(task == null) return result;
		
		switch(task.getHttpStatus()) {
		case Task.STATUS_NONE:
			result = true;
			break;
		case Task.STATUS_CONNECT:
			progressBar.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
			message.setText("连接中");
			message2.setVisibility(View.VISIBLE);
			result = true;
			break;
		case Task.STATUS_DOWNLOAD:
			long readsize = task.getReadsize();
			long contentLength = task.getContentLength();
			int ratio = 0;
			// avoid division by zero while the length is unknown
			long divisor = (contentLength != 0) ? contentLength : 1;
			// Example: 512 of 2048 bytes read gives 25. The percent text is updated only when the
			// server sent a positive length.
			ratio = (int)(readsize*100/divisor);
			if(contentLength > 0) {
				message.setText("通信中");
				message2.setText(ratio + "% " + readsize + "/" + contentLength);
			}
			
			// With type 10 the ratio is also passed to tdownloadfiles when it is set.
			if(type == 10) {
				if(((Avg)context).tdownloadfiles != null) {
					((Avg)context).tdownloadfiles.setProgress(ratio);
				}
			}
			
			result = true;
			break;
		case Task.STATUS_END:
			LogUtil.log("doHttp():THttp.STATUS_END");
			// The task's error is copied out here even when no dialog follows, so getErrorStatus
			// reflects the finished request.
			if((errorStatus = task.getErrorStatus()) != StatusNoError && errordialog) {
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("通信エラー");
				alertDialogBuilder.setMessage("データがダウンロードできませんでした");
				alertDialogBuilder.setPositiveButton("リトライ",
						new DialogInterface.OnClickListener() {
	    			        @Override
	    			        public void onClick(DialogInterface dialog, int which) {
	    			        	task.setHttpStatus(Task.STATUS_DIALOGRETRY);
	    			        }
	    			    });
				alertDialogBuilder.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
	    			        @Override  
	    			        public void onClick(DialogInterface dialog, int which) {
	    			        	task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
	    			        	errorStatus = StatusCancel;
	    			        }
	    			    });
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
       			       	task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
       			       	errorStatus = StatusCancel;
					}
				});
				alertDialogBuilder.setCancelable(true);
    			// ダイアログの作成と表示
				alertDialogBuilder.create().show();
					        
				// This state keeps tick returning true until a dialog button or a dismissal moves
				// the task on; the listeners only change the status, and tick acts on it.
				task.setHttpStatus(Task.STATUS_DIALOGWAIT);
				result = true;
			} else {
				// Clearing task marks the helper idle so the next execute is accepted.
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setText("");
			}
			break;
		case Task.STATUS_DIALOGWAIT:
			result = true;
			break;
		case Task.STATUS_DIALOGRETRY:
			alertDialogBuilder = null;
			// task is cleared first because each execute method refuses to start while one is set.
			task = null;
			switch(retryMode) {
			case RetryModeNormal:
				execute(filename, mode, errordialog);
				break;
			case RetryModeCgi:
				executeCgi(filename, version, mode, errordialog);
				break;
			case RetryModeCgi2:
				executeCgi2(filename, mode, errordialog);
				break;
			default:
				break;
			}
			// The request sent again is pending now.
			result = true;
			break;
		case Task.STATUS_DIALOGCANCEL:
			alertDialogBuilder = null;
			task = null;
			progressBar.setVisibility(View.INVISIBLE);
			message.setVisibility(View.INVISIBLE);
			message.setText("");
			message2.setVisibility(View.INVISIBLE);
			message2.setText("");
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Downloads on a background thread and exposes progress through status, readSize and
	 * contentLength for tick to poll. status becomes CONNECT in onPreExecute and DOWNLOAD once the
	 * response stream is open. It becomes END in onPostExecute or onCancelled.
	 */
	class Task extends AsyncTask<String, Void, byte[]> {
		
		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		private static final int STATUS_DIALOGWAIT = 4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;
		
		private static final int SAVENONE = 0;
		private static final int SAVEAFTER = 1;
		private static final int SAVEDIRECT = 2;
		private static final int SAVEPACK = 3;
		
		private Context context;
		private int status;
		private long readSize;
		private long contentLength;
		private String filename;
		private int saveMode;
		private int errorStatus;

		public Task(Context context) {
			this.context = context;
			status = STATUS_NONE;
		}
		
		/**
		 * params: the URL, the file name, the mode, "get" or a POST ("post", "add") with its body.
		 * "direct" writes the answer to storagePath + file name here; "pack" and the other modes
		 * keep it for onPostExecute.
		 */
		@Override
		protected byte[] doInBackground(String... params) {
			byte[] result = null;
			filename = params[1];
			// The mode decides where the bytes go. In direct mode they are saved here in the
			// background; pack writes them into the pack and other modes store them in the cache,
			// both in onPostExecute.
			if(params[2].equals("direct")) {
				saveMode = SAVEDIRECT;
			} else if(params[2].equals("pack")) {
				saveMode = SAVEPACK;
			} else {
				saveMode = SAVEAFTER;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setReadTimeout(30*1000);
				conn.setConnectTimeout(30*1000);
				if(params[3].equals("get")) {
					conn.setRequestMethod("GET");
				} else {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					OutputStream body = conn.getOutputStream();
					body.write(params[4].getBytes());
					body.close();
				}
				InputStream http = conn.getInputStream();
				// getContentLength gives -1 when the server sends no length, and tick then skips
				// the percent text.
				contentLength = conn.getContentLength();
				status = STATUS_DOWNLOAD;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int length;
				// Stops early on cancellation, and the bytes read so far still become the result.
				while(!isCancelled() && (length = http.read(buf)) > 0) {
					data.write(buf, 0, length);
					readSize += length;
				}
				http.close();
				result = data.toByteArray();
			} catch(IOException e) {
				LogUtil.log("THttp:" + e);
				errorStatus = StatusError;
				// Returning null leaves nothing to save, so onPostExecute only marks the task
				// ended with StatusError.
				return null;
			} finally {
				if(conn != null) conn.disconnect();
			}
			if(saveMode == SAVEDIRECT && !isCancelled()) {
				// Written only once the whole answer is in, so a file in storage is a complete one.
				String savepath = ((Avg)context).tstorage.storagePath + filename;
				try {
					((Avg)context).tstorage.mkdir(savepath.substring(0, savepath.lastIndexOf('/')));
					FileOutputStream out = new FileOutputStream(savepath);
					out.write(result);
					out.close();
				} catch(IOException e) {
					errorStatus = StatusIOError;
					new File(savepath).delete();
				}
			}
			return result;
		}
		
		/**
		 * Runs in place of onPostExecute once the task is cancelled, so END is still reached and
		 * tick can report StatusCancel.
		 */
		@Override
		protected void onCancelled() {
			errorStatus = StatusCancel;
			status = STATUS_END;
		}

		/**
		 * Runs on the UI thread before doInBackground, resetting the counters so progress starts
		 * from zero.
		 */
		@Override
		protected void onPreExecute() {
			status = STATUS_CONNECT;
			readSize = 0;
			contentLength = 0;
			errorStatus = StatusNoError;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if(result != null && saveMode == SAVEPACK) {
				// The entry goes back into its pack at its offset, as the pack stores it, and
				// reads as imported from now on.
				try {
					RandomAccessFile stream = ((Avg)context).tstorage.openPack(filename);
					stream.write(result);
					stream.close();
					((Avg)context).tstorage.setImportedFalgPack(filename);
				} catch(IOException e) {
					errorStatus = StatusIOError;
				}
			} else if(result != null && saveMode == SAVEAFTER) {
				((Avg)context).tstorage.putCache(filename, result);
			}
			// END is set last, after any save, so tick never sees a finished task whose data is
			// not yet stored.
			status = STATUS_END;
		}
		
		public long getContentLength() {
			return contentLength;
		}
		
		public int getErrorStatus() {
			return errorStatus;
		}
		
		public int getHttpStatus() {
			return status;
		}
		
		public long getReadsize() {
			return readSize;
		}
		
		/**
		 * The dialog listeners use this to move the task into the retry or cancel state, which
		 * tick then handles.
		 */
		public void setHttpStatus(int status) {
			this.status = status;
		}
	}
}

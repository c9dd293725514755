/*
 * Runs a download-and-verify pass one step per call to tick, with the step chosen by the phase
 * field. After start and a confirmation dialog, each comma-separated entry in files is checked for
 * size and version against local storage. Entries that fail are queued in filesDl and fetched one
 * at a time through tHttp2. Each fetched file is checked again, and every .mkh file is registered
 * as a pack. Dialog listeners run between ticks and change phase and result, which tick picks up
 * on its next call; the caller keeps calling tick until it returns false, then reads getResult.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.torbevia.download.download_homePage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

// ファイル取得
public class TDownloadFiles2 {

	/**
	 * Steps of tick in the order a normal run visits them: Start, GetList, GetListWait,
	 * FileCheckMkh, then FileDownload, FileDownloadWait, FileCheck and FileCheckMD5Wait once per
	 * queued entry, and finally End.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseStart = 1;
	private static final int PhaseGetList = 3;
	private static final int PhaseGetListWait = 4;
	private static final int PhaseFileCheckMkh = 5;
	private static final int PhaseFileCheckMkp = 6;
	private static final int PhaseFileCheckOther = 7;
	private static final int PhaseFileDownload = 8;
	private static final int PhaseFileDownloadWait = 9;
	private static final int PhaseFileCheck = 10;
	private static final int PhaseFileCheckMD5Wait = 11;
	private static final int PhaseEnd = 21;

	/**
	 * Entered from the progress dialog's cancel listener after any running tHttp2 fetch has been
	 * cancelled.
	 */
	private static final int PhaseCancel = 20;

	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;

	/**
	 * No case in tick matches this value, so tick returns true and changes nothing until a dialog
	 * listener sets a new phase.
	 */
	private static final int PhaseDialogWait = 99;

	private static final String ListFileName = "list.txt";

	private static final String Message0 = "运行状况 ";
	private static final String Message1 = "文件检查中";
	private static final String Message2 = "\n连接中... ";
	private static final String Message3 = "\n文件检查中... ";

	/**
	 * Every use casts this to Avg, so the constructor must receive an Avg instance or the first
	 * cast throws ClassCastException.
	 */
	private Context context;
	private int phase;
	/**
	 * Phase that the retry button of showErrorDialog2 and showErrorDialog3 returns to;
	 * retryDownload sets it to PhaseFileDownload before showing either dialog.
	 */
	private int retryPhase;
	/**
	 * Starts at ResultNoError as the int field default; paths only ever set ResultCancel here, and
	 * start does not reset it.
	 */
	private int result;
	public static final int ResultNoError = 0;
	public static final int ResultCancel = 1;

	/**
	 * Counts failures of the current filesDl entry; it is cleared when an entry passes
	 * PhaseFileCheckMD5Wait.
	 */
	private int retry;

	private boolean checkUpdate;

	private ProgressDialog progressDialog;

	/**
	 * Entries have the form path,name,size: path is relative to storagePath, name is the basename
	 * given to checkVersion and tHttp2, and size is a decimal byte count read with
	 * Integer.parseInt, so a missing or non-numeric third field throws.
	 */
	private List<String> files;
	/**
	 * Entries copied unchanged from files that need fetching, filled during the check phase and
	 * walked by filesCounter in PhaseFileDownload.
	 */
	private List<String> filesDl;

	private int listCounter;

	/**
	 * Index into files during the check phase and into filesDl during download; every change
	 * between those phases resets it to 0 first.
	 */
	private int filesCounter;

	private int counter;

	private Task task;

	/**
	 * Holds the fields of the entry split most recently. PhaseFileDownload sets it and the wait,
	 * check and pack phases read it, so no other split may run between them.
	 */
	private String[] array;


	public TDownloadFiles2(Context context) {
		this.context = context;
	}

	public int getReturnPhase() {
		return 0;
	}

	/**
	 * filePath is appended to storagePath by plain concatenation; File.length returns 0 for a
	 * missing file, which the checks treat as too small.
	 */
	private long checkSize(String filePath) {
		File f = new File(((Avg)context).tstorage.storagePath + filePath);

		return f.length();
	}


	/**
	 * Resolves both paths with getCanonicalFile and walks up the target's parents, so a true
	 * result needs the base to be a strict ancestor. With base /s and filePath a/b.mkh the parents
	 * are /s/a, then /s, giving true. A path that resolves through .. to somewhere outside /s, or
	 * to /s itself, gives false, as does any IOException.
	 */
	private boolean isInStorage(String filePath) {
		try {
			String storagePath = ((Avg)context).tstorage.storagePath;
			File base = new File(storagePath).getCanonicalFile();
			File target = new File(storagePath + filePath).getCanonicalFile();
			for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
				if (parent.equals(base))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only basenames of the form a.b.mkh are compared. For "abc.001.mkh" the stored version of
	 * "abc.mkh" must equal "001". A name with fewer than three dot-separated parts, or any other
	 * third part, always passes.
	 */
	private boolean checkVersion(String filePath) {
		boolean ret = true;
		int separator = filePath.lastIndexOf('/');
		if (0 <= separator)
			filePath = filePath.substring(separator + 1);
		// Parts past the third are ignored, so b.002.mkh.x is compared the same way as b.002.mkh.
		String[] array = filePath.split("\\.");
		String extension = "";
		if (3 <= array.length)
			extension += "." + array[2];
		if (extension.equals(".mkh")) {
			String version = "";
			version = ((Avg)context).tstorage.getVersionPack2(array[0] + "." + array[2]);
			ret = array[1].equals(version);
		}

		return ret;
	}

	/**
	 * Clearing the field lets the next showProgress build a new dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Adds one step per checked entry in PhaseFileCheckMkh, against a max of files.size().
	 */
	public void incProgress() {
		if (progressDialog != null)
			progressDialog.incrementProgressBy(1);
	}

	public void initialize(boolean checkUpdate2, boolean checkAll2, int phase2) {
	}

	/**
	 * True from start until tick has handled PhaseEnd, including while a dialog waits.
	 */
	public boolean isBusy() {
		return (phase != PhaseNone);
	}

	public void setProgress(int progress) {
		if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	/**
	 * A max of 0 becomes 1 so the bar always has a range; each call also restarts progress at 0.
	 */
	public void setProgressMax(int max) {
		if (progressDialog != null) {
			if (max == 0)
				max = 1;
			progressDialog.setMax(max);
			progressDialog.setProgress(0);
		}
	}

	public void setProgressMessage(String message) {
		if (progressDialog != null)
			progressDialog.setMessage(message);
	}

	/**
	 * Does not touch files, so the list must already have been set by the two-argument form before
	 * PhaseGetListWait reads it.
	 */
	public void start(boolean update) {
		checkUpdate = update;
		phase = PhaseStart;
	}

	/**
	 * The list is kept by reference and read across many ticks, so it must not change until isBusy
	 * turns false.
	 */
	public void start(boolean update, List<String> files) {
		checkUpdate = update;
		phase = PhaseStart;
		this.files = files;
	}

	/**
	 * Does one step and returns false only when phase is PhaseNone. A caller looping until false
	 * therefore sees the PhaseEnd step return true once more.
	 */
	public boolean tick() {
		boolean res = true;

		switch (phase) {
		case PhaseNone:
			res = false;
			break;
		case PhaseStart:
			res = true;
			// Status 0 requests an order and stays in PhaseStart, so later ticks see the new
			// status. Status 1 shows the start dialog, 99 keeps waiting, and any other value shows
			// the info dialog.
			if (((Avg)context).commit.status == 0) {
				((Avg)context).commit.GetOrder();
			} else if(((Avg)context).commit.status == 1) {
				showStartDialog();
			} else if(((Avg)context).commit.status != 99) {
				showInfoDialog();
			}

			break;
		case PhaseGetList:
			((Avg)context).tstorage.putCache(null, null);
			phase = PhaseGetListWait;
			break;
		// Waits while tHttp is busy. Only a zero status creates filesDl, resets filesCounter, sizes
		// the bar to one step per entry of files and moves to PhaseFileCheckMkh; a status left by an
		// earlier tHttp request is cleared here, so the next tick goes on.
		case PhaseGetListWait:
			if (!((Avg)context).tHttp.isBusy()) {
				int status = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if (status == THttp.StatusNoError) {
					filesDl = new ArrayList<String>();
					filesCounter = 0;
					showProgress();
					setProgressMessage("下载文件中");
					setProgressMax(files.size());
					phase = PhaseFileCheckMkh;
				}
			}
			break;
		case PhaseFileCheckMkp:
			if (filesCounter >= files.size()) {
				retry = 0;
				filesCounter = 0;
				phase = PhaseFileCheckOther;
			} else {
				String file = files.get(filesCounter);

				array = file.split(",");
				int separator = array[0].lastIndexOf('.');
				if (0 <= separator && isInStorage(array[0]) && array[0].substring(separator).equals(".mkp")) {	// 文件扩展名

					long physicalSize = checkSize(array[0]);

					int packSize = 0;								// 期望的文件大小

					boolean status = false;

					packSize = Integer.parseInt(array[2]);			// 获得文件的期望大小

					if (physicalSize != packSize && physicalSize > packSize) {
						((Avg)context).tstorage.rm(array[0]);	// 删除超过期望大小的文件
						if (!status)
							filesDl.add(file);						// 记录需要下载的文件
						counter += 1;
						incProgress();
					}
					break;
				}
				filesCounter += 1;
			}
			break;
		// Despite the name, this checks every entry whose path has a dot and lies inside storage,
		// one entry per tick, and goes straight to PhaseFileDownload when the list is done.
		case PhaseFileCheckMkh:
			if (filesCounter >= files.size()) {
				filesCounter = 0;
				counter = 1;
				phase = PhaseFileDownload;
			} else {
				String file = files.get(filesCounter);

				array = file.split(",");
				int separator = array[0].lastIndexOf('.');
				// Entries with no dot in their path, or resolving outside storage, are skipped
				// with no progress step and no queueing.
				if (0 <= separator && isInStorage(array[0])) {
					long physicalSize = checkSize(array[0]);

					int packSize = 0;								// 期望的文件大小

					boolean status = false;
					boolean remove = false;
					boolean removeAgain = false;

					packSize = Integer.parseInt(array[2]);

					// Under 8 bytes, which includes a missing file, the file is deleted and queued
					// without a version check.
					if (physicalSize < 8) {							// 文件损坏时删除并重新下载
						remove = true;
						removeAgain = true;
					} else {
						// A version mismatch deletes and queues the file, and a size mismatch then
						// queues it too, deleting it only when it is larger. Example with size
						// field 1000 and a matching version: 1000 bytes skips the entry, 600
						// queues it and keeps the partial file, and 1200 deletes and queues it.
						if (checkVersion(array[1]))
							status = true;
						else {
							remove = true;
							removeAgain = true;
						}
						if (physicalSize != packSize) {
							status = false;
							if (physicalSize > packSize)				// 物理大小比期望大小大的情况，删除文件
								remove = true;
						}
					}

					String packName = array[0].substring(0, separator);
					if (remove)
						((Avg)context).tstorage.rm(array[0]);
					if (removeAgain)
						((Avg)context).tstorage.rm(array[0]);
					if (!status)
						filesDl.add(file);						// 记录需要下载的文件
					counter += 1;
					incProgress();
					filesCounter += 1;
				}
				else filesCounter += 1;
			}
			break;
		case PhaseFileCheckOther:
			if (filesCounter >= files.size()) {
				retry = 0;
				filesCounter = 0;
				phase = PhaseFileDownload;
			} else {
				String file = files.get(filesCounter);

				array = file.split(",");
				int separator = array[0].lastIndexOf('.');
				if (0 <= separator && isInStorage(array[0]) && !array[0].substring(separator).equals(".mkh") && !array[0].substring(separator).equals(".mkp")) {

					long physicalSize = checkSize(array[0]);

					int packSize = 0;							// 期望的文件大小

					boolean status = false;

					packSize = Integer.parseInt(array[2]);		// 获得文件的期望大小

					if (physicalSize != packSize) {
						if (physicalSize > packSize)
							((Avg)context).tstorage.rm(array[0]);	// 删除超过期望大小的文件
						if (!status)
							filesDl.add(file);						// 记录需要下载的文件
						counter += 1;
						incProgress();
					}
					break;
				}
				filesCounter += 1;
			}
			break;

		case PhaseFileDownload:							/// 下载更新的文件
			{
				// An empty filesDl ends the run at once and leaves result unchanged.
				if (filesCounter >= filesDl.size()) {
					phase = PhaseEnd;
					break;
				}
				LogUtil.log("PhaseFileDownload:" + filesCounter + "/" + filesDl.size());
				String data = filesDl.get(filesCounter);
				array = data.split(",");
				((Avg)context).tHttp2.execute(array[0], array[1]);
				showProgress();
				// This message counts from 0, while the one after a finished download shows
				// filesCounter+1, so the first of three entries reads 0/3 and then 1/3.
				String msg = "运行状态 " + (filesCounter) + "/" + filesDl.size() + "\n下载中... " + (((Avg)context).debugFlag ? array[1] : "");
				setProgressMessage(msg);
				// The bar is in KiB by integer division: a size of 5000 gives 4, and a size under
				// 1024 gives 0, which setProgressMax raises to 1.
				setProgressMax(Integer.parseInt(array[2]) / 1024);
				phase = PhaseFileDownloadWait;
			}
			break;
		case PhaseFileDownloadWait:
			{
				// Polled once per tick until tHttp2 finishes. The error status is cleared right
				// after reading, so it cannot carry over to the next fetch.
				if (((Avg)context).tHttp2.isBusy())
					break;
				int status = ((Avg)context).tHttp2.getErrorStatus();
				((Avg)context).tHttp2.clearErrorStatus();
				LogUtil.log("PhaseFileDownloadWait:status:" + status);

				if (status != THttp2.StatusNoError) {															// 发生错误的情况下，做3次重试
					// Status 2 picks the storage message and any other non-zero status picks
					// the connection message.
					retryDownload(status == THttp2.StatusIOError);
					break;
				}

				String msg = "运行状态" + (filesCounter+1) + "/" + filesDl.size() + "\n正在下载... " + (((Avg)context).debugFlag ? array[1] : "");
				setProgressMessage(msg);
				phase = PhaseFileCheck;
			}
			break;
		case PhaseFileCheck:							// 文件下载完成后的文件确认
			{
				long physicalSize = checkSize(array[0]);

				int packSize = 0;

				boolean status = false;

				packSize = Integer.parseInt(array[2]);

				Log.v("文件尺寸", "本地:" + String.valueOf(physicalSize) + "期望:" + String.valueOf(packSize));
				// Only an exact size match goes on to the version check. A larger file is deleted,
				// a smaller one is kept, and the same entry is downloaded again, three times at
				// most before the connection dialog.
				if (physicalSize == packSize) {
					LogUtil.log("size ok");
					if (checkVersion(array[1]))
						status = true;
					// A downloaded file with the right size but the wrong version is deleted and
					// ends the run through showErrorDialog, with no retry.
					if(!status) {
						LogUtil.log("version ng");
						((Avg)context).tstorage.rm(array[0]);
						showErrorDialog();
						result = ResultCancel;
						break;
					}
					else {
						LogUtil.log("version ok");
						phase = PhaseFileCheckMD5Wait;
						break;
					}
				} else {
					LogUtil.log("size ng");
					if (physicalSize > packSize)
						((Avg)context).tstorage.rm(array[0]);
					retryDownload(false);
					break;
				}
			}
		case PhaseFileCheckMD5Wait:
			{
				// Only .mkh entries register a pack, named by their path without the extension, so
				// data/b.mkh becomes data/b. An index of 0, meaning a name that is only an
				// extension, is skipped.
				int index = array[0].lastIndexOf('.');
				if (0 < index) {
					if (array[0].substring(index).equals(".mkh")) {
						((Avg)context).tstorage.initializePack(((Avg)context).tstorage.newPack(), array[0].substring(0, index));
						LogUtil.log("initializePack:" + array[0].substring(0, index));
					}
				}
			}
			// Moves on to the next queued entry with a fresh retry budget.
			filesCounter++;
			retry = 0;
			phase = PhaseFileDownload;
			break;
		case PhaseCancel:
			{
				// result is already ResultCancel from the progress dialog's cancel listener, so
				// confirming or dismissing this dialog only moves to PhaseEnd.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				alertDialogBuilder.setMessage("下载过程被中断");
				alertDialogBuilder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								phase = PhaseEnd;
							}
						});
				alertDialogBuilder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								phase = PhaseEnd;
							}
						});
				alertDialogBuilder.setCancelable(true);
				AlertDialog dialog = alertDialogBuilder.create();
				dialog.show();
				phase = PhaseDialogWait;
			}
			break;
		case PhaseEnd:
			// Closes the progress dialog that the check and download phases left open before going
			// idle.
			hideProgress();
			phase = PhaseNone;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * Meaningful once isBusy is false. ResultCancel marks a dialog cancel, an abandoned retry or a
	 * version failure.
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Hashes the whole file in 4096-byte reads and compares the lowercase hex form
	 * case-sensitively. %02x writes each byte as two digits even when it is negative, so a 16-byte
	 * MD5 gives 32 characters. An exception leaves digestString at its initial value for the
	 * comparison.
	 */
	private boolean checkMD5(String fileName, String md5) {
		String digestString = "";

		try {
			FileInputStream	fs= new FileInputStream(((Avg)context).tstorage.storagePath + fileName);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[4096];
			int readSize = 0;

			while(true) {
				readSize = fs.read(bytes, 0, bytes.length);
				if(readSize <= 0)
					break;
				digest.update(bytes, 0, readSize);
			}

			fs.close();
			bytes = digest.digest();
			StringBuilder building = new StringBuilder();
			for(int i = 0; i < bytes.length; ++i) {
				building.append(String.format("%02x", bytes[i]));
			}
			digestString = building.toString();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return digestString.equals(md5);
	}

	/**
	 * Both the button and a dismiss move to PhaseEnd. result is left to the caller, which sets
	 * ResultCancel after this returns.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);								// 创建AlertDialog构建器对象
		alertDialogBuilder.setMessage("连接失败");			// 设置消息
		alertDialogBuilder.setPositiveButton("确定",		// 设置Positive(积极)按钮
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
				{
					phase = PhaseEnd;
				}
		});
		alertDialogBuilder.setOnCancelListener(				// 设置取消监听
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						phase = PhaseEnd;
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog dialog = alertDialogBuilder.create();		// 创建AlertDialog并显示
		dialog.show();
		phase = PhaseDialogWait;
	}

	/**
	 * retry counts consecutive failures. The first three go back to PhaseFileDownload for the same
	 * entry, so one entry gets up to four attempts before a dialog. retry is cleared first, so
	 * choosing retry in the dialog grants four more. Both dialogs resume at retryPhase with
	 * filesCounter unchanged.
	 */
	private void retryDownload(boolean storageError) {
		retry++;
		if (retry <= 3)																			// 3次重试
			phase = PhaseFileDownload;
		else {																					// 重试3次不成功时：显示错误提示
			retry = 0;
			retryPhase = PhaseFileDownload;
			if(storageError)																	// 存储访问失败
				showErrorDialog3();
			else
				showErrorDialog2();
		}
	}

	/**
	 * End and dismiss both set ResultCancel before PhaseEnd, so an abandoned download reports a
	 * cancel.
	 */
	private void showErrorDialog2() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);								// 创建AlertDialog构建器对象
		alertDialogBuilder.setMessage("连接失败");		// 设置消息
		alertDialogBuilder.setPositiveButton("重试",	// 设置Positive(积极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phase = retryPhase;
					}
				});
		alertDialogBuilder.setNegativeButton("结束",	// 设置Negative(消极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		// 更新状态
						result = ResultCancel;
						phase = PhaseEnd;											// 下一步，结束状态
					}
				});
		alertDialogBuilder.setOnCancelListener(			// 设置取消监听
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result = ResultCancel;
						phase = PhaseEnd;
					}
				});
		alertDialogBuilder.setCancelable(true);			// 设置可取消
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();									// 显示对话框
		phase = PhaseDialogWait;						// 设置阶段
	}

	/**
	 * Offers the same choices as showErrorDialog2 with a different message; it is chosen when the
	 * last failure was THttp2.StatusIOError.
	 */
	private void showErrorDialog3() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);								// 创建AlertDialog构建器对象
		alertDialogBuilder.setMessage("SD访问失败\n请确认是否有足够空间");		// 设置消息
		alertDialogBuilder.setPositiveButton("重试",	// 设置Positive(积极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phase = retryPhase;
					}
				});
		alertDialogBuilder.setNegativeButton("结束",	// 设置Negative(消极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		// 更新状态
						result = ResultCancel;
						phase = PhaseEnd;											// 下一步，结束状态
					}
				});
		alertDialogBuilder.setOnCancelListener(			// 设置取消监听
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result = ResultCancel;
						phase = PhaseEnd;
					}
				});
		alertDialogBuilder.setCancelable(true);			// 设置可取消
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();									// 显示对话框
		phase = PhaseDialogWait;						// 设置阶段
	}

	/**
	 * The read button opens download_homePage and ends without setting result, so getResult keeps
	 * its earlier value. Cancel and dismiss set ResultCancel.
	 */
	private void showInfoDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);								// 创建AlertDialog构建器对象
		String message = "游戏文件缺失,需要将文件复制到SD卡上.\n单击确定,阅读下载说明\n单击取消,则关闭游戏.";
		alertDialogBuilder.setMessage(message);													// 设置消息
		alertDialogBuilder.setPositiveButton("阅读",		// 设置Positive(积极)按钮
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
				{
						Intent openurl = new Intent(context, download_homePage.class);
						((Avg)context).startActivity(openurl);
						phase = PhaseEnd;
				}
		});
		alertDialogBuilder.setNegativeButton("取消",		// 设置Negative(消极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		// 更新状态
						result = ResultCancel;
						phase = PhaseEnd;											// 下一步，结束状态
					}
				});
		alertDialogBuilder.setOnCancelListener(			// 设置取消监听
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result = ResultCancel;
						phase = PhaseEnd;
					}
				});
		alertDialogBuilder.setCancelable(true);			// 设置可取消
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();									// 显示对话框
		phase = PhaseDialogWait;						// 设置阶段
	}

	/**
	 * Builds the dialog once and reuses it until hideProgress. The field is assigned before
	 * setProgressMessage and setProgressMax are called because both do nothing while it is null.
	 * Cancelling the dialog stops an active tHttp2 fetch and task, if task is set, then routes
	 * through PhaseCancel.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressMessage("\n");
			setProgressMax(0);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {			// 回调进度条取消操作
					if (((Avg)context).tHttp2.isBusy())					// 如果HTTP下载正在进行
						((Avg)context).tHttp2.cancel();					// 取消HTTP下载
					if (task != null)									// 如果任务实例不为空,取消任务
						task.cancel(true);
					result = ResultCancel;
					phase = PhaseCancel;								// 进入取消阶段
				}
			});
			progressDialog.show();
		}
	}

	/**
	 * Only the download button leads on, to PhaseGetList. checkUpdate picks between two messages,
	 * and both get the same closing line.
	 */
	private void showStartDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);									// 创建AlertDialog构建器对象
		String message = "";

		if(checkUpdate)
			message = "是否升级的确认信息";
		else
			message = "游戏文件缺失,需要将文件复制到SD卡上.\n单击确定,从网络中下载\n单击取消,则关闭游戏.";
		alertDialogBuilder.setMessage(message + "\n建议WIFI连接时进行下载.");														// 设置消息
		alertDialogBuilder.setPositiveButton("下载",		// 设置Positive(积极)按钮
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{
						phase = PhaseGetList;
					}
				});
		alertDialogBuilder.setNegativeButton("取消",		// 设置Negative(消极)按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		// 更新状态
						result = ResultCancel;
						phase = PhaseEnd;											// 下一步，结束状态
					}
				});
		alertDialogBuilder.setOnCancelListener(			// 设置取消监听
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result = ResultCancel;
						phase = PhaseEnd;
					}
				});
		alertDialogBuilder.setCancelable(true);			// 设置可取消
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();									// 显示对话框
		phase = PhaseDialogWait;						// 设置阶段
	}

	/**
	 * Computes an MD5 of a stored file off the UI thread and reports the KiB read to the outer
	 * progress bar. params[0] is a path relative to storagePath and params[1] is the expected
	 * lowercase hex digest. The outcome is stored in result through onPostExecute.
	 */
	class Task extends AsyncTask<String, Void, Boolean> {

		/**
		 * Shadows the outer context; the cast to Avg in doInBackground uses this one.
		 */
		private Context context;
		private boolean result;
		private String filename;

		public Task(Context context) {
			this.context = context;
		}

		private String getFilename() {
			return filename;
		}

		private boolean getResult() {
			return result;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			filename = params[0];

			String md5 = params[1];

			LogUtil.log("Check MD5 start:" + filename);
			String absolutePath = ((Avg)context).tstorage.storagePath
					+ filename;
			File f = new File(absolutePath);
			setProgressMax((int) (f.length() / 1024));

			MessageDigest digest = null;
			try {
				long readSizeTotal = 0;
				FileInputStream	fs= new FileInputStream(absolutePath);
				digest = MessageDigest.getInstance("MD5");
				byte[] bytes = new byte[4096];
				int readSize = 0;

				// Only a negative read ends the loop, so a zero-length read repeats. Cancellation
				// also stops it, and the digest then covers only the bytes read so far. A
				// 10240-byte file gives a max of 10 and progress of 4, 8, then 10 after three
				// reads.
				while(true) {
					readSize = fs.read(bytes, 0, bytes.length);
					if(readSize < 0)
						break;
					if (isCancelled())
						break;
					digest.update(bytes, 0, readSize);
					readSizeTotal += readSize;
					setProgress((int) (readSizeTotal / 1024));
				}

				fs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] hash = digest.digest();
			StringBuilder building = new StringBuilder();
			for(int i = 0; i < hash.length; ++i) {
				building.append(String.format("%02x", hash[i]));
			}
			String digestString = building.toString();
			LogUtil.log(digestString);
			return digestString.equals(md5);
		}

		@Override
		protected void onCancelled() {
			LogUtil.log("Check MD5 Cancelled");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LogUtil.log("Check MD5 end:" + result);
			this.result = result;
		}

		@Override
		protected void onPreExecute() {
			// result stays false unless onPostExecute runs; a cancelled AsyncTask calls
			// onCancelled instead, so a cancel reads as a mismatch.
			this.result = false;
		}
	}

	class Task2 extends AsyncTask<String, Void, Void> {

		private Context context;
		private RandomAccessFile stream = null;
		private int max = 0;
		private int count = 0;

		public Task2(Context context) {
			this.context = context;
		}

		private int getMax() {
			return max;
		}

		private int getSize() {
			return count;
		}

		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}

		@Override
		protected void onPostExecute(Void result) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
			return;
		}

		@Override
		protected void onPreExecute() {
		}
	}

}

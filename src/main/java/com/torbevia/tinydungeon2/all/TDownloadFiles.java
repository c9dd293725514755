/*
 * Runs a download-and-update flow for game data as a state machine that the caller advances by
 * calling tick repeatedly after start. The file names come from the xml_downloadfiles2 resource,
 * and each one is checked against the context's tstorage. Files are fetched through the context's
 * tHttp, and .mkh packs are then built by a background PackInitTask. A second stage uses
 * PackListTask to find pack entries not yet imported and fetches each one. The phase field is
 * shared state: tick reads it, while dialog button listeners and AsyncTask callbacks overwrite it
 * to pick the next step. A phase of -1 makes tick idle while a dialog waits for the user.
 */
package com.torbevia.tinydungeon2.all;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TDownloadFiles {
	/**
	 * Values reported by getResult; ResultCancel is set by every cancel button, by the progress
	 * dialog's cancel and by the storage-error dialog.
	 */
	public static final int ResultNoError = 0;
	public static final int ResultCancel = 1;

	/**
	 * Phase values select the case run by tick; gaps in the numbering fall through to no case or
	 * to an empty one.
	 */
	private static final int PhaseInitialize = 10;

	/**
	 * Progress modes choose which message layout setProgress builds for the shared spinner dialog.
	 */
	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;

	//bootClass
	private static final int PhaseGetVersionList = 11;
	private static final int PhaseGetVersionListWait = 12;
	private static final int PhaseListStart = 13;
	private static final int PhaseListGet = 14;
	private static final int PhaseListWait = 15;
	private static final int PhaseListEnd = 16;
	private static final int PhaseInitializePack = 17;
	private static final int PhaseNoSspaceLeftOnDevice = 18;
	//FileListClass
	private static final int PhaseFileStart = 19;
	private static final int PhaseFileMessage = 20;
	private static final int PhaseFileList = 21;
	private static final int PhaseFileListWait = 22;
	private static final int PhaseFileGet = 23;
	private static final int PhaseFileWait = 24;
	private static final int PhaseFileEnd = 25;

	private static final int PhaseCancel = 30;
	private static final int PhaseEnd = 31;

	/**
	 * Server list of name/version lines; it is requested by name and then read back from the text
	 * cache under the same name.
	 */
	private static final String ListFileName = "list.txt";

	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * Current state for tick; -1 means waiting on a dialog or finished, and listeners or task
	 * callbacks set the next value.
	 */
	private int phase;
	private int progressMode;
	/**
	 * Held only for the caller through getReturnPhase; the flow itself never reads it.
	 */
	private int returnphase;
	private int result;
	private boolean checkUpdate;	//アップデートを確認する
	private boolean checkAll; //キャッシュPACKいがいのファイルもチェックする

	/**
	 * Names to fetch, first filled from the XML resource and pruned of up-to-date packs; the file
	 * stage replaces it with the stored pack keys.
	 */
	private List<String> list;
	/**
	 * Display lines such as "abc 01.00 → 01.02" built while comparing pack versions.
	 */
	private List<String> list2;
	/**
	 * Index into list for both the download loop and the per-pack file loop; setProgress shows it
	 * one-based.
	 */
	private int listCounter;
	private THttps tHttps;

	/**
	 * Entries still to fetch for the current pack, each as "packName/fileName"; PackListTask fills
	 * it and filesCounter indexes it.
	 */
	private List<String> files;
	/**
	 * Version of the cached pack being updated, sent with every file request for that pack.
	 */
	private String version;
	private int filesCounter;

	public TDownloadFiles(Context context){
		LogUtil.log("TDownloadFiles");

		this.context = context;
	}

	public void initialize(boolean checkUpdate2,boolean checkAll2,int phase2){
	}
	/**
	 * Must run before tick, because it creates the lists that PhaseInitialize fills and resets
	 * phase to PhaseInitialize.
	 */
	public void start(int returnphase2){
		checkUpdate = false;
		checkAll = false;
		phase = PhaseInitialize;
		returnphase = returnphase2;
		list = new ArrayList<String>();
		list2 = new ArrayList<String>();
	}

	public int getResult(){
		return result;
	}
	public int getReturnPhase(){
		return returnphase;
	}

	/**
	 * Returns false only when phase is -1, that is while a dialog waits for input or after
	 * PhaseEnd.
	 */
	public boolean isBusy(){
		return phase == -1? false : true;
	}

	/**
	 * Rebuilds the dialog text for the current progressMode, with progress as a percentage drawn
	 * as a ten-cell bar.
	 */
	public void setProgress(int progress){
		if(progressDialog != null){
			String message = "";
			// Rounds to the nearest tenth and caps the result at 10 filled cells; for example,
			// progress 74 gives (74 + 5) / 10 = 7 filled cells and 3 empty ones.
			int temp = (progress + 5) / 10;
			if(temp >= 10)temp = 10;
			if(progressMode == ProgressVersionList){
				message = "通信中...";
			}else if(progressMode == ProgressListGet){
				message = "通信中...  " + (listCounter + 1) + "/" + list.size() + "\n\n\n" +
					"　　　　　　　　　　";
			}else if(progressMode == ProgressInitializePack){
				message = "データ生成中...  " + (listCounter + 1) + "/" + list.size() + "\n\n" +
					"データ生成中...\n" +
					"■■■■■■■■■■".substring(0,temp) +
					"□□□□□□□□□□".substring(temp);
			}else if(progressMode == ProgressFileMessage){
				message += "アップデート...  " + (listCounter + 1) + "/" + list.size() + "\n\n";
				if(packListTask != null){
					int max = packListTask.getMax();
					if(max > 0){
						int size = packListTask.getSize();
						// Percentage of pack headers scanned, rounded to cells; for example, size
						// 30 of max 200 gives 15 percent, which becomes (15 + 5) / 10 = 2 cells.
						int temp2 = (((100 * size) / max) + 5) / 10;
						if(temp2 >= 10)temp2 = 10;
						message += "データチェック中...\n" +
							"■■■■■■■■■■".substring(0,temp2) +
							"□□□□□□□□□□".substring(temp2) + " " + (size + 1) + "/" + max;
					}
				}
			}else if(progressMode == ProgressFileGet){
				message += "アップデート...  " + (listCounter + 1) + "/" + list.size() + "\n\n";
				message += "通信中...\n" +
					"■■■■■■■■■■".substring(0,temp) +
					"□□□□□□□□□□".substring(temp) + " " + (filesCounter + 1) + "/" + files.size();
			}
			progressDialog.setMessage(message);
		}
	}
	/**
	 * Creates the dialog only once; later calls just switch progressMode, and the next setProgress
	 * call rewrites the same dialog.
	 */
	private void showProgress(int mode){
		progressMode = mode;
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setProgress(0);
			progressDialog.setCancelable(true);
			// Cancelling stops the running transfer and any background task, then routes tick to
			// PhaseCancel with ResultCancel.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					//通信の強制キャンセル
					if(((Avg)context).tHttp.isBusy()){
						((Avg)context).tHttp.cancel(false);
					}
					if(packInitTask != null){
						packInitTask.cancel(true);
					}
					if(packListTask != null){
						packListTask.cancel(true);
					}
					result = ResultCancel;
					phase = PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}
	/**
	 * Clears the reference so that the next showProgress call builds a fresh dialog.
	 */
	private void hideProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Advances the state machine by one step and returns false once the flow has nothing more to
	 * do. While phase is -1, no case matches and it returns true.
	 */
	public boolean tick(){
		boolean res = true;

		switch(phase){
		// Phase 0 is not set anywhere in this class; reaching it ends the loop at once.
		case 0:
			res = false;
			break;
		case PhaseInitialize:
			//リストを見て、必要なパックが全部なければ必要なファイルをすべてDLする
			XmlResourceParser parser = context.getResources().getXml(R.xml.xml_downloadfiles2);
			try {
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if(parser.getEventType() == XmlPullParser.START_TAG){
						if(parser.getName().equals("file")){
							try {
								list.add(parser.nextText());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						parser.next();
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
				// Each branch that shows the start dialog sets phase to -1, so nothing else
				// happens until the user picks a button.
				if(checkUpdate){
					showStartDialog();
					listCounter = -1;
					res = true;
				}else{
					// The start dialog appears if checkFile returns false for any listed name. When
					// all are in storage, tick returns false and nothing is downloaded.
					boolean missing = false;
					for(int i = 0;i < list.size();i++){
						if(!((Avg)context).tstorage.checkFile(list.get(i))){
							missing = true;
							break;
						}
					}
					if(missing){
						showStartDialog();
						listCounter = -1;
					}else{
						res = false;
						hideProgress();
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			break;
		// Fetches the server version list into the cache under ListFileName, then polls for it in
		// the next phase.
		case PhaseGetVersionList:
			//バージョンリストを要求
			showProgress(ProgressVersionList);
			((Avg)context).tstorage.putCache(null,null);
			((Avg)context).tHttp.executeCgi(ListFileName,"list","",false);
			phase = PhaseGetVersionListWait;
			break;
		case PhaseGetVersionListWait:
			//リスト取得中
			if(!((Avg)context).tHttp.isBusy()){
				// Reads the status and then clears it, so a later phase does not see a stale
				// error.
				int errorStatus = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if(errorStatus == THttp.StatusNoError){
					List<String> versionList = ((Avg)context).tstorage.loadTextCache(ListFileName);
					if(versionList != null){
						//すでにあるファイルのリストを作る
						for(int i = 0;i < list.size();i++){
							String fileName = list.get(i);
							int indexpoint = fileName.lastIndexOf('.');
							if(fileName.substring(indexpoint).equals(".mkh")){
								// The pack name is the part before the first dot, e.g. "abc" from
								// "abc.mkh". Versions are at least four characters and are shown
								// as two-plus-two digits, so "0102" becomes "01.02".
								String packName = fileName.substring(0,fileName.indexOf('.'));
								String packVersion = ((Avg)context).tstorage.getVersionPack(packName);
								if(packVersion != null){
									for(int j = 0;j < versionList.size();j++){
										String[] entry = versionList.get(j).split("/");
										if(entry[0].equals(packName)){
											String newVersion = "";
											if(!entry[1].equals(packVersion)){
												// An arrow is added only when the server version
												// differs from the installed one.
												newVersion = " → " + entry[1].substring(0,2) + "." + entry[1].substring(2,4);
											}
											list2.add(packName + " " + packVersion.substring(0,2) + "." + packVersion.substring(2,4) + newVersion);
										}
										// Only a pack of the same name and version needs no
										// download: it leaves the list, and the scan goes on at the
										// entry that takes its place.
										if(entry[0].equals(packName) && entry[1].equals(packVersion)){
											list.remove(i--);
											break;
										}
									}
								}
							}
						}
						//確認ダイアログを出力
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// With nothing left in list, only a confirm button is shown, and it ends
						// the flow as a cancel.
						String message = "";
						if(list.size() > 0){
							message += "アップデートをしますか\n";
						}else{
							message += "アップデートの必要はありません\n";
						}
						builder.setMessage(message);
						if(list.size() > 0){
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									phase = PhaseListStart;
								}
							};
							builder.setPositiveButton("実行",listener);
							listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result = ResultCancel;
									phase = PhaseEnd;
								}
							};
							builder.setNegativeButton("取消",listener);
						}else{
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result = ResultCancel;
									phase = PhaseEnd;
								}
							};
							builder.setPositiveButton("確認",listener);
						}
						DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								result = ResultCancel;
								phase = PhaseEnd;
							}
						};
						builder.setOnCancelListener(listener2);
						builder.setCancelable(true);
						builder.create().show();
						// Parks the machine until a dialog listener sets PhaseListStart or
						// PhaseEnd.
						phase = -1;
					}else{
						showErrorDialog();
					}
				}else{
					// The list request failed: the error dialog leads on to PhaseEnd.
					showErrorDialog();
				}
			}
			break;
		case PhaseListStart:
			listCounter = 0;
			phase = PhaseListGet;
			break;
		case PhaseListGet:
			//必須ファイルを要求。mkhはcgi経由で取得する。
			{
			String listName = list.get(listCounter);
			showProgress(ProgressListGet);
			// Only .mkh packs go through the CGI call; other files use a plain request, and both
			// pass "direct".
			if(listName.substring(listName.length() - 4).equals(".mkh")){
				((Avg)context).tHttp.executeCgi(listName,null,"direct",false);
			}else{
				((Avg)context).tHttp.execute(listName,"direct");
			}
			setProgress(0);
			phase = PhaseListWait;
			break;
			}
		case PhaseListWait:
			// Success is judged by whether the file now exists in storage, not by the HTTP status;
			// that status is read only to choose between the storage error and the retry dialog.
			if(!((Avg)context).tHttp.isBusy()){
				String listName = list.get(listCounter);
				if(((Avg)context).tstorage.checkFile(listName) == false){
					if(((Avg)context).tHttp.getErrorStatus() == THttp.StatusIOError){
						//空きがないのでエラーダイアログ出して、終了へ
						showErrorDialog3();
					}else{
						//通信に失敗したのでメッセージを出して停止かリトライか
						showErrorDialog2();
					}
				}else{
					//PACKの設定だったら、ここでunpackする
					int indexpoint = listName.lastIndexOf('.');
					// A downloaded pack is built in the background from its name without the last
					// extension, e.g. "abc" from "abc.mkh"; PackInitTask.onPostExecute chooses the
					// next phase.
					if(listName.substring(indexpoint).equals(".mkh")){
						showProgress(ProgressInitializePack);
						packInitTask = new PackInitTask(context);
						packInitTask.execute(listName.substring(0,listName.lastIndexOf('.')));
						phase = PhaseInitializePack;
					}else{
						//終了
						phase = PhaseListEnd;
					}
				}
			}
			break;
		case PhaseListEnd:
			//終了
			packInitTask = null;
			// Moves to the next listed file. After the last one, the flow goes to the pack-file
			// stage only when checkAll is set, and otherwise ends.
			listCounter++;
			if(listCounter < list.size()){
				phase = PhaseListGet;
			}else if(checkAll){
				phase = PhaseFileStart;
			}else{
				phase = PhaseEnd;
			}
			break;
		// Only refreshes the bar on each tick; the phase changes when PackInitTask finishes.
		case PhaseInitializePack:
			//PACK初期化の進捗を表示
			{
				int size = packInitTask.getSize();
				int max = packInitTask.getMax();
				int temp = 0;
				if(max != 0){
					// Counts progress as the share of max no longer reported by getSize. The long
					// cast keeps 100 * (max - size) from overflowing int for large packs. For
					// example, max 2000 and size 500 give 75.
					temp = (int)((100 * (long)(max - size)) / max);
				}
				setProgress(temp);
			}
			break;
		case PhaseNoSspaceLeftOnDevice:
			//空きがないのでエラーダイアログ出して、終了へ
			showErrorDialog3();
			break;
		case PhaseFileStart:
			//ファイルアップデート開始。既存のPACKをすべてListGetする。
			//すべてのPACKのアップデートファイルがあるかをチェック。
			list = ((Avg)context).tstorage.getKeysPack();
			listCounter = 0;
			phase = PhaseFileList;
			break;
		case PhaseFileMessage:
			res = true;
			break;
		case PhaseFileList:
			//PACKのファイルリストを取得
			{
				String listName = list.get(listCounter);
				{
					//キャッシュのバージョン
					version = ((Avg)context).tstorage.getPack(listName).getVersion();
				}

				// The task fills files and resets filesCounter, then its onPostExecute picks
				// PhaseFileGet or PhaseFileEnd.
				packListTask = new PackListTask(context);
				packListTask.execute(listName);
				showProgress(ProgressFileMessage);
				phase = PhaseFileListWait;
			}
			break;
		case PhaseFileListWait:
			//リスト取得してファイルチェック中
			LogUtil.log("PhaseFileListWait");
			// Redraws the header-scan bar from packListTask's count while the task runs.
			setProgress(0);
			break;
		case PhaseFileGet:
			//接続してファイルの取得-解凍
			{
				// Requests one entry of the current pack with that pack's cached version; the
				// "pack" mode is passed to executeCgi.
				String filename = files.get(filesCounter);
				showProgress(ProgressFileGet);
				((Avg)context).tHttp.executeCgi(filename,version,"pack",false);
				setProgress(0);
				phase = PhaseFileWait;
			}
			break;
		case PhaseFileWait:
			//取得-解凍中
			if(!((Avg)context).tHttp.isBusy()){
				phase = PhaseFileEnd;
			}
			break;
		case PhaseFileEnd:
			// Inner loop over files, outer loop over packs. A pack with no files arrives here with
			// filesCounter 0, which becomes 1 and is not less than 0, so the flow goes straight to
			// the next pack.
			filesCounter++;
			if(filesCounter < files.size()){
				phase = PhaseFileGet;
			}else{
				listCounter ++;
				if(listCounter < list.size()){
					phase = PhaseFileList;
				}else{
					phase = PhaseEnd;
				}
			}
			break;
		// Phase values 26 to 29 do nothing and leave the phase as it is.
		case 26:
			break;
		case 27:
			break;
		case 28:
			break;
		case 29:
			break;
		// Shown after the progress dialog is cancelled; result is already ResultCancel, and either
		// answer leads to PhaseEnd.
		case PhaseCancel:
			{
				//中断ダイアログを出してメイン画面に戻る
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("処理を中断しました");
				DialogInterface.OnClickListener listener;
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						phase = PhaseEnd;
					}
				};
				builder.setPositiveButton("確認",listener);
				DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						phase = PhaseEnd;
					}
				};
				builder.setOnCancelListener(listener2);
				builder.setCancelable(true);
				builder.create().show();
				phase = -1;
			}
			break;
		case PhaseEnd:
			{
				packInitTask = null;
				hideProgress();
				((Avg)context).tHttp.clearErrorStatus();
				phase = -1;
				res = false;
				// The completion notice is only for an update check that finished without cancel
				// and without the pack-file stage; its listeners leave phase at -1.
				if(checkUpdate && !checkAll && this.result != ResultCancel){
					//アップデート終了のダイアログを出す
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("アップデートが終了しました");
					DialogInterface.OnClickListener listener;
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					builder.setPositiveButton("確認",listener);
					DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					};
					builder.setOnCancelListener(listener2);
					builder.setCancelable(true);
					builder.create().show();
				}
			}
			break;
		}
		return res;
	}
	/**
	 * Asks before any network work; accepting starts the version-list request, and declining or
	 * dismissing ends the flow with ResultCancel.
	 */
	private void showStartDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message = "";
		if(checkUpdate){
			message += "アップデートを確認します";
		}else{
			message += "ゲームを開始するのに必要なデータを\nサーバーからダウンロードします";
		}
		message += "\nこれにはしばらく時間がかかります";
		builder.setMessage(message);
		DialogInterface.OnClickListener listener;
		String cancelstr;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PhaseGetVersionList;
			}
		};
		builder.setPositiveButton("実行",listener);
		if(checkUpdate){
			cancelstr = "取消";
		}else{
			cancelstr = "\u7ed3\u675f";
		}
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setNegativeButton(cancelstr,listener);
		DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setOnCancelListener(listener2);
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}
	/**
	 * Leads to PhaseEnd without changing result.
	 */
	private void showErrorDialog(){
		//エラーダイアログを出してメイン画面に戻る
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PhaseEnd;
			}
		};
		builder.setPositiveButton("確認",listener);
		DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				phase = PhaseEnd;
			}
		};
		builder.setOnCancelListener(listener2);
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}
	/**
	 * Retry returns to PhaseListGet with the same listCounter, so only the failed file is
	 * requested again.
	 */
	private void showErrorDialog2(){
		//エラーダイアログを出してメイン画面に戻るか再度同じ動作をするか
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//サーバーに通信しなおし
				phase = PhaseListGet;
			}
		};
		builder.setPositiveButton("再実行",listener);
		String cancelstr;
		if(checkUpdate){
			cancelstr = "取消";
		}else{
			cancelstr = "終了";
		}
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setNegativeButton(cancelstr,listener);
		DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setOnCancelListener(listener2);
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}
	/**
	 * Storage failure ends the flow as a cancel with no retry; used when a download or a pack
	 * build reports no space.
	 */
	private void showErrorDialog3(){
		//エラーダイアログを出してメイン画面
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setPositiveButton("確認",listener);
		DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		};
		builder.setOnCancelListener(listener2);
		builder.setCancelable(true);
		builder.create().show();
		phase = -1;
	}

	private PackInitTask packInitTask;
	/**
	 * Builds one downloaded pack off the UI thread, while tick polls getSize and getMax to draw
	 * progress.
	 */
	class PackInitTask extends AsyncTask<String, Void, Integer>{
		private Context context;
		private TStorage.PackManager pack;

		public PackInitTask(Context context){
			this.context = context;
		}
		/**
		 * Both getters return 0 until doInBackground has created pack, which keeps the progress
		 * division in tick from running on a zero max.
		 */
		private int getMax(){
			if(pack != null){
				return ((Avg)context).tstorage.getProgressSizeMax(pack);
			}
			return 0;
		}
		private int getSize(){
			if(pack != null){
				return ((Avg)context).tstorage.getProgressSize(pack);
			}
			return 0;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... path) {
			LogUtil.log("TDownLoadFiles Task#doInBackground");
			//新しいPACKを確保して初期化する
			pack = ((Avg)context).tstorage.newPack();
			return ((Avg)context).tstorage.initializePack(pack,path[0]);
		}

		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task#onCancelled");
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtil.log("TDownLoadFiles Task#onPostExecute");
			// A return of -1 from initializePack means storage failed; any other value continues
			// the download loop. A cancelled task gets onCancelled instead, so this code does not
			// run.
			if(result == -1){
				phase = PhaseNoSspaceLeftOnDevice;
			}else{
				phase = PhaseListEnd;
			}
		}
	}
	private PackListTask packListTask;
	/**
	 * Scans a stored pack's header entries for ones not yet imported and collects their names into
	 * the outer files list.
	 */
	class PackListTask extends AsyncTask<String, Void, Void>{
		private Context context;
		private RandomAccessFile stream = null;
		private int max = 0;
		private int count = 0;

		public PackListTask(Context context){
			this.context = context;
		}
		private int getMax(){
			return max;
		}
		private int getSize(){
			return count;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... path) {
			LogUtil.log("TDownLoadFiles Task2#doInBackground");
			TStorage.PackManager pack = ((Avg)context).tstorage.getPack(path[0]);
			stream = pack.openPack();
			if(stream != null){
				max = pack.getCountHeader();
				files = new ArrayList<String>();
				// count doubles as the loop index and as the progress value read by getSize, and a
				// cancel stops the scan early.
				for(count = 0;count < max;count++){
					if(isCancelled())break;
					if(!pack.isImported(count)){
						String fn = pack.getFilename(count);
						if(fn != null){
							files.add(path[0] + "/" + fn);
						}
					}
				}
				// Resets the outer file index before the phase change, so PhaseFileGet starts at
				// the first collected entry.
				filesCounter = 0;
				try{
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					stream = null;
				}
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}
		@Override
		protected void onPostExecute(Void result) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
			// Skips the fetch loop when the scan found nothing to import.
			if(files.size() > 0){
				phase = PhaseFileGet;
			}else{
				phase = PhaseFileEnd;
			}
		}
	}
}

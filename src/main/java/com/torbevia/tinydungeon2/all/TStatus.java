/*
 * Phase numbers that are passed to setPhase to choose which tick handler runs next. They are
 * grouped roughly by tens: title 1 to 6, download 10, save and load 20, select, map and
 * authentication in the 30s, script in the 40s, waits, keys and messages from 50 to 60, staff roll
 * 64 and dialog 70.
 */
package com.torbevia.tinydungeon2.all;

/*************************************************************************************
*状態定数
*************************************************************************************/

//状態定数（クラス）
public class TStatus {

	//フィールド
	public static final int	PTitleStart = 1;									// 初期化待ち -> タイトル開始
	public static final int	PTitleReturn = 2;									// タイトルへ戻る
	public static final int	PTitleScreenModeReturn = 3;
	public static final int	PTitleSiteReturn = 4;
	public static final int	PTitleMemoryModeReturn = 5;
	public static final int	PTitleTick = 6;										// タイトルのＴＩＣＫ
	
	public static final int	PSelectTick = 30;									// セレクトのＴＩＣＫ
	public static final int PMapTick = 31;
	public static final int PMapEnd = 32;
	public static final int PGeneralMapTick = 33;
	public static final int PGeneralMapEnd = 34;
	public static final int PAuthenticationWait = 35;
	public static final int PAuthenticationFailWait = 36;
	
	public static final int	PDownloadFilesTick = 10;							// ファイルダウンロード開始		
	public static final int PSaveLoadTick = 20;									// セーブ・ロードへ
	
	public static final int	PScriptInitialStart = 40;							// スクリプト初期化待ちから開始
	public static final int	PScriptInitialStart1 = 41;							// スクリプト初期化待ちから開始1
	public static final int	PScriptLoadStart = 42;								// スクリプトをロードして開始
	public static final int	PScriptLoad = 43;									// スクリプトのロード
	public static final int	PScriptMemoryStart = 44;							// スクリプトをメモリから開始
	public static final int	PScriptStart = 45;									// スクリプト開始
	public static final int	PScriptTick = 46;									// スクリプトのＴＩＣＫ
	
	public static final int	PScriptWaitedToRead = 47;							// スクリプト読み込み待ち〜読み込み
	
	public static final int	PWaitStart = 50;									// ウェイトのスタート
	public static final int	PWaitTick = 51;										// ウェイトのＴＩＣＫ
	/**
	 * Same value as PWaitStart, so both names select one phase.
	 */
	public static final int	PWait = 50;											// ウェイトのスタート（新）
	public static final int	PWait2Tick = 52;									// ウェイトから再開
	
	public static final int	PKeyWaitStart = 53;							// キー入力待ち
	public static final int	PKeyWaitTick = 54;									// キー入力待ちTick
	public static final int	PSEWaitTick = 55;									// SE待ちTick
	public static final int	PVoiceWaitTick = 56;								// 音声待ちTick
	
	public static final int	PMessageRestart = 57;								// 再メッセージ出力待ち
	public static final int	PMessageTick = 58;									// メッセージ出力待ち
	public static final int PMessageWait = 59;									// メッセージ出力完了待ち
	public static final int PMessageWindowOffTick = 60;							// メッセージウインドウオフ待ち
	
	public static final int	PStaffRollTick = 64;								// スタッフロールのＴＩＣＫ
	/**
	 * Same value as PStaffRollTick, so a comparison against either name matches the staff-roll
	 * phase.
	 */
	public static final int	PWaitLast = 64;
	
	public static final int	PWaitedToDialog = 70;								// ダイアログ待ち
}

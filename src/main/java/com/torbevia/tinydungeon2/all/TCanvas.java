/*
 * Shared display constants: message advance modes and the ids of screen transitions. Ids from
 * WipeTtoB (9) onward are chained by +1 up to WipeShakeH2 (34), so inserting one renumbers every
 * id after it. Also holds a pixel density bucket taken from the canvas height, a bitmap scaler and
 * font choices.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class TCanvas {
	public static final int ModeOff					= 0;	// スキップなし、自動再生なし(タッチ待ち)
	public static final int ModeSkip				= 1;	// スキップモード、自動再生なし(指定タッチ待ち時間の短縮)
	public static final int ModeAuto				= 2;	// 自動再生モード、スキップなし

	public static final int WipeNone 				= 0;  	// そのまま表示
	public static final int WipeFlash				= 1;	// 白く光ってから表示

	public static final int WipeFade 				= 2;   // フェードイン
	public static final int WipeFadeInMessage 		= 3;	// メッセージ窓フェードイン
	public static final int WipeFadeOutMessage 		= 4;	// メッセージ窓フェードアウト

	public static final int WipeHTBlind 			= 5;   // 横ブラインド (上)
	public static final int WipeHBBlind 			= 6;	// 横ブラインド (下)
	public static final int WipeVLBlind 			= 7;	// 縦ブラインド (左)
	public static final int WipeVRBlind 			= 8;	// 縦ブラインド (右)

	public static final int WipeTtoB 				= 9;	// 上から下へ
	public static final int WipeBtoT 				= WipeTtoB + 1; 	// 下から上へ
	public static final int WipeLtoR 				= WipeBtoT + 1;	// 左から右へ
	public static final int WipeRtoL 				= WipeLtoR + 1;	// 右から左へ

	public static final int WipeHin 				= WipeRtoL + 1;	// 中央から横に開く
	public static final int WipeHout				= WipeHin + 1;	// 横から中央に閉じる
	public static final int WipeVin					= WipeHout + 1;	// 中央から縦に開く
	public static final int WipeVout 				= WipeVin + 1;	// 縦から中央に閉じる
	public static final int WipeHShutter 			= WipeVout + 1;    // 横シャッター
	public static final int WipeVShutter 			= WipeHShutter + 1;    // 縦シャッター
	public static final int WipeBoxin				= WipeVShutter + 1;  // 四角く中央から開く
	public static final int WipeBoxout				= WipeBoxin + 1;  // 四角く中央へ閉じる

	public static final int WipeRRotate				= WipeBoxout + 1;	// 中央を右に回転して開く
	public static final int WipeLRotate				= WipeRRotate + 1;	// 中央を左に回転して開く

	public static final int WipeScrollUp			= WipeLRotate + 1; // 上スクロール
	public static final int WipeScrollDown			= WipeScrollUp + 1; // 下スクロール
	public static final int WipeScrollLeft			= WipeScrollDown + 1; // 左スクロール
	public static final int WipeScrollRight			= WipeScrollLeft + 1; // 右スクロール
	/**
	 * Not part of the id chain; its value 1 is the same as WipeFlash and ModeSkip.
	 */
	public static final int WipeScrollPitch			= 1;

	public static final int WipeMaskStep		    = WipeScrollRight + 1;  // マスクパターンを使用し、濃度のみ異なるもの
	public static final int WipeMask			    = WipeMaskStep + 1;

	public static final int WipeShake 				= WipeMask + 1;  // シェイク
	public static final int WipeShakeV				= WipeShake + 1;  // 縦シェイク
	public static final int WipeShakeH				= WipeShakeV + 1;  // 横シェイク

	public static final int WipeShake2 				= WipeShakeH + 1;  // シェイク
	public static final int WipeShakeV2				= WipeShake2 + 1;  // 縦シェイク
	public static final int WipeShakeH2				= WipeShakeV2 + 1;  // 横シェイク


	/**
	 * デバイスのピクセル密度を取得
	 * 
	 * @param context
	 */
	public static float getPixelDensity(Context context) {
		
		// Height buckets: under 480 gives 1.0, 480 to 639 gives 1.5, 640 to 1079 gives 2.0, and
		// 1080 or more gives 3.0. For example, 720 gives 2.0, and a canvas not yet laid out
		// (height 0) gives 1.0.
		int displayHeight = Avg.avg(context).tcanvas.getHeight();
		
		// 240
		if (displayHeight < 480) return 1.0f;

		// 640x480
		if (displayHeight >= 640 && displayHeight < 1080) return 2.0f;
		
		// 1080x1920
		if (displayHeight >= 1080) return 3.0f;
		
		// 800x480 or その他
		return 1.5f;
	}
	
	public static Bitmap scalingBitmap(Bitmap src, float size) {
		Bitmap dst = null;

		// Returns null when src is null or size is exactly 1.0, so callers must fall back to src.
		// A 100x60 bitmap at 1.5 becomes 150x90; the int cast truncates, so a tiny factor can give
		// a zero size, which createScaledBitmap rejects.
		if (src != null && size != 1.0f) {
			int sw, sh;
			sw = (int)(src.getWidth()*size);
			sh = (int)(src.getHeight()*size);
			dst = Bitmap.createScaledBitmap(src, sw, sh, true);
		}
		return dst;
	}

	public final static boolean kindle = false;

	public final static Typeface gpFontFamily =
		Typeface.MONOSPACE;
	public final static Typeface amFontFamily =
		Typeface.DEFAULT;



}

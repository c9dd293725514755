/*
 * Draws the game screen for an Android activity: up to seven image layers are composed into an
 * off-screen back buffer, and render copies, shifts or blends that buffer into the front bitmap
 * shown by a full-screen ImageView. tick advances the current transition by one count, moves the
 * background in the scroll modes, and rebuilds the back buffer whenever renewFlag is set. setWipe2
 * starts a transition by copying the back buffer into imageOld, the previous scene that render
 * reveals the new scene over. initialize must run after the constructor and before most other
 * calls, since it creates the layers, bitmaps and mask array they use. Layer 0 is the background,
 * and character slots 0 to 5 map to layers 1 to 6.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

// 画像関係を集約した画面管理クラス
public class TCanvasBeta {

	// 画像画面状態
	private int WipeHShutterCountMax;
	/**
	 * These counts, with WipeHShutterCountMax above, are set in initialize from the canvas size
	 * divided by each strip's pitch; for a 480-pixel-high canvas WipeTBCountMax is 60 and
	 * WipeHinoutCountMax is 30.
	 */
	private int WipeHinoutCountMax;
	private int WipeLRCountMax;
	private int WipeTBCountMax;
	private int WipeVShutterCountMax;
	private int WipeVinoutCountMax;
	/**
	 * When true, tick rebuilds the back buffer, and render copies it to the front while no
	 * transition runs; it stays set until resetRenewFlag.
	 */
	private boolean		renewFlag;	// 再描画要求フラグ
	/**
	 * Holds one of the TCanvas.Wipe constants, WipeNone meaning idle; tick clears it when a mode's
	 * count runs out, while render clears it itself for the two mask modes.
	 */
	private int			wipeMode;	// ワイプ状態
	/**
	 * Set to -1 by setWipe2 and raised once per tick, so the first tick brings it to 0.
	 */
	private int			wipeCount;	// ワイプカウント
	/**
	 * Pixels the background moves per tick in the scroll modes; starts at TCanvas.WipeScrollPitch.
	 */
	private int			scrollPitch;	// スクロール速度

	/**
	 * Per-pixel threshold 0 to 255 read from a mask image; a pixel is revealed once the current
	 * limit reaches its value, then it is set to 256 to mark it done.
	 */
	private short[]		maskEffect;	// マスクエフェクトの輝度情報
	/**
	 * Both are snapshots taken when wipeCount is 0: oldpixels starts as the previous scene and is
	 * overwritten pixel by pixel from backpixels, the new scene.
	 */
	private int[]		oldpixels;	// マスクエフェクト用各ピクセル情報
	private int[]		backpixels;	// マスクエフェクト用各ピクセル情報
	/**
	 * Duration of a time-based mask in uptimeMillis units; setWipe2 turns 0 into 1, so the
	 * division in render always has a non-zero divisor.
	 */
	private long		timeEffect;	// マスクエフェクトの時間指定
	private long		timeEffectStart;	// マスクエフェクトの開始時間

	// サムネイル
	private static final int ThumbnailHeight = 72;	// サムネイルの高さ
	
	// ワイプ表示のカウント
	private static final int WipeLRPitch = 8;		// 左右ワイプ幅
	private static final int WipeTBPitch = 8;		// 上下ワイプ幅
	private static final int WipeHinoutPitch = 8;	// 外向き水平ワイプ幅
	private static final int WipeVinoutPitch = 8;	// 外向き垂直ワイプ幅
	/**
	 * Blind pitches are both the band size and the number of counts: each count copies one row or
	 * column in every 16-pixel band, so 16 counts fill all bands.
	 */
	private static final int WipeHBlindPitch = 16;	// 横ブラインドの幅
	private static final int WipeVBlindPitch = 16;	// 縦ブラインドの幅
	private static final int WipeHShutterPitch = 32;	// 外向き水平シャッターの幅
	private static final int WipeVShutterPitch = 32;	// 外向き垂直シャッターの幅
	/**
	 * 255 / 8 is 31 in integer arithmetic, so fade alpha rises by 31 per count and reaches 248 at
	 * the last count, 7.
	 */
	private static final int WipeFadeCountMax = 8;	// フェードの最大カウント
	private static final int WipeFlashCountMax = 1;	// フラッシュの最大カウント
	
	// 震動カウント
	private static final int WipeShakeCountMax = 17;
	/**
	 * A normal shake draws 16 shifted frames, four passes through the four-entry tables, plus one
	 * unshifted frame; the slow shake steps every two counts, so 32 shifted frames give the same
	 * four passes.
	 */
	private static final int WipeShake2CountMax = 33;
	
	// 背景画面
	private final static int BGPriority = Integer.MAX_VALUE;
	
	/**
	 * Index 0 is the background and indices 1 to 6 the character slots; priorities set the draw
	 * order, and the background's Integer.MAX_VALUE puts it beneath everything.
	 */
	private TImage[] layer;	// キャラクター＋背景(0) 最大6枚
	/**
	 * imageFore is what the ImageView shows, imageBack holds the composed scene, and imageOld
	 * holds the previous scene during a transition while strips of the new scene accumulate in it.
	 */
	private Canvas			canvasFore;	// 最前面キャンバス
	private Canvas			canvasBack;	// 最背面キャンバス
	private Canvas			canvasOld;	// ワイプ前面キャンバス
	private Bitmap			imageFore;	// 最前面画像
	private Bitmap			imageBack;	// 最背面画像
	private Bitmap			imageOld;	// ワイプ画像
	/**
	 * Also used by setWipe2 to decode mask images; inScaled false keeps decoded bitmaps at their
	 * file pixel size.
	 */
	public BitmapFactory.Options bitmapoptions;	// 画像ロード用オプション
	
	private ImageView		imageView;	// イメージ設定用ビュー
	
	// 画像のイコン情報
	private Bitmap			iconAuto;
	private Bitmap			iconSkip;

	// クラスリンク
	private Avg avg;
	private TScreenStatus tScreenStatus;

	// コンストラクタ
	TCanvasBeta(Context context, TScreenStatus tscreenstatus){
		// Activetyへのリンク
		avg = (Avg)context;
		
		// 画面状態管理のリンク
		tScreenStatus = tscreenstatus;
		
		// 画面のビューを構成
		imageView = new ImageView(avg);
		// The activity's whole content becomes one ImageView filling the parent; initialize later
		// gives it imageFore. The cast above needs the context to be an Avg, or a
		// ClassCastException is thrown.
		avg.setContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

	}
	
	// 背景の位置（ X 原点座標）
	public void addBGPos(int mX, int mY) {
		// Moves the background relative to its current position rather than setting it.
		layer[0].addXY(mX, mY);
	}
	
	// キャラの位置
	public void addCGPos(int pos, int mX, int mY) {
		// Character slot pos, from 0 to 5, lives at layer pos + 1; besides moving it, the layer's
		// center flag is switched on.
		layer[pos + 1].addXY(mX, mY);
		layer[pos + 1].setCenter(true);
	}
	
	// 背景のイメージを破壊
	public void destroyBGImage() {
		layer[0].destroyImage();
	}
	
	// キャラのイメージを破壊
	public void destroyCGImage() {
		// Only the six character layers, 1 to 6; the background is left alone.
		for (int i = 0; i < 6; i++) {
			destroyCGImage(i);
		}
	}
	
	// キャラのイメージを破壊
	public void destroyCGImage(int pos) {
		layer[pos + 1].destroyImage();
	}

	// バックバッファを描画し準備
	public void drawBackBuffer() {
		int i, j, k, t;
		// Holds layer indices, reordered by ascending getPriority through swaps; once position i
		// is handled it holds the smallest remaining value.
		int priority[] = new int[7];

		// Cleared first so any area that no layer covers stays black.
		imageBack.eraseColor(Color.BLACK);
		// プライオリティ順に描画準備
		for (i = 0; i < 7; i++) {
			priority[i] = i;
		}
		for (i = 0; i < 7; i++) {
			for (j = 6; j >= 0; j--) {
				for (k = i + 1; k < 7; k++) {
					if (layer[priority[i]].getPriority() > layer[priority[k]]
							.getPriority()) {
						t = priority[i];
						priority[i] = priority[k];
						priority[k] = t;
					}
				}
				// Drawn from position 6 down to 0, largest priority first, so the background is at
				// the bottom and the smallest priority on top; this sits inside the outer loop, so
				// layers are drawn once per i, and by the pass with i at 6 the order is fully
				// sorted.
				layer[priority[j]].render(canvasBack);
			}
		}
	}
	
	// Yスクロールする最大ピクセル取得
	public int getBGScrollHeight() {
		// Negative when the background is taller than the canvas, and the lowest Y it may reach:
		// canvas 480 and background 960 give -480, where scroll up stops.
		return tScreenStatus.canvasHeight - layer[0].getHeight();
	}
	
	// Xスクロールする最大ピクセル取得
	public int getBGScrollWidth() {
		// Same rule for width; scroll left stops at this X.
		return tScreenStatus.canvasWidth - layer[0].getWidth();
	}

	// ワイプ用キャンバス参照
	public Canvas getWipeCanvas() {
		// Exposes canvasOld, the buffer render shows during strip, blind and shutter transitions.
		return canvasOld;
	}

	// キャンバスの初期化
	public void initialize() {
		int i;

		// インスタンス化
		imageFore = null;
		imageBack = null;
		bitmapoptions = new BitmapFactory.Options(); // 画像ロード用オプションの準備
		bitmapoptions.inScaled = false; // 拡大を行わない
		bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // カラーモード

		// 画面情報計算
		WipeTBCountMax = (tScreenStatus.canvasHeight / WipeTBPitch);
		// Integer division, so rows or columns left over past the last full strip are not counted.
		WipeLRCountMax = (tScreenStatus.canvasWidth / WipeLRPitch);
		// Halved because the in and out wipes copy two strips per count, one in each half.
		WipeHinoutCountMax = (tScreenStatus.canvasHeight / WipeHinoutPitch) / 2;
		WipeVinoutCountMax = (tScreenStatus.canvasWidth / WipeVinoutPitch) / 2;
		// One count per 32-pixel strip: 480 rows give 15, and the shutter then runs counts 0 to
		// 16.
		WipeHShutterCountMax = (tScreenStatus.canvasHeight / WipeHShutterPitch);
		WipeVShutterCountMax = (tScreenStatus.canvasWidth / WipeVShutterPitch);
		scrollPitch = TCanvas.WipeScrollPitch;

		// Each layer's index is its first priority, so by default slot 0, layer 1, is drawn last,
		// on top of the other characters.
		layer = new TImage[7];
		for (i = 0; i < 7; i++) {
			layer[i] = new TImage(avg, i);
			layer[i].setPriority(i); // 仮設定
		}
		layer[0].setPriority(BGPriority); // 背景はいつも一番後ろ

		// イメージ用バッファ作成
		imageFore = Bitmap.createBitmap(tScreenStatus.canvasWidth,
				tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		// All three buffers are canvas-sized ARGB_8888, so render copies whole bitmaps and
		// rectangles between them at the same coordinates.
		imageBack = Bitmap.createBitmap(tScreenStatus.canvasWidth,
				tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		imageOld = Bitmap.createBitmap(tScreenStatus.canvasWidth,
				tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		// キャンバス作成
		canvasFore = new Canvas(imageFore);
		canvasBack = new Canvas(imageBack);
		canvasOld = new Canvas(imageOld);
		// 初期化
		imageFore.eraseColor(Color.BLACK);
		imageBack.eraseColor(Color.BLACK);
		// render draws into this bitmap rather than giving the view a new one.
		imageView.setImageBitmap(imageFore); // 画面と設定
		// マスクエフェクト情報
		maskEffect = new short[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
		
		// 画像のイコン設定
		iconAuto = avg.tstorage.loadImage("icon_auto");
		iconSkip = avg.tstorage.loadImage("icon_skip");

		// Makes the first tick build the back buffer and the first render show it.
		renewFlag = true;
		wipeMode = TCanvas.WipeNone;
	}
	
	// ワイプ中かどうか
	public boolean isWipe() {
		// Any mode but WipeNone counts, including scrolls and shakes.
		if (wipeMode == TCanvas.WipeNone) {
			return false;
		}
		return true;
	}

	// 背景ファイルロード（色で）
	public boolean loadBGColor(int color) {
		return layer[0].loadImageColor(color);
	}

	// 背景ファイルロード
	public boolean loadBGImage(String mName) {
		return layer[0].loadImage(mName);
	}

	// キャラクタＣＧロード
	public boolean loadCGImage(int pos, String mName) {
		return layer[pos + 1].loadImage(mName);
	}
	
	// メインとしている背景からサムネイルを作成して、ストレージへ保存
	public void makeThumbnail(String bname) {
		// Keeps the surface's aspect ratio at a base height of 72, then scales both sides by
		// magnification: a surface of 800 x 480 at magnification 1 gives 120 x 72.
		int newWidth = (int) ((ThumbnailHeight * tScreenStatus.surfaceWidth) / tScreenStatus.surfaceHeight * tScreenStatus.magnification);
		int newHeight = (int) (ThumbnailHeight * tScreenStatus.magnification);
		BitmapFactory.Options bitmapoptions = new BitmapFactory.Options(); // 画像ロード用オプションの準備
		bitmapoptions.inScaled = false; // 拡大を行わない
		bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // カラーモード
		Bitmap thumbnail = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( thumbnail );
		// Scales the whole front bitmap, what is on screen including any transition in progress,
		// into the thumbnail; a null source rectangle takes the full bitmap.
		canvas.drawBitmap(imageFore, null, new Rect(0, 0, newWidth, newHeight), null);
		avg.tstorage.putStorageJpeg(bname, thumbnail);
	}

	// 背景のイメージを開く
	public void reloadBGImage() {
		layer[0].reloadImage();
	}
	
	// キャラのイメージを開く
	public void reloadCGImage() {
		for (int i = 0; i<6; i++) {
			reloadCGImage(i);
		}
	}
	
	// キャラのイメージを開く
	public void reloadCGImage(int pos) {
		layer[pos + 1].reloadImage();
	}
	
	// 画面の描画
	public void render() {
		int i, j;
		
		// ワイプの前作業
		if (wipeMode == TCanvas.WipeNone && renewFlag == true) {
			canvasFore.drawBitmap(imageBack, 0, 0, null);
		}
		// プレーン
		if (wipeMode == TCanvas.WipeFlash) {
			canvasFore.drawBitmap(imageBack, 0, 0, null);
		}

		// スクロール系（ワイプではなく使う時あり）
		if (wipeMode == TCanvas.WipeScrollUp || wipeMode == TCanvas.WipeScrollDown || wipeMode == TCanvas.WipeScrollLeft || wipeMode == TCanvas.WipeScrollRight) {
			// Redrawn every frame because tick moves the background and rebuilds the back buffer
			// at each scroll step.
			canvasFore.drawBitmap(imageBack, 0, 0, null);

		}		
		// フェード
		if (wipeMode == TCanvas.WipeFade) {
			// Each frame starts from the previous scene and lays the new one over it with rising
			// alpha, 31 at count 0 up to 248 at count 7; tick ends the fade at count 8.
			if (wipeCount < WipeFadeCountMax) {
				canvasFore.drawBitmap(imageOld, 0, 0, null);
				BitmapDrawable backImage = new BitmapDrawable(imageBack);
				backImage.setBounds(0, 0, tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				backImage.setAlpha((wipeCount + 1) * (255 / WipeFadeCountMax)); // 透明度を変える
				backImage.draw(canvasFore);
			}
		}
		// フラッシュイン
		if (wipeMode == TCanvas.WipeFadeInMessage) {
			if (wipeCount < WipeFadeCountMax) {
				// The message-window fades change only the window's alpha, not the screen buffers.
				avg.tMessage.meswin.setAlpha((wipeCount + 1) * (255 / WipeFadeCountMax));
			}
		}
		// フラッシュアウト
		if (wipeMode == TCanvas.WipeFadeOutMessage) {
			if (wipeCount < WipeFadeCountMax) {
				avg.tMessage.meswin.setAlpha(255 - (wipeCount + 1) * (255 / WipeFadeCountMax));
				// At the last count alpha is 255 - 248 = 7, and the window is then hidden.
				if (wipeCount == (WipeFadeCountMax - 1)) {
					avg.tMessage.meswin.setVisible(false);
				}
			}
		}
		// 横ブラインド
		if (wipeMode == TCanvas.WipeHTBlind || wipeMode == TCanvas.WipeHBBlind) {
			if (wipeCount < WipeHBlindPitch) {
				int y;
				Rect dst;
				int count;
				// The top blind copies row count in every 16-row band and the bottom blind row 15
				// - count; at count 3 the top blind copies rows 3, 19, 35 and so on, and rows pile
				// up in imageOld across frames.
				if (wipeMode == TCanvas.WipeHTBlind) count = wipeCount; else count = WipeHBlindPitch - wipeCount - 1;
				for(y = 0; y < tScreenStatus.canvasHeight; y = y + WipeHBlindPitch){
					dst = new Rect(0, y + count, tScreenStatus.canvasWidth, y + count + 1);
					// Source and destination are the same rectangle, so each row keeps its place.
					canvasOld.drawBitmap(imageBack, dst, dst, null);
				}
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 縦ブラインド
		if (wipeMode == TCanvas.WipeVLBlind || wipeMode == TCanvas.WipeVRBlind) {
			if (wipeCount < WipeVBlindPitch) {
				int x;
				Rect dst;
				int count;
				// Same scheme as the horizontal blind, one column per 16-pixel band.
				if (wipeMode == TCanvas.WipeVLBlind) count = wipeCount; else count = WipeVBlindPitch - wipeCount - 1;
				for(x = 0; x < tScreenStatus.canvasWidth; x = x + WipeVBlindPitch){
					dst = new Rect(x + count, 0, x + count + 1, tScreenStatus.canvasHeight);
					canvasOld.drawBitmap(imageBack, dst, dst, null);
				}
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 上スクロール
		if (wipeMode == TCanvas.WipeTtoB || wipeMode == TCanvas.WipeBtoT) {
			if (wipeCount < WipeTBCountMax) {
				int y; Rect dst;
				int count;
				// One 8-pixel strip per count, top-down from strip 0 or bottom-up from the last;
				// with 60 strips the first bottom-up strip is rows 472 to 480.
				if (wipeMode == TCanvas.WipeTtoB) count = wipeCount; else count = WipeTBCountMax - wipeCount - 1;
					y = count * WipeTBPitch;
					dst = new Rect(0, y, tScreenStatus.canvasWidth, y + WipeTBPitch);
					canvasOld.drawBitmap(imageBack, dst, dst, null);
					canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 左スクロール
		if (wipeMode == TCanvas.WipeLtoR || wipeMode == TCanvas.WipeRtoL) {
			if (wipeCount < WipeLRCountMax) {
				int x; Rect dst;
				int count;
				// Same as the vertical strips, with 8-pixel columns.
				if (wipeMode == TCanvas.WipeLtoR) count = wipeCount; else count = WipeLRCountMax - wipeCount - 1;
				x = count * WipeLRPitch;
				dst = new Rect(x, 0, x + WipeLRPitch, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, dst, dst, null);
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 内向き水平スクロール
		if (wipeMode == TCanvas.WipeHin || wipeMode == TCanvas.WipeHout) {
			if (wipeCount < WipeHinoutCountMax) {
				int y1, y2;
				Rect dst1;
				Rect dst2;
				int count;
				// Hin starts at both edges and meets in the middle, Hout starts at the middle and
				// moves out; with 30 strips per half, count 0 copies rows 0 and 472 for Hin and
				// rows 232 and 240 for Hout.
				if (wipeMode == TCanvas.WipeHin) {
					count = wipeCount;
					y1 = count * WipeHinoutPitch;
					y2 = (WipeHinoutCountMax * 2 - wipeCount - 1) * WipeHinoutPitch;
				} else {
					count = WipeHinoutCountMax - wipeCount - 1;
					y1 = count * WipeHinoutPitch;
					y2 = (WipeHinoutCountMax + wipeCount) * WipeHinoutPitch;
				}
				dst1 = new Rect(0, y1, tScreenStatus.canvasWidth, y1 + WipeHinoutPitch);
				dst2 = new Rect(0, y2, tScreenStatus.canvasWidth, y2 + WipeHinoutPitch);
				canvasOld.drawBitmap(imageBack, dst1, dst1, null);
				canvasOld.drawBitmap(imageBack, dst2, dst2, null);
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 内向き垂直スクロール
		if (wipeMode == TCanvas.WipeVin || wipeMode == TCanvas.WipeVout) {
			if (wipeCount < WipeVinoutCountMax) {
				int x1, x2;
				Rect dst1;
				Rect dst2;

				int count;
				// Same as the horizontal case, with columns.
				if (wipeMode == TCanvas.WipeVin) {
					count = wipeCount;
					x1 = count * WipeVinoutPitch;
					x2 = (WipeVinoutCountMax * 2 - wipeCount - 1) * WipeVinoutPitch;
				} else {
					count = WipeVinoutCountMax - wipeCount - 1;
					x1 = count * WipeVinoutPitch;
					x2 = (WipeVinoutCountMax + wipeCount) * WipeVinoutPitch;
				}

				dst1 = new Rect(x1, 0, x1 + WipeVinoutPitch, tScreenStatus.canvasHeight);
				dst2 = new Rect(x2, 0, x2 + WipeVinoutPitch, tScreenStatus.canvasHeight);
				canvasOld.drawBitmap(imageBack, dst1, dst1, null);
				canvasOld.drawBitmap(imageBack, dst2, dst2, null);
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 外向き水平シャッター
		if (wipeMode == TCanvas.WipeHShutter) {
			// Counts 0 to CountMax / 2 paint black strips from both edges toward the middle over
			// the previous scene, the next count draws nothing, and later counts up to CountMax +
			// 1 open from the middle outward with the new scene.
			if (wipeCount <= WipeHShutterCountMax + 1) {
				if (wipeCount > WipeHShutterCountMax / 2) {
					if (wipeCount > WipeHShutterCountMax / 2 + 1) {
						// With CountMax 15, count 9 reveals strip 7 at row 224 twice, and count 16
						// reveals strips 0 and 14, the same strips count 0 blacked out.
						int count1 = WipeHShutterCountMax - wipeCount + 1;
						int y1 = count1 * WipeHShutterPitch;
						int count2 = wipeCount - 2;
						int y2 = count2 * WipeHShutterPitch;
						Rect dst1;
						Rect dst2;
						dst1 = new Rect(0, y1, tScreenStatus.canvasWidth, y1
								+ WipeHShutterPitch);
						dst2 = new Rect(0, y2, tScreenStatus.canvasWidth, y2
								+ WipeHShutterPitch);
						canvasOld.drawBitmap(imageBack, dst1, dst1, null);
						canvasOld.drawBitmap(imageBack, dst2, dst2, null);
					}
				} else {
					int count1 = wipeCount;
					int y1 = count1 * WipeHShutterPitch;
					int count2 = WipeHShutterCountMax - wipeCount - 1;
					int y2 = count2 * WipeHShutterPitch;
					Paint blackPaint = new Paint();
					blackPaint.setColor(Color.BLACK);
					canvasOld.drawRect(0, y1, tScreenStatus.canvasWidth, y1
							+ WipeHShutterPitch, blackPaint);
					canvasOld.drawRect(0, y2, tScreenStatus.canvasWidth, y2
							+ WipeHShutterPitch, blackPaint);
				}
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// 外向き垂直シャッター
		if (wipeMode == TCanvas.WipeVShutter) {
			if (wipeCount <= WipeVShutterCountMax + 1) {
				// Same phases as the horizontal shutter with 32-pixel columns; y1 and y2 hold x
				// positions here.
				if (wipeCount > WipeVShutterCountMax / 2) {
					if (wipeCount > WipeVShutterCountMax / 2 + 1) {
						int count1 = WipeVShutterCountMax - wipeCount + 1;
						int y1 = count1 * WipeVShutterPitch;
						int count2 = wipeCount - 2;
						int y2 = count2 * WipeVShutterPitch;
						Rect dst1;
						Rect dst2;
						dst1 = new Rect(y1, 0, y1 + WipeVShutterPitch,
								tScreenStatus.canvasHeight);
						dst2 = new Rect(y2, 0, y2 + WipeVShutterPitch,
								tScreenStatus.canvasHeight);
						canvasOld.drawBitmap(imageBack, dst1, dst1, null);
						canvasOld.drawBitmap(imageBack, dst2, dst2, null);
					}
				} else {
					int count1 = (wipeCount);
					int y1 = count1 * WipeVShutterPitch;
					int count2 = WipeVShutterCountMax - wipeCount - 1;
					int y2 = count2 * WipeVShutterPitch;
					Paint blackPaint = new Paint();
					blackPaint.setColor(Color.BLACK);
					canvasOld.drawRect(y1, 0, y1 + WipeVShutterPitch,
							tScreenStatus.canvasHeight, blackPaint);
					canvasOld.drawRect(y2, 0, y2 + WipeVShutterPitch,
							tScreenStatus.canvasHeight, blackPaint);
				}
				canvasFore.drawBitmap(imageOld, 0, 0, null);
			}
		}
		// マスクエフェクト(カウント経過)
		if (wipeMode == TCanvas.WipeMaskStep) {
			boolean changed = false;

			// On the first frame both scenes are copied into int arrays for the per-pixel loop;
			// imageOld still holds what setWipe2 copied into it.
			if (wipeCount == 0) {
				backpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				oldpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				imageBack.getPixels(backpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				imageOld.getPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			
			// カウントから輝度計算
			short maskLimitTime;
			// The limit rises by 16 per count: count 0 reveals mask values up to 16, and count 15
			// reaches 256, covering every value and ending the effect after 16 counts.
			maskLimitTime = (short) ((wipeCount + 1) * 16);
			if (maskLimitTime > 256) {
				maskLimitTime = 255;
			}

			int index = 0;

			for (i = 0; i < tScreenStatus.canvasHeight; i++) {
				for (j = 0; j < tScreenStatus.canvasWidth; j++) {
					// Revealed pixels become 256, above any limit below 256, so they are not
					// copied again on later frames.
					if (maskEffect[index] <= maskLimitTime) {
						maskEffect[index] = 256;
						oldpixels[index] = backpixels[index];
						changed = true;
					}
					index++;
				}
			}
			
			// The bitmap is rewritten only when some pixel changed this frame.
			if (changed) {
				imageOld.setPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}

			// The mask modes end here, not in tick.
			if (maskLimitTime >= 255) {
				wipeMode = TCanvas.WipeNone;
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}

		// マスクエフェクト(時間経過)
		if (wipeMode == TCanvas.WipeMask) {
			boolean changed = false;

			if (wipeCount == 0) {
				// The clock starts at the first drawn frame, not at setWipe.
				timeEffectStart = SystemClock.uptimeMillis();
				backpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				oldpixels = new int[tScreenStatus.canvasWidth * tScreenStatus.canvasHeight];
				imageBack.getPixels(backpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
				imageOld.getPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}
			
			// 時間から輝度計算
			long timeEffectLimit;
			short maskLimitTime;
			timeEffectLimit = SystemClock.uptimeMillis() - timeEffectStart;
			if (timeEffectLimit > timeEffect) {
				timeEffectLimit = timeEffect;
			}
			// Elapsed time is capped at timeEffect and scaled to 0..255: 500 ms into a 1000 ms
			// effect gives a limit of 127.
			maskLimitTime = (short)(255*timeEffectLimit/timeEffect);
		
			int index = 0;

			for (i = 0; i < tScreenStatus.canvasHeight; i++) {
				for (j = 0; j < tScreenStatus.canvasWidth; j++) {
					if (maskEffect[index] <= maskLimitTime) {
						maskEffect[index] = 256;
						oldpixels[index] = backpixels[index];
						changed = true;
					}
					index++;
				}
			}

			if (changed) {
				imageOld.setPixels(oldpixels, 0, tScreenStatus.canvasWidth, 0, 0,
						tScreenStatus.canvasWidth, tScreenStatus.canvasHeight);
			}

			// Ends once the full duration has passed, after a frame whose limit of 255 reveals
			// every remaining pixel.
			if (timeEffectLimit >= timeEffect) {
				wipeMode = TCanvas.WipeNone;
			}
			canvasFore.drawBitmap(imageOld, 0, 0, null);
		}


		// 震動時間は2回ループさせる
		// 震動
		if ((wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount < WipeShakeCountMax)
				|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount < WipeShake2CountMax)) {
			// Shakes are recognised by range: WipeShake to WipeShakeH draws for 17 counts,
			// WipeShake2 to WipeShakeH2 for 33.
			boolean drawflag = true;

			int mX = 0;
			int mY = 0;

			// 最後のカウントでは震動を止める
			if ((wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount < (WipeShakeCountMax - 1))
					|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount < (WipeShake2CountMax - 1))) {
				// 揺れ方ごとのずらし量（斜め揺れ・縦揺れ・横揺れ）
				int[][] shakeXTable = {
						{ -8, 8, 8, -8 },
						{ 0, 0, 0, 0 },
						{ -8, 8, -8, 8 } };
				int[][] shakeYTable = {
						{ -8, 8, -8, 8 },
						{ -8, 8, -8, 8 },
						{ 0, 0, 0, 0 } };
				// The offset from TCanvas.WipeShake modulo 3 selects the table row for both
				// ranges.
				int shakeType = (wipeMode - TCanvas.WipeShake) % 3;

				int step;
				if (wipeMode <= TCanvas.WipeShakeH) {
					// The fast shake moves to the next of four offsets every count; for row 0 at
					// count 5, step 1 gives (8, 8).
					step = wipeCount & 3;
				} else {
					// Shift binds tighter than &, so this is (wipeCount >> 1) & 3.
					step = wipeCount >> 1 & 3; // 2カウントごとにずらす
				}
				// The front is cleared just after this, so the edge the image moves away from
				// shows black rather than the last frame.
				mX = shakeXTable[shakeType][step];
				mY = shakeYTable[shakeType][step];
				// 画面クリア
				imageFore.eraseColor(Color.BLACK);
			} else {
				// On the last count the image is drawn at the origin, leaving the screen steady
				// when tick ends the shake.
				drawflag = false;
			}
			// 震動させる画像を一度スクリーンに書き込む
			if (drawflag == true) {
				canvasFore.drawBitmap(imageBack, mX, mY, null);
			} else {
				canvasFore.drawBitmap(imageBack, 0, 0, null);
			}
		}
	}

	// 再描画設定
	public void resetRenewFlag() {
		// Until the flag is set again, tick reuses the back buffer and render leaves the front
		// unchanged outside transitions.
		renewFlag = false;
	}
	
	// 再起動
	public void restart() {
		// Cancels any transition and requests a full rebuild and redraw.
		renewFlag = true;
		wipeMode = TCanvas.WipeNone;
	}
	
	// 背景の位置
	public void setBGPos(int mX, int mY) {
		layer[0].setXY(mX, mY);
	}
	
	// キャラの位置
	public void setCGPos(int pos, int mX, int mY) {
		layer[pos + 1].setXY(mX, mY);
		layer[pos + 1].setCenter(true);
	}
	
	// キャラのプライオリティセット
	public void setCGPriority(int pos, int priority) {
		// Smaller values are drawn later, so on top; the background's Integer.MAX_VALUE keeps it
		// beneath any smaller value.
		layer[pos + 1].setPriority(priority);
	}
	
	// 再描画セット
	public void setRenewFlag() {
		renewFlag = true;
	}
		
	// スクロールピッチ設定
	public void setScrollPitch(int speed) {
		// Read by the scroll modes in tick, so it applies from the next step.
		scrollPitch = speed;
	}
	
	// ワイプファイル指定
	public void setWipe(int mode, String fname, long time) {
		// With effects off or while skipping, any transition becomes WipeNone, so the change shows
		// at once.
		if (avg.globaldata.environment.getEffectMode() == false || avg.getSkipFlag() == true) {
			mode = TCanvas.WipeNone; // エフェクト無効またはスキップ中はワイプなし
		}
		setWipe2(mode, fname, time);
	}
	
	public void setWipe2(int mode, String fname, long time) {

		// The copy of imageBack into canvasOld below takes the back buffer as it is now; tick
		// rebuilds it only later, so this is the scene being replaced.
		wipeMode = mode;
		// -1 so the first tick brings the count to 0, which render treats as the first frame.
		wipeCount = -1; 
		// Only mode values below TCanvas.WipeShake request a rebuild; a shake reuses the current
		// back buffer.
		if(mode < TCanvas.WipeShake) renewFlag = true;


		// 簡易ワイプ
		if (wipeMode == TCanvas.WipeBoxin) {
			// The box and rotate modes become count-stepped masks with fixed drawable names,
			// replacing fname.
			wipeMode = TCanvas.WipeMaskStep;
			fname = "maskcirclein";
		} else if (wipeMode == TCanvas.WipeBoxout){
			wipeMode = TCanvas.WipeMaskStep;
			fname = "maskcircleout";
		} else if (wipeMode == TCanvas.WipeRRotate){
			wipeMode = TCanvas.WipeMaskStep;
			fname = "maskrrotate";
		} else if (wipeMode == TCanvas.WipeLRotate){
			wipeMode = TCanvas.WipeMaskStep;
			fname = "masklrotate";
		}
			
		// とりあえずワイプ用画面に現在の画面を描画
		canvasOld.drawBitmap(imageBack, 0, 0, null);

		// fnameからmaskEffect[]に値をセット
		if (wipeMode == TCanvas.WipeMask || wipeMode == TCanvas.WipeMaskStep ) {
			Bitmap mask;
			int x, y, i;
			// The mask is looked up by name among drawable resources and decoded unscaled; it must
			// be at least canvas-sized, since every row is read at full canvas width.
			mask = BitmapFactory.decodeResource( avg.getResources(), avg.getResources().getIdentifier(fname, "drawable", avg.getPackageName()), bitmapoptions);
			int data[] = new int[tScreenStatus.canvasWidth];
			i = 0;
			for (y = 0; y < tScreenStatus.canvasHeight; y++) {
				mask.getPixels(data, 0, tScreenStatus.canvasWidth, 0, y, tScreenStatus.canvasWidth, 1);
				for (x = 0; x < tScreenStatus.canvasWidth; x++) {
					// Only the low 8 bits are kept, giving thresholds 0 to 255; for a grey image
					// that equals its brightness.
					maskEffect[i] = (short) (data[x] & 0xff);
					i++;
				}
			}
			
			// 時間指定代入
			timeEffect = time;
			if(timeEffect == 0) timeEffect = 1;
		}

		return;
	}
	
	// 画面情報更新
	public void tick() {
		// スクロールワイプの制御
		if (wipeMode != TCanvas.WipeNone) {
			// Counts advance only while a transition runs; the check below ends a mode once its
			// count passes its last drawn value.
			wipeCount = wipeCount + 1;
			// Shutters end above CountMax + 1 because their open phase draws up to that count; the
			// fast shake ends above 17 though render draws it only to 16, and mask and scroll
			// modes end elsewhere.
			if ((wipeMode == TCanvas.WipeFlash && wipeCount >= WipeFlashCountMax)
					|| (wipeMode == TCanvas.WipeFade && wipeCount >= WipeFadeCountMax)
					|| (wipeMode == TCanvas.WipeFadeInMessage && wipeCount >= WipeFadeCountMax)
					|| (wipeMode == TCanvas.WipeFadeOutMessage && wipeCount >= WipeFadeCountMax)
					|| (wipeMode == TCanvas.WipeHTBlind && wipeCount >= WipeHBlindPitch)
					|| (wipeMode == TCanvas.WipeHBBlind && wipeCount >= WipeHBlindPitch)
					|| (wipeMode == TCanvas.WipeVLBlind && wipeCount >= WipeVBlindPitch)
					|| (wipeMode == TCanvas.WipeVRBlind && wipeCount >= WipeVBlindPitch)
					|| (wipeMode == TCanvas.WipeTtoB && wipeCount >= WipeTBCountMax)
					|| (wipeMode == TCanvas.WipeBtoT && wipeCount >= WipeTBCountMax)
					|| (wipeMode == TCanvas.WipeLtoR && wipeCount >= WipeLRCountMax)
					|| (wipeMode == TCanvas.WipeRtoL && wipeCount >= WipeLRCountMax)
					|| (wipeMode == TCanvas.WipeHin && wipeCount >= WipeHinoutCountMax)
					|| (wipeMode == TCanvas.WipeHout && wipeCount >= WipeHinoutCountMax)
					|| (wipeMode == TCanvas.WipeVin && wipeCount >= WipeVinoutCountMax)
					|| (wipeMode == TCanvas.WipeVout && wipeCount >= WipeVinoutCountMax)
					|| (wipeMode == TCanvas.WipeHShutter && wipeCount > (WipeHShutterCountMax + 1))
					|| (wipeMode == TCanvas.WipeVShutter && wipeCount > (WipeVShutterCountMax + 1))
					|| (wipeMode >= TCanvas.WipeShake && wipeMode <= TCanvas.WipeShakeH && wipeCount > WipeShakeCountMax)
					|| (wipeMode >= TCanvas.WipeShake2 && wipeMode <= TCanvas.WipeShakeH2 && wipeCount >= WipeShake2CountMax)){
				wipeMode = TCanvas.WipeNone;
			}
			// 上スクロール
			if (wipeMode == TCanvas.WipeScrollUp) {
				// Moves toward getBGScrollHeight and clamps there: pitch 4 from Y -98 with limit
				// -100 lands on -102, then is set to -100.
				int limitpos = getBGScrollHeight();
				if (layer[0].getY() > limitpos) {
					layer[0].addY(-scrollPitch);
					if (layer[0].getY() < limitpos) {
						layer[0].setY(limitpos);
					}
					// Each step requests a rebuild, so the moved background reaches the back
					// buffer within this same tick.
					setRenewFlag();
				} else {
					// Already at or past the limit, for instance Y 0 with a background no taller
					// than the canvas, the scroll ends at once.
					wipeMode = TCanvas.WipeNone;
				}
			}
			// 下スクロール
			else if (wipeMode == TCanvas.WipeScrollDown) {
				// Scroll down moves back toward Y 0 from a negative position, clamped at 0.
				int limitpos = 0;
				if (layer[0].getY() < limitpos) {
					layer[0].addY(scrollPitch);
					if (layer[0].getY() > limitpos) {
						layer[0].setY(limitpos);
					}
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			}
			// 左スクロール
			else if (wipeMode == TCanvas.WipeScrollLeft) {
				// Same rule horizontally, toward getBGScrollWidth.
				int limitpos = getBGScrollWidth();
				if (layer[0].getX() > limitpos) {
					layer[0].addX(-scrollPitch);
					if (layer[0].getX() < limitpos) {
						layer[0].setX(limitpos);
					}
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			}
			// 右スクロール
			else if (wipeMode == TCanvas.WipeScrollRight) {
				int limitpos = 0;
				if (layer[0].getX() < limitpos) {
					layer[0].addX(scrollPitch);
					if (layer[0].getX() > limitpos) {
						layer[0].setX(limitpos);
					}
					setRenewFlag();
				} else {
					wipeMode = TCanvas.WipeNone;
				}
			}
		}
		// 背景の構築
		if (renewFlag == true) {
			// The layers are composed first, then the title menu, staff roll and map renderers on
			// avg draw on the same canvas, above every layer.
			drawBackBuffer();
			// スプライトの描画(titleMenu)
			avg.ttitlemenu.render(canvasBack);
			avg.tStaffRoll.render(canvasBack);
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
		}
	}



}

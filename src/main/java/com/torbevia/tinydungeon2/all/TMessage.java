/*
 * Drives the script player's text window. A script step calls startMessage. The activity's phase
 * loop then calls tickMessage to reveal characters at the configured speed, and tickMessageWait
 * until a center key press, skip mode, auto mode or a message without key wait resumes the script
 * through setInitScriptTick. The inner Message class reads its layout from an XML resource and
 * draws each character with a one-pixel shadow into a text bitmap. It then composites frame, face,
 * name plate, text and an animated key-wait mark into a full-canvas bitmap shown by an ImageView.
 * Font size, face file and position, frame type and mode are mirrored into the activity's script
 * data, and render reloads the face from there.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import org.xmlpull.v1.XmlPullParser;

//TMessage: メッセージ処理

//TODO
// ・メッセージ表示のアルゴリズムをまとめなおす
// ・メッセージ部分のパーツ化

public class TMessage {
	private GlobalData globaldata;
	private Context context;
	private Avg activity;		//実行主体
	private TScreenStatus tScreenStatus;

	/**
	 * When false, tickMessageWait resumes the script at once instead of waiting for a key.
	 */
	private boolean messageWait;			//キー入力待ちの有無
	/**
	 * Ticks left before the next character is drawn; it is reloaded as (2 - message speed) times
	 * (character wait + 1).
	 */
	private int messageWaitCounter;

	public Message meswin;														//メッセージウィンドウのインスタンス

	/**
	 * Time in milliseconds when the full text became visible; auto mode advances once (2 - auto
	 * speed) seconds have passed since then.
	 */
	private long autoTimer;
	
	/**
	 * TMessageのインスタンス化を行う
	 * @param context コンテキスト
	 */
	TMessage(Context context, TScreenStatus tScreenStatus) {
		this.context = context;
		// The context must be the Avg activity, or this cast throws ClassCastException.
		activity = (Avg)context;
		globaldata = activity.globaldata;
		this.tScreenStatus = tScreenStatus;
		
		// Message reads tScreenStatus to size its bitmaps, so it must be built after that field is
		// assigned.
		meswin = new Message(context);
	}

	/**
	 * レイヤのレンダリング
	 * @param canvas 作画
	 */
	public void renderMessageView(Canvas canvas) {
		// A hidden window draws nothing and leaves the target canvas as it was.
		if (meswin.getVisible() == false ) return;

		// Turning the cache off discards the old cached bitmap, so turning it back on makes
		// getDrawingCache rebuild it from the view's current image.
		meswin.imageView.setDrawingCacheEnabled(false);
		meswin.imageView.setDrawingCacheEnabled(true);
		Bitmap imagedest = meswin.imageView.getDrawingCache(); 
		if (imagedest != null){
			// The source rectangle is the visible surface area inside the view's full-canvas
			// bitmap; drawBitmap scales it to fill the whole target canvas.
			int dleft = ((Avg)context).tScreenStatus.left;						//コピー元左上座標x
			int dtop = ((Avg)context).tScreenStatus.top;						//コピー元左上座標y
			int dright = ((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth;		//コピー元右下座標x
			int dbottom = ((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight;		//コピー元右下座標y
			Rect rdest = new Rect(dleft, dtop, dright, dbottom); 
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			canvas.drawBitmap(imagedest, rdest, new Rect(0, 0, width, height), null);
		}
	}
	
	/**
	 * メッセージの再開
	 */
	public void restartMessage() {
		// Only the countdown is reset; the string position is kept, so revealing continues from
		// the character reached so far.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(TStatus.PMessageTick);		//メッセージ処理へ
	}
	
	/**
	 * メッセージウィンドウを消す
	 */
	public void startMessageWindowOff() {
		// Only visibility changes; the text bitmap and string position are kept for
		// tickMessageWindowOff to show again.
		if ( meswin.getVisible() ) {
			meswin.setVisible(false);		//メッセージウィンドウの表示を消す
		} 
	}
	
	/**
	 * メッセージ開始
	 * @param keywait キー入力待ちの有無
	 */
	public void startMessage(boolean keywait) {
		messageWait = keywait;
		// Example: with message speed 0 the counter starts at 2, so the first character appears on
		// the second tick; with speed 1 it appears on the first.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		// Skip mode or fast speed draws everything at once and starts the auto timer immediately,
		// bypassing the countdown.
		if ( activity.isSkip() == true || globaldata.environment.getMessageSpeed() == TData.MesSpeedFast ) {
			meswin.setVisible(true);
			meswin.flashChar();	//メッセージを一気に表示
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);		//メッセージ待ちへ
		} else {
			activity.setPhase(TStatus.PMessageTick);		//メッセージ処理へ
		}
	}
	
	/**
	 * メッセージ処理
	 * @param keyboard キーボード入力
	 */
	public void tickMessage(TKey keyboard) {

		// A center key press or skip mode finishes the message at once; the key is cleared so the
		// same press does not also dismiss the message in tickMessageWait.
		if ( keyboard.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() == true) {
			if ( keyboard.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
				keyboard.clear();											//キーバッファのクリア
				keyboard.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();	//メッセージを一気に表示
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);		//メッセージ待ちへ
		} else {
			// Otherwise count down one tick; at zero putChar draws the next character, or a whole
			// name run in one step.
			messageWaitCounter--;
			if ( messageWaitCounter <= 0 ) {
				int waittime = 0;
				waittime = meswin.tick();	//メッセージ処理
				// -1 means the string has ended; the auto timer starts from this moment.
				if ( waittime == -1 ) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(TStatus.PMessageWait);						//終了の場合
				} 
				// Example: speed 0 and a character wait of 3 give (2 - 0) * 4 = 8 ticks before the
				// next character; after the end, waittime -1 gives 0.
				messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (waittime + 1);
			}
		}
	}

	/**
	 * Ends the wait in one of two ways: auto mode after its delay once no voice is playing, or a
	 * center key, skip mode or a message started without key wait. Both paths clear the script's
	 * voice and call setInitScriptTick to resume the script.
	 */
	public void tickMessageWait(TKey keyboard) {
		if ( activity.isAuto() == true ) {
			// Example: auto speed 0 needs more than 2000 ms since autoTimer, auto speed 1 more
			// than 1000 ms.
			if ( autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis() ) {
				// Auto mode also waits for the current voice to finish playing.
				if ( ((Avg)context).tmediaplayer.isPlayingVoice() == false ) {
					((Avg)context).localdata.script.setVoice(null);
					activity.setInitScriptTick();
				}
			}
		}
		
		if ( keyboard.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() == true || messageWait == false) {
			if ( keyboard.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
				keyboard.clear();											//キーバッファのクリア
				keyboard.clearKeyCode();
			}
			// With the voice-cut setting on, advancing stops a voice still playing; otherwise the
			// voice keeps playing into the next step.
			if ( activity.tmediaplayer.isPlayingVoice() == true
					&& ((Avg)context).globaldata.environment.getVoiceCut() == true ) {
				activity.tmediaplayer.stopVoice(false);
			}
			// Turns off the key-wait mark that render draws.
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			// スキップ状態だと、
			if ( activity.isSkip() == true ) {
				((Avg)context).nowait = true;
			}
		}
	}
	
	/**
	 * メッセージウィンドウ再表示
	 * @param c 未使用
	 */
	public void tickMessageWindowOff(int c) {
		// Parameter c is ignored; the window reappears holding the text it had when hidden.
		meswin.setVisible(true);
	}
	


	
	/**
	 * Owns the window's bitmaps and layout. Text is drawn into stringimage in coordinates relative
	 * to the window origin, and render composites everything into imageBase, the bitmap shown by
	 * imageView.
	 */
	class  Message {
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		
		/**
		 * Current message font size; setFontSize also resets both pitches to it.
		 */
		private int fontSize = 24;						//フォントサイズ
		private int fontSizeDefault = 24;			//初期設定のフォントサイズ
		private int nameFontSize = 24;				//名前のフォントサイズ

		private int fontPitchX = 24;					//字間
		private int fontPitchY = 26;					//行間
		/**
		 * Extra spacing beyond the font size, computed once in the constructor from PitchX/PitchY
		 * and FontSize; a full-width character advances fontPitchX + fontPitchXAd pixels.
		 */
		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		
		private Avg avg;
		/**
		 * -1 stands for no mode and forces setMode to rebuild everything.
		 */
		private int mode;										//モード
																					//  0:ウィンドウ　1:ノベル
		private int frameType;							//フレームパターン
		
		private Canvas canvasBase;					//レンダリング
		private Bitmap imageBase;
		private ImageView imageView;					//表示用のビュー
		
		private Paint textPaint;							//フォント
		private Paint.FontMetrics fontMetrics;		//フォントのメトリクス

		private boolean visible;							//表示される？

		private Bitmap frameimage;
		/**
		 * Left cap, stretchable center and right cap of the name plate; all null in novel mode.
		 */
		private Bitmap nameimagel, nameimagec, nameimager;
		/**
		 * Name text drawn with a shadow by setString; one window wide and as tall as the center
		 * cap.
		 */
		private Bitmap nameimage;
		private Bitmap stringimage;	
		private Bitmap exstringimage;				//外字画像
		public Bitmap faceimage;
		private Canvas stringcanvas;					//文字バッファ
		private Canvas namecanvas;					//名前用画像
		
		/**
		 * Size of the frame bitmap, or of the whole canvas in novel mode.
		 */
		private int windowwidth;						//メッセージウィンドウの幅
		private int windowheight;					//メッセージウィンドウの高さ
		public int faceDefaultX;						//フェイス画像の初期位置x
		public int faceDefaultY;						//フェイス画像の初期位置y
		
		/**
		 * Top-left of the frame on the canvas; the text bitmap is drawn at the same point.
		 */
		private int windowx;							//メッセージウィンドウ表示位置x
		private int windowy;							//メッセージウィンドウ表示位置y
		
		private int messagex;							//メッセージ表示位置x
		private int messagey;							//メッセージ表示位置y
		/**
		 * Pixel width of a line, (fontPitchX + fontPitchXAd) * messageLength; putChar wraps when a
		 * character would cross it.
		 */
		private int messagewidth;					//メッセージ表示幅x
		/**
		 * Characters per line, taken from WinLength or NovelLength depending on the mode.
		 */
		private int messageLength;					//メッセージ最大幅
		
		/**
		 * Next character position inside stringimage.
		 */
		private int fx;										//文字表示座標x
		private int fy;										//文字表示座標y
		private int lastfx;									//文字表示位置x:キーウェイト用
		private int lastfy;									//文字表示位置y:キーウェイト用
			
		private Bitmap keywaitimage;				//キーウェイト画像
		private boolean keywait;
		/**
		 * Animation counter for the key-wait mark; it cycles 0 to 39, four renders per frame of
		 * the ten-frame strip.
		 */
		private int keywaitcount;
		
		/**
		 * Set once the whole string is drawn; render shows the key-wait mark only when this and
		 * keywait are both true.
		 */
		private boolean messagefinish;
		/**
		 * Characters still to draw; null after clearString, which makes both putChar forms return
		 * without drawing.
		 */
		private TString Msgstring;					//メッセージ　TString
		
		private int fcnt;										//표시한 글자수를 카운트한다

		/**
		 * Width the center cap is stretched to; zero means no name plate is drawn.
		 */
		private int namewidth;						//名前幅

		//ウィンドウ用メッセージパラメータ
		private int winMessagex;			//ウィンドウ表示の場合のメッセージ表示位置x
		private int winMessagey;			//ウィンドウ表示の場合のメッセージ表示位置y
		private int winMessageLength;	//ウィンドウ表示の場合のメッセージ最大幅
		private int winLineCount;				//ウィンドウメッセージの行数
		
		//ノベル用メッセージパラメータ
		private int novelMessagex;			//ノベル表示の場合のメッセージ表示位置x
		private int novelMessagey;			//ノベル表示の場合のメッセージ表示位置y
		private int novelMessageLength;	//ノベル表示の場合のメッセージ最大幅

		//名前部分
		private int nameOffsetX;				//名前ウィンドウの左上座標x
		private int nameOffsetY;				//名前ウィンドウの左上座標y
		private int nameStringOffsetX;	//名前文字列のオフセットx
		private int nameStringOffsetY;	//名前文字列のオフセットy
		private int waitx;							//キーウェイト表示位置 x
		private int waity;							//キーウェイト表示位置 y
		/**
		 * Vertical shift applied when a character is drawn as an image.
		 */
		private int exOffsetY;					//外字のオフセットy
		
		/**
		 * コンストラクタ
		 */
		public Message(Context context) {
			
			avg = (Avg) context;
			XmlResourceParser mmxml = context.getResources().getXml(R.xml.xml_meswin);
			try {
				// Walks every XML event, parsing each known tag's text as an integer and ignoring
				// unknown tags. A missing tag leaves the field's initial value, and any exception,
				// such as a non-numeric value, silently stops the parse at that point.
				while (mmxml.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch(mmxml.getEventType()) {
					case XmlPullParser.START_TAG:
						if ( mmxml.getName().equals("FontSize") ) {
							fontSizeDefault = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WinOffsetX") ) {
							winMessagex = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WinOffsetY") ) {
							winMessagey = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NovelOffsetX") ) {
							novelMessagex = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NovelOffsetY") ) {
							novelMessagey = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("PitchX") ) {
							fontPitchX = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("PitchY") ) {
							fontPitchY = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WinLength") ) {
							winMessageLength = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WinLineCount") ) {
							winLineCount = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NovelLength") ) {
							novelMessageLength = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NameFontSize") ) {
							nameFontSize = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NameOffsetX") ) {
							nameOffsetX = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NameOffsetY") ) {
							nameOffsetY = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NameStringOffsetX") ) {
							nameStringOffsetX = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("NameStringOffsetY") ) {
							nameStringOffsetY = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WaitX") ) {
							waitx = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("WaitY") ) {
							waity = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("ExWinOffsety") ) {
							exOffsetY = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("FaceX") ) {
							faceDefaultX = Integer.parseInt(mmxml.nextText());
						} else if ( mmxml.getName().equals("FaceY") ) {
							faceDefaultY = Integer.parseInt(mmxml.nextText());
						}
						break;
					}
					// nextText leaves the parser on the end tag, so next moves on to the following
					// event.
					mmxml.next();
				}
			} catch (Exception e) {
			}
			
			fontSize = fontSizeDefault;
			((Avg)context).localdata.script.setFontSizeDefault(fontSizeDefault);
		
			// Example: PitchX 26 with FontSize 24 gives 2 pixels of extra letter spacing. These
			// offsets outlive later font size changes, which reset the pitches themselves to the
			// font size.
			fontPitchXAd = fontPitchX - fontSizeDefault;
			fontPitchYAd = fontPitchY - fontSizeDefault;
		
			avg.localdata.script.setFontSize(fontSize);
			
			// -1 matches no mode, so setMode below takes the full loading branch rather than the
			// same-mode branch.
			mode = -1;
			frameType = 0;
			// setMode runs here before imageView exists, which is why setMode checks imageView for
			// null.
			setMode(ModeWindow);
			
			// 表示用のViewを生成する
			imageView = new ImageView(avg);
			// The view fills the content area; its only image is imageBase, sized to the full
			// canvas.
			avg.addContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			imageView.setImageBitmap(imageBase);
			
			// Paintはアンチエイリアスで字の形を作成
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL));
			// drawChar uses fontMetrics.top to turn a top-left position into a baseline, so the
			// metrics are refreshed whenever the text size changes.
			fontMetrics = textPaint.getFontMetrics();
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;																											//読み込み時サイズ調整を行わない
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;													//PNGを読むときにARGB_8888形式を指定する
			// A horizontal strip of ten equal frames, cut apart in render.
			keywaitimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.keywait, opt);
			visible = false;
			
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
			
		}

		//ウィンドウ配置で文字列を中央に配置する
		public int centeringChars(Canvas c, String string, int dx, int dy, int col) {
			return centeringChars(c, string, dx, dy, col, 0);
		}
		
		//ウィンドウ配置で文字列を中央に配置する
		public int centeringChars(Canvas c, String string, int dx, int dy, int col, int outlinecol) {

			//中央寄せの位置のお修正量を計算
			int offset = 0;
			// Widths are measured at the current font size and summed over all characters, and
			// drawing starts half that width left of dx. Example: five full-width characters at
			// pitch 24 sum to 120, so drawing starts at dx - 60.
			TString msgstring = new TString(string, fontSize);
			TCharacter tchar;
			while ( true ) {
				tchar = msgstring.getCharacter();
				if ( tchar == null ) break;
				offset += tchar.pitch;
			}
			
			// Returns the color of the last character drawn, as drawChars does.
			return drawChars(c, string, dx-offset/2, dy, col, outlinecol);
		}
		
		//文字列バッファと画像バッファをクリアする
		public void clearString() {
			// Drops the remaining string and moves the pen back to the first line; the name plate
			// is left as it is.
			Msgstring = null;
			fx = messagex;
			fy = messagey;
			stringimage.eraseColor(Color.TRANSPARENT);	//一旦全体を透明にする
			((Avg)TMessage.this.context).tcanvas.invalidate();
			imageView.invalidate();
		}
		
		//文字を１字描画
		public int drawChar(Canvas c, char ch, int dx, int dy, int col) {
			return drawChar(c, ch, dx, dy, col, 0);
		}
		
		// 文字を１字描画
		// 全角文字の場合は全角文字幅を、半角文字の場合は半角文字幅のピッチに変更する
		public int drawChar(Canvas c, char ch, int dx, int dy, int col, int outlinecol) {
			int pitch;
			int len = 1;
			char[] str = { '1' };

			// FontMetrics.top is negative, so subtracting it moves dy from the top of the
			// character cell down to the baseline that drawText expects.
			dy -= fontMetrics.top;

			textPaint.setColor(col);
			str[0] = ch;
			len = str.length;

			c.drawText(str, 0, len, dx, dy, textPaint) ;
			// Half-width characters advance half a full pitch: with pitch 24 and no extra spacing,
			// 12 pixels instead of 24.
			if ( TF.isHankaku(ch) ) {
				pitch = (fontPitchX + fontPitchXAd) / 2;
			} else {
				pitch = fontPitchX + fontPitchXAd;
			}
			return pitch;
		}
		
		//文字列を描画
		public int drawChars(Canvas c, String str, int dx, int dy, int col) {
			return drawChars(c, str, dx, dy, col, 0);
		}
		
		//文字列を描画
		public int drawChars(Canvas c, String str, int dx, int dy, int col, int outlinecol) {
			int orgx;
			TString tstring;
			TCharacter tchar;

			orgx = dx;
			// Each character carries its own color, starting from col, so color changes inside the
			// string are honored.
			tstring = new TString(str, col, fontSize);
			while ( true ) {
				tchar = tstring.getCharacter();
				if ( tchar == null ) {	//文字列が終わりだったら脱出
					break;
				}
				
				// \n の場合
				if ( tchar.character == '\n' ) {
					// A newline returns to the starting x and moves down one line pitch.
					dx = orgx;
					dy += fontPitchY + fontPitchYAd;
				} else {
					// The last color used is returned so a caller can continue drawing in it.
					col = tchar.color;
					dx += drawChar(c, tchar.character, dx, dy, tchar.color, outlinecol);
				}
				
				if ( tchar == null ) break;
			}
			return col;
		}

		public void fadeVisible(boolean b) {
			// With effects off or while skipping, setWipe turns the window's fade into a plain copy
			// (mode 1) that neither shows nor hides it, so the window takes its state at once.
			if ( ((Avg)TMessage.this.context).tcanvas.isPlainWipe() ) {
				setVisible(b);
			} else if ( visible != b ) {
				// まず描き込んでから
				((Avg)TMessage.this.context).tcanvas.setWipe(b == true ? TCanvas.WipeFadeInMessage : TCanvas.WipeFadeOutMessage, null, 0);
				// visible still holds the old state here: a fade-out draws the current window into
				// imageBase before the wipe, while a fade-in only clears it and drops the face.
				render();
				((Avg)TMessage.this.context).tcanvas.setRenewFlag();
				// Both directions leave visible true and the view shown, so after a fade-out
				// visible is still true.
				visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Draws every remaining character in one call and marks the message finished, so render
		 * can show the key-wait mark.
		 */
		public void flashChar() {
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		/**
		 * モード取得
		 * @return モード
		 * <li>ウィンドウ表示 Message.ModeWindow
		 * <li>ノベル表示 Message.ModeNovel
		 */
		public int getMode() {
			return mode;
		}

		/**
		 * 表示状態の取得
		 * @return	表示状態を取得する
		 */
		public boolean getVisible() {
			return visible;
		}

		/**
		 * メッセージウィンドウの行数
		 * @return	メッセージウィンドウの行数
		 */
		public int getWindowLineCount() {
			return winLineCount;
		}

		/**
		 * メッセージの文字列を一文字描画する
		 */
		public int putChar() {
			// Draws the next visible character and returns its wait value. Newlines are consumed
			// without returning, and characters flagged isName keep the loop going, so a whole
			// name run is drawn in one call. Returns -1 when the string ends before any character
			// is drawn.
			TCharacter tchar = null;
			int wait = -1;

			if ( Msgstring == null ) return wait;

			while ( true ) {
				tchar = Msgstring.getCharacter();
				if ( tchar != null && tchar.character == '\n' ) {
					fx = messagex;
					fy += fontPitchY + fontPitchYAd;
				} else {
					// End of string or a NUL character stops drawing; wait is still -1 unless a
					// name character was drawn in this call.
					if ( tchar == null || tchar.character == '\0' )	return wait;		//文字列末
					// Wrap when the character would cross the right edge: with messagex 20, width
					// 600 and pitch 24, a character at fx 610 moves to the next line.
					if ( fx + tchar.pitch > messagex + messagewidth ) {
						fx = messagex;
						fy += fontPitchY + fontPitchYAd;
					}
					//////////////////////////////////////////
					if ( "".equals(tchar.excharacter) ) {
						// 文字の表示
						// 上にテキストシャドウをつける
						drawChar(stringcanvas, tchar.character, fx+1, fy+1, 0xff000000);
						// A black copy one pixel down and right is drawn first, then the colored
						// character over it.
						drawChar(stringcanvas, tchar.character, fx, fy, tchar.color);
					} else {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inScaled = false;																											//読み込み時サイズ調整を行わない
						opt.inPreferredConfig = Bitmap.Config.ARGB_8888;																	//PNGを読むときにARGB_8888形式を指定する

						// 画像の文字を表示
						switch ( tchar.character ) {
						case '○':
						case '～':		// チルダ
						case '…':		// 中の点
						case '―':
						case '外':		// 外字
							{
								// The excharacter text is used as a drawable resource name, and
								// the image is drawn at the pen position shifted down by
								// exOffsetY.
								int id = TMessage.this.context.getResources().getIdentifier(tchar.excharacter, "drawable", TMessage.this.context.getPackageName());
								exstringimage = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);
							}
							break;
						}
						// ターゲットは真ん中辺に来る
						stringcanvas.drawBitmap(exstringimage, fx, fy+exOffsetY, null);
						tchar.excharacter = "";
					}
					//////////////////////////////////////////
					((Avg)TMessage.this.context).tcanvas.invalidate();		//キャンバスに表示されるようにする
					imageView.invalidate();		//キャンバスに表示されるようにする
					wait = tchar.wait;
					
					fx += tchar.pitch;
					// Pen position after the last drawn character, used to place the novel-mode
					// key-wait mark.
					lastfx = fx;
					lastfy = fy;
	
					fcnt++;
					// 画面名前処理
	
					if ( tchar.isName == false )  return wait;
				}
				
				if ( tchar == null )	return wait;		//文字列末
			}
		}
		
		
		/**
		 * 指定した文字数に達するまでメッセージの文字列を描画する
		 * @param backlog	描画する文字数の上限
		 */
		public void putChar(final int backlog ) {
			// Draws characters without returning between them until backlog iterations counted
			// from fcnt have run or the string ends. Newlines use up iterations, fcnt is not
			// advanced, and isName and wait values play no part. flashChar passes
			// Integer.MAX_VALUE, so the loop runs to the end of the string.
			TCharacter tchar = null;
			if ( Msgstring == null ) return;
			if ( backlog <= 0 ) return;

			tchar = null;
			// 先に進める
			for ( int i=fcnt; i<backlog; i++ ) {

				tchar = Msgstring.getCharacter();
				if ( tchar != null && tchar.character == '\n' ) {
					fx = messagex;
					fy += fontPitchY + fontPitchYAd;
				} else {
					// Only the end of the string stops this loop; a NUL character is passed to
					// drawChar like any other.
					if ( tchar == null )	return;		//文字列末
					if ( fx + tchar.pitch > messagex + messagewidth ) {
						fx = messagex;
						fy += fontPitchY + fontPitchYAd;
					}
					// Same shadow-then-color drawing and image-character handling as putChar().
					if ( tchar.excharacter == "" ) {
						// 文字の表示
						// 上にテキストシャドウをつける
						drawChar(stringcanvas, tchar.character, fx+1, fy+1, 0xff000000);
						drawChar(stringcanvas, tchar.character, fx, fy, tchar.color);
					} else {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inScaled = false;																											//読み込み時サイズ調整を行わない
						opt.inPreferredConfig = Bitmap.Config.ARGB_8888;																	//PNGを読むときにARGB_8888形式を指定する

						// 画像の文字を表示
						switch ( tchar.character ) {
						case '○':
						case '～':		// チルダ
						case '…':		// 中の点
						case '―':
						case '外':		// 外字
							{
								int id = TMessage.this.context.getResources().getIdentifier(tchar.excharacter, "drawable", TMessage.this.context.getPackageName());
								exstringimage = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);
							}
							break;
						}
						// ターゲットは真ん中辺に来る
						stringcanvas.drawBitmap(exstringimage, fx, fy+exOffsetY, null);
						tchar.excharacter = "";
					}
					((Avg)TMessage.this.context).tcanvas.invalidate();		//キャンバスに表示されるようにする
					imageView.invalidate();		//キャンバスに表示されるようにする
	
					fx += tchar.pitch;
					lastfx = fx;
					lastfy = fy;
				}
			}
		}
		
		//現在の描画状態を表示用バッファに描画する
		public void render() {
			render(0, 0);
		}
		/**
		 * Rebuilds imageBase from scratch on each call: frame, face, text, name plate and key-wait
		 * mark in that order, each drawn over the earlier ones; x and y shift the whole window.
		 */
		public void render(int x, int y) {
			Canvas c = canvasBase;
			imageBase.eraseColor(Color.TRANSPARENT);
			if ( visible == true ) {
				TF.DrawBitmap(c, frameimage, x + windowx, y + windowy);
				// A face dropped while hidden, or never loaded, is reloaded from the name and
				// position kept in the script data, unless that name is 'clear'.
				if ( faceimage == null && "clear".equals(((Avg)TMessage.this.context).localdata.script.getFaceFileName()) == false ) {
					setFaceWindow(((Avg)TMessage.this.context).localdata.script.getFaceFileName(),
							((Avg)TMessage.this.context).localdata.script.getFaceX(),
							((Avg)TMessage.this.context).localdata.script.getFaceY()
							);
				}
				if ( faceimage != null ) {
					TF.DrawBitmap(c, faceimage, x + ((Avg)TMessage.this.context).localdata.script.getFaceX(), y + ((Avg)TMessage.this.context).localdata.script.getFaceY());
				}
					
				TF.DrawBitmap(c, stringimage, x + windowx, y + windowy);
				// The name plate is drawn only in window mode, and only when setString found a
				// name.
				if ( mode == ModeWindow && namewidth > 0 ) {
					// 名前ウィンドウの描画
					int sx = x + windowx + nameOffsetX;
					// The plate sits above the frame's top edge by the cap's height, then moves by
					// nameOffsetY.
					int sy = y + windowy - nameimagel.getHeight() + nameOffsetY;
					TF.DrawBitmap(c, nameimagel, sx, sy);
					sx += nameimagel.getWidth();
					// The center image is stretched horizontally to namewidth, with the right cap
					// drawn after it.
					c.drawBitmap(nameimagec, new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight()),
							new Rect(sx, sy, sx+namewidth, sy+nameimagec.getHeight()), null);
					TF.DrawBitmap(c, nameimage, sx + nameStringOffsetX, sy + nameStringOffsetY);
					sx += namewidth;
					TF.DrawBitmap(c, nameimager, sx, sy);
				}
				if ( messagefinish == true && keywait == true ) {
					// キーウエイトの描画
					final int frameheight = keywaitimage.getHeight();
					// Example: a 400x40 strip gives ten 40x40 frames.
					final int framewidth = keywaitimage.getWidth() / 10;
					int sx = x;
					int sy = y;
					// Frame index 0 to 9, advancing every four renders.
					int ix = keywaitcount / 4;
					
					// Window mode puts the mark at the frame's bottom-right corner, inset by waitx
					// and waity; novel mode puts it 8 pixels after the last character, with its
					// bottom on the bottom of that line's character cell.
					if ( mode == ModeWindow ) {
						// ウィンドウモードの場合
						sx += windowx + windowwidth - framewidth - waitx;
						sy += windowy + windowheight - frameheight - waity;
					} else if ( mode == ModeNovel ) {
						// ノーベルモードの場合
						sx += lastfx + 8;
						sy += fontSize + lastfy - keywaitimage.getHeight();
					}
					
					// ターゲットをキャンバスにしてしまう
					c.drawBitmap(keywaitimage, new Rect(ix * framewidth, 0, ix * framewidth + framewidth, frameheight),
							new Rect(sx, sy, sx + framewidth, sy + frameheight), null);
					// Counts 0 to 39 and wraps, so each of the ten frames shows for four renders.
					if ( keywaitcount >= 9*4 + 3) {
						keywaitcount = 0;
					} else {
						keywaitcount++;
					}
					((Avg)TMessage.this.context).tcanvas.invalidate();		//キャンバスに表示されるようにする
					imageView.invalidate();		//キャンバスに表示されるようにする
				}
			} else {
				// A hidden window drops the face bitmap; the next visible render reloads it from
				// the script data.
				faceimage = null;
			}
		}
	
		//文字を再描画する
		public void reputChar() {
			putChar(fcnt);
		}

		// ビューのアルファ設定
		public void setAlpha(int i) {
			// Opacity of the whole view, from 0 to 255.
			imageView.setAlpha(i);
			
		}

		/**
		 * 描画位置を改行する
		 */
		public void setCR() {
			fx = messagex;
			fy += fontPitchY + fontPitchYAd;
		}

		/**
		 * フェイスグラフィックのロード
		 * 
		 * @param fname
		 */
		public void setFaceWindow(String fname) {
			// 'clear' is the name meaning no face. Any other name is stored in the script data,
			// loaded through tstorage, and placed at the FaceX/FaceY defaults from the XML.
			if ( "clear".equals(fname) == false ) {
				((Avg)TMessage.this.context).localdata.script.setFaceFileName(fname);
				faceimage = ((Avg)TMessage.this.context).tstorage.loadImage(((Avg)TMessage.this.context).localdata.script.getFaceFileName());
				((Avg)TMessage.this.context).localdata.script.setFaceX(faceDefaultX);
				((Avg)TMessage.this.context).localdata.script.setFaceY(faceDefaultY);
			} else {
				((Avg)TMessage.this.context).localdata.script.setFaceFileName("clear");
				faceimage = null;
			}
		}
		
		/**
		 * フェイスグラフィックのロード
		 * 
		 * @param fname
		 * @param x Face位置
		 * @param y Face位置
		 */
		public void setFaceWindow(String fname, int x, int y) {
			((Avg)TMessage.this.context).localdata.script.setFaceFileName(fname);
			((Avg)TMessage.this.context).localdata.script.setFaceX(x);
			((Avg)TMessage.this.context).localdata.script.setFaceY(y);
			// Unlike the one-argument form, 'clear' is not special here; render only calls this
			// when the stored name is not 'clear'.
			faceimage = ((Avg)TMessage.this.context).tstorage.loadImage(((Avg)TMessage.this.context).localdata.script.getFaceFileName());
		}

		/**
		 * フォントサイズ変更
		 * @param width フォントサイズ
		 */
		public void setFontSize(int width) {
			// Zero selects the default size from the XML.
			if ( width == 0 ) {
				fontSize = fontSizeDefault;
			} else {
				fontSize = width;
			}
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			// Both pitches become the font size, and the extra spacing stays in fontPitchXAd/YAd.
			// Example: size 30, no extra x spacing and 20 characters per line give a 600-pixel
			// line.
			fontPitchX = fontSize;
			fontPitchY = fontSize;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}

		/**
		 * メッセージキーウェイト
		 * @param w キーウェイト
		 */
		public void setKeyWait(boolean w) {
			keywait = w; 
		}
		
		/**
		 * メッセージキーウェイト
		 */
		public void setKeyWait2() {
			// Sets both flags render needs for the key-wait mark, without drawing any remaining
			// characters.
			messagefinish = true;
			keywait = true;
		}
		
	
		/**
		 * モード変更
		 * @param mode モード
		 * <li>ウィンドウ表示 Message.ModeWindow
		 * <li>ノベル表示 Message.ModeNovel
		 */
		public void setMode(int mode) {
			// Always clears the finished state, hiding the key-wait mark until the next message
			// ends.
			messagefinish = false;
			// モードが同じ場合はフレーム処理

			if ( this.mode == mode ) {
				// Same mode: only a change of frame type in the script matters. Window mode
				// reloads its images by forcing the mode to -1 and calling itself, while novel
				// mode just records the new type.
				if ( this.frameType != ((Avg)TMessage.this.context).localdata.script.getFrameType() ) {
					frameType = ((Avg)TMessage.this.context).localdata.script.getFrameType();
					if ( mode == ModeWindow ) {
						// 別のフレームの画像はモード変更と同じく読み込む
						this.mode = -1;
						setMode(mode);
					}
				}
			} else {
				// New mode: it is recorded in the script data, full opacity is restored, and
				// layout, frame and text bitmaps are rebuilt, so earlier text in stringimage is
				// lost.
				this.mode = mode;
				((Avg)TMessage.this.context).localdata.script.setMessageMode(mode);
				//消去またはフェードイン　華麗にスルー
				if ( imageView != null ) imageView.setAlpha(255);
				if ( mode == ModeWindow ) {
					//------------------------------  ウインドウ表示
					messagex = winMessagex;					//メッセージの表示位置x
					fx = messagex;
					messagey = winMessagey;					//メッセージの表示位置y
					fy = messagey;
			
					messageLength = winMessageLength;		//メッセージの文字数

					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inScaled = false;																											//読み込み時サイズ調整を行わない
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;													//PNGを読むときにARGB_8888形式を指定する
					
					// The script's frame image array names four drawables: the frame, then the
					// name plate's left cap, center and right cap.
					String[] frameimages = ((Avg)TMessage.this.context).localdata.script.getFrameImage();
					frameType = ((Avg)TMessage.this.context).localdata.script.getFrameType();
					int id = TMessage.this.context.getResources().getIdentifier(frameimages[0], "drawable", TMessage.this.context.getPackageName());
					frameimage = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);

					// 名前ウィンドウ
					id = TMessage.this.context.getResources().getIdentifier(frameimages[1], "drawable", TMessage.this.context.getPackageName());
					nameimagel = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);
					// 名前ウィンドウ
					id = TMessage.this.context.getResources().getIdentifier(frameimages[2], "drawable", TMessage.this.context.getPackageName());
					nameimagec = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);
					// 名前ウィンドウ
					id = TMessage.this.context.getResources().getIdentifier(frameimages[3], "drawable", TMessage.this.context.getPackageName());
					nameimager = BitmapFactory.decodeResource(TMessage.this.context.getResources(), id, opt);
					
					windowwidth = frameimage.getWidth();					//フレームのサイズを取得
					windowheight = frameimage.getHeight();
					// The frame is centered horizontally and touches the bottom: a 760x160 frame
					// on an 800x480 canvas lands at (20, 320).
					windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;	
					windowy = (tScreenStatus.canvasHeight - windowheight);	
					messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		
					// 文字列イメージの作成
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);	//ウィンドウサイズの文字画像を作成する
					stringimage.eraseColor(Color.TRANSPARENT);;						//透過色でクリア
					stringcanvas = new Canvas(stringimage);
			
					// 名前文字列イメージの作成
					nameimage = Bitmap.createBitmap(windowwidth, nameimagec.getHeight(), Bitmap.Config.ARGB_8888);	// 名前ウィンドウサイズの文字画像を作成する
					nameimage.eraseColor(Color.TRANSPARENT);;						//透過色でクリア
					namecanvas = new Canvas(nameimage);
					
				} else if ( mode == ModeNovel ) {
					//------------------------------ ノベル表示
					messagex = novelMessagex;					//メッセージの表示位置x
					fx = messagex;
					messagey = novelMessagey;					//メッセージの表示位置y
					fy = messagey;
					messageLength = novelMessageLength;					//メッセージの文字数
					
					// Novel mode darkens the whole canvas with black at alpha 192 of 255 instead
					// of using a frame image.
					frameimage = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);	//フレームイメージの作成
					frameimage.eraseColor(Color.argb(192, 0, 0, 0));
					// There is no name plate in novel mode; render draws the plate only in window
					// mode.
					nameimagel = null;
					nameimager = null;
					nameimagec = null;
					windowwidth = frameimage.getWidth();					//フレームのサイズを取得
					windowheight = frameimage.getHeight();
					windowx = 0;	
					windowy = 0;	
					messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		
					// 文字列イメージの作成
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);	//ウィンドウサイズの文字画像を作成する
					stringimage.eraseColor(Color.TRANSPARENT);;						//透過色でクリア
					stringcanvas = new Canvas(stringimage);
			
					// 名前文字列イメージの作成
					nameimage = null;
					namecanvas = null;
				}
			}
		}
		
		/**
		 * 名前フォントサイズ変更
		 * @param width フォントサイズ
		 */
		public void setNameFontSize(int width) {
			// Changes the paint and pitches but not fontSize, so setString can measure and draw
			// the name at the name size and then restore the message size.
			textPaint.setTextSize(width);
			fontMetrics = textPaint.getFontMetrics();
			fontPitchX = width;
			fontPitchY = width;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		
		/**
		 * 文字列を設定する
		 * @param string 文字列
		 */
		public void setString(String string) {
			// Order matters: the name is measured and drawn at the name size, then the message
			// size is restored and the string is rebuilt at that size for the characters
			// themselves.
			setNameFontSize(nameFontSize);
			// This first TString is used only for the name and its width.
			Msgstring = new TString(string, nameFontSize);
			fcnt = 0;													//メッセージのカウンタ
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			// In window mode each new string starts on a cleared text bitmap at the first line; in
			// novel mode pen and bitmap are left alone, so new text continues below what is
			// already there.
			if ( mode == ModeWindow ) {
				// ウィンドウモードの場合、名前の設定を行う
				fx = messagex;
				fy = messagey;
				stringimage.eraseColor(Color.TRANSPARENT);						//透過色でクリア
            	namewidth = Msgstring.getNameWidth(true);
            	nameimage.eraseColor(Color.TRANSPARENT);
            	// Black shadow one pixel down and right first, then the name in white over it.
            	drawChars(namecanvas, Msgstring.getName(), 1, 1, 0xff000000);
            	drawChars(namecanvas, Msgstring.getName(), 0, 0, 0xffffffff);
            } else if ( mode == ModeNovel ) {
            	// 過去文字列の設定を行う
            	// やるだけ無駄な気がする
            	Msgstring.setDefaultStringIndex();
            }
			// setFontSize runs even when the size is unchanged, because setNameFontSize has just
			// switched the paint and pitches to the name size.
			if ( fontSize != ((Avg)TMessage.this.context).localdata.script.getFontSize() ) {
				setFontSize(((Avg)TMessage.this.context).localdata.script.getFontSize());
			} else {
				setFontSize(fontSize);
			}
			// この時点で座標が入っていないので
			Msgstring = new TString(string, fontSize);
		}

		public void setVisible(boolean b) {
			
			// Only an actual change sets the canvas renew flag or resets the alpha; the view's
			// visibility is set either way.
			if ( visible != b ) {
				if ( b == false ) {
					((Avg)TMessage.this.context).tcanvas.setRenewFlag();
				} else {
					// A fade-out leaves the view almost transparent; shown again, it is opaque.
					imageView.setAlpha(255);
				}
			}
			visible = b;
			imageView.setVisibility(visible == true ? View.VISIBLE : View.INVISIBLE );
		}
		
		/**
		 * メッセージ表示処理
		 * @return	-1:メッセージの終了
		 */
		public int tick() {
			int i;
			// putChar returns -1 when the string is exhausted, which marks the message finished so
			// the key-wait mark can appear.
			i = putChar();
			if ( i == -1 ) {
				messagefinish = true;
			}
			return i;
		}
	}
}

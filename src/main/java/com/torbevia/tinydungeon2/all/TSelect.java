/*
 * Shows a vertical menu of captioned choices as a full-screen overlay view and turns touch input
 * into a chosen index. makeSelect builds one SelectCaptionImage per script choice, with its
 * bitmaps prerendered, and makes the view visible. Each tick passes the key state to keyAction,
 * which moves focus between items; on a tap it reports the focused item's index to the script and
 * drops the items. Items are drawn in onDraw, or copied from this view's drawing cache onto
 * another canvas by renderSelectView.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View{

	//変数の設定
	private Context context;							//コンテキスト
	/**
	 * Null before makeSelect, after a choice and after destroy; onDraw and renderSelectView draw
	 * nothing while it is null.
	 */
	private SelectCaptionImage[] items;				//選択肢
	private boolean visible;						//表示状態
	
	//コンストラクタ
	public TSelect(Context context) {
		super(context);
		this.context = context;
		((Avg)this.context).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setVisibility(View.INVISIBLE);
	}
	
	/*************************************************************************************
	*キー操作
	*************************************************************************************/
	
	//キーアクション
	//未確定 -1、確定時は選択肢番号
	private int keyAction(TKey key){
		
		int i;
		
		// Stays -1 unless this call sees a tap while an item is focused.
		int rc = -1;
		int status = key.getStatus();

		//ダウンを処理
		if (status == TKey.S_Down) {
			// A press focuses the enabled item under it without unfocusing the others; checkPos
			// rejects disabled items, so they never gain focus.
			TPoint p = key.getDownPoint();
			for(i=0; i<items.length; i++){
				if (items[i] != null) {
					if (p != null) {
						if (items[i].checkPos(p.x, p.y) == true) {
							items[i].setFocused(true);
						}
					}
				}
			}
			return rc;
		}

		//アップまたはキャンセルを処理
		if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			i = 0;
			while(i < items.length) {
				if (items[i] != null) {
					if (items[i].getFocused() == true) {
						rc = i;
					}
					items[i].setFocused(false);
				}
				i++;
			}
			
			key.clear();
			key.clearKeyCode();
		}

		//移動中を処理（押下位置と現在位置が同じ選択肢上ならフォーカス）
		if (status == TKey.S_Move || status == TKey.S_LongMove) {
			TPoint downPoint = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			for(i=0; i<items.length; i++){
				if (items[i] != null) {
					if(downPoint != null && current != null){
						// Focus holds only while both the press point and the current point lie on
						// the same item, so dragging off an item cancels it.
						if (items[i].checkPos(downPoint.x, downPoint.y) && items[i].checkPos(current.x, current.y)) {
							items[i].setFocused(true);
						} else {
		 					items[i].setFocused(false);
						}
					}else{
						items[i].setFocused(false);
					}
				}
			}
		}

		//状態7を処理（選択肢上ならキーをクリアし、フォーカスを外す）
		if (status == TKey.S_Fling) {
			// A fling that began on an item is consumed and every item loses focus, so a fling
			// never makes a choice.
			TPoint p = key.getDownPoint();
			for(i=0; i<items.length; i++){
				if (items[i] != null) {
					if (p != null) {
						if (items[i].checkPos(p.x, p.y) == true) {
							key.clear();
							key.clearKeyCode();
						}
					}
					items[i].setFocused(false);
				}
			}
		}

		return rc;
	}
	
	/*************************************************************************************
	* 破棄・描画
	*************************************************************************************/
	
	//デストラクタ
	public void destroy() {
		// 選択肢への参照を外す
		this.items = null;
			
		//非表示
		this.setVisible(false);
	}
	
	//表示取得
	public boolean getVisible() {
		return visible;
	}
	
	//レンダリング
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int i;
		// Nothing is drawn while hidden, with no items, or while the context reports its
		// message-off flag.
		if (!visible || items == null || ((Avg) context).isMesOffFlag()) {
			return;
		}
		for(i=0; i<items.length; i++){
			if (items[i] != null) {
				items[i].render(context, canvas);
			}
		}
	}
	
	
	//レンダリング
	public void renderSelectView(Canvas canvas) {
		if (!visible || items == null || ((Avg) context).isMesOffFlag()) {
			return;
		}
		
		((Avg)context).tSelect.setDrawingCacheEnabled(false);
		((Avg)context).tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap = ((Avg)context).tSelect.getDrawingCache();
        
		int x = ((Avg)context).tScreenStatus.left;					// 描画元の基準位置（Ｘ座標）
		int y = ((Avg)context).tScreenStatus.top;					// 描画元の基準位置（Ｙ座標）
		Rect src;
		int dest_right = 0;
		int dest_bottom = 0;
		
		// Crops the surface rectangle out of the full-screen bitmap and stretches it over the
		// whole target canvas.
		src = new Rect(x,															// 描画元の左
							y,															// 描画元の上
							x+((Avg)context).tScreenStatus.surfaceWidth,							// 描画元の右
							y+((Avg)context).tScreenStatus.surfaceHeight);							// 描画元の下
		dest_right = canvas.getWidth();
		dest_bottom = canvas.getHeight();
		canvas.drawBitmap(bitmap, src, new Rect(0,0,dest_right,dest_bottom), null);	// 選択肢の描画
	}
	
	
	/*************************************************************************************
	* 設定系
	*************************************************************************************/
	
	//表示設定
	public void setVisible(boolean t) {
		visible = t;
		int visibility;
		if(t == true){
			visibility = View.VISIBLE;
		}else{
			visibility = View.INVISIBLE;
		}
		this.setVisibility(visibility);
		// invalidate schedules onDraw so the change shows.
		this.invalidate();
	}
	
	
	/*************************************************************************************
	* TICK
	*************************************************************************************/
	
	// タイマー
	public void tick(TKey tKey){
		// キーアクション
		int keyAction = keyAction(tKey);
		if (keyAction != -1) {
			// Items are dropped before the script is told, so the menu stops drawing at once.
			items = null;
			((Avg)context).tScript.decidedSelectMenu(keyAction);
		}
	}
	
	//選択肢を初期化
	public void makeSelect(TScript.Select[] selects){
		int i;
		int top;
		// pitch spreads the items over 120 canvas pixels but never below 24; top centres the block
		// on 132, counting the last item as 20 high. Three choices give pitch 40 and top
		// 132-(80+20)/2=82, placing items at 82, 122 and 162. Six choices give 120/6=20, raised to
		// 24, and top 132-(120+20)/2=62. Zero choices throw ArithmeticException here.
		int pitch = 120 / selects.length;
		if (pitch < SelectCaptionImage.SelectPitch) {
			pitch = SelectCaptionImage.SelectPitch;
		}
		top = SelectCaptionImage.SelectCenter - (((pitch * (selects.length-1)) + (SelectCaptionImage.SelectPitch-4))/2);
		items = new SelectCaptionImage[selects.length];
		for(i=0; i<items.length; i++){
			items[i] = new SelectCaptionImage(context, top, selects[i].caption, selects[i].enabled);
			top += pitch;
		}
		// The key state is cleared so the touch that opened the menu cannot pick a choice.
		this.setVisible(true);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
	}
	

	/*************************************************************************************
	 * 内部クラス
	 *************************************************************************************/
	
	public class SelectCaptionImage{
		
		/*
		 * カラー設定
		 */
		private static final int DisabledFrameColor = 0xff808080;			// 無効フレーム色
		private static final int DisabledFontColor = 0xff808080;			// 無効フォント色
		private static final int EnabledFrameColor = 0xffffffff;			// 有効フレーム色
		private static final int EnabledFontColor = 0xffffffff;			// 有効フォント色
		private static final int FocusedFrameColor = 0xffffff00;			// フォーカスフレーム色
		private static final int BackGroundColor = 0x80000000;				// 背景色
		
		/*
		 * フォントサイズ
		 */
		private static final int FontSize = 20;						// フォントサイズ
		
		/*
		 * 間隔
		 */
		private static final int SelectPitch = 24;						// 選択肢送り幅の最小値
		/**
		 * Vertical centre of the menu in unscaled canvas pixels, used by makeSelect.
		 */
		private static final int SelectCenter = 132;						// 選択肢基準位置
		
		private boolean enabled;								// 有効かどうかのフラグ
		private boolean focused;								// フォーカスフラッグ
		private Context context;								// コンテキスト
		private String caption;									// キャプション
		private Bitmap bitmapFocused;							// フォーカス時
		private Bitmap bitmapUnfocused;							// 非フォーカス時
		private int top;										// 上位置
		private int left;										// 左位置
		private Canvas canvasFocused;							// フォーカス時のキャンバス
		private Canvas canvasUnfocused;							// 非フォーカス時のキャンバス
		private Paint textPaint;								// テキスト描画用ペイント
		
		//コンストラクタ
		public SelectCaptionImage(Context context, int top, String caption, boolean enable){

			this.context = context;											// コンテキスト
			this.caption = caption;											// キャプション
			this.top = top;													// 上座標
			enabled = enable;												// 有効フラグ 
			focused = false;												// 非フォーカス
			
			/*
			 * 選択肢画像読み込み
			 * 無効な選択肢はフォーカスの有無にかかわらず同じ画像を使う
			 */
			Resources resources = context.getResources();
			int resId;
			//非フォーカス時
			resId = R.drawable.select0;
			if(enable == false){
				resId = R.drawable.select2;
			}
			// Decoded resource bitmaps are immutable, so each is copied to a mutable ARGB_8888
			// bitmap that a Canvas can draw the caption onto.
			bitmapUnfocused = BitmapFactory.decodeResource(resources, resId).copy(Bitmap.Config.ARGB_8888, true);
			//フォーカス時
			resId = R.drawable.select1;
			if(enable == false){
				resId = R.drawable.select2;
			}
			bitmapFocused = BitmapFactory.decodeResource(resources, resId).copy(Bitmap.Config.ARGB_8888, true);
			
			//キャンバスの生成
			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);
			
			//ペイントの生成
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			//キャプションを描画（影）
			canvasUnfocused.drawText(caption, 0, caption.length(),
							(canvasUnfocused.getWidth() / 2)+1,(-textPaint.getFontMetrics().top)+2,textPaint);
			canvasFocused.drawText(caption, 0, caption.length(),
							(canvasFocused.getWidth() / 2)+1,(-textPaint.getFontMetrics().top)+2,textPaint);
			//キャプションを描画（本体）
			textPaint.setColor(enable ? EnabledFontColor : DisabledFontColor);
			canvasUnfocused.drawText(caption, 0, caption.length(),
							canvasUnfocused.getWidth()/2,-textPaint.getFontMetrics().top+1,textPaint);
			canvasFocused.drawText(caption, 0, caption.length(),
							canvasFocused.getWidth()/2,-textPaint.getFontMetrics().top+1,textPaint);
		}
		
		//指定位置の判定
		private boolean checkPos(int x, int y){
			// Works in unscaled canvas pixels with the unscaled bitmap size; left stays 0 until
			// render has run once, so hit tests use the position from the last draw.
			return enabled &&							// 有効かつ
					(x >= left) &&							// 左より大きく、かつ
					(x < (left+canvasUnfocused.getWidth())) &&			// 右より小さく、かつ
					(y >= top) &&							// 上より大きく、かつ
					(y < (top+canvasUnfocused.getHeight()));			// 下より小さい
		}
		
		//有効判定
		private boolean getEnabled(){
			return enabled;
		}
		
		//フォーカス判定
		private boolean getFocused(){
			return focused;
		}
		
		//描画
		private void render(Context context, Canvas canvas){
			Bitmap bitmap = focused ? bitmapFocused : bitmapUnfocused;		// 描画するビットマップ
			
			BitmapDrawable bitmapdrawable = new BitmapDrawable(bitmap);
			bitmapdrawable.setAntiAlias(true);
			
			// Size scales by magnification, e.g. a 200-pixel wide bitmap at 1.5 draws 300 wide;
			// left centres it on the canvas, in the canvas points that checkPos compares.
			int width = (int)(bitmap.getWidth()*((Avg)context).tScreenStatus.magnification);
			int height = (int)(bitmap.getHeight()*((Avg)context).tScreenStatus.magnification);
			left = (((Avg)context).tScreenStatus.canvasWidth-bitmap.getWidth())/2;
			// The screen position adds the surface offset to the scaled canvas position, while
			// left and top stay unscaled for checkPos.
			int x = ((Avg)context).tScreenStatus.left + (int)(left*((Avg)context).tScreenStatus.magnification);
			int y = ((Avg)context).tScreenStatus.top + (int)(top*((Avg)context).tScreenStatus.magnification);
			bitmapdrawable.setBounds(x, y, x+width, y+height);
			bitmapdrawable.draw(canvas);
		}
		
		//有効設定
		private void setEnabled(boolean enabled){
			this.enabled = enabled;
		}
		
		//フォーカス設定
		private void setFocused(boolean t){
			focused = t;
		};
	}
	
}

/*
 * Scrolls the lines of the staff text upward over the canvas, then hands control to the script.
 * start loads the lines and enters the staff-roll phase. Each tick advances count by two pixels
 * until scrolling is done, then waits for the centre key; a long press ends the roll at any time.
 * render draws only while count is nonnegative.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	
	//コンテキスト
	private Context context;
	private List<String> list;
	
	//初期化
	private int pitch = 65;
	private int fontPitch = 35;
	private int fontColor = 0xFFFFFFFF;
	private int bgColor = 0xFF000000;
	private int count;
	
	//コンストラクタ
	public TStaffRoll(Context context, int fontColor){
		this.context = context;
		this.fontColor = fontColor;
		count = -1;
	}
	
	//デストラクタ
	public void destroy(){
		
	}
	
	//非表示
	public void hide(){
		count = -1;
	}
	
	//レンダリング
	public boolean render(Canvas canvas){
		
		boolean rc;
		
		rc = false;
		if(count >= 0){
			for(int i=0; i<list.size(); i++){
				// Line i sits pitch*i below a start point that begins at the bottom edge and rises
				// with count; the first line at or below the bottom ends the loop.
				int y = ((Avg)context).tScreenStatus.canvasHeight - count  + pitch * i;
				if(y < ((Avg)context).tScreenStatus.canvasHeight){
					((Avg)context).tMessage.meswin.centeringChars(canvas, list.get(i), ((Avg)context).tScreenStatus.canvasWidth/2, y, fontColor);
				}else{
					break;
				}
			}
			rc = true;
		}
		
		return rc;
	}
	
	//tick
	public void tick(TKey key){
		
		if(key.getStatus() == TKey.S_LongPress){
			key.clear();
			key.clearKeyCode();
			// スタッフロールを終了してスクリプトを開始
			count = -1;
			((Avg)context).setPhase(TStatus.PScriptStart);
		}else{
			// Scrolling stops at (canvasHeight+35-130)/2+65*lines; a 320-high canvas with 10 lines
			// gives 112+650=762.
			if(count < (((Avg)context).tScreenStatus.canvasHeight + fontPitch - pitch * 2) / 2 + pitch * list.size()){
				((Avg)context).tcanvas.setRenewFlag();
				count += 2;
			}else{
				if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
					key.clear();
					key.clearKeyCode();
					// スタッフロールを終了してスクリプトを開始
					count = -1;
					((Avg)context).setPhase(TStatus.PScriptStart);
				}
			}
		}
	}
	
	//開始
	public void start(int fontColor){
		
		//リソースの読み込み
		list = ((Avg)context).tstorage.loadText("staff");
		if(list == null){
			((Avg)context).setInitScriptTick();
			return;
		}
		
		//準備
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		count = 0;
		this.fontColor = fontColor;

		//スタッフロール開始
		((Avg)context).setPhase(TStatus.PStaffRollTick);
	}
}

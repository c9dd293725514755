/*
 * Shows a two-page touch map over a background image: start() loads the icons and the background,
 * render() draws the icons whose local flags are set plus a cursor and a place name, and tick()
 * turns touch input from keyAction() into either a page switch or the end of map selection. Each
 * page has seven slots; slot 6 switches pages and any other slot closes the map. The choice stays
 * in mapPage and mapCursor until end() writes it to local flag 19. start() must run before
 * render() or tick(), since both read icon bitmaps that start() loads and hide() clears.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TMap {
	/**
	 * One name per slot, 14 entries for two pages of seven, picked by getMapIndex(); for example
	 * page 1, slot 2 gives entry 9.
	 */
	private static final String mapName[]={
    	"波のプール",
        "飲食店",
        "プール",
        "???????????乗り場",
        "???????????",
        "???????????乗り場",
        "施設外観",
        "カジノ",
        "公園",
        "ドーム入り口",
        "ＢＡＲ",
        "受付",
        "事務所",
        "ドーム内観",
	};
	
	
	private static final int mapIconNum = 5;
	/**
	 * Slot i of page p reads local flag p*7+i+20, so page 1, slot 3 reads flag 30.
	 */
	private static final int mapFlagOffset=20;
	private static final int mapIndexNum=7;
	
	/**
	 * Top-left corner of each icon, indexed by page and then slot; with the bitmap size these also
	 * form the touch hit boxes.
	 */
	private static final int[][] mapPosx={
    	{328,164,496,206,344,286,326},
    	{168,356,510,172,366,532,486}
	};
	private static final int[][] mapPosy={
	    {68,126,208,250,316,250,6},
	    {60,64 ,116,186,196,292,6}
	};
	private Context context;
	public TMap(Context context) {
		this.context=context;
		
	}

	private int mapPage;
	private int mapCursor;			
	/**
	 * Filled from "char0" to "char6" by start(); render() draws icon flag-1 for a slot, 5 for the
	 * cursor on slots 0 to 5 and 6 for the cursor on the page-switch slot.
	 */
	private Bitmap mapIconImage[] = new Bitmap[mapIndexNum];		//地图图标
	private boolean mapVisible;
	
	private int keyAction(TKey tkey){
		switch (tkey.getStatus()) {
			case TKey.S_Down:{//按键刚按下，移动鼠标指针
				TPoint downpoint = tkey.getDownPoint();
				//向前经过鼠标下的地点，获取最后一个图标的下标
				int slot = -1; 
				// The scan skips the slots whose flag is 0. With no hit, slot stays -1, so no slot
				// is under the cursor. The hit box takes its size from bitmap i.
				for (int i = 0; i < mapIndexNum; i++) {
					if (getMapFlag(i) <= 0) continue;
					int x = mapPosx[mapPage][i];
					int y = mapPosy[mapPage][i];
					if (downpoint.x >= x && downpoint.x < x + mapIconImage[i].getWidth() && downpoint.y >= y
							&& downpoint.y < y + mapIconImage[i].getHeight()) {
						// 如果在该图标区域的话，移动鼠标指针
						slot = i;
					}
				}
				// 如果鼠标指针位置有变化
				if (mapCursor != slot) {
					// A wipe is requested only when the highlighted slot changes, not on every
					// touch event.
					mapCursor = slot;
					((Avg) context).tcanvas.setWipe(1, null,0);
				}
				break;
			}
			// On release the cursor is returned. A cursor of -1 (not placed yet, or no slot under
			// the finger) is ignored by tick().
			case TKey.S_SingleTap:
			case TKey.S_DoubleTap:
			case TKey.S_LongTap:{
				// 按键抬起，返回当前选择
				tkey.clear(); 
				return mapCursor;
			}
			case TKey.S_Move:
			case TKey.S_LongMove: {
				// A slot is kept only while both the press point and the current point lie inside
				// the same icon, so sliding off an icon clears the cursor to -1 and the release
				// that follows selects nothing.
				int slot = -1;
				TPoint downpoint = tkey.getDownPoint();
				TPoint currpoint = tkey.getCurrentPoint();
				//向前经过鼠标下的地点，获取最后一个图标的下标
				for (int i = 0; i < mapIndexNum; i++) {
					if (getMapFlag(i) <= 0) continue;
					int x = mapPosx[mapPage][i];
					int y = mapPosy[mapPage][i];
					if (downpoint.x >= x && downpoint.x < x + mapIconImage[i].getWidth() && downpoint.y >= y
							&& downpoint.y < y + mapIconImage[i].getHeight()) {
						// 如果在该图标区域的话，移动鼠标指针
						if (currpoint.x >= x && currpoint.x < x + mapIconImage[i].getWidth()
								&& currpoint.y >= y && currpoint.y < y + mapIconImage[i].getHeight()) {
							slot = i;
						}
					}
				}
				// 如果鼠标指针位置有变化
				if (mapCursor != slot) {
					mapCursor = slot;
					((Avg) context).tcanvas.setWipe(1, null,0);
				}
				break;
			}
		}
		// Presses, moves and any other key status report no selection.
		return -1;
	}

	public void render(Canvas g){
		if (mapVisible) {
			// Stops before slot 6, so the page-switch slot is drawn only when the cursor is on it;
			// a drawn slot's flag must lie in 1..7 to index an icon.
			for (int i = 0; i < mapIndexNum - 1; i++) {
				int flag = getMapFlag(i);
				if (flag > 0) {
					int x = mapPosx[mapPage][i];
					int y = mapPosy[mapPage][i];
					g.drawBitmap(mapIconImage[flag - 1], x, y, null);
				}
			}
			// For the highlighted slot the name from mapName is also drawn at (16, 440) in opaque
			// black.
			if (mapCursor >= 0) {
				int x = mapPosx[mapPage][mapCursor];
				int y = mapPosy[mapPage][mapCursor];
				g.drawBitmap(mapIconImage[mapCursor == mapIndexNum - 1 ? 6 : 5], x, y, null);

				((Avg) context).tMessage.meswin.drawChars(g, mapName[getMapIndex()], 16, 440,
		        			0xff000000);
			}
		}
	}
	/**
	 * 获取地图标志，与当前地图一起取得 
	 */
	private int getMapFlag(int index){
		// Logs on every call: seven times per keyAction() pass and six per render().
		LogUtil.log("getMapFlag:"+index+","+(mapPage * mapIndexNum+index + mapFlagOffset));
		return ((Avg)context).localdata.flags.getLocalFlag(mapPage * mapIndexNum+index + mapFlagOffset);
	}

	private int getMapFlagIndex() {
		return mapPage * mapIndexNum+mapCursor + mapFlagOffset;
	}
	private int getMapIndex() {
		return mapPage * mapIndexNum+mapCursor ;
	}
	
	/**
	 * Stores page*7+cursor in local flag 19 (page 1, slot 4 gives 11) and then calls
	 * setInitScriptTick().
	 */
	public void end() {
		((Avg)context).localdata.flags.setLocalFlag(19,getMapIndex());
		((Avg)context).setInitScriptTick();
	}
	
	public void hide() {
		mapVisible = false;
        // Clears the icons so that the next start() loads them again.
        for (int i = 0; i < mapIconImage.length; i++) {
        	mapIconImage[i]=null;
        }
    }

	public void start() {
		start(mapPage);
	}
	public void start(int page) {
		mapPage=page;
		((Avg)context).setPhase(31);
		((Avg)context).setSkipFlag(false);
        ((Avg)context).setAutoFlag(false);
        mapCursor = -1;					// 不显示鼠标指针
        mapVisible = true;
        for (int i = 0; i < mapIconImage.length; i++) {
        	// Only missing icons are loaded, so calling start() again while the icons are held
        	// reuses them.
        	if(mapIconImage[i] == null) {
        		mapIconImage[i] = ((Avg)context).tstorage.loadImage("char"+i);
        	}
        }
        ((Avg)context).tcanvas.loadBGImage("map"+mapPage);
        ((Avg)context).tcanvas.setWipe(2, null,0);
    }

	public void tick(TKey tkey){
		int ret = keyAction(tkey);
		if (ret >= 0){
			// Slot 6 keeps the map open, clears the cursor and swaps the background; any other
			// slot hides the map, blacks out the screen and sets phase 32, leaving mapPage and
			// mapCursor for end().
			if (mapCursor == mapIndexNum-1) {
				// 地图的迁移
				mapCursor = -1;
				// The &1 toggles the page: 0 becomes 1 and 1 becomes 0.
				mapPage = (mapPage + 1) & 1;
				((Avg)context).tcanvas.loadBGImage("map"+mapPage);
				((Avg)context).tcanvas.setWipe(2, null,0);
			}
			else {
				hide();
				((Avg)context).tcanvas.loadBGColor(0xff000000);
		        ((Avg)context).tcanvas.setWipe(2, null,0);
				((Avg)context).setPhase(32);
			}
		}
	}
}

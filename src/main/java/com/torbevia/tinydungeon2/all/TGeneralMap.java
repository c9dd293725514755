/*
 * Shows a choice screen of up to 21 image buttons over a background and turns the first completed
 * tap into a numbered result for the script. start() switches to phase 33, loads the background
 * set by setBG and shows the map. tick() feeds each touch state to keyAction, which tracks focus
 * on the items. Once an item is chosen, tick() hides the map, blacks out the screen and switches
 * to phase 34. end() then stores the chosen index in local flag 0 and restarts script ticking.
 * Items, disabled flags and messages share one index, and hide() clears all three, so items must
 * be set again before each showing.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class TGeneralMap {

	/**
	 * Size of the three parallel arrays, so item numbers given to setItem, setDisabled and
	 * setEnabled must be 0 to 20 or the array access throws.
	 */
	private final static int ItemCount = 21;
	
	private Item[] items;
	private boolean[] disabled;
	private String[] message;
	private int wx, wy, wc;
	private Context context;
	/**
	 * Index chosen on the last tick, or -1; end() reads it, so it must follow a tick that chose an
	 * item.
	 */
	private int result;
	private boolean visible;
	private String bgname;

	public TGeneralMap(Context context) {
		items = new Item[ItemCount];
		disabled = new boolean[ItemCount];
		message = new String[ItemCount];
		this.context = context;
		visible = false;
	}
	
	/**
	 * Returns the index chosen by a tap, or -1. A press focuses items under the press point. A
	 * move keeps focus only where both the press point and the current point lie inside the item,
	 * so sliding off an item drops its focus. A fling drops all focus.
	 */
	private int keyAction(TKey key) {
		int res = -1;
		
		int status = key.getStatus();
		if(status == TKey.S_Down) {
			TPoint pointDown = key.getDownPoint();
			for(int i=0; i<items.length; i++) {
				if(disabled[i]) continue;
				if(pointDown == null) continue;
				if(items[i] == null) continue;
				if(items[i].checkPos(pointDown.x, pointDown.y)) {
					items[i].setFocused(true);
				}
			}
		} else if(status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			// Every enabled focused item is taken in turn, so if several are focused the highest
			// index wins.
			for(int i=0; i<items.length; i++) {
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				if(items[i].getFocused()) {
					res = i;
				} else {
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
		} else if(status == TKey.S_Move || status == TKey.S_LongMove) {
			TPoint pointDown = key.getDownPoint();
			TPoint pointCurrent = key.getCurrentPoint();
			for(int i=0; i<items.length; i++) {
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				if(pointDown == null) continue;
				if(pointCurrent == null) continue;
				items[i].setFocused(items[i].checkPos(pointDown.x, pointDown.y) && items[i].checkPos(pointCurrent.x, pointCurrent.y));
			}
		} else if(status == TKey.S_Fling) {
			TPoint pointDown = key.getDownPoint();
			for(int i=0; i<items.length; i++) {
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				// A fling that began on an enabled item also clears the key; every enabled item
				// loses focus either way.
				if(pointDown != null && items[i].checkPos(pointDown.x, pointDown.y)) {
					key.clear();
					key.clearKeyCode();
				}
				items[i].setFocused(false);
			}
		}
		
		return res;
	}
	
	public void render(Canvas canvas) {
		if(!visible) return;
		
		for(int i=0; i<items.length; i++) {
			if(items[i] == null) continue;
			items[i].render(canvas);
			
			// The focused item's message is drawn in the window set by setWindow, over the items
			// drawn so far in this pass.
			if(items[i].getFocused()) {
				if(message[i] != null) {
					((Avg)context).tMessage.meswin.drawChars(canvas, message[i], wx, wy, wc);
				}
			}
		}
	}
	
	public void end() {
		((Avg)context).localdata.flags.setLocalFlag(0, result);
		((Avg)context).setInitScriptTick();
	}
	
	public void hide() {
		visible = false;
		initialize();
	}
	
	public void initialize() {
		for(int i=0; i<items.length; i++) {
			items[i] = null;
			disabled[i] = false;
			message[i] = null;
		}
	}
	
	public void setBG(String filename) {
		bgname = filename;
	}
	
	public void setDisabled(int number) {
		disabled[number] = true;
	}
	
	public void setEnabled(int number) {
		disabled[number] = false;
	}
	
	public void setItem(int number, String filename, int x, int y, String message) {
		if(items[number] != null) {
			items[number] = null;
		}
		
		items[number] = new Item(((Avg)context).tstorage.loadImage(filename), x, y);
		this.message[number] = message;
	}
	
	public void setWindow(int x, int y, int color) {
		wx = x;
		wy = y;
		wc = color;
	}
	
	public void show() {
		visible = true;
	}

	public void start() {
		((Avg)context).setPhase(33);
		((Avg)context).setSkipFlag(false);
		((Avg)context).setAutoFlag(false);
		((Avg)context).tcanvas.loadBGImage(bgname);
		((Avg)context).tcanvas.setWipe(2, null, 0);
		show();
		
	}

	public void tick(TKey key) {
		result = keyAction(key);
		if(result >= 0) {
			hide();
			((Avg)context).tcanvas.loadBGColor(Color.BLACK);
			((Avg)context).tcanvas.setWipe(2, null, 0);
			((Avg)context).setPhase(34);
		}
	}
	
	/**
	 * Button drawn from a two-frame image laid side by side: the left half is the normal look and
	 * the right half the focused look, so only half the width counts for hits and drawing.
	 */
	public class Item {
		
		private Bitmap image;
		private boolean visible;
		private int x;
		private int y;
		private boolean focus;
		
		public Item(Bitmap image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.visible = true;
			this.focus = false;
		}
		
		private boolean checkPos(int touchx, int touchy) {
			boolean result = false;
			if(getVisible()) {
				if(x <= touchx && touchx < x + image.getWidth()/2
						&& y <= touchy && touchy < y + image.getHeight()) {
					result = true;
				}
			}
			return result;
		}
		
		private boolean getFocused() {
			return (focus && image != null);
		}
		
		private boolean getVisible() {
			return (visible && image != null);
		}
		
		private int getX() {
			return x;
		}
		
		private int getY() {
			return y;
		}
		
		private void render(Canvas canvas) {
			if(image == null) return;
			if(!visible) return;
			
			// Example: an image 128 wide and 40 high placed at (100, 50) gives 64-wide frames,
			// hits for x 100 to 163 and y 50 to 89, and a focused source of columns 64 to 127.
			int width = image.getWidth()/2;
			int height = image.getHeight();
			int sx = 0, sy = 0, ex = width, ey = height;
			if(focus) {
				sx += width;	ex += width;
			}
			
			Rect src = new Rect(sx, sy, ex, ey);
			Rect dst = new Rect(x, y, x+width, y+height);
			
			canvas.drawBitmap(image, src, dst, null);
		}
		
		private void setFocused(boolean f) {
			// A wipe of type 1 is requested only when the focus actually changes, not on every
			// touch event.
			if(focus != f) {
				((Avg)context).tcanvas.setWipe(1, null, 0);
			}
			focus = f;
		}
		
		
		private void setPos(int xpos, int ypos) {
			x = xpos; y = ypos;
		}
		
		private void setVisible(boolean flag) {
			visible = flag;
		}
	}
}

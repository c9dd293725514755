/*
 * Turns Android touch gestures into an input snapshot that the game polls: a status code, a key
 * code, the highest pointer count, and down, current and up points. The GestureDetector callbacks
 * and onTouchEvent all write these shared fields. The caller reads them through the getters and
 * resets them with clear() and clearKeyCode(). onDown starts each gesture, and once onLongPress
 * sets its flag, onTouchEvent takes over release and move handling. Every point is converted to
 * game units by subtracting the surface offset and dividing by magnification.
 */
package com.torbevia.tinydungeon2.all;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener{
	public static final int S_None       = 0;
	public static final int S_Down       = 1;
	public static final int S_ShowPress  = 2;
	public static final int S_LongPress  = 3;
	public static final int S_SingleTap  = 4;
	public static final int S_DoubleTap  = 5;
	public static final int S_LongTap    = 6;
	public static final int S_Fling      = 7;
	public static final int S_Move       = 8;
	public static final int S_LongMove   = 9;

	/**
	 * Highest pointer count seen since the last clear(); a two-finger touch leaves 2 here even
	 * after one finger lifts.
	 */
	private int maxcount;
	private int status;
	private int keycode;
	private TPoint downPoint;
	private TPoint currentPoint;
	private TPoint upPoint;
	/**
	 * Set by onLongPress and reset only by onDown, so it stays true for the rest of that gesture
	 * and routes onTouchEvent into its long-press branch.
	 */
	private boolean longPress;
	private TScreenStatus tScreenStatus;
	
	public TKey(TScreenStatus screen)	{
		tScreenStatus = screen;

		maxcount = 0;
	}
	
	/**
	 * Needs the raw touch events as well as the detector: it tracks pointer count, handles release
	 * and moves after a long press, and handles a plain release that didn't end a fling.
	 */
	public void onTouchEvent(MotionEvent e) {	
		int pointerCount = e.getPointerCount();
		if (maxcount < pointerCount) {
			maxcount = pointerCount;
		}
		if (longPress) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// Example: left 40, magnification 2 and x 140 give (140 - 40) / 2 = 50; a release
				// after a long press reports S_LongTap with ENTER.
				upPoint    = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
				status     = TKey.S_LongTap;
				keycode    = KeyEvent.KEYCODE_ENTER;
			}
			else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				currentPoint    = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
				// A move continuing a long press becomes S_LongMove; if status has since been
				// changed, the move reports as a plain S_Move.
				if ((status == TKey.S_LongPress) || (status == TKey.S_LongMove)) {
					status = TKey.S_LongMove;
				} else {
					status = TKey.S_Move;
				}
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			// A release that ends a fling keeps the direction key onFling chose; any other release
			// becomes a single tap on DPAD_CENTER.
			if (status !=  TKey.S_Fling) {
				upPoint       = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
				status        = TKey.S_SingleTap;
				keycode       = KeyEvent.KEYCODE_DPAD_CENTER;
			}
		}
	}

	public void clear() {	
		status        = S_None;
		downPoint     = null;
		currentPoint  = null;
		upPoint       = null;
		maxcount      = 0;
	}

	public TPoint getCurrentPoint() {
		return currentPoint;
	}

	public TPoint getDownPoint() {
		return downPoint;
	}

	public int getKeyCode() {
		return keycode;
	}

	public int getMaxCount() {
		return maxcount;
	}

	public int getStatus() {
		return status;
	}

	public TPoint getUpPoint() {
		return upPoint;
	}

	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		// Action values 0 to 2 are down, up and move, so each event of the second tap records its
		// point as a double tap.
		if ((e.getAction() < 3) || (e.getAction() == MotionEvent.ACTION_UP)) {
			upPoint       = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
			status        = TKey.S_DoubleTap;
			keycode       = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		return super.onDoubleTapEvent(e);
	}

	public boolean onDown(MotionEvent e) {
		downPoint    = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
		// Down and current points start equal; onScroll then moves currentPoint, so callers can
		// compare the two to measure a drag.
		currentPoint = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
		upPoint      = null;
		longPress    = false;
		status       = TKey.S_Down;

		return super.onDown(e);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The dominant axis of the absolute distance between the two events picks the direction,
		// and the sign of the velocity on that axis picks the key.
		status = TKey.S_Fling;

		float dx1 = e1.getX();
		float dy1 = e1.getY();
		float dx2 = e2.getX();
		float dy2 = e2.getY();
		float dx;
		float dy;
		if (dx2 >= dx1) {
			dx = dx2 - dx1;
		} else {
			dx = dx1 - dx2;
		}
		if (dy2 >= dy1) {
			dy = dy2 - dy1;
		} else {
			dy = dy1 - dy2;
		}
		// A fling shorter than 32 scaled pixels counts as a tap
		if (dx > dy) {
			// Example: magnification 1.5 puts the limit at 48 px; dx 100, dy 20 and a negative
			// velocityX give DPAD_LEFT, while dx 40 falls back to S_Down with the end point as up
			// point.
			if (dx > 32 * tScreenStatus.magnification) {
				if (velocityX < 0) {
					keycode = KeyEvent.KEYCODE_DPAD_LEFT;
				} else {
					keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
			} else {
				status      = TKey.S_Down;
				keycode     = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint     = new TPoint((int)((e2.getX() - tScreenStatus.left) / tScreenStatus.magnification),(int)((e2.getY() - tScreenStatus.top) / tScreenStatus.magnification));
			}
		} else {
			if (dy > 32 * tScreenStatus.magnification) {
				if (velocityY < 0) {
					keycode = KeyEvent.KEYCODE_DPAD_UP;
				} else {
					keycode = KeyEvent.KEYCODE_DPAD_DOWN;
				}
			} else {
				status      = TKey.S_Down;
				keycode     = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint     = new TPoint((int)((e2.getX() - tScreenStatus.left) / tScreenStatus.magnification),(int)((e2.getY() - tScreenStatus.top) / tScreenStatus.magnification));
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	public void onLongPress(MotionEvent e) {
		upPoint      = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
		longPress    = true;
		status       = TKey.S_LongPress;
		super.onLongPress(e);
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		currentPoint = new TPoint((int)((e2.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e2.getY() - tScreenStatus.top) / tScreenStatus.magnification));
		status = TKey.S_Move;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	public void onShowPress(MotionEvent e) {
		status = TKey.S_ShowPress;
		super.onShowPress(e);
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		upPoint       = new TPoint((int)((e.getX() - tScreenStatus.left) / tScreenStatus.magnification), (int)((e.getY() - tScreenStatus.top) / tScreenStatus.magnification));
		// Only a tap that passed through onShowPress becomes S_SingleTap here; otherwise the
		// status is left as it was, though the key code is set either way.
		if ( status == TKey.S_ShowPress) {
			status    = TKey.S_SingleTap;
		}
		keycode       = KeyEvent.KEYCODE_DPAD_CENTER;
		return super.onSingleTapUp(e);
	}

	public void clearKeyCode() {	
		// -1 marks no pending key; none of the KeyEvent codes this class sets is negative.
		keycode = -1;
	}

	public void setKeyCode(int code) {	
		keycode = code;
	}
}

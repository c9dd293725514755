/*
 * Runs the CG gallery screen: a grid of album thumbnails above a bottom bar with the
 * unlocked/total count and a close button, and a full-screen pager that slides between the
 * unlocked images of the chosen album. Control is a phase state machine. show() adds both views to
 * the host layout, and from then on tick(TKey), animation ends and the touch handlers move phase
 * on, from opening the list through download and paging back to closing. tick returns false only
 * after the list has closed and its views have been removed. Paging reuses three ImageViews whose
 * slot offsets live in cgviewIndex, while cgviewBitmaps holds only the images around
 * cgviewCurrentIndex.
 */
package com.torbevia.tinydungeon2.all;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TCgMode {
	/**
	 * Three views cover the previous, current and next image; setCGView and the swipe code both
	 * index them modulo this count.
	 */
	private final static int FlipImageCount = 3;
	private final static int CGModeDisableFontColor = 0xFF606060;
	private final static int CGModeEnableFontColor = 0xFFE0E0E0;
	private final static int CGModeFontColor = 0xFFE0E0E0;
	private final static int CGModeBackgroundColor = 0xC0000000;
	private final static int CGModeSelectCursorColor = 0x80808080;
	private final static String MaskPartsFileName = "thum_mask";
	private static String ImagePath = "bg/";
	private static final int CGViewScrollLimit = 128;
	/**
	 * A move of this many pixels in one event counts as a flick: sideways it pages, upwards it
	 * closes the viewer.
	 */
	private static final int CGViewFlipLimit = 10;
	/**
	 * Duration in milliseconds of the settle animation after a swipe is released.
	 */
	private static final int CGViewScrollSpeed = 200;

	private static final int PNone = 0;
	private static final int PShowCGList = 1;		// CGリスト表示
	private static final int PShowCGList1 = 2;		// CGリスト表示
	private static final int PShowWaitCGList = 3;	// CGリスト表示待ち
	private static final int PTickCGList = 4;		// CGリスト Tick
	private static final int PCloseCGList = 5;		// CGリスト閉じる
	private static final int PLoadImageCGView = 6;	// CGビュー ロード
	private static final int PShowCGView = 7;		// CGビュー表示
	private static final int PTickCGView = 8;		// CGビュー Tick
	private static final int PHideCGView = 9;		// CGビュー 非表示
	private static final int PCloseCGView = 10;		// CGビュー 閉じる


	private Context context;
	private AbsoluteLayout absoluteLayout;

	/**
	 * Post-swipe counter: while it is positive, tick skips its phase switch entirely, and
	 * setCGView sets it back to 0.
	 */
	private int cgViewCount;
	private LinearLayout layout;
	private GridView grid;
	private GridCGModeAdapter gridCGModeAdapter;
	private GestureDetector cglistGestureDetector;
	private TextView textViewImageCount;
	private Button buttonClose;
	private Paint textPaint;
	private Paint.FontMetrics fontMetrics;

	private ViewFlipper viewFlipper;
	private ImageView[] flipImageView;

	/**
	 * Slot of each flip view in screen widths, one of -1, 0 or 1; view i is drawn at
	 * cgviewIndex[i] × grid width plus the current drag offset.
	 */
	private int[] cgviewIndex;
	/**
	 * Current state among the P constants, or -1 while the list slides closed; animation listeners
	 * advance it by increment, so the constants' order matters.
	 */
	private int phase;
	private int cgviewCurrentIndex;
	/**
	 * Parallel to cgviewFiles; entries outside the three-image window are nulled by setCGView and
	 * reloaded from storage when needed again.
	 */
	private Bitmap[] cgviewBitmaps;
	private String[] cgviewFiles;
	/**
	 * True while a show, hide or settle animation runs; tick then advances nothing and a new
	 * touch-down is ignored.
	 */
	private boolean isAnimation;
	/**
	 * Raw screen X of the previous move and of the touch-down; their difference is the drag offset
	 * applied to all three views.
	 */
	private float lastX;
	private float firstX;
	private float lastY;
	private String ImageExt = ".jpg";
	private ProgressDialog progressDialog;

	/**
	 * Shared by the viewer's show and hide animations and attached only to the first view's
	 * animation, so phase rises by exactly one per transition: PShowCGView to PTickCGView,
	 * PHideCGView to PCloseCGView.
	 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			phase++;
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
	};

	/**
	 * Opens the viewer for a tapped album, only while the list is idle and the album has at least
	 * one unlocked image.
	 */
	private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (phase == PTickCGList) {
				if (gridCGModeAdapter.isEnabled(position)) {
					ArrayList<Integer> indexs = new ArrayList<Integer>();

					// Collects the album-local indices whose global flag is set; e.g. flags on
					// images 0 and 2 of a three-image album give files for images 0 and 2 only.
					int image_count = ((Avg) context).albumdata.getAlbumImageCount(position);
					for (int i = 0; i < image_count; i++) {
						if (((Avg) context).globaldata.flags.getAlbumFlag(((Avg) context).albumdata.getAlbumGlobalIndex(position, i))) {
							indexs.add(i);
						}
					}
					cgviewBitmaps = new Bitmap[indexs.size()];
					cgviewFiles = new String[indexs.size()];
					for (int i = 0; i < indexs.size(); i++) {
						cgviewFiles[i] = ((Avg) context).albumdata.getAlbumFileName(position, indexs.get(i));
					}
					cgviewCurrentIndex = 0;
					// Loading, and any download, happens on the next tick in the PLoadImageCGView
					// case.
					phase = PLoadImageCGView;
				}
			}
		}
	};

	/**
	 * Feeds the gesture detector but returns false, so the grid still scrolls and reports item
	 * clicks itself.
	 */
	private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			cglistGestureDetector.onTouchEvent(event);
			return false;
		}
	};

	/**
	 * Attached only to the first view's settle animation, so the counter restarts once per swipe.
	 */
	private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			// tick counts on from 1 and, at 3, loads the images around the new current one.
			cgViewCount = 1;
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
	};

	/**
	 * Drags the three flip views sideways with the finger and on release pages, settles back or
	 * closes the viewer. The return value stays true from a handled touch-down until release, so
	 * the following move and up events keep arriving.
	 */
	private final View.OnTouchListener cgviewOnTouchListerner = new View.OnTouchListener() {
		// Time of the last peak reset; the per-event min/max velocities below cover only the
		// latest 400 ms window.
		private long time;
		private int velocityX;
		private int velocityY;
		private boolean onTouch = false;
		private int max_velocityX;
		private int max_velocityY;
		private int min_velocityX;
		private int min_velocityY;
		private boolean isScroll;

		public boolean onTouch(View v, MotionEvent event) {

			if (phase != PTickCGView) {
				return onTouch;
			}

			viewFlipper.invalidate();

			float x = event.getRawX();
			float y = event.getRawY();
			TranslateAnimation animation;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN :
					if (isAnimation) {
						break;
					}
					if (phase != PTickCGView) {
						break;
					}

					// A new gesture starts: remember the start point and clear the velocity peaks.
					lastX = x;
					firstX = x;
					lastY = y;
					max_velocityX = min_velocityX = velocityX = 0;
					max_velocityY = min_velocityY = velocityY = 0;
					time = System.currentTimeMillis();

					isScroll = false;
					onTouch = true;
					break;

				case MotionEvent.ACTION_MOVE :
					if (onTouch) {
						// Velocity here is the move since the previous event in pixels, not a rate
						// per time; the peaks keep the most negative and most positive values
						// seen.
						velocityX = (int) (x - lastX);
						velocityY = (int) (y - lastY);

						if (velocityX < 0 && min_velocityX > velocityX) {
							min_velocityX = velocityX;
						}
						if (velocityX > 0 && max_velocityX < velocityX) {
							max_velocityX = velocityX;
						}
						if (velocityY < 0 && min_velocityY > velocityY) {
							min_velocityY = velocityY;
						}
						if (velocityY > 0 && max_velocityY < velocityY) {
							max_velocityY = velocityY;
						}

						// Every 400 ms the peaks restart from the current delta, so only recent
						// movement can trigger a flick or a close.
						if (time + 400L < System.currentTimeMillis()) {
							max_velocityX = min_velocityX = velocityX;
							max_velocityY = min_velocityY = velocityY;
							time = System.currentTimeMillis();
						}

						// No dragging past the ends: the first image can't be pulled right and the
						// last can't be pulled left.
						if (cgviewCurrentIndex == 0 && x > firstX) {
							x = firstX;
						}
						else if (cgviewCurrentIndex == cgviewFiles.length - 1 && x < firstX) {
							x = firstX;
						}
						// A 32 px dead zone holds the views still until the finger first leaves
						// it; after that the drag follows the finger, and isScroll also gates
						// flicks on release.
						if (!isScroll) {
							if (firstX - x < 32.0f && firstX - x > -32.0f) {
								x = firstX;
							}
							else {
								isScroll = true;
							}
						}

						// The offset is clamped to one screen width either way, so at most the
						// neighbouring image comes fully into view.
						if (x - firstX < -grid.getWidth()) {
							x = firstX - grid.getWidth();
						}
						if (x - firstX > grid.getWidth()) {
							x = firstX + grid.getWidth();
						}

						// Zero-length animations with fill-after serve only to place each view at
						// its slot plus the drag offset.
						for (int i = 0; i < flipImageView.length; i++) {
							animation = new TranslateAnimation(lastX - firstX + cgviewIndex[i] * grid.getWidth(), x - firstX + cgviewIndex[i] * grid.getWidth(), 0, 0);
							animation.setDuration(0);
							animation.setFillAfter(true);
							animation.setFillEnabled(true);
							flipImageView[i].setAnimation(animation);
						}
						// The view showing the current image is raised above the others;
						// (cgviewCurrentIndex + 3) % 3 is the same mapping setCGView uses.
						flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();

						lastX = x;
						lastY = y;
					}
					break;

				case MotionEvent.ACTION_UP :
					if (onTouch) {
						onTouch = false;

						// 前後どっちにスクロールするか
						byte scroll_direction = 0; // -1/さらに前へ(左へ)/スクロールしない/1/さらに後へ（右へ）

						// The drag position decides first: with width 480 and firstX 300,
						// releasing at x 50 gives -250 + 240 = -10, so it pages to the next image;
						// releasing at 250 gives 190 and it settles back.
						if (x - firstX + grid.getWidth() / 2 <= 0) { // 現在のカードの後ろにあるカードが半分以上見えていれば
							scroll_direction = 1;
						}
						else if (x - firstX + grid.getWidth() / 2 >= grid.getWidth()) { // 現在の一つ前のカードが半分以上見えていれば
							scroll_direction = -1;
						}

						// Largest absolute per-event move on each axis; e.g. peaks +4 and -15 give
						// 15.
						int max_velocityX_ex = max_velocityX >= -min_velocityX ? max_velocityX : -min_velocityX;
						int max_velocityY_ex = max_velocityY >= -min_velocityY ? max_velocityY : -min_velocityY;
						// A sideways flick out of the dead zone pages towards where the finger
						// went, however far it got; a slower sideways move settles on what is
						// shown, as a drag does.
						if (isScroll && max_velocityX_ex > max_velocityY_ex) {
							if (max_velocityX >= CGViewFlipLimit) {
								scroll_direction = -1;
							}
							else if (min_velocityX <= -CGViewFlipLimit) {
								scroll_direction = 1;
							}
						}
						// Closing happens only when the vertical peak is at least the horizontal
						// one and an upward move of 10 px or more came in one event; every other
						// release settles.
						if (max_velocityX_ex > max_velocityY_ex || min_velocityY > -CGViewFlipLimit) {
							// At either end a paging request is dropped, so the index stays within
							// cgviewFiles.
							if (cgviewCurrentIndex == 0 && scroll_direction == -1) {
								scroll_direction = 0;
							}
							else if (cgviewCurrentIndex == cgviewFiles.length - 1 && scroll_direction == 1) {
								scroll_direction = 0;
							}
							cgviewCurrentIndex += scroll_direction;

							// 移動先の計算処理
							for (int i = 0; i < flipImageView.length; i++) {
								// from_x is where the view is now and to_x its new slot after
								// shifting by the direction; e.g. slot 0 moving forward goes to
								// -1.
								float from_x = lastX - firstX + cgviewIndex[i] * grid.getWidth();
								cgviewIndex[i] -= scroll_direction;
								float to_x = cgviewIndex[i] * grid.getWidth();
								// Slots wrap only after to_x is taken: going forward, the view
								// leaving at -1 animates to -2 widths, off screen, and is
								// renumbered 1 to become the next image; going back, 1 becomes 2
								// and wraps to -1.
								if (cgviewIndex[i] >= flipImageView.length - 1) {
									cgviewIndex[i] = -1;
								}
								else if (cgviewIndex[i] < -1) {
									cgviewIndex[i] = flipImageView.length - 2;
								}
								animation = new TranslateAnimation(from_x, to_x, 0, 0);
								animation.setDuration(CGViewScrollSpeed);
								animation.setFillAfter(true);
								animation.setFillEnabled(true);
								// One listener per swipe is enough, since all three animations
								// share the same duration.
								if (i == 0) {
									animation.setAnimationListener(cgviewAnimationListener);
								}
								flipImageView[i].setAnimation(animation);
							}

							flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();

							// The drag offset is cleared so later placements, such as in
							// hideCGView, use the slots alone.
							firstX = lastX = 0;
						}
						else {
							hideCGView();
						}
					}
					break;

				default :
					onTouch = false;
			}

			return onTouch;
		}
	};

	private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {
		public void onClick (View v) {

		}
	};

	/**
	 * Grid cell for one album: item is the thumbnail name, or null for a blank cell. The
	 * constructor does all image work at once, so each addItem loads and draws a bitmap.
	 */
	public class CGMode {
		private Bitmap bitmap;
		private String item;

		public CGMode(String item, int item_index) {
			this.item = item;
			if (this.item != null) {
				// The thumbnail is scaled by the screen magnification into a new mutable bitmap,
				// which the count label is then drawn onto.
				Bitmap src = ((Avg) context).tstorage.loadImage("bg/" + item + ImageExt);
				this.bitmap = Bitmap.createBitmap((int) (src.getWidth() * ((Avg) context).tScreenStatus.magnification), (int) (src.getHeight() * ((Avg) context).tScreenStatus.magnification), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(this.bitmap);
				canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()), null);

				int item_start_index = 0;
				int item_count = ((Avg) context).albumdata.getAlbumImageCount(item_index);
				int item_enable_count = 0;

				// Album flags are numbered across all albums, so this album starts after the image
				// counts of every earlier one; e.g. counts 4 and 3 put album 2 at flag 7.
				for (int i = 0; i < item_index; i++) {
					item_start_index += ((Avg) context).albumdata.getAlbumImageCount(i);
				}

				for (int i = 0; i < item_count; i++) {
					if (((Avg) context).globaldata.flags.getAlbumFlag(item_start_index + i)) {
						item_enable_count++;
					}
				}

				// A baseline at |top| puts the top of the text at the bitmap's top edge. The label
				// is drawn twice, a black 2 px stroke one pixel lower right and a white fill over
				// it, giving e.g. "2/5" with a shadow.
				int y = Math.abs(new Float(fontMetrics.top).intValue());
				textPaint.setStrokeWidth(2);
				textPaint.setColor(Color.BLACK);
				textPaint.setStyle(Paint.Style.STROKE);
				canvas.drawText(new StringBuilder(String.valueOf(item_enable_count)).append("/").append(item_count).toString(), 3f, y + 3, textPaint);

				textPaint.setStrokeWidth(0);
				textPaint.setColor(Color.WHITE);
				textPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(new StringBuilder(String.valueOf(item_enable_count)).append("/").append(item_count).toString(), 2f, y + 2, textPaint);
			}
		}

		public Bitmap getBitmap() {
			return this.bitmap;
		}

		public String getItem() {
			return this.item;
		}
	}

	/**
	 * Supplies CGMode cells to the grid; disabled albums show a shared mask instead of their
	 * thumbnail, and isEnabled also decides which cells the grid accepts clicks on.
	 */
	private class GridCGModeAdapter extends BaseAdapter {

		private Context context;
		private Bitmap maskBitmap;
		private List<CGMode> list;

		public GridCGModeAdapter(Context context) {
			this.context = context;

			this.list = new ArrayList<CGMode>();

			// The mask image is scaled by the screen magnification once, here, and shared by every
			// disabled cell.
			Bitmap maskSrcBitmap 
				= ((Avg) context).tstorage.loadImage("bg/" + MaskPartsFileName + ImageExt);

			this.maskBitmap = Bitmap.createBitmap(
				(int) (maskSrcBitmap.getWidth() * ((Avg) context).tScreenStatus.magnification)
				, (int) (maskSrcBitmap.getHeight() * ((Avg) context).tScreenStatus.magnification)
				, Bitmap.Config.ARGB_8888
			);

			Canvas clipCanvas = new Canvas(this.maskBitmap);
			clipCanvas.drawBitmap(
				maskSrcBitmap
				, new Rect(0, 0, maskSrcBitmap.getWidth(), maskSrcBitmap.getHeight())
				, new Rect(0, 0, this.maskBitmap.getWidth(), this.maskBitmap.getHeight())
				, null
			);
		}

		public void addItem(String item, int item_index) {
			this.list.add(new CGMode(item, item_index));
		}

		public void clearItem() {
			this.list.clear();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled view when one is given, but a disabled cell with a null item always
		 * gets a fresh empty ImageView.
		 */
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ImageView viewCell;
			CGMode cell = (CGMode) getItem(position);

			if (convertView == null) {
				viewCell = new ImageView(this.context);
				viewCell.setPadding(8, 8, 8, 8);
			}
			else {
				viewCell = (ImageView) convertView;
			}

			if (isEnabled(position)) {
				viewCell.setImageBitmap(cell.getBitmap());
			}
			else {
				if (cell.getItem() != null) {
					viewCell.setImageBitmap(this.maskBitmap);
				}
				else {
					viewCell = new ImageView(this.context);
					viewCell.setPadding(8, 8, 8, 8);
				}
			}

			return viewCell;
		}

		/**
		 * True when any image of the album at position has its unlocked flag set; a position with
		 * no album data raises the caught IndexOutOfBoundsException and counts as disabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			try {
				int image_count = ((Avg) context).albumdata.getAlbumImageCount(position);

				for (int i = 0; i < image_count; i++) {
					if (((Avg) context).globaldata.flags.getAlbumFlag(((Avg) context).albumdata.getAlbumGlobalIndex(position, i))) {
						return true;
					}
				}
			} catch (IndexOutOfBoundsException e) {

			}
			return false;
		}
	}

	/**
	 * Builds the list layout, grid, count text and close bar, plus the three-view flipper, all
	 * hidden; nothing is added to the host layout until show().
	 */
	TCgMode(Context context, AbsoluteLayout absoluteLayout,
			TScreenStatus screenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		// Bottom bar height is 48 px, or 32 px per density unit from density 2 up; e.g. density 3
		// gives 96, and the close button width then becomes 80 × 96 / 48 = 160.
		int cgmode_low_height = 48;
		if (screenStatus.density >= 2.0f) {
			cgmode_low_height = (int) (32.0f * screenStatus.density);
		}
		else if (TCanvas.getPixelDensity(context) >= 2.0f) {

			cgmode_low_height = (int) (32.0f * TCanvas.getPixelDensity(context));
		}

		// Viewer image folder by pack type: 0 and 1 use bg/, 2 and 3 use ev/; any other value
		// keeps whatever the static field already holds.
		if (((Avg) context).settings.packDataType == 0) {
			ImagePath = "bg/";
		} else if (((Avg) context).settings.packDataType == 1) {
			ImagePath = "bg/";
		} else if (((Avg) context).settings.packDataType == 2) {
			ImagePath = "ev/";
		} else if (((Avg) context).settings.packDataType == 3) {
			ImagePath = "ev/";
		}
		if (((Avg) context).settings.fileExtIsImg) {
			ImageExt = ".img";
		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Label size follows the same magnification as the thumbnails; its font metrics are cached
		// for CGMode.
		textPaint.setTextSize((int) (16.0f * ((Avg) context).tScreenStatus.magnification));
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(TCanvas.gpFontFamily, Typeface.NORMAL));
		fontMetrics = textPaint.getFontMetrics();

		this.layout = new LinearLayout(context);
		this.layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				screenStatus.surfaceWidth, screenStatus.surfaceHeight,
				screenStatus.left, screenStatus.top));
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setBackgroundColor(CGModeBackgroundColor);

		this.context = context;
		this.cglistGestureDetector = new GestureDetector(context, cglistOnGestureListener);
		this.gridCGModeAdapter = new GridCGModeAdapter(this.context);
		this.grid = new GridView(context);
		// The grid gets the surface height minus the bottom bar, leaving the bar for the count
		// text and close button.
		this.grid.setLayoutParams(new AbsoluteLayout.LayoutParams(
				screenStatus.surfaceWidth, (screenStatus.surfaceHeight - cgmode_low_height),
				screenStatus.left, screenStatus.top));
		this.grid.setAdapter(this.gridCGModeAdapter);
		this.gridCGModeAdapter.notifyDataSetChanged();
		this.grid.setOnTouchListener(this.cglistOnTouchListener);
		this.grid.setOnItemClickListener(this.cglistOnItemClickListener);
		this.grid.setSelector(new PaintDrawable(
				CGModeSelectCursorColor));
		// GridView.AUTO_FIT: as many columns of 96 × magnification as fit the width.
		this.grid.setNumColumns(GridView.AUTO_FIT);
		this.grid.setColumnWidth((int) (96.0f * ((Avg) context).tScreenStatus.magnification));
		this.grid.setCacheColorHint(0x00000000);
		this.grid.setFadingEdgeLength(0);

		// コンテンツ枚数
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		this.textViewImageCount = new TextView(context);
		this.textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.textViewImageCount.setPadding(4, 4, 4, 4);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setBackgroundDrawable(
			context.getResources().getDrawable(R.drawable.close_back)
		);

		this.buttonClose = new Button(context);
		this.buttonClose.setBackgroundResource(R.drawable.xml_close_button);
		this.buttonClose.setHeight(cgmode_low_height);
		this.buttonClose.setWidth((int) (80.0f * (cgmode_low_height / 48.0f) ));
		this.buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Acts only while the list is idle, not while it opens or closes or while the
				// viewer is up.
				if (phase == PTickCGList) {
					hideCGList();
				}
			}
		});
		buttonLayout.addView(this.buttonClose);

		this.layout.addView(this.grid);
		frameLayout.addView(this.textViewImageCount);
		frameLayout.addView(buttonLayout);
		this.layout.addView(frameLayout);
		// Stays hidden until show1's slide-in animation starts.
		this.layout.setVisibility(View.INVISIBLE);

		// View Flipperの作成
		this.viewFlipper = new ViewFlipper(context);
		this.flipImageView = new ImageView[FlipImageCount];
		this.cgviewIndex = new int[FlipImageCount];

		for (int i = 0; i < FlipImageCount; i++) {
			this.flipImageView[i] = new ImageView(context);
		}

		// The flipper stays hidden until showCGView and receives every touch used for paging.
		this.viewFlipper.setVisibility(View.INVISIBLE);
		this.viewFlipper.setOnTouchListener(cgviewOnTouchListerner);
		this.viewFlipper.setOnClickListener(cgviewOnClickListener);
		this.viewFlipper.setLayoutParams(new AbsoluteLayout.LayoutParams(
				screenStatus.surfaceWidth, screenStatus.surfaceHeight,
				screenStatus.left, screenStatus.top));
		for (int i = 0; i < FlipImageCount; i++) {
			this.viewFlipper.addView(this.flipImageView[i]);
			this.flipImageView[i].setId(i);
		}
	}

	// CGリスト非表示
	private void hideCGList() {
		// Slides the list up by its own height in 250 ms; at the end it hides the layout, frees
		// the cells and sets PCloseCGList so tick can remove the views.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
				-this.layout.getHeight());
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				gridCGModeAdapter.clearItem();
				phase = PCloseCGList;
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});
		this.layout.setAnimation(animation);

		// -1 matches no case, so clicks, the close button and the back key do nothing while the
		// list slides away.
		phase = -1;

		this.gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tcanvas.invalidate();
	}

	// CG画像表示
	private void setCGView() {
		// Loads the images at current −1, current and current +1, wrapping around the list, into
		// the views that hold those slots, and drops every other bitmap. E.g. with five images and
		// current 0, files 4, 0 and 1 go to views 2, 0 and 1; with one or two images the same file
		// fills several views.
		boolean cgflags[] = new boolean[this.cgviewBitmaps.length];

		for (int i = -1; i < flipImageView.length - 1; i++) {
			int index = (cgviewCurrentIndex + i + this.cgviewBitmaps.length) % this.cgviewBitmaps.length;

			if (this.cgviewBitmaps[index] == null) {
				this.cgviewBitmaps[index] = ((Avg) context).tstorage.loadImage(ImagePath + this.cgviewFiles[index] + ImageExt);
			}
			cgflags[index] = true;
			this.flipImageView[(cgviewCurrentIndex + i + flipImageView.length) % flipImageView.length]
					.setImageBitmap(this.cgviewBitmaps[index]);
		}
		// Bitmaps outside the window are released, so at most three stay referenced here.
		for (int i = 0; i < this.cgviewBitmaps.length; i++) {
			if (!cgflags[i]) {
				this.cgviewBitmaps[i] = null;
			}
		}
		// Resets the post-swipe counter so tick runs its phase switch again.
		cgViewCount = 0;
	}

	/**
	 * Reports the grid's own visibility flag, not that of the layout that holds it.
	 */
	public boolean getVisible() {
		return (this.grid.getVisibility() == View.VISIBLE);
	}

	// CG非表示
	public void hideCGView() {
		TranslateAnimation animation;
		// Each view slides up by the grid height from where it stands, drag offset included; the
		// end of the first view's animation moves phase from PHideCGView to PCloseCGView.
		for (int i = 0; i < this.flipImageView.length; i++) {
			float pos_x = (lastX - firstX + cgviewIndex[i] * this.grid.getWidth());
			animation = new TranslateAnimation(pos_x, pos_x, 0, -this.grid.getHeight());
			animation.setDuration(200);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			if (i == 0) {
				animation.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(animation);
		}
		phase = PHideCGView;

		this.viewFlipper.invalidate();
	}

	// CGリスト表示
	public void show() {
		// Counts unlocked and total images over all albums for the bottom bar, then adds both
		// views while they are still hidden.
		LogUtil.log("System.gc()");
		System.gc();

		int itemCount = ((Avg) context).albumdata.getAlbumItemCount();
		int cgmode_total_count = 0;
		int cgmode_enable_count = 0;

		for (int i = 0; i < itemCount; i++) {
			int imageCount = ((Avg) context).albumdata.getAlbumImageCount(i);
			cgmode_total_count += imageCount;
			for (int j = 0; j < imageCount; j++) {
				// flags are numbered across all album items
				if (((Avg) context).globaldata.flags.getAlbumFlag(cgmode_total_count - imageCount + j)) {
					cgmode_enable_count++;
				}
			}
		}

		this.textViewImageCount.setText(new StringBuilder(String
				.valueOf(cgmode_enable_count)).append("/").append(
				cgmode_total_count).toString());

		this.absoluteLayout.addView(this.layout);
		this.absoluteLayout.addView(this.viewFlipper);

		this.cgViewCount = 0;
		// tick first steps to PShowCGList1, so show1, which slides by layout.getHeight(), runs at
		// least one tick after the views were added.
		this.phase = PShowCGList;
	}

	// CGリスト表示
	public void show1() {

		// Creates one cell per album, each loading its thumbnail, then slides the list down from
		// above in 250 ms; PTickCGList is set only when that animation ends.
		int length = ((Avg) context).albumdata.getAlbumItemCount();
		for (int i = 0; i < length; i++) {
			this.gridCGModeAdapter.addItem(((Avg) context).albumdata.getThumFileName(i), i);
		}
		this.grid.setSelection(0);

		this.gridCGModeAdapter.notifyDataSetChanged();

		TranslateAnimation animation = new TranslateAnimation(0, 0,
				-this.layout.getHeight(), 0);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				phase = PTickCGList;
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});
		this.layout.setAnimation(animation);

		this.gridCGModeAdapter.notifyDataSetChanged();
		((Avg) this.context).tcanvas.invalidate();
	}

	// CG表示
	public void showCGView() {
		TranslateAnimation animation;
		for (int i = 0; i < this.flipImageView.length; i++) {
			// Places views 0, 1 and 2 at slots 0, 1 and -1, which matches setCGView's mapping for
			// current index 0, and slides them down from above in 200 ms.
			this.cgviewIndex[i] = i == 2 ? -1 : i;
			animation = new TranslateAnimation(cgviewIndex[i] * grid.getWidth(), cgviewIndex[i] * grid.getWidth(),
					-this.grid.getHeight(), 0);
			animation.setDuration(200);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			if (i == 0) {
				animation.setAnimationListener(animationListener);
			}
			this.flipImageView[i].setAnimation(animation);
			this.flipImageView[i].setVisibility(View.INVISIBLE);
		}

		this.viewFlipper.setVisibility(View.VISIBLE);
		this.phase = PShowCGView;
		this.viewFlipper.invalidate();
	}

	// キーロジック
	public boolean tick(TKey tKey) {
		// Called repeatedly with the current key; returns true while the mode stays open and false
		// once the list has closed, its views are removed and the keys are cleared.
		boolean open = true;
		// Back closes the list or the viewer, or during loading cancels any running download and
		// returns to the list.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (this.phase) {
			case PTickCGList:
				this.hideCGList();
				open = true;
				break;
			case PLoadImageCGView:
				if (((Avg) context).tHttp.isBusy()) {
					((Avg) context).tHttp.cancel(false);
				}
				this.phase = PTickCGList;
				break;
			case PTickCGView:
				LogUtil.log("key.getKeyBack():PTickCGView");
				this.hideCGView();
				open = true;
				break;
			default:

			}
		}
		// open is still true on every path here, so this block runs on each call; nothing advances
		// while a download runs or an animation plays.
		if (open) {
			if (((Avg) context).tHttp.isBusy()) {
				open = true;
			} else {
				if (this.isAnimation) {
					open = true;
				} else {

					// A positive cgViewCount means a swipe has just settled, so ticks go to the
					// counter instead of the phases.
					if (this.cgViewCount <= 0) {

						switch (this.phase) {
						case PNone:

							break;
						// One idle tick before show1.
						case PShowCGList:
							Log.v("TCgMode", "phase = 1");
							this.phase = PShowCGList1;
							break;
						case PShowCGList1:
							Log.v("TCgMode", "打开CG");
							this.show1();
							this.phase = PShowWaitCGList;
							break;
						case PShowWaitCGList:
							Log.v("TCgMode", "phase = 3");
							open = true;
							break;
						case PTickCGList:
							Log.v("TCgMode", "phase = 4");
							open = true;
							break;
						// Final step of closing: the views leave the host layout and pending keys
						// are cleared.
						case PCloseCGList:
							Log.v("TCgMode", "phase = 5");
							this.absoluteLayout.removeView(this.viewFlipper);
							this.absoluteLayout.removeView(this.layout);
							((Avg) context).tKey.clear();
							((Avg) context).tKey.clearKeyCode();
							open = false;
							break;
						case PLoadImageCGView:
							Log.v("TCgMode", "phase = 6");

							// A cancel left by the dialog or the back key ends loading; the status
							// is read and cleared once, then control returns to the list.
							int errorStatus = ((Avg) context).tHttp.getErrorStatus();
							((Avg) context).tHttp.clearErrorStatus();
							if(errorStatus==THttp.StatusCancel)
							{
								if (this.progressDialog != null) {
									this.progressDialog.dismiss();
									this.progressDialog = null;
								}
								phase = PTickCGList;
								open = true;
								break;
							}
							
							// Each album file not found in the pack is requested for download
							// under a lowercased name, and one spinner dialog opens; cancelling it
							// stops the request and returns to the list. The existence check uses
							// the bg/ folder with the current extension.
							for (int i = 0; i < cgviewBitmaps.length; i++) {
								if (((Avg) context).tstorage.isFileExistsPack("bg/" + cgviewFiles[i] + ImageExt) != TStorage.FileExists) {
									((Avg) context).tHttp
											.executeCgi(
													("bg/" + cgviewFiles[i] + ImageExt)
															.toLowerCase(),
													"this", "pack", true);
									if (this.progressDialog == null) {
										this.progressDialog = new ProgressDialog(
												this.context);
										this.progressDialog
												.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										this.progressDialog.setTitle("通信中");
										this.progressDialog
												.setMessage("しばらくお待ちください");
										this.progressDialog.setCancelable(true);
										this.progressDialog
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													public void onCancel(
															DialogInterface dialog) {
														if (((Avg) context).tHttp
																.isBusy()) {
															((Avg) context).tHttp
																	.cancel(false);
															phase = PTickCGList;
															progressDialog = null;
														}
													}
												});
										this.progressDialog.show();
									}
									open = true;
								}
							}
							// A requested entry is shown once it is in; this phase checks again then.
							if (((Avg) context).tHttp.isBusy()) break;
							// With no request running, the viewer is filled from ImagePath and
							// opened.
							if (this.progressDialog != null) {
								this.progressDialog.dismiss();
								this.progressDialog = null;
							}
							setCGView();
							showCGView();
							break;
						case PShowCGView:
							Log.v("TCgMode", "phase = 7");
							open = true;
							break;
						case PTickCGView:
							Log.v("TCgMode", "phase = 8");
							open = true;
							break;
						case PHideCGView:
							Log.v("TCgMode", "phase = 9");
							open = true;
							break;
						case PCloseCGView:
							Log.v("TCgMode", "phase = 10");
							// Viewer closed: the flipper is hidden, the album's arrays are dropped
							// and the list takes input again.
							this.viewFlipper.setVisibility(View.INVISIBLE);
							this.cgviewBitmaps = null;
							this.cgviewFiles = null;
							this.phase = PTickCGList;
							open = true;
							break;
						default:
							open = true;
							break;
						}
					} else {
						this.cgViewCount++;
						if (this.cgViewCount == 3) {
							this.setCGView();
						}
						open = true;
					}
				}
			}
		}
		return open;
	}
}

/*
 * Composites one background and six character images into an off-screen back buffer, copies it to
 * a front buffer that onDraw shows, and runs screen transitions between the two. The setters
 * address layer 0 for the background and layer id+1 for character id. tick() rebuilds the back
 * buffer when renewFlag is set or a layer is animating, then lets the active transition mode
 * reveal it into the front buffer step by step. A WipeView overlay holds a snapshot of the old
 * frame for fades and mask dissolves, and an IconView overlay draws the auto or skip badge.
 * initialize() must run before the other calls, because it creates the layers, both buffers and
 * the wipe overlay.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TCanvasGamma extends View{
	/**
	 * Background priority is the largest int, so the sort in drawBackBuffer always puts layer 0
	 * last, and it is rendered first, beneath everything.
	 */
	private static final int BGPriority = Integer.MAX_VALUE;
	/**
	 * Thumbnail height in unscaled pixels; the width follows the surface aspect ratio in
	 * makeThumbnail.
	 */
	private static final int ThumbnailHeight = 72;
	
	/**
	 * The message window fades in or out over eight ticks.
	 */
	private static final int WipeFadeCountMax = 8;
	private static final int WipeFlashCountMax = 1;
	private static final int WipeShakeCountMax = 17;
	private static final int WipeShake2CountMax = 16 + 1 + 16;
	/**
	 * Band height of the blind wipes; each tick copies one pixel row per band, so a blind finishes
	 * after 16 ticks.
	 */
	private static final int WipeHBlindPitch = 16;
	private static final int WipeVBlindPitch = 16;
	/**
	 * Strip thickness of the in/out and edge-to-edge wipes; the matching tick counts are derived
	 * from the canvas size in initialize.
	 */
	private static final int WipeHinoutPitch = 8;
	private static final int WipeVinoutPitch = 8;
	private static final int WipeTBPitch = 8;
	private static final int WipeLRPitch = 8;
	/**
	 * Shutter bars are 32 pixels thick.
	 */
	private static final int WipeHShutterPitch = 32;
	private static final int WipeVShutterPitch = 32;

	public BitmapFactory.Options bitmapoptions;
    /**
     * Index 0 is the background; indices 1 to 6 hold character images for ids 0 to 5, which is why
     * the CG methods use id+1.
     */
    private TImage layer[];
	private WipeStatus wipe = new WipeStatus();
    private TScreenStatus tss;
	private WipeView wipeView;
	/**
	 * imageFore is what the screen shows; imageBack holds the newly composed frame, and the
	 * transitions copy pieces of it into imageFore.
	 */
	private Bitmap imageFore;
	private Canvas canvasFore;
	private Bitmap imageBack;
	private Canvas canvasBack;
	private IconView iconView;

	/**
	 * When set, the next tick rebuilds imageBack from the layers and overlays, then clears the
	 * flag.
	 */
	private boolean renewFlag;
	/**
	 * Pixels the background moves per tick in the scroll wipes.
	 */
	private int scrollPitch;
	private Avg avg;
	private List<StringArray> stringarray;//加载在imageBack的文字信息
	private List<String> stringarraymes;//加入到对话窗口数组
	/**
	 * Tick counts of the size-dependent wipes, computed once in initialize from the canvas size.
	 */
	private int WipeHinoutCountMax, WipeVinoutCountMax, WipeHShutterCountMax, WipeVShutterCountMax, WipeTBCountMax, WipeLRCountMax;
	
	public TCanvasGamma(Context context) {
		super(context);
		// The context must be the Avg activity; any other context fails this cast.
		avg = (Avg)context;
		// This view becomes the activity content; WipeView and IconView are added later with
		// addContentView and so sit on top of it.
		avg.setContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		stringarray = new ArrayList<StringArray>();//加载在imageBack的文字信息
		stringarraymes = new ArrayList<String>();//加载在对话窗口的数组
	}

	public void addBGPos(int x, int y) {
		// A running move is stopped first, then the offset is added to the current position.
		layer[0].stopMove();
		layer[0].addXY(x, y);
	}

	public void addCGPos(int id, int x, int y) {
		layer[id+1].stopMove();
		layer[id+1].addXY(x, y);
        layer[id+1].setCenter(true);
	}
	
	/**
	 * Text items persist until clearStringArray and are drawn on every back-buffer rebuild; y is
	 * the text baseline, as with Canvas.drawText.
	 */
	public void addStringArray(String string,int size,int x,int y,int c){
		stringarray.add(new StringArray(string,size,x,y,c));
	}
	
	public void addStringArrayMes(String mes){
		stringarraymes.add(mes);//将对话内容写到数组
		// Only the newest six lines are kept: adding a seventh drops the oldest, at index 0.
		if(stringarraymes.size() > 6)stringarraymes.remove(0);//最大有6条文字
	}
	
	public void clearStringArray(){
		stringarray.clear();
	}
	
	public void clearStringArrayMes(){
		stringarraymes.clear();
	}
	
	/**
	 * One free text item drawn onto the back buffer with its own size, position and colour.
	 */
	private class StringArray{//加入到imageBack的文字
		String string;
		int size;
		int x;
		int y;
		int c;
		
		StringArray(String str,int siz,int xx,int yy,int color){
			string = str;
			size = siz;
			x = xx;
			y = yy;
			c = color;
		}
	}

	public void destroyBGImage() {
		layer[0].stopMove();
		layer[0].destroyImage();
	}

	public void destroyCGImage() {
		// Clears all six character layers, ids 0 to 5.
		for (int i=0; i<6; i++)
		    destroyCGImage(i);
	}

	public void destroyCGImage(int id) {
		layer[id+1].stopMove();
		layer[id+1].destroyImage();
	}

	/**
	 * Rebuilds imageBack in a fixed order: background, free text, message lines, then character
	 * layers sorted by priority. Whatever tick draws later on the same canvas ends up above all of
	 * these.
	 */
	public void drawBackBuffer() {
    
		// Exchange sort of layer indices by ascending priority; since the background holds the
		// largest value it always ends at index 6.
		int sortPriority[] = new int[7];
        for (int i=0; i<7; i++)
		    sortPriority[i] = i;
		for (int i=0; i<6; i++) {
		    for (int j=(i+1); j<7; j++) {
		        if (layer[sortPriority[i]].getPriority() > layer[sortPriority[j]].getPriority()) {
		            int temp = sortPriority[i];
					sortPriority[i] = sortPriority[j];
					sortPriority[j] = temp;
			    }
			}
		}

		// The background goes down first so that the text and character layers cover it.
		layer[0].render(canvasBack);//画背景到备份画面
		
		// Free text is drawn after the background but before the character layers, so a character
		// image can hide it.
		if(stringarray.size() > 0){
			for(int i = 0; i < stringarray.size(); i++){
				StringArray s = stringarray.get(i);
				if(s != null){
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextSize(s.size);
					paint.setColor(s.c);
					paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
					canvasBack.drawText(s.string, s.x, s.y, paint);
				}
			}
		}
		if(stringarraymes.size() > 0){
			// Message lines start at baseline 349 and step 20 pixels; with the maximum of six
			// lines the baselines are 349 through 449, all at x 410.
			int sy = 349;
			int count = stringarraymes.size();
			for(int i = 0; i < count; i++){
				String mes = stringarraymes.get(i);
				if(mes != null){
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextSize(16);
					paint.setColor(Color.WHITE);
					paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
					canvasBack.drawText(mes, 410, sy, paint);
				}
				sy+=20;
			}
		}
		
        // Walking the sorted indices backwards draws the highest priority first, so a smaller
        // priority value ends on top; with the default priorities, layer 1 covers layer 6.
        for (int i=6; i>=0; i--) {
		    if (sortPriority[i] != 0)//背景已经画过
		        layer[sortPriority[i]].render(canvasBack);
		}

	}

	/**
	 * Negative when the background is taller than the canvas: a 600-pixel image on a 480-pixel
	 * canvas gives -120, the lowest y that WipeScrollUp will reach.
	 */
	public int getBGScrollHeight() {
		return tss.canvasHeight - layer[0].getHeight();
	}

	/**
	 * Same idea horizontally: the leftmost x that WipeScrollLeft will reach, negative for a wide
	 * background.
	 */
	public int getBGScrollWidth() {
		return tss.canvasWidth - layer[0].getWidth();
	}

	public void initialize(TScreenStatus tscreenstatus) {
		tss = tscreenstatus;
        
		imageFore = null;
		imageBack = null;
		// Shared with WipeView.setMask; inScaled false keeps decoded masks at their pixel size
		// instead of scaling them to the screen density.
		bitmapoptions = new BitmapFactory.Options();
		bitmapoptions.inScaled = false;
		bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Worked example on a 480-pixel-high canvas: 60 top/bottom strips, 30 per half for the
		// in/out wipe and 15 shutter bars.
		WipeTBCountMax = tscreenstatus.canvasHeight / WipeTBPitch;
		WipeLRCountMax = tscreenstatus.canvasWidth / WipeLRPitch;
		WipeHinoutCountMax = tscreenstatus.canvasHeight / WipeHinoutPitch / 2;//平均分成两份
		WipeVinoutCountMax = (tscreenstatus.canvasWidth / WipeVinoutPitch) / 2;//平均分成两份
		WipeHShutterCountMax = (tscreenstatus.canvasHeight) / WipeHShutterPitch;
		WipeVShutterCountMax = (tscreenstatus.canvasWidth) / WipeVShutterPitch;
        scrollPitch = TCanvas.WipeScrollPitch;

        // Every layer starts with its own index as priority; the background is then lifted to
        // BGPriority.
        layer = new TImage[7];
        for (int i=0; i<7; i++) {
		    layer[i] = new TImage(avg, i);
            layer[i].setPriority(i);
		}
        layer[0].setPriority(BGPriority); //背景的图层级别
		imageFore = Bitmap.createBitmap(tscreenstatus.canvasWidth, tscreenstatus.canvasHeight, Bitmap.Config.ARGB_8888);
		imageBack = Bitmap.createBitmap(tscreenstatus.canvasWidth, tscreenstatus.canvasHeight, Bitmap.Config.ARGB_8888);
		canvasFore = new Canvas(imageFore);
		canvasBack = new Canvas(imageBack);
		// Both buffers start black, so the first frame and any transition reveal against black.
		imageFore.eraseColor(Color.BLACK);
		imageBack.eraseColor(Color.BLACK);
		// WipeView reads tss and canvas size in its constructor, so it has to be created after tss
		// is assigned above.
		wipeView = new WipeView(avg);
		// Forces the first tick to compose the back buffer and copy it to the screen.
		renewFlag = true;
		wipe.mode = TCanvas.WipeNone;
	}

	/**
	 * Must be called before setIconMode, which otherwise dereferences a null iconView.
	 */
	public void initializeIconView() {
		iconView = new IconView(avg);
	}

	/**
	 * Takes a raw layer index (0 is the background), unlike the CG methods, which add 1.
	 */
	public boolean isAlpha(int id) {
		return layer[id].isAlpha();
	}

	public boolean isBGAlpha() {
		return layer[0].isAlpha();
	}

	public boolean isBGMove() {
		return layer[0].isMove();
	}

    public boolean isBGZoom() {
		return layer[0].isZoom();
	}

	public boolean isCGAlpha(int id) {
		return layer[id+1].isAlpha();
	}

	public boolean isCGMove(int id) {
		return layer[id+1].isMove();
	}

    public boolean isCGZoom(int id) {
		return layer[id+1].isZoom();
	}

	/**
	 * Raw layer index, like isAlpha.
	 */
	public boolean isMove(int i) {
		return layer[i].isMove();
	}

	public boolean isWipe() {
		return (wipe.mode != TCanvas.WipeNone);
	}

    public boolean isZoom(int i) {
		return layer[i].isZoom();
	}

	public boolean loadBGColor(int colorcode) {
		return layer[0].loadImageColor(colorcode);
	}

	public boolean loadBGImage(String imagename) {
		return layer[0].loadImage(imagename);
	}

	public boolean loadCGImage(int id, String imagename) {
		return layer[id+1].loadImage(imagename);
	}

	public void makeThumbnail(String filename) {
	    // Example: an 800x480 surface at magnification 1 gives a 120x72 thumbnail, since
	    // 800*72/480 is 120.
	    int width = (int)(tss.surfaceWidth * ThumbnailHeight/tss.surfaceHeight * tss.magnification);
		int height = (int)(ThumbnailHeight * tss.magnification);

	    BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// The front buffer is scaled into the thumbnail, then the message window and the selection
		// view are painted over it, so the image matches what the player sees.
		canvas.drawBitmap(imageFore, null, new Rect(0, 0, width, height), null);
        avg.tMessage.renderMessageView(canvas);
		// Toggling the drawing cache off and on makes getDrawingCache rebuild from the selection
		// view's current state.
		avg.tSelect.setDrawingCacheEnabled(false); 
		avg.tSelect.setDrawingCacheEnabled(true); 
		// Only the surface rectangle is cut from the selection view's cache, then scaled to the
		// thumbnail size.
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);
		avg.tstorage.putStorageJpeg(filename, image); 
	}
	
	public Bitmap makeshare(String filename){
		// Same composition as makeThumbnail at a height of 360; the bitmap is also saved under
		// filename before it is returned.
		int width = (int)(tss.surfaceWidth * 360 / tss.surfaceHeight * tss.magnification);
		int height = (int)(360 * tss.magnification);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap image = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawBitmap(imageFore, null, new Rect(0,0,width,height),null);
		avg.tMessage.renderMessageView(canvas);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(),new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight),new Rect(0,0,width,height), null);
		avg.tstorage.putStorageJpeg(filename, image);
		return image;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	 	// Nothing is drawn until initialize has set tss.
	 	if (tss != null) {
		    // The fixed-size front buffer is stretched into the surface rectangle at (left, top),
		    // which letterboxes and scales it onto the view.
		    BitmapDrawable bimage = new BitmapDrawable(imageFore);
		    bimage.setAntiAlias(true);
	        bimage.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);
            bimage.draw(canvas);
	    }

	}

	public void reloadBGImage() {
	    layer[0].reloadImage();
	}

	public void reloadCGImage() {
        for (int i=0; i<6; i++)
            reloadCGImage(i);
	}

	public void reloadCGImage(int id) {
	    layer[id+1].reloadImage();
	}

    public void resetRenewFlag() {
	    renewFlag = false;
	}

	/**
	 * Cancels any transition and forces a full rebuild on the next tick.
	 */
	public void restart() {
		renewFlag = true;
		wipe.mode = TCanvas.WipeNone;
	}

	public void setBGAlpha(int alpha, int time) {
		layer[0].setAlpha(alpha, time);
	}

	public void setBGMove(int x2, int y2, int time) {
		layer[0].setMove(x2, y2, time);
	}
       
	public void setBGMove(int x2, int y2, int time, int alpha) {
		layer[0].setMove(x2, y2, time, alpha);
	}

	public void setBGPos(int x, int y) {
		layer[0].stopMove();
		layer[0].setXY(x, y);
	}

	public void setBGZoom(float rate, int time) {
		layer[0].setZoom(rate, time);
	}
       
	public void setBGZoom(float rate, int time, int xc, int yc) {
		layer[0].setZoom(rate, time, xc, yc);
	}

	public void setCGAlpha(int id, int alpha, int time) {
		layer[id+1].setAlpha(alpha, time);
	}

	public void setCGMove(int id, int x2, int y2, int time) {
		layer[id+1].setMove(x2, y2, time);
	}

	public void setCGMove(int id, int x2, int y2, int time, int alpha) {
		layer[id+1].setMove(x2, y2, time, alpha);
	}

	public void setCGPos(int id, int x, int y) {
		layer[id+1].stopMove();
		layer[id+1].setXY(x, y);
		layer[id+1].setCenter(true);
	}
    
	public void setCGPriority(int id, int p) {
		layer[id+1].setPriority(p);
	}

	public void setCGZoom(int id, float rate, int time) {
		layer[id+1].setZoom(rate, time);
	}

	public void setCGZoom(int id, float rate, int time, int xc, int yc) {
		layer[id+1].setZoom(rate, time, xc, yc);
	}

	public void setIconMode(int i) {
		iconView.setMode(i);
	}

    public void setRenewFlag() {
		renewFlag = true;
	}

    public void setScrollPitch(int i) {
		scrollPitch = i;
	}

	/**
	 * True when effects are turned off in the environment settings or skipping is active; setWipe
	 * then swaps any transition for an instant flash.
	 */
	public boolean isPlainWipe() {
		return avg.globaldata.environment.getEffectMode() == false || avg.getSkipFlag() == true;
	}

	public void setWipe(int mode, String maskname, long time) {
		if (isPlainWipe())
	    	mode = TCanvas.WipeFlash;

		setWipe2(mode, maskname, time);
	}

	/**
	 * Sets the transition without the plain-wipe check. Modes that need the old frame snapshot it
	 * into WipeView here, before tick starts copying the new frame behind it.
	 */
	public void setWipe2(int mode, String maskname, long time) {
		wipe.mode    = mode;
		// Starts at -1 because tick increments the counter before using it, so the first tick of a
		// wipe sees counter 0.
		wipe.counter = -1;
		wipe.time    = time;
		wipeView.setVisibility(View.INVISIBLE);

		// Modes numbered below WipeShake request a rebuild, so the back buffer they reveal holds
		// the new scene.
		if (wipe.mode < TCanvas.WipeShake)
			setRenewFlag();

		if (wipe.mode != TCanvas.WipeFlash) {
			switch(wipe.mode) {
				// Mode 19 becomes mask mode 27 with a fixed circle mask. Modes 20 to 22 take their
				// masks here and are remapped further down, after the mask has been loaded.
				case TCanvas.WipeBoxin: wipe.mode = TCanvas.WipeMaskStep; maskname = "maskcirclein"; break; //图片滤镜
				case TCanvas.WipeBoxout: maskname = "maskcircleout"; break;
				case TCanvas.WipeRRotate: maskname = "maskrrotate"; break;
				case TCanvas.WipeLRotate: maskname = "masklrotate"; break;
			}

			// The current front buffer is copied into WipeView and shown fully opaque on top, so
			// the old frame stays visible while tick changes the buffer underneath.
			if ((wipe.mode == TCanvas.WipeFade) || (maskname != null)) {
				wipeView.setImage(imageFore);
				wipeView.setVisibility(View.VISIBLE);
				wipeView.setAlpha(0xff);

				if (maskname != null) {
					// Must come after setImage: makePixels reads WipeView's bitmap, which now
					// holds the old frame that the mask will dissolve.
					wipeView.makePixels();
					wipeView.setMask(maskname);
					wipe.time = time;
					// A zero duration would divide by zero when tick computes the WipeMask alpha,
					// so it becomes one millisecond.
					if (time == 0)
						wipe.time = 1;
				}
			}

			if (wipe.mode == TCanvas.WipeBoxout) {
				wipe.mode = TCanvas.WipeMaskStep; //图片滤镜
			} else if (wipe.mode == TCanvas.WipeRRotate) {
				wipe.mode = TCanvas.WipeMaskStep; //图片滤镜
			} else if (wipe.mode == TCanvas.WipeLRotate) {
				wipe.mode = TCanvas.WipeMaskStep; //图片滤镜
			}
		}
	}

	/**
	 * Called once per frame. It advances the active wipe, stops animations while skipping,
	 * rebuilds and copies the back buffer when needed, runs the wipe step, and renders the message
	 * window with the current shake offset.
	 */
	public void tick() {
        boolean isRenewRender = false;

	    if (wipe.mode != TCanvas.WipeNone) {
		    wipe.counter++;

			// Scroll wipes move the background by scrollPitch per tick and clamp at the limit.
			// With limit -120 and pitch 50, y goes 0, -50, -100, then -150 clamped to -120, and
			// the next tick ends the wipe.
			if (wipe.mode == TCanvas.WipeScrollUp) {
				int limit = getBGScrollHeight();
				if (layer[0].getY() > limit) {
					layer[0].addY(-scrollPitch);
					if (layer[0].getY() < limit)
				    	layer[0].setY(limit);
					setRenewFlag();
	            	isRenewRender = true;
				}
				else {
					wipe.mode = TCanvas.WipeNone;
					isRenewRender = false;
				}
			} else if (wipe.mode == TCanvas.WipeScrollDown) {
				if (layer[0].getY() < 0) {
					layer[0].addY(scrollPitch);
					if (layer[0].getY() > 0)
				    	layer[0].setY(0);
					setRenewFlag();
	            	isRenewRender = true;
				}
				else {
					wipe.mode = TCanvas.WipeNone;
					isRenewRender = true;
				}
			} else if (wipe.mode == TCanvas.WipeScrollLeft) {
				int limit = getBGScrollWidth();
				if (layer[0].getX() > limit) {
					layer[0].addX(-scrollPitch);
					if (layer[0].getX() < limit)
				    	layer[0].setX(limit);
					setRenewFlag();
	            	isRenewRender = true;
				}
				else {
					wipe.mode = TCanvas.WipeNone;
					isRenewRender = false;
				}
			} else if (wipe.mode == TCanvas.WipeScrollRight) {
				if (layer[0].getX() < 0) {
					layer[0].addX(scrollPitch);
					if (layer[0].getX() > 0)
				    	layer[0].setX(0);
					setRenewFlag();
	            	isRenewRender = true;
				}
				else {
					wipe.mode = TCanvas.WipeNone;
					isRenewRender = false;
				}
			}
		}

        boolean isMove = false;
        // While skipping, every animating layer is stopped at once; isMove still records that
        // something moved, so this tick rebuilds.
        for (int i=0; i<7; i++) {
			if (layer[i].isMove() == true) {
				isMove = true;
				if (avg.isSkip())
					layer[i].stopMove();
			}
		}

        boolean isZoom = false;
        for (int i=0; i<7; i++) {
			if (layer[i].isZoom() == true) {
				isZoom = true;
				if (avg.isSkip())
					layer[i].stopZoom();
			}
		}

        for (int i=0; i<7; i++) {
			if (layer[i].isAlpha() == true) {
				// Alpha fades set isZoom as well, so a fading layer forces a rebuild just like a
				// zoom.
				isZoom = true;
				if (avg.isSkip())
					layer[i].stopAlpha();
			}
		}
        
		// The rebuild also renders the title menu, staff roll and both maps onto the back buffer,
		// in that order, above the layers. A staff roll that reports its end forces a copy to the
		// screen.
		if ((renewFlag == true) || (isMove == true) || (renewFlag == true) || (isZoom == true) || (renewFlag == true)) {
			drawBackBuffer();
	        avg.ttitlemenu.render(canvasBack);
	        boolean rollingEnd = avg.tStaffRoll.render(canvasBack);
	        if (rollingEnd)
	        	isRenewRender = true;
            avg.tMap.render(canvasBack);
            avg.tGeneralMap.render(canvasBack);
	        resetRenewFlag(); 
		}
		// resetRenewFlag has already run above, so renewFlag is false here. A rebuild alone does
		// not copy the whole frame to the screen, which leaves the wipe branches below to reveal
		// it bit by bit; only scrolling, animation or the staff roll end copy everything.
		if (isRenewRender || (isMove == true) || (isRenewRender == true) || (isZoom == true) || (renewFlag == true)) {
	        canvasFore.drawBitmap(imageBack, 0, 0, null);
			invalidate();
		}

		// Set only by the shake modes and passed to the message window at the end, so the window
		// shakes with the scene.
		int offsetX = 0, offsetY = 0;//震动时的画面偏移
		if (wipe.mode == TCanvas.WipeNone) {
		} else if (wipe.mode == TCanvas.WipeFlash) {
	        canvasFore.drawBitmap(imageBack, 0, 0, null);
			invalidate();
			wipe.mode = TCanvas.WipeNone;
		} else if (wipe.mode == TCanvas.WipeFade) {
	        // A zero time defaults to 800 ms, giving limit 8. The overlay alpha then steps down by
	        // 255/8 = 31 per tick, from 255 at counter 0 to 38 at counter 7, and the overlay is
	        // hidden at counter 8.
	        if (wipe.time == 0)
		        wipe.time = 800;
			int limit = (int)(wipe.time/100);
			if (wipe.counter < limit) {
		        if (wipe.counter == 0) {
	    		    // The new frame is copied under the overlay only once, on the first tick.
	    		    canvasFore.drawBitmap(imageBack, 0, 0, null);
				    invalidate();
				}
	    		wipeView.setAlpha(0xff - wipe.counter * (0xff/limit));
	            wipeView.invalidate();
            } else {
			    wipeView.setVisibility(View.INVISIBLE);
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if (wipe.mode == TCanvas.WipeFadeInMessage) {
	        // Counter 0 gives alpha 31 and counter 7 gives 248; the message window is left near
	        // opaque and the mode ends at counter 8.
	        if (wipe.counter < WipeFadeCountMax)
	    		avg.tMessage.meswin.setAlpha((wipe.counter+1) * (0xff/WipeFadeCountMax));
	        else
			    wipe.mode = TCanvas.WipeNone;
		} else if (wipe.mode == TCanvas.WipeFadeOutMessage) {
	        if (wipe.counter < WipeFadeCountMax)
	    		avg.tMessage.meswin.setAlpha(0xff - (wipe.counter+1) * (0xff/WipeFadeCountMax));
	        else {
	    		// After fading out, the window is hidden outright rather than left at a low alpha.
	    		avg.tMessage.meswin.setVisible(false);
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if ((wipe.mode == TCanvas.WipeHTBlind) || (wipe.mode == TCanvas.WipeHBBlind)) {
	        // Each tick copies row y of every 16-row band. TTB goes through offsets 0 to 15 and
	        // TBB through 15 down to 0.
	        if (wipe.counter < WipeHBlindPitch) {
	            int y = 0;
				if (wipe.mode == TCanvas.WipeHTBlind)
			        y = wipe.counter;
				else
			        y = WipeHBlindPitch - wipe.counter - 1;
				int limit = tss.canvasHeight;
				for (int i=0; i<limit; i+=WipeHBlindPitch) {
                    Rect dst = new Rect(0, (i + y), (0 + tss.canvasWidth), (i + y + 1));
		            canvasFore.drawBitmap(imageBack, dst, dst, null);
				}
	            invalidate();
	        } else
			wipe.mode = TCanvas.WipeNone;
		} else if ((wipe.mode == TCanvas.WipeVLBlind) || (wipe.mode == TCanvas.WipeVRBlind)) {
	        if (wipe.counter < WipeVBlindPitch) {
	            int x = 0;
				if (wipe.mode == TCanvas.WipeVLBlind)
			        x = wipe.counter;
				else
			        x = WipeVBlindPitch - wipe.counter - 1;
				int limit = tss.canvasWidth;
				for (int i=0; i<limit; i+=WipeVBlindPitch) {
                    Rect dst = new Rect((i + x), 0, (i + x + 1), (0 + tss.canvasHeight));
		            canvasFore.drawBitmap(imageBack, dst, dst, null);
				}
				invalidate();
			} else
				wipe.mode = TCanvas.WipeNone;
		} else if ((wipe.mode == TCanvas.WipeTtoB) || (wipe.mode == TCanvas.WipeBtoT)) {
	        // One 8-pixel strip per tick; on a 480-pixel canvas TtoB copies strips at y 0, 8, ...
	        // 472 over 60 ticks, and BtoT runs the same strips in reverse.
	        if (wipe.counter < WipeTBCountMax) {
	            int y = 0;
				if (wipe.mode == TCanvas.WipeTtoB)
			        y = wipe.counter * WipeTBPitch;
				else
			        y = (WipeTBCountMax - wipe.counter - 1) * WipeTBPitch;
                Rect dst = new Rect(0, y, (0 + tss.canvasWidth), (y  + WipeTBPitch));
	            canvasFore.drawBitmap(imageBack, dst, dst, null);
	            invalidate();
	        } else {
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if ((wipe.mode == TCanvas.WipeLtoR) || (wipe.mode == TCanvas.WipeRtoL)) {
	        if (wipe.counter < WipeLRCountMax) {
	            int x = 0;
				if (wipe.mode == TCanvas.WipeLtoR)
			        x = wipe.counter * WipeLRPitch;
				else
			        x = (WipeLRCountMax - wipe.counter - 1) * WipeLRPitch;
                Rect dst = new Rect(x, 0, (x + WipeLRPitch), (0 + tss.canvasHeight));
	            canvasFore.drawBitmap(imageBack, dst, dst, null);
	            invalidate();
		    } else {
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if ((wipe.mode == TCanvas.WipeHin) || (wipe.mode == TCanvas.WipeHout)) {
	        if (wipe.counter < WipeHinoutCountMax) {
	            int y1 = 0, y2 = 0;
				// Mode 13 closes from the top and bottom edges toward the centre, and mode 14
				// opens from the centre outward. With height 480, Max is 30, and mode 13 at
				// counter 0 copies strips 0 and 59.
				if (wipe.mode == TCanvas.WipeHin)
			        y1 = wipe.counter;
				else
			        y1 = WipeHinoutCountMax - wipe.counter - 1;
				if (wipe.mode == TCanvas.WipeHin)
			        y2 = WipeHinoutCountMax * 2 - wipe.counter - 1;
				else
			        y2 = WipeHinoutCountMax + wipe.counter;
                Rect dst1 = new Rect(0, (y1 * WipeHinoutPitch), (0 + tss.canvasWidth), ((y1 * WipeHinoutPitch) + WipeHinoutPitch));
                Rect dst2 = new Rect(0, (y2 * WipeHinoutPitch), (0 + tss.canvasWidth), ((y2 * WipeHinoutPitch) + WipeHinoutPitch));
	            canvasFore.drawBitmap(imageBack, dst1, dst1, null);
	            canvasFore.drawBitmap(imageBack, dst2, dst2, null);
	            invalidate();
            } else {
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if ((wipe.mode == TCanvas.WipeVin) || (wipe.mode == TCanvas.WipeVout)) {
	        // Same scheme as the horizontal in/out wipe, across columns. On an 800-pixel canvas
	        // the max is 50, and WipeVin at counter 0 copies columns 0 and 99.
	        if (wipe.counter < WipeVinoutCountMax) {
	            int x1 = 0, x2 = 0;
				if (wipe.mode == TCanvas.WipeVin)
			        x1 = wipe.counter;
				else
			        x1 = WipeVinoutCountMax - wipe.counter - 1;
				if (wipe.mode == TCanvas.WipeVin)
			        x2 = WipeVinoutCountMax * 2 - wipe.counter - 1;
				else
			        x2 = WipeVinoutCountMax + wipe.counter;
                Rect dst1 = new Rect((x1 * WipeVinoutPitch), 0, ((x1 * WipeVinoutPitch) + WipeVinoutPitch), (0 + tss.canvasHeight));
                Rect dst2 = new Rect((x2 * WipeVinoutPitch), 0, ((x2 * WipeVinoutPitch) + WipeVinoutPitch), (0 + tss.canvasHeight));
	            canvasFore.drawBitmap(imageBack, dst1, dst1, null);
	            canvasFore.drawBitmap(imageBack, dst2, dst2, null);
	            invalidate();
	        } else {
			    wipe.mode = TCanvas.WipeNone;
            }
		} else if (wipe.mode == TCanvas.WipeHShutter) {
	        // Two phases on a 480-pixel canvas (15 bars). Counters 0 to 7 paint black bars inward
	        // from both edges, meeting at bar 7. Counter 8 draws nothing. Counters 9 to 16 copy
	        // the new frame outward from bar 7 to bars 0 and 14, and counter 17 ends the wipe.
	        if (wipe.counter <= (WipeHShutterCountMax/2)) {
	            int y1 = wipe.counter;
				int y2 = WipeHShutterCountMax - wipe.counter - 1;
	            Paint paint;
	            paint = new Paint();
		        paint.setColor(Color.BLACK);
                canvasFore.drawRect(0, (y1 * WipeHShutterPitch), (0 + tss.canvasWidth), ((y1 * WipeHShutterPitch) + WipeHShutterPitch), paint);
                canvasFore.drawRect(0, (y2 * WipeHShutterPitch), (0 + tss.canvasWidth), ((y2 * WipeHShutterPitch) + WipeHShutterPitch), paint);
     			invalidate();
            } else if (wipe.counter <= (WipeHShutterCountMax+1)) {
            	if (wipe.counter > (WipeHShutterCountMax/2+1)) {
         			int y1 = WipeHShutterCountMax - wipe.counter + 1;
					int y2 = wipe.counter - 2;
                    Rect dst1 = new Rect(0, (y1 * WipeHShutterPitch), (0 + tss.canvasWidth), ((y1 * WipeHShutterPitch) + WipeHShutterPitch));
                    Rect dst2 = new Rect(0, (y2 * WipeHShutterPitch), (0 + tss.canvasWidth), ((y2 * WipeHShutterPitch) + WipeHShutterPitch));
		            canvasFore.drawBitmap(imageBack, dst1, dst1, null);
		            canvasFore.drawBitmap(imageBack, dst2, dst2, null);
	                invalidate();
				}
            } else
			    wipe.mode = TCanvas.WipeNone;
		} else if (wipe.mode == TCanvas.WipeVShutter) {
	        // On an 800-pixel canvas (25 bars), counters 0 to 11 blacken bars 0 to 11 and 24 to
	        // 13. Counters 12 and 13 draw nothing. Counters 14 to 26 copy bars from 12 outward to
	        // 0 and 24.
	        if (wipe.counter < (WipeVShutterCountMax/2)) {
	            int x1 = wipe.counter;
				int x2 = WipeVShutterCountMax - wipe.counter - 1;
	            Paint paint;
	            paint = new Paint();
		        paint.setColor(Color.BLACK);
				canvasFore.drawRect((x1 * WipeVShutterPitch), 0, ((x1 * WipeVShutterPitch) + WipeVShutterPitch), (0 + tss.canvasHeight), paint);
				canvasFore.drawRect((x2 * WipeVShutterPitch), 0, ((x2 * WipeVShutterPitch) + WipeVShutterPitch), (0 + tss.canvasHeight), paint);
                invalidate();
            } else if (wipe.counter <= (WipeVShutterCountMax+1)) {
            	if (wipe.counter > (WipeVShutterCountMax/2+1)) {
					int x1 = WipeVShutterCountMax - wipe.counter + 1;
					int x2 = wipe.counter - 2;
					Rect dst1 = new Rect((x1 * WipeVShutterPitch), 0, ((x1 * WipeVShutterPitch) + WipeVShutterPitch), (0 + tss.canvasHeight));
					Rect dst2 = new Rect((x2 * WipeVShutterPitch), 0, ((x2 * WipeVShutterPitch) + WipeVShutterPitch), (0 + tss.canvasHeight));
					canvasFore.drawBitmap(imageBack, dst1, dst1, null);
					canvasFore.drawBitmap(imageBack, dst2, dst2, null);
	                invalidate();
				}
            } else
			    wipe.mode = TCanvas.WipeNone;
		} else if (wipe.mode == TCanvas.WipeMaskStep) { //图片滤镜
	        // The full new frame goes into the front buffer under the opaque overlay; later ticks
	        // only punch holes in the overlay.
	        if (wipe.counter == 0) {
	    		canvasFore.drawBitmap(imageBack, 0, 0, null);
				invalidate();
			}
	    	// Alpha rises by 8 per tick and the wipe ends at 160, after 20 ticks; renderMask has
	    	// cleared every mask point by then, since mask values never exceed 127.
	    	int alpha = (wipe.counter + 1) * 8;
			wipeView.renderMask(alpha);
            wipeView.invalidate();
	    	if (alpha >= 160) {
				wipe.mode = TCanvas.WipeNone;
			    wipeView.setVisibility(View.INVISIBLE);
	            wipeView.clearPixels();
	            wipeView.clearMask();
            }
		} else if (wipe.mode == TCanvas.WipeMask) {
	        // Time-based variant: the first tick records the start time and sets the counter to 1,
	        // so the setup here runs only once.
	        if (wipe.counter == 0) {
				wipe.timerStart = SystemClock.uptimeMillis();
	    		canvasFore.drawBitmap(imageBack, 0, 0, null);
				invalidate();
				wipe.counter = 1;
			}
			long time = SystemClock.uptimeMillis() - wipe.timerStart;
			if (time > wipe.time)
				time = wipe.time;
			// Alpha is the elapsed fraction of the duration scaled to 160: halfway through a 1000
			// ms wipe it is 80, and it reaches 160 exactly when the time is up.
			int alpha = (int)(160 * (time/Long.valueOf(wipe.time).floatValue()));
			wipeView.renderMask(alpha);
			wipeView.invalidate();
			if (time >= wipe.time) {
				wipe.mode = TCanvas.WipeNone;
			    wipeView.setVisibility(View.INVISIBLE);
	            wipeView.clearPixels();
	            wipeView.clearMask();
            }
		} else if (((wipe.mode >= TCanvas.WipeShake) && (wipe.mode <= TCanvas.WipeShakeH)) || ((wipe.mode >= TCanvas.WipeShake2) && (wipe.mode <= TCanvas.WipeShakeH2))) {
	        // The first group of shake modes lasts 16 ticks and the second 32. The row of
	        // shakeX/shakeY is (mode - WipeShake) % 3: row 0 moves in both axes, row 1 only
	        // vertically and row 2 only horizontally.
	        if (((wipe.mode >= TCanvas.WipeShake) && (wipe.mode <= TCanvas.WipeShakeH) && (wipe.counter < 16)) || ((wipe.mode >= TCanvas.WipeShake2) && (wipe.mode <= TCanvas.WipeShakeH2) && (wipe.counter < 32))) {
	            int shakeType = 0, step = 0;
		        int[][] shakeX = new int[][] {{ -8,  8,  8, -8 }, {  0,  0,  0,  0 }, { -8,  8, -8,  8 }};
		        int[][] shakeY = new int[][] {{ -8,  8, -8,  8 }, { -8,  8, -8,  8 }, {  0,  0,  0,  0 }};
				shakeType = (wipe.mode-TCanvas.WipeShake)%3;
				// The first group changes offset every tick (counter & 3); the second holds each
				// offset for two ticks ((counter >> 1) & 3).
				step = ((wipe.mode <= TCanvas.WipeShakeH) ? (wipe.counter & 0x0003) : ((wipe.counter >> 1) & 0x0003));
	            offsetX = shakeX[shakeType][step];
				shakeType = (wipe.mode-TCanvas.WipeShake)%3;
				step = ((wipe.mode <= TCanvas.WipeShakeH) ? (wipe.counter & 0x0003) : ((wipe.counter >> 1) & 0x0003));
	            offsetY = shakeY[shakeType][step];
	            // Clearing to black first makes the edge uncovered by the shifted frame show
	            // black.
	            imageFore.eraseColor(Color.BLACK);
            } else
		        wipe.mode = TCanvas.WipeNone;
    		// On the final tick the mode is cleared while the offsets stay 0, so this redraw puts
    		// the frame back in its unshifted place.
    		canvasFore.drawBitmap(imageBack, offsetX, offsetY, null);
        	invalidate();
		}

		// The message window is drawn with this tick's shake offset unless messages are switched
		// off; a visible selection view is invalidated so it repaints too.
		if (avg.isMesOffFlag() == false) {
	    	avg.tMessage.meswin.render(offsetX, offsetY);
		    if (avg.tSelect.getVisible())
	        	avg.tSelect.invalidate();
    	}
	}

	/**
	 * Overlay that draws the auto or skip icon in the bottom-right corner of the surface, scaled
	 * by magnification; it is invisible in ModeOff.
	 */
	private class IconView extends View {
		private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView(Context context) {
			super(context);
			avg = (Avg)context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");
			mode = TCanvas.ModeOff;
			setVisibility(View.INVISIBLE);
		}

		private void setMode(int i) {
			mode = i;
			if (mode == TCanvas.ModeOff)
				setVisibility(View.INVISIBLE);
			else
				setVisibility(View.VISIBLE);
			invalidate();
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap image = null;
			BitmapDrawable bimage = null;
			if (mode == TCanvas.ModeSkip) {
			    image = imageSkip;
			    bimage = new BitmapDrawable(image);
			}
			if (mode == TCanvas.ModeAuto) {
			    image = imageAuto;
			    bimage = new BitmapDrawable(image);
			}
			if (bimage != null) {
		    	bimage.setAntiAlias(true);
	        	int width = (int)(image.getWidth() * avg.tScreenStatus.magnification);
	        	int height = (int)(image.getHeight() * avg.tScreenStatus.magnification);
				// Right and bottom edges are aligned with the surface, so the icon's scaled size
				// is subtracted from the surface's far corner.
				int left = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)(image.getWidth() * avg.tScreenStatus.magnification);
				int top = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int)(image.getHeight() * avg.tScreenStatus.magnification);
	        	bimage.setBounds(left, top, left+width, top+height);
	        	bimage.draw(canvas);
	        }
		}

	}

	/**
	 * Transition state shared by setWipe2 and tick: the mode, a per-tick counter, the duration in
	 * milliseconds and, for WipeMask, the start time.
	 */
	private class WipeStatus {
		private int mode;
		private int counter;
		private long time;
		private long timerStart;
		private int oldpixels[];
		private int backpixels[];
	}

	/**
	 * Full-screen overlay holding a copy of the old frame. Fades lower its overall alpha; mask
	 * wipes edit its per-pixel alpha through pixelsImage and pixelsMask.
	 */
	private class WipeView extends View {
		private Avg avg;
		private Bitmap image;
		private Canvas canvas;
		private int alpha;
		private int pixelsImage[];
		private byte pixelsMask[] = null;
		private Paint paint;

		public WipeView(Context context) {
			super(context);

			avg = (Avg)context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	        paint = new Paint();
	        paint.setColor(0x00000000);
			// The bitmap has canvas size; onDraw stretches it to the surface rectangle, exactly as
			// the main view does.
			image = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(image);
			setVisibility(View.INVISIBLE);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
	        BitmapDrawable bimage = new BitmapDrawable(image);
	        bimage.setAntiAlias(true);
	        // Overall opacity set by the fade wipe; mask wipes keep it at 0xff and vary per-pixel
	        // alpha instead.
	        bimage.setAlpha(alpha);
	        bimage.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);
            bimage.draw(canvas);
		}

		private void clearMask() {
			pixelsMask = null;
		}
		
		private void clearPixels() {
		    pixelsImage = null;
		}

		/**
		 * Copies the overlay bitmap into an ARGB int array, row stride canvas width, for
		 * renderMask to edit.
		 */
		private void makePixels() {
		    pixelsImage = new int[tss.canvasWidth * tss.canvasHeight];
			image.getPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
		}

		private void setAlpha(int i) {
			alpha = i;
		}

		private void setImage(Bitmap bitmap) {
			canvas.drawBitmap(bitmap, 0, 0, null);
	    }

        private void setMask(String imagename) {
		    // Loads the mask drawable by name and keeps one byte per point at half the canvas size
		    // in each axis.
		    Bitmap mask = BitmapFactory.decodeResource(avg.getResources(), avg.getResources().getIdentifier(imagename, "drawable", avg.getPackageName()), bitmapoptions);
			int width = tss.canvasWidth / 2;
			int height = tss.canvasHeight / 2;
		    int pixels[] = new int[width * height];
	        mask.getPixels(pixels, 0, width, 0, 0, mask.getWidth(), mask.getHeight());
	        if (pixelsMask == null)
		        pixelsMask = new byte[width * height];
            for (int y=0; y<height; y++) {
			    int ys = y * width;
            	for (int x=0; x<width; x++) {
				    // Only the low byte of each pixel is kept, then halved, giving 0 to 127, so
				    // every value fits in a signed byte as a non-negative number.
				    byte c = (byte)((pixels[(ys + x)] & 0x00ff) >> 1);
				    pixelsMask[(ys + x)] = c;
            	}
        	}
        }

		// 遮罩为半分辨率，每个遮罩点对应图像的2x2像素
		private void renderMask(int alpha) {
	        // Each mask point controls a 2x2 block of image pixels. pixel steps by 2 per point,
	        // and stride is added once per mask row to skip the second image row of the block.
	        int i = 0, pixel = 0;
	        int stride = tss.canvasWidth;
			int width = tss.canvasWidth /2;
			int height = tss.canvasHeight / 2;
	        for (int y=0; y<height; y++) {
	            for (int x=0; x<width; x++) {
	                byte a = pixelsMask[i];
					// Points whose mask value is at most the current alpha fade; negative values
					// mark points already cleared, which are skipped.
					if ((a >= 0) && (a <= alpha)) {
                        // A point fades over about 16 alpha units. At alpha 40 a mask value of 30
                        // gives 255 - 160 = 95, and a value of 24 gives -1, which clears the
                        // block.
                        int fade = 0xff - ((alpha - a) * 16);
                        
						if (fade <= 0) {
	                        // Storing 0xff as a byte gives -1, which fails the a >= 0 test, so the
	                        // block is never touched again.
	                        pixelsMask[i] = (byte)0xff;
                            pixelsImage[pixel] = 0x00000000;
                            pixelsImage[(pixel+1)] = 0x00000000;
                            pixelsImage[(stride+pixel)] = 0x00000000;
                            pixelsImage[(stride+pixel+1)] = 0x00000000;
					    } else {
                            // Only the alpha byte is replaced; the red, green and blue bytes of
                            // the old frame are kept.
                            pixelsImage[pixel] = (fade << 24) | (pixelsImage[pixel] & 0x00ff0000)
	                                           | (pixelsImage[pixel] & 0x0000ff00)
	                                           | (pixelsImage[pixel] & 0x000000ff);
                            pixelsImage[(pixel+1)] = (fade << 24) | (pixelsImage[(pixel+1)] & 0x00ff0000)
	                                           | (pixelsImage[(pixel+1)] & 0x0000ff00)
	                                           | (pixelsImage[(pixel+1)] & 0x000000ff);
                            pixelsImage[(stride+pixel)] = (fade << 24) | (pixelsImage[(stride+pixel)] & 0x00ff0000)
	                                           | (pixelsImage[(stride+pixel)] & 0x0000ff00)
	                                           | (pixelsImage[(stride+pixel)] & 0x000000ff);
                            pixelsImage[(stride+pixel+1)] = (fade << 24) | (pixelsImage[(stride+pixel+1)] & 0x00ff0000)
	                                           | (pixelsImage[(stride+pixel+1)] & 0x0000ff00)
	                                           | (pixelsImage[(stride+pixel+1)] & 0x000000ff);
						}
                    }
					i++;
	                pixel++;
	                pixel++;
	            }
	            pixel+=stride;
	        }
            // The edited pixels are written back to the bitmap that onDraw shows; the caller then
            // invalidates the view.
            image.setPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
            canvas.drawPoint(0, 0, paint);
		}

	}

}

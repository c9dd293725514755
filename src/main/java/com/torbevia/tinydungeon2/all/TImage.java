/*
 * Draws one numbered image layer, either a loaded bitmap or a solid color filling the canvas, with
 * optional timed movement, fade and zoom. Its lasting state lives in the avg.localdata.image entry
 * for its index, so setters write there and reloadImage can rebuild the bitmap from it. The
 * bitmap, its drawable and the animation timings stay in this object. Each animation setter writes
 * its target into the entry at once and records a start and end time. render, called every frame,
 * interpolates between start and target by uptime until the end time passes, then clears the flag
 * and draws from the entry.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;

public class TImage {

    Matrix matrix = new Matrix();
    private Avg avg;
    private BitmapDrawable drawable;
    /**
     * Clears the bitmap, stops all animations and resets the entry to hidden, no file, position
     * 0,0, opaque and 100% scale. Used at construction and by destroyImage.
     */
    private void initialize(int screen){
        this.image = null;
        this.drawable = null;
        this.y = 0;
        this.x = 0;
        avg.localdata.image[screen].setFileName(null);
        avg.localdata.image[screen].setVisible(false);
        avg.localdata.image[screen].setXY(x,y);
        avg.localdata.image[screen].setAlpha(255);
        avg.localdata.image[screen].setScale(100);
        this.move=false;
        this.zoom=false;
        this.alpha=false;
    }
    private int index;
    private int salpha;//渐变开始透明度
    private int talpha;//渐变结束透明度
    private long stime;//移动开始时间
	private long ttime;//移动结束时间
	private long stime_a;//渐变开始时间
	private long ttime_a;//渐变结束时间
	private long stime_z;//缩放开始时间
	private long ttime_z;//缩放结束时间
	/**
	 * Move start and end coordinates, used only while move is set.
	 */
	private int sx;
	private int sy;
	private int tx;
	private int ty;
	/**
	 * Zoom start and end as percentages, where 100 is actual size.
	 */
	private int szoom;
	private int tzoom;
    private boolean move;
    private boolean zoom;
    private boolean alpha;
    private Bitmap image;//当前图片
    public static final int BGIndex = 0;//背景图片索引
    public static final int CGIndex = 1;//一般图片索引
    private int xcenter;
    private int ycenter;
    private int x;
    private int y;
    private int color;

    /**
     * context must be the Avg activity. screen selects the entry, which is reset on creation.
     */
    public TImage(Context context, int screen) {
    	this.avg = (Avg)context;
    	this.index=screen;
    	initialize(this.index);
    }
	
	public void addX(int dx) {
		this.avg.localdata.image[this.index].addX(dx);
	}

	public void addXY(int dx,int dy) {
		this.avg.localdata.image[this.index].addXY(dx,dy);
	}

	public void addY(int dy) {
		
		this.avg.localdata.image[this.index].addY(dy);
	}

	public void destroyImage() {
        initialize(this.index);
	}

	/**
	 * Needs a loaded bitmap; image is null after construction or destroyImage.
	 */
	public int getHeight() {
        return image.getHeight();
	}

	/**
	 * Stored only in the entry; this class does not read it when drawing.
	 */
	public int getPriority() {

		return this.avg.localdata.image[this.index].getPriority();
	}

	public int getWidth() {
        return image.getWidth();
	}

	public int getX() {
		return this.avg.localdata.image[this.index].getX();
	}

	public int getY() {
		return this.avg.localdata.image[this.index].getY();
	}
	public boolean isAlpha() {
		return this.alpha;
	}


	public boolean isMove() {
		return this.move;
	}

	public boolean isZoom() {
		return this.zoom;
	}

	/**
	 * Always returns true and makes the layer visible. On success it resets color, alpha and scale
	 * and puts the zoom center at the bitmap's middle, so 800x600 gives 400,300. On failure the
	 * entry gets no file name and an opaque black color, while the bitmap is the white placeholder
	 * from loadImageSub.
	 */
	public boolean loadImage(String s) {
		Log.v("TImage","当前图片索引:" +String.valueOf(index));
		if(loadImageSub(s)) {
			this.avg.localdata.image[index].setFileName(s);
			this.avg.localdata.image[index].setColor(0);
			this.avg.localdata.image[index].setAlpha(255);
			this.avg.localdata.image[index].setScale(100);
			this.avg.localdata.image[index].setXcenter(image.getWidth()/2);
			this.avg.localdata.image[index].setYcenter(image.getHeight()/2);
		} else {
			this.avg.localdata.image[index].setFileName(null);
			this.avg.localdata.image[index].setColor(0xff000000);
		}
		this.avg.localdata.image[index].setVisible(true);

		return true;
	}

	/**
	 * Fills a canvas-sized ARGB_4444 bitmap with color. It creates a new one only when the current
	 * bitmap differs in size or format, so repeated color changes reuse memory.
	 */
	public boolean loadImageColor(int color) {
		this.avg.localdata.image[this.index].setFileName(null);
		this.avg.localdata.image[this.index].setColor(color);
		this.avg.localdata.image[this.index].setVisible(true);

		if (image == null || image.getWidth() != this.avg.tScreenStatus.canvasWidth ||
				image.getHeight() != this.avg.tScreenStatus.canvasHeight ||
				image.getConfig() != Bitmap.Config.ARGB_4444) {
			// 释放旧位图并按画布大小重新创建
			if(image!=null) {
				image.recycle();
				image = null;
				this.drawable = null;
			}

			image = Bitmap.createBitmap(this.avg.tScreenStatus.canvasWidth,
					this.avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			image.eraseColor(color);
			this.drawable = new BitmapDrawable(image);
		} else {
			// 不需要重新创建，直接重复利用内存
			image.eraseColor(color);
		}

		return true;
	}

	/**
	 * Recycles the previous bitmap before loading, so only one is held. A failed load yields a
	 * white canvas-sized bitmap and returns false.
	 */
	public boolean loadImageSub(String s) {
		boolean ret=true;
		if(image!=null) {
			image.recycle();
			image=null;
			this.drawable=null;
		}
		image=this.avg.tstorage.loadImage(s);
		if(image==null) {
			image = Bitmap.createBitmap(this.avg.tScreenStatus.canvasWidth,
					this.avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
			image.eraseColor(0xFFFFFFFF);
			ret=false;
		}
		this.drawable = new BitmapDrawable(image);

		return ret;
	}

	/**
	 * Rebuilds the bitmap from the entry. loadImage resets alpha, scale and center, so their saved
	 * values are read first and written back afterward. A color entry is reapplied only when it is
	 * nonzero.
	 */
	public void reloadImage() {
		String s;
		int scale;
		int alpha;
		int cx;
		int cy;
		s=this.avg.localdata.image[index].getFileName();
		scale = (int)this.avg.localdata.image[index].getScale();
		alpha=this.avg.localdata.image[index].getAlpha();
		cx=(int)this.avg.localdata.image[index].getXcenter();
		cy=(int)this.avg.localdata.image[index].getYcenter();
		//再読み込み
		if(s!=null) {
			loadImage(s);
			this.avg.localdata.image[index].setAlpha(alpha);
			this.avg.localdata.image[index].setScale(scale);
			this.avg.localdata.image[index].setXcenter(cx);
			this.avg.localdata.image[index].setYcenter(cy);
		} else {
			int c;
			c=this.avg.localdata.image[index].getColor();
			if(c!=0)
				loadImageColor(c);
		}
	}

	/**
	 * Draws nothing when the layer is hidden or has no bitmap. Position, alpha and scale each come
	 * from their running animation, or from the entry once none is running.
	 */
	public void render(Canvas canvas) {
		int w;// 位图宽度
		int h;// 位图长度
		int left;//左边位置
		int right;//右边边位置
		int top;
		int bottom;
		int a;

		if (this.avg.localdata.image[index].getVisible() && image != null) {
			w = (int) Math.floor(image.getWidth());
			h = (int) Math.floor(image.getHeight());

			left = 0;
			top = 0;
			// 获取定位位置
			if (this.move) {
				long ntime;
				long ztime;
				ntime = SystemClock.uptimeMillis();
				// A duration of zero or less fails this test on the first frame, so the move
				// completes at once without dividing by zero.
				if (ntime < this.ttime) {
					ztime = this.ttime - this.stime;
					ntime = ntime - this.stime;
					//x,y移动处理
					left = (int) (0.5+this.sx + (this.tx - this.sx) * ntime / ztime);
					// Linear interpolation: with sx 0, tx 100, a 1000 ms move and 250 ms elapsed,
					// left is 25. top works the same way.
					top = (int) (0.5+this.sy + (this.ty - this.sy) * ntime / ztime);
				} else {
					Log.v("左到右完成", "左到右完成");
					this.move = false;
				}
			}
			// When the move is over, or none is running, the entry already holds the target
			// because setMove stored it.
			if (!this.move) {
				//现在image的x,y位置
				left = this.avg.localdata.image[index].getX();
				top = this.avg.localdata.image[index].getY();
			}
			// 根据原图的长宽计算出在view中的长宽
			right = left + w;
			bottom = top + h;

			if(this.alpha) {
				long ntime,ztime;
				ntime = SystemClock.uptimeMillis();
				if (ntime < this.ttime_a) {
					ztime = this.ttime_a - this.stime_a;
					ntime = ntime - this.stime_a;
					// Example: fading from 0 to 255 over 500 ms gives 127 at 250 ms.
					a = (int)(0.5 + this.salpha + (this.talpha - this.salpha) * ntime / ztime);
				} else {
					this.alpha=false;
					a=0;
				}
			} else {
				a=0;
			}
			// Outside a running fade the entry's alpha is used, which setAlpha already set to the
			// target.
			if(!alpha){
				a=avg.localdata.image[index].getAlpha();
			}
			if(this.zoom) {
				long ntime,ztime;
				ntime = SystemClock.uptimeMillis();
				if (ntime < this.ttime_z) {
					ztime = this.ttime_z-this.stime_z;
					ntime = ntime - this.stime_z;
					float t;
					int it;
					t = this.szoom+(this.tzoom-this.szoom)*ntime/ztime;
					it = (int)(0.5f+t);
					// The interpolated scale is written to the entry on each frame, so during a
					// zoom the entry holds the scale of the last drawn frame.
					this.avg.localdata.image[index].setScale(it);
				} else {
					Log.v("TImage","缩放结束");
					this.avg.localdata.image[index].setScale(this.tzoom);
					this.zoom=false;
					this.avg.localdata.image[index].getScale();
				}
			} else {
				this.avg.localdata.image[index].getScale();
			}

			// 只有缩放不为100％，才按缩放中心调整位置

			if (this.avg.localdata.image[index].getScale()!= 100) {
				int xw=0,xh=0;//缩放后增加的长宽
				float rxw,rxh;
				//计算增加的长宽
				double rate;
				rate=this.avg.localdata.image[index].getScale();
				// Extra width and height from scaling, split on each side by the center point so
				// that this point stays fixed. For w 200, scale 150 and xcenter 50, xw is 100,
				// left moves out by 25 and right by 75.
				xw= (int) (w*rate/100-w);
				xh= (int) (h*rate/100-h);
				rxw=Float.valueOf(xw)*(Float.valueOf(this.avg.localdata.image[index].getXcenter())/Float.valueOf(w));
				rxh=Float.valueOf(xw)*((float)(w) - Float.valueOf(this.avg.localdata.image[index].getXcenter())) / (float)w ;
				left -= rxw;
				right += rxh;
				rxw=Float.valueOf(xh)*(Float.valueOf(this.avg.localdata.image[index].getYcenter())/Float.valueOf(h));
				rxh=Float.valueOf(xh)*((float)(h) - Float.valueOf(this.avg.localdata.image[index].getYcenter())) / (float)h ;
				top-=rxw;
				bottom+=rxh;
			}

			// Centering shifts horizontally by half the unscaled width; the vertical position is
			// unchanged.
			if (this.avg.localdata.image[index].getCenter()==true) {
				left-=w/2;
				right-=w/2;

			}
			// 重新定义图片大小
			drawable.setBounds(left, top, right, bottom);
			drawable.setAlpha(a);

			drawable.draw(canvas);
		}
	}

	/**
	 * Starts from the entry's current alpha. An alpha outside 0..255 keeps the previous target, so
	 * the fade goes to that value instead. time is in milliseconds.
	 */
	public void setAlpha(int alpha,int time) {
		this.salpha=this.avg.localdata.image[this.index].getAlpha();
		if(alpha>=0&&alpha<=255)
			this.talpha=alpha;
		this.avg.localdata.image[this.index].setAlpha(this.talpha);
		this.stime_a=SystemClock.uptimeMillis();//渐变开始时间
		this.ttime_a=this.stime_a+time;
		this.alpha=true;
	}

	public void setCenter(boolean b) {
		this.avg.localdata.image[this.index].setCenter(b);
	}

	/**
	 * Stores the target in the entry immediately, so getX and getY report the destination while
	 * the layer is still drawn in between.
	 */
	public void setMove(int x, int y, int time) {
		this.sx=getX();//移动开始坐标
		this.sy=getY();
		this.tx=x;//移动结束坐标
		this.ty=y;
		setXY(x,y);
		this.stime=SystemClock.uptimeMillis();//移动开始时间
		this.ttime=this.stime+time;
		this.move=true;
	}

	/**
	 * Same as the three-argument form, plus a fade to alpha over the same time.
	 */
	public void setMove(int x, int y, int time, int alpha) {
		this.sx=getX();//移动开始坐标
		this.sy=getY();
		this.tx=x;//移动结束坐标
		this.ty=y;
		setXY(x,y);
		this.stime=SystemClock.uptimeMillis();//移动开始时间
		this.ttime=this.stime+time;
		this.move=true;
		setAlpha(alpha,time);
	}

	public void setPriority(int i) {
		this.avg.localdata.image[this.index].setPriority(i);
	}

	public void setVisible(boolean b) {
		this.avg.localdata.image[this.index].setVisible(b);
	}

	public void setX(int x) {
		this.avg.localdata.image[this.index].setX(x);
	}

	public void setXY(int x,int y) {
		this.avg.localdata.image[this.index].setXY(x,y);
	}

	public void setY(int y) {
		this.avg.localdata.image[this.index].setY(y);
	}
	
	/**
	 * rate is a factor that becomes a truncated percentage, so 1.5 gives 150. The existing zoom
	 * center is kept.
	 */
	public void setZoom(float rate,int time) {
		this.szoom = (int)this.avg.localdata.image[this.index].getScale();//开始缩放倍率
		this.tzoom = (int)(rate*100);//结束缩放倍率
		this.avg.localdata.image[this.index].setScale(this.tzoom);//设置结束缩放倍率
		this.stime_z=SystemClock.uptimeMillis();//获取现在时间
		this.ttime_z=this.stime_z+time;//结束时间
		this.zoom=true;
	}

	/**
	 * Also moves the zoom center to xc,yc, in bitmap pixels, before the animation starts.
	 */
	public void setZoom(float rate, int time, int xc, int yc) {
		this.szoom=(int)this.avg.localdata.image[this.index].getScale();//开始缩放倍率
		this.tzoom=(int)(rate*100);//结束缩放倍率
		this.avg.localdata.image[this.index].setScale(this.tzoom);//设置结束缩放倍率
		this.stime_z=SystemClock.uptimeMillis();//获取现在时间
		this.ttime_z=this.stime_z+time;//结束时间
		this.avg.localdata.image[this.index].setXcenter(xc);
		this.avg.localdata.image[this.index].setYcenter(yc);
		this.zoom=true;
	}

	/**
	 * Ends the fade; render then uses the entry's alpha, which already holds the target.
	 */
	public void stopAlpha(){
		this.alpha=false;
	}
	
	/**
	 * Ends the move; render then draws at the entry's position, which already holds the
	 * destination.
	 */
	public void stopMove(){
		this.move=false;
	}
	
	/**
	 * Ends the zoom at whatever scale the entry holds: the target if no frame has been drawn yet,
	 * otherwise the last drawn value.
	 */
	public void stopZoom() {
		this.zoom=false;
	}

}

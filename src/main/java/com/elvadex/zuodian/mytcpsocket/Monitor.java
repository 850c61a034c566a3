/*
 * Paints video frames that arrive as encoded image bytes onto this SurfaceView. attach registers
 * the view with the MyEarVideoClient singleton. Each receiveFrameDataObj stores the frame in
 * mLastFrameObj, resets the target rectangle mRectCanvas and calls show. show decodes, mirrors and
 * rotates the image, crops a centred square and scales it into mRectCanvas on the caller's thread.
 * surfaceChanged sizes mRectMonitor and a letterboxed mRectCanvas, snapshot, jpegData and
 * getLastFrame read back the stored frame, and ThreadRender repaints that stored frame in its own
 * loop.
 */
package com.elvadex.zuodian.mytcpsocket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.elvadex.zuodian.tools.Configuration;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback,IYUVCallback ,View.OnTouchListener, GestureDetector.OnGestureListener {
	private final String TAG = "monitor";
	
	private static final int PTZ_SPEED = 8;

	private static final int NONE = 0;// 初始状态
	private static final int DRAG = 1;// 拖动
	private static final int ZOOM = 2;// 缩放
	private static final int PTZ_DELAY = 1500;

	private int mPinchedMode = NONE;// 初始状态
	private PointF mStartPoint = new PointF();
	private PointF mMidPoint = new PointF(); // 缩放中间点
	private PointF mMidPointForCanvas = new PointF();// 画布真正的缩放中心
	private float mOrigDist = 0f; // 两个手指的原始距离
	private float mCurrentScale = 1f;
	/**
	 * DEFAULT_MAX_ZOOM_SCALE is declared below, but as a static compile-time constant it already
	 * holds 2.0 here; setMaxZoom overwrites it.
	 */
	private float mCurrentMaxScale = DEFAULT_MAX_ZOOM_SCALE;
	private static final float DEFAULT_MAX_ZOOM_SCALE = 2.0f;

	private GestureDetector mGestureDetector;
	private SurfaceHolder mSurHolder = null;
	private Rect mRectCanvas = new Rect();
	private Rect mRectMonitor = new Rect();// 监视器边界
	private Lock  mLastFrameLock = new ReentrantLock();//可重入锁
	/**
	 * Most recent frame, written by receiveFrameDataObj and read by snapshot, jpegData,
	 * getLastFrame and ThreadRender; each reader copies it into a local first, so a replacement
	 * between the null check and the use cannot hand it a null.
	 */
	private AVFrame mLastFrameObj;
	private long  mLastTimestamp; // "ms"
	private double mLastAngle;
	private long  mLastZoomTime; // "ms"
	private int mCurVideoWidth = 0;
	private int mCurVideoHeight = 0;
	private ThreadRender mThreadRender = null; // 监视画面渲染线程
	private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * When true, show crops a smaller centred square with side h*h/w instead of h, e.g. 360
	 * instead of 480 for a 640x480 frame.
	 */
	private Boolean cameraFocus = false;
	public static interface IPlayListener {
		public void onSnapshot(AVFrame av);
		
	}

	private View.OnTouchListener onTouchListener;
	
	 public void setTouchListener(View.OnTouchListener l) {
		 	onTouchListener = l;
	    }
	 private OnTouchListener getOnTouchListener() {
	        return onTouchListener;
	    }
	 /**
	  * Forwards the MotionEvent carried in msg.obj to the listener given to setTouchListener, if
	  * any; returning false lets Handler run its own handleMessage as well.
	  */
	 Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if(getOnTouchListener() != null){
					getOnTouchListener().onTouch(Monitor.this, ((MotionEvent) msg.obj));
				}
				return false;
			}
	 });
	 Runnable dispatchTouchRunnable;
	/**
	 * Registers for surface callbacks, installs itself as touch listener and clips the view to
	 * rounded corners whose radius is half of Configuration.getWides(...)[3].
	 */
	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);


		mSurHolder = getHolder();
		mSurHolder.addCallback(this);
	    mGestureDetector = new GestureDetector(this);

	    setOnTouchListener(this);
	    setLongClickable(true);
		setSurfaceViewCorner(Configuration.getWides(getContext())[3] / 2);

	}
	/**
	 * Copies of mRectCanvas edges, used to put the zoom midpoints at the rectangle's centre.
	 */
	private int vLeft,vTop,vRight,vBottom;

	/**
	 * Synchronized on this view. Once a frame has set the video size, a ratio gap above 0.17
	 * shrinks one side and centres the other: surface 1080x1920 with 640x480 video gives rates
	 * 1.33 vs 0.56, so bottom = 1080/1.33 = 810, shifted down by (1920-810)/2 = 555 to
	 * (0,555,1080,1365). Both orientation branches compute the same rectangle.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		synchronized(this) {
			Log.i(TAG, String.format("sufaceChanged: width:%d height:%d", width, height));
			mRectMonitor.set(0, 0, width, height);
			//布局更新之后更改mRectCanvas大小
			mRectCanvas.set(0, 0, width, height);
			if (mCurVideoWidth != 0 && mCurVideoHeight != 0) {
				if (mRectMonitor.bottom - mRectMonitor.top < mRectMonitor.right - mRectMonitor.left) {
					double videoRate = (double) mCurVideoWidth / mCurVideoHeight;
					double sufaceViewRate = (double) width / height;
					if (Math.abs(videoRate - sufaceViewRate) > 0.17) {//宽高比容差值
						if (videoRate > sufaceViewRate) {//视频大
							mRectCanvas.bottom = (int) (mRectMonitor.right / videoRate);
							mRectCanvas.offset(0, (mRectMonitor.bottom - mRectCanvas.bottom) / 2);
						} else {
							mRectCanvas.right = (int) (mRectMonitor.bottom * videoRate);
							mRectCanvas.offset((mRectMonitor.right - mRectCanvas.right) / 2, 0);
						}
					}
				} else {
					double videoRate = (double) mCurVideoWidth / mCurVideoHeight;
					double sufaceViewRate = (double) width / height;
					if (Math.abs(videoRate - sufaceViewRate) > 0.17) {//宽高比容差值
						if (videoRate > sufaceViewRate) {
							mRectCanvas.bottom = (int) (mRectMonitor.right / videoRate);
							mRectCanvas.offset(0, (mRectMonitor.bottom - mRectCanvas.bottom) / 2);
						} else {
							mRectCanvas.right = (int) (mRectMonitor.bottom * videoRate);
							mRectCanvas.offset((mRectMonitor.right - mRectCanvas.right) / 2, 0);
						}
					}
				}
			} else {
				// No frame yet: assume 4:3, e.g. 1920x1080 gives right = 1440, offset 240, so
				// (240,0,1680,1080); portrait 1080x1920 gives bottom 810, offset 555.
				if (height < width) { // 横屏
					// 横屏 显示区域的宽和高的宽高比也要成为4：3的感觉
					mRectCanvas.right = height * 4 / 3;
					mRectCanvas.offset((width - mRectCanvas.right) / 2, 0);
				} else { // 竖屏
					mRectCanvas.bottom = width * 3 / 4;
					mRectCanvas.offset(0, (height - mRectCanvas.bottom) / 2);
				}
			}

			vLeft   = mRectCanvas.left;
			vTop    = mRectCanvas.top;
			vRight  = mRectCanvas.right;
			vBottom = mRectCanvas.bottom;
			// A new surface size resets zoom to 1 and both midpoints to the rectangle centre.
			mCurrentScale = 1f;
			parseMidPoint(mMidPoint, vLeft, vTop, vRight, vBottom);
			parseMidPoint(mMidPointForCanvas, vLeft, vTop, vRight, vBottom);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		L.d("surfaceCreated","surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		L.d("surfaceCreated","surfaceDestroyed");
	}
	
	public void attach() {
		mSurHolder.addCallback(this);
		MyEarVideoClient.getInstance().registerYUVDataListener(this);
	}
	
	public void deattach() {
		MyEarVideoClient.getInstance().unregisterYUVDataListener(this);
	}
	/**
	 * Returns null when no frame is stored or BitmapFactory cannot decode its bytes.
	 */
	public Bitmap snapshot() {
		Bitmap bitmap = null;
		AVFrame frame = mLastFrameObj;
		if (frame != null) {
			bitmap = BitmapFactory.decodeByteArray(frame.getFrmData(), 0, frame.getFrmSize());
		}
		return bitmap;
	}

	public byte[] jpegData() {
		byte[] bytes = null;
		AVFrame frame = mLastFrameObj;
		if (frame != null) {
			bytes = frame.getFrmData();
		}
		return bytes;
	}


	@Override
	public void receiveFrameData(Bitmap bmp, double angle, long timestamp) {
	}

	@Override
	public void callbackYUVData(byte[] yuvData, int width,int height,int angle) {
		return;
	}

	/**
	 * Frames flagged snap==1 go to playListener first, then are stored and drawn. The rectangle is
	 * reset to the full monitor size on every frame, so the letterbox from surfaceChanged lasts
	 * only until the next frame.
	 */
	@Override
	public void receiveFrameDataObj(AVFrame av) {
		if (av == null) {
			return;
		}
		if(av.snap==1){
			if (playListener != null) {
				playListener.onSnapshot(av);
			}
		}
		mLastFrameObj = av;

		mRectCanvas.set(0, 0, mRectMonitor.right, mRectMonitor.bottom);
		vLeft   = mRectCanvas.left;
		vTop    = mRectCanvas.top;
		vRight  = mRectCanvas.right;
		vBottom = mRectCanvas.bottom;
		mCurrentScale = 1f;
		parseMidPoint(mMidPoint, vLeft, vTop, vRight, vBottom);
		parseMidPoint(mMidPointForCanvas, vLeft, vTop, vRight, vBottom);

		show(av);
	}
	
	//计算两个触摸点之间的距离
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void parseMidPoint(PointF mid,float L,float T,float R,float B) {
		float x = (L + R) / 2;
		float y = (T + B) / 2;
		mid.set(x, y);
	}
	
	public void setMaxZoom(float maxZoom) {
		mCurrentMaxScale = maxZoom;
	}
	/**
	 * A bitmap that fails to decode returns before the canvas is locked, so the finally block sees
	 * a null canvas and posts nothing. The decoded size is kept in mCurVideoWidth/Height, which
	 * the next surfaceChanged uses.
	 */
	public void show(AVFrame frmData)
	{
		long start = System.currentTimeMillis();

		if(frmData != null){
		Canvas canvas = null;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(frmData.getFrmData(), 0,
					frmData.getFrmSize());

			if (bitmap == null) {
				return;
			}
			mCurVideoWidth = bitmap.getWidth();
			mCurVideoHeight = bitmap.getHeight();

			start = System.currentTimeMillis();
			mSurHolder = getHolder();
			canvas = mSurHolder.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);

				Matrix matrixLarge = new Matrix();
				matrixLarge.postRotate((float) mLastAngle);
				Matrix matrix = new Matrix();

				boolean isMirror = PlayState.getInstance().isMirror();

				if(isMirror) {
					// Mirroring flips x, and the rotation angle is negated below so a mirrored
					// image still turns the same way on screen.
					matrix.postScale(-1F, 1F);
				}

				try {
					start = System.currentTimeMillis();
					int newVideoHeight = mCurVideoHeight;
					if (cameraFocus){
						newVideoHeight = mCurVideoHeight * mCurVideoHeight / mCurVideoWidth;
					}


					// Rotates about the bitmap centre; createBitmap returns the bounding box of
					// the result, so a 90-degree turn of 640x480 yields 480x640.
					matrix.postRotate((isMirror ? -1 : 1) * (float) frmData.getRotateAngle(), mCurVideoWidth / 2, mCurVideoHeight / 2);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, mCurVideoWidth, mCurVideoHeight,
							matrix, true);
					Rect rect = new Rect();
					// Centres a square of side newVideoHeight in the rotated bitmap: 640x480
					// unrotated gives x=80, y=0, rect (80,0,560,480); with cameraFocus side 360
					// gives (140,60,500,420). drawBitmap then scales that square into mRectCanvas.
					int x = (rotatedBitmap.getWidth() - newVideoHeight) / 2;
					int y = (rotatedBitmap.getHeight() - newVideoHeight) / 2;
					rect.set(x, y,
							x + newVideoHeight,
							y + newVideoHeight);
					start = System.currentTimeMillis();
					canvas.drawBitmap(rotatedBitmap, rect, mRectCanvas, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (canvas != null) {
				mSurHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	}
	/**
	 * 实时画面渲染线程
	 */
	private class ThreadRender extends Thread {
		
		private boolean mIsRunningThread = false;
		private Object mWaitObjectForStopThread = new Object();
	
		public void stopThread() {
			mIsRunningThread = false;
			try {
				mWaitObjectForStopThread.notify();
			} catch (Exception e) {
			}
		}
	
		@Override
		public void run() {
			mIsRunningThread = true;
			while (mIsRunningThread) {
				long start = System.currentTimeMillis();
				AVFrame frame = mLastFrameObj;

				if (frame != null) {

					Canvas canvas = null;
					try {
						start = System.currentTimeMillis();
						mSurHolder = getHolder();
						canvas = mSurHolder.lockCanvas();
						if (canvas != null) {
							canvas.drawColor(Color.BLACK);

							Matrix matrixLarge = new Matrix();
							matrixLarge.postRotate((float) mLastAngle);
							Matrix matrix = new Matrix();

							boolean isMirror = PlayState.getInstance().isMirror();

							if(isMirror) {
								matrix.postScale(-1F, 1F);
							}

							try {
								start = System.currentTimeMillis();
								Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getFrmData(), 0,
										frame.getFrmSize());
								L.d("frame o","" +String.valueOf(System.currentTimeMillis()-start));

								start = System.currentTimeMillis();
								// If decoding returned null this throws NullPointerException,
								// which the catch below prints, and that pass draws only the black
								// fill.
								mCurVideoWidth = bitmap.getWidth();
								mCurVideoHeight = bitmap.getHeight();

								matrix.postRotate((isMirror ? -1 : 1) * (float) frame.getRotateAngle(), mCurVideoWidth / 2, mCurVideoHeight / 2);
								Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, mCurVideoWidth, mCurVideoHeight,
										matrix, true);
								// 居中裁剪正方形区域的边长
								int v = mCurVideoHeight * mCurVideoHeight / mCurVideoWidth;
								// 宽为240时以宽为边长
								if(mCurVideoWidth ==240){
									v = mCurVideoWidth;
								}
								Rect rect = new Rect();
								int x = (rotatedBitmap.getWidth() - v) / 2;
								int y = (rotatedBitmap.getHeight() - v) / 2;
								rect.set(x, y,
										x + v,
										y + v);
								start = System.currentTimeMillis();
								canvas.drawBitmap(rotatedBitmap, rect, mRectCanvas, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} finally {
						if (canvas != null) {
							mSurHolder.unlockCanvasAndPost(canvas);
						}
					}

				}
				
				try {
					synchronized (mWaitObjectForStopThread) {
						mWaitObjectForStopThread.wait(10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("===ThreadRender exit===");
		}
		
	}

	public IPlayListener playListener;
	/**
	 * The outline rectangle takes the width and height of the view's globally visible area,
	 * anchored at 0,0, and setClipToOutline makes drawing follow the rounded shape.
	 */
	private void setSurfaceViewCorner(final float surfaceViewPx) {
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				Rect selfRect = new Rect();
				view.getGlobalVisibleRect(selfRect);
				Rect rect=new Rect(0, 0,
						selfRect.right - selfRect.left,
						selfRect.bottom - selfRect.top);
				outline.setRoundRect(rect,surfaceViewPx);
			}
		});
		setClipToOutline(true);
	}
	/**
	 * Returning false leaves the event to the view's default handling.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	
			
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Read by show only; ThreadRender always uses its own crop rule.
	 */
	public void setCameraFocus(Boolean cameraFocus) {
		this.cameraFocus = cameraFocus;
	}
	public AVFrame getLastFrame() {
		return this.mLastFrameObj;
	}
}

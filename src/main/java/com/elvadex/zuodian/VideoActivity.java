/*
 * Runs the live video screen for a device reached through the shared MyEarVideoClient and
 * MyEarMsgClient singletons, showing frames in a Monitor view and saving photos and recordings to
 * local folders. The Monitor is attached and the video client connected in onResume, then detached
 * and disconnected in onStop; a failed or lost connection finishes the activity. Photos come
 * either from the view's last frame, decoded, scaled and written on a worker thread, or from
 * snapshot callbacks written as raw JPEG bytes. Worker threads report back through mHandler on the
 * main looper, which fades the view in and shows toasts. Mirror and recording flags live in the
 * PlayState singleton, so other code sees the same values.
 */
package com.elvadex.zuodian;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.elvadex.zuodian.mytcpsocket.AVFrame;
import com.elvadex.zuodian.mytcpsocket.IOMsgListsener;
import com.elvadex.zuodian.mytcpsocket.IPlayStateCallback;
import com.elvadex.zuodian.mytcpsocket.L;
import com.elvadex.zuodian.mytcpsocket.Monitor;
import com.elvadex.zuodian.mytcpsocket.MyEarMsgClient;
import com.elvadex.zuodian.mytcpsocket.MyEarVideoClient;
import com.elvadex.zuodian.mytcpsocket.PlayState;
import com.elvadex.zuodian.tools.BrightnessUtil;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.tools.NetWorkReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to network status, playback progress, clicks, Monitor snapshots and device messages;
 * each listener is registered in onCreate or initPlayer.
 */
public class VideoActivity extends CheckPermission implements NetWorkReference.StatusInterface, IPlayStateCallback, View.OnClickListener, Monitor.IPlayListener, IOMsgListsener {
	private Monitor mVideoView;
	private Button btnVideoViewFocus, btnVideoWideScreen;

	LinearLayout					ll_recodingtimer;
	TextView						tv_timer;
	private View takePhoto,takeVideo;
	private ImageView rotate,viewMirror,returnBack;
	private Handler mHandler = null;
	private static final String TAG = "video";
	/**
	 * True once the focus button state is active; either of the two buttons flips it, and
	 * setCameraFocus receives the new value.
	 */
	private Boolean               isWideScreen = false;
	private boolean               bHide = false;
	/**
	 * Local copy of the PlayState mirror flag, read at start-up and toggled by the mirror button
	 * so the icon and PlayState stay in step.
	 */
	boolean                       isMirror = false;
	/**
	 * Last orientation from onConfigurationChanged, used by rotate and onBackPressed.
	 */
	private int                   orientation;
	private static int REQUEST_CODE = 256;
	/**
	 * Action run by writeFile; takeVideo stores it and onActivityResult runs it again once storage
	 * access is granted.
	 */
	private Runnable              afterRequestPermissonTask = null;
	private Thread takePhotoTask = null;
	private Toast toast = null;

	/**
	 * Carries a type and value from onReceivedAttrValue to mHandler in one Message object.
	 */
	private class AttrValue{
		public AttrValue(int type, int value) {
			this.type = type;
			this.value = value;
		}
		public int type;
		public int value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,false);
		setContentView(R.layout.activity_video);
		// Paired with the unregister call in onDestroy so the client stops calling back into a
		// destroyed activity.
		MyEarVideoClient.getInstance().registerPlayStateListener(this);
		initPlayer();
		BrightnessUtil.SetSystemLight(204, this);
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case Configuration.SET_ATTR_VALUE:
						AttrValue av = (AttrValue) msg.obj;
						Log.i(TAG,"Configuration.SET_ATTR_VALUE:"+av.type+" "+av.value);
						break;
					case Configuration.SHOW_TOAST_MESSAGE:
						// Every SHOW_TOAST_MESSAGE fades the video view from transparent to opaque
						// over 200 ms, even when the toast itself is skipped below.
						ObjectAnimator animator = ObjectAnimator.ofFloat(mVideoView, "alpha", 0f, 1f);
						animator.setDuration(200);
						animator.setRepeatCount(0);
						animator.start();
						// snappingToast suppresses a second toast while one is still showing; it
						// is cleared either when the toast hides or right away.
						if(!snappingToast) {
							snappingToast = true;
							ToastMessage obj = (ToastMessage) msg.obj;
							Toast toast = Toast.makeText(VideoActivity.this,
									obj.msg,
									Toast.LENGTH_SHORT);
							// Toast.Callback exists only from Android R, so there the flag is
							// cleared when the toast hides; below R it is cleared before show, so
							// the next message is never blocked.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
								toast.addCallback(new Toast.Callback() {
									@Override
									public void onToastHidden() {
										if(obj.type == ToastMessageType.TakePhoto) {
											snappingToast = false;
										}else if(obj.type == ToastMessageType.TakeVideo){
											recordRequesting = false;
										}
									}
								});
							}else{
								if(obj.type == ToastMessageType.TakePhoto) {
									snappingToast = false;
								}else if(obj.type == ToastMessageType.TakeVideo){
									recordRequesting = false;
								}
							}
							toast.show();
						}
						break;
				}
			}
		};
		// Added once mHandler exists, since attribute values go through it.
		MyEarMsgClient.getInstance().addIoMsgListsener(this);
	}
	private void initPlayer() {
		ll_recodingtimer         = findViewById(R.id.ll_recodingtimer);
		tv_timer                 = findViewById(R.id.tv_timer);

		btnVideoWideScreen = findViewById(R.id.video_wide_screan);
		btnVideoWideScreen.setOnClickListener(this);

		btnVideoViewFocus = findViewById(R.id.video_view_focus);
		btnVideoViewFocus.setOnClickListener(this);

		viewMirror = findViewById(R.id.video_mirror);
		// Assigns isMirror from PlayState and picks the matching icon in the same expression.
		viewMirror.setImageResource((isMirror = PlayState.getInstance().isMirror()) ? R.mipmap.icon_mirror_left : R.mipmap.icon_mirror_right);
		returnBack = findViewById(R.id.return_back);

		takePhoto = findViewById(R.id.takePhoto);
		takeVideo=findViewById(R.id.takeVideo);
		mVideoView = findViewById(R.id.video_view);
		mVideoView.playListener = this;
		// Must follow the lookups of takePhoto and takeVideo above, because onConfigurationChanged
		// sets their visibility and would fail on null views.
		onConfigurationChanged(getResources().getConfiguration());
		NetWorkReference.getInstance(VideoActivity.this).setOnStatusInterface(this);
		int[] resolution = Configuration.getWides(this);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
		Log.i(TAG,String.format("get monior layout params: h:%d w:%d",layoutParams.width,layoutParams.height));
		// Width and height both take resolution[3], so the monitor is laid out square.
		layoutParams.width  = layoutParams.height = resolution[3];
		mVideoView.setLayoutParams(layoutParams);
		mVideoView.attach();
		takeVideo.setOnClickListener(this);
		takePhoto.setOnClickListener(this);
		returnBack.setOnClickListener(this);
		viewMirror.setOnClickListener(this);
		findViewById(R.id.takeAlbum).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.d("md","surfaceDestroyed  onResume::::");
		// initPlayer already attached the view once; this repeats it on each resume because onStop
		// detaches it.
		mVideoView.attach();
		MyEarVideoClient.getInstance().connect();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Recording cannot continue while the activity is paused, so it is stopped and the user is
		// told.
		if (PlayState.getInstance().isRecording()) {
			stopRecord();
			Toast.makeText(this, R.string.takev_s, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the timer, ends recording in the video client and clears the shared flag, which
	 * takeVideo reads to choose stop or start.
	 */
	public synchronized void stopRecord(){
		ll_recodingtimer.setVisibility(View.INVISIBLE);
		MyEarVideoClient.getInstance().stopRecording();
		PlayState.getInstance().setRecording(false);
	}
	/**
	 * Returns 0 on every path, including when the folder cannot be created, so callers cannot tell
	 * the outcome from the return value.
	 */
	public synchronized int startRecord() {
		tv_timer.setText("00:00");
		ll_recodingtimer.setVisibility(View.VISIBLE);
		File dir = new File(Configuration.PATH_VIDEO);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.exists()) {
			Toast.makeText(this, "创建目录失败： " + Configuration.PATH_VIDEO, Toast.LENGTH_SHORT).show();
			return 0;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// Names the file from a fourteen-digit local timestamp with a .temp suffix, so two starts
		// within one second give the same name.
		final String filename = Configuration.PATH_VIDEO + File.separator + dateFormat.format(new Date()) + ".temp";
		MyEarVideoClient.getInstance().startRecording(filename);
		PlayState.getInstance().setRecording(true);
		return 0;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.d("md","surfaceDestroyed  onDestroy::::");
		MyEarMsgClient.getInstance().removeIoMsgListsener(this);
		MyEarVideoClient.getInstance().unregisterPlayStateListener(this);

		afterRequestPermissonTask = null;
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the title and both function rows to leave the screen to the video; any
		// other orientation shows them again.
		orientation = newConfig.orientation;
		if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.video_title_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_function).setVisibility(View.GONE);
			findViewById(R.id.layout_function_text).setVisibility(View.GONE);
		} else {
			findViewById(R.id.video_title_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_function).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_function_text).setVisibility(View.VISIBLE);
		}
		takePhoto.setVisibility(View.VISIBLE);
		takeVideo.setVisibility(View.VISIBLE);
	}

	private boolean recordRequesting = false;
	/**
	 * Returns early while recordRequesting is set; otherwise stores a toggle action and runs it
	 * through requestPermission, which calls it at once via writeFile.
	 */
	public void takeVideo(View v) {
		if(recordRequesting)return;
		afterRequestPermissonTask = new Runnable() {
			@Override
			public void run() {
				if (PlayState.getInstance().isRecording()) {
					stopRecord();
				} else {
					startRecord();
				}
			}
		};

		requestPermission();
	}

	public void takePhoto(View v) {
		// Decoding, scaling and writing run off the main thread; results come back through
		// mHandler as SHOW_TOAST_MESSAGE because toasts and animations need the main looper.
		new Thread(){
			@Override
			public void run() {
				// A null frame means nothing to save; snappingToast is reset and no message is
				// posted.
				AVFrame frame = mVideoView.getLastFrame();
				if (frame != null) {
					// 取图片
					Bitmap resBm = BitmapFactory.decodeByteArray(frame.getFrmData(), 0, frame.getFrmSize());
					Matrix matrix = new Matrix();
					// Scales so the output width is 1920-120 = 1800 pixels with the aspect kept;
					// for a 1280-pixel frame the ratio is 1800/1280 = 1.40625.
					float ratio = 1920-120;
					ratio = ratio/resBm.getWidth();
					matrix.postScale(ratio, ratio);
					resBm = Bitmap.createBitmap(resBm, 0, 0, resBm.getWidth(), resBm.getHeight(), matrix, true);
					if (saveSnapshot(resBm)) {
						Message msg = mHandler.obtainMessage();
						msg.what = Configuration.SHOW_TOAST_MESSAGE;
						msg.obj = new ToastMessage(ToastMessageType.TakePhoto,getString(R.string.takep));
						mHandler.sendMessage(msg);
					}else {
						Message msg = mHandler.obtainMessage();
						msg.what = Configuration.SHOW_TOAST_MESSAGE;
						msg.obj = new ToastMessage(ToastMessageType.TakePhoto,getString(R.string.takepfailed));
						mHandler.sendMessage(msg);
					}
				} else {
					snappingToast = false;
				}
			}
		}.start();

	}
	/**
	 * Guards against overlapping toasts; written by the worker thread in takePhoto and by mHandler
	 * on the main thread.
	 */
	private boolean snappingToast = false;

	private class  ToastMessage{
		public ToastMessageType type;
		ToastMessage(ToastMessageType type, String msg) {
			this.type = type;
			this.msg = msg;
		}
		public String msg;
	}



	enum ToastMessageType{
		TakePhoto,
		TakeVideo
	}

	// 将mjpeg 图片保存成 jpeg 文件
	public int saveJpegData(byte[] data) {
		// Result codes: 0 written, 1 null data, 2 file already exists, 3 exception, 4 folder could
		// not be made; saveSnap appends a non-zero code to its failure toast.
		try {
			if (data == null) {
				return 1;
			}
			File dir = new File(Configuration.PATH_IMAGE);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!dir.exists()) {
				// Called from the snapshot path, so the toast is posted to the UI thread.
				runOnUiThread(() -> Toast.makeText(this, "创建目录失败：" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT).show());
				return 4;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String path = Configuration.PATH_IMAGE + File.separator + dateFormat.format(new Date()) + ".jpg";
			File file = new File(path);
			// Names are per second, so a second snapshot in the same second returns 2 and does not
			// overwrite the first.
			if (!file.exists()) {
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(data);
					fos.flush();
				}
			} else {
				return 2;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Returns true if a file with this second's name already exists, without writing; returns
	 * false for a null bitmap, a missing folder, a failed write or an exception.
	 */
	public boolean saveSnapshot(Bitmap bmp) {
		boolean result = false;
		if (bmp != null) {
			try {
				File dir = new File(Configuration.PATH_IMAGE);
				if (!dir.exists()) {
					dir.mkdirs();
					if (!dir.exists()) {
						runOnUiThread(() -> Toast.makeText(this, "创建目录失败：" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT).show());
						return false;
					}
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				// Same timestamp naming as saveJpegData, joined with a literal slash instead of
				// File.separator.
				String path = Configuration.PATH_IMAGE + "/" + dateFormat.format(new Date()) + ".jpg";
				File file = new File(path);
				if (!file.exists()) {
					if (!saveBitmap(bmp, path)) {
						result = false;
					} else {
						result = true;
					}
				} else {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 保存Bitmap，全黑的图像不保存
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		// Returns false for a null or recycled bitmap, an empty path, a black image or any write
		// failure.
		boolean result = false;
		if (null != bitmap && !path.isEmpty() && !bitmap.isRecycled()) {
			// Treats the image as black only when the top-left, centre and bottom-right pixels are
			// all opaque black; the rest of the image is not checked.
			if (bitmap.getPixel(0, 0) == Color.BLACK
					&& bitmap.getPixel(0, 0) == bitmap.getPixel((bitmap.getWidth() / 2), (bitmap.getHeight() / 2))
					&& bitmap.getPixel(0, 0) == bitmap.getPixel((bitmap.getWidth() - 1), (bitmap.getHeight() - 1))) {
				return false;
			}
			File fp = new File(path);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fp);
				// JPEG quality 70; the result is whether compress succeeded, and close is called
				// again in finally, where its exception is ignored.
				boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				if (compressed) {
					fos.flush();
				}
				fos.close();
				result = compressed;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					// closing again after a failure; nothing more to do
				}
			}
		}
		return result;
	}

	/**
	 * orientation holds 1 for portrait or 2 for landscape, so subtracting one requests 0
	 * (landscape) from portrait and 1 (portrait) from landscape.
	 */
	public void rotate(View v) {
		setRequestedOrientation(orientation-1);
	}

	/**
	 * Sets only the shared flag; the icon and isMirror are left unchanged.
	 */
	public void imageright(View v){
		PlayState.getInstance().setMirror(true);
	}

	public void imageleft(View v){
		PlayState.getInstance().setMirror(false);
	}


	@Override
	public void onBackPressed() {
		// In landscape Back first rotates to portrait instead of leaving the screen.
		if(orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
			rotate(mVideoView);
		}else {
			super.onBackPressed();
		}
	}

	/**
	 * Repeats toast.show every cnt milliseconds from time zero and cancels both toast and timer
	 * after cnt milliseconds, so it shows once or twice; both timers run on their own threads.
	 */
	public void showMyToast(final Toast toast, final int cnt) {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				toast.show();
			}
		};
		timer.schedule(task, 0, cnt );
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				toast.cancel();
				timer.cancel();
			}
		}, cnt);
	}

	@Override
	public void callbackState(int state, int total, int current, final long duration) {
		// Start and end events need no UI change; only progress updates the timer text.
		if (state == PLAY_STATE_RECORDING_START) {
			return;
		} else if (state == PLAY_STATE_RECORDING_END) {
			return;
		} else if (state == PLAY_STATE_RECORD_ING) {
			// 更新录像时长
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Converts milliseconds to minutes and seconds: a duration of 125000 gives 125
					// seconds, h = 2, s = 5, shown as 02:05.
					int seconds = (int) (duration / 1000);
					int h = seconds / 60;
					int s = seconds % 60;
					String strTime = String.format("%02d:%02d", h, s);
					tv_timer.setText(strTime);
				}
			});
		}
	}


	/**
	 * If the package lookup fails, targetSdkVersion stays 0 and the check falls back to
	 * PermissionChecker.
	 */
	public static boolean checkPermission(Context context, String permission) {
		boolean result = false;
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Runtime checkSelfPermission is used only when both the device and the app target Android
		// M or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
			result = context.checkSelfPermission(permission)
					== PackageManager.PERMISSION_GRANTED;
		} else {
			result = PermissionChecker.checkSelfPermission(context, permission)
					== PermissionChecker.PERMISSION_GRANTED;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the album and close handlers are called directly.
		if(v.getId()==R.id.takeVideo) takeVideo(v);
		else if(v.getId()==R.id.takePhoto) takePhoto(v);
		else if(v.getId()==R.id.return_back) close(v);
		else if(v.getId()==R.id.video_mirror){
			// Toggles isMirror, sets the icon for the new value and pushes it to PlayState.
			viewMirror.setImageResource((isMirror=!isMirror)?R.mipmap.icon_mirror_left:R.mipmap.icon_mirror_right);
			PlayState.getInstance().setMirror(isMirror);
		}
		else if(v.getId()==R.id.takeAlbum) photo(v);
		else if(v.getId()== R.id.video_wide_screan || v.getId()==R.id.video_view_focus){
			// Both buttons toggle the same state, so pressing either swaps the highlighted button
			// and flips camera focus.
			if(isWideScreen){
				isWideScreen=false;
				btnVideoWideScreen.setBackgroundResource(R.drawable.video_show_button);
				btnVideoWideScreen.setTextColor(Color.parseColor("#FFFFFF"));
				btnVideoViewFocus.setBackgroundResource(R.drawable.video_show_button_transparency);
				btnVideoViewFocus.setTextColor(Color.parseColor("#8A8AFF"));
				mVideoView.setCameraFocus(false);
			}else{
				//对焦
				isWideScreen=true;
				btnVideoViewFocus.setBackgroundResource(R.drawable.video_show_button);
				btnVideoViewFocus.setTextColor(Color.parseColor("#FFFFFF"));
				btnVideoWideScreen.setBackgroundResource(R.drawable.video_show_button_transparency);
				btnVideoWideScreen.setTextColor(Color.parseColor("#8A8AFF"));
				mVideoView.setCameraFocus(true);
			}
		}
	}


	/**
	 * Undoes the attach and connect done in onResume.
	 */
	private void disconnect() {
		mVideoView.deattach();
		MyEarVideoClient.getInstance().disconnect();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Disconnecting in onStop pairs with the connect in onResume.
		disconnect();
		L.d(TAG, "onstop");
	}

	@Override
	public void onStart() {
		super.onStart();
		L.d(TAG, "onStart");
    }
	/**
	 * Runs the stored action if present; with no stored action it does nothing.
	 */
	private void writeFile(){

		if(this.afterRequestPermissonTask != null){
			this.afterRequestPermissonTask.run();
		}
	}

	private void requestPermission() {
		writeFile();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// From Android R the action reruns only once all-files storage access is granted; below R
		// this result is ignored.
		if (requestCode == REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					writeFile();
				} else {
					Toast.makeText(this, getString(R.string.str_get_permission_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onSnapshot(AVFrame frame) {
		// Snapshot frames arrive from the Monitor listener and are written as they are, without
		// the decode and scaling that takePhoto does.
		saveSnap(frame);
	}

	private void saveSnap(AVFrame frame) {
		final int resultCode = saveJpegData(frame.getFrmData());
		if (resultCode == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoActivity.this, R.string.takep, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoActivity.this, getString(R.string.takepfailed)+resultCode, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void callbackPlayUTC(long utc) {
	}

	@Override
	public   void onConnected() {
	}

	/**
	 * A failed or lost connection closes the screen.
	 */
	@Override
	public void onConnectFailed() {
		finish();
	}

	@Override
	public void onDisconected() {
		finish();
	}

	@Override
	public void onReceivedAttrValue(int type, int value) {
		// Attribute values may arrive off the main thread and are posted to mHandler as
		// SET_ATTR_VALUE, which only logs them.
		Message msg = mHandler.obtainMessage();
		msg.what = Configuration.SET_ATTR_VALUE;
		msg.obj = new AttrValue(type,value);
		Log.i(TAG,"onReceivedAttrValue sendMessage");
		mHandler.sendMessage(msg);
	}

	@Override
	public void onReceivedBatteryInfo(String data) {

	}

	@Override
	public void onReceivedDevicedInfo(String info) {

	}


	/**
	 * Network status changes are received but cause no action here.
	 */
	@Override
	public void onStatus(boolean connected) {
	}
}

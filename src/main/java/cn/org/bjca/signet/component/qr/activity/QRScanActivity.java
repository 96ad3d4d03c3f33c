/*
 * Runs a full-screen QR scan screen built in code: a camera SurfaceView, a viewfinder overlay, a
 * translucent top bar with a cancel button and a title, and a prompt. It gets the camera
 * permission first, then opens the camera once both permission and surface exist, and hands
 * preview and decoding to CaptureActivityHandler. Every outcome goes to the static baseCallBack.
 * CaptureActivityHandler reports successes, and this activity reports a cancel or an error and
 * then finishes. The fields hasSurface and handler coordinate onResume, surfaceCreated and
 * onPause.
 */
package cn.org.bjca.signet.component.qr.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.component.qr.camera.CameraManager;
import cn.org.bjca.signet.component.qr.consts.QrConst;
import cn.org.bjca.signet.component.qr.decoding.IScanResult;
import cn.org.bjca.signet.component.qr.decoding.InactivityTimer;
import cn.org.bjca.signet.component.qr.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public class QRScanActivity extends Activity implements
		SurfaceHolder.Callback, IScanResult, QrConst,
		ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "QR";

	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	private static final int surfaceViewId = 1;
	private static final int viewfinderViewId = 2;
	/**
	 * This same bean is passed into CaptureActivityHandler, so success, cancel and error results
	 * all fill one object.
	 */
	private QrResultBean resultBean = new QrResultBean();
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Null until the camera opens, and reset to null in onPause so the next resume builds a fresh
	 * handler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private SurfaceView surfaceView;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;

	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;

	private Context mContext = this;
	/**
	 * Must be set before the activity starts. cancelBack, exceptionBack and the handler all call
	 * it without a null check.
	 */
	public static QrBaseCallBack baseCallBack;

	private FrameLayout qrScanLayout;

	/**
	 * Requested with code 256. Both onRequestPermissionsResult and onActivityResult match that
	 * same code.
	 */
	private String[] permissions = { Manifest.permission.CAMERA };

	private String objCachePath = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(createView());

		// 安卓动态权限管理机制
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)// 安卓6.0以上
		{
			// Without the permission, resumeActivity is deferred to the permission result. Until
			// then CameraManager is not initialised and inactivityTimer stays null, which the null
			// checks in initCamera, onPause and onDestroy allow for.
			if (ContextCompat.checkSelfPermission(QRScanActivity.this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) 
			{
				try {
					requestPermissions(permissions, 256);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} 
			else 
			{
				resumeActivity();
			}
		} else {
			resumeActivity();
		}

	}

	/**
	 * 恢复当前activity相关操作
	 */
	private void resumeActivity() {
		// Must run before any initCamera call, because initCamera returns early while
		// CameraManager.get gives null.
		CameraManager.init(mContext);

		inactivityTimer = new InactivityTimer(this);
	}

	private View createView() {
		qrScanLayout = new FrameLayout(this);
		ViewGroup.LayoutParams vgParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		qrScanLayout.setLayoutParams(vgParams);

		surfaceView = new SurfaceView(this);
		FrameLayout.LayoutParams surLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		surfaceView.setId(surfaceViewId);
		qrScanLayout.addView(surfaceView, surLp);

		viewfinderView = new ViewfinderView(this, null);
		FrameLayout.LayoutParams veLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		viewfinderView.setId(viewfinderViewId);
		qrScanLayout.addView(viewfinderView, veLp);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Layout sizes are fractions of the display. For a 1080x1920 screen the bar is
		// (int)(1920*0.08)=153 px tall. The cancel area is 1080*0.14=151 px wide, split into a 43
		// px spacer and a 108 px label.
		int actionbarHeight = (int) (height * 0.08);

		FrameLayout actionBarBg = new FrameLayout(this);
		actionBarBg.setBackgroundColor(0x99000000);

		LinearLayout backLayout = new LinearLayout(this);
		backLayout.setOrientation(LinearLayout.HORIZONTAL);
		backLayout.setGravity(Gravity.CENTER);
		TextView backTextView1 = new TextView(this);
		LinearLayout.LayoutParams textViewLp1 = new LinearLayout.LayoutParams(
				(int) (width * 0.04), actionbarHeight);
		backLayout.addView(backTextView1, textViewLp1);
		TextView backTextView2 = new TextView(this);
		backTextView2.setText("取消");
		backTextView2.setTextColor(Color.WHITE);
		backTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		backTextView2.setGravity(Gravity.CENTER);
		// Reports a user cancel through the callback and closes the screen.
		backTextView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelBack();
			}
		});
		LinearLayout.LayoutParams textViewLp2 = new LinearLayout.LayoutParams(
				(int) (width * 0.10), actionbarHeight);
		backLayout.addView(backTextView2, textViewLp2);
		LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
				(int) (width * 0.14), actionbarHeight);
		actionBarBg.addView(backLayout, backLp);

		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER);
		TextView titleTextView = new TextView(this);
		titleTextView.setText("扫描二维码");
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleTVLp = new LinearLayout.LayoutParams(
				width, actionbarHeight);
		titleLayout.addView(titleTextView, titleTVLp);
		// The title row spans the full width in the same FrameLayout as the cancel area. It lies
		// over that area, so the title stays centred on screen while cancel sits at the left.
		FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(width,
				actionbarHeight);
		actionBarBg.addView(titleLayout, titleLp);

		FrameLayout.LayoutParams actionLp = new FrameLayout.LayoutParams(width,
				actionbarHeight);
		qrScanLayout.addView(actionBarBg, actionLp);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView baseTextView = new TextView(this);
		// This empty view takes the top 40% of the height, which pushes the prompt into the lower
		// 60%, where it is centred.
		LinearLayout.LayoutParams baseTextViewLp = new LinearLayout.LayoutParams(
				width, (int) (height * 0.4));
		layout.addView(baseTextView, baseTextViewLp);
		TextView promptTextView = new TextView(this);
		promptTextView.setText("请将二维码放入框内");
		promptTextView.setTextColor(Color.WHITE);
		promptTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		promptTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textViewLp = new LinearLayout.LayoutParams(
				width, (int) (height * 0.6));
		layout.addView(promptTextView, textViewLp);
		FrameLayout.LayoutParams layoutLp = new FrameLayout.LayoutParams(
				width, height);
		qrScanLayout.addView(layout, layoutLp);

		return qrScanLayout;
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			try {
				initCamera(surfaceHolder);
			} catch (Exception e) {
				// super.onResume is still called before returning, because Android throws if an
				// activity's onResume skips the super call.
				hasSurface = false;

				exceptionBack(e.getMessage());
				super.onResume();
				return;
			}

		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
		// Nothing else in this class assigns these two fields, so CaptureActivityHandler always
		// receives null for both.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The beep plays only in normal ringer mode. Silent and vibrate modes turn it off.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

		super.onResume();

	}

	private void exceptionBack(String errorMsg) {
		// Error code for a failure. The exception message is appended after the prefix, and the
		// activity then finishes.
		resultBean.setErrCode("0x12200000");
		resultBean.setErrMsg("异常 : " + errorMsg);
		baseCallBack.onQrResult(resultBean);
		finish();
	}

	private void cancelBack() {
		// Distinct code for a user cancel, used by both the cancel label and the back key.
		resultBean.setErrCode("0x11000001");
		resultBean.setErrMsg("用户取消操作");
		baseCallBack.onQrResult(resultBean);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 256) {
			// The outcome is decided by checking the permission again, not by reading
			// grantResults.
			if (ContextCompat.checkSelfPermission(QRScanActivity.this,
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				resumeActivity();
			} else {
				exceptionBack("未开启摄像头权限");
			}

		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) throws Exception {
		// Until the camera permission is granted, resumeActivity has not set up the camera
		// manager. onResume opens the camera once it is.
		if (CameraManager.get(mContext) == null)
			return;
		try {
			// openDriver failures are printed and passed on to the caller, which reports them, so
			// no handler is created for an unopened camera.
			CameraManager.get(mContext).openDriver(surfaceHolder);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// An existing handler is kept, so a repeated open does not start a second decode thread.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet, resultBean);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second surfaceCreated from opening the camera again while hasSurface
		// is already set.
		if (!hasSurface) {
			hasSurface = true;
			try {
				initCamera(holder);
			} catch (Exception e) {
				exceptionBack(e.getMessage());
				return;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for surfaceCreated instead of using a
		// dead surface.
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	private void initBeepSound() {
		// The player is created once and then reused across resumes while mediaPlayer stays
		// non-null.
		if (playBeep && mediaPlayer == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			try {
				// Any failure here releases the player and leaves mediaPlayer null, which silently
				// disables the beep in playBeepSoundAndVibrate.
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelBack();

			// Returning true consumes the back key, so the default finish does not run a second
			// time after cancelBack.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the same permission check as onRequestPermissionsResult for request code 256.
		if (requestCode == 256) {
			if (ContextCompat.checkSelfPermission(QRScanActivity.this,
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				resumeActivity();
			} else {
				exceptionBack("未开启摄像头权限");
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// quitSynchronously stops the preview and joins the decode thread. Only after that is
			// the camera driver closed below.
			handler.quitSynchronously();
			handler = null;
		}
		// CameraManager.get gives null when the permission was never granted, so there is no
		// driver to close.
		if (CameraManager.get(mContext) != null) {
			CameraManager.get(mContext).closeDriver();
		}
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {

		// inactivityTimer is null when resumeActivity never ran.
		if (inactivityTimer != null) {
			inactivityTimer.shutdown();
		}
		super.onDestroy();
		Log.d(TAG, "onDestroy");

	}

	private void playBeepSoundAndVibrate() {
		// The beep is skipped when it is disabled or when the player could not be prepared. The
		// vibration lasts VIBRATE_DURATION, which is 200 ms.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

}

/*
 * Drives the scanner activity under Robolectric from the point where the main screen starts it,
 * recording every result the scanner reports before passing it on to the main screen's own
 * callback. Helpers make up for what the emulated platform lacks: calling surfaceCreated by hand,
 * reading the camera out of CameraManager, a camera shadow that can refuse to open, and a
 * synthetic preview frame. The tests cover a decode from frame to callback, cancel and back, a
 * refused or late camera permission, a camera that fails on resume, and the idle timeout.
 */
package cn.org.bjca.signet.component.qr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.org.bjca.anysign.android.issue.MainActivity;
import cn.org.bjca.anysign.android.issue.R;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.component.qr.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {

	/**
	 * Every result the scanner reports, in order.
	 */
	private final List<QrResultBean> results = new ArrayList<QrResultBean>();
	private MainActivity main;

	@Before
	public void startScanFromMainScreen() {
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.main_btn_scan).performClick();
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Records what the scanner reports, then hands it on to MainActivity's own callback.
		final QrBaseCallBack mainCallBack = QRScanActivity.baseCallBack;
		// The scan click and grant in MainActivity set QRScanActivity.baseCallBack; this wrapper
		// records each result and still hands it on, so the main screen reacts as usual.
		QRScanActivity.baseCallBack = new QrBaseCallBack(main) {
			@Override
			public void onQrResult(QrResultBean qrResultBean) {
				results.add(qrResultBean);
				mainCallBack.onQrResult(qrResultBean);
			}
		};
	}

	private ActivityController<QRScanActivity> openScanner() {
		Intent started = shadowOf(main).getNextStartedActivity();
		// The scanner is built from the very intent the main screen started.
		return Robolectric.buildActivity(QRScanActivity.class, started).setup();
	}

	private void grantCamera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	private static void createSurface(QRScanActivity scanner) {
		// The scanner's surface view carries id 1.
		SurfaceView surfaceView = (SurfaceView) scanner.findViewById(1);
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			// Robolectric makes no real surface, so each registered callback gets surfaceCreated
			// by hand.
			callback.surfaceCreated(surfaceView.getHolder());
		}
	}

	private static ShadowCamera openedCamera(QRScanActivity scanner) {
		// Reads the private camera field, since CameraManager has no getter for it.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(scanner), "camera");
		return shadowOf(camera);
	}

	/** A camera that another app holds while busy is set. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		static boolean busy;

		@Implementation
		protected static Camera open() {
			// While busy, open throws as for a camera held elsewhere; otherwise it defers to the
			// normal shadow.
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}
	}

	/** NV21 frame of the default 640x480 preview with the QR code drawn into its luminance plane. */
	private static byte[] previewFrame(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// An NV21 frame is a full luminance plane plus a half-size chroma part: 640*480*3/2 =
		// 460800 bytes, of which the decoder reads the first 307200.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (matrix.get(x, y)) {
					// Row y+40 and column x+120 centre the 400-pixel code in 640x480, as
					// (640-400)/2 = 120 and (480-400)/2 = 40; dark modules become 0 on the 0xFF
					// background.
					frame[(y + 40) * 640 + x + 120] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void decodedPreviewFrameReachesTheCallbackAndClosesTheScanner() throws Exception {
		grantCamera();
		ActivityController<QRScanActivity> controller = openScanner();
		QRScanActivity scanner = controller.get();
		createSurface(scanner);
		Camera camera = ReflectionHelpers.getField(CameraManager.get(scanner), "camera");
		ShadowCamera shadowCamera = shadowOf(camera);
		// With the camera granted, creating the surface opens the camera and starts the preview.
		assertTrue(shadowCamera.isPreviewing());

		// Autofocus repeats while previewing.
		shadowCamera.invokeAutoFocusCallback(true, camera);
		// A finished autofocus makes CameraManager post the next step 1500 ms later, so no new
		// request is pending yet.
		assertFalse(shadowCamera.hasRequestedAutoFocus());
		// Advancing the main looper by exactly that delay brings a new focus request.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(shadowCamera.hasRequestedAutoFocus());

		shadowCamera.invokePreviewCallback(previewFrame("scanned by the test"));
		// The decode runs on DecodeThread, so the test polls up to 500 rounds of 20 ms, about 10
		// seconds, idling the main looper each round so the decode messages and the callback are
		// delivered.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, results.size());
		assertEquals("0x00000000", results.get(0).getErrCode());
		assertEquals("scanned by the test", results.get(0).getQrCode());
		// The decoded text is not a signed code, so the main screen shows its invalid-code
		// message.
		assertEquals("请扫描合法的二维码！",
				((TextView) main.findViewById(R.id.main_text_detail)).getText().toString());
		assertTrue(scanner.isFinishing());

		controller.pause().stop().destroy();
		// Pausing, stopping and destroying the scanner leaves the camera released.
		assertTrue(shadowCamera.isReleased());
	}

	@Test
	public void cancelAndBackReportAUserCancel() {
		grantCamera();
		QRScanActivity scanner = openScanner().get();
		// Views are found by position: the surface view's parent holds the action bar at index 2,
		// its first child is the back layout, and that layout's second child is the cancel
		// control.
		ViewGroup actionBar = (ViewGroup) ((ViewGroup) scanner.findViewById(1).getParent()).getChildAt(2);
		ViewGroup backLayout = (ViewGroup) actionBar.getChildAt(0);
		backLayout.getChildAt(1).performClick();

		assertTrue(scanner.isFinishing());
		assertTrue(scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// The click and the back key each report, so there are two results with the user-cancel
		// code and message, and the main screen's result panel stays hidden.
		assertEquals(2, results.size());
		for (QrResultBean result : results) {
			assertEquals("0x11000001", result.getErrCode());
			assertEquals("用户取消操作", result.getErrMsg());
		}
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_layout_scan_result).getVisibility());
	}

	@Test
	public void refusedCameraPermissionReportsAnError() {
		QRScanActivity scanner = openScanner().get();
		// Without the camera granted, the scanner asks for it itself with request code 256.
		assertEquals(256, shadowOf(scanner).getLastRequestedPermission().requestCode);

		scanner.onRequestPermissionsResult(256, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(1, results.size());
		assertEquals("0x12200000", results.get(0).getErrCode());
		assertEquals("异常 : 未开启摄像头权限", results.get(0).getErrMsg());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void surfaceReadyBeforeTheCameraIsGrantedOpensTheCameraOnResume() {
		// On a first launch the camera manager is set up only once the camera is granted.
		ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
		// With the singleton cleared, CameraManager.get returns null until init runs again, as on
		// a first launch.
		ActivityController<QRScanActivity> controller = openScanner();
		QRScanActivity scanner = controller.get();
		createSurface(scanner);
		// Surface ready but no camera yet: the scanner neither reports nor finishes, it waits for
		// the permission.
		assertTrue(results.isEmpty());
		assertFalse(scanner.isFinishing());

		grantCamera();
		scanner.onRequestPermissionsResult(256, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The permission dialog paused the scanner.
		controller.pause().resume();

		// After the grant, the pause and resume the dialog causes open the camera and start the
		// preview.
		assertTrue(openedCamera(scanner).isPreviewing());
		controller.pause();
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void cameraThatCannotOpenOnResumeReportsAnError() {
		grantCamera();
		ActivityController<QRScanActivity> controller = openScanner();
		QRScanActivity scanner = controller.get();
		createSurface(scanner);
		assertTrue(openedCamera(scanner).isPreviewing());

		// The first open succeeded; with busy set, opening the camera again on resume throws the
		// camera-service exception.
		ShadowBusyCamera.busy = true;
		try {
			controller.pause().resume();
		} finally {
			ShadowBusyCamera.busy = false;
		}

		// One error result carries the exception's message after a fixed prefix, the scanner's
		// handler is null and the scanner finishes.
		assertEquals(1, results.size());
		assertEquals("0x12200000", results.get(0).getErrCode());
		assertEquals("异常 : Fail to connect to camera service", results.get(0).getErrMsg());
		assertNull(scanner.getHandler());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void idleScannerClosesItself() {
		grantCamera();
		QRScanActivity scanner = openScanner().get();

		// Advancing the main looper by five minutes reaches InactivityTimer's delay, so its
		// finisher runs.
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

		assertTrue(scanner.isFinishing());
	}
}

/*
 * Checks the main screen under Robolectric: its initial layout and exit button, the title it reads
 * from shared preferences at launch, and the scan button's flow, which hides the previous result,
 * asks for the camera with request code 1 and on a grant starts QRScanActivity. A refusal is
 * expected to raise a dialog whose positive button opens the app's settings page.
 */
package cn.org.bjca.anysign.android.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import cn.org.bjca.signet.component.qr.activity.QRScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The permission list passed back to onRequestPermissionsResult, matching what the scan button
	 * asks for.
	 */
	private static final String[] CAMERA = { Manifest.permission.CAMERA };

	@Test
	public void mainScreenShowsItsLayoutAndExitFinishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(activity.getString(R.string.main_title_verify),
				((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_btn_scan).getVisibility());
		// The result panel stays invisible until a code has been scanned.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_layout_scan_result).getVisibility());
		// The menu of a throwaway PopupMenu serves only to check that onCreateOptionsMenu accepts
		// a menu.
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, activity.findViewById(R.id.title)).getMenu()));

		activity.findViewById(R.id.main_btn_exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedTitleIsShownOnLaunch() {
		// commit writes synchronously, so the preferences file and its title key are in place
		// before the activity reads them at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_kexin_qr", Context.MODE_PRIVATE)
				.edit().putString("title", "子女教育优待证明信验证工具").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals("子女教育优待证明信验证工具",
				((TextView) activity.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void scanAsksForTheCameraThenOpensTheScanner() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The panel is made visible first so the test can see the scan click hide it again.
		activity.findViewById(R.id.main_layout_scan_result).setVisibility(View.VISIBLE);

		activity.findViewById(R.id.main_btn_scan).performClick();

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_layout_scan_result).getVisibility());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

		// Calling the result by hand stands in for the system dialog; a grant starts the scanner.
		activity.onRequestPermissionsResult(1, CAMERA, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(QRScanActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void cameraRefusedForGoodOffersTheSettingsPage() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.main_btn_scan).performClick();

		// A denial is expected to show a dialog rather than start the scanner.
		activity.onRequestPermissionsResult(1, CAMERA, new int[] { PackageManager.PERMISSION_DENIED });

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog click posted, so the started intent is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The settings intent names this app by a package URI.
		assertEquals("package:" + activity.getPackageName(), started.getDataString());
	}
}

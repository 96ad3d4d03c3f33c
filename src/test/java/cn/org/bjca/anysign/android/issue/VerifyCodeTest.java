/*
 * Builds signed QR codes with a test SM2 key and feeds them to the main screen's scan callback,
 * checking the verdict text, its icon and the detail text. New codes carry a prefix, the marker
 * "@bjca" and fixed-width fields before the signature and Base64 content; old codes have the
 * fields by position and no marker. The prefix chooses how the content is shown: "003" and "002"
 * split it by "|" into labelled fields, other prefixes show it raw. The test certificate is put
 * into the activity's sm2cert field, so codes signed with the test key fail against the shipped
 * one.
 */
package cn.org.bjca.anysign.android.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;

import java.nio.charset.StandardCharsets;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeTest {

	/**
	 * A 36-char certificate number; its width is part of the fixed layout both builders rely on.
	 */
	private static final String CERT_NO = "0123456789abcdef0123456789abcdef0123";
	/**
	 * Fourteen digits, which the detail text shows split into date and time with separators.
	 */
	private static final String DATE = "20240102030405";
	private static TestCertificates sm2;

	@BeforeClass
	public static void makeKeys() throws Exception {
		// One SM2 key pair on the sm2p256v1 curve, signing with SM3withSM2, made once for the
		// whole class.
		sm2 = new TestCertificates("EC", new ECGenParameterSpec("sm2p256v1"), "SM3withSM2");
	}

	/** The 96 Base64 chars of a 70 to 72 byte SM2 signature: signs again until it has that length. */
	private static String sign96(String original) throws Exception {
		String signature;
		do {
			// A DER SM2 signature's length varies with its two integers: 70, 71 and 72 bytes all
			// encode to 96 Base64 chars (24 padded groups of 3 bytes), while 69 bytes, for
			// example, gives 92, so the loop signs again until the width the layout expects comes
			// out.
			signature = sm2.sign(original);
		} while (signature.length() != 96);
		return signature;
	}

	/** A new ("@bjca") code: prefix, "@bjca", serial, cert type, algorithm, cert number, date, signature, content. */
	static String newCode(String prefix, String certType, String content) throws Exception {
		String body = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
		// Serial "001", the given cert type, algorithm "1", cert number and date: 3 + 1 + 1 + 36 +
		// 14 = 55 chars.
		String signed = "001" + certType + "1" + CERT_NO + DATE;
		// The signed text is prefix, fields and Base64 body, without the "@bjca" marker.
		return prefix + "@bjca" + signed + sign96(prefix + signed + body) + body;
	}

	/** An old code: prefix, cert type, algorithm, cert number, date, signature, content, by position. */
	static String oldCode(String content) throws Exception {
		String body = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
		// Prefix "abc", cert type "2", algorithm "1", cert number and date make 55 chars, so the
		// signature fills chars 55 to 150 and the body starts at 151.
		String head = "abc21" + CERT_NO + DATE;
		return head + sign96(head + body) + body;
	}

	/** Opens the main screen with the test's certificate in place of the shipped one. */
	private static MainActivity launch(boolean ownCert) {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		if (ownCert) {
			// Replaces the private certificate the activity verifies against; with ownCert false
			// the shipped one stays.
			ReflectionHelpers.setField(activity, "sm2cert", sm2.cert);
		}
		return activity;
	}

	/** Scans as MainActivity does, and hands the code to its callback as the scanner does. */
	private static void scan(MainActivity activity, String code) {
		activity.findViewById(R.id.main_btn_scan).performClick();
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		QrResultBean result = new QrResultBean();
		result.setErrCode("0x00000000");
		result.setQrCode(code);
		// The scanner itself is bypassed: the callback MainActivity registered gets a success
		// result directly.
		QRScanActivity.baseCallBack.onQrResult(result);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_scan_result).getVisibility());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertShown(MainActivity activity, int tag, int drawable, String detail) {
		assertEquals(activity.getString(tag), text(activity, R.id.main_text_verify_tag));
		assertEquals(drawable, shadowOf(((TextView) activity.findViewById(R.id.main_text_verify_tag))
				.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(detail, text(activity, R.id.main_text_detail));
	}

	@Test
	public void childEducationCodeShowsItsFieldsAndKeepsItsTitle() throws Exception {
		MainActivity activity = launch(true);
		// Prefix "003" with cert type "0": its five "|" fields are shown under their own labels
		// after the signing date.
		scan(activity, newCode("003", "0", "张三|110101201001011234|就近入学|第一小学|第二小学"));

		assertShown(activity, R.string.main_text_message_verify_ok, R.drawable.main_iv_right,
				"签名日期：2024-01-02 03:04:05\n子女姓名：张三\n子女身份证号：110101201001011234\n"
						+ "优待形式：就近入学\n入学意向1：第一小学\n入学意向2：第二小学");
		// This prefix also sets the screen title, and a fresh launch still shows it.
		assertEquals("子女教育优待证明信验证工具", text(activity, R.id.title));
		assertEquals("子女教育优待证明信验证工具", text(launch(false), R.id.title));
	}

	@Test
	public void titleCertificateCodeShowsItsFieldsAndOtherPrefixesTheRawContent() throws Exception {
		MainActivity activity = launch(true);
		scan(activity, newCode("002", "0", "C001|李四|110101198001011234|高级|工程|高级工程师|2020-12-01"));
		assertShown(activity, R.string.main_text_message_verify_ok, R.drawable.main_iv_right,
				"签名日期：2024-01-02 03:04:05\n证书编号：C001\n姓名：李四\n身份证号：110101198001011234\n"
						+ "职称层级：高级\n专业系列：工程\n职称名称：高级工程师\n取得时间：2020-12-01");

		// Prefix "001" has no field layout, so the content is shown raw, "|" included, and the
		// title stays the default one.
		scan(activity, newCode("001", "0", "任意|内容"));
		assertShown(activity, R.string.main_text_message_verify_ok, R.drawable.main_iv_right,
				"签名日期：2024-01-02 03:04:05\n签名内容：任意|内容");
		assertEquals(activity.getString(R.string.main_title_verify), text(activity, R.id.title));
	}

	@Test
	public void oldCodeShowsTheRawContent() throws Exception {
		MainActivity activity = launch(true);
		scan(activity, oldCode("旧版|内容"));

		assertShown(activity, R.string.main_text_message_verify_ok, R.drawable.main_iv_right,
				"签名日期：2024-01-02 03:04:05\n签名内容：旧版|内容");
	}

	@Test
	public void refusedCodesShowTheirReason() throws Exception {
		MainActivity activity = launch(true);
		String good = oldCode("内容");

		// 150 chars end inside the signature, which runs to char 150, so the code is refused as
		// invalid.
		scan(activity, good.substring(0, 150));
		assertShown(activity, R.string.main_text_message_verify_failed, R.drawable.main_iv_error, "请扫描合法的二维码！");

		// Replacing the fourth char, the cert type "2", with "x" makes the code invalid.
		scan(activity, "abcx" + good.substring(4));
		assertShown(activity, R.string.main_text_message_verify_failed, R.drawable.main_iv_error, "请扫描合法的二维码！");

		// Cert type "1" is refused with the non-SM2 certificate message.
		scan(activity, newCode("003", "1", "a|b|c|d"));
		assertShown(activity, R.string.main_text_message_verify_failed, R.drawable.main_iv_error, "签名证书非SM2证书！");

		// Swapping the last four Base64 chars changes the signed content, so the signature no
		// longer verifies.
		scan(activity, good.substring(0, good.length() - 4) + "AAAA");
		assertShown(activity, R.string.main_text_message_verify_failed, R.drawable.main_iv_error, "二维码验签失败！");

		// Signed with the test's key, the code fails against the shipped certificate.
		MainActivity shipped = launch(false);
		scan(shipped, good);
		assertShown(shipped, R.string.main_text_message_verify_failed, R.drawable.main_iv_error, "二维码验签失败！");
	}
}

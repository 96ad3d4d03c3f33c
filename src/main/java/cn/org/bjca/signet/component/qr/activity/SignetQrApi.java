package cn.org.bjca.signet.component.qr.activity;

import android.content.Intent;

import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;

/**
 * Entry point of the QR component.
 */
public class SignetQrApi {

	/**
	 * Opens the scanner from the callback's context. The callback receives the result.
	 */
	public static void useQrFunc(QrBaseCallBack callBack) {
		QRScanActivity.baseCallBack = callBack;
		callBack.getContext().startActivity(
				new Intent(callBack.getContext(), QRScanActivity.class));
	}
}

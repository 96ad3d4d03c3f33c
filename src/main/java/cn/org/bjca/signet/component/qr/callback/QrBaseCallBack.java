package cn.org.bjca.signet.component.qr.callback;

import android.content.Context;

import cn.org.bjca.signet.component.qr.bean.QrResultBean;

/**
 * Receives the scanner's result. The context is the one the scanner is started from.
 */
public abstract class QrBaseCallBack {
	private final Context context;

	public QrBaseCallBack(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract void onQrResult(QrResultBean qrResultBean);
}

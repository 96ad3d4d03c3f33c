package cn.org.bjca.signet.component.qr.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

/**
 * The scanner as DecodeThread sees it.
 */
public interface IScanResult {
	void handleDecode(Result rawResult, Bitmap barcode);

	/**
	 * The handler that receives the decode results, or null once the scanner has paused.
	 */
	Handler getHandler();
}

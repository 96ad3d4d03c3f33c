/*
 * Decodes camera preview frames with zxing on a thread of its own, so the main thread stays free.
 * The constructor fixes the reader's hints once; run then prepares a looper and a handler bound to
 * it, and each R.id.decode message is decoded and its outcome handed both to the scanner's
 * handleDecode and, as a message, to the scanner's own handler. getHandler blocks until run has
 * built the handler, so the thread must be started before anyone asks for it, or the caller waits
 * for good.
 */
package cn.org.bjca.signet.component.qr.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.org.bjca.anysign.android.issue.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own thread. R.id.decode carries a frame (see
 * CameraManager.requestPreviewFrame); the result goes back to the scanner as
 * R.id.decode_succeeded, a frame with no code as R.id.decode_failed. R.id.quit ends the thread.
 */
public final class DecodeThread extends Thread {

	private final IScanResult activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	/**
	 * Counted down once, by run, right after the handler exists; getHandler waits on it.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(IScanResult activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet, ResultPointCallback resultPointCallback) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty format list falls back to QR codes only.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// This hint makes zxing report candidate points to the callback while it decodes, such as
		// the dots the viewfinder draws.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
		multiFormatReader.setHints(hints);
	}

	/**
	 * Waits until the thread has started its looper.
	 */
	public Handler getHandler() {
		try {
			// If the wait is interrupted, whatever handler holds is returned, which may still be
			// null.
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// prepare must come before new Handler() so the handler binds to this thread's looper and
		// not to another thread's.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					// Quitting ends Looper.loop, so run returns and the thread ends.
					Looper.myLooper().quit();
				}
			}
		};
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		// The whole frame is used, with no crop: left and top 0, full width and height; the
		// decoder reads only the first width*height bytes, the luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// no code in this frame
		} finally {
			// Reset runs in finally, so the reader's state is cleared whether the frame decoded or
			// threw.
			multiFormatReader.reset();
		}

		// Null once the scanner has paused; then a success still reaches handleDecode, but neither
		// outcome is sent as a message.
		Handler scanHandler = activity.getHandler();
		if (rawResult != null) {
			// The thumbnail of the luminance data becomes the bitmap handed along with the result.
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			activity.handleDecode(rawResult, barcode);
			if (scanHandler != null) {
				Message.obtain(scanHandler, R.id.decode_succeeded, rawResult).sendToTarget();
			}
		} else if (scanHandler != null) {
			Message.obtain(scanHandler, R.id.decode_failed).sendToTarget();
		}
	}
}

package cn.org.bjca.signet.component.qr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.org.bjca.anysign.android.issue.R;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.camera.CameraManager;
import cn.org.bjca.signet.component.qr.decoding.DecodeThread;
import cn.org.bjca.signet.component.qr.view.ViewfinderResultPointCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	private final QRScanActivity activity;
	private final DecodeThread decodeThread;
	private State state;
	private QrResultBean resultBean = new QrResultBean();

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(QRScanActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet,
			QrResultBean resultbean) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
				new ViewfinderResultPointCallback(activity.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS is required: restartPreviewAndDecode below acts only in SUCCESS, so
		// this state is what starts the first preview and decode cycle.
		state = State.SUCCESS;

		// Results are written into the bean passed in by the activity, replacing the field's
		// default instance.
		resultBean = resultbean;

		// Start ourselves capturing previews and decoding.
		CameraManager.get(this.activity).startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// Keep auto focusing while previewing
			if (state == State.PREVIEW) {
				// This reposts R.id.auto_focus to this handler, so autofocus keeps repeating. It
				// stops once the state leaves PREVIEW.
				CameraManager.get(activity).requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.decode_failed:
			// Sets PREVIEW again and asks for another frame for the decode thread.
			state = State.PREVIEW;
			CameraManager.get(activity).requestPreviewFrame(
					decodeThread.getHandler(), R.id.decode);
			break;
		case R.id.decode_succeeded:
			Log.d(TAG, "Got decode succeeded message");
			// Leaving PREVIEW here stops the autofocus loop. Callback exceptions are caught so
			// that finish() still runs.
			state = State.SUCCESS;

			resultBean.setErrCode("0x00000000");
			resultBean.setErrMsg("成功");
			resultBean.setQrCode(((Result) message.obj).getText());

			try {
				QRScanActivity.baseCallBack.onQrResult(resultBean);
			} catch (Exception e) {
				e.printStackTrace();
			}

			activity.finish();
			break;
		case R.id.launch_product_query:
			Log.d(TAG, "Got product query message");
			String url = (String) message.obj;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
			break;
		case R.id.restart_preview:
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
			break;
		case R.id.return_scan_result:
			Log.d(TAG, "Got return scan result message");

			resultBean.setErrCode("0x00000000");
			resultBean.setErrMsg("成功");
			resultBean.setQrCode(((Result) message.obj).getText());

			// Unlike the decode_succeeded case, this callback is not wrapped in a catch and the
			// activity is not finished.
			QRScanActivity.baseCallBack.onQrResult(resultBean);

			break;
		default:
			break;
		}
	}

	/**
	 * DONE is set first so that a late auto_focus no longer reschedules autofocus. join() waits
	 * for the decode thread to exit. Only after that are queued decode_succeeded and
	 * decode_failed messages dropped, so none is handled after quitting.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get(activity).stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	/**
	 * This runs only from SUCCESS. In PREVIEW or DONE a repeated call does nothing, so a frame is
	 * never requested twice.
	 */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get(activity).requestPreviewFrame(
					decodeThread.getHandler(), R.id.decode);
			CameraManager.get(activity).requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

}

/*
 * Paints the scan frame each time the view redraws: four translucent rectangles around a centred
 * square, the square's outline, then a dot for each candidate point collected since the last draw.
 * Points arrive from the decode thread through addPossibleResultPoint and are taken out in onDraw,
 * so the list is shared between threads under its own lock.
 */
package cn.org.bjca.signet.component.qr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the scan frame over the camera preview: a square in the middle, the rest dimmed, and the
 * points zxing found in the last frame.
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	/**
	 * Called from the decode thread.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		// Same lock as the drawing loop in onDraw, which reads and clears the list.
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
		}
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Five eighths of the shorter side, centred: a 1080x1920 view gives side 675, left 202 and
		// top 622, integer division dropping the halves.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Top band, left strip, right strip and bottom band together cover the view except the
		// square.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(0xFF00C853);
		canvas.drawRect(left, top, left + side, top + side, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFC107);
		synchronized (possibleResultPoints) {
			for (ResultPoint point : possibleResultPoints) {
				canvas.drawCircle(point.getX(), point.getY(), 6, paint);
			}
			// Clearing after drawing means each redraw shows only the points reported since the
			// previous one.
			possibleResultPoints.clear();
		}
	}
}

package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

/**
 * Dim mask over the whole view with a clear circle at a location: {x, y} is the centre, an
 * optional third value the radius (else a sixth of the width). Without a location only the mask
 * is drawn.
 */
public class TipsCircleView extends View {

	public int[] location;

	public Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TipsCircleView(Context context) {
		super(context);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4);
		ringPaint.setColor(Color.WHITE);
	}

	public void setCircleLocation(int[] loc) {
		location = loc;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawColor(0xB0000000);
		if (location != null && location.length >= 2) {
			float r = location.length > 2 ? location[2] : getWidth() / 6f;
			canvas.drawCircle(location[0], location[1], r, clearPaint);
			canvas.drawCircle(location[0], location[1], r, ringPaint);
		}
		canvas.restoreToCount(layer);
	}
}

/*
 * Custom view that draws a finger-placement guide: a green dashed slot, rounded at its inner end,
 * reaching in from the left, right or top edge. The slot sits over a radial-gradient background
 * and has a crosshair marking where the finger's centre should go. Nothing is drawn until
 * setDirection sets a side. setDirection can also lay the drawing out for a taller height than the
 * view has, and it requests a redraw. onDraw recomputes every size from the current width and
 * height on each pass. It publishes the slot size in static fields and the crosshair position in
 * centerPoint for other code to read after a draw.
 */
package com.dravelin.fpcam.inds.capfplib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dravelin.feacapan.R;

public class FpView extends View {

	/**
	 * Defaults only; onDraw reloads all three from color resources before every draw.
	 */
	public static int bgColorA = 0x44DDEBF4, bgColorB = 0x44B8DAF3;
	public static int centerColor = 0xFFF70893;

	/**
	 * Static, so shared by every FpView; onDraw overwrites them with the slot's size on each pass.
	 */
	public static int shapeWidth = 0;
	public static int shapeHeight = 0;

	/**
	 * Shared by all instances; 0 means "use the view's own height", otherwise onDraw lays out for
	 * this value.
	 */
	public static int viewHeight = 0;

	public Path strokePath = new Path();
	public Path fillPath = new Path();

	public Paint strokePaint = new Paint();
	public Paint fillPaint = new Paint();
	public Paint linePaint = new Paint();

	/**
	 * Static and advanced by 5 on every setDirection call, shifting the 10-on, 5-off dash pattern
	 * along the outline.
	 */
	public static int dashPhase = 0;

	public CapFpDirec direction;

	/**
	 * Crosshair position from the latest draw, truncated to whole pixels; it stays (0, 0) until a
	 * draw with a direction has run.
	 */
	public Point centerPoint = new Point();

	public RadialGradient gradient;

	/**
	 * Sets viewHeight to the current height plus the extra amount and recreates the paints and
	 * paths.
	 */
	public void setDirection(CapFpDirec direct, int height) {
		direction = direct;
		// getHeight() is 0 before layout, so calling this earlier makes viewHeight just the extra
		// amount.
		viewHeight = getHeight() + height;
		// Fresh paints and paths drop earlier settings; the dash effect then goes on the new
		// stroke paint, and postInvalidate may be called from any thread.
		strokePaint = new Paint();
		strokePath = new Path();
		fillPaint = new Paint();
		fillPath = new Path();
		if (strokePaint != null) {
			dashPhase += 5;
			strokePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, dashPhase));
			postInvalidate();
		}
	}

	public FpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Example: getHeight() 500 after setDirection(Left, 100) gives viewHeight 600, so the
		// layout uses 600 and the slot centre moves to y 300.
		float height = getHeight();
		if (height == viewHeight || viewHeight == 0)
			height = getHeight();
		else
			height = viewHeight;

		float width = getWidth();

		// No direction yet means nothing is drawn, not even the background.
		if (direction == null)
			return;

		bgColorA = getResources().getColor(R.color.fpview_bga);
		bgColorB = getResources().getColor(R.color.fpview_bgb);
		centerColor = getResources().getColor(R.color.fpview_center);

		// Centred on the layout, radius half the width, bgColorB at the centre fading to bgColorA;
		// CLAMP keeps bgColorA beyond the radius.
		gradient = new RadialGradient(width / 2, height / 2, width / 2, bgColorB, bgColorA, Shader.TileMode.CLAMP);
		// Top sizes both dimensions from height: with height 500 the slot is 85 wide and 100 high;
		// otherwise it spans 80% of the width.
		if (direction == CapFpDirec.Top) {
			shapeHeight = (int) (height * 0.2f);
			shapeWidth = (int) (height * 0.17f);
		} else {
			shapeHeight = (int) (height * 0.2f);
			shapeWidth = (int) (width * 0.8f);
		}
		// For Left and Right, wr is the slot's half-thickness and the radius of its rounded end;
		// for Top, fr plays that role.
		float wr = shapeHeight / 2f;
		float fr = shapeWidth / 2f;

		if (direction == null)
			return;
		// Each draw traces the shape anew at the current size.
		fillPath.reset();
		strokePath.reset();
		PointF pointA, pointB, pointC, pointD, pointE;
		RectF oval;
		final PointF center = new PointF();
		center.x = width / 2;
		center.y = height / 2;
		PointF centerP = null;
		PointF[] filllist = new PointF[5];
		switch (direction) {
		// Example with width 1000 and height 500: wr 50, fr 400, so pointC is (853.5, 200), pointE
		// (853.5, 300), and the slot runs from x 0 to 853.5.
		case Left:
			pointA = new PointF(0, 0);
			pointB = new PointF(0, center.y - wr);
			pointC = new PointF(center.x * 0.907f + fr, center.y - wr);
			pointD = new PointF(0, center.y + wr);
			pointE = new PointF(center.x * 0.907f + fr, center.y + wr);
			// A 2*wr square whose right edge is pointC.x; the arc from -90 sweeping 180 clockwise
			// rounds the slot's right end.
			oval = new RectF(pointC.x - wr * 2, pointC.y, pointE.x, pointE.y);

			filllist[0] = new PointF(pointD.x, pointD.y);
			filllist[1] = new PointF(pointD.x, height);
			filllist[2] = new PointF(width, height);
			filllist[3] = new PointF(width, 0);
			filllist[4] = new PointF(0, 0);

			fillPaint.setShader(gradient);

			// The fill path follows the slot's top edge and end, then runs round the view's edges
			// so the gradient covers the area around the slot.
			fillPath.moveTo(pointA.x, pointA.y);
			fillPath.lineTo(pointB.x, pointB.y);
			fillPath.lineTo(pointC.x - wr, pointC.y);
			fillPath.addArc(oval, -90, 180);
			for (PointF p : filllist)
				fillPath.lineTo(p.x, p.y);
			canvas.drawPath(fillPath, fillPaint);

			// Outline only: top edge, rounded end, and bottom edge back to the left border, drawn
			// with the dashed paint.
			strokePath.moveTo(pointB.x, pointB.y);
			strokePath.lineTo(pointC.x - wr, pointC.y);
			strokePath.addArc(oval, -90, 180);
			strokePath.lineTo(pointD.x, pointD.y);
			strokePaint.setColor(Color.GREEN);
			strokePaint.setStrokeWidth(3);
			strokePaint.setStyle(Style.STROKE);
			canvas.drawPath(strokePath, strokePaint);
			// 画中心
			linePaint.setColor(centerColor);
			linePaint.setStrokeWidth(3);
			linePaint.setStyle(Style.STROKE);
			// Crosshair on the slot's centre line at 70% of the tip's x, 597.45 in the example;
			// each arm is 20 px long.
			centerP = new PointF(pointC.x * 0.7f, pointC.y + wr);
			centerPoint.x = (int) centerP.x;
			centerPoint.y = (int) centerP.y;

			canvas.drawLine(centerP.x, centerP.y - 20, centerP.x, centerP.y + 20, linePaint);
			canvas.drawLine(centerP.x - 20, centerP.y, centerP.x + 20, centerP.y, linePaint);
			break;
		// Mirror of Left: x values are measured from the right border, and the arc sweeps -180 so
		// it rounds the slot's left end.
		case Right:
			pointA = new PointF(width, 0);
			pointB = new PointF(width, center.y - wr);
			pointC = new PointF(width - (center.x * 0.907f + fr), center.y - wr);
			pointD = new PointF(width, center.y + wr);
			pointE = new PointF(width - (center.x * 0.907f + fr), center.y + wr);
			oval = new RectF(pointC.x, pointC.y, pointE.x + wr * 2, pointE.y);

			filllist[0] = new PointF(pointD.x, pointD.y);
			filllist[1] = new PointF(width, height);
			filllist[2] = new PointF(0, height);
			filllist[3] = new PointF(0, 0);
			filllist[4] = new PointF(width, 0);

			fillPaint.setShader(gradient);

			fillPath.moveTo(pointA.x, pointA.y);
			fillPath.lineTo(pointB.x, pointB.y);
			fillPath.lineTo(pointC.x + wr, pointC.y);
			fillPath.addArc(oval, -90, -180);
			for (PointF p : filllist)
				fillPath.lineTo(p.x, p.y);
			canvas.drawPath(fillPath, fillPaint);

			strokePath.moveTo(pointB.x, pointB.y);
			strokePath.lineTo(pointC.x + wr, pointC.y);
			strokePath.addArc(oval, -90, -180);
			strokePath.lineTo(pointD.x, pointD.y);
			strokePaint.setColor(Color.GREEN);
			strokePaint.setStrokeWidth(3);
			strokePaint.setStyle(Style.STROKE);
			canvas.drawPath(strokePath, strokePaint);
			// 画中心
			linePaint.setColor(centerColor);
			linePaint.setStrokeWidth(3);
			linePaint.setStyle(Style.STROKE);
			// Mirrors Left's crosshair: in the same example Left gives x 597.45, and this gives
			// 1000 - 597.45 = 402.55.
			centerP = new PointF(width / 2 - ((center.x * 0.907f + fr) * 0.7f - width / 2), pointC.y + wr);
			centerPoint.x = (int) centerP.x;
			centerPoint.y = (int) centerP.y;
			canvas.drawLine(centerP.x, centerP.y - 20, centerP.x, centerP.y + 20, linePaint);
			canvas.drawLine(centerP.x - 20, centerP.y, centerP.x + 20, centerP.y, linePaint);
			break;
		// Example with width 1000 and height 500: fr 42.5 and wr 50, so the slot spans x 457.5 to
		// 542.5, down to y 275.
		case Top:
			pointA = new PointF(0, 0);
			pointB = new PointF(center.x - fr, 0);
			pointC = new PointF(center.x + fr, 0);
			pointD = new PointF(center.x - fr, center.y + wr * 0.5f);
			pointE = new PointF(center.x + fr, center.y + wr * 0.5f);
			// A 2*fr square whose bottom is pointD.y, so its centre sits at y 232.5 in the
			// example.
			oval = new RectF(pointD.x, pointD.y - fr * 2, pointE.x, pointE.y);

			filllist[0] = new PointF(pointC.x, pointC.y);
			filllist[1] = new PointF(width, 0);
			filllist[2] = new PointF(width, height);
			filllist[3] = new PointF(0, height);
			filllist[4] = new PointF(0, 0);

			fillPaint.setShader(gradient);

			fillPath.moveTo(pointA.x, pointA.y);
			fillPath.lineTo(pointB.x, pointB.y);
			fillPath.lineTo(pointD.x, pointD.y - fr);
			// Starts at the oval's left point and sweeps -180 through its bottom, closing the slot
			// at its lower end.
			fillPath.addArc(oval, -180, -180);
			for (PointF p : filllist)
				fillPath.lineTo(p.x, p.y);
			canvas.drawPath(fillPath, fillPaint);

			strokePath.moveTo(pointB.x, pointB.y);
			strokePath.lineTo(pointB.x, pointD.y - fr);
			strokePath.addArc(oval, -180, -180);
			strokePath.lineTo(pointC.x, pointC.y);
			strokePaint.setColor(Color.GREEN);
			strokePaint.setStrokeWidth(3);
			strokePaint.setStyle(Style.STROKE);
			canvas.drawPath(strokePath, strokePaint);
			// 画中心
			linePaint.setColor(centerColor);
			linePaint.setStrokeWidth(3);
			linePaint.setStyle(Style.STROKE);
			// Sits wr/2 above the rounded end's centre: (500, 207.5) in the example.
			centerP = new PointF(center.x, center.y - fr);
			centerPoint.x = (int) centerP.x;
			centerPoint.y = (int) centerP.y;
			canvas.drawLine(centerP.x, centerP.y - 20, centerP.x, centerP.y + 20, linePaint);
			canvas.drawLine(centerP.x - 20, centerP.y, centerP.x + 20, centerP.y, linePaint);
			break;
		default:
			break;
		}
	}

	/**
	 * Caches getHeight() into the shared viewHeight the first time it is 0, so later calls and
	 * draws use that value.
	 */
	public int getCurrHeight() {
		return viewHeight == 0 ? (viewHeight = getHeight()) : viewHeight;
	}
}

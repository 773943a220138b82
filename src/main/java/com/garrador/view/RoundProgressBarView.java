/*
 * The two setters only store the value and queue a redraw; onDraw recomputes the stroke and oval
 * from the current size each time and paints the grey ring first, then the green arc over it.
 */
package com.garrador.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: 灰色圆环上画出 progress / maxProgress 的绿色圆弧。
 * setProgress 可在非界面线程调用 (ProgressThread)。
 */
public class RoundProgressBarView extends View {

    public volatile int progress = 0;
    public volatile int maxProgress = 100;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF oval = new RectF();

    public RoundProgressBarView(Context context) {
        super(context);
    }

    public RoundProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a thirtieth of the shorter side but never under 4 px; for example, a
        // 300x200 view gets 200/30, about 6.7 px.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 30f);
        // The oval is inset by one stroke width on every side, so the thick line stays inside the
        // view bounds.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        // The full grey circle is drawn before the arc so the green progress paints on top of it.
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0, 160, 80));
        // The sweep starts at -90 degrees (the top) and runs clockwise; 25 of 100 gives 90
        // degrees, and maxProgress is held to at least 1 so zero cannot divide.
        canvas.drawArc(oval, -90, 360f * progress / Math.max(1, maxProgress), false, paint);
    }
}

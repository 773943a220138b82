package com.garrador.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The guide drawn over the preview: an oval where the face goes, coloured by the hint shown.
 * Each hint plays for a moment, then the guide calls back:
 * an action prompt (0 shake, 1 nod, 2 gaze, 6 left, 7 mouth, 9 blink, 12 right) ends in the action
 * state 6 and startCallback; 5 (face checked) ends in successCallback; 10 (no face in time) in
 * retryCallback; 11 (next action) in timeoutCallback; 3 (passed) in finishCallback; 4 (failed)
 * only shows.
 */
public class GuideView extends View {
    public static final int STATE_ACTION = 6;
    private static final long HINT_MS = 500L;

    public interface OnReadyListener {
        void onEvent();
    }

    public interface OnFaceCheckListener {
        void onEvent();
    }

    public interface OnAbortListener {
        void onEvent();
    }

    public interface OnProgressListener {
        void onEvent();
    }

    public interface OnCompleteListener {
        void onEvent();
    }

    public OnReadyListener startCallback;
    public OnFaceCheckListener successCallback;
    public OnAbortListener retryCallback;
    public OnProgressListener timeoutCallback;
    public OnCompleteListener finishCallback;

    private volatile int hint = -1;
    private volatile int state = -1;
    private boolean stopped;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GuideView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    private static boolean isAction(int h) {
        return h == 0 || h == 1 || h == 2 || h == 6 || h == 7 || h == 9 || h == 12;
    }

    public void showHint(final int type) {
        hint = type;
        state = type;
        postInvalidate();
        if (stopped) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopped || hint != type) {
                    return;
                }
                if (isAction(type)) {
                    state = STATE_ACTION;
                    invalidate();
                    if (startCallback != null) startCallback.onEvent();
                } else if (type == 5) {
                    if (successCallback != null) successCallback.onEvent();
                } else if (type == 10) {
                    if (retryCallback != null) retryCallback.onEvent();
                } else if (type == 11) {
                    if (timeoutCallback != null) timeoutCallback.onEvent();
                } else if (type == 3) {
                    if (finishCallback != null) finishCallback.onEvent();
                }
            }
        }, HINT_MS);
    }

    /** 6 while an action is prompted, else the hint itself */
    public int getHintType() {
        return isAction(hint) ? STATE_ACTION : hint;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    public void stop() {
        stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHintType();
        paint.setColor(h == 3 ? Color.GREEN : h == 4 || h == 10 ? Color.RED : h == STATE_ACTION ? Color.WHITE : Color.LTGRAY);
        float w = getWidth();
        oval.set(w * 0.15f, getHeight() * 0.15f, w * 0.85f, getHeight() * 0.65f);
        canvas.drawOval(oval, paint);
    }
}

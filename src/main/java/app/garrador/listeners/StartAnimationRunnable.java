/*
 * Makes the activity's success view visible, starts the frame animation set as its background,
 * then logs the step. The view's background must be an AnimationDrawable, otherwise the cast
 * throws ClassCastException.
 */
package app.garrador.listeners;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.garrador.application.GarraDorActivity;

import util.Logger;

public class StartAnimationRunnable implements Runnable {
    public final ActivityActionCallback holder;

    public StartAnimationRunnable(ActivityActionCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        GarraDorActivity act = holder.activity;
        act.succeedView.setVisibility(View.VISIBLE);
        ((AnimationDrawable) act.succeedView.getBackground()).start();
        Logger.log(holder.activity.TAG,
                "hasActionSuccess--------------动作声音结束,  nextone声音结束", 'e');
    }
}

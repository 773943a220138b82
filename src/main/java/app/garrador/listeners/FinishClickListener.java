/*
 * Closes the activity on a click and sets isFinished before calling finish(), so later clicks see
 * the flag and skip calling finish() again.
 */
package app.garrador.listeners;

import android.view.View;

import com.garrador.application.GarraDorActivity;

public class FinishClickListener implements View.OnClickListener {
    public final GarraDorActivity activity;

    public FinishClickListener(GarraDorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isFinished) {
            activity.isFinished = true;
            activity.finish();
        }
    }
}

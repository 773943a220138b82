/*
 * Does the same as HideViewRunnable but is reached through the pass-callback holder: it sets the
 * activity's success view to GONE.
 */
package app.garrador.listeners;

import android.view.View;

public class HideViewTask implements Runnable {
    public final ActivityPassCallback holder;

    public HideViewTask(ActivityPassCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.succeedView.setVisibility(View.GONE);
    }
}

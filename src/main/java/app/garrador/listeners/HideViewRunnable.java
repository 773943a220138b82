/*
 * Sets the activity's success view to GONE, so it is hidden and takes no layout space, reaching
 * the activity through the next-callback holder.
 */
package app.garrador.listeners;

import android.view.View;

public class HideViewRunnable implements Runnable {
    public final ActivityNextCallback holder;

    public HideViewRunnable(ActivityNextCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.succeedView.setVisibility(View.GONE);
    }
}

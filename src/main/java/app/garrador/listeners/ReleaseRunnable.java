/*
 * Sends the activity to the fail page by calling jumpToFail, reaching the activity through the
 * fail-callback holder.
 */
package app.garrador.listeners;

import com.garrador.application.GarraDorActivity;

public class ReleaseRunnable implements Runnable {
    public final ActivityFailCallback holder;

    public ReleaseRunnable(ActivityFailCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        GarraDorActivity act = holder.activity;
        act.jumpToFail();
    }
}

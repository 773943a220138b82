/*
 * Timer task for GarraDorActivity.PollTimer that lowers timeoutSeconds by whole seconds on each
 * tick and posts PollTimeoutRunnable to the UI handler. It stops the timer instead when the owner
 * is released or the count is no longer positive.
 */
package com.garrador.THID;

import java.util.TimerTask;

final class PollTimerTask extends TimerTask {

    final GarraDorActivity.PollTimer pollTimer;

    PollTimerTask(GarraDorActivity.PollTimer pollTimer) {
        this.pollTimer = pollTimer;
    }

    @Override
    public final void run() {
        if (this.pollTimer.owner.released) {
            this.pollTimer.stop();
        } else if (this.pollTimer.timeoutSeconds > 0) {
            // periodMillis / 1000 is integer division: 1500 ms removes 1 second, and
            // under 1000 ms removes nothing.
            this.pollTimer.timeoutSeconds -= this.pollTimer.periodMillis / 1000;
            new StringBuilder("倒计时---").append(this.pollTimer.timeoutSeconds);
            // A post follows every decrement, but only the runnable that finds the count at zero
            // acts.
            this.pollTimer.owner.uiHandler.post(new PollTimeoutRunnable(this));
        } else {
            this.pollTimer.stop();
        }
    }
}

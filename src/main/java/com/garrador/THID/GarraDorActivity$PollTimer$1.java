package com.garrador.THID;

import java.util.TimerTask;

final class GarraDorActivity$PollTimer$1 extends TimerTask {

    final GarraDorActivity.PollTimer pollTimer;

    GarraDorActivity$PollTimer$1(GarraDorActivity.PollTimer pollTimer) {
        this.pollTimer = pollTimer;
    }

    @Override
    public final void run() {
        // Stops on release whatever time remains.
        if (this.pollTimer.owner.released) {
            this.pollTimer.stopTimer();
        } else if (this.pollTimer.remainingSeconds > 0) {
            // periodMs / 1000 is integer division before floor: 1500 ms removes 1 second, and
            // under 1000 ms removes nothing.
            this.pollTimer.remainingSeconds -= (int) Math.floor((double) (this.pollTimer.periodMs / 1000));
            new StringBuilder("倒计时---").append(this.pollTimer.remainingSeconds);
            this.pollTimer.owner.uiHandler.post(new GarraDorActivity$PollTimer$1$1(this));
        } else {
            this.pollTimer.stopTimer();
        }
    }
}

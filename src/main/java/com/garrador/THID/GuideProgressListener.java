package com.garrador.THID;

import com.garrador.view.GuideView;

final class GuideProgressListener implements GuideView.OnProgressListener {

    final GarraDorActivity owner;

    GuideProgressListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // The timeout is posted even after release; only advancing the index and starting the next
        // action depend on released.
        this.owner.uiHandler.post(new ProgressTimeoutRunnable(this));
        if (!this.owner.released) {
            // For example, the first progress moves currentIndex from 0 to 1, which starts action
            // 1; from 8 on nothing starts.
            this.owner.currentIndex = this.owner.currentIndex + 1;
            // Only the first seven actions start a new action step
            if (1 == this.owner.currentIndex || 2 == this.owner.currentIndex || 3 == this.owner.currentIndex || 4 == this.owner.currentIndex || 5 == this.owner.currentIndex || 6 == this.owner.currentIndex || 7 == this.owner.currentIndex) {
                this.owner.actionPassed = false;
                // The running action thread is released before the next action is posted.
                this.owner.releaseActionThread();
                this.owner.uiHandler.post(new StartActionRunnable(this));
            }
        }
    }
}

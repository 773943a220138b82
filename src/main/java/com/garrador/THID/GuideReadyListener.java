package com.garrador.THID;

import com.garrador.view.GuideView;

final class GuideReadyListener implements GuideView.OnReadyListener {

    final GarraDorActivity owner;

    GuideReadyListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // Restarts only when actionPassed is set; the state becomes 11 now, and the restart runs
        // later on the handler.
        if (!this.owner.released && this.owner.actionPassed) {
            this.owner.guideView.setState(11);
            this.owner.uiHandler.post(new RestartGuideRunnable(this));
        }
    }
}

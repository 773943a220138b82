package com.garrador.THID;

import com.garrador.view.GuideView;

final class GuideCompleteListener implements GuideView.OnCompleteListener {

    final GarraDorActivity owner;

    GuideCompleteListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // The timeout is posted unconditionally; the success step, the finishing mark and frame
        // clearing run only while not released.
        this.owner.uiHandler.post(new CompleteTimeoutRunnable(this));
        if (!this.owner.released) {
            this.owner.uiHandler.post(new ToSuccessRunnable(this));
            // These two run right away, before the posted toSuccess executes on the handler.
            GarraDorActivity.markFinishing(this.owner);
            GarraDorActivity.clearFrames(this.owner);
        }
    }
}

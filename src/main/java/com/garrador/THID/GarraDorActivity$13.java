package com.garrador.THID;

import com.garrador.view.GuideView;

final class GarraDorActivity$13 implements GuideView.OnCompleteListener {

    final GarraDorActivity owner;

    GarraDorActivity$13(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // The timeout is posted unconditionally; the success step, fail abort and frame clearing
        // run only while not released.
        this.owner.uiHandler.post(new GarraDorActivity$13$1(this));
        if (!this.owner.released) {
            this.owner.uiHandler.post(new GarraDorActivity$13$2(this));
            // These two run right away, before the posted toSuccess2 executes on the handler.
            this.owner.abortWithFail();
            this.owner.clearFrames();
        }
    }
}

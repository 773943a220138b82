/*
 * When the guide view reports a face check and the owner is not released, it clears pollFinished
 * and sets actionStarted before beginActionPhase, which meets the last clause of
 * FaceCheckListener's condition.
 */
package com.garrador.THID;

import com.garrador.view.GuideView;

final class GuideFaceCheckListener implements GuideView.OnFaceCheckListener {

    final GarraDorActivity owner;

    GuideFaceCheckListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (!this.owner.released) {
            this.owner.pollFinished = false;
            this.owner.actionStarted = true;
            GarraDorActivity.beginActionPhase(this.owner);
        }
    }
}

/*
 * Handles the engine's face-fail callback after all actions are done, with canFinish and
 * canTimeout set: it flags a frame error, stops the action with false, and sets rezion to -1008 in
 * secure mode or -1011 otherwise.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;
import com.garrador.config.AppConfig;

final class FaceFailListener implements FaceEngine.OnFaceFailListener {

    final GarraDorActivity owner;

    FaceFailListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (this.owner.allActionsDone && this.owner.canFinish && this.owner.canTimeout) {
            this.owner.frameError = true;
            this.owner.stopAction(false);
            if (AppConfig.isSecureMode()) {
                this.owner.rezion = "-1008";
            } else {
                this.owner.rezion = "-1011";
            }
            new StringBuilder("243 mRezion = ").append(this.owner.rezion);
        }
    }
}

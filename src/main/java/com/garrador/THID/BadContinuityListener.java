/*
 * Handles the engine's bad-continuity callback in two roles. After all actions are done, and with
 * canFinish and canTimeout set, it fails with -1010 in secure mode or -1011 otherwise. Before that
 * point, while the face check is not skipped, it can stand in for a face check.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;
import com.garrador.config.AppConfig;

final class BadContinuityListener implements FaceEngine.OnBadContinuityListener {

    final GarraDorActivity owner;

    BadContinuityListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // The whole callback is ignored while actions are pending and skipFaceCheck is set.
        if (this.owner.allActionsDone || !this.owner.skipFaceCheck) {
            if (this.owner.allActionsDone || !this.owner.pollFinished || this.owner.actionStarted) {
                if (this.owner.canFinish && this.owner.canTimeout) {
                    if (this.owner.allActionsDone) {
                        this.owner.frameError = true;
                        this.owner.stopAction(false);
                        if (AppConfig.isSecureMode()) {
                            this.owner.rezion = "-1010";
                        } else {
                            this.owner.rezion = "-1011";
                        }
                        new StringBuilder("onBadContinuityResult(), mRezion = ").append(this.owner.rezion);
                    }
                    return;
                }
                return;
            }
            // This point is reached only with actions pending, pollFinished true and actionStarted
            // false, which is exactly the case FaceCheckListener leaves out.
            GarraDorActivity.onFaceChecked(this.owner);
        }
    }
}

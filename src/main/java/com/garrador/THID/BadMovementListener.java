/*
 * Handles the engine's bad-movement callback: after all actions are done, and with canFinish and
 * canTimeout set, it flags a frame error, stops the action with false, and sets rezion to -1005
 * whether or not secure mode is on.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class BadMovementListener implements FaceEngine.OnBadMovementListener {

    final GarraDorActivity owner;

    BadMovementListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (this.owner.allActionsDone && this.owner.canFinish && this.owner.canTimeout) {
            this.owner.frameError = true;
            this.owner.stopAction(false);
            this.owner.rezion = "-1005";
            new StringBuilder("onBadMovementTypeResult(), mRezion = ").append(this.owner.rezion);
        }
    }
}

/*
 * Forwards the engine's check callback to onFaceChecked only while actions are pending, the owner
 * is not finishing, and either polling is unfinished or an action has started.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class FaceCheckListener implements FaceEngine.OnCheckListener {

    final GarraDorActivity owner;

    FaceCheckListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (!this.owner.allActionsDone && !this.owner.finishing && (!this.owner.pollFinished || this.owner.actionStarted)) {
            GarraDorActivity.onFaceChecked(this.owner);
        }
    }
}

/*
 * On the engine's face-found callback, sets waitingForFace to true before calling onFaceFound, so
 * the flag is already set when that handler runs.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class FaceFoundListener implements FaceEngine.OnFaceFoundListener {

    final GarraDorActivity owner;

    FaceFoundListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        this.owner.waitingForFace = true;
        GarraDorActivity.onFaceFound(this.owner);
    }
}

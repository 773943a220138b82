package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class GarraDorActivity$2 implements FaceEngine.OnFaceFoundListener {

    final GarraDorActivity owner;

    GarraDorActivity$2(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // Set before access$1000 so that handler sees it true; the start listener clears it again.
        this.owner.waitingForFace = true;
        GarraDorActivity.access$1000(this.owner);
    }
}

package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

/**
 * Declares only the owner reference; no callback is overridden here.
 */
final class GarraDorActivity$3 implements FaceEngine.OnUnusedListener {

    final GarraDorActivity owner;

    GarraDorActivity$3(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }
}

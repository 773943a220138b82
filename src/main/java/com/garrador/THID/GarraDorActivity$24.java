package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

/**
 * Declares only the owner reference; no callback is overridden here.
 */
final class GarraDorActivity$24 implements FaceEngine.OnAngleListener {

    final GarraDorActivity owner;

    GarraDorActivity$24(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }
}

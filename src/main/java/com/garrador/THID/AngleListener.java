/*
 * Implements the engine's angle callback interface and only keeps a reference to the owning
 * GarraDorActivity.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class AngleListener implements FaceEngine.OnAngleListener {

    final GarraDorActivity owner;

    AngleListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }
}

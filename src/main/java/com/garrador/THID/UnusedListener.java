/*
 * Implements the engine's OnUnusedListener interface and keeps only a reference to the owning
 * GarraDorActivity.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class UnusedListener implements FaceEngine.OnUnusedListener {

    final GarraDorActivity owner;

    UnusedListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }
}

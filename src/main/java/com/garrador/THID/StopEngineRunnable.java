/*
 * Task that calls FaceEngine.stop(true) when run; run does not read the stored activity reference.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class StopEngineRunnable implements Runnable {

    final GarraDorActivity activity;

    StopEngineRunnable(GarraDorActivity garraDorActivity) {
        this.activity = garraDorActivity;
    }

    @Override
    public final void run() {
        FaceEngine.stop(true);
    }
}

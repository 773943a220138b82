/*
 * Engine frame callback: on every frame it calls mirrorGuide on the owner, first dispatching a
 * 6008 ActionEvent carrying actionOrder whenever timeoutTriggered is already set.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;
import com.garrador.event.ActionEvent;

final class FrameListener implements FaceEngine.OnFrameListener {

    final GarraDorActivity owner;

    FrameListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // Once the timeout has triggered, event 6008 is reported on every frame.
        if (this.owner.timeoutTriggered) {
            this.owner.dispatchEvent(new ActionEvent(6008, 0, this.owner.actionOrder, null, 0));
        }
        this.owner.mirrorGuide();
    }
}

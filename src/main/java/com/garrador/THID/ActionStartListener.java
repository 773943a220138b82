/*
 * Reacts to the engine's start callback by dispatching ActionEvent 6000 with the owner's
 * actionOrder and a count of zero, then clears waitingForFace, which FaceFoundListener sets to
 * true.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;
import com.garrador.event.ActionEvent;

final class ActionStartListener implements FaceEngine.OnStartListener {

    final GarraDorActivity owner;

    ActionStartListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        this.owner.dispatchEvent(new ActionEvent(6000, 0, this.owner.actionOrder, null, 0));
        this.owner.waitingForFace = false;
    }
}

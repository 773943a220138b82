/*
 * Mirrors BadAngleListener for the bad-position callback: once all actions are done and rezion
 * equals -1011, it marks the frame rejected, stops the action, sets code -1003, releases resources
 * and cancels the timers.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;
import com.garrador.utils.ParseUtils;

final class BadPositionListener implements FaceEngine.OnBadPositionListener {

    final GarraDorActivity owner;

    BadPositionListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (this.owner.allActionsDone && ParseUtils.isSameCode(this.owner.rezion, "-1011")) {
            this.owner.frameAccepted = false;
            this.owner.stopAction(false);
            this.owner.frameError = true;
            this.owner.rezion = "-1003";
            this.owner.releaseResources();
            this.owner.cancelTimers();
        }
    }
}

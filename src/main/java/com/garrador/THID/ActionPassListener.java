/*
 * Handles the engine's pass callback for one liveness action by updating shared state on the
 * owning GarraDorActivity. Each accepted pass raises passedCount and cancels the timers. Once
 * passedCount reaches the length of actionOrder, the owner either takes the success path with its
 * captured frames or aborts with code -1007. Otherwise the current action stops, the guide
 * restarts if it was in state 6, and the engine is set to run action 6 next.
 */
package com.garrador.THID;

import com.dravelin.face.engine.FaceEngine;

final class ActionPassListener implements FaceEngine.OnGarraDorPassListener {

    final GarraDorActivity owner;

    ActionPassListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        // Passes are ignored unless canFinish and canTimeout are both set on the owner.
        if (this.owner.canFinish && this.owner.canTimeout) {
            this.owner.actionPassed = true;
            this.owner.frameError = false;
            // passedCount counts passed actions here; with three entries in actionOrder, the
            // third pass finishes.
            this.owner.passedCount = this.owner.passedCount + 1;
            this.owner.cancelTimers();
            new StringBuilder("onGarraDorPass(), nSuccessCnt = ").append(this.owner.actionOrder.length).append("----").append(this.owner.passedCount);
            // All actions passed: finish with the collected pictures, or fail if none were captured
            if (this.owner.actionOrder.length <= this.owner.passedCount) {
                this.owner.actionPassed = false;
                // An empty faceFrames list leaves no picture to report, so the run fails with
                // -1007 instead, and frameError is set only after abortWithFail has run.
                if (this.owner.faceFrames.frames.size() > 0) {
                    GarraDorActivity.enterComprehensiveMode(this.owner);
                    this.owner.tryPicsForSuccess();
                    new StringBuilder("活检通过").append(this.owner.comprehensiveMode);
                    return;
                }
                this.owner.rezion = "-1007";
                this.owner.abortWithFail();
                this.owner.frameError = true;
                return;
            }
            // Not finished yet: the current action stops with true, and a guide in state 6 is
            // moved to state 11 before it restarts.
            this.owner.stopAction(true);
            if (this.owner.guideView.getState() == 6) {
                this.owner.actionPassed = false;
                this.owner.guideView.setState(11);
                this.owner.restartGuide();
            }
            // The engine gets a one-element array, so only action 6 is active next, and
            // currentAction records the value that was sent.
            int[] actions = new int[1];
            actions[0] = 6;
            FaceEngine.setActions(actions);
            this.owner.currentAction = 6;
        }
    }
}

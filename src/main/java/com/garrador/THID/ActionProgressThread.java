/*
 * Background thread that drives the progress of one action while owner.actionRunning is true. Each
 * loop raises stageFrameCount by one, dispatches an ActionEvent 6007 carrying that count, and
 * sleeps actionFrameCount milliseconds when actionThread is set. At a count of 1001 it ends the
 * action, fails with -1006 when firstAction is set and the frame delay is non-zero, and then
 * releases the action thread.
 */
package com.garrador.THID;

import com.garrador.event.ActionEvent;

final class ActionProgressThread extends Thread {

    final GarraDorActivity owner;

    ActionProgressThread(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void run() {
        // Emits a progress tick per step; after 1000 ticks the action has timed out
        while (this.owner.actionRunning) {
            // Once stageFrameCount is above 1000 the loop body does nothing, and the loop runs
            // until actionRunning becomes false.
            if (this.owner.stageFrameCount <= 1000) {
                this.owner.stageFrameCount = this.owner.stageFrameCount + 1;
                this.owner.dispatchEvent(new ActionEvent(6007, 0, this.owner.actionOrder, null, this.owner.stageFrameCount));
                if (this.owner.actionThread != null) {
                    try {
                        Thread.sleep(this.owner.actionFrameCount);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Example: starting from 0, the 1001st tick reaches this point; if
                // actionFrameCount is 0 or firstAction is unset, nothing fails and only the action
                // thread is released.
                if (this.owner.stageFrameCount == 1001) {
                    if (this.owner.actionFrameCount != 0 && this.owner.firstAction) {
                        this.owner.frameAccepted = false;
                        this.owner.rezion = "-1006";
                        new StringBuilder("showProgressbar(), mRezion = ").append(this.owner.rezion);
                        this.owner.abortWithFail();
                        if (this.owner.canRetry) {
                            GarraDorActivity.clearFirstAction(this.owner);
                            this.owner.releaseResources();
                        }
                    }
                    this.owner.releaseActionThread();
                    return;
                }
            }
        }
    }
}

/*
 * Restarts the action sequence: it clears frameTick and sequenceIndex, sets isFaceReady, then
 * plays the animation and shows the action for index 0.
 */
package app.garrador.listeners;

import com.garrador.application.GarraDorActivity;

public class ResetTask implements Runnable {
    public final GarraDorActivity activity;

    public ResetTask(GarraDorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GarraDorActivity a = activity;
        a.frameTick = 0;
        a.sequenceIndex = 0;
        a.isFaceReady = true;
        a.playActionAnim(0);
        a.showAction(a.sequenceIndex);
    }
}

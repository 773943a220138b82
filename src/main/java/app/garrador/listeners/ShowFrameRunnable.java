package app.garrador.listeners;

import com.garrador.application.GarraDorActivity;

public class ShowFrameRunnable implements Runnable {
    public final ActivityNextCallback holder;

    public ShowFrameRunnable(ActivityNextCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        GarraDorActivity act = holder.activity;
        // The animation and the action display both get the same sequenceIndex value.
        act.playActionAnim(act.sequenceIndex);
        act.showAction(act.sequenceIndex);
    }
}

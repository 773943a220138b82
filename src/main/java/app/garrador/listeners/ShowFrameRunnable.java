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
        // The animation and the action display both get the same isFaceReadyForCheck2 value.
        act.playActionAnim(act.isFaceReadyForCheck2);
        act.showAction(act.isFaceReadyForCheck2);
    }
}

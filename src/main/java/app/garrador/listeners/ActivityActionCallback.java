/*
 * Holds the activity for the sound player's action callback, and StartAnimationRunnable reaches
 * that activity through this holder.
 */
package app.garrador.listeners;

import app.audio.SoundPlayer;
import com.garrador.application.GarraDorActivity;

public class ActivityActionCallback implements SoundPlayer.ActionCallback {
    public final GarraDorActivity activity;

    public ActivityActionCallback(GarraDorActivity activity) {
        this.activity = activity;
    }

}

/*
 * Holds the activity for the sound player's fail callback, and ReleaseRunnable reaches the
 * activity through it to call jumpToFail.
 */
package app.garrador.listeners;

import app.audio.SoundPlayer;
import com.garrador.application.GarraDorActivity;

public class ActivityFailCallback implements SoundPlayer.FailCallback {
    public final GarraDorActivity activity;

    public ActivityFailCallback(GarraDorActivity activity) {
        this.activity = activity;
    }

}

package app.garrador.listeners;

import app.audio.SoundPlayer;
import com.garrador.application.GarraDorActivity;

/**
 * Holds the activity as a sound player face-in callback; nothing is overridden here, so it only
 * carries that reference.
 */
public class ActivityFaceInCallback implements SoundPlayer.FaceInCallback {
    public final GarraDorActivity activity;

    public ActivityFaceInCallback(GarraDorActivity activity) {
        this.activity = activity;
    }

}

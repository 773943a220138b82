/*
 * Holds the activity for the sound player's next callback, and HideViewRunnable and
 * ShowFrameRunnable reach the activity through it.
 */
package app.garrador.listeners;

import app.audio.SoundPlayer;
import com.garrador.application.GarraDorActivity;

public class ActivityNextCallback implements SoundPlayer.NextCallback {
    public final GarraDorActivity activity;

    public ActivityNextCallback(GarraDorActivity activity) {
        this.activity = activity;
    }

}

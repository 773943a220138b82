/*
 * Holds the activity for the sound player's pass callback, and HideViewTask reaches the activity
 * through it to hide the success view.
 */
package app.garrador.listeners;

import app.audio.SoundPlayer;
import com.garrador.application.GarraDorActivity;

public class ActivityPassCallback implements SoundPlayer.PassCallback {
    public final GarraDorActivity activity;

    public ActivityPassCallback(GarraDorActivity activity) {
        this.activity = activity;
    }

}

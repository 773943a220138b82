/*
 * Turns the screen's action events into toasts, guide hints and sounds. The soundPool is built on
 * the first playable sound, each sound is loaded again on every play and starts once its load
 * completes, and event 6018 releases the pool so a later play builds a fresh one.
 */
package com.garrador.THID;

import android.media.SoundPool;
import android.widget.Toast;

import com.garrador.config.AppConfig;
import com.garrador.event.ActionEvent;
import com.garrador.event.ActionListener;
import com.garrador.utils.FileUtils;

/**
 * The screen's own listener of its action events: shows the action prompt (6005), lets the
 * guide go on once a face check is done (6009), and plays the sounds (raw htjc_*) of each action
 * (6004) and of the result (6013) while sound is on.
 */
public class GarraDorListener implements ActionListener {
    final GarraDorActivity owner;

    private SoundPool soundPool;
    /**
     * Indexed by action code; only codes 0, 1, 2, 3, 4, 7 and 9 have a sound, and null slots stay
     * silent.
     */
    private static final String[] ACTION_SOUNDS = {"htjc_gaze", "htjc_shake", "htjc_nod", "htjc_left", "htjc_right",
            null, null, "htjc_openmouth", null, "htjc_blink"};

    public GarraDorListener(GarraDorActivity owner) {
        this.owner = owner;
    }

    private void play(String name) {
        // Id 0 means no sound: the name is null, sound is turned off, or getIdentifier finds no
        // raw resource of that name.
        int id = name == null || !AppConfig.isSoundEnabled() ? 0 : FileUtils.getResId("raw", name);
        if (id == 0) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // Status 0 is a successful load; the sample then plays once at full volume
                    // with no loop.
                    if (status == 0) {
                        pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                    }
                }
            });
        }
        soundPool.load(owner, id, 1);
    }

    @Override
    public void onEvent(final ActionEvent event) {
        switch (event.type) {
            case 6004:
                int action = event.order[event.index];
                // Codes past the table's end, 10 and up, play nothing.
                play(action < ACTION_SOUNDS.length ? ACTION_SOUNDS[action] : null);
                break;
            case 6005:
                owner.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(owner, event.text, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 6009:
                if (owner.guideView != null && !owner.allActionsDone) {
                    owner.guideView.showHint(5);
                }
                break;
            case 6013:
                // A null or any other text plays the fail sound, since the literal's equals
                // accepts null.
                play("success".equals(event.text) ? "htjc_pass" : "htjc_fail");
                break;
            case 6018:
                if (soundPool != null) {
                    soundPool.release();
                    soundPool = null;
                }
                break;
            default:
                break;
        }
    }
}

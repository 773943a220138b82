package com.garrador.THID;

import android.widget.Toast;

import com.garrador.event.ActionEvent;
import com.garrador.event.ActionListener;

/**
 * The screen's own listener of its action events: shows the action prompt (6005), keeps the
 * progress of the running action (6006 reset, 6007 tick) and the stage reached (6013), and lets
 * the guide go on once a face check is done (6009).
 */
public class GarraDorListener implements ActionListener {
    final GarraDorActivity owner;
    public volatile int progress;
    public volatile String hintText;
    public volatile String stage;

    public GarraDorListener(GarraDorActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(final ActionEvent event) {
        switch (event.type) {
            case 6005:
                hintText = event.text;
                owner.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(owner, event.text, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 6006:
                progress = 0;
                break;
            case 6007:
                progress = event.value;
                break;
            case 6009:
                if (owner.guideView != null && !owner.allActionsDone) {
                    owner.guideView.showHint(5);
                }
                break;
            case 6013:
                stage = event.text;
                break;
            default:
                break;
        }
    }
}

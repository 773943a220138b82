package listener;

import android.view.View;

import com.dravelin.voice.CapVoiceActivity;

public class BackClickListener implements View.OnClickListener {
    public CapVoiceActivity activity;

    public BackClickListener(CapVoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CapVoiceActivity.cancelAndFinish(activity);
    }
}

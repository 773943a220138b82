/*
 * Click listener that passes the activity it holds to CapVoiceActivity.cancelAndFinish whenever
 * its view is tapped.
 */
package listener;

import android.view.View;

import com.dravelin.voice.CapVoiceActivity;

public class CancelClickListener implements View.OnClickListener {
    public CapVoiceActivity activity;

    public CancelClickListener(CapVoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CapVoiceActivity.cancelAndFinish(activity);
    }
}

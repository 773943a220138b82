/*
 * Advances the activity's elapsedTicks toward 1001 and updates the round progress bar on each
 * tick. While an action thread exists it sleeps actionTimeSeconds milliseconds between ticks. It
 * returns at once when isThreadRunning is false. After the loop, if actionTimeSeconds is nonzero
 * and isFirstAction is true, it sets result code -1006 and calls jumpToFail; then it calls
 * stopActionThread.
 */
package app.garrador.listeners;

import com.garrador.application.GarraDorActivity;
import com.garrador.view.RoundProgressBarView;

import util.Logger;

public class ProgressThread extends Thread {
    public final GarraDorActivity activity;

    public ProgressThread(GarraDorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GarraDorActivity a = activity;
        while (true) {
            if (!a.isThreadRunning) {
                return;
            }
            if (a.elapsedTicks > 1000) {
                continue;
            }
            a.elapsedTicks++;
            RoundProgressBarView progressBar = a.progressBar;
            if (progressBar != null) {
                progressBar.setProgress(a.elapsedTicks);
            }
            if (a.actionThread != null) {
                try {
                    sleep(a.actionTimeSeconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Ticks run from 1 to 1001, so with a sleep of 10 the full run takes about 10 seconds
            // before breaking here.
            if (a.elapsedTicks == 1001) {
                break;
            }
        }
        if (a.actionTimeSeconds != 0 && a.isFirstAction) {
            a.resultCode = "-1006";
            Logger.log(a.TAG, "showProgressbar(), mRezion = " + activity.resultCode, 'i');

            a.jumpToFail();
            a.isFinished = true;
        }
        activity.stopActionThread();
    }
}

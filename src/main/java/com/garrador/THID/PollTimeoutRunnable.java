/*
 * Runs on the UI handler after each poll tick and acts only once PollTimer's timeoutSeconds has
 * reached zero. It picks the fail pictures and builds a result Bundle holding the time since
 * startTime, the optional best picture, a false check_pass, the action name and code -1001. It
 * then either opens FailActivity or sets the result for the caller, and ends by stopping the poll
 * timer and finishing the owning activity.
 */
package com.garrador.THID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

final class PollTimeoutRunnable implements Runnable {

    final PollTimerTask task;

    PollTimeoutRunnable(PollTimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.pollTimer.timeoutSeconds == 0) {
            Intent intent;
            this.task.pollTimer.owner.tryPicsForFail();
            Bundle bundle = new Bundle();
            // Elapsed milliseconds: for example, a startTime 12000 ms before now gives a
            // timeConsuming of 12000.
            bundle.putLong("timeConsuming", new Date(System.currentTimeMillis()).getTime() - this.task.pollTimer.owner.startTime);
            // pic_result is left out when no best picture was captured, so readers of the bundle
            // must treat it as optional.
            if (this.task.pollTimer.owner.bestPicBytes != null) {
                bundle.putByteArray("pic_result", this.task.pollTimer.owner.bestPicBytes);
            }
            bundle.putBoolean("check_pass", false);
            bundle.putString("mMove", this.task.pollTimer.owner.actionName);
            // The timeout always reports -1001, while the log lines print rezion, which may
            // differ.
            bundle.putString("mRezion", "-1001");
            ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
            // Open the fail screen if present, otherwise hand the result back to the caller
            try {
                // FailActivity is looked up by name at run time; a ClassNotFoundException selects
                // the setResult branch with RESULT_OK, even though check_pass is false.
                Class loadClass = classLoader.loadClass("com.garrador.THID.FailActivity");
                intent = new Intent(this.task.pollTimer.owner, loadClass);
                intent.putExtra("result", bundle);
                this.task.pollTimer.owner.startActivity(intent);
                new StringBuilder("toFail() mRezion = ").append(this.task.pollTimer.owner.rezion);
            } catch (ClassNotFoundException e) {
                Intent intent2 = new Intent();
                intent2.putExtra("result", bundle);
                this.task.pollTimer.owner.setResult(Activity.RESULT_OK, intent2);
                new StringBuilder("toFail()_RESULT_OK mRezion = ").append(this.task.pollTimer.owner.rezion);
            }
            // Both branches end here, with the poll timer stopped and the activity finished.
            this.task.pollTimer.stop();
            this.task.pollTimer.owner.finish();
        }
    }
}

/*
 * Hides the progress indicator, sets the primary result to NOPREPASS and hands the activity to
 * MainActivity.handlePrimaryResult, in that order.
 */
package app.verify;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.model.VerifyResultCode;

public class ResetStateTask implements Runnable {

	public final MainActivity activity;

	public ResetStateTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final MainActivity a = activity;
		a.hideProgress();
		a.verifyState.primaryResult = VerifyResultCode.NOPREPASS;
		MainActivity.handlePrimaryResult(a);
	}

}

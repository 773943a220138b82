/*
 * Handles the JSON reply of a verification request, mapping resultCode onto the activity's primary
 * result and passing it to MainActivity.handlePrimaryResult. A null reply hides the progress
 * indicator and reports a network error at once.
 */
package app.verify;

import android.widget.Toast;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.verify.VerifyService;

import org.json.JSONException;
import org.json.JSONObject;

   public class DelayedJsonCallback implements VerifyService.JsonCallback {

	public final MainActivity activity;
	public DelayedJsonCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onJson(final JSONObject json) {
		if(json==null){
			activity.hideProgress();
			activity.showMessage(activity, activity.getString(R.string.net_connect_error));
		}else{
			// The result is handled after a one second delay
			activity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final MainActivity a = activity;
					a.hideProgress();
					try {
						// A missing or non-integer resultCode throws JSONException and is treated
						// as NOPASS below.
						int resultCode = json.getInt("resultCode");
						// Code 500 only reports a server error; primaryResult keeps its value and
						// handlePrimaryResult is not called, as with unknown codes in the last
						// branch.
						if (resultCode == 500) {
							a.showMessage(a, a.getString(R.string.net_server_connect_error));
							return;
						}
						if (resultCode == 0) {
							a.verifyState.primaryResult = VerifyResultCode.PASS;
						} else if (resultCode == -1) {
							a.verifyState.primaryResult = VerifyResultCode.NODATA2;
						} else if (resultCode == -2 || resultCode == -3
								|| resultCode == -9) {
							a.verifyState.primaryResult = VerifyResultCode.NOPASS;
						} else {
							Toast.makeText(activity, "unknown error: " + resultCode,
									Toast.LENGTH_SHORT).show();
							return;
						}
						MainActivity.handlePrimaryResult(a);
					} catch (JSONException e) {
						e.printStackTrace();
						a.verifyState.primaryResult = VerifyResultCode.NOPASS;
						MainActivity.handlePrimaryResult(a);
					}
				}
			}, 1000);
		}
	}
	
}

/*
 * Handles the reply to the initial notas query: it closes the progress dialog, reports errors, and
 * on resultCode 1 acts on queryCode. One queryCode shows a confirmation dialog whose button hands
 * replyMessage to ConfirmClickListener; another stores the reply and starts a capture flow chosen
 * from the biometric data it offers; any other shows the reply's content. Unless the reply is
 * null, the notas is then saved to shared preferences.
 */
package app.verify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravelin.feacapan.BioDataTypes;
import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.verify.VerifyService;
import com.dravelin.verify.dom.QueryMsgResult;
import com.dravelin.verify.dom.ResultCode;

public class ProgressQueryCallback implements VerifyService.QueryCallback {
	public final MainActivity activity;
	public final Dialog progressDialog;
	public final String notas;
	public ProgressQueryCallback(MainActivity activity, Dialog progressDialog, String notas) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.notas = notas;
	}
	@Override
	public void onResult(QueryMsgResult result) {
		progressDialog.dismiss();
		// Returning here skips the preferences write at the end.
		if (result == null) {
			activity.showMessage(activity, activity.getString(R.string.net_connect_error));
			return;
		}else{
			if (result.resultCode == 500) {
				activity.showMessage(activity, activity.getString(R.string.net_server_connect_error));
			} else if (result.resultCode == 1) {
				// queryCode 3 asks the user to confirm; its button sends replyMessage through
				// ConfirmClickListener.
				if (result.queryCode == ResultCode.QUERY_VERIFY_PASSED.code) {
					TextView textView = new TextView(activity);
					textView.setPadding(20, 60, 20, 30);
					textView.setGravity(Gravity.CENTER);
					textView.setTextSize(12.0F);
					textView.setTextColor(Color.BLACK);
					LinearLayout layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.addView(textView);
					textView.setText(result.content);
					AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setView(layout)
							.setPositiveButton(result.confirmText, new ConfirmClickListener(activity, result.replyMessage))
							.setCancelable(false).show();
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
					// With no transformation method the label shows exactly as confirmText reads,
					// not in capitals.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTransformationMethod(null);
				} else if (result.queryCode == ResultCode.QUERY_SUCCESS.code) {
					// Choose the capture flow from the biometric data that is available
					BioDataTypes types;
					// Example: face present, no voice, and fingerprintCount 2 with
					// minFingerprintCount 2 fails the first two tests and lands on NO_VOICE.
					if (result.hasFace && result.hasVoice && result.fingerprintCount >= activity.minFingerprintCount) {
						types = BioDataTypes.FACE_VOICE_FP;
					} else if (result.hasFace && result.hasVoice) {
						types = BioDataTypes.NO_FP;
					} else if (result.hasFace && result.fingerprintCount >= activity.minFingerprintCount) {
						types = BioDataTypes.NO_VOICE;
					} else if (result.hasVoice && result.fingerprintCount >= activity.minFingerprintCount) {
						types = BioDataTypes.NO_FACE;
					} else {
						types = BioDataTypes.NO_FACE_VOICE_FP;
					}
					activity.bioDataTypes = types;
					activity.extraInfo = result;
					String resultNotas = result.notas;
					(activity.verifyState = new VerifyState()).notas = resultNotas;
					int ordinal = types.ordinal();
					// Ordinals 0 to 2 start the normal capture and 3 the fallback; any other
					// ordinal starts neither.
					if (ordinal == 0 || ordinal == 1 || ordinal == 2) {
						activity.startCapture();
					} else if (ordinal == 3) {
						activity.startFallbackCapture();
					}
				} else {
					activity.showMessage(activity, result.content);
				}
			} else {
				activity.showMessage(activity, result.errorMessage);
			}
		}
		// commit writes synchronously, so FeaNotas holds the constructor's notas once this
		// returns.
		SharedPreferences settings = activity.getApplicationContext()
				.getSharedPreferences("FeaCapInfo", 0);           
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("FeaNotas", notas);      
		editor.commit();
	}
}

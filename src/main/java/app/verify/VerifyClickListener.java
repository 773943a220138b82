/*
 * Starts the notas query when the view is clicked, or offers a permission request when the
 * activity lacks permission. An empty field is ignored; otherwise the whitespace-stripped notas
 * goes out as a QueryTask on VerifyService.executor while a non-cancelable progress dialog waits
 * for ProgressQueryCallback to dismiss it.
 */
package app.verify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.verify.QueryMsgHandler;
import com.dravelin.verify.QueryTask;
import com.dravelin.verify.VerifyService;

public class VerifyClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public VerifyClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		
		// Text of only spaces is not empty here, so it passes and is sent as an empty string.
		if(TextUtils.isEmpty(activity.notasInput.getText())){
		}else if(activity.permissionGranted){
			String notas = activity.notasInput.getText().toString().replaceAll("\\s+","");
			Dialog progressDialog = new Dialog(activity, R.style.dialog);
			View progressView = LayoutInflater.from(activity).inflate(R.layout.progress_dialog, null);
			// The progress dialog shows no prompt text.
			progressView.findViewById(R.id.text_prompt).setVisibility(View.GONE);
			progressDialog.setContentView(progressView);
			progressDialog.setCancelable(false);
			progressDialog.show();
			VerifyService.QueryCallback queryCallback = new ProgressQueryCallback(activity, progressDialog, notas);
			// A Handler built without a Looper binds to the calling thread's looper, here the UI
			// thread, so the callback runs there.
			Handler handler = new Handler(new QueryMsgHandler(queryCallback));
			VerifyService.executor.submit(new QueryTask(handler, notas));
		}else{
			TextView textView = new TextView(activity);
			textView.setText(activity.getString(R.string.not_available)+"\n"+activity.getString(R.string.requestPermission));
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(20, 20, 20, 20);
			// Grant goes to PermissionGrantListener, and cancel only closes the dialog.
			AlertDialog dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT).setView(textView)
					.setPositiveButton(R.string.permission_grant, new PermissionGrantListener(activity))
					.setNegativeButton(R.string.permission_cancle, new DismissListener(activity)).setCancelable(false).show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTransformationMethod(null);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTransformationMethod(null);
		}
	}
}

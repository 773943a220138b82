package app.verify;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.verify.QueryMsgHandler;
import com.dravelin.verify.RefreshTask;
import com.dravelin.verify.VerifyService;

/**
 * Sends the reply message from the prompt dialog for the entered notas.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
	  
	public final MainActivity activity;
	public final String message;
		
		public ConfirmClickListener(MainActivity activity, String message){
			this.activity = activity;
			this.message = message;
		}
		
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				final MainActivity a = activity;
				a.showProgress();
				// Whitespace is stripped, the same as for the initial query.
				// The typed notas is entity-escaped inside the request document.
				String notas = TextUtils.htmlEncode(a.notasInput.getText().toString().replaceAll("\\s+", ""));
				String xml = "<requestobject><requesttype>1</requesttype><requestentity><notas>"
						+ notas + "</notas><message>" + message
						+ "</message></requestentity></requestobject>";
				// The request document is sent entity-escaped: ampersands first, then angle brackets
				xml = xml.replaceAll("&", "&amp;");
				xml = xml.replaceAll(">", "&gt;");
				xml = xml.replaceAll("<", "&lt;");
				// The Handler binds to the clicking thread's looper, so QueryResultHandler gets
				// the answer there rather than on the executor.
				Handler handler = new Handler(new QueryMsgHandler(new QueryResultHandler(a)));
				VerifyService.executor.submit(new RefreshTask(handler, xml));
			}
	
}

/*
 * Sets the activity's final result from a JSON reply's resultCode and shows it: 0 passes, -1 means
 * NODATA2, and -2, -3 and -9 fail. Any other code, 500 included, changes and shows nothing; a null
 * reply shows a network error.
 */
package app.verify;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.verify.VerifyService;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyJsonCallback implements VerifyService.JsonCallback {
	
	public final MainActivity activity;
	
	public VerifyJsonCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onJson(JSONObject json) {
		
		if(json==null){
			activity.showMessage(activity, activity.getString(R.string.net_connect_error));
		}else{
			try {
				
				// A missing or non-integer resultCode counts as NOPASS.
				int resultCode = json.getInt("resultCode");
				switch (resultCode) {
				case 0:
					activity.verifyState.finalResult = VerifyResultCode.PASS;
					activity.showFinalResult();
					break;
				case -1:
					activity.verifyState.finalResult = VerifyResultCode.NODATA2; 
					activity.showFinalResult();
					break;
				case -2:
				case -3:
				case -9:
					activity.verifyState.finalResult = VerifyResultCode.NOPASS;
					activity.showFinalResult();
					break;

				default:
					break;
				}
				
		    } catch (JSONException e) {
		    	activity.verifyState.finalResult = VerifyResultCode.NOPASS;
		    	activity.showFinalResult();
		    }
		}
	}
	
}

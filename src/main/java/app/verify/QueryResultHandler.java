/*
 * Turns the reply to the request sent by ConfirmClickListener into a VerifyRet and opens
 * PenResultActivity with it for a result under MainActivity.REQUEST_RESULT. Null and 500 replies
 * only show an error message.
 */
package app.verify;

import android.content.Intent;

import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.PenResultActivity;
import com.dravelin.feacapan.R;
import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.feacapan.model.VerifyRet;
import com.dravelin.verify.VerifyService;
import com.dravelin.verify.dom.QueryMsgResult;

/**
 * 查询业务状态回调执行逻辑
 * 
 */
public class QueryResultHandler implements VerifyService.QueryCallback {

	public final MainActivity activity;
	public QueryResultHandler(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onResult(QueryMsgResult result) {
		if (result == null) {
			activity.showMessage(activity, activity.getString(R.string.net_connect_error));
			return;
		}
		if (result.resultCode == 500) {
			activity.showMessage(activity, activity.getString(R.string.net_server_connect_error));
			return;
		}
		VerifyRet authRet = new VerifyRet();
		// notas comes from the input field, stripped of whitespace as in the request, not from the
		// reply.
		authRet.notas = activity.notasInput.getText().toString().replaceAll("\\s+", "");
		authRet.reminder = result.detail;
		authRet.errorMessage = result.errorMessage;
		// Here resultCode 1 means PASS and -9 VERFORBID; every other code, 0 included, becomes
		// NOPASS.
		authRet.verifyCode = result.resultCode == 1 ? VerifyResultCode.PASS
				: (result.resultCode == -9 ? VerifyResultCode.VERFORBID : VerifyResultCode.NOPASS);
		authRet.authDate = result.createTime;
		// Only the first sub-text entry is used; with none, these fields are not assigned.
		if (result.subTextInfos != null && result.subTextInfos.size() > 0) {
			QueryMsgResult.SubTextInfo stInfo = result.subTextInfos.get(0);
			authRet.retirementName = stInfo.pensionName;
			authRet.beneficiaryName = stInfo.receiverName;
			authRet.beneficiaryIdcard = stInfo.idNumber;
			authRet.beneficiaryBirth = stInfo.birthDate;
			authRet.beneficiaryGender = stInfo.gender;
			authRet.refs = stInfo.noCrossDef;
		}
		Intent toResultActivity = new Intent(activity,
				PenResultActivity.class);
		toResultActivity.putExtra("authRet", authRet);
		activity.startActivityForResult(toResultActivity,
				MainActivity.REQUEST_RESULT);
	}
}

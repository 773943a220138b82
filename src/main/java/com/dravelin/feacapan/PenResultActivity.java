/*
 * Shows the outcome of an identity check from a VerifyRet passed in the "authRet" extra. It copies
 * each non-null text field into its view, then picks reminder colour, icon and text by whether
 * verifyCode is PASS. It also shows the app version and the auth date, reformatted when it parses.
 * Both back controls close the screen with the same result code. When the extra is absent, every
 * view keeps the text the layout gives it.
 */
package com.dravelin.feacapan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.feacapan.model.VerifyRet;

import utils.DateFormats;
import utils.VersionUtils;

import java.text.ParseException;
import java.util.Date;

public class PenResultActivity extends Activity {
	
	public ImageView backButton;
	public TextView backText;
	
	public ImageView verifyIcon;
	public TextView reminderView;
	public TextView notasView;
	public TextView retirementNameView;
	public TextView beneficiaryNameView;
	public TextView beneficiaryGenderView;
	public TextView beneficiaryIdcardView;
	public TextView beneficiaryBirthView;
	public TextView refsView;
	public TextView appVersionView;
	public TextView authDateView;

	/**
	 * Both back controls pass this to setResult, and it is the only result code this activity
	 * sets.
	 */
	public static final int resultCode = RESULT_CANCELED;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.auth_result_activity);
		
		Intent intent = getIntent();
		// Null when the caller put no "authRet" extra; the whole fill-in block below is then
		// skipped.
		VerifyRet ret = (VerifyRet) intent.getSerializableExtra("authRet");
		
		backButton = (ImageView) findViewById(R.id.result_iv_back);
		backText = (TextView) findViewById(R.id.result_tv_back);
		
		verifyIcon = (ImageView) findViewById(R.id.iv_verify_ret);
		reminderView = (TextView) findViewById(R.id.friendly_reminder);
		notasView = (TextView) findViewById(R.id.result_notas);
		
		retirementNameView = (TextView) findViewById(R.id.result_retirement_name);
		beneficiaryNameView = (TextView) findViewById(R.id.result_Beneficiary_name);
		beneficiaryIdcardView = (TextView) findViewById(R.id.result_Beneficiary_idcard);
		beneficiaryBirthView = (TextView) findViewById(R.id.result_Beneficiary_birth);
		beneficiaryGenderView = (TextView) findViewById(R.id.result_Beneficiary_gender);
		refsView = (TextView) findViewById(R.id.result_refs);
		appVersionView = (TextView) findViewById(R.id.app_version);
		authDateView = (TextView) findViewById(R.id.auth_date);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            setResult(resultCode);
				finish();
			}
		});
		
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            setResult(resultCode);
				finish();
			}
		});
		
		if (ret != null) {
			// Each field is copied only when non-null, so a missing value leaves that view's
			// layout text in place.
			if(ret.notas != null) notasView.setText(ret.notas);
			if(ret.retirementName != null) retirementNameView.setText(ret.retirementName);
			if(ret.beneficiaryName != null) beneficiaryNameView.setText(ret.beneficiaryName);
			if(ret.beneficiaryGender != null) beneficiaryGenderView.setText(ret.beneficiaryGender);
			if(ret.beneficiaryBirth != null) beneficiaryBirthView.setText(ret.beneficiaryBirth);
			if(ret.beneficiaryIdcard != null) beneficiaryIdcardView.setText(ret.beneficiaryIdcard);
			if(ret.refs != null) refsView.setText(ret.refs);
			String fd = ret.reminder;

			// Only PASS takes the blue success branch; every other code, such as NOPASS or
			// VERFORBID, shows red with the danger icon.
			if (ret.verifyCode == VerifyResultCode.PASS) {

				reminderView.setTextColor(Color.BLUE);
				reminderView.setText(fd);
				verifyIcon.setImageDrawable(getResources().getDrawable(R.mipmap.sucess_icon));

			} else {
				
				reminderView.setTextColor(Color.RED);
				verifyIcon.setImageDrawable(getResources().getDrawable(R.mipmap.danger_icon));

				// On failure a missing reminder falls back to errorMessage; the PASS branch
				// applies no such fallback.
				if(fd==null){
					fd = ret.errorMessage;
				}

				reminderView.setText(fd);
				
			}

			// Filled only inside the non-null branch, so the version shows only when a result was
			// passed.
			appVersionView.setText("Versi " + VersionUtils.getVersionName(this));
			String date = ret.authDate;
			String newDate = null;

			// With no authDate the date view is left untouched.
			if(date != null){
				// Reformat the date for display; fall back to the raw value if it can't be parsed
				try {
					// parse throws ParseException when the text doesn't match inputFormat, which
					// leaves newDate null and selects the raw-value branch below.
					Date parsed = DateFormats.inputFormat.parse(date);
					newDate = DateFormats.outputFormat.format(parsed);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(newDate != null){
					authDateView.setText(newDate);
				}else{
					authDateView.setText(ret.authDate);
				}
			}
		}
	}

	public void onPause() {
		super.onPause();
	}
}

/*
 * Start screen of the verification flow. startCapture runs the face capture, onActivityResult
 * turns each returned sample into a request through submit, and handlePrimaryResult decides
 * whether a second capture follows. showFinalResult sends the confirmation with a code for each
 * modality, and returning from the result screen resets verifyState and the input. onCreate builds
 * the shared VerifyClient and its HTTP client, requests permissions and starts a device query that
 * may replace the server address. extraInfo must be set before submit or showFinalResult run,
 * because both read its fields without a null check.
 */
package com.dravelin.feacapan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravelin.fpcam.inds.capfplib.CapFpActivity;
import com.dravelin.verify.DeviceQueryHandler;
import com.dravelin.verify.HostMatchVerifier;
import com.dravelin.verify.QueryMsgHandler;
import com.dravelin.verify.QueryVerifyTask;
import com.dravelin.verify.SoapQueryTask;
import com.dravelin.verify.VerifyClient;
import com.dravelin.verify.VerifyService;
import com.dravelin.verify.dom.DataFmat;
import com.dravelin.verify.dom.DataType;
import com.dravelin.verify.dom.QueryMsgResult;
import com.dravelin.verify.dom.VerifyType;
import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.voice.CapVoiceActivity;
import com.garrador.application.GarraDorActivity;

import java.util.ArrayList;

import app.support.VerifyResultHandler;
import app.verify.DelayedJsonCallback;
import app.verify.DismissListener;
import app.verify.HintClearListener;
import app.verify.InputWatcher;
import app.verify.QueryResultHandler;
import app.verify.ResetStateTask;
import app.verify.VerifyClickListener;
import app.verify.VerifyJsonCallback;
import app.verify.VerifyState;
import model.ClientInfo;
import model.DataContent;
import model.VerifyRequest;
import okhttp3.OkHttpClient;

/**
 * 启动页：输入 notas 查询业务状态，按登记的生物特征依次采集并认证，确认后显示结果页。
 */
public class MainActivity extends Activity {

	/**
	 * Request codes for startActivityForResult. onActivityResult routes on them, and
	 * REQUEST_RESULT marks the return from the result screen.
	 */
	public static final int REQUEST_FACE = 1;
	public static final int REQUEST_VOICE = 2;
	public static final int REQUEST_FP = 3;
	public static final int REQUEST_RESULT = 4;

	public EditText notasInput;
	public boolean permissionGranted;
	/**
	 * A primaryResult of NODO is read as no first result yet. That choice picks the callback type
	 * in onActivityResult and the capture in startFallbackCapture.
	 */
	public VerifyState verifyState = new VerifyState();
	public BioDataTypes bioDataTypes;
	/** the status query's answer: personId, authTransId for verify and verifyConfirm */
	public QueryMsgResult extraInfo;
	public int minFingerprintCount;
	/**
	 * Main-looper handler, used so ResetStateTask runs later on the UI thread instead of inline.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		notasInput = (EditText) findViewById(R.id.notas_input);
		Button queryButton = (Button) findViewById(R.id.query_button);
		notasInput.addTextChangedListener(new InputWatcher(this, queryButton));
		notasInput.setOnClickListener(new HintClearListener(this));
		queryButton.setOnClickListener(new VerifyClickListener(this));
		// setOnClickListener makes it clickable; InputWatcher enables it from 11 characters
		queryButton.setClickable(false);
		// Restores the last saved notas from the FeaCapInfo preferences, or empty text when none
		// is stored.
		notasInput.setText(getSharedPreferences("FeaCapInfo", 0).getString("FeaNotas", ""));
		// Math.max turns a configured 0 or a negative value into 1.
		minFingerprintCount = Math.max(1, getResources().getInteger(R.integer.min_fingerprint_count));

		// 认证客户端：服务器地址来自设置，证书校验只对 https 地址生效
		VerifyService.appContext = getApplicationContext();
		VerifyClient client = new VerifyClient(getApplicationContext());
		client.serverUrl = getString(R.string.server_url);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		try {
			// An exception here is only printed. The client is still built from whatever the
			// builder holds at that point.
			builder.sslSocketFactory(client.createSslSocketFactory(), client.new PinnedTrustManager())
					.hostnameVerifier(new HostMatchVerifier(client, client.serverUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The built client and the VerifyClient are stored in statics, so later VerifyService
		// calls use them.
		VerifyClient.httpClient = builder.build();
		VerifyService.client = client;

		// Both camera and audio must be granted. Otherwise the two are requested together with
		// code 1.
		permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
		}

		// 终端设备查询：取得终端的访问地址
		VerifyService.executor.submit(new SoapQueryTask(new Handler(new DeviceQueryHandler(new VerifyResultHandler(this)))));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as on a cancelled request, starts false. So permissionGranted
		// ends true only when there is at least one entry and every entry is PERMISSION_GRANTED.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		permissionGranted = granted;
	}

	public void showProgress() {
		// The dialog is created once and reused. It cannot be cancelled, so it stays until
		// hideProgress dismisses it.
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.dialog);
			progressDialog.setContentView(R.layout.progress_dialog);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Hides any progress dialog first, then shows a message that cannot be cancelled and whose OK
	 * button goes to DismissListener.
	 */
	public void showMessage(Context context, String message) {
		hideProgress();
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setMessage(message)
				.setPositiveButton(R.string.ok, new DismissListener(this)).setCancelable(false).show();
	}

	/** 人脸活体采集 */
	public void startCapture() {
		startActivityForResult(new Intent(this, GarraDorActivity.class), REQUEST_FACE);
	}

	/** 第二种采集：登记了声音时采声音（无人脸时声音是第一种，之后采指纹），否则采指纹 */
	public void startFallbackCapture() {
		// Example: NO_FACE with primaryResult still NODO means voice is the first capture, so
		// voice runs. NO_FACE after a first result goes to fingerprint, as does any value not
		// listed, null included.
		if (bioDataTypes == BioDataTypes.FACE_VOICE_FP || bioDataTypes == BioDataTypes.NO_FP
				|| (bioDataTypes == BioDataTypes.NO_FACE && verifyState.primaryResult == VerifyResultCode.NODO)) {
			startActivityForResult(new Intent(this, CapVoiceActivity.class), REQUEST_VOICE);
		} else {
			startActivityForResult(new Intent(this, CapFpActivity.class), REQUEST_FP);
		}
	}

	/**
	 * Called after the first capture's result. PASS ends the flow; a registered second modality
	 * starts the fallback capture. With a null bioDataTypes or NO_FACE_VOICE_FP, the first result
	 * becomes the final one.
	 */
	public static void handlePrimaryResult(MainActivity a) {
		if (a.verifyState.primaryResult == VerifyResultCode.PASS) {
			a.verifyState.finalResult = VerifyResultCode.PASS;
			a.showFinalResult();
		} else if (a.bioDataTypes != null && a.bioDataTypes != BioDataTypes.NO_FACE_VOICE_FP) {
			a.startFallbackCapture();
		} else {
			a.verifyState.finalResult = a.verifyState.primaryResult;
			a.showFinalResult();
		}
	}

	/** 提交认证结果确认，确认的回执打开结果页 */
	public void showFinalResult() {
		hideProgress();
		VerifyResultCode primary = verifyState.primaryResult;
		// the second capture ran only when the first did not pass
		VerifyResultCode second = primary == VerifyResultCode.PASS ? VerifyResultCode.NODO : verifyState.finalResult;
		boolean faceFirst = bioDataTypes != BioDataTypes.NO_FACE;
		boolean voiceSecond = bioDataTypes == BioDataTypes.FACE_VOICE_FP || bioDataTypes == BioDataTypes.NO_FP;
		// Example: FACE_VOICE_FP with primary NOPASS and finalResult PASS gives face 5, voice 4
		// and finger 1 (NODO). NO_FACE with primary PASS gives face 1, voice 4 and finger 1.
		int face = faceFirst ? primary.code : VerifyResultCode.NODO.code;
		int voice = faceFirst ? (voiceSecond ? second.code : VerifyResultCode.NODO.code) : primary.code;
		int finger = voiceSecond ? VerifyResultCode.NODO.code : second.code;
		// QueryMsgHandler passes the confirmation answer to QueryResultHandler, which works with
		// this activity.
		Handler h = new Handler(new QueryMsgHandler(new QueryResultHandler(this)));
		VerifyService.executor.submit(new QueryVerifyTask(h, verifyState.notas, face, voice, finger,
				verifyState.finalResult.code, extraInfo.personId, extraInfo.authTransId));
	}

	/** 把一次采集的样本提交认证 */
	public void submit(VerifyType type, DataType dataType, DataFmat format, byte[] data, VerifyService.JsonCallback callback) {
		VerifyRequest request = new VerifyRequest();
		// type is set only when a new ClientInfo reports a non-null ipAddress; otherwise it stays
		// null.
		request.type = new ClientInfo(this, VerifyService.token).ipAddress == null ? null : type;
		request.sessionId = "0";
		// probeId and authTransId come from the status answer, and galleryId comes from the notas
		// held in verifyState.
		request.probeId = extraInfo.personId;
		request.authTransId = extraInfo.authTransId;
		request.galleryId = verifyState.notas;
		request.dataContents = new ArrayList<DataContent>();
		// The sample goes in as a single DataContent with index 0.
		request.dataContents.add(new DataContent(dataType, format, 0, data));
		// The dialog shown here stays up until hideProgress runs, for example through showMessage
		// or showFinalResult.
		showProgress();
		VerifyService.submitQuery(request, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before the data bundle is read, since the return from the result screen carries
		// no sample.
		if (requestCode == REQUEST_RESULT) {
			// 从结果页返回：回到初始状态
			hideProgress();
			// A fresh state keeps no result from the finished run.
			verifyState = new VerifyState();
			notasInput.setText("");
			return;
		}
		// A missing intent or a missing result bundle leaves result null.
		Bundle result = data == null ? null : data.getBundleExtra("result");
		// NODO here means this sample is the first capture and gets a DelayedJsonCallback; a later
		// sample gets a VerifyJsonCallback.
		boolean first = verifyState.primaryResult == VerifyResultCode.NODO;
		VerifyService.JsonCallback callback = first ? new DelayedJsonCallback(this) : new VerifyJsonCallback(this);
		byte[] sample = null;
		if (requestCode == REQUEST_FACE) {
			// A face capture with no result bundle returns without posting or submitting anything.
			if (result == null) {
				return;
			}
			sample = result.getByteArray("pic_result");
			// Needs both check_pass and a picture. Otherwise ResetStateTask is posted to the main
			// looper.
			if (result.getBoolean("check_pass") && sample != null) {
				submit(VerifyType.VERIFY_TYPE_FACE, DataType.DATA_TYPE_FACE, DataFmat.DATA_FMAT_JPG, sample, callback);
			} else {
				handler.post(new ResetStateTask(this));
			}
		} else if (requestCode == REQUEST_VOICE || requestCode == REQUEST_FP) {
			// Voice is read from its file only when isPass is set. A fingerprint needs RESULT_OK
			// and an fpname extra, which is resolved among the app's private files.
			if (requestCode == REQUEST_VOICE && result != null && result.getBoolean("isPass")) {
				sample = CapVoiceActivity.readFile(result.getString("voicePath"));
			} else if (requestCode == REQUEST_FP && resultCode == RESULT_OK && data.getStringExtra("fpname") != null) {
				sample = CapVoiceActivity.readFile(getFileStreamPath(data.getStringExtra("fpname")).getPath());
			}
			// Voice samples are sent as WAV; fingerprint images are sent as JPG with the flat
			// type.
			if (sample != null && requestCode == REQUEST_VOICE) {
				submit(VerifyType.VERIFY_TYPE_VOICE, DataType.DATA_TYPE_VOICE, DataFmat.DATA_FMAT_WAV, sample, callback);
			} else if (sample != null) {
				submit(VerifyType.VERIFY_TYPE_FLAT, DataType.DATA_TYPE_FLAT, DataFmat.DATA_FMAT_JPG, sample, callback);
			} else if (result != null && first) {
				// a failed voice check counts like a failed liveness
				handler.post(new ResetStateTask(this));
			} else if (result != null) {
				// A later capture that yields no sample but does return a bundle ends the flow as
				// NOPASS. With no bundle, nothing happens.
				verifyState.finalResult = VerifyResultCode.NOPASS;
				showFinalResult();
			}
		}
	}
}

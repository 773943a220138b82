/*
 * Runs a voice liveness capture. It shows twelve random digits and records from the microphone
 * while the button is held, then reports whether the recording passed. Pressing the button loads a
 * keyword-spotting model with the digits as the keyword and starts a VoiceRecorder; the handler
 * sets keywordHeard when the spotter reports a hit. When the recorder hands back a file path,
 * onResult requires that flag and then runs a voice-activity check on the file's bytes. The
 * outcome goes back to the caller as a bundle under "result", with RESULT_OK for both pass and
 * fail and RESULT_CANCELED only for cancel or back.
 */
package com.dravelin.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravelin.feacapan.R;
import com.iva.RealtimeKws;
import com.voiceai.vadcheck.VadCheck;

import voice.VoiceRecorder;

import listener.CancelClickListener;

import util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class CapVoiceActivity extends AppCompatActivity {

    /**
     * Requested with code 100 in onCreate; onRequestPermissionsResult only acts on that code.
     */
    public static String[] requiredPermissions = { Manifest.permission.RECORD_AUDIO };

	public VoiceRecorder recorder;
	/**
	 * digits is both the prompt shown on screen and the keyword to spot; voicePath and failReason
	 * are filled while checking and copied into the result bundle.
	 */
	public String digits, voicePath, failReason;
	/**
	 * Written only by checkVoice, and onResult reads it straight after that call.
	 */
	public boolean passed = false;
	/**
	 * 8000 ms unless onCreate overrides it from the intent.
	 */
	public int maxTime = 1000 * 8;//录音长度，可自行调整

	public VoiceLineView voiceLineView;
    public ImageView titleBackIcon;
    public TextView titleBackText, titleMessage;
    public ImageButton recordButton;

	/**
	 * Cleared on each press and set by message 1, so a pass needs a hit during the latest hold.
	 */
	public AtomicBoolean keywordHeard = new AtomicBoolean(false);

	/**
	 * Created during activity construction, so it binds to the main looper and handleMessage may
	 * touch views.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // keyword spotted (score)
				// The keyword spotter's message marks that the digits were heard. onResult fails
				// the capture when none arrived since the last press.
				keywordHeard.set(true);
				break;

			// Undoes the press: the recorder is released and the idle title and button come back.
			case -1: // keyword model init failed
				Toast.makeText(CapVoiceActivity.this, "voice init failed", Toast.LENGTH_SHORT).show();
				recorder.releaseRecorder();
				titleMessage.setText(getResources().getString(R.string.first_title));
				recordButton.setBackground(getResources().getDrawable(R.drawable.record_button));
				break;

			default:
				break;
			}
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set contentView
		setContentView(R.layout.activity_audio);

		//init viewGroup
        titleBackIcon = findViewById(R.id.title_iv_back);
        titleBackText = findViewById(R.id.title_tv_back);
        recordButton = findViewById(R.id.tv_audio);
        voiceLineView = findViewById(R.id.voiceLine);
        titleMessage = findViewById(R.id.title_message);

		//set listener
		titleBackIcon.setOnClickListener(new CancelClickListener(this));
		titleBackText.setOnClickListener(new CancelClickListener(this));

        //generate digit
		StringBuilder sb = new StringBuilder();
		for (int i = 12; i > 0; i--) {
			sb.append((int) (Math.random() * 10));
		}
		digits = sb.toString();
		// Places one digit per TextView, number_1 through number_12, by position.
		if (digits != null && digits.length() == 12) {
			((TextView)findViewById(R.id.number_1)).setText(digits.substring(0,1));
			((TextView)findViewById(R.id.number_2)).setText(digits.substring(1,2));
			((TextView)findViewById(R.id.number_3)).setText(digits.substring(2,3));
			((TextView)findViewById(R.id.number_4)).setText(digits.substring(3,4));
			((TextView)findViewById(R.id.number_5)).setText(digits.substring(4,5));
			((TextView)findViewById(R.id.number_6)).setText(digits.substring(5,6));
			((TextView)findViewById(R.id.number_7)).setText(digits.substring(6,7));
			((TextView)findViewById(R.id.number_8)).setText(digits.substring(7,8));
			((TextView)findViewById(R.id.number_9)).setText(digits.substring(8,9));
			((TextView)findViewById(R.id.number_10)).setText(digits.substring(9,10));
			((TextView)findViewById(R.id.number_11)).setText(digits.substring(10,11));
			((TextView)findViewById(R.id.number_12)).setText(digits.substring(11,12));
		}

		// A caller can set the recording limit in ms through the audioMaxTime extra; without it
		// the 8000 ms default stays.
		maxTime = getIntent().getIntExtra("audioMaxTime", maxTime);
		//init voice recorder
		recorder = new VoiceRecorder(this, handler);
		recorder.maxDurationMs = maxTime;
		// Receives the path of the saved audio, and every branch ends the activity with a result.
		recorder.callback = new VoiceRecorder.ResultCallback() {

            @Override
            public void onResult(final String voicePathCallback) {
                CapVoiceActivity.this.voicePath = voicePathCallback;

                //check pass
                if (!keywordHeard.get()) {
                    failReason = getString(R.string.voice_recog_failed);
                    CapVoiceActivity.finishWithFailure(CapVoiceActivity.this);
                    return;
                }

                // A missing file gives null, which checkVoice turns into a fail while failReason
                // keeps its earlier value.
                byte[] audio = readFile(voicePathCallback);
                checkVoice(audio);

                if (passed) {
                    voiceCheckPass();
                } else {
                    CapVoiceActivity.finishWithFailure(CapVoiceActivity.this);
                }
            }
        };

        // record touch event
        recordButton.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // A press sets up spotting and starts recording, and lifting releases the
                // recorder; every action, handled or not, is consumed by returning true.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Init keyword spotting
						keywordHeard.set(false);
						recorder.kwsEnabled = true;
						RealtimeKws kws = recorder.kws;
						String modelDir = kws.context.getExternalCacheDir().getPath() + "/dravelin/voice/kws/model/";
						File dir = new File(modelDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// copy the keyword model out of the assets on first use
						if (!new File(PathUtils.concat(modelDir, "number.mdl")).exists()) {
							try {
								OutputStream out = new FileOutputStream(modelDir + "number.mdl");
								InputStream in = kws.context.getAssets().open("number.mdl");
								byte[] buf = new byte[1024];
								int read;
								// read returns -1 at end of stream, which ends the loop.
								while ((read = in.read(buf)) > 0) {
									out.write(buf, 0, read);
								}
								out.flush();
								in.close();
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						kws.SetVerboseLevel(1);
						// Init returns 0 on success; the outcome is posted as message 0 or -1 to
						// recorder.handler.
						if (kws.Init(modelDir + "number.mdl", modelDir + "cdc.bin") == 0) {
							recorder.handler.sendEmptyMessage(0);
						} else {
							recorder.handler.sendEmptyMessage(-1);
						}
						// The shown digits become the keyword, so a hit means they were spoken.
						recorder.kws.SetKeyWord(digits, 0.7f);
                        //Modify layout
						titleMessage.setText(getResources().getString(R.string.second_title));
						recordButton.setBackground(getResources().getDrawable(R.drawable.unnamed));
                        //Start voice recording
						BluetoothAdapter.getDefaultAdapter();
						AudioManager audioManager = (AudioManager) recorder.context.getSystemService(Context.AUDIO_SERVICE);
						// 16000 Hz, mono, 16-bit PCM.
						// The rate must match the 16000 passed to VadCheck.
						recorder.bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
						try {
							// If construction throws, recorder keeps its earlier value.
							recorder.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, recorder.bufferSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Session state is set before ProcessTask starts, and ProcessTask starts
						// before the microphone does.
						recorder.startTimeMs = System.currentTimeMillis();
						recorder.recording.set(true);
						new Thread(recorder.new ProcessTask()).start();
						// If starting the microphone throws, the touch is consumed and the record
						// task below never starts.
						try {
							recorder.recorder.startRecording();
						} catch (Exception e) {
							e.printStackTrace();
							return true;
						}
						// Sized in 16-bit samples, two bytes each; for example, a 1280-byte buffer
						// gives 640 shorts.
						recorder.samples = new short[recorder.bufferSize / 2];
						new Thread(recorder.new RecordTask()).start();
                        break;

                    // Lifting ends the capture, and the title and button return to their idle
                    // look.
                    case MotionEvent.ACTION_UP:
                        //Stop voice recording
                        recorder.releaseRecorder();
                        //Modify layout
                        titleMessage.setText(getResources().getString(R.string.first_title));
                        recordButton.setBackground(getResources().getDrawable(R.drawable.record_button));
                        break;
                }
                return true;
            }
        });

        // check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CapVoiceActivity.this, requiredPermissions, 100);
            }
        }
	}

	/**
	 * Sets passed true only when VadCheck returns 0, and a null buffer fails straight away.
	 */
	private void checkVoice(byte[] audio) {
        VadCheck vadCheck = new VadCheck();
        if (audio == null) {
            passed = false;
        } else {
            int code = vadCheck.checkAudio(audio, audio.length, 16000, 1.5f, 6f, 0.16f);
            // The code picks a string named voice_check_result_<code>, for example
            // voice_check_result_0 for a pass; if no such resource exists, getIdentifier gives 0
            // and getString throws.
            failReason = getString(getResources().getIdentifier("voice_check_result_" + code, "string", getPackageName()));
            passed = code == 0;
        }
	}

	/**
	 * Success result: RESULT_OK with isPass true, the file path, the digits and a null failReason,
	 * all bundled under "result".
	 */
	private void voiceCheckPass() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
        bundle.putString("voicePath", voicePath);
        bundle.putBoolean("isPass", true);
        bundle.putString("voice", digits);
        bundle.putString("failReason", null);
		intent.putExtra("result", bundle);
		CapVoiceActivity.this.setResult(Activity.RESULT_OK, intent);
		CapVoiceActivity.this.finish();
	}

	/**
     * 取消录音
     */
    public static void cancelAndFinish(CapVoiceActivity activity) {
        // The recorder is released and stopped only while a session is active; after that
        // RESULT_CANCELED is reported with no data.
        if (activity.recorder != null) {
            if (activity.recorder.recording.get()) {
                activity.recorder.releaseRecorder();
                activity.recorder.stop();
            }
        }
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs the same cleanup as cancelAndFinish before the default back handling finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if(recorder!=null){
			if (recorder.recording.get()) {
		        recorder.releaseRecorder();
		        recorder.stop();
		    }
		}
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		voiceLineView.clearAnimation();
		// recorder is set in onCreate, so stop() is called here whether or not a session ran.
		recorder.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This acts only on request 100 with a denied entry. It finishes only when the rationale
        // flag is set, which Android reports after a denial that did not choose never ask again;
        // otherwise the activity stays open without the permission.
        if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ((grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED))) {
            if ((permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]))
                    || (permissions.length > 1 && shouldShowRequestPermissionRationale(permissions[1]))) {
                Toast.makeText(this, "no audio permission", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
	}
	
	/**
	 * Returns null when the file is absent. Otherwise it allocates the file's length, cast to int,
	 * and fills it with a single read; read errors are printed and the buffer is still returned.
	 */
	static public byte[] readFile(String fileName) {
        byte buffer[] = null;
        File file = new File(fileName);
        if (!file.exists()) {
            return buffer;
        }

        buffer = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Failure result: RESULT_OK rather than RESULT_CANCELED, so the caller tells a failed check
     * from a cancel by isPass false and reads failReason.
     */
    public static void finishWithFailure(CapVoiceActivity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("voicePath", activity.voicePath);
        bundle.putBoolean("isPass", false);
        bundle.putString("voice", activity.digits);
        bundle.putString("failReason", activity.failReason);
		intent.putExtra("result", bundle);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
    }
}

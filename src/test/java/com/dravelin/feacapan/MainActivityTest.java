/*
 * Runs MainActivity end to end under Robolectric. A HabisServer is started fresh for every test,
 * and the app makes real HTTP calls through VerifyService's shared client. Tests type a notas
 * number and click query. They then wait for a dialog or an activity started for result, polling
 * real time while running main-looper work. Capture results go back in through receiveResult.
 * Tests check the activity's state, the result screen it opens and what the server recorded.
 * waitFor is the only sync point, so every assertion runs after the awaited condition holds.
 */
package com.dravelin.feacapan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.feacapan.model.VerifyRet;
import com.dravelin.fpcam.inds.capfplib.CapFpActivity;
import com.dravelin.verify.DeviceQueryHandler;
import com.dravelin.verify.SoapQueryTask;
import com.dravelin.verify.VerifyClient;
import com.dravelin.verify.VerifyService;
import com.dravelin.voice.CapVoiceActivity;
import com.garrador.application.GarraDorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.support.VerifyResultHandler;
import app.verify.ConfirmClickListener;
import habis.HabisServer;
import habis.Samples;

/** The main flow against the server stand-in (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Notas numbers the server is set up to answer: FACE_VOICE_FP leads to the combined capture,
     * FACE_FP falls back to fingerprint capture, and VERIFIED answers as already verified.
     */
    static final String FACE_VOICE_FP = "12345678901", FACE_FP = "98765432101", VERIFIED = "55544433322";
    /**
     * Its terminals, counter and verified fields are what the tests read as the server's record of
     * requests.
     */
    HabisServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before any activity, so the device query made at launch has something to reach.
        server = HabisServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so each test works against a newly started server.
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        // Deadline of 20 s of real time; past it, the loop fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        // Each pass sleeps 20 ms for the HTTP threads, then runs main-looper work up to 100 ms.
        // Once the condition holds, a final idle runs anything already posted.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean httpIdle() {
        // True when no call is still running on the shared HTTP client's dispatcher.
        return VerifyClient.httpClient.dispatcher().runningCallsCount() == 0;
    }

    /** Launches as the launcher does and waits for the device query made at start. */
    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the server has recorded a terminal and no call is running, so tests begin
        // after the launch traffic is done.
        waitFor(() -> !server.terminals.isEmpty() && httpIdle());
    }

    void query(String notas) {
        // The text must be eleven characters for the button to be clickable (see
        // buttonFromElevenCharactersHintBackWhenEmpty).
        activity.notasInput.setText(notas);
        activity.findViewById(R.id.query_button).performClick();
    }

    ShadowActivity.IntentForResult waitStarted() {
        // A one-element array lets the lambda keep the start it popped, since captured locals must
        // be effectively final. Each poll consumes a start, so the first non-null one is the one
        // returned.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    void assertStarted(Class<?> expected, ShadowActivity.IntentForResult started) {
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        CharSequence message = shadowOf(d).getMessage();
        // A dialog built on a custom view has no message. The text is then taken from the view, or
        // from its first child when the view is a group.
        if (message == null || message.length() == 0) {
            View v = shadowOf(d).getView();
            message = ((TextView) (v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v)).getText();
        }
        return message.toString();
    }

    /**
     * Packs the result under "result". A byte array, the face picture, goes with "check_pass"; a
     * string, the voice file path, goes with "isPass". For example, a JPEG with pass true gives
     * pic_result bytes and check_pass true.
     */
    void returnCapture(ShadowActivity.IntentForResult started, String key, Object value, boolean pass) {
        Bundle result = new Bundle();
        if (value instanceof byte[]) {
            result.putByteArray(key, (byte[]) value);
            result.putBoolean("check_pass", pass);
        } else {
            result.putString(key, (String) value);
            result.putBoolean("isPass", pass);
        }
        // Delivered as RESULT_OK for the request that started this capture, as onActivityResult
        // would receive it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    String wav(String voiceParams) throws Exception {
        // Written into the app's files directory, so the path handed back as voicePath is readable
        // by the activity.
        File f = new File(activity.getFilesDir(), "voice.wav");
        FileOutputStream out = new FileOutputStream(f);
        out.write(Samples.toWav(Samples.renderVoice(voiceParams), Samples.RATE));
        out.close();
        return f.getPath();
    }

    /** Waits for the confirmation's result screen and shows it as the app does. */
    PenResultActivity resultScreen() {
        ShadowActivity.IntentForResult started = waitStarted();
        assertStarted(PenResultActivity.class, started);
        assertEquals(MainActivity.REQUEST_RESULT, started.requestCode);
        // Built from the very intent MainActivity started, so the screen reads the same extras the
        // app passed.
        return Robolectric.buildActivity(PenResultActivity.class, started.intent).setup().get();
    }

    static int icon(PenResultActivity r) {
        // The resource id the result icon's drawable was created from, compared against the mipmap
        // icons.
        return shadowOf(((ImageView) r.findViewById(R.id.iv_verify_ret)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startScreenSetsUpClientAndAsksPermissions() {
        // Camera denied and a notas saved in "FeaCapInfo" before launch, to see both the restore
        // and the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RuntimeEnvironment.getApplication().getSharedPreferences("FeaCapInfo", 0).edit().putString("FeaNotas", FACE_FP).commit();
        start();
        // The saved notas is eleven characters, so the restored input already makes the button
        // clickable.
        assertEquals(FACE_FP, activity.notasInput.getText().toString());
        assertTrue(activity.findViewById(R.id.query_button).isClickable());
        // The client was set up at launch to point at the local server.
        assertEquals("http://127.0.0.1:18080", VerifyService.client.serverUrl);
        assertEquals(1, activity.minFingerprintCount);
        assertFalse(activity.permissionGranted);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // without the permission the query button offers to ask again
        activity.findViewById(R.id.query_button).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.requestPermission)));
        // Kept so that a new request after the positive click can be told apart by identity.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Request code 1 with both permissions granted (0) sets permissionGranted.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        assertTrue(activity.permissionGranted);
    }

    @Test
    public void buttonFromElevenCharactersHintBackWhenEmpty() {
        start();
        Button button = (Button) activity.findViewById(R.id.query_button);
        // No saved notas here, so the empty input leaves the button disabled.
        assertFalse(button.isClickable());
        // Clicking the input clears its hint; emptying the input later brings the hint back.
        activity.notasInput.performClick();
        assertNull(activity.notasInput.getHint());
        // Ten characters are not enough, eleven enable the button, and an empty input disables it
        // again.
        activity.notasInput.setText("1234567890");
        assertFalse(button.isClickable());
        activity.notasInput.setText("12345678901");
        assertTrue(button.isClickable());
        activity.notasInput.setText("");
        assertFalse(button.isClickable());
        assertEquals(activity.getString(R.string.hint), activity.notasInput.getHint().toString());
    }

    @Test
    public void enrolledNotasStartsTheCaptureItsBiometricsCallFor() {
        start();
        // An enrolled notas records its BioDataTypes, the notas in verifyState and the personId
        // the server returned, and saves the notas for the next launch.
        query(FACE_VOICE_FP);
        assertStarted(GarraDorActivity.class, waitStarted());
        assertEquals(BioDataTypes.FACE_VOICE_FP, activity.bioDataTypes);
        assertEquals(FACE_VOICE_FP, activity.verifyState.notas);
        assertEquals("P0000001", activity.extraInfo.personId);
        assertEquals(FACE_VOICE_FP, activity.getSharedPreferences("FeaCapInfo", 0).getString("FeaNotas", null));
        // voice and one finger, no face: the voice capture comes first
        query("22233344455");
        assertStarted(CapVoiceActivity.class, waitStarted());
        assertEquals(BioDataTypes.NO_FACE, activity.bioDataTypes);
    }

    @Test
    public void unknownNotasShowsTheServersMessage() {
        start();
        // An unknown number gets the server's own message naming it, and no capture starts.
        query("99999999999");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogText().contains("99999999999"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alreadyVerifiedConfirmOpensResultScreenAndBackRestoresStart() {
        start();
        query(VERIFIED);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button carries the server's confirm text, and clicking it shows the
        // progress dialog while the record is fetched.
        assertTrue(dialogText().contains("already verified"));
        Button confirm = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Show record", confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.progressDialog.isShowing());
        PenResultActivity r = resultScreen();
        // Every field of the stored record must land in its own view on the result screen.
        assertEquals(VERIFIED, ((TextView) r.findViewById(R.id.result_notas)).getText().toString());
        assertEquals("Ren\u00e9e Lestari", ((TextView) r.findViewById(R.id.result_Beneficiary_name)).getText().toString());
        assertEquals("Dewi Lestari", ((TextView) r.findViewById(R.id.result_retirement_name)).getText().toString());
        assertEquals("P", ((TextView) r.findViewById(R.id.result_Beneficiary_gender)).getText().toString());
        assertEquals("3578014109520003", ((TextView) r.findViewById(R.id.result_Beneficiary_idcard)).getText().toString());
        assertEquals("1952-09-01", ((TextView) r.findViewById(R.id.result_Beneficiary_birth)).getText().toString());
        assertEquals("REF-0003", ((TextView) r.findViewById(R.id.result_refs)).getText().toString());
        assertEquals("02-11-2026 10:15", ((TextView) r.findViewById(R.id.auth_date)).getText().toString());
        assertEquals(R.mipmap.sucess_icon, icon(r));
        // Back finishes the result screen. Handing its result code back must hide the progress
        // dialog and clear the input.
        r.findViewById(R.id.result_iv_back).performClick();
        assertTrue(r.isFinishing());
        shadowOf(activity).receiveResult(new Intent(activity, PenResultActivity.class), shadowOf(r).getResultCode(), null);
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("", activity.notasInput.getText().toString());
    }

    @Test
    public void markupInTheNotasStaysText() {
        start();
        // Eleven characters, so the button enables. The "<" must come back verbatim in the dialog
        // and in VerifyRet.errorMessage, not read as markup.
        query("1234567890<");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogText().contains("Notas 1234567890< is not registered"));
        // The listener is invoked directly with empty text; it must still open the result screen
        // carrying the server's message.
        new ConfirmClickListener(activity, "").onClick(ShadowAlertDialog.getLatestAlertDialog(), 0);
        VerifyRet ret = (VerifyRet) resultScreen().getIntent().getSerializableExtra("authRet");
        assertEquals("Notas 1234567890< is not registered", ret.errorMessage);
    }

    @Test
    public void twoFailedResponsesEachGetTheirCallbackAfterTheWait() throws Exception {
        start();
        // Synchronized because the callbacks run on HTTP threads, not the test thread.
        List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        // Two bodies that are not SOAP; each must get its own callback, with code 1000.
        VerifyService.client.postSoap("\"HABIS_DataQueryDmgr\"", "not soap", (code, response) -> codes.add(code));
        VerifyService.client.postSoap("\"HABIS_DataQueryDmgr\"", "not soap", (code, response) -> codes.add(code));
        // Polls once a second for up to 60 s, since the callbacks come only after a wait.
        for (int i = 0; i < 60 && codes.size() < 2; i++) {
            Thread.sleep(1000);
        }
        assertEquals(Arrays.asList(1000, 1000), codes);
    }

    @Test
    public void facePassesAndConfirmationShowsPass() throws Exception {
        start();
        query(FACE_VOICE_FP);
        // A rendered face with liveness passed gives PASS through to the confirmation, and the
        // server records PASS for this notas.
        returnCapture(waitStarted(), "pic_result", Samples.toJpeg(Samples.renderFace("100,130,45,-40,12,70,12,60")), true);
        PenResultActivity r = resultScreen();
        assertEquals(VerifyResultCode.PASS, activity.verifyState.primaryResult);
        assertEquals(VerifyResultCode.PASS, ((VerifyRet) r.getIntent().getSerializableExtra("authRet")).verifyCode);
        assertEquals("Budi Santoso", ((TextView) r.findViewById(R.id.result_retirement_name)).getText().toString());
        assertEquals(R.mipmap.sucess_icon, icon(r));
        assertEquals("PASS", server.verified.get(FACE_VOICE_FP).result);
    }

    @Test
    public void faceFailsVoiceFallbackFailsConfirmationShowsFailure() throws Exception {
        start();
        query(FACE_VOICE_FP);
        // A different rendered face fails: primaryResult becomes NOPASS and voice capture starts
        // as the fallback.
        returnCapture(waitStarted(), "pic_result", Samples.toJpeg(Samples.renderFace("115,115,60,-30,14,100,14,50")), true);
        ShadowActivity.IntentForResult voice = waitStarted();
        assertStarted(CapVoiceActivity.class, voice);
        assertEquals(VerifyResultCode.NOPASS, activity.verifyState.primaryResult);
        // The rendered voice fails too, so finalResult is NOPASS, the danger icon shows, and the
        // reminder text names NOPASS.
        returnCapture(voice, "voicePath", wav("220,2"), true);
        PenResultActivity r = resultScreen();
        assertEquals(VerifyResultCode.NOPASS, activity.verifyState.finalResult);
        assertEquals(R.mipmap.danger_icon, icon(r));
        assertTrue(((TextView) r.findViewById(R.id.friendly_reminder)).getText().toString().contains("NOPASS"));
    }

    @Test
    public void failedLivenessGivesNoprepassAndFingerprintFallbackIsVerified() throws Exception {
        start();
        query(FACE_FP);
        // An empty picture with check_pass false gives NOPREPASS and starts fingerprint capture as
        // the fallback.
        returnCapture(waitStarted(), "pic_result", new byte[0], false);
        ShadowActivity.IntentForResult fp = waitStarted();
        assertStarted(CapFpActivity.class, fp);
        assertEquals(VerifyResultCode.NOPREPASS, activity.verifyState.primaryResult);
        // The fingerprint image is written where the capture screen would save it, and handed back
        // by name under "fpname".
        FileOutputStream out = activity.openFileOutput("capfp1.jpg", Context.MODE_PRIVATE);
        out.write(Samples.toJpeg(Samples.renderFingerprint("arch,14")));
        out.close();
        shadowOf(activity).receiveResult(fp.intent, Activity.RESULT_OK, new Intent().putExtra("fpname", "capfp1.jpg"));
        PenResultActivity r = resultScreen();
        assertEquals(VerifyResultCode.PASS, activity.verifyState.finalResult);
        assertEquals(R.mipmap.sucess_icon, icon(r));
    }

    @Test
    public void noNetworkShowsConnectError() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network before launch. The served count is taken first, so the test can show that no
        // request reached the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        int served = server.counter;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the device query at start finds no network
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_connect_error), dialogText());
        // Reset so the wait below sees the dialog from the query, not the one from launch.
        ShadowAlertDialog.reset();
        query(FACE_VOICE_FP);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_connect_error), dialogText());
        // Neither the launch query nor the click reached the server.
        assertTrue(server.terminals.isEmpty());
        assertEquals(served, server.counter);
    }

    @Test
    public void unreachableServerShowsServerError() {
        start();
        // Nothing listens on this port, so both the query and the device query resubmitted below
        // must give the server error.
        VerifyService.client.serverUrl = "http://127.0.0.1:1";
        query(FACE_VOICE_FP);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_server_connect_error), dialogText());
        ShadowAlertDialog.reset();
        // Resubmits the launch device query straight to the executor, with its Handler chain
        // ending in the activity.
        VerifyService.executor.submit(new SoapQueryTask(new Handler(new DeviceQueryHandler(new VerifyResultHandler(activity)))));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_server_connect_error), dialogText());
    }

    @Test
    public void malformedServerUrlIsReported() {
        start();
        // An address without a scheme is reported as the connection error, not the server error,
        // for both requests.
        VerifyService.client.serverUrl = "127.0.0.1:18080";
        query(FACE_VOICE_FP);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_connect_error), dialogText());
        ShadowAlertDialog.reset();
        VerifyService.executor.submit(new SoapQueryTask(new Handler(new DeviceQueryHandler(new VerifyResultHandler(activity)))));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.net_connect_error), dialogText());
    }

    @Test
    public void deviceQueryGivesTheServerAddress() {
        start();
        // The launch query recorded exactly one terminal.
        assertEquals(1, server.terminals.size());
        // The client is pointed at another host name. The device query's answer must set serverUrl
        // back to the server's own address, with no dialog.
        VerifyService.client.serverUrl = "http://localhost:18080";
        VerifyService.executor.submit(new SoapQueryTask(new Handler(new DeviceQueryHandler(new VerifyResultHandler(activity)))));
        waitFor(() -> VerifyService.client.serverUrl.equals(server.uri()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Calls the query, verification and confirmation callbacks directly against a MainActivity built
 * under Robolectric with no active network. Each test feeds them hand-made QueryMsgResult objects
 * or JSON. It then checks the dialog message shown, the next activity started for result, and the
 * fields the callbacks write on the activity (bioDataTypes, extraInfo, verifyState). The helpers
 * read the latest AlertDialog message and the class of the next started activity. idle lets work
 * on other threads and the main looper finish before assertions run.
 */
package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dravelin.feacapan.BioDataTypes;
import com.dravelin.feacapan.MainActivity;
import com.dravelin.feacapan.R;
import com.dravelin.feacapan.model.VerifyResultCode;
import com.dravelin.verify.dom.QueryMsgResult;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches of the query, verification and confirmation callbacks (no network: nothing leaves). */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    /**
     * Rebuilt in setUp before every test, so callbacks never see state left by another test.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting no active network before the activity is built keeps its start-up work from
        // reaching any server.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Granted before setup(), because setup() runs the activity's start-up code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty result, so a later assertEquals on extraInfo can only pass if a callback stored
        // its own result object.
        activity.extraInfo = new QueryMsgResult();
        idle();
    }

    /**
     * Sleeps 100 ms of real time so other threads can post to the main looper. Then it advances
     * the paused main looper by 2 s of its clock, which also runs messages posted with a delay
     * inside that span.
     */
    static void idle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String message() {
        // Yields null when no dialog has been shown. String.valueOf on a null message yields the
        // text "null".
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Builds text from the codes, so an assertion can tell which field a callback showed. For
     * example, result(0, 4) carries errorMessage "error 0" and content "content 4".
     */
    static QueryMsgResult result(int resultCode, int queryCode) {
        QueryMsgResult r = new QueryMsgResult();
        r.resultCode = resultCode;
        r.queryCode = queryCode;
        r.content = "content " + queryCode;
        r.errorMessage = "error " + resultCode;
        r.confirmText = "OK";
        return r;
    }

    String started() {
        // Pops the next activity started for result, so each call consumes one start. It returns
        // null when no start is queued.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent.getComponent().getShortClassName();
    }

    @Test
    public void progressQueryCallbackEachResultAndQueryCode() {
        Dialog progress = new Dialog(activity);
        ProgressQueryCallback callback = new ProgressQueryCallback(activity, progress, "12345678901");
        // A null result means no answer at all, and must give the connection error.
        callback.onResult(null);
        assertEquals(activity.getString(R.string.net_connect_error), message());
        // A resultCode of 500 gives the server error whatever the queryCode.
        callback.onResult(result(500, 4));
        assertEquals(activity.getString(R.string.net_server_connect_error), message());
        // A resultCode of 0 shows the result's own errorMessage.
        callback.onResult(result(0, 4));
        assertEquals("error 0", message());
        // Success (1) with queryCode 1, 2 or 5 shows the content text.
        for (int type : new int[]{1, 2, 5}) {
            callback.onResult(result(1, type));
            assertEquals("content " + type, message());
        }
        // Cleared so the dialog read next is the one for queryCode 3.
        ShadowAlertDialog.reset();
        QueryMsgResult confirm = result(1, 3);
        callback.onResult(confirm);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // For queryCode 3 the positive button carries the result's confirmText, and showing the
        // dialog starts no activity by itself.
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(started());
        // queryCode 4: enrolled face, voice, fingers choose the capture
        Object[][] cases = {{true, true, 1, "com.garrador.application.GarraDorActivity", BioDataTypes.FACE_VOICE_FP},
                {true, true, 0, "com.garrador.application.GarraDorActivity", BioDataTypes.NO_FP},
                {true, false, 1, "com.garrador.application.GarraDorActivity", BioDataTypes.NO_VOICE},
                {false, true, 2, "com.dravelin.voice.CapVoiceActivity", BioDataTypes.NO_FACE},
                {false, false, 3, null, BioDataTypes.NO_FACE_VOICE_FP},
                {true, false, 0, null, BioDataTypes.NO_FACE_VOICE_FP}};
        // Each row is hasFace, hasVoice, fingerprintCount, the expected started class or null, and
        // the expected BioDataTypes. For example, {false, true, 2} starts voice capture with
        // NO_FACE, while {true, false, 0} starts nothing and records NO_FACE_VOICE_FP.
        for (Object[] c : cases) {
            QueryMsgResult r = result(1, 4);
            r.hasFace = (Boolean) c[0];
            r.hasVoice = (Boolean) c[1];
            r.fingerprintCount = (Integer) c[2];
            callback.onResult(r);
            assertEquals(c[3], started());
            assertEquals(c[4], activity.bioDataTypes);
            // extraInfo becomes this very result object on every row, including rows that start
            // nothing.
            assertEquals(r, activity.extraInfo);
        }
    }

    @Test
    public void delayedJsonCallbackMapsResultCodes() throws Exception {
        // Each row pairs the JSON resultCode with the expected primaryResult; null means the key
        // is absent. For example, -3 and -9 map to NOPASS like -2, and 7 maps to NODO like 500.
        Object[][] cases = {{0, VerifyResultCode.PASS}, {-1, VerifyResultCode.NODATA2}, {-2, VerifyResultCode.NOPASS},
                {-3, VerifyResultCode.NOPASS}, {-9, VerifyResultCode.NOPASS}, {null, VerifyResultCode.NOPASS},
                {500, VerifyResultCode.NODO}, {7, VerifyResultCode.NODO}};
        for (Object[] c : cases) {
            // A fresh VerifyState and bioDataTypes NO_FP on every row keep one row's outcome from
            // leaking into the next.
            activity.verifyState = new VerifyState();
            activity.bioDataTypes = BioDataTypes.NO_FP;
            // Reset so that the toast read below belongs to this row.
            ShadowToast.reset();
            new DelayedJsonCallback(activity).onJson(c[0] == null ? new JSONObject() : new JSONObject().put("resultCode", c[0]));
            // The outcome is checked only after posted work has run.
            idle();
            assertEquals("code " + c[0], c[1], activity.verifyState.primaryResult);
            if (c[1] == VerifyResultCode.NODO) {
                // only reported: a 500 as the server error, others as a toast
                assertTrue(c[0].equals(500) ? message().equals(activity.getString(R.string.net_server_connect_error))
                        : ShadowToast.getTextOfLatestToast().contains("7"));
                assertNull(started());
            } else if (c[1] == VerifyResultCode.PASS) {
                assertEquals(VerifyResultCode.PASS, activity.verifyState.finalResult);
                assertNull(started());
            } else {
                // Every other mapped code starts voice capture as the fallback for NO_FP.
                assertEquals("com.dravelin.voice.CapVoiceActivity", started());
            }
        }
        // no answer: the connection error
        new DelayedJsonCallback(activity).onJson(null);
        assertEquals(activity.getString(R.string.net_connect_error), message());
    }

    @Test
    public void verifyJsonCallbackMapsResultCodes() throws Exception {
        // Uses the same mapping as the delayed callback, but written to finalResult. It is read
        // right after onJson without idling, so the mapping must happen synchronously.
        Object[][] cases = {{0, VerifyResultCode.PASS}, {-1, VerifyResultCode.NODATA2}, {-2, VerifyResultCode.NOPASS},
                {-3, VerifyResultCode.NOPASS}, {-9, VerifyResultCode.NOPASS}, {null, VerifyResultCode.NOPASS},
                {500, VerifyResultCode.NODO}};
        for (Object[] c : cases) {
            activity.verifyState = new VerifyState();
            new VerifyJsonCallback(activity).onJson(c[0] == null ? new JSONObject() : new JSONObject().put("resultCode", c[0]));
            assertEquals("code " + c[0], c[1], activity.verifyState.finalResult);
        }
    }

    @Test
    public void queryResultHandlerMapsConfirmationCodes() {
        // The confirmation resultCode maps to verifyCode: 1 to PASS, -9 to VERFORBID, 0 to NOPASS.
        Object[][] cases = {{1, VerifyResultCode.PASS}, {-9, VerifyResultCode.VERFORBID}, {0, VerifyResultCode.NOPASS}};
        for (Object[] c : cases) {
            QueryMsgResult r = result((Integer) c[0], 3);
            r.detail = "detail";
            new QueryResultHandler(activity).onResult(r);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Every mapped result starts an activity with request code 4, carrying a VerifyRet
            // under "authRet".
            assertEquals(4, next.requestCode);
            assertEquals(c[1], ((com.dravelin.feacapan.model.VerifyRet) next.intent.getSerializableExtra("authRet")).verifyCode);
        }
        // The progress dialog is shown first, so the test can see that the 500 branch dismisses
        // it.
        activity.showProgress();
        new QueryResultHandler(activity).onResult(result(500, 3));
        assertEquals(activity.getString(R.string.net_server_connect_error), message());
        assertFalse(activity.progressDialog.isShowing());
        assertNull(started());
    }
}

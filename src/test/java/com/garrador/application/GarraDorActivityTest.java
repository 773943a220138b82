/*
 * Robolectric tests for the face liveness screen. frame() draws upright faces and rotates them
 * into the front camera's raw NV21 layout, and start() registers the camera and creates the
 * preview surface. feed() delivers a frame, waits while the wrapper's isProcessing is set, and
 * advances the main looper 40 ms. passGuide(), awaitAction() and movement() take a session through
 * the guide phase and each prompted action, and result() waits for the screen to finish and
 * returns its bundle. FaceGarraDorHelper's counters are static, so they are reset before each
 * test, and the controller is torn down after it.
 */
package com.garrador.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import com.dravelin.THID.FaceSDK.FaceGarraDor;
import com.dravelin.THID.facedetectv1small.GarraDor;

import garrador.FaceGarraDorHelper;
import util.CameraHelper;

/**
 * The face liveness screen as MainActivity starts it, fed camera frames drawn per
 * the top of stubs/native/FaceDetect.c (upright 480x640, turned into the front camera's raw 640x480
 * NV21 frame).
 */
// NATIVE like the other tests that load the face libraries: a JNI library loads in one sandbox only
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarraDorActivityTest {

    ActivityController<GarraDorActivity> controller;
    GarraDorActivity activity;

    /** Face pose of one frame: centre, eyes open, mouth open; cx < 0 draws no face. */
    static byte[] frame(int cx, int cy, boolean eyes, boolean mouthOpen, int faces, boolean dark) {
        // Default face chroma 128 is neutral grey, the same as the background.
        return frame(cx, cy, eyes, mouthOpen, faces, dark, 128);
    }

    static byte[] frame(int cx, int cy, boolean eyes, boolean mouthOpen, int faces, boolean dark, int faceChroma) {
        byte[] up = new byte[480 * 640];
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                int v = 50;
                // faces == 1 draws the 100 × 130 face with eye discs of radius 12 (144 = 12²) and
                // the mouth bar. faces == 2 draws two featureless 60 × 80 ovals at x 130 and 350.
                // Any other count leaves background only.
                if (faces == 1 && inEllipse(x, y, cx, cy, 100, 130)) {
                    v = 200;
                    if (eyes && (sq(x - cx + 45) + sq(y - cy + 40) <= 144 || sq(x - cx - 45) + sq(y - cy + 40) <= 144)) {
                        v = 30;
                    }
                    if (Math.abs(x - cx) <= 35 && Math.abs(y - (cy + 60)) <= (mouthOpen ? 20 : 6)) {
                        v = 30;
                    }
                } else if (faces == 2 && (inEllipse(x, y, 130, 320, 60, 80) || inEllipse(x, y, 350, 320, 60, 80))) {
                    v = 200;
                }
                // dark divides luma by 3: 200 becomes 66 and 50 becomes 16.
                up[y * 480 + x] = (byte) (dark ? v / 3 : v);
            }
        }
        // upright(X, Y) = raw(639 - Y, 479 - X) (ffmpeg.c), chroma grey
        byte[] raw = new byte[640 * 480 * 3 / 2];
        for (int r = 0; r < 480; r++) {
            for (int c = 0; c < 640; c++) {
                // e.g. raw(0, 0) takes upright(479, 639), the bottom-right corner, so each raw row
                // is an upright column read from bottom to top.
                raw[r * 640 + c] = up[(639 - c) * 480 + (479 - r)];
            }
        }
        // chroma: upright half-grid (X, Y) = raw half-grid (319 - Y, 239 - X), V then U
        for (int r = 0; r < 240; r++) {
            for (int c = 0; c < 320; c++) {
                // Each chroma cell maps back to upright full-size coordinates, e.g. r = 0, c = 0
                // to (478, 638). Cells inside the face take faceChroma for both bytes, so 200
                // gives the off-grey face of BAD_COLOR.
                boolean in = faces == 1 && inEllipse(2 * (239 - r), 2 * (319 - c), cx, cy, 100, 130);
                raw[640 * 480 + r * 640 + 2 * c] = (byte) (in ? faceChroma : 128);
                raw[640 * 480 + r * 640 + 2 * c + 1] = (byte) (in ? faceChroma : 128);
            }
        }
        return raw;
    }

    static boolean inEllipse(int x, int y, int cx, int cy, int a, int b) {
        // Integer form of x²/a² + y²/b² ≤ 1. The long casts matter because 479² × 130² is about
        // 3.9 billion, past the int range.
        return sq(x - cx) * (long) b * b + sq(y - cy) * (long) a * a <= (long) a * a * b * b;
    }

    static int sq(int v) {
        return v * v;
    }

    /**
     * Built once at class load and shared by every test. LEFT, RIGHT, UP and DOWN move the face 40
     * px, and FAR_LEFT puts its left edge 10 px from the border.
     */
    static final byte[] FACE = frame(240, 320, true, false, 1, false);
    static final byte[] NO_FACE = frame(-1, -1, true, false, 0, false);
    static final byte[] LEFT = frame(200, 320, true, false, 1, false);
    static final byte[] RIGHT = frame(280, 320, true, false, 1, false);
    static final byte[] UP = frame(240, 280, true, false, 1, false);
    static final byte[] DOWN = frame(240, 360, true, false, 1, false);
    static final byte[] MOUTH_OPEN = frame(240, 320, true, true, 1, false);
    static final byte[] EYES_SHUT = frame(240, 320, false, false, 1, false);
    static final byte[] DARK = frame(240, 320, true, false, 1, true);
    static final byte[] TWO_FACES = frame(-1, -1, true, false, 2, false);
    static final byte[] BAD_COLOR = frame(240, 320, true, false, 1, false, 200);
    static final byte[] FAR_LEFT = frame(110, 320, true, false, 1, false);

    /** Frames of a face doing the movement asked by the prompt text, repeated until it passes. */
    byte[][] movement(String prompt) {
        // Prompts are matched by their displayed string, and each array is one cycle of the
        // movement; e.g. shake holds centre, then left twice, centre, then right twice.
        if (prompt.equals(text("htjc_gaze"))) {
            return new byte[][]{FACE};
        } else if (prompt.equals(text("htjc_shake"))) {
            return new byte[][]{FACE, LEFT, LEFT, FACE, RIGHT, RIGHT};
        } else if (prompt.equals(text("htjc_nod"))) {
            return new byte[][]{FACE, UP, UP, FACE, DOWN, DOWN};
        } else if (prompt.equals(text("htjc_openmouth"))) {
            return new byte[][]{FACE, FACE, MOUTH_OPEN, MOUTH_OPEN};
        } else if (prompt.equals(text("htjc_blink"))) {
            return new byte[][]{FACE, FACE, EYES_SHUT, EYES_SHUT};
        }
        // An unknown prompt fails the test at once rather than feeding frames that never match.
        throw new AssertionError("unexpected prompt " + prompt);
    }

    String text(String name) {
        // Resolved by resource name, so activity must already be set.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    static Bundle settings(String actions, String num, String actionTime) {
        Bundle set = new Bundle();
        set.putString("selectActionsNum", num);
        set.putString("actions", actions);
        set.putBoolean("isRandomable", true);
        // openSound false keeps sound out of these sessions; the action time is passed as a
        // string, e.g. "8" or "1".
        set.putBoolean("openSound", false);
        set.putString("singleActionDectTime", actionTime);
        return set;
    }

    @Before
    public void resetCounters() {
        // These counters are static and survive between tests, so each test starts them at zero.
        FaceGarraDorHelper.noFaceCount = 0;
        FaceGarraDorHelper.notSingleFaceCount = 0;
        FaceGarraDorHelper.nSingleFaceCount = 0;
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the rest of the lifecycle so each test's session ends destroyed; assertFails
            // does this itself and nulls controller.
            controller.pause().stop().destroy();
        }
    }

    void start(Bundle set) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // reported back by getCameraInfo as 270, the usual front sensor: cameraRotation 90
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // buildActivity fills in the component.
        Intent intent = new Intent();
        if (set != null) {
            intent.putExtra("comprehensive_set", set);
        }
        controller = Robolectric.buildActivity(GarraDorActivity.class, intent).setup();
        activity = controller.get();
        SurfaceHolder holder = activity.previewView.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(activity.previewView).getFakeSurfaceHolder().getCallbacks()) {
            // Only surfaceCreated is called; after it the camera must be open for feed() to reach.
            cb.surfaceCreated(holder);
        }
        assertNotNull(CameraHelper.camera);
    }

    /** Delivers one preview frame (40 ms apart) and waits for the liveness threads. */
    void feed(byte[] raw) {
        // A copy for each delivery, so nothing done to the buffer can alter the shared frame
        // constants.
        shadowOf(CameraHelper.camera).invokePreviewCallback(raw.clone());
        long end = System.currentTimeMillis() + 2000;
        // Waits up to 2 s of wall time for the background processing of this frame. The 40 ms
        // looper step then spaces frames at 25 per second.
        while (FaceGarraDorHelper.mFaceGarraDorWrapper != null && FaceGarraDorHelper.mFaceGarraDorWrapper.isProcessing
                && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
    }

    void feed(byte[] raw, int n) {
        // Stops early once the screen is finishing, so a session that ends mid-run gets no more
        // frames.
        for (int i = 0; i < n && !activity.isFinishing(); i++) {
            feed(raw);
        }
    }

    /** Nine dropped frames, then five good ones end the guide phase. */
    void passGuide() {
        feed(FACE, 14);
        assertTrue(activity.isDetecting);
        assertEquals(View.GONE, activity.guiderView.getVisibility());
        // 150 ms of looper time lets the first action's prompt appear.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    Bundle result() {
        long end = System.currentTimeMillis() + 15000;
        // Up to 15 s of wall time, advancing looper time 20 ms per round with a 5 ms sleep so
        // background threads can run.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    /** Waits until action k of the sequence is handed to the detector. */
    void awaitAction(int k) {
        // Feeds still frames, up to 200, until the screen is on step k, the helper holds that
        // step's action, and the previous pass flag has cleared.
        for (int i = 0; i < 200 && !(activity.sequenceIndex == k && FaceGarraDorHelper.actionIndex == activity.actionSequence[k]
                && !FaceGarraDorHelper.bLivePass); i++) {
            feed(FACE);
        }
        assertEquals(activity.actionSequence[k], activity.currentAction);
        feed(FACE, 2);
    }

    static byte[] decrypt(byte[] enc) {
        assertEquals("HTEDJPG", new String(enc, 0, 7));
        // Bytes 7 to 10 hold the length big-endian, e.g. 00 00 30 39 gives 12345, and it must
        // cover exactly the rest of the array.
        int len = ((enc[7] & 0xff) << 24) | ((enc[8] & 0xff) << 16) | ((enc[9] & 0xff) << 8) | (enc[10] & 0xff);
        assertEquals(enc.length - 11, len);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (enc[11 + i] ^ 0x5A);
        }
        return out;
    }

    @Test
    public void faceDoingEachPromptedActionPassesWithPicture() {
        // as MainActivity starts it: no extras, so 3 random actions of 01279 with sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        start(null);
        passGuide();
        int n = activity.actionSequence.length;
        assertEquals(3, n);
        for (int k = 0; k < n; k++) {
            awaitAction(k);
            byte[][] frames = movement(activity.remindText.getText().toString());
            int before = activity.successCount;
            // Up to 150 frames, cycling the movement, until successCount goes up by one.
            for (int i = 0; i < 150 && activity.successCount == before; i++) {
                feed(frames[i % frames.length]);
            }
            assertEquals(before + 1, activity.successCount);
        }
        Bundle result = result();
        assertTrue(result.getBoolean("check_pass"));
        byte[] jpeg = decrypt(result.getByteArray("pic_result"));
        assertEquals(0xFF, jpeg[0] & 0xff);
        assertEquals(0xD8, jpeg[1] & 0xff);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture decodes upright, 480 wide and 640 tall.
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
    }

    @Test
    public void framesWithoutFaceFailWithNoFace() {
        start(settings("01279", "3", "8"));
        passGuide();
        // After the guide, 20 frames without a face end in -1002 with no picture.
        feed(NO_FACE, 20);
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        assertNull(result.getByteArray("pic_result"));
        assertEquals("-1002", result.getString("mRezion"));
    }

    @Test
    public void guidePhaseNeedsFiveGoodFramesInARow() {
        start(settings("1", "1", "8"));
        // 14 dark frames keep the guide phase running and show the dark reminder.
        feed(DARK, 14);
        assertFalse(activity.isDetecting);
        assertEquals(View.VISIBLE, activity.tipLayout.getVisibility());
        assertEquals(text("htjc_guide_remind_dark"), activity.tipText.getText().toString());
        feed(FACE, 4);
        // The two-face frame breaks the run: 4 good frames before it and 4 after don't start
        // detection, but the fifth after it does.
        feed(TWO_FACES);
        feed(FACE, 4);
        assertFalse(activity.isDetecting);
        feed(FACE);
        assertTrue(activity.isDetecting);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(text("htjc_shake"), activity.remindText.getText().toString());
    }

    @Test
    public void tapOnTheCloseControlClosesTheScreen() {
        start(settings("1", "1", "8"));
        // a finger on the X that shows: the THID screen's iv_return, which lies over this screen's htjc_iv_return
        View x = activity.findViewById(com.dravelin.feacapan.R.id.iv_return);
        int[] at = new int[2];
        // Window coordinates of the X, used to aim the touch at its centre through the decor view.
        x.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, at[0] + x.getWidth() / 2f, at[1] + x.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    void assertFails(String code) {
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        assertEquals(code, result.getString("mRezion"));
        // Torn down here and nulled so close() skips it and the next start() in the same test can
        // begin a new session.
        controller.pause().stop().destroy();
        controller = null;
        // onPause uninitialises the engine, so the next session initialises it again
        assertFalse(FaceGarraDor.initialized);
    }

    /** Each liveness state the engine reports in the detection phase ends in its code. */
    @Test
    public void failureStatesEndInTheirCodes() {
        // Each entry runs a fresh session, ending within 10 frames: two faces give -1003, an
        // off-grey face -1009, and a face jumping between centre and far left -1010.
        byte[][][] frames = {{TWO_FACES}, {BAD_COLOR}, {FACE, FAR_LEFT}};
        String[] codes = {"-1003", "-1009", "-1010"};
        for (int i = 0; i < frames.length; i++) {
            start(settings("1", "1", "8"));
            passGuide();
            for (int k = 0; k < 10 && !activity.isFinishing(); k++) {
                feed(frames[i][k % frames[i].length]);
            }
            assertFails(codes[i]);
        }
        // states these frames can't show: left as the engine would leave them for the next frame
        GarraDor.THIDMovementLiveState[] states = {GarraDor.THIDMovementLiveState.Bad3DStructure,
                GarraDor.THIDMovementLiveState.GarraDorError};
        String[] stateCodes = {"-1008", "-1005"};
        for (int i = 0; i < states.length; i++) {
            start(settings("1", "1", "8"));
            passGuide();
            feed(FACE);
            // One frame starts processing. The wrapper's status is then set to the state's ordinal
            // with resultCode[0] = 1, which the next frame reads.
            FaceGarraDorHelper.mFaceGarraDorWrapper.statusIndex = states[i].ordinal();
            FaceGarraDorHelper.mFaceGarraDorWrapper.resultCode[0] = 1;
            feed(FACE);
            assertFails(stateCodes[i]);
        }
    }

    @Test
    public void sessionTimeoutFails1001() {
        start(settings("1", "1", "8"));
        // Set before the guide phase: with only faceless frames and totalSeconds at 1, the session
        // runs out and gives -1001.
        activity.countdownTimer.totalSeconds = 1;
        feed(NO_FACE, 20);
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        assertEquals("-1001", result.getString("mRezion"));
    }

    @Test
    public void actionNotDoneInTimeFails1006() {
        start(settings("1", "1", "1"));
        passGuide();
        // With singleActionDectTime "1", 10 still frames never perform the shake before the action
        // time ends.
        feed(FACE, 10);
        assertEquals("-1006", result().getString("mRezion"));
    }
}

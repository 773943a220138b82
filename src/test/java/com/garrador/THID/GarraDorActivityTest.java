/*
 * Robolectric tests for the THID liveness screen. setUp registers a front camera, and start()
 * passes a "comprehensive_set" bundle and calls the preview surface callbacks by hand. picture()
 * draws upright 480x640 NV21 frames, and feed() passes them through UvcInputAPI.UVCYuvSPMirror to
 * the camera's preview callback. The tests advance the main looper's clock to walk through the
 * action hints, then read the "result" bundle. They cover a pass with a masked JPEG, a pass when
 * the first kept frames are too big, and the outcomes of Back, no face, no frames and a tap on the
 * close control.
 */
package com.garrador.THID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dravelin.THID.matching.UvcInputAPI;
import com.garrador.utils.CameraUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The THID liveness screen started with an explicit intent and fed synthetic camera frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarraDorActivityTest {
    private ActivityController<GarraDorActivity> controller;
    private GarraDorActivity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front sensor mounted at 270 degrees, registered as camera 0.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the screen as a caller would ("comprehensive_set") and lets the preview surface come up. */
    private void start(String actions) {
        Bundle set = new Bundle();
        set.putString("actions", actions);
        // The count matches the action string, e.g. "01" gives "2". With isRandomable false, the
        // tests expect the actions in that order.
        set.putString("selectActionsNum", String.valueOf(actions.length()));
        set.putBoolean("isRandomable", false);
        set.putString("singleActionDectTime", "30");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GarraDorActivity.class)
                .putExtra("comprehensive_set", set);
        controller = Robolectric.buildActivity(GarraDorActivity.class, intent).setup();
        activity = controller.get();
        SurfaceHolder holder = activity.previewView.getHolder();
        // The holder's callbacks are called by hand at 480x640 so that the camera preview the
        // later frames go to is started.
        for (SurfaceHolder.Callback cb : shadowOf(activity.previewView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 480, 640);
        }
    }

    /** Upright 480x640 NV21 picture of the face at the top of stubs/native/FaceDetect.c; cx < 0 draws no face. */
    private static byte[] picture(int cx, int cy, boolean eyes, boolean mouthOpen) {
        // NV21: a 480x640 luma plane followed by half as many interleaved chroma bytes, 460800 in
        // all; background luma is 50 and chroma 128.
        byte[] f = new byte[480 * 640 * 3 / 2];
        java.util.Arrays.fill(f, 0, 480 * 640, (byte) 50);
        java.util.Arrays.fill(f, 480 * 640, f.length, (byte) 128);
        for (int y = 0; y < 640 && cx >= 0; y++) {
            for (int x = 0; x < 480; x++) {
                double ex = (x - cx) / 100.0, ey = (y - cy) / 130.0;
                // Eyes are radius-12 discs 45 px either side of centre and 40 px up. The mouth is
                // a 71-px-wide bar 60 px down, 13 px tall closed or 41 px open. Both sit inside a
                // 100 × 130 ellipse of luma 200; e.g. at (240, 320) the left eye is centred on
                // (195, 280).
                boolean eye = eyes && (Math.hypot(x - cx + 45, y - cy + 40) <= 12 || Math.hypot(x - cx - 45, y - cy + 40) <= 12);
                boolean mouth = Math.abs(x - cx) <= 35 && Math.abs(y - cy - 60) <= (mouthOpen ? 20 : 6);
                if (ex * ex + ey * ey <= 1) {
                    f[y * 480 + x] = (byte) (eye || mouth ? 30 : 200);
                }
            }
        }
        return f;
    }

    /** The picture on a grainy background (Y 0..100), whose JPEG is several times bigger. */
    private static byte[] grainy(byte[] f) {
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 480 * 640; i++) {
            // Only pixels still at the background value 50 change, so the face (200 and 30) is
            // kept.
            if (f[i] == 50) {
                f[i] = (byte) random.nextInt(101);
            }
        }
        return f;
    }

    /** Hands the picture to the preview callback as the camera's raw landscape frame. */
    private void feed(byte[] upright) {
        // The same array is handed to the callback after this call, which takes the upright size,
        // rotation 90 and flag 1.
        UvcInputAPI.UVCYuvSPMirror(480, 640, upright, 90, 1);
        shadowOf(CameraUtils.camera).invokePreviewCallback(upright);
        // Idling runs what the frame posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle result() {
        Intent data = shadowOf(activity).getResultIntent();
        // The screen must answer RESULT_OK in every outcome read here, pass or fail.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return data.getBundleExtra("result");
    }

    @Test
    public void faceDoingTheActionsPasses() {
        start("01");
        feed(picture(240, 320, true, false));
        // Advancing 1 ms lets the first hint's toast show; "01" asks for gaze first, then shake.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(com.dravelin.feacapan.R.string.htjc_action_hint_gaze), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 20; i++) {
            feed(picture(240, 320, true, false));
        }
        // 3 s of looper time ends the gaze step, and the next hint is shake.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(com.dravelin.feacapan.R.string.htjc_action_hint_shake), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            // Centre x cycles 240, 200, 280, so the face moves 40 px each way, for up to 40 frames
            // or until the screen finishes.
            feed(picture(new int[]{240, 200, 280}[i % 3], 320, true, false));
        }
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        Bundle result = result();
        assertTrue(result.getBoolean("check_pass"));
        // the picture comes encrypted by EncData: "HTED" "JPG", length, JPEG bytes XOR 0x5A
        byte[] pic = result.getByteArray("pic_result");
        // The 7-byte tag and a 4-byte length come first, so bytes 11 and 12 must unmask to FF D8,
        // the JPEG start-of-image marker.
        assertEquals("HTEDJPG", new String(pic, 0, 7));
        assertEquals(0xFF, (pic[11] ^ 0x5A) & 255);
        assertEquals(0xD8, (pic[12] ^ 0x5A) & 255);
    }

    @Test
    public void passesWithALaterFaceFrameWhenTheFirstMakesTooBigAPicture() {
        start("01");
        feed(picture(240, 320, true, false));
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        // the first face frames kept are grainy: their merged picture is over 100 KiB
        for (int i = 0; i < 20; i++) {
            // Frames 0 and 1 are grainy; the other 18 are plain.
            feed(i < 2 ? grainy(picture(240, 320, true, false)) : picture(240, 320, true, false));
        }
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            feed(picture(new int[]{240, 200, 280}[i % 3], 320, true, false));
        }
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertTrue(result().getBoolean("check_pass"));
    }

    @Test
    public void backWhileTheActionsRunLeavesWithTheBackResult() {
        start("01");
        feed(picture(240, 320, true, false));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(com.dravelin.feacapan.R.string.htjc_action_hint_gaze), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // pause() runs onPause, as the system would once finishing starts, before the result is
        // read.
        controller.pause();
        assertTrue(activity.isFinishing());
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        // A Back exit gives check_pass false and no mRezion code.
        assertNull(result.getString("mRezion"));
    }

    @Test
    public void noFaceFailsWithItsCode() {
        start("0");
        // cx = -1 draws only background: no face at all.
        feed(picture(-1, 0, false, false));
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        // Up to 12 more empty frames, stopping once the screen finishes.
        for (int i = 0; i < 12 && !activity.isFinishing(); i++) {
            feed(picture(-1, 0, false, false));
        }
        assertTrue(activity.isFinishing());
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        assertEquals("-1002", result.getString("mRezion"));
    }

    @Test
    public void tapOnTheCloseControlClosesTheScreen() {
        start("0");
        // a finger on the X that shows: the other screen's htjc_iv_return lies under this screen's iv_return
        View x = activity.findViewById(com.dravelin.feacapan.R.id.htjc_iv_return);
        int[] at = new int[2];
        // Window coordinates of the X's centre, which the decor view's dispatch uses, so the touch
        // goes to whichever view lies on top there.
        x.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, at[0] + x.getWidth() / 2f, at[1] + x.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFramesTimesOut() throws InterruptedException {
        start("0");
        Object pollTimer = ReflectionHelpers.getField(activity, "pollTimer");
        // Cuts the poll timer's timeout to 1 s through reflection.
        ReflectionHelpers.setField(pollTimer, "timeoutSeconds", 1);
        // Real sleeps, up to 50 × 100 ms = 5 s with no frames fed, idling after each one so what
        // the timer posts runs.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        Bundle result = result();
        assertFalse(result.getBoolean("check_pass"));
        assertEquals("-1001", result.getString("mRezion"));
    }
}

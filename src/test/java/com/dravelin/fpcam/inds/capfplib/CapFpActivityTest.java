/*
 * Drives the fingerprint capture screen under Robolectric with native graphics, a back-facing
 * camera reported at orientation 90, and the camera permission granted. Each test starts the
 * screen and sets camera parameters. It fires the surface callbacks by hand and draws the window
 * so the frame view sizes itself. It then simulates a tap, autofocus and the JPEG callback with a
 * synthetic photo. Tests check the quality dialog, the saved crop, the result returned to the
 * caller and the camera state. Further tests cover rotating the capture direction, going to the
 * background and back, an undecodable JPEG, and redrawing the frame after a resize.
 */
package com.dravelin.fpcam.inds.capfplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dravelin.feacapan.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CapFpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CapFpActivity activity;
    private ActivityController<CapFpActivity> controller;

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registered as camera 0 before any screen starts, so opening the camera finds it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the screen as MainActivity does; the device reports its camera and surface. */
    private void start() {
        // setup() runs create, start and resume, so the camera is already open when its parameters
        // are set below.
        controller = Robolectric.buildActivity(CapFpActivity.class, new Intent(app, CapFpActivity.class)).setup();
        activity = controller.get();
        Camera.Parameters p = activity.camera.getParameters();
        p.set("focus-mode-values", "auto");
        p.set("vertical-view-angle", "50");
        p.set("focus-distances", "0.1,0.12,Infinity");
        activity.camera.setParameters(p);
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself. The callbacks are fired by hand with the
        // view's size, as a display would.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
        showScreen();
    }

    /** Draws the window as the display would (FpView sizes its frame while drawing). */
    private void showScreen() {
        View root = activity.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** 800x600 camera JPEG: concentric ridges (period 12 px) like a fingertip, or flat grey. */
    private static byte[] photo(boolean ridges) {
        int w = 800, h = 600;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distance from the centre, with y stretched by 1.3, so the rings are ellipses.
                double r = Math.hypot(x - w / 2.0, (y - h / 2.0) * 1.3);
                // sin(r·π/6) repeats every 12 px of r, so brightness swings 128±100 across each
                // ridge. For example, g is 128 at r = 0 and 228 at r = 3. A flat photo is 128
                // everywhere.
                int g = ridges ? (int) (128 + 100 * Math.sin(r * Math.PI / 6)) : 128;
                // Opaque grey: the same g in the red, green and blue bytes.
                px[y * w + x] = 0xFF000000 | g << 16 | g << 8 | g;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A tap on the screen; the camera focuses and hands the JPEG to the pending callback. */
    private AlertDialog takePicture(byte[] jpeg) {
        activity.fpView.performClick();
        // The tap waits on autofocus. Success is reported here, and the pending JPEG callback is
        // then read from the camera through reflection and called with the photo.
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(activity.camera, "mJpegCallback");
        jpegCallback.onPictureTaken(jpeg, activity.camera);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the picture produced no dialog, as for an undecodable JPEG.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // The quality dialog's content is a single TextView.
        android.widget.TextView text = (android.widget.TextView) shadowOf(dialog).getView();
        return text.getText().toString();
    }

    @Test
    public void pictureConfirmedReturnsSavedFingerprint() throws Exception {
        start();
        AlertDialog dialog = takePicture(photo(true));
        String msg = message(dialog);
        // The quality is the last word of the message; a ridged photo must score above 20.
        int quality = Integer.parseInt(msg.substring(msg.lastIndexOf(' ') + 1));
        assertTrue(msg, quality > 20);
        confirmAndCheckSaved(dialog);
    }

    private void confirmAndCheckSaved(AlertDialog dialog) throws Exception {
        // Confirming must finish the screen with RESULT_OK and an "fpname" file holding a 330x440
        // crop.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String name = shadowOf(activity).getResultIntent().getStringExtra("fpname");
        try (InputStream in = activity.openFileInput(name)) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(330, saved.getWidth());
            assertEquals(440, saved.getHeight());
        }
    }

    private static void click(View view) {
        view.performClick();
        // Runs the work the click posted before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flatPictureOffersOnlyRetakeWhichDeletesTheFile() {
        start();
        AlertDialog dialog = takePicture(photo(false));
        // A flat photo scores 0, so the positive button is hidden, yet its file has already been
        // written.
        assertTrue(message(dialog).endsWith(" 0"));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // The file name is read from the screen's own intent extras.
        String name = activity.getIntent().getStringExtra("fpname");
        assertTrue(app.getFileStreamPath(name).exists());
        assertEquals(View.VISIBLE, activity.recaptureView.getVisibility());

        // Retake must delete that file, close the dialog, keep the screen open, restart the
        // preview, and swap the capture and retake views back.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(app.getFileStreamPath(name).exists());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(View.VISIBLE, activity.captureView.getVisibility());
        assertEquals(View.INVISIBLE, activity.recaptureView.getVisibility());
    }

    @Test
    public void rotationCyclesDirectionsAndBackCancelsKeepingIt() throws Exception {
        start();
        assertEquals(CapFpDirec.Left, activity.fpView.direction);
        // Each rotate click advances Left to Top to Right and back to Left. The activity and the
        // frame view must agree after every step.
        CapFpDirec[] cycle = {CapFpDirec.Top, CapFpDirec.Right, CapFpDirec.Left, CapFpDirec.Top};
        for (CapFpDirec expected : cycle) {
            click(activity.rotateView);
            assertEquals(expected, activity.direction);
            assertEquals(expected, activity.fpView.direction);
        }
        // Back cancels with no "fpname", but the last direction, Top, is kept.
        click(activity.backView);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("fpname"));

        // the next capture opens in the kept direction, and its crop is turned upright
        start();
        // A new screen opens in the direction kept from the last one.
        assertEquals(CapFpDirec.Top, activity.fpView.direction);
        confirmAndCheckSaved(takePicture(photo(true)));
    }

    @Test
    public void backgroundAndReturnKeepsTheCameraWorking() throws Exception {
        start();
        // Pause and stop, destroy the surface, then restart, resume and recreate it. The camera
        // must still be held and previewing.
        controller.pause().stop();
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        controller.restart().resume();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        showScreen();
        assertFalse(shadowOf(activity.camera).isReleased());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        confirmAndCheckSaved(takePicture(photo(true)));
    }

    @Test
    public void failedDecodeLetsTheNextPictureBeTaken() throws Exception {
        start();
        // Bytes that are not a JPEG show the "Decode JPG Failed" toast and no dialog. Preview
        // keeps running, so the next picture still works.
        assertNull(takePicture("not a jpeg".getBytes()));
        assertEquals("Decode JPG Failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        confirmAndCheckSaved(takePicture(photo(true)));
    }

    @Test
    public void resizedFrameDrawsOnlyItsCurrentOutline() {
        // FpView is built on its own and laid out at 600x1000, then drawn once before being
        // resized.
        FpView view = new FpView(app, null);
        view.setDirection(CapFpDirec.Left, 0);
        view.layout(0, 0, 600, 1000);
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888)));
        // at 600x800 the opening spans y 320..480; the 600x1000 outline lay on y 400
        view.layout(0, 0, 600, 800);
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(b));
        // Every pixel on the left half of row 400 must stay 0, meaning fully transparent, so no
        // outline from the earlier size survives.
        for (int x = 0; x < 300; x++) {
            assertEquals("pixel " + x + ",400", 0, b.getPixel(x, 400));
        }
    }
}

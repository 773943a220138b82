/*
 * Stand-in for the phone's hardware under Robolectric (host driver only, not a test):
 * the front and back cameras (preview frames from image files, a picture for a pending
 * takePicture, autofocus that completes), the preview surfaces (surfaceCreated/Changed/
 * Destroyed, which Robolectric's SurfaceView never sends), the display (draws the window) and the microphone (samples from a
 * WAV file, silence otherwise, at the recorder's rate in real time) and the speaker (each sound
 * clip plays for 200 ms). Robolectric's Camera, AudioRecord and MediaPlayer shadows keep the
 * state; this class supplies what only a device would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.sampled.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

public class Device {
    public static Camera openCamera;
    public static byte[] nextPicture;
    static final Map<SurfaceHolder.Callback, SurfaceHolder> created = new IdentityHashMap<>();
    static final Mic mic = new Mic();

    /** Back camera 0 (sensor 90), front camera 1 (sensor 270); the microphone; the speaker. */
    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowAudioRecord.setSourceProvider(ar -> { mic.setFormat(ar); return mic; });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The camera shadow: remembers the open camera and keeps takePicture pending. */
    @Implements(Camera.class)
    public static class Cam extends ShadowCamera {
        @RealObject Camera real;
        Camera.ShutterCallback shutter;
        Camera.PictureCallback raw, postview, jpeg;
        boolean pending;

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            openCamera = ShadowCamera.open(id);
            // parameters that a real camera reports and Robolectric's leaves out
            Camera.Parameters p = openCamera.getParameters();
            p.set("focus-mode-values", "auto");
            p.set("vertical-view-angle", "50");
            p.set("focus-distances", "0.1,0.12,Infinity");
            openCamera.setParameters(p);
            return openCamera;
        }

        @Implementation
        protected void release() {
            super.release();
            if (openCamera == real) openCamera = null;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback j) {
            takePicture(s, r, null, j);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback p, Camera.PictureCallback j) {
            shutter = s; raw = r; postview = p; jpeg = j; pending = true;
        }

        /** Turns the preview only: unlike ShadowCamera's, the sensor's CameraInfo.orientation stays. */
        @Implementation
        protected void setDisplayOrientation(int degrees) {
            int id = ShadowCamera.getLastOpenedCameraId();
            Camera.CameraInfo sensor = new Camera.CameraInfo();
            Camera.getCameraInfo(id, sensor);
            super.setDisplayOrientation(degrees);
            ShadowCamera.addCameraInfo(id, sensor);
        }
    }

    static Cam cam() {
        return openCamera == null ? null : (Cam) shadowOf(openCamera);
    }

    /** What a device does by itself between two moments: focus, take the picture, show surfaces. */
    static void tick(Activity top) {
        Cam c = cam();
        if (c != null && c.hasRequestedAutoFocus()) c.invokeAutoFocusCallback(true, openCamera);
        c = cam();
        if (c != null && c.pending && nextPicture != null) {
            byte[] data = nextPicture;
            nextPicture = null;
            c.pending = false;
            if (c.shutter != null) c.shutter.onShutter();
            if (c.raw != null) c.raw.onPictureTaken(null, openCamera);
            if (c.postview != null) c.postview.onPictureTaken(null, openCamera);
            if (c.jpeg != null) c.jpeg.onPictureTaken(data, openCamera);
        }
        if (top != null && !top.isFinishing()) surfaces(top.getWindow().getDecorView(), true);
    }

    /** The display: draws the window once, as a screen refresh does (views measure their shapes in onDraw). */
    static void display(Activity top) {
        View d = top == null || top.isFinishing() ? null : top.getWindow().getDecorView();
        if (d != null && d.getWidth() > 0 && d.getHeight() > 0) {
            d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    /** Creates (show) or destroys (!show) the surfaces of the SurfaceViews under v. */
    static void surfaces(View v, boolean show) {
        if (v instanceof SurfaceView && (v.isShown() || !show)) {
            SurfaceHolder h = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                if (!show && created.remove(cb) != null) cb.surfaceDestroyed(h);
                if (!show || created.put(cb, h) != null) continue;
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, PixelFormat.RGBA_8888, Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1));
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            surfaces(((ViewGroup) v).getChildAt(i), show);
        }
    }

    /** An image file as an NV21 preview frame at the camera's preview size (full-range BT.601). */
    static byte[] frame(File f, int w, int h) throws Exception {
        BufferedImage img = ImageIO.read(f);
        if (img == null) throw new IllegalArgumentException("not an image: " + f);
        BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = s.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = s.getRGB(x, y), r = (p >> 16) & 255, gr = (p >> 8) & 255, b = p & 255;
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * gr + 0.114 * b);
            }
        }
        for (int y = 0; y < h - 1; y += 2) {
            for (int x = 0; x < w - 1; x += 2) {
                double r = 0, gr = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int p = s.getRGB(x + (k & 1), y + (k >> 1));
                    r += ((p >> 16) & 255) / 4.0; gr += ((p >> 8) & 255) / 4.0; b += (p & 255) / 4.0;
                }
                int i = w * h + (y / 2) * w + x;
                out[i] = (byte) clamp(128 + 0.5 * r - 0.418688 * gr - 0.081312 * b);
                out[i + 1] = (byte) clamp(128 - 0.168736 * r - 0.331264 * gr + 0.5 * b);
            }
        }
        return out;
    }

    static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** The microphone: queued PCM (16-bit little-endian at the recorder's rate), then silence. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        int rate = 16000, channels = 1;
        byte[] data = new byte[0];
        int pos;

        synchronized void setFormat(AudioRecord ar) {
            if (ar.getSampleRate() > 0) rate = ar.getSampleRate();
            if (ar.getChannelCount() > 0) channels = ar.getChannelCount();
        }

        /** Queues a WAV file converted to the recorder's format; returns its length in ms. */
        synchronized long load(File f) throws Exception {
            AudioFormat want = new AudioFormat(rate, 16, channels, true, false);
            AudioInputStream in = AudioSystem.getAudioInputStream(f);
            if (!in.getFormat().matches(want)) in = AudioSystem.getAudioInputStream(want, in);
            data = in.readAllBytes();
            pos = 0;
            return data.length * 1000L / (2L * channels * rate);
        }

        @Override
        public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            size &= ~1;
            int n;
            synchronized (this) {
                n = Math.min(size, data.length - pos);
                System.arraycopy(data, pos, buf, off, n);
                pos += n;
            }
            Arrays.fill(buf, off + n, off + size, (byte) 0);
            try {
                Thread.sleep(Math.max(1, size * 1000L / (2L * channels * rate)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}

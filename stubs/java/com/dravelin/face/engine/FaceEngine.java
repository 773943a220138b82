package com.dravelin.face.engine;

/*
 * Stand-in for the face SDK facade com.dravelin.face.engine.FaceEngine, which no registry
 * serves. It is built on the native stand-ins through the project's wrappers FaceDetect and
 * FaceGarraDor (com.dravelin.THID): faces come from FaceDetect.detect, each action's state from
 * FaceGarraDor.detectLive with the movement set by THIDSetMethod. putFrame drives the listeners
 * from the frames it gets.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dravelin.THID.FaceSDK.FaceGarraDor;
import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.dravelin.THID.facedetectv1small.GarraDor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaceEngine {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    /** THIDMovementType.Idle: no action running */
    public static final int IDLE = 6;

    public interface Listener {
        default void onEvent() {
        }
    }

    /** Bad3DStructure during an action */
    public interface OnFaceFailListener extends Listener { void onEvent(); }
    public interface OnBadColorListener extends Listener { void onEvent(); }
    public interface OnBadContinuityListener extends Listener { void onEvent(); }
    /** the wrong movement, or a detection/liveness error */
    public interface OnBadMovementListener extends Listener { void onEvent(); }
    /** no face for more than 10 frames of an action */
    public interface OnBadAngleListener extends Listener { void onEvent(); }
    /** more than one face for more than 3 frames of an action */
    public interface OnBadPositionListener extends Listener { void onEvent(); }
    /** the running action passed */
    public interface OnGarraDorPassListener extends Listener { void onEvent(); }
    public interface OnFrameListener extends Listener { void onEvent(); }
    /** a face was checked inside the guide box (detectFace with guideCheck) */
    public interface OnCheckListener extends Listener { void onEvent(); }
    /** a face came into the picture */
    public interface OnFaceFoundListener extends Listener { void onEvent(); }
    /** the first frame of an action */
    public interface OnStartListener extends Listener { void onEvent(); }
    public interface OnAngleListener extends Listener { }
    public interface OnUnusedListener extends Listener { }

    private static FaceEngine current;
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static FaceDetect detector;
    private static int[] actions = new int[0];
    private static int autoIndex;
    private static boolean enabled;
    private static int action = IDLE;
    private static int frameIndex;
    private static boolean started;
    private static boolean passed;
    private static boolean facePresent;
    private static int actionFrames;
    private static int faceFrames;
    private static int noFaceCount;
    private static int multiFaceCount;

    public FaceEngine() {
        current = this;
    }

    /** 0 when ready; -10 without actions; else the detector's or the liveness engine's code */
    public static synchronized int init(Context context, int[] actionList) {
        if (actionList == null || actionList.length == 0) {
            return -10;
        }
        listeners.clear();
        actions = actionList.clone();
        autoIndex = 0;
        clearState();
        detector = new FaceDetect();
        int[] window = {WIDTH, HEIGHT, 80, 60};
        int result = detector.initFaceDetect();
        if (result == 0) {
            result = FaceGarraDor.initGarraDor(window);
        }
        if (result == 0) {
            result = FaceGarraDor.THIDInitGarraDorChannel(0, window);
        }
        return result;
    }

    public static FaceEngine getCurrent() {
        return current;
    }

    /** Registers a listener; one of each kind, a later one replaces an earlier one. */
    public static void setListener(Listener listener) {
        for (Listener l : listeners) {
            if (l.getClass() == listener.getClass()) {
                listeners.remove(l);
            }
        }
        listeners.add(listener);
    }

    /** With true the engine runs the init actions itself: the first after a face is found,
     *  the next after each pass. The screen turns this off and sets each action itself. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The action (a THIDMovementType ordinal) that the following frames are judged for. */
    public static synchronized void setActions(int[] list) {
        action = list[0];
        started = false;
        passed = false;
        actionFrames = 0;
        faceFrames = 0;
        noFaceCount = 0;
        multiFaceCount = 0;
        FaceGarraDor.THIDSetMethod(0, new int[]{action}, 1);
    }

    public static int getFrameIndex() {
        return frameIndex;
    }

    public static void setFrameIndex(int index) {
        frameIndex = index;
    }

    private static void fire(Class<? extends Listener> type) {
        for (Listener l : listeners) {
            if (type.isInstance(l)) {
                l.onEvent();
            }
        }
    }

    private static int countFaces(byte[] gray, Rect bound, FaceDetect.FaceBox[] faces) {
        for (int i = 0; i < faces.length; i++) {
            faces[i] = new FaceDetect.FaceBox();
        }
        int[] size = {faces.length};
        if (detector == null || detector.detect(gray, WIDTH, HEIGHT, bound, 60, faces, size) != 0) {
            return 0;
        }
        return size[0];
    }

    /** One upright 480x640 NV21 frame. */
    public static synchronized void putFrame(byte[] nv21) {
        frameIndex++;
        fire(OnFrameListener.class);
        int faces = countFaces(nv21, new Rect(0, 0, WIDTH, HEIGHT), new FaceDetect.FaceBox[4]);
        if (faces > 0 && !facePresent) {
            fire(OnFaceFoundListener.class);
        }
        facePresent = faces > 0;
        if (action == IDLE) {
            if (enabled && facePresent && autoIndex < actions.length) {
                setActions(new int[]{actions[autoIndex++]});
            }
            return;
        }
        if (passed) {
            return;
        }
        if (!started) {
            started = true;
            fire(OnStartListener.class);
        }
        actionFrames++;
        noFaceCount = faces == 0 ? noFaceCount + 1 : 0;
        multiFaceCount = faces > 1 ? multiFaceCount + 1 : 0;
        if (faces == 1) {
            faceFrames++;
        }
        int state = FaceGarraDor.detectLive(nv21, new int[16]);
        GarraDor.THIDMovementLiveState[] states = GarraDor.THIDMovementLiveState.values();
        switch (state >= 0 && state < states.length ? states[state] : GarraDor.THIDMovementLiveState.GarraDorError) {
            case IsLive:
                pass();
                break;
            case NoFace:
                noFaceCount = Math.max(noFaceCount, 1);
                break;
            case NotSingleFace:
                multiFaceCount = Math.max(multiFaceCount, 1);
                break;
            case BadMovementType:
            case FaceDetectError:
            case GarraDorError:
                fire(OnBadMovementListener.class);
                break;
            case BadColor:
                fire(OnBadColorListener.class);
                break;
            case Bad3DStructure:
                fire(OnFaceFailListener.class);
                break;
            case BadContinuity:
                fire(OnBadContinuityListener.class);
                break;
            default:
                break;
        }
        if (noFaceCount > 10) {
            fire(OnBadAngleListener.class);
        } else if (multiFaceCount > 3) {
            fire(OnBadPositionListener.class);
        }
    }

    private static void pass() {
        passed = true;
        fire(OnGarraDorPassListener.class);
        if (enabled) {
            setActions(new int[]{IDLE});
        }
    }

    /** The one face in the upright NV21 frame (inside roi when guideCheck), else null. */
    public static FaceDetect.FaceInfo detectFace(FaceDetect.FaceBox roi, byte[] nv21, boolean guideCheck) {
        Rect bound = roi == null ? new Rect(0, 0, WIDTH, HEIGHT)
                : new Rect(roi.x, roi.y, roi.x + roi.width, roi.y + roi.height);
        FaceDetect.FaceInfo info = findFace(nv21, bound);
        if (info != null && guideCheck) {
            if (info.posX < bound.left || info.posY < bound.top || info.posX + info.width > bound.right
                    || info.posY + info.height > bound.bottom) {
                return null;
            }
            fire(OnCheckListener.class);
        }
        return info;
    }

    private static FaceDetect.FaceInfo findFace(byte[] gray, Rect bound) {
        FaceDetect.FaceBox[] faces = new FaceDetect.FaceBox[4];
        if (countFaces(gray, bound, faces) != 1) {
            return null;
        }
        FaceDetect.FaceBox b = faces[0];
        FaceDetect.FaceInfo info = new FaceDetect.FaceInfo();
        info.posX = b.x;
        info.posY = b.y;
        info.width = b.width;
        info.height = b.height;
        long sum = 0;
        long sq = 0;
        int n = 0;
        for (int y = Math.max(0, b.y); y < Math.min(HEIGHT, b.y + b.height); y++) {
            for (int x = Math.max(0, b.x); x < Math.min(WIDTH, b.x + b.width); x++) {
                int v = gray[y * WIDTH + x] & 255;
                sum += v;
                sq += v * v;
                n++;
            }
        }
        if (n > 0) {
            info.brightness = (float) sum / n;
            // contrast inside the face box stands for sharpness
            info.sharpness = (float) Math.sqrt(Math.max(0, (double) sq / n - info.brightness * info.brightness));
        }
        float[] out = new float[8];
        info.quality = detector.getFaceQuality(gray, new int[]{b.x, b.y, b.x + b.width, b.y + b.height}, out) == 0
                ? out[0] : info.sharpness;
        return info;
    }

    private static byte[] toGray(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() != WIDTH || bitmap.getHeight() != HEIGHT) {
            return null;
        }
        int[] px = new int[WIDTH * HEIGHT];
        bitmap.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        byte[] gray = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            gray[i] = (byte) ((((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8);
        }
        return gray;
    }

    /** Whether the saved picture shows one face. */
    public static boolean checkFace(Bitmap bitmap, String path) {
        return analyze(bitmap) != null;
    }

    /** The one face of an upright 480x640 picture, else null. */
    public static FaceDetect.FaceInfo analyze(Bitmap bitmap) {
        byte[] gray = toGray(bitmap);
        return gray == null ? null : findFace(gray, new Rect(0, 0, WIDTH, HEIGHT));
    }

    /** Forgets the face seen so far. */
    public static synchronized void clearFaces() {
        facePresent = false;
        faceFrames = 0;
    }

    /** Back to idle with no action, no counts. */
    public static synchronized void clearState() {
        action = IDLE;
        frameIndex = 0;
        started = false;
        passed = false;
        facePresent = false;
        actionFrames = 0;
        faceFrames = 0;
        noFaceCount = 0;
        multiFaceCount = 0;
    }

    public static synchronized void release() {
        current = null;
        action = IDLE;
    }

    /** Ends the running action. With judge, it passes when every one of its frames so far
     *  held one face (a face kept still in the picture). */
    public static synchronized void stop(boolean judge) {
        if (action == IDLE || passed) {
            return;
        }
        if (judge && actionFrames > 0 && faceFrames == actionFrames) {
            pass();
        } else {
            passed = true;
        }
    }
}

/*
 * Each DetectThread counts itself in runningThreads when it is created, runs
 * FaceGarraDor.detectLive under a lock held on the wrapper class, and writes back status only for
 * the current frame. The last thread to finish clears isProcessing. liveMethod decides which
 * movement type the engine is switched to before detection.
 */
package garrador;

import android.graphics.PointF;

import com.dravelin.THID.FaceSDK.FaceGarraDor;
import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.dravelin.THID.facedetectv1small.GarraDor;

/**
 * 活体检测对象: 两块帧缓冲 (frameSize 字节图像 + 1 字节帧序号) 与检测线程。
 * processFrame 每次提交一帧，线程结束后把活体状态和结果码留给下一次 processFrame 读取。
 */
public class GarraDorWrapper {

    public int width;
    public int height;
    public int frameSize;
    public byte[] buffer1;
    public byte[] buffer2;

    // 当前检测的动作
    public GarraDor.THIDMovementType liveMethod = GarraDor.THIDMovementType.Idle;
    public int sessionFlag;

    public FaceDetect.FaceBox[] rect;
    public PointF[] point;

    // 检测线程运行中，线程全部结束时清除
    public volatile boolean isProcessing = false;
    public int threadCount = 0;
    public DetectThread[] threads = new DetectThread[2];
    public int frameIndex = 0;

    // 上一次检测的活体状态 (THIDMovementLiveState 序号) 与结果码 (1: 有结论)
    public volatile int statusIndex = 0;
    public int[] resultCode = new int[1];
    public volatile GarraDor.THIDMovementLiveState lastStatus = GarraDor.THIDMovementLiveState.NoError;

    /**
     * Number of DetectThreads created and not yet finished, guarded by this wrapper's monitor;
     * when it falls to zero, isProcessing is cleared.
     */
    public int runningThreads = 0;
    /**
     * Ordinal most recently passed to THIDSetMethod, or -1 before the first call.
     */
    public int methodSet = -1;

    /**
     * 检测线程: 把 data 交给 FaceGarraDor.detectLive (动作先经 THIDSetMethod 设好)。
     * 返回时 io[0] 为结果码 (1: 该帧已判定)，io[1] 为活体状态 (THIDMovementLiveState 序号)。
     * index 1 是当前帧，index 2 是上一帧 (引擎按帧序号识别重复帧)；只记录当前帧的结论。
     */
    public class DetectThread extends Thread {
        public byte[] data;
        public int index;

        /**
         * The count rises when the thread object is created, before start, so a pair created
         * together keeps isProcessing set until both have finished.
         */
        public DetectThread() {
            synchronized (GarraDorWrapper.this) {
                runningThreads++;
            }
        }

        @Override
        public void run() {
            try {
                // liveMethod is read when the thread runs, not when it is built, so a change made
                // before start applies to this frame.
                int method = liveMethod.ordinal();
                int[] io = new int[8];
                int state;
                // The lock is on the class, not the instance, so the method switch and detectLive
                // from every wrapper's threads run one at a time, with no other call between
                // setting the method and using it.
                synchronized (GarraDorWrapper.class) {
                    // THIDSetMethod is called only when the movement type changes; two frames
                    // checking the same action set it once.
                    if (methodSet != method) {
                        methodSet = method;
                        FaceGarraDor.THIDSetMethod(0, new int[]{method}, 1);
                    }
                    state = FaceGarraDor.detectLive(data, io);
                }
                // Only the current frame (index 1) is recorded, and only when the returned state
                // is a valid THIDMovementLiveState ordinal; a negative or out-of-range value
                // leaves the previous status as it was.
                if (index == 1 && state >= 0 && state < GarraDor.THIDMovementLiveState.values().length) {
                    statusIndex = state;
                    resultCode[0] = io[0];
                    lastStatus = GarraDor.THIDMovementLiveState.values()[state];
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                synchronized (GarraDorWrapper.this) {
                    runningThreads--;
                    // The count is clamped at 0, and isProcessing is cleared only when the last
                    // running thread ends, including after an exception.
                    if (runningThreads <= 0) {
                        runningThreads = 0;
                        isProcessing = false;
                    }
                }
            }
        }
    }
}

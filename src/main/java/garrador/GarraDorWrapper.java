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

    public int runningThreads = 0;
    public int methodSet = -1;

    /**
     * 检测线程: 把 data 交给 FaceGarraDor.detectLive。
     * 参数块 info: [0] 线程序号 index (1 当前帧, 2 上一帧), [1] 动作 (THIDMovementType 序号),
     * [2] 宽, [3] 高; 返回时 [4] 活体状态 (THIDMovementLiveState 序号), [5] 结果码。
     */
    public class DetectThread extends Thread {
        public byte[] data;
        public int index;

        public DetectThread() {
            synchronized (GarraDorWrapper.this) {
                runningThreads++;
            }
        }

        @Override
        public void run() {
            try {
                GarraDor.THIDMovementType method = liveMethod;
                int[] info = new int[8];
                info[0] = index;
                info[1] = method.ordinal();
                info[2] = width;
                info[3] = height;
                int ret;
                synchronized (GarraDorWrapper.class) {
                    if (methodSet != method.ordinal()) {
                        methodSet = method.ordinal();
                        FaceGarraDor.THIDSetMethod(0, new int[]{methodSet}, 1);
                    }
                    ret = FaceGarraDor.detectLive(data, info);
                }
                // 当前帧的结论才记录
                if (ret == 0 && index == 1 && info[4] >= 0 && info[4] < GarraDor.THIDMovementLiveState.values().length) {
                    statusIndex = info[4];
                    resultCode[0] = info[5];
                    lastStatus = GarraDor.THIDMovementLiveState.values()[info[4]];
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                synchronized (GarraDorWrapper.this) {
                    runningThreads--;
                    if (runningThreads <= 0) {
                        runningThreads = 0;
                        isProcessing = false;
                    }
                }
            }
        }
    }
}

/*
 * Holds the static state for a face-guide step and a movement liveness check, which callers share
 * through public fields and listener slots. detectFace runs the native detector on a fixed 480x640
 * frame, fills the shared rect array and reads quality values. When asked, it scales the single
 * face box into preview coordinates, tests it against the guide box and fires the guide listeners.
 * processFrame copies each raw frame into one of the wrapper's two alternating buffers and waits
 * for the earlier DetectThreads to end before starting new ones. It then turns the status and
 * result code they left into listener calls. updateMethodIndex sets the expected movement, and
 * detector and mFaceGarraDorWrapper must be set before the matching calls.
 */
package garrador;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.dravelin.THID.facedetectv1small.GarraDor;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.application.GarraDorActivity;

import app.audio.SoundPlayer;
import config.AppConfig;
import app.garrador.listeners.ResetTask;
import app.garrador.listeners.SuccessNavigator;
import util.ImageUtils;
import util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.StringUtils;

// 活体检测助手类
public class FaceGarraDorHelper {

    // 活体检测对象
    public static GarraDorWrapper mFaceGarraDorWrapper = null;

    // 人脸检测对象
    public static FaceDetect detector = null;

    // 无人脸异常次数
    public static int noFaceCount;

    // 非单人脸异常次数
    public static int notSingleFaceCount;

    // 设置检测项
    public static int[] modes = {0, 1, 2};
    /**
     * Reset to 10 after every pass. processFrame treats only 0 specially, together with
     * bGarraDorClose.
     */
    public static int actionIndex = 10;

    // 检测到的人脸
    public static FaceDetect.FaceBox[] rect = new FaceDetect.FaceBox[10];
    /**
     * Handed to the wrapper on each processFrame call, along with rect, which detectFace replaces
     * with a fresh 20-element array on every call.
     */
    public static PointF[] point = new PointF[10];

    // 活体检测通过标志
    public static boolean bLivePass = false;

    // 活体检测通过帧数
    public static int nPassCount = 0;

    // 引导界面人脸检测连续通过次数
    public static int nSingleFaceCount = 0;

    // 为 true 且当前动作序号为 0 时直接视为活体检测通过
    public static boolean bGarraDorClose = false;

    /**
     * 修改当前检测到的动作
     * @param methodIdx 动作序号，取第 0 个元素
     */
    public static void updateMethodIndex(int[] methodIdx) {
        // The caller must pass a non-empty array whose first value is a valid ordinal of
        // GarraDor.THIDMovementType. Otherwise the lookup below throws after actionIndex and bLivePass have
        // already changed.
        Logger.log("hs", "328  methodIdx[0] = " + methodIdx[0], 'i');
        // Value 6 sets the pass flag and any other value clears it, and processFrame fires
        // livePassListener only while this flag is false.
        if (6 == methodIdx[0])
            bLivePass = true;
        else
            bLivePass = false;
        actionIndex = methodIdx[0];
        if (mFaceGarraDorWrapper != null) {
            // The value doubles as an ordinal into the movement enum, so it must be in range for
            // values().
            mFaceGarraDorWrapper.liveMethod = GarraDor.THIDMovementType.values()[methodIdx[0]];
        } else {
            Logger.log("hs", "mFaceGarraDorWrapper is null", 'i');
        }
    }
    /**
     * 人脸检测
     * @param previewRect 预览区域
     * @param guideRect   引导框位置
     * @param yuv         数据
     * @param checkGuide  为 false 时只返回人脸质量信息，不做引导框判断
     * @return 人脸信息，多人脸或人脸不在引导框内时为 null
     */
    public static FaceDetect.FaceInfo detectFace(Rect previewRect, Rect guideRect, byte[] yuv, boolean checkGuide)  {
        // Requires detector to be set. Detection always runs on a fixed 480x640 frame, so yuv
        // must hold one frame of that size and every coordinate below is in that space.
        float fRatio = 1.0f;

        // 得到矫正的人脸检测框
        Rect frameRect = new Rect();
        // The region covers the whole 480x640 frame and is written into params[2..5] below.
        frameRect.left = 0;    // 左起始
        frameRect.top = 0;                 //上起始
        frameRect.right = 480;          //右结束
        frameRect.bottom = 640;          //下结束

        // 进行人脸检测
        FaceDetect.FaceInfo faceInfo = new FaceDetect.FaceInfo();
        // Starts as the box capacity (20) and is then reused as the count of faces actually found.
        int[] nFaceSize = new int[1];
        nFaceSize[0] = 20;

        // rect is a new array on each call, so the wrapper keeps the old reference until the next
        // processFrame assigns rect to it again.
        rect = new FaceDetect.FaceBox[nFaceSize[0]];
        for (int i = 0; i < nFaceSize[0]; i++) {
            rect[i] = new FaceDetect.FaceBox();
        }

        // detector.buffer is both the parameter block and the result buffer, so writing params, running
        // detection and copying the results must all happen under the one lock.
        synchronized (FaceDetect.lock) {
            int[] params = detector.buffer;
            params[0] = 1;
            params[1] = 1;
            params[2] = frameRect.left;
            params[3] = frameRect.top;
            params[4] = frameRect.right;
            params[5] = frameRect.bottom;
            params[6] = 40;
            params[7] = 480;
            // Keeps the capacity so that a native face count outside 0..20 is dropped. The count
            // then stays 0, which is handled as no face.
            int maxFaceCount = nFaceSize[0];
            nFaceSize[0] = 0;
            boolean detected;
            try {
                // Only a return of 0 counts as success; any Throwable, including an unlinked
                // native method, also leaves the count at 0.
                detected = detector.jniFaceDetect(yuv, params, 480, 640) == 0;
            } catch (Throwable x) {
                detected = false;
            }
            if (detected) {
                // 结果数组：第 0 位为人脸数，从第 2 位起每张人脸占 8 位
                int[] result = detector.buffer;
                if (result[0] >= 0 && result[0] <= maxFaceCount) {
                    nFaceSize[0] = result[0];
                }
                for (int i = 0; i < nFaceSize[0]; i++) {
                    // For example, face 0 reads result[2..5] and face 1 reads result[10..13]. The
                    // other four slots of each 8-value block are not read. The slots are x, y,
                    // width, height, as FaceDetect.detect reads them; right and bottom are
                    // x + width and y + height below.
                    int offset = 8 * i + 2;
                    rect[i].x = result[offset];
                    rect[i].y = result[offset + 1];
                    rect[i].width = result[offset + 2];
                    rect[i].height = result[offset + 3];
                }
            }
        }

        // Built from rect[0] even when no face was found, in which case it holds the freshly
        // constructed box's values.
        int[] mRect = new int[4];
        mRect[0] = rect[0].x;
        mRect[1] = rect[0].y;
        mRect[2] = rect[0].x + rect[0].width;
        mRect[3] = rect[0].y + rect[0].height;


        // Quality is queried only when FaceDetect.loaded is set. If it is not set, or the call throws
        // or returns nonzero, faceInfo keeps its fields as constructed.
        if (FaceDetect.loaded) {
            float[] feature = new float[20];
            // The array has 20 slots and slot 9 is preset before the call; only slots 0 and 2 are
            // read back.
            feature[9] = 2.0f;
            // Starts nonzero so that a skipped or throwing call counts as failure, because only 0
            // copies the values.
            int res = -8;
            if (FaceDetect.loaded) {
                try {
                    res = detector.jniGetFaceQuality(yuv, null, 480, 640, mRect, feature, null);
                } catch (Throwable x) {
                }
            }
            if (res == 0) {
                // feature[2] feeds faceInfo.brightness, which is the value compared with 80 in the
                // brightness check below.
                faceInfo.quality = feature[0];
                faceInfo.brightness = feature[2];
            }
        }

        // No counters or listeners are touched here, so a caller gets faceInfo back even when no
        // face or several faces were found.
        if (!checkGuide)
            return faceInfo;

        // 人脸检测以及质量域值检测
        if (nFaceSize[0] > 1 ) {
            // Several faces break the streak and return null without firing any listener.
            nSingleFaceCount = 0;
            return null;
        } else if (nFaceSize[0] == 1) {
            // 日志中输出水平镜像后的左右坐标
            int mirroredLeft = 480 - (rect[0].x + rect[0].width);
            int mirroredRight = 480 - rect[0].x;

            Logger.log("hs", "rect[0].left=" + mirroredLeft + "rect[0].top=" + rect[0].y  + "rect[0].right=" + mirroredRight + "rect[0].bottom=" + (rect[0].y + rect[0].height),'d');

            // 将检测到的图片信息归一化到手机屏幕中
            float fw = previewRect.width()*fRatio;
            float fh = previewRect.height()*fRatio;

            // Maps frame pixels to preview pixels. For example, a 1080x1440 preview gives px = py
            // = 2.25, so a face with x=100 and width=200 spans 225 to 675.
            float px = fw/480.0f;
            float py = fh/640.0f;

            float relativeLeft = rect[0].x*px;
            float relativeTop = rect[0].y*py;
            float relativeRight = (rect[0].x + rect[0].width)*px;
            float relativeBottom = (rect[0].y + rect[0].height)*py;

            Logger.log("hs", "relativeLeft = " + relativeLeft + ", relativeTop = " + relativeTop + "relativeRight = " + relativeRight + ", relativeBottom = " + relativeBottom, 'i');

            // The comparisons are strict, so a box that touches any guide edge counts as a miss.
            if ((relativeTop >(guideRect.top)) && (relativeBottom < (guideRect.bottom)) &&
                    (relativeLeft >(guideRect.left)) && (relativeRight < (guideRect.right))) {

                // 检测人脸通过
                if (faceInfo.brightness > 80) {

                    if (singleFaceListener != null) {
                        singleFaceListener.onSingleFace();
                    }
                    nSingleFaceCount ++;
                } else {

                    // 光线过暗
                    nSingleFaceCount = 0;
                    if (darkLightListener != null) {
                        darkLightListener.onDarkLight();
                    }
                }

                // Five in-box, bright frames in a row finish the guide. For example, counts 1, 2,
                // 3, 4, 5 fire onGuideFinish on the fifth, and the count restarts at 0.
                if (nSingleFaceCount >= 5) {
                    nSingleFaceCount = 0;

                    if (guideFinishListener != null) {
                        guideFinishListener.onGuideFinish();
                    }

                }

            } else {
                // 人脸位置错误
                nSingleFaceCount = 0;

                if (faceMissListener != null) {
                    faceMissListener.onFaceMiss();
                }
                // A face outside the box returns null, while a dark in-box face still returns
                // faceInfo below.
                return null;
            }
        } else {
            // 未检测到人脸
            nSingleFaceCount = 0;

            if (faceMissListener != null) {
                faceMissListener.onFaceMiss();
            }
            return null;
        }

        return faceInfo;
    }

    /**
     * Listener decisions come from the results of the previous submission, read before the current
     * frame is handed to new threads.
     */
    public static void processFrame(byte[] rawData, FrameListener frameListener) {
        // 未初始化时直接返回
        if (FaceGarraDorHelper.mFaceGarraDorWrapper == null) return;

        // Gives the wrapper the current shared arrays each frame, because detectFace may have
        // replaced rect since the last call.
        mFaceGarraDorWrapper.rect = rect;
        mFaceGarraDorWrapper.point = point;

        int nResultCode = 0;
        GarraDor.THIDMovementLiveState lastStatus = null;
        // 检测空闲时提交新的一帧
        if (!mFaceGarraDorWrapper.isProcessing) {

            byte[][] buffers = new byte[2][];
            buffers[0] = mFaceGarraDorWrapper.buffer1;
            buffers[1] = mFaceGarraDorWrapper.buffer2;
            mFaceGarraDorWrapper.isProcessing = true;

            ByteBuffer dataBuf = ByteBuffer.wrap(rawData);
            //判断检测线程是否空闲，不空闲则等待
            for (int j = 0; j < mFaceGarraDorWrapper.threadCount; j++) {
                if (mFaceGarraDorWrapper.threads[j] == null
                        || !mFaceGarraDorWrapper.threads[j].isAlive()) {
                    continue;
                }
                try {
                    mFaceGarraDorWrapper.threads[j].join();
                    mFaceGarraDorWrapper.threads[j] = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // On the first frame there is no result yet, so lastStatus stays null and nResultCode
            // stays 0, and no listener branch fires.
            if (mFaceGarraDorWrapper.frameIndex > 0) {
                lastStatus =  GarraDor.THIDMovementLiveState.values()[mFaceGarraDorWrapper.statusIndex];
                nResultCode = mFaceGarraDorWrapper.resultCode[0];//检测结果
                mFaceGarraDorWrapper.lastStatus.ordinal();
            }

            //更新原始数据，末尾一字节记录帧序号
            dataBuf.get(buffers[mFaceGarraDorWrapper.frameIndex % 2], 0, mFaceGarraDorWrapper.frameSize);
            int frameIndex = mFaceGarraDorWrapper.frameIndex;
            buffers[frameIndex % 2][mFaceGarraDorWrapper.frameSize] = (byte) (frameIndex % 100);
            // Fixed at 2 here, so from the second frame on, the join loop above checks both thread
            // slots.
            mFaceGarraDorWrapper.threadCount = 2;
            // For example, frame 0 starts a single thread on buffer1 with index 1 and then breaks.
            // Frame 5 starts thread 0 on buffers[1] (frame 5) and thread 1 on buffers[0] (frame
            // 4), with indices 1 and 2.
            for (int i = 0; i < mFaceGarraDorWrapper.threadCount; i++) {
                mFaceGarraDorWrapper.threads[i] = mFaceGarraDorWrapper.new DetectThread();
                GarraDorWrapper.DetectThread thread = mFaceGarraDorWrapper.threads[i];
                thread.data = buffers[(mFaceGarraDorWrapper.frameIndex + i) % 2];
                thread.index = mFaceGarraDorWrapper.threadCount + i - 1;
                mFaceGarraDorWrapper.threads[i].start();

                if (mFaceGarraDorWrapper.frameIndex == 0) {
                    break;
                }
            }
            // Advances only when a frame was actually submitted, which keeps the buffer parity and
            // the tag byte in step.
            mFaceGarraDorWrapper.frameIndex++;
        }

        //进行活体判断
        final int methodIdx = actionIndex;
        final GarraDor.THIDMovementLiveState lastGarraDorResult = lastStatus;

        if (GarraDor.THIDMovementLiveState.NoFace == lastGarraDorResult) {
            // The eleventh NoFace status fires the listener. Other states do not clear this
            // counter, except the result-code-1 branch, so spaced-out NoFace results still add up.
            if(++noFaceCount<=10)return;
            // 未检测到人脸
            if (noFaceListener != null) {
                noFaceListener.onNoFace();
            }
            noFaceCount = 0;
        } else if (GarraDor.THIDMovementLiveState.NotSingleFace == lastGarraDorResult) {
            // The fourth NotSingleFace status fires the listener and then restarts the count.
            if(++notSingleFaceCount<=3)return;
            // 检测到多张人脸
            if (notSingleFaceListener != null) {
                notSingleFaceListener.onNotSingleFace();
            }
            notSingleFaceCount = 0;
        } else if (1 == nResultCode) {
            noFaceCount = 0;
            notSingleFaceCount = 0;


            //活体检测通过
            if ((GarraDor.THIDMovementLiveState.IsLive == lastGarraDorResult)|| ((0 == methodIdx)&& (bGarraDorClose))) {

                // Fires once per pass. Setting actionIndex to 10 also stops the bGarraDorClose
                // shortcut from firing again until updateMethodIndex sets 0 again.
                if (!bLivePass) {

                    bLivePass = true;
                    nPassCount = 0;
                    actionIndex = 10;
                    ImageUtils.imageIndex = 0;

                    if (livePassListener != null) {
                        livePassListener.onLivePass();
                    }
                }
            }
            else if (GarraDor.THIDMovementLiveState.Bad3DStructure == lastGarraDorResult) {
                // 图像3D结构异常
                if (bad3DListener != null) {
                    bad3DListener.onBad3DStructure();
                }
            } else if (GarraDor.THIDMovementLiveState.BadColor == lastGarraDorResult) {
                //判断图像结构与色彩空间和非真人色彩较大不符是否合理
                if (badColorListener != null) {
                    badColorListener.onBadColor();
                }
            } else if (GarraDor.THIDMovementLiveState.BadContinuity == lastGarraDorResult) {
                //RGB连续性判断是否合理
                if (badContinuityListener != null) {
                    badContinuityListener.onBadContinuity();
                }
            } else if (GarraDor.THIDMovementLiveState.FaceDetectError == lastGarraDorResult
                    || GarraDor.THIDMovementLiveState.BadMovementType == lastGarraDorResult
                    || GarraDor.THIDMovementLiveState.GarraDorError == lastGarraDorResult) {
                // 动作类型无效
                if (movementErrorListener != null) {
                    movementErrorListener.onBadMovement();
                }
            }
        }
    }

    // 回调接口
    // 无人脸
    public interface NoFaceListener { void onNoFace(); }
    /**
     * Each listener interface has one method, run by the GarraDorActivity listener that
     * registerCallbacks sets; null disables that reaction.
     */
    public static NoFaceListener noFaceListener = null;

    // 非单人脸
    public interface NotSingleFaceListener { void onNotSingleFace(); }
    public static NotSingleFaceListener notSingleFaceListener = null;

    // 动作类型无效
    public interface MovementErrorListener { void onBadMovement(); }
    public static MovementErrorListener movementErrorListener = null;

    // 图像色彩异常
    public interface BadColorListener { void onBadColor(); }
    public static BadColorListener badColorListener = null;

    // 图像3D结构异常
    public interface Bad3DStructureListener { void onBad3DStructure(); }
    public static Bad3DStructureListener bad3DListener = null;

    // 图像连续性异常
    public interface BadContinuityListener { void onBadContinuity(); }
    public static BadContinuityListener badContinuityListener = null;

    // 活体检测通过
    public interface LivePassListener { void onLivePass(); }
    public static LivePassListener livePassListener = null;

    // 检测到人脸，并且在引导框范围内
    public interface SingleFaceListener { void onSingleFace(); }
    public static SingleFaceListener singleFaceListener = null;

    // 检测到人脸过暗
    public interface DarkLightListener { void onDarkLight(); }
    public static DarkLightListener darkLightListener = null;

    // 检测到人脸位置错误
    public interface FaceMissListener { void onFaceMiss(); }
    public static FaceMissListener faceMissListener = null;

    // 前置检测通过，引导完毕
    public interface GuideFinishListener { void onGuideFinish(); }
    public static GuideFinishListener guideFinishListener = null;

    /**
     * Declares no methods, so it acts only as a type for the processFrame parameter.
     */
    public interface FrameListener {}
}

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

import com.dravelin.FaceSDK.FaceGarraDor;
import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facedetectv1small.GarraDor;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.application.GarraDorActivity;

import app.audio.SoundPlayer;
import config.AppConfig;
import app.garrador.listeners.ResetTask;
import app.garrador.listeners.SuccessNavigator;
import util.ImageUtils;
import util.LogUtils;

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
    public static FaceGarraDorWrapper mFaceGarraDorWrapper = null;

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
    public static FaceDetect.a_2[] rect = new FaceDetect.a_2[10];
    /**
     * Handed to the wrapper by reference on every processFrame call, together with rect.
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
     * @param pCompactMotionAssembly 动作序号，取第 0 个元素
     */
    public static void updateMethodIndex(int[] pCompactMotionAssembly) {
        // The caller must pass a non-empty array whose first value is a valid ordinal of
        // GarraDor.kj. Otherwise the lookup below throws after actionIndex and bLivePass have
        // already changed.
        LogUtils.log("hs", "328  methodIdx[0] = " + pCompactMotionAssembly[0], 'i');
        // Action 6 sets the pass flag, so processFrame skips pass handling while it is current.
        if (6 == pCompactMotionAssembly[0])
            bLivePass = true;
        else
            bLivePass = false;
        actionIndex = pCompactMotionAssembly[0];
        if (mFaceGarraDorWrapper != null) {
            mFaceGarraDorWrapper.mode = GarraDor.kj.values()[pCompactMotionAssembly[0]];
        } else {
            LogUtils.log("hs", "mFaceGarraDorWrapper is null", 'i');
        }
    }
    /**
     * 人脸检测
     * @param previewRect 预览区域
     * @param rectTip     引导框位置
     * @param pRGB        数据
     * @param bLog        为 false 时只返回人脸质量信息，不做引导框判断
     * @return 人脸信息，多人脸或人脸不在引导框内时为 null
     */
    public static FaceDetect.b_2 detectFace(Rect previewRect, Rect rectTip, byte[] pRGB, boolean bLog)  {
        // Requires detector to be set. Detection always runs on a fixed 480x640 frame, so pRGB
        // must hold one frame of that size and every coordinate below is in that space.
        float fRatio = 1.0f;

        // 得到矫正的人脸检测框
        Rect frameRect = new Rect();
        frameRect.left = 0;    // 左起始
        frameRect.top = 0;                 //上起始
        frameRect.right = 480;          //右结束
        frameRect.bottom = 640;          //下结束

        // 进行人脸检测
        FaceDetect.b_2 FaceInfo = new FaceDetect.b_2();
        int[] nFaceSize = new int[1];
        nFaceSize[0] = 20;

        // The array is rebuilt with 20 fresh entries on every call, so rect[0] can be read below
        // even when no face is found. It then holds the values of a freshly constructed entry.
        rect = new FaceDetect.a_2[nFaceSize[0]];
        for (int i = 0; i < nFaceSize[0]; i++) {
            rect[i] = new FaceDetect.a_2();
        }

        // detector.a is both the parameter block and the result buffer, so writing params, running
        // detection and copying the results must all happen under the one lock.
        synchronized (FaceDetect.c) {
            int[] params = detector.a;
            params[0] = 1;
            params[1] = 1;
            params[2] = frameRect.left;
            params[3] = frameRect.top;
            params[4] = frameRect.right;
            params[5] = frameRect.bottom;
            params[6] = 40;
            params[7] = 480;
            int maxFaceCount = nFaceSize[0];
            nFaceSize[0] = 0;
            boolean detected;
            try {
                // Any exception from native code counts as no detection, leaving the face count at
                // 0.
                detected = detector.jniFaceDetect(pRGB, params, 480, 640) == 0;
            } catch (Throwable x) {
                detected = false;
            }
            if (detected) {
                // 结果数组：第 0 位为人脸数，从第 2 位起每张人脸占 8 位
                int[] result = detector.a;
                // A count outside 0..20 is discarded and treated as no face, so the copy loop
                // never reads past the 20 allocated entries.
                if (result[0] >= 0 && result[0] <= maxFaceCount) {
                    nFaceSize[0] = result[0];
                }
                for (int i = 0; i < nFaceSize[0]; i++) {
                    // For example, face 0 reads result[2..5] and face 1 reads result[10..13]. The
                    // other four slots of each 8-value block are not read.
                    int offset = 8 * i + 2;
                    rect[i].a = result[offset];
                    rect[i].b = result[offset + 1];
                    rect[i].c = result[offset + 2];
                    rect[i].d = result[offset + 3];
                }
            }
        }

        int[] mRect = new int[4];
        mRect[0] = rect[0].a;
        mRect[1] = rect[0].b;
        mRect[2] = rect[0].c;
        mRect[3] = rect[0].d;


        // Quality is queried only when FaceDetect.b is set. If it is not set, or the call throws
        // or returns nonzero, FaceInfo keeps its fields as constructed.
        if (FaceDetect.b) {
            float[] feature = new float[20];
            feature[9] = 2.0f;
            int res = -8;
            if (FaceDetect.b) {
                try {
                    res = detector.jniGetFaceQuality(pRGB, null, 480, 640, mRect, feature, null);
                } catch (Throwable x) {
                }
            }
            if (res == 0) {
                // feature[2] feeds FaceInfo.b, which is the value compared with 80 in the
                // brightness check below.
                FaceInfo.a = feature[0];
                FaceInfo.b = feature[2];
            }
        }

        // This early return skips the guide-box logic, so nSingleFaceCount and the listeners are
        // untouched in this mode, even with zero or several faces.
        if (!bLog)
            return FaceInfo;

        // 人脸检测以及质量域值检测
        if (nFaceSize[0] > 1 ) {
            nSingleFaceCount = 0;
            return null;
        } else if (nFaceSize[0] == 1) {
            // 日志中输出水平镜像后的左右坐标
            int mirroredLeft = 480 - rect[0].c;
            int mirroredRight = 480 - rect[0].a;

            LogUtils.log("hs", "rect[0].left=" + mirroredLeft + "rect[0].top=" + rect[0].b  + "rect[0].right=" + mirroredRight + "rect[0].bottom=" + rect[0].d,'d');

            // 将检测到的图片信息归一化到手机屏幕中
            float fw = previewRect.width()*fRatio;
            float fh = previewRect.height()*fRatio;

            // Maps detector pixels to preview pixels. For example, a 1080x1440 preview gives px =
            // py = 2.25, so a left edge of 100 becomes 225.
            float px = fw/480.0f;
            float py = fh/640.0f;

            float relativeLeft = rect[0].a*px;
            float relativeTop = rect[0].b*py;
            float relativeRight = rect[0].c*px;
            float relativeBottom = rect[0].d*py;

            LogUtils.log("hs", "relativeLeft = " + relativeLeft + ", relativeTop = " + relativeTop + "relativeRight = " + relativeRight + ", relativeBottom = " + relativeBottom, 'i');

            // The comparisons are strict, so a face touching the guide-box edge counts as outside.
            if ((relativeTop >(rectTip.top)) && (relativeBottom < (rectTip.bottom)) &&
                    (relativeLeft >(rectTip.left)) && (relativeRight < (rectTip.right))) {

                // 检测人脸通过
                if (FaceInfo.b > 80) {

                    // The listener fields must hold the GarraDorActivity implementation classes.
                    // Any other implementation makes these casts throw.
                    if (singleFaceListener != null) {
                        GarraDorActivity.SingleFaceListenerImpl listener =
                                (GarraDorActivity.SingleFaceListenerImpl) singleFaceListener;
                        listener.this$0.guideAnimation.stop();
                        RelativeLayout layout = listener.this$0.guideLayout;
                        if (layout != null) {
                            layout.setVisibility(4);
                            LogUtils.log(listener.this$0.tag, "\u5355\u5e27\u4eba\u8138\u68c0\u6d4b\u901a\u8fc7", 'i');
                        }
                    }
                    // Counts consecutive good frames. Any frame with several faces, no face, a
                    // misplaced face or dark light resets it to 0.
                    nSingleFaceCount ++;
                } else {

                    // 光线过暗
                    nSingleFaceCount = 0;
                    if (darkLightListener != null) {
                        GarraDorActivity.DarkLightListenerImpl listener =
                                (GarraDorActivity.DarkLightListenerImpl) darkLightListener;
                        GarraDorActivity activity = listener.this$0;
                        RelativeLayout layout = activity.guideLayout;
                        if (layout != null) {
                            layout.setVisibility(0);
                        }
                        TextView view = activity.tipText;
                        if (view != null) {
                            Resources resources = activity.getResources();
                            view.setText(resources.getString(activity.getResources()
                                    .getIdentifier("htjc_guide_remind_dark", "string", activity.getPackageName())));
                        }
                        LogUtils.log(listener.this$0.tag, "\u5149\u7ebf\u8fc7\u6697", 'i');
                    }
                }

                // Five consecutive good frames end the guide phase. The counter is cleared so the
                // next phase starts from zero.
                if (nSingleFaceCount >= 5) {
                    nSingleFaceCount = 0;

                    if (guideFinishListener != null) {
                        GarraDorActivity.GuideFinishListenerImpl listener =
                                (GarraDorActivity.GuideFinishListenerImpl) guideFinishListener;
                        RelativeLayout layout = listener.this$0.guideLayout;
                        if (layout != null) {
                            layout.setVisibility(8);
                        }
                        GarraDorActivity activity = listener.this$0;
                        // This guard keeps the hand-over to action detection from running twice
                        // when further good frames arrive.
                        if (!activity.isDetecting && (activity.startAllowed || !activity.startBlocked)) {
                            activity.isDetecting = true;
                            GarraDorActivity.TimeoutTask timeoutTask = activity.timeoutTask;
                            if (timeoutTask != null) {
                                timeoutTask.cancel();
                                activity.timeoutTask = null;
                            }
                            activity.isDetecting = true;
                            activity.detectLayout.setVisibility(0);
                            activity.guideView.setVisibility(8);
                            activity.handler.postDelayed(new ResetTask(activity), 100L);
                            LogUtils.log(listener.this$0.tag,
                                    "\u5f15\u5bfc\u8fc7\u7a0b\u7ed3\u675f\uff0c\u5f00\u59cb\u52a8\u4f5c\u68c0\u6d4b",
                                    'i');
                        }
                    }

                }

            } else {
                // 人脸位置错误
                nSingleFaceCount = 0;

                if (faceMissListener != null) {
                    ((GarraDorActivity.FaceMissListenerImpl) faceMissListener).onFaceMiss();
                }
                return null;
            }
        } else {
            // 未检测到人脸
            nSingleFaceCount = 0;

            if (faceMissListener != null) {
                ((GarraDorActivity.FaceMissListenerImpl) faceMissListener).onFaceMiss();
            }
            return null;
        }

        // This is also reached in the dark-light case, so a non-null return does not mean the
        // guide check passed.
        return FaceInfo;
    }

    /**
     * Submits rawData to the detection threads and acts on the status of the previous submission,
     * so every decision here lags one frame behind. rawData must hold at least frameSize bytes,
     * and each wrapper buffer frameSize + 1.
     */
    public static void processFrame(byte[] rawData, FrameListener frameListener) {
        // 未初始化时直接返回
        if (FaceGarraDorHelper.mFaceGarraDorWrapper == null) return;

        mFaceGarraDorWrapper.rect = rect;
        mFaceGarraDorWrapper.point = point;

        // These defaults mean there is nothing to act on. While isProcessing is already true no
        // frame is submitted, lastStatus stays null and nResultCode stays 0, so none of the
        // branches below fire.
        int nResultCode = 0;
        GarraDor.hs lastStatus = null;
        // 检测空闲时提交新的一帧
        if (!mFaceGarraDorWrapper.isProcessing) {

            byte[][] data2 = new byte[2][];
            data2[0] = mFaceGarraDorWrapper.mdata1;
            data2[1] = mFaceGarraDorWrapper.mdata2;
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
            // The first call has no earlier result to read.
            if (mFaceGarraDorWrapper.frameIndex > 0) {
                lastStatus =  GarraDor.hs.values()[mFaceGarraDorWrapper.statusIndex];
                nResultCode = mFaceGarraDorWrapper.resultCode[0];//检测结果
                mFaceGarraDorWrapper.lastStatus.ordinal();
            }

            //更新原始数据，末尾一字节记录帧序号
            dataBuf.get(data2[mFaceGarraDorWrapper.frameIndex % 2], 0, mFaceGarraDorWrapper.frameSize);
            int frameIndex = mFaceGarraDorWrapper.frameIndex;
            // Tags the frame in the extra byte after the pixel data. For example, frame 123 is
            // tagged 23.
            data2[frameIndex % 2][mFaceGarraDorWrapper.frameSize] = (byte) (frameIndex % 100);
            mFaceGarraDorWrapper.threadCount = 2;
            // Thread 0 gets the current frame and thread 1 the previous one. For example, at
            // frameIndex 3 thread 0 takes buffer 1 and thread 1 takes buffer 0.
            for (int i = 0; i < mFaceGarraDorWrapper.threadCount; i++) {
                mFaceGarraDorWrapper.threads[i] = mFaceGarraDorWrapper.new DetectThread();
                FaceGarraDorWrapper.DetectThread thread = mFaceGarraDorWrapper.threads[i];
                thread.data = data2[(mFaceGarraDorWrapper.frameIndex + i) % 2];
                // With threadCount 2 the indices are 1 and 2.
                thread.index = mFaceGarraDorWrapper.threadCount + i - 1;
                mFaceGarraDorWrapper.threads[i].start();

                // On the very first frame only one thread starts, because the other buffer holds
                // no frame yet.
                if (mFaceGarraDorWrapper.frameIndex == 0) {
                    break;
                }
            }
            mFaceGarraDorWrapper.frameIndex++;
        }

        //进行活体判断
        final int methodIdx = actionIndex;
        final GarraDor.hs lastGarraDorResult = lastStatus;

        // NoFace must be reported more than 10 times before the session fails with -1002. The
        // count is cleared only here after firing, or when nResultCode is 1, so reports need not
        // be consecutive.
        if (GarraDor.hs.NoFace == lastGarraDorResult) {
            if(++noFaceCount<=10)return;
            // 未检测到人脸
            if (noFaceListener != null) {
                GarraDorActivity.NoFaceListenerImpl listener = (GarraDorActivity.NoFaceListenerImpl) noFaceListener;
                GarraDorActivity activity = listener.this$0;
                // Only the first failure of a session is reported, because isFinished blocks the
                // rest. The other failure branches below use the same guard.
                if (activity.isDetecting && !activity.isFinished) {
                    activity.isFinished = true;
                    activity.stopDetect();
                    activity.timeoutCount = 0;
                    activity.reasonCode = "-1002";
                    LogUtils.log(activity.tag, "onNoFaceTypeResult(), mRezion = " + activity.reasonCode, 'i');
                    activity.returnResult();
                    activity.resultReturned = true;
                }
            }
            noFaceCount = 0;
        } else if (GarraDor.hs.NotSingleFace == lastGarraDorResult) {
            // Same pattern with a limit of 3, so the session fails with -1003 on the fourth
            // report.
            if(++notSingleFaceCount<=3)return;
            // 检测到多张人脸
            if (notSingleFaceListener != null) {
                GarraDorActivity.NotSingleFaceListenerImpl listener =
                        (GarraDorActivity.NotSingleFaceListenerImpl) notSingleFaceListener;
                GarraDorActivity activity = listener.this$0;
                if (activity.isDetecting && !activity.isFinished) {
                    activity.isFinished = true;
                    activity.stopDetect();
                    activity.timeoutCount = 0;
                    activity.reasonCode = "-1003";
                    LogUtils.log(activity.tag, "onNotSingleFaceTypeResult(), mRezion = " + activity.reasonCode, 'i');
                    activity.returnResult();
                    activity.resultReturned = true;
                }
            }
            notSingleFaceCount = 0;
        } else if (1 == nResultCode) {
            noFaceCount = 0;
            notSingleFaceCount = 0;


            //活体检测通过
            if ((GarraDor.hs.IsLive == lastGarraDorResult)|| ((0 == methodIdx)&& (bGarraDorClose))) {

                // bLivePass makes a pass count once per action. updateMethodIndex clears it only
                // when it sets an index other than 6.
                if (!bLivePass) {

                    bLivePass = true;
                    nPassCount = 0;
                    // actionIndex 10 and imageIndex 0 reset the per-pass state before the listener
                    // runs.
                    actionIndex = 10;
                    ImageUtils.imageIndex = 0;

                    if (livePassListener != null) {
                        GarraDorActivity.LivePassListenerImpl listener =
                                (GarraDorActivity.LivePassListenerImpl) livePassListener;
                        GarraDorActivity activity = listener.this$0;
                        activity.actionPassed = true;
                        activity.successCount++;
                        activity.actionStarted = false;
                        LogUtils.log(activity.tag, "onGarraDorPass(), nSuccessCnt = " + listener.this$0.actions.length
                                + "----" + listener.this$0.successCount, 'i');
                        // The final pass is reached when successCount equals the number of
                        // configured actions. Any earlier pass moves on to the next action.
                        if (activity.actions.length == activity.successCount) {
                            // 全部动作通过，保存并加密照片
                            activity.allPassed = true;
                            if (activity.isDetecting && !activity.isFinished) {
                                activity.isFinished = true;
                                activity.timeoutCount = 0;
                                // Tries the cached frames in order until one is stored. saved
                                // stays false if every frame fails.
                                Iterator iterator = activity.frameCache.frames.entrySet().iterator();
                                List<String> savedPaths = ImageUtils.savedPaths;
                                boolean saved = false;
                                if (activity.allPassed) {
                                    while (!saved && iterator.hasNext()) {
                                        byte[] value = (byte[]) ((Map.Entry) iterator.next()).getValue();
                                        if (activity.allPassed && value.length > 0) {
                                            // Empties the list, so index 0 below can only be an
                                            // entry added after this point.
                                            savedPaths.removeAll(savedPaths);
                                            // imageIndex and the JPEG save are shared, so both are
                                            // guarded by the class lock.
                                            synchronized (ImageUtils.class) {
                                                // 480 x 640 pixels x 4 bytes = 1228800.
                                                byte[] rgb = new byte[1228800];
                                                UvcInputAPI.UVCYuvtoRgb(480, 640, value, rgb);
                                                // This save uses quality 100. The watermarked copy
                                                // is later written at quality 80.
                                                ImageUtils.saveRgbAsJpeg(rgb, 480, 640, ImageUtils.imageIndex, 100);
                                                ImageUtils.imageIndex++;
                                            }
                                            byte[] jpeg = ImageUtils.readFile(savedPaths.get(0));
                                            activity.imageData = jpeg;
                                            // 校验 JPEG 文件头 FFD8 与文件尾 FFD9
                                            if (jpeg != null && jpeg.length > 0 && (jpeg[0] & 0xff) == 255
                                                    && (jpeg[1] & 0xff) == 216 && (jpeg[jpeg.length - 2] & 0xff) == 255
                                                    && (jpeg[jpeg.length - 1] & 0xff) == 217) {
                                                // Only a file that starts with FF D8 and ends with
                                                // FF D9 is copied to the output path. Otherwise this
                                                // frame is skipped.
                                                ImageUtils.writeFile(jpeg, GarraDorActivity.imageDir + GarraDorActivity.imageName);
                                                // 添加水印
                                                if (AppConfig.watermarkEnabled && StringUtils.isNotEmpty("\u5185\u90e8\u4e13\u7528")
                                                        && StringUtils.isNotEmpty("4")) {
                                                    int[] positions = StringUtils.toIntArray("4");
                                                    String imagePath = GarraDorActivity.imageDir + GarraDorActivity.imageName;
                                                    Bitmap bitmap;
                                                    if (StringUtils.isNotEmpty(imagePath)) {
                                                        bitmap = ImageUtils.decodeBitmap(imagePath);
                                                    } else {
                                                        bitmap = null;
                                                    }
                                                    Bitmap logo;
                                                    if (StringUtils.isNotEmpty(null)) {
                                                        logo = ImageUtils.decodeBitmap(null);
                                                    } else {
                                                        logo = null;
                                                    }
                                                    String tag = ImageUtils.TAG;
                                                    LogUtils.log(tag, " +++++ 922 +++++ ", 'i');
                                                    if (bitmap != null) {
                                                        int width = bitmap.getWidth();
                                                        int height = bitmap.getHeight();
                                                        Bitmap marked = Bitmap.createBitmap(width, height,
                                                                Bitmap.Config.ARGB_8888);
                                                        Canvas canvas = new Canvas(marked);
                                                        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                                                        Paint paint = new Paint();
                                                        if (logo != null) {
                                                            paint.setAlpha(50);
                                                            // The logo is drawn at alpha 50 of 255, placed so
                                                            // that 5 px hang past the right and bottom edges.
                                                            canvas.drawBitmap(logo, width - logo.getWidth() + 5,
                                                                    height - logo.getHeight() + 5, paint);
                                                        }
                                                        LogUtils.log(tag, " +++++ 943 +++++ ", 'i');
                                                        // -65536 is 0xFFFF0000, which is opaque red.
                                                        paint.setColor(-65536);
                                                        paint.setTextSize(32.0F);
                                                        // 水印位置：0 左上，3 左下，1 右上，2 右下，其余四角
                                                        if (StringUtils.contains(positions, 0)) {
                                                            // Positions are tested in the order 0, 3, 1, and
                                                            // only the first match draws. With none of these and
                                                            // no 2, all four corners get text. y is the text
                                                            // baseline, so 32 keeps 32 px text inside the top
                                                            // edge.
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, 32.0F, paint);
                                                        } else if (StringUtils.contains(positions, 3)) {
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, height - 10, paint);
                                                        } else if (StringUtils.contains(positions, 1)) {
                                                            // x = width - 138, for example 342 for a 480-wide
                                                            // image.
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", width - 128 - 10, 32.0F, paint);
                                                        } else if (!StringUtils.contains(positions, 2)) {
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, 32.0F, paint);
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, height - 10, paint);
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", width - 128 - 10, 32.0F, paint);
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", width - 128 - 10, height - 10, paint);
                                                        } else {
                                                            canvas.drawText("\u5185\u90e8\u4e13\u7528", width - 128 - 10, height - 10, paint);
                                                        }
                                                        canvas.save();
                                                        canvas.restore();
                                                        bitmap.recycle();
                                                        LogUtils.log(tag, " +++++ 965 +++++ ", 'i');
                                                        if (marked != null && imagePath != null) {
                                                            File file = new File(imagePath);
                                                            if (file.exists()) {
                                                                // Replaces the unmarked file with the marked copy at
                                                                // JPEG quality 80.
                                                                file.delete();
                                                            }
                                                            FileOutputStream stream = null;
                                                            try {
                                                                stream = new FileOutputStream(file);
                                                                if (!marked.isRecycled()
                                                                        && marked.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
                                                                    stream.flush();
                                                                    stream.close();
                                                                }
                                                            } catch (FileNotFoundException e) {
                                                                e.printStackTrace();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                            if (stream != null) {
                                                                try {
                                                                    stream.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // 加密照片
                                                String path = GarraDorActivity.imageDir + GarraDorActivity.imageName;
                                                // Reads the file back from disk, so the encrypted
                                                // data includes the watermark when one was written.
                                                byte[] image = ImageUtils.readFile(path);
                                                activity.imageData = image;
                                                if (image != null && image.length > 0) {
                                                    synchronized (activity) {
                                                        ByteArrayInputStream input = new ByteArrayInputStream(image);
                                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                                        int length = image.length;
                                                        byte[] plain = new byte[length];
                                                        byte[] encrypted = new byte[length + 256 + 720];
                                                        try {
                                                            // Encrypts only when the whole file was read in one
                                                            // pass.
                                                            if (length == input.read(plain)) {
                                                                int encryptedLength = FaceGarraDor.EncData(plain, length,
                                                                        "JPG".getBytes(), encrypted);
                                                                if (encryptedLength > 0) {
                                                                    output.write(encrypted, 0, encryptedLength);
                                                                    output.flush();
                                                                }
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        // If encryption fails or throws, output is empty, so
                                                        // imageData becomes an empty array. That empty array
                                                        // is written to path and saved stays false, which
                                                        // sends the loop on to the next cached frame.
                                                        activity.imageData = output.toByteArray();
                                                        ImageUtils.writeFile(activity.imageData, path);
                                                        try {
                                                            input.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            output.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                byte[] imageData = activity.imageData;
                                                if (imageData != null && imageData.length > 0) {
                                                    File dir = new File(GarraDorActivity.imageDir);
                                                    if (!dir.exists()) {
                                                        dir.mkdirs();
                                                    }
                                                    ImageUtils.writeFile(activity.imageData, GarraDorActivity.imageDir + GarraDorActivity.imageName);
                                                    saved = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Runs after the loop, so the new directory only affects later
                                // saves.
                                GarraDorActivity.imageDir = activity.getCacheDir().getPath() + "/dravelin/";
                                // Success navigation is posted to the handler. If no frame was
                                // stored, the session ends with -1007.
                                if (saved) {
                                    Handler handler = activity.handler;
                                    if (handler != null) {
                                        handler.post(new SuccessNavigator(activity));
                                    }
                                } else {
                                    activity.reasonCode = "-1007";
                                    activity.returnResult();
                                }
                                listener.this$0.resultReturned = true;
                            }
                        } else {
                            // 进入下一个动作
                            activity.timeoutCount = 0;
                            SoundPlayer soundPlayer = activity.soundPlayer;
                            int state = soundPlayer.state;
                            // Copies the player state, mapping -1 and 0..6 to themselves and any
                            // other value to 66.
                            int playState = 4;
                            if (state == -1) {
                                playState = -1;
                            } else if (state == 5) {
                                playState = 5;
                            } else if (state == 0) {
                                playState = 0;
                            } else if (state == 1) {
                                playState = 1;
                            } else if (state == 2) {
                                playState = 2;
                            } else if (state == 3) {
                                playState = 3;
                            } else if (state == 6) {
                                playState = 6;
                            } else if (state != 4) {
                                playState = 66;
                            }
                            String message;
                            // Only state 6 plays sound 11, starts the success animation and clears
                            // actionPassed.
                            if (playState == 6) {
                                activity.actionPassed = false;
                                soundPlayer.play(11, 1);
                                activity.successAnimView.setVisibility(0);
                                ((AnimationDrawable) activity.successAnimView.getBackground()).start();
                                message = "startSucceedAnim,\u6d3b\u68c0\u52a8\u4f5c\u7ed3\u675f\u540e\uff0c\u95f2\u7f6e\u52a8\u4f5c\u4e4b\u524d\uff0cnextone \u8bed\u97f3\u4e4b\u540e";
                            } else {
                                message = "nextone \u8bed\u97f3\u672a\u7ed3\u675f";
                            }
                            LogUtils.log("cccc", message, 'i');
                            // Moves to action 6, which also sets bLivePass, so IsLive results are
                            // ignored until a different action index is set.
                            updateMethodIndex(new int[]{6});
                            listener.this$0.currentAction = 6;
                        }
                    }
                }
            }
            else if (GarraDor.hs.Bad3DStructure == lastGarraDorResult) {
                // 图像3D结构异常
                if (bad3DListener != null) {
                    GarraDorActivity.Bad3DStructureListenerImpl listener =
                            (GarraDorActivity.Bad3DStructureListenerImpl) bad3DListener;
                    GarraDorActivity activity = listener.this$0;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopDetect();
                        activity.timeoutCount = 0;
                        activity.reasonCode = "-1008";
                        LogUtils.log(activity.tag, "243 mRezion = " + activity.reasonCode, 'i');
                        activity.returnResult();
                        activity.resultReturned = true;
                    }
                }
            } else if (GarraDor.hs.BadColor == lastGarraDorResult) {
                //判断图像结构与色彩空间和非真人色彩较大不符是否合理
                if (badColorListener != null) {
                    GarraDorActivity.BadColorListenerImpl listener =
                            (GarraDorActivity.BadColorListenerImpl) badColorListener;
                    GarraDorActivity activity = listener.this$0;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopDetect();
                        activity.timeoutCount = 0;
                        activity.reasonCode = "-1009";
                        LogUtils.log(activity.tag, "onBadColorResult(), mRezion = " + activity.reasonCode, 'i');
                        activity.returnResult();
                        activity.resultReturned = true;
                    }
                }
            } else if (GarraDor.hs.BadContinuity == lastGarraDorResult) {
                //RGB连续性判断是否合理
                if (badContinuityListener != null) {
                    GarraDorActivity.BadContinuityListenerImpl listener =
                            (GarraDorActivity.BadContinuityListenerImpl) badContinuityListener;
                    GarraDorActivity activity = listener.this$0;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopDetect();
                        activity.timeoutCount = 0;
                        activity.reasonCode = "-1010";
                        LogUtils.log(activity.tag, "onBadContinuityResult(), mRezion = " + activity.reasonCode, 'i');
                        activity.returnResult();
                        activity.resultReturned = true;
                    }
                }
            } else if (GarraDor.hs.FaceDetectError == lastGarraDorResult
                    || GarraDor.hs.BadMovementType == lastGarraDorResult
                    || GarraDor.hs.GarraDorError == lastGarraDorResult) {
                // 动作类型无效
                if (movementErrorListener != null) {
                    GarraDorActivity.MovementErrorListenerImpl listener =
                            (GarraDorActivity.MovementErrorListenerImpl) movementErrorListener;
                    GarraDorActivity activity = listener.this$0;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopDetect();
                        activity.timeoutCount = 0;
                        // Three different statuses share reason -1005.
                        activity.reasonCode = "-1005";
                        LogUtils.log(activity.tag, "onBadMovementTypeResult(), mRezion = " + activity.reasonCode, 'i');
                        activity.returnResult();
                        activity.resultReturned = true;
                    }
                }
            }
        }
    }

    // 回调接口
    // 无人脸
    public interface NoFaceListener {}
    /**
     * The listener interfaces have no methods. Each field is cast to a concrete GarraDorActivity
     * class where it is used, and null disables that reaction.
     */
    public static NoFaceListener noFaceListener = null;

    // 非单人脸
    public interface NotSingleFaceListener {}
    public static NotSingleFaceListener notSingleFaceListener = null;

    // 动作类型无效
    public interface MovementErrorListener {}
    public static MovementErrorListener movementErrorListener = null;

    // 图像色彩异常
    public interface BadColorListener {}
    public static BadColorListener badColorListener = null;

    // 图像3D结构异常
    public interface Bad3DStructureListener {}
    public static Bad3DStructureListener bad3DListener = null;

    // 图像连续性异常
    public interface BadContinuityListener {}
    public static BadContinuityListener badContinuityListener = null;

    // 活体检测通过
    public interface LivePassListener {}
    public static LivePassListener livePassListener = null;

    // 检测到人脸，并且在引导框范围内
    public interface SingleFaceListener {}
    public static SingleFaceListener singleFaceListener = null;

    // 检测到人脸过暗
    public interface DarkLightListener {}
    public static DarkLightListener darkLightListener = null;

    // 检测到人脸位置错误
    public interface FaceMissListener {}
    public static FaceMissListener faceMissListener = null;

    // 前置检测通过，引导完毕
    public interface GuideFinishListener {}
    public static GuideFinishListener guideFinishListener = null;

    public interface FrameListener {}
}

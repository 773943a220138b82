/*
 * Runs a camera-based face liveness session from launch to result. onCreate reads the optional
 * launch bundle into AppConfig, builds the action sequence, initializes the static detector and
 * liveness state in FaceGarraDorHelper, and installs sound callbacks and detection listeners. The
 * surface callbacks open the camera at 640 x 480. Each frame then goes to onPreviewFrame: during
 * the guide phase it only runs face detection, and once detection starts it feeds the liveness
 * helper and caches candidate frames in resultCache. The listeners drive the flow. The
 * guide-finish listener starts detection, each failure listener sets resultCode and calls
 * jumpToFail, and the pass listener counts actions and, after the last one, saves, optionally
 * watermarks and encrypts a cached frame before posting SuccessNavigator. State is shared through
 * public fields and FaceGarraDorHelper statics, and onPause tears everything down and finishes the
 * activity with -2 if no other result was reached.
 */
package com.garrador.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelin.THID.FaceSDK.FaceGarraDor;
import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.dravelin.THID.facedetectv1small.GarraDor;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.view.RoundProgressBarView;

import app.audio.SoundPlayer;
import cache.FrameResult;
import cache.ResultCache;
import config.AppConfig;
import app.garrador.listeners.ActivityActionCallback;
import app.garrador.listeners.ConcatHelper;
import app.garrador.listeners.ActivityFaceInCallback;
import app.garrador.listeners.ActivityFailCallback;
import app.garrador.listeners.FinishClickListener;
import app.garrador.listeners.ActivityNextCallback;
import app.garrador.listeners.NotchLayoutAdjuster;
import app.garrador.listeners.ActivityPassCallback;
import app.garrador.listeners.ProgressThread;
import app.garrador.listeners.ResetTask;
import app.garrador.listeners.SuccessNavigator;
import app.notch.NotchDetector;
import notch.NotchDelegate;
import notch.NotchHelper;
import notch.NotchScreen;
import util.BaseActivity;
import util.CameraHelper;
import util.ConfigHolder;
import util.ImageUtils;
import util.Logger;
import util.PathConfig;
import util.StringUtils;

import garrador.FaceGarraDorHelper;
import garrador.GarraDorWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class GarraDorActivity extends  BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Directory under the app cache dir, set in onCreate and again just before the best picture is
     * saved; jumpToFail deletes files under it, and the success path writes the picture to
     * cacheRootPath + bestPicName.
     */
    public static String cacheRootPath;

    /**
     * Built once when the class is initialized, so every session in the same process writes its
     * best picture under the same timestamped name.
     */
    public static String bestPicName = System.currentTimeMillis() + "bestPic.jpg";

    public final String TAG = "GarraDorActivity";

    public byte[] previewBuffer;
    public SurfaceHolder surfaceHolder;
    /**
     * Created in onCreate on the main thread; jumpToFail, showAction and the listeners post
     * through it, so the work they queue runs on the main looper. jumpToFail does nothing while it
     * is null.
     */
    public Handler handler;
    public TextView tipText;					//逻辑提示文本
    public RelativeLayout tipLayout;			//逻辑提示布局
    public TextView remindText;
    public ImageView actionAnimView;
    public ImageView faceRectView;				//人脸区域框
    public ImageView succeedView;				//成功标记控件
    public ImageView guiderView;				//引导动画控件
    public SurfaceView previewView;
    public SoundPlayer soundPlayer;
    public RoundProgressBarView progressBar;
    /**
     * ProgressThread started by showAction; stopActionThread only clears isThreadRunning and drops
     * this reference, it neither interrupts nor joins the thread.
     */
    public Thread actionThread;
    /**
     * Code of the action the helper is checking; onPreviewFrame compares it with 0 to decide
     * whether to cache frames, and the pass listener sets it to 6 between actions.
     */
    public int currentAction;
    /**
     * Counts every preview callback; onPreviewFrame ignores frames until this reaches 10.
     */
    public int frameCount;
    /**
     * Rotation in degrees computed in surfaceCreated and handed to the mirror call for every
     * frame.
     */
    public int cameraRotation;
    /**
     * Screen rectangle of the preview view, taken from the launch bundle or computed by
     * updatePreviewLayout; detectFace receives it together with faceLimitRect.
     */
    public Rect previewRect;
    public Rect faceLimitRect;
    /**
     * Window brightness read in onCreate before onResume forces 1.0; onPause restores it.
     */
    public float originalBrightness;

    /**
     * isPaused and stopped are both set by onPause, and stopped also by an exception in
     * onPreviewFrame; either one makes onPreviewFrame drop all later frames.
     */
    public boolean isPaused;
    /**
     * False during the guide phase, when frames only go through face detection; the guide-finish
     * listener sets it, after which frames feed the liveness check and the failure listeners
     * become active.
     */
    public boolean isDetecting;
    /**
     * This class never assigns isFaceLost or isFaceReady, yet the detection phase feeds frames
     * only while isFaceLost is false and isFaceReady is true.
     */
    public boolean isFaceLost;
    public boolean stopped;
    public boolean isFaceReady;
    public boolean isFaceReadyForCheck;
    public boolean isThreadRunning;
    /**
     * Set by every terminal path (failure, timeout, success, back key); listeners and the
     * countdown check it so only the first terminal result is acted on, and onPause uses it to
     * decide whether to report -2.
     */
    public boolean isFinished;
    public boolean hasPendingFrame;
    public int frameTick;
    /**
     * Set by showAction from AppConfig.singleActionDectTime; elapsedTicks is reset to 0 whenever
     * an action starts, restarts, passes or fails.
     */
    public int actionTimeSeconds;
    public int elapsedTicks;
    /**
     * Action codes built in onCreate from AppConfig.actions, optionally shuffled and cut to
     * selectActionsNum; FaceGarraDorHelper.modes holds the same array object.
     */
    public int[] actionSequence;

    /**
     * The guide-finish listener starts detection only if isFaceDetected is true or
     * isActionTimedOut is false; the face-miss listener sets them the opposite way after 30
     * misses.
     */
    public boolean isFaceDetected = false;
    public boolean isActionTimedOut = false;
    /**
     * Lets guide-phase frames be cached; onCreate clears it when the sequence contains action 0,
     * whose frames are cached during detection instead.
     */
    public boolean needFaceRect = true;
    /**
     * Guide-phase face misses, counted by the face-miss listener.
     */
    public int noFaceCount = 0;
    public boolean isFirstAction = true;
    /**
     * Index into actionSequence for the next action, advanced by restartDetection and never past
     * the last index.
     */
    public int sequenceIndex = 0;

    public byte[] picBytes;                    //加密后的最佳照片
    public boolean actionPassed;               //当前动作已通过，"下一个"语音之后进入下一动作
    public int successCount;                   //已通过的动作数
    /**
     * Set once successCount equals the sequence length; the save loop checks it before each cached
     * frame.
     */
    public boolean allPassed;
    public boolean resultReturned;
    public int nextCount;                      //"下一个"语音的次数
    public static String valueKey = "bestPic";

    /**
     * One-letter code of the current action, set by showAction and sent as mMove in the failure
     * bundle.
     */
    public String currentMoveCode = "o";
    /**
     * Reason code sent as mRezion by jumpToFail; the posted runnable reads it when it runs, so a
     * later write before then wins. Codes set here: -1012 and -1013 for liveness init, -1014 for
     * the camera, -1001 for the session timeout, -1002, -1003, -1005, -1008, -1009 and -1010 from
     * the detection listeners, and -1007 when no picture could be saved.
     */
    public String resultCode = "-1000";

    /**
     * Drawable of guiderView; stopped in onCreate, started when guide-phase misses reach 30 and
     * stopped again by the single-face listener.
     */
    public AnimationDrawable guideAnimation = null;	//引导动画

    //刘海屏工具类实例化
    public NotchHelper notchHelper = NotchHelper.INSTANCE;

    /**
     * Candidate frames keyed by FrameResult; its entries TreeMap is iterated in key order when the
     * best picture is saved and is cleared on pause and on every guide-phase face miss.
     */
    public ResultCache resultCache = new ResultCache(3);

    //是否是全面屏
    public boolean isNotchScreen = false;
    /**
     * onConfigurationChanged adds or removes this height from the header and title margin when
     * isNotchScreen is true; nothing in this class assigns either field after construction.
     */
    public int notchHeight = 0;

    /**
     * Pushes the action at index sequenceIndex to the helper. For action 0 it also
     * schedules timeoutRunnable 2500 ms later, which sets FaceGarraDorHelper.bGarraDorClose.
     */
    public Runnable checkActionRunnable = new Runnable() {

        @Override
        public void run() {
            // onPause nulls the wrapper, so if this runnable still runs after that it changes
            // nothing.
            if ( FaceGarraDorHelper.mFaceGarraDorWrapper != null) {
                // The helper takes the method as a one-element array; currentAction mirrors it so
                // onPreviewFrame knows whether the gaze action is active.
                int[] methodIndex = new int[1];
                methodIndex[0] = actionSequence[sequenceIndex];
                FaceGarraDorHelper.updateMethodIndex(methodIndex);
                currentAction = actionSequence[sequenceIndex];

                // restartDetection and onPause remove a pending timeoutRunnable, so a gaze timeout
                // cannot close the action that follows.
                if( currentAction == 0 ){
                   handler.postDelayed( timeoutRunnable, 2500);
                }

            }
        }
    };

    /**
     * When it runs, it sets FaceGarraDorHelper.bGarraDorClose to true. onPause removes it if
     * it is still pending.
     */
    public Runnable timeoutRunnable = new FlagSetterTask();

    /**
     * 60000 ms at 1000 ms per tick gives 60 ticks, so the session fails with -1001 about 60 s
     * after onCreate unless the guide-finish listener stops it first or onPause cancels it.
     */
    public CountdownTimer countdownTimer = new CountdownTimer(60000, 1000);

    public GarraDorActivity() {
        // Lists created by the original initializer but never stored
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
    }

    /**
     * Sets up a session in a fixed order: configuration, action sequence, native detector and
     * liveness init, init check, sound callbacks, notch handling, layout, views, listeners and
     * countdown. A failed init still lets the rest run, because jumpToFail only posts its work.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout and every view below are looked up by resource name; getIdentifier returns 0
        // for an unknown name, and setContentView then throws Resources.NotFoundException.
        setContentView(getResources().getIdentifier("htjc_activity_garrador", "layout", getPackageName()));

        originalBrightness = getWindow().getAttributes().screenBrightness;
        // Must exist before the init-failure branch below calls jumpToFail, which does nothing
        // while handler is null.
        handler = new Handler();


        // 根节点目录
        PathConfig.rootPath = Environment.getExternalStorageDirectory().getPath();// 根目录

        // 缓存目录 cachePath
        PathConfig.cachePath = this.getCacheDir().getPath() + "/dravelin/";

        this.getFilesDir().getAbsolutePath();

        //-------------------------------- 获取应用程序的设置 -----------------------------------

        cacheRootPath = this.getCacheDir().getPath() + "/dravelin/" ;

        // The launch bundle is optional; without it AppConfig keeps the values it already holds,
        // and previewRect and faceLimitRect stay null for updatePreviewLayout to fill.
        Bundle localBundle = this.getIntent().getBundleExtra("comprehensive_set");
        if (localBundle != null) {
            // All five cases assign the same settings and differ only in the string stored in
            // AppConfig.selectActionsNum, so a count of 2 stores "2". Any other count skips the
            // switch and leaves AppConfig as it was; a non-numeric count or singleActionDectTime
            // makes Integer.parseInt throw NumberFormatException.
            String selectActionsNum = localBundle.getString("selectActionsNum", "3");
            int actionsNum = Integer.parseInt(selectActionsNum);
            if (ConfigHolder.instance == null) {
                ConfigHolder.instance = new ConfigHolder();
            }
            switch (actionsNum) {
                case 1:
                    AppConfig.selectActionsNum = "1";
                    AppConfig.isRandomable = localBundle.getBoolean("isRandomable", true);
                    AppConfig.openSound = localBundle.getBoolean("openSound", true);
                    AppConfig.isWaterable = localBundle.getBoolean("isWaterable", false);
                    AppConfig.actions = localBundle.getString("actions", "01279");
                    localBundle.getString("actions", "01279");
                    localBundle.getString("selectActionsNum", "3");
                    localBundle.getString("selectActionsNum", "3");
                    AppConfig.singleActionDectTime = Integer.parseInt(localBundle.getString("singleActionDectTime", "8"));
                    new StringBuilder().append("").append(Integer.parseInt(localBundle.getString("singleActionDectTime", "8")));

                    break;
                case 2:
                    AppConfig.selectActionsNum = "2";
                    AppConfig.isRandomable = localBundle.getBoolean("isRandomable", true);
                    AppConfig.openSound = localBundle.getBoolean("openSound", true);
                    AppConfig.isWaterable = localBundle.getBoolean("isWaterable", false);
                    AppConfig.actions = localBundle.getString("actions", "01279");
                    localBundle.getString("actions", "01279");
                    localBundle.getString("selectActionsNum", "3");
                    localBundle.getString("selectActionsNum", "3");
                    AppConfig.singleActionDectTime = Integer.parseInt(localBundle.getString("singleActionDectTime", "8"));
                    new StringBuilder().append("").append(Integer.parseInt(localBundle.getString("singleActionDectTime", "8")));

                    break;
                case 3:
                    AppConfig.selectActionsNum = "3";
                    AppConfig.isRandomable = localBundle.getBoolean("isRandomable", true);
                    AppConfig.openSound = localBundle.getBoolean("openSound", true);
                    AppConfig.isWaterable = localBundle.getBoolean("isWaterable", false);
                    AppConfig.actions = localBundle.getString("actions", "01279");
                    localBundle.getString("actions", "01279");
                    localBundle.getString("selectActionsNum", "3");
                    localBundle.getString("selectActionsNum", "3");
                    AppConfig.singleActionDectTime = Integer.parseInt(localBundle.getString("singleActionDectTime", "8"));
                    new StringBuilder().append("").append(Integer.parseInt(localBundle.getString("singleActionDectTime", "8")));

                    break;
                case 4:
                    AppConfig.selectActionsNum = "4";
                    AppConfig.isRandomable = localBundle.getBoolean("isRandomable", true);
                    AppConfig.openSound = localBundle.getBoolean("openSound", true);
                    AppConfig.isWaterable = localBundle.getBoolean("isWaterable", false);
                    AppConfig.actions = localBundle.getString("actions", "01279");
                    localBundle.getString("actions", "01279");
                    localBundle.getString("selectActionsNum", "3");
                    localBundle.getString("selectActionsNum", "3");
                    AppConfig.singleActionDectTime = Integer.parseInt(localBundle.getString("singleActionDectTime", "8"));
                    new StringBuilder().append("").append(Integer.parseInt(localBundle.getString("singleActionDectTime", "8")));

                    break;
                case 5:
                    AppConfig.selectActionsNum = "5";
                    AppConfig.isRandomable = localBundle.getBoolean("isRandomable", true);
                    AppConfig.openSound = localBundle.getBoolean("openSound", true);
                    AppConfig.isWaterable = localBundle.getBoolean("isWaterable", false);
                    AppConfig.actions = localBundle.getString("actions", "01279");
                    localBundle.getString("actions", "01279");
                    localBundle.getString("selectActionsNum", "3");
                    localBundle.getString("selectActionsNum", "3");
                    AppConfig.singleActionDectTime = Integer.parseInt(localBundle.getString("singleActionDectTime", "8"));
                    new StringBuilder().append("").append(Integer.parseInt(localBundle.getString("singleActionDectTime", "8")));

                    break;
            }

            // Accepted only with exactly four values, in Rect order left, top, right, bottom; any
            // other length is ignored and a default is computed later.
            int[] previewRectArray = localBundle.getIntArray("previewRect");
            if (previewRectArray != null && previewRectArray.length == 4) {
                previewRect = new Rect(previewRectArray[0], previewRectArray[1], previewRectArray[2], previewRectArray[3]);
            }
            int[] faceLimitRectArray = localBundle.getIntArray("faceLimitRect");
            if (faceLimitRectArray != null && faceLimitRectArray.length == 4) {
                faceLimitRect = new Rect(faceLimitRectArray[0], faceLimitRectArray[1], faceLimitRectArray[2], faceLimitRectArray[3]);
            }
        }



        // 动作编号 3 换成 7，4 换成 9
        this.actionSequence = StringUtils.parseDigits(AppConfig.actions);
        for (int i = 0; i < actionSequence.length; i++) {
            if (actionSequence[i] == 3) {
                actionSequence[i] = 7;
            }
            if (actionSequence[i] == 4) {
                actionSequence[i] = 9;
            }
        }

        // Fisher-Yates shuffle: each position from the end swaps with a random position at or
        // before it, so every order is equally likely; the last pass, i = 0, swaps the first
        // element with itself.
        if( AppConfig.isRandomable ){
            Random rand = new Random();
            for (int i = actionSequence.length - 1; i >= 0; i--) {
                int index = rand.nextInt(i + 1);
                int tmp = actionSequence[index];
                actionSequence[index] = actionSequence[i];
                actionSequence[i] = tmp;
            }
        }

        String selectActionsNum = AppConfig.selectActionsNum;
        // -1 keeps the whole sequence; otherwise the first setNum actions are kept, after any
        // shuffle. Example: actions 01279 give [0, 1, 2, 7, 9], and with selectActionsNum 3 and no
        // shuffle the result is [0, 1, 2]. A count above the length shows a toast and keeps all
        // actions, while a count of 0 leaves an empty array and actionSequence[0] below then
        // throws.
        if( !selectActionsNum.equals("-1") ){
            //获取选择动作的个数

            int setNum = Integer.parseInt(selectActionsNum);
            int[] randomActionSequence = new int[setNum];
            if( setNum <= actionSequence.length ){
                System.arraycopy( actionSequence, 0,  randomActionSequence, 0,  setNum);
                actionSequence = randomActionSequence;

            }else{
                Toast.makeText(getApplicationContext(), "selectActionsNum不应大于actions,使用默认值-1", Toast.LENGTH_LONG).show();
            }
        }


        //------------------------------- 初始化 GarraDorHelperNew ---------------------------
        // 检测模式

        FaceGarraDorHelper.modes = this.actionSequence ;

        for (int i=0 ; i < FaceGarraDorHelper.modes.length; i++)
        {
            Logger.log( "hs", "48 positions["+i+"] = " + FaceGarraDorHelper.modes[i] ,  'i' );
        }


        // Each onCreate refills the first ten slots of the helper's static point and rect arrays
        // with fresh objects.
        for (int i = 0; i < 10; i++) {
            FaceGarraDorHelper.point[i] = new PointF();
        }

        for (int i = 0; i < 10; i++) {
            FaceGarraDorHelper.rect[i] = new FaceDetect.FaceBox();
        }

        // 人脸检测器: 初始化
        if (FaceGarraDorHelper.detector == null) {
            FaceDetect faceDetect = FaceGarraDorHelper.detector = new FaceDetect();
            if (FaceDetect.loaded) {
                try {
                    faceDetect.jniInitFaceDetect();
                } catch (Throwable localThrowable) {}
            }
        }

        // 活体检测器: 初始化
        if (FaceGarraDorHelper.mFaceGarraDorWrapper == null) {
            FaceGarraDorHelper.mFaceGarraDorWrapper = new GarraDorWrapper();
        }

        // This value also indexes GarraDor.THIDMovementType.values(), so it must be below that enum's size.
        int[] startMethod = { 6 };
        Logger.log("hs", "GarraDorHelperNew---第一个动作--"+startMethod[0], 'i');

        FaceGarraDorHelper.bLivePass = false;

        GarraDorWrapper ldWrapper = FaceGarraDorHelper.mFaceGarraDorWrapper;

        // Frame geometry for the wrapper is 480 x 640 pixels, and 460800 = 480 * 640 * 3 / 2
        // bytes, the size of a 4:2:0 YUV frame with full-size luma and quarter-size chroma; both
        // buffers get 4 bytes more than that.
        ldWrapper.width = 480;
        ldWrapper.height = 640;
        ldWrapper.frameSize = 460800;
        ldWrapper.buffer1 = new byte[ldWrapper.frameSize + 4];
        ldWrapper.buffer2 = new byte[ldWrapper.frameSize + 4];

        // Every initial value is overwritten, so the window passed on is {480, 640, 80, 60}.
        int[] trackWindow = { 640, 480, 80, 100 };
        int trackWindowWidth = 480;
        int trackWindowHeight = 640;
        int trackWindowX = 80;
        int trackWindowY = 60;
        trackWindow[0] = trackWindowWidth;
        trackWindow[1] = trackWindowHeight;
        trackWindow[2] = trackWindowX;
        trackWindow[3] = trackWindowY;

        // FaceGarraDor.soLoaded false gives result 8. If FaceGarraDor.initialized is already set, native init
        // is skipped and counts as success (0). Otherwise native init runs with initParams.
        int result;
        if (!FaceGarraDor.soLoaded) {
            result = 8;
        } else if (FaceGarraDor.initialized) {
            result = 0;
        } else {
            int minFaceSize = 60;
            int recognitionThreshold = 70;
            int failureThreshold = 6;
            int defaultMethod = 2;

            // After the two assignments and the copy, the parameters are [1, 80, 480, 640, 80, 60,
            // 70, 6, 2, 5, 60, 100]: the arraycopy replaces indices 2 to 5 with trackWindow.
            int[] initParams = {1, 120, 640, 480, trackWindowX, trackWindowY, recognitionThreshold, failureThreshold, defaultMethod, 5, minFaceSize, 100};

            initParams[0] = 1;
            initParams[1] = 80;
            System.arraycopy(trackWindow, 0, initParams, 2, 4);

            result = FaceGarraDor.jniInitGarraDor(initParams);
            if (result == 0) {
                // Recorded only on success, so a later onCreate in the same process skips native
                // init until onPause clears the flag after a successful uninit.
                FaceGarraDor.initialized = true;

                // The detection thread is started at most once per process, while GarraDor.thread is
                // null.
                if (GarraDor.thread == null) {
                    GarraDor.GarraDorThread detectThread = new GarraDor.GarraDorThread();
                    GarraDor.thread = detectThread;
                    detectThread.running = true;
                    detectThread.start();
                }
            }
        }

        // Channel init and method selection run only after init returned 0, so result keeps the
        // first non-zero code from init, channel or method.
        if (result == 0) {
            result = FaceGarraDor.THIDInitGarraDorChannel(0, trackWindow);
            if (result == 0) {
                ldWrapper.liveMethod = GarraDor.THIDMovementType.values()[startMethod[0]];

                result = FaceGarraDor.THIDSetMethod(0, startMethod, 1);
            }
        }

        // Second method call with the start method and five more parameters in a 10-slot array
        // whose last four stay 0; its return value is not checked, so result below reflects only
        // the steps above.
        int[] methodParams = new int[10];
        methodParams[0] = startMethod[0];
        methodParams[1] =  100 ;
        methodParams[2] =  100 ;
        methodParams[3] =  120 ;
        methodParams[4] =  150 ;
        methodParams[5] =  10 ;

        FaceGarraDor.THIDSetMethod(0, methodParams, 10);

        ldWrapper.liveMethod = GarraDor.THIDMovementType.values()[methodParams[0]];

        ldWrapper.sessionFlag = 0;

        currentAction = this.actionSequence[0];

        // Starts the session with the close flag cleared, even if a timeout set it earlier.
        FaceGarraDorHelper.bGarraDorClose = false;

        Bundle data = new Bundle();
        data.putByteArray("pic_result", null);
        data.putBoolean("check_pass", false);
        data.putString("mMove", currentMoveCode);

        // Init result mapping: 0 continues normally, -10 fails with -1013, and any other non-zero
        // code fails with -1012. There is no return, so the rest of onCreate still runs while the
        // failure screen is posted.
        if (result != -10) {
            if (result != 0)
            {
                this.resultCode = "-1012";
                jumpToFail( );
                isFinished = true;
            }
        }else{

            this.resultCode = "-1013";
            jumpToFail( );
            isFinished = true;
        }

        // Each callback is constructed with this activity; onDestroy clears all five so the player
        // no longer holds them.
        SoundPlayer player = new SoundPlayer(this, null);
        soundPlayer = player;
        player.actionCallback = new ActivityActionCallback(this);
        player.faceInCallback = new ActivityFaceInCallback(this);
        player.failCallback = new ActivityFailCallback(this);
        player.nextCallback = new ActivityNextCallback(this);
        player.passCallback = new ActivityPassCallback(this);

        // Any action 0 clears needFaceRect, so the guide phase stops caching frames in
        // onPreviewFrame.
        for (int i : actionSequence) {
            if (i == 0) {
                needFaceRect = false;
                break;
            }
        }

        //判断是否‘全面屏’和当前手机是否异形屏

        NotchScreen notchScreen = notchHelper.notchScreen;
        if (notchScreen == null || !notchScreen.hasNotchScreen(this)) {
            Logger.log(TAG, Build.MODEL + "is not notchScreen device", 'i');
        } else {
            NotchScreen screen = notchHelper.notchScreen;
            if (screen != null) {
                screen.buildNotchRootView(this);
            }
            NotchHelper helper = notchHelper;
            NotchLayoutAdjuster adjuster = new NotchLayoutAdjuster(GarraDorActivity.this);
            NotchDetector.NotchResult notchInfo = new NotchDetector.NotchResult();
            NotchScreen current = helper.notchScreen;
            if (current != null && current.hasNotchScreen(this)) {
                helper.notchScreen.requestNotchInfo(this, new NotchDelegate(notchInfo, adjuster));
            } else {
                adjuster.onNotchResult(notchInfo);
            }
        }

        // Must run before getHolder below, because it is what assigns previewView; it also sizes
        // the view from previewRect.
        updatePreviewLayout();

        surfaceHolder = this.previewView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        // Registering the callback leads to surfaceCreated, where the camera is opened and frames
        // start.
        surfaceHolder.addCallback(this);

        tipLayout = (RelativeLayout) findViewById(getResources().getIdentifier("htjc_rl_tip", "id", getPackageName()));
        tipText = (TextView) findViewById(getResources().getIdentifier("htjc_tv_tip", "id", getPackageName()));
        guiderView = (ImageView) findViewById(getResources().getIdentifier("htjc_iv_guider", "id", getPackageName()));
        // The cast requires the guider view's drawable to be an AnimationDrawable; it stays
        // stopped until guide-phase misses reach 30.
        guideAnimation = (AnimationDrawable) guiderView.getDrawable();
        guideAnimation.stop();

        succeedView = (ImageView) findViewById(getResources().getIdentifier("htjc_iv_succeed", "id", getPackageName()));
        faceRectView = (ImageView) findViewById(getResources().getIdentifier("htjc_iv_facerect", "id", getPackageName()));
        progressBar = (RoundProgressBarView) findViewById(getResources().getIdentifier("htjc_progress_bar", "id", getPackageName()));
        ImageView returnImageView = (ImageView) findViewById(getResources().getIdentifier("htjc_iv_return", "id", getPackageName()));
        returnImageView.setOnClickListener(new FinishClickListener(this));
        remindText = (TextView) findViewById(getResources().getIdentifier("htjc_tv_remind", "id", getPackageName()));
        actionAnimView = (ImageView) findViewById(getResources().getIdentifier("htjc_action_anim", "id", getPackageName()));

        // Installs the listeners into static fields of FaceGarraDorHelper; onPause passes true to
        // remove them, so a paused activity is not reached through them.
        registerCallbacks(false);

        // The field initializer has already created the timer; start also cancels and rebuilds any
        // earlier Timer and task.
        if (countdownTimer == null) {
            countdownTimer = new CountdownTimer(1000 * 60, 1000);
        }
        countdownTimer.start();

    }

    /**
     * Message 101 is sent to the player's handler while holding the player's monitor, then the
     * five callbacks are cleared and the reference dropped; files under PathConfig.cachePath are
     * deleted afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestory execute", 'i');
        SoundPlayer player = soundPlayer;
        if (player != null) {
            synchronized (player) {
                player.handler.obtainMessage(101).sendToTarget();
            }
            SoundPlayer current = soundPlayer;
            current.actionCallback = null;
            current.faceInCallback = null;
            current.failCallback = null;
            current.nextCallback = null;
            current.passCallback = null;
            soundPlayer = null;
        }
        PathConfig.clearFiles(PathConfig.cachePath, null);
        System.gc();
    }

    /**
     * Back marks the session finished before the default handling, so onPause does not also set
     * result -2.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            Logger.log(TAG , "onBackClick", 'i');
            isFinished = true;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Only clears isThreadRunning and the reference, nothing interrupts or joins the thread; after
     * the first call the reference is null, so further calls do nothing.
     */
    public final void stopActionThread() {
        if (actionThread != null) {
            isThreadRunning = false;
            actionThread = null;
        }
    }

    /**
     * Any pause ends the session: camera released, runnables and timers cancelled, listeners
     * removed, native detector and liveness state released, and the activity finished. The camera
     * goes first so no further preview frame arrives while state is torn down.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause execute", 'i');

        if (CameraHelper.camera != null) {
            CameraHelper.camera.setPreviewCallback(null);
            CameraHelper.camera.stopPreview();
            CameraHelper.camera.release();
            CameraHelper.camera = null;
        }

        // Restores the brightness captured in onCreate, undoing the 1.0 set by onResume.
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.screenBrightness = originalBrightness;
        getWindow().setAttributes(localLayoutParams);

        // These flags make onPreviewFrame drop frames, and showAction and playActionAnim return
        // early once isPaused is set.
        this.isPaused = true;
        this.stopped = true;
        this.handler.removeCallbacks( checkActionRunnable );
        this.handler.removeCallbacks( timeoutRunnable );


        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }

        stopActionThread();

        // 释放资源
        FaceGarraDorHelper.bGarraDorClose = false;

        registerCallbacks(true);

        FaceDetect faceDetect = FaceGarraDorHelper.detector;
        if (faceDetect != null) {
            if (FaceDetect.loaded) {
                try {
                    faceDetect.jniUninitFaceDetect();
                } catch (Throwable localThrowable) {}
            }
            FaceGarraDorHelper.detector = null;
        }

        if (FaceGarraDorHelper.mFaceGarraDorWrapper != null) {
            if (FaceGarraDor.soLoaded) {
                if (GarraDor.thread == null) {
                    GarraDor.GarraDorThread detectThread = new GarraDor.GarraDorThread();
                    GarraDor.thread = detectThread;
                    detectThread.running = true;
                    detectThread.start();
                }
                // initialized is cleared only when native uninit returns 0, so after a failed
                // uninit the next onCreate skips jniInitGarraDor.
                int uninitResult = FaceGarraDor.jniUninitGarraDor();
                if(uninitResult == 0){
                    FaceGarraDor.initialized = false;
                }
            }

            FaceGarraDor.THIDUninitGarraDorChannel(0);
            // Nulling the wrapper makes the next onCreate create a new one and turns a late
            // checkActionRunnable into a no-op.
            FaceGarraDorHelper.mFaceGarraDorWrapper = null;
        }

        PathConfig.state = 0;
        this.elapsedTicks = 0;
        // Drops the cached frames so a later session cannot save a frame from this one.
        TreeMap entries = this.resultCache.entries;
        if (entries != null) {
            entries.clear();
        }

        System.gc();


        // -2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), which lets the caller tell an
        // interrupted session apart; it is set only when no other terminal path has run.
        if (!isFinished) {
            isFinished = true;
            this.setResult(-2, null);
            finish();
        }

        System.gc();
    }

    /**
     * Frames arrive on the main looper, since Camera.open was called from surfaceCreated on the UI
     * thread. The phase picks the path: the guide phase runs face detection on each frame, and the
     * detection phase feeds the liveness helper.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        this.frameCount += 1;
        // frameCount is incremented first, so frames 1 to 9 are dropped and the 10th is the first
        // processed.
        if ((this.isPaused) || (this.stopped) || (this.frameCount < 10)) {
            return;
        }


        // Every frame that gets past the checks goes through this native call with the 640 x 480
        // size and cameraRotation before detection reads data.
        UvcInputAPI.UVCYuvSPMirror(640, 480, data, cameraRotation, 1 );

        try {
            if( this.isDetecting ) {
                if( !this.isFaceLost && this.isFaceReady) {
                    FaceDetect.FaceInfo faceResult;
                    // During the gaze action (0) only frames with an odd pass count are detected
                    // and cached: from nPassCount 0 the next count is 1, so that frame is cached,
                    // count 2 is not, and so on. The count is stored after processing, and
                    // restartDetection resets it to 0.
                    int nextPassCount = FaceGarraDorHelper.nPassCount + 1;
                    FaceGarraDorHelper.processFrame(data, null);
                    if (currentAction == 0 && nextPassCount % 2 == 1) {
                        faceResult = FaceGarraDorHelper.detectFace(previewRect, faceLimitRect, data, false);
                        if (faceResult != null) {
                            this.resultCache.add(new FrameResult(faceResult), data);
                        }
                    }
                    FaceGarraDorHelper.nPassCount = nextPassCount;
                }
            }else {
                // The guide phase detects a face on every frame but caches only while
                // needFaceRect is true.
                FaceDetect.FaceInfo faceResult;
                // The last argument is true in the guide phase and false in the detection phase.
                faceResult = FaceGarraDorHelper.detectFace(previewRect, faceLimitRect, data, true);
                if( faceResult != null && this.needFaceRect) {
                    this.resultCache.add(new FrameResult(faceResult), data);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();

            stopped = true;
        }

    }




    /**
     * Forces full window brightness while the activity is in front; onPause restores
     * originalBrightness.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume execute", 'i');
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.screenBrightness = 1.0F;
        getWindow().setAttributes(localLayoutParams);
    }

    /**
     * Only logs and resets PathConfig.state; the preview is not restarted.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log( TAG, ConcatHelper.concat( "surfaceChanged: width = ", width, " height = ", height ) , 'i' );
        PathConfig.state = 0;
    }

    /**
     * Opens the front camera, or the back one if none faces front. -1 means no camera and -2 an
     * exception while opening or configuring; either gives failure -1014 and no preview.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surface) {
        Logger.log(TAG, "surfaceCreated", 'i');

        int cameraId = CameraHelper.findFrontCameraId();
        if (cameraId == -1) {
            cameraId = CameraHelper.findBackCameraId();
        }

        if (cameraId != -1) {
            try {
                CameraHelper.camera = Camera.open(cameraId);

                // For display orientation the front camera adds the device rotation and mirrors by
                // subtracting from 360, while the back camera subtracts the rotation. Example: a
                // front sensor at 270 with rotation 0 gives (360 - 270) % 360 = 90, and a back
                // sensor at 90 with rotation 90 gives 0.
                int displayOrientation = 0;
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_90:
                        displayOrientation = 90;
                        break;
                    case Surface.ROTATION_180:
                        displayOrientation = 180;
                        break;
                    case Surface.ROTATION_270:
                        displayOrientation = 270;
                        break;
                }

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);

                int orientation;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = (360 - (cameraInfo.orientation + displayOrientation) % 360) % 360;
                } else {
                    orientation = (((cameraInfo.orientation - displayOrientation) % 360) + 360) % 360;
                }

                CameraHelper.camera.setDisplayOrientation(orientation);

                Camera.Parameters parameters = CameraHelper.camera.getParameters();
                // The preview size is fixed at 640 x 480, the size the mirror call uses; an
                // unsupported size makes setParameters throw, which lands in the catch and fails
                // the session.
                parameters.setPreviewSize(640, 480);

                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous video focus is set only if the camera lists it.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                CameraHelper.camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
                cameraId = -2;
            }
        }

        if (cameraId < 0) {
            //打开摄像头失败
            resultCode = "-1014";
            jumpToFail( );
            isFinished = true;

            return;
        }

        int displayOrientation = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // cameraRotation uses the mirrored form for either camera. Example: sensor 270 and
        // rotation 0 give (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
        int orientation = (cameraInfo.orientation + displayOrientation) % 360;
        orientation = (360 - orientation) % 360;
        cameraRotation = orientation;


        if (CameraHelper.camera != null) {
            try {
                // A failure here is only printed: no result code is set, and since the callback
                // and preview are never started, no frames arrive.
                CameraHelper.camera.setPreviewDisplay(surface);
                CameraHelper.camera.setPreviewCallback(this);
                CameraHelper.camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
                String msg = e.getMessage();
            }


        }
    }

    /**
     * Same release sequence as onPause; whichever runs first nulls CameraHelper.camera, so the
     * other one skips it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surface) {
        Logger.log(TAG, "surfaceDestroyed", 'i');

        surface.setKeepScreenOn(false);
        surface.removeCallback(this);

        if (CameraHelper.camera != null) {
            CameraHelper.camera.setPreviewCallback(null);
            CameraHelper.camera.stopPreview();
            CameraHelper.camera.release();
            CameraHelper.camera = null;
        }
    }

    /**
     * state is an index into actionSequence, and it is read for the log before the paused check,
     * so it must be valid even while paused. Each action picks a prompt string, a sound pair and a
     * move code; an unlisted code leaves the prompt null and currentMoveCode unchanged.
     */
    public final void showAction(int state) {
        Logger.log(TAG, "show positions[index] = " + actionSequence[state], 'i');

        if (this.isPaused) {
            return;
        }

        int action = actionSequence[state];
        String message = null;

        switch (action) {
            case 0:// 盯
                message = getResources().getString(getResources().getIdentifier("htjc_gaze", "string", getPackageName()));
                soundPlayer.scheduleSound(2, 7);
                currentMoveCode = "g";
                break;
            case 1:// 摇头
                message = getResources().getString(getResources().getIdentifier("htjc_shake", "string", getPackageName()));
                soundPlayer.scheduleSound(0, 8);
                currentMoveCode = "s";
                break;
            case 2:// 点头
                message = getResources().getString(getResources().getIdentifier("htjc_nod", "string", getPackageName()));
                soundPlayer.scheduleSound(1, 9);
                currentMoveCode = "n";
                break;
            case 3:// 左摇
                message = getResources().getString(getResources().getIdentifier("htjc_left", "string", getPackageName()));
                soundPlayer.scheduleSound(6, 10);
                currentMoveCode = "l";
                break;
            case 4:// 右摇
                message = getResources().getString(getResources().getIdentifier("htjc_right", "string", getPackageName()));
                soundPlayer.scheduleSound(12, 11);
                currentMoveCode = "r";
                break;
            case 7:// 张嘴
                message = getResources().getString(getResources().getIdentifier("htjc_openmouth", "string", getPackageName()));
                soundPlayer.scheduleSound(7, 13);
                currentMoveCode = "o";
                break;
            case 9:// 眨眼
                message = getResources().getString(getResources().getIdentifier("htjc_blink", "string", getPackageName()));
                soundPlayer.scheduleSound(9, 12);
                currentMoveCode = "b";
                break;
            default:
                break;
        }

        // Once the session is finished the prompt text is left alone, though the sound above is
        // still scheduled.
        if( !isFinished ){
            this.remindText.setText(message);
            this.remindText.invalidate();
        }

        // Restarts the action's timing: progress 0 of 1000 and a new ProgressThread. Each call
        // starts another thread, so the previous one has to be stopped first, as restartDetection
        // does. checkActionRunnable pushes the action to the helper 1000 ms later.
        this.isFirstAction = true;
        this.elapsedTicks = 0;
        this.actionTimeSeconds = AppConfig.singleActionDectTime ;
        this.progressBar.setProgress(0);
        this.progressBar.setMaxProgress(1000);
        this.actionThread = new ProgressThread( this );
        this.isThreadRunning = true;
        this.actionThread.start();

        this.handler.postDelayed(this.checkActionRunnable, 1000);

    }

    /**
     * Callable from any thread, including the Timer thread of CountdownTask, because the work is
     * posted to handler. FailActivity is loaded by name and started with the result bundle; if
     * that class is absent, the bundle goes back to the caller with RESULT_OK instead. Both
     * branches clear cacheRootPath and finish.
     */
    public final void jumpToFail( ){

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    {

                        // The failure bundle carries no picture, check_pass false, the current
                        // move code, and resultCode as it stands when this runnable runs.
                        Bundle data = new Bundle();
                        data.putByteArray("pic_result", null);
                        data.putBoolean("check_pass", false);
                        data.putString("mMove", currentMoveCode);
                        data.putString("mRezion", resultCode);

                        Class failActivityClass ;
                        ClassLoader contextClassLoader = GarraDorActivity.class.getClassLoader();
                        try {
                            failActivityClass = contextClassLoader.loadClass("com.garrador.FailActivity");
                            Intent intent = new Intent(GarraDorActivity.this, failActivityClass);
                            intent.putExtra("result", data);
                            GarraDorActivity.this.startActivity(intent);
                            Logger.log(TAG, "toFail() mRezion = " + resultCode, 'i');
                        }catch(ClassNotFoundException e) {
                            Intent intent = new Intent();
                            intent.putExtra("result", data);
                            setResult(Activity.RESULT_OK, intent);
                            Logger.log(TAG, "toFail()_RESULT_OK mRezion = " + resultCode, 'i');
                        }

                        //清缓存文件
                        PathConfig.clearFiles(cacheRootPath,null);
                        finish();

                    }
                }
            });
        }
    }

    /**
     * 进入下一个动作: PlaybackTask 在"下一个"语音结束后调用 (播放线程)，随后 ShowFrameRunnable
     * 提示 sequenceIndex 处的动作。清除上一动作的进度线程、待执行的检测任务和计数。
     */
    public final void restartDetection() {
        // The old progress thread and the pending runnables of the finished action are removed
        // before the index moves on, so none of them act on the next action.
        stopActionThread();
        handler.removeCallbacks(checkActionRunnable);
        handler.removeCallbacks(timeoutRunnable);
        FaceGarraDorHelper.bGarraDorClose = false;
        FaceGarraDorHelper.nPassCount = 0;
        elapsedTicks = 0;
        // sequenceIndex stops at the last index: with three actions it goes 0, 1, 2 and then stays
        // at 2.
        if (sequenceIndex < actionSequence.length - 1) {
            sequenceIndex++;
        }
    }

    /**
     * 每 intervalMs 一次: totalSeconds 减一，到 0 时会话超时失败 (-1001)。
     */
    public class CountdownTask extends TimerTask {

        /**
         * The task keeps its own reference, so it goes on counting the timer that created it even
         * after the activity's countdownTimer field is nulled.
         */
        public final CountdownTimer countdownTimer;

        public CountdownTask(CountdownTimer countdownTimer) {
            this.countdownTimer = countdownTimer;
        }

        @Override
        public void run() {
            // Runs on the Timer thread. Example: new CountdownTimer(60000, 1000) starts at 60, and
            // the 60th tick, about 60 s after start, reaches 0; cancelling the timer from inside
            // its own task stops further runs.
            countdownTimer.totalSeconds--;
            if (countdownTimer.totalSeconds <= 0) {
                countdownTimer.stop();
                if (!isFinished) {
                    resultCode = "-1001";
                    Logger.log(TAG, "timeout, mRezion = " + resultCode, 'i');
                    jumpToFail();
                    isFinished = true;
                }
            }
        }
    }

    /**
     * Counts totalSeconds down once per intervalMs through a java.util.Timer running
     * CountdownTask; start and stop pair up so that at most one Timer of this object is live.
     */
    public class CountdownTimer {

        public int intervalMs = 1000;
        public int totalSeconds = 0;
        public Timer timer = null;
        public TimerTask timerTask = null;

        /**
         * The first argument is milliseconds. Integer division truncates, so 1500 becomes 1.
         */
        public CountdownTimer(int totalMs, int intervalMs) {
            this.intervalMs = intervalMs;
            this.totalSeconds = totalMs / 1000;
        }

        public void start() {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are rebuilt after
            // stop. Stopping first keeps two timers from running at once.
            stop();

            if (timer == null) {
                timer = new Timer();
            }

            if (timerTask == null) {
                timerTask = new CountdownTask(this);
            }

            if (timer != null && timerTask != null) {
                // The first run comes after one interval and then once per interval, so with the
                // defaults the first decrement happens 1000 ms after start.
                timer.schedule(timerTask, this.intervalMs, this.intervalMs);
            }
        }

        /**
         * Both are nulled after cancel, so start can rebuild them and stop can be called
         * repeatedly.
         */
        public void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }



    /**
     * Fills only the rectangles that are still null, so values from the launch bundle or an
     * earlier call are kept, then places the preview view at previewRect; it runs from onCreate
     * and after every configuration change.
     */
    public final void updatePreviewLayout() {


        if (previewRect == null) {
            // The default preview spans the full screen width with a 640:480 height, starting
            // below the header. Example: width 1080 gives height 1080 * 640 / 480 = 1440.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = screenWidth * 640 / 480;
            int top = findViewById(getResources().getIdentifier("htjc_bar_content", "id", getPackageName())).getLayoutParams().height;
            int left = 0;
            int right = left + screenWidth;
            int bottom = top + screenHeight;

            previewRect = new Rect(left, top, right, bottom);
        }

        if (faceLimitRect == null) {
            // The default face area is a square four fifths of the screen width, inset one tenth
            // of the width from the left and one tenth of the screen height below the preview top.
            // Example: 1080 x 2340 with preview top 200 gives left 108, top 434, right 972, bottom
            // 1298, since 1080 / 5 * 4 = 864.
            int left = getResources().getDisplayMetrics().widthPixels / 10;
            int top = getResources().getDisplayMetrics().heightPixels / 10 + previewRect.top;
            int right = left + getResources().getDisplayMetrics().widthPixels / 5 * 4;
            int bottom = top + getResources().getDisplayMetrics().widthPixels / 5 * 4;

            faceLimitRect = new Rect(left, top, right, bottom);
        }

        previewView = (SurfaceView) findViewById(getResources().getIdentifier("htjc_sfv_preview", "id", getPackageName()));
        // The cast requires the preview view to sit in a FrameLayout; the margins put its top-left
        // corner at previewRect's.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.previewView.getLayoutParams();
        lp.leftMargin = previewRect.left;
        lp.topMargin = previewRect.top;
        lp.width = previewRect.width();
        lp.height = previewRect.height();
        this.previewView.setLayoutParams(lp);
    }




        /**
         * A height-to-width ratio above 2 in dp counts as folded: 360 x 780 dp gives about 2.17.
         * Folded adds the notch height, or the reserve height on non-notch screens, to the header
         * height and title top margin, and unfolded subtracts it. Each call changes the current
         * values, so repeated changes add up. The preview layout is then reapplied, but rectangles
         * already set are kept.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            Logger.log(TAG, "newConfig.screenHeightDp:"+newConfig.screenHeightDp + ", newConfig.screenWidthDp:" + newConfig.screenWidthDp,'i');
            Logger.log(TAG, "screenHeight:" + this.getResources().getDisplayMetrics().widthPixels + ", screenWidth:" + this.getResources().getDisplayMetrics().heightPixels,'i');
            boolean isFold = false;
            float heightToWidth = newConfig.screenHeightDp*1.0f  / newConfig.screenWidthDp;
            if (heightToWidth > 2) {
                isFold = true;
            }
            LinearLayout head = (LinearLayout)findViewById(getResources().getIdentifier("htjc_bar_content", "id", getPackageName()));

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) head.getLayoutParams();

            if (isNotchScreen) {    //如果是全面屏，则需要减去或者加上刘海屏的高度
                Logger.log(TAG, Build.MODEL + " isNotchScreen and isFold = " + isFold, 'i');
                if (!isFold) {
                    param.height -= notchHeight;
                    head.setLayoutParams(param);
                    RelativeLayout head3 = (RelativeLayout) findViewById(getResources().getIdentifier("htjc_bar_title", "id", getPackageName()));
                    LinearLayout.LayoutParams parama3 = (LinearLayout.LayoutParams) head3.getLayoutParams();
                    parama3.topMargin -= notchHeight;
                    head3.setLayoutParams(parama3);
                } else {
                    param.height += notchHeight;
                    head.setLayoutParams(param);
                    RelativeLayout head3 = (RelativeLayout) findViewById(getResources().getIdentifier("htjc_bar_title", "id", getPackageName()));
                    LinearLayout.LayoutParams parama3 = (LinearLayout.LayoutParams) head3.getLayoutParams();
                    parama3.topMargin += notchHeight;
                    head3.setLayoutParams(parama3);
                }
            } else {    //如果是非“全面屏”，特定机型去掉或者加上 126 的预留高度
                // The reserve is 126 only for models whose name contains the text below and 0 for
                // all others, which leaves their layout values as they were.
                int RESERVE_HEIGHT = 0;
                String MODEL = Build.MODEL;
                if (MODEL.toUpperCase().contains("TET-AN")) {
                    RESERVE_HEIGHT = 126;
                }
                Logger.log(TAG, MODEL + " is notNotchScreen and isFold = " + isFold, 'i');
                if (!isFold) {
                    param.height -= RESERVE_HEIGHT;
                    head.setLayoutParams(param);
                    RelativeLayout head3 = (RelativeLayout) findViewById(getResources().getIdentifier("htjc_bar_title", "id", getPackageName()));
                    LinearLayout.LayoutParams parama3 = (LinearLayout.LayoutParams) head3.getLayoutParams();
                    parama3.topMargin -= RESERVE_HEIGHT;
                    head3.setLayoutParams(parama3);
                } else {
                    param.height += RESERVE_HEIGHT;
                    head.setLayoutParams(param);
                    RelativeLayout head3 = (RelativeLayout) findViewById(getResources().getIdentifier("htjc_bar_title", "id", getPackageName()));
                    LinearLayout.LayoutParams parama3 = (LinearLayout.LayoutParams) head3.getLayoutParams();
                    parama3.topMargin += RESERVE_HEIGHT;
                    head3.setLayoutParams(parama3);
                }
            }

            //依照预览的尺寸, 更新控件的布局
            updatePreviewLayout();
        }


    /**
     * Uses the same codes as showAction. The chosen drawable becomes the background and is
     * started; an unlisted code keeps and restarts the previous background, and the cast fails if
     * the background is not an AnimationDrawable.
     */
    public final void playActionAnim(int state){
        if (this.isPaused) {
            return;
        }

        int code = actionSequence[state];
        switch (code) {
            case 0:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimgaze", "drawable",getPackageName()));
                break;
            case 1:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimshake", "drawable",getPackageName()));
                break;
            case 2:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimnod", "drawable",getPackageName()));
                break;
            case 3:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimleft", "drawable",getPackageName()));
                break;
            case 4:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimright", "drawable",getPackageName()));
                break;
            case 7:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimopenmouth", "drawable",getPackageName()));
                break;
            case 9:
                actionAnimView.setBackgroundResource(getResources().getIdentifier("htjc_miaodaianimblink", "drawable",getPackageName()));
                break;
            default:
                break;
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) actionAnimView.getBackground();
        animationDrawable.start();
    }

    // 注册或注销检测回调
    public final void registerCallbacks(boolean unregister)
    {
        // Each of the eleven listener fields set in the register branch is cleared here.
        if (unregister)
        {
            FaceGarraDorHelper.singleFaceListener = null;

            FaceGarraDorHelper.bad3DListener = null;

            FaceGarraDorHelper.badColorListener = null;

            FaceGarraDorHelper.badContinuityListener = null;

            FaceGarraDorHelper.movementErrorListener = null;

            FaceGarraDorHelper.noFaceListener = null;

            FaceGarraDorHelper.notSingleFaceListener = null;

            FaceGarraDorHelper.livePassListener = null;

            FaceGarraDorHelper.darkLightListener = null;

            FaceGarraDorHelper.faceMissListener = null;

            FaceGarraDorHelper.guideFinishListener = null;
        }
        else
        {
            // The six failure listeners share one pattern: they act only during detection and
            // before any other terminal result, set isFinished first so a later failure is
            // ignored, stop the progress thread, set their code and post the failure screen.
            FaceGarraDorHelper.bad3DListener = new FaceGarraDorHelper.Bad3DStructureListener() {

                @Override
                public void onBad3DStructure() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1008";
                        Logger.log(activity.TAG, "243 mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            FaceGarraDorHelper.badColorListener = new FaceGarraDorHelper.BadColorListener() {

                @Override
                public void onBadColor() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1009";
                        Logger.log(activity.TAG, "onBadColorResult(), mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            FaceGarraDorHelper.badContinuityListener = new FaceGarraDorHelper.BadContinuityListener() {

                @Override
                public void onBadContinuity() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1010";
                        Logger.log(activity.TAG, "onBadContinuityResult(), mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            FaceGarraDorHelper.movementErrorListener = new FaceGarraDorHelper.MovementErrorListener() {

                @Override
                public void onBadMovement() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1005";
                        Logger.log(activity.TAG, "onBadMovementTypeResult(), mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            // A missing face during detection ends the session, unlike the face-miss listener,
            // which in the guide phase only counts and clears.
            FaceGarraDorHelper.noFaceListener = new FaceGarraDorHelper.NoFaceListener() {

                @Override
                public void onNoFace() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1002";
                        Logger.log(activity.TAG, "onNoFaceTypeResult(), mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            FaceGarraDorHelper.notSingleFaceListener = new FaceGarraDorHelper.NotSingleFaceListener() {

                @Override
                public void onNotSingleFace() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    if (activity.isDetecting && !activity.isFinished) {
                        activity.isFinished = true;
                        activity.stopActionThread();
                        activity.elapsedTicks = 0;
                        activity.resultCode = "-1003";
                        Logger.log(activity.TAG, "onNotSingleFaceTypeResult(), mRezion = " + activity.resultCode, 'i');
                        activity.jumpToFail();
                        activity.resultReturned = true;
                    }
                }
            };

            // Called for each passed action. successCount is compared with the sequence length: on
            // equality a cached frame becomes the best picture, otherwise the activity moves
            // toward the next action.
            FaceGarraDorHelper.livePassListener = new FaceGarraDorHelper.LivePassListener() {

                @Override
                public void onLivePass() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    // actionPassed stays true until the success-animation branch below clears it.
                    activity.actionPassed = true;
                    activity.successCount++;
                    activity.isFirstAction = false;
                    Logger.log(activity.TAG, "onGarraDorPass(), nSuccessCnt = " + GarraDorActivity.this.actionSequence.length
                            + "----" + GarraDorActivity.this.successCount, 'i');
                    if (activity.actionSequence.length == activity.successCount) {
                        // 全部动作通过，保存并加密照片
                        activity.allPassed = true;
                        // If a failure has already finished the session, nothing is saved even
                        // though allPassed is set.
                        if (activity.isDetecting && !activity.isFinished) {
                            activity.isFinished = true;
                            activity.elapsedTicks = 0;
                            // Tries the cached frames in order until one is stored. saved
                            // stays false if every frame fails.
                            // The directory is set before the loop, so the first save lands in it.
                            GarraDorActivity.cacheRootPath = activity.getCacheDir().getPath() + "/dravelin/";
                            Iterator iterator = activity.resultCache.entries.entrySet().iterator();
                            List<String> savedPaths = ImageUtils.savedPaths;
                            boolean saved = false;
                            if (activity.allPassed) {
                                while (!saved && iterator.hasNext()) {
                                    byte[] value = (byte[]) ((Map.Entry) iterator.next()).getValue();
                                    if (activity.allPassed && value.length > 0) {
                                        // The shared path list is emptied before each save, and
                                        // the file at index 0 is read back just after.
                                        savedPaths.removeAll(savedPaths);
                                        synchronized (ImageUtils.class) {
                                            // The output buffer holds 480 * 640 * 4 = 1228800
                                            // bytes, four per pixel of the 480 x 640 frame.
                                            // Conversion, save and index increment happen under
                                            // the ImageUtils class lock, so imageIndex advances
                                            // once per save.
                                            byte[] rgb = new byte[1228800];
                                            UvcInputAPI.UVCYuvtoRgb(480, 640, value, rgb);
                                            ImageUtils.saveRgbAsJpeg(rgb, 480, 640, ImageUtils.imageIndex, 100);
                                            ImageUtils.imageIndex++;
                                        }
                                        byte[] jpeg = ImageUtils.readFile(savedPaths.get(0));
                                        activity.picBytes = jpeg;
                                        // 校验 JPEG 文件头 FFD8 与文件尾 FFD9
                                        if (jpeg != null && jpeg.length > 0 && (jpeg[0] & 0xff) == 255
                                                && (jpeg[1] & 0xff) == 216 && (jpeg[jpeg.length - 2] & 0xff) == 255
                                                && (jpeg[jpeg.length - 1] & 0xff) == 217) {
                                            // The checked JPEG is written to the best-picture path
                                            // first, because the watermark step decodes it from
                                            // there.
                                            ImageUtils.writeFile(jpeg, GarraDorActivity.cacheRootPath + GarraDorActivity.bestPicName);
                                            // 添加水印
                                            if (AppConfig.isWaterable && StringUtils.isNotEmpty("\u5185\u90e8\u4e13\u7528")
                                                    && StringUtils.isNotEmpty("4")) {
                                                int[] positions = StringUtils.toIntArray("4");
                                                String imagePath = GarraDorActivity.cacheRootPath + GarraDorActivity.bestPicName;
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
                                                Logger.log(tag, " +++++ 922 +++++ ", 'i');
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
                                                        canvas.drawBitmap(logo, width - logo.getWidth() + 5,
                                                                height - logo.getHeight() + 5, paint);
                                                    }
                                                    Logger.log(tag, " +++++ 943 +++++ ", 'i');
                                                    paint.setColor(Color.RED);
                                                    paint.setTextSize(32.0F);
                                                    // 水印位置：0 左上，3 左下，1 右上，2 右下，其余四角
                                                    if (StringUtils.contains(positions, 0)) {
                                                        canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, 32.0F, paint);
                                                    } else if (StringUtils.contains(positions, 3)) {
                                                        canvas.drawText("\u5185\u90e8\u4e13\u7528", 10.0F, height - 10, paint);
                                                    } else if (StringUtils.contains(positions, 1)) {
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
                                                    // The source is recycled once drawn into marked, and
                                                    // marked then overwrites the file as JPEG at quality
                                                    // 80.
                                                    bitmap.recycle();
                                                    Logger.log(tag, " +++++ 965 +++++ ", 'i');
                                                    if (marked != null && imagePath != null) {
                                                        File file = new File(imagePath);
                                                        if (file.exists()) {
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
                                                        // The success branch may already have closed the
                                                        // stream; closing a FileOutputStream twice is
                                                        // harmless.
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
                                            String path = GarraDorActivity.cacheRootPath + GarraDorActivity.bestPicName;
                                            byte[] image = ImageUtils.readFile(path);
                                            activity.picBytes = image;
                                            if (image != null && image.length > 0) {
                                                // Locking the activity keeps two runs of this block
                                                // from interleaving their reads and writes of
                                                // picBytes and the file.
                                                synchronized (activity) {
                                                    ByteArrayInputStream input = new ByteArrayInputStream(image);
                                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                                    int length = image.length;
                                                    byte[] plain = new byte[length];
                                                    byte[] encrypted = new byte[length + 256 + 720];
                                                    try {
                                                        // ByteArrayInputStream.read fills the whole array
                                                        // here because the array is exactly as long as the
                                                        // data.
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
                                                    // picBytes becomes an empty array. That empty array
                                                    // is written to path and saved stays false, which
                                                    // sends the loop on to the next cached frame.
                                                    activity.picBytes = output.toByteArray();
                                                    ImageUtils.writeFile(activity.picBytes, path);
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
                                            // A non-empty result is written again after the
                                            // directory is ensured, and only this marks the frame
                                            // as saved; a null read-back also moves on to the next
                                            // frame.
                                            byte[] imageData = activity.picBytes;
                                            if (imageData != null && imageData.length > 0) {
                                                File dir = new File(GarraDorActivity.cacheRootPath);
                                                if (!dir.exists()) {
                                                    dir.mkdirs();
                                                }
                                                ImageUtils.writeFile(activity.picBytes, GarraDorActivity.cacheRootPath + GarraDorActivity.bestPicName);
                                                saved = true;
                                            }
                                        }
                                    }
                                }
                            }
                            // Success navigation is posted to the main handler; if every cached
                            // frame failed, the session ends with -1007.
                            if (saved) {
                                Handler handler = activity.handler;
                                if (handler != null) {
                                    handler.post(new SuccessNavigator(activity));
                                }
                            } else {
                                activity.resultCode = "-1007";
                                activity.jumpToFail();
                            }
                            // resultReturned is set whether or not the save worked.
                            GarraDorActivity.this.resultReturned = true;
                        }
                    } else {
                        // 进入下一个动作
                        activity.elapsedTicks = 0;
                        SoundPlayer soundPlayer = activity.soundPlayer;
                        int state = soundPlayer.state;
                        String message;
                        if (state == 6) {
                            activity.actionPassed = false;
                            soundPlayer.scheduleSound(11, 1);
                            activity.succeedView.setVisibility(View.VISIBLE);
                            ((AnimationDrawable) activity.succeedView.getBackground()).start();
                            message = "startSucceedAnim,\u6d3b\u68c0\u52a8\u4f5c\u7ed3\u675f\u540e\uff0c\u95f2\u7f6e\u52a8\u4f5c\u4e4b\u524d\uff0cnextone \u8bed\u97f3\u4e4b\u540e";
                        } else {
                            message = "nextone \u8bed\u97f3\u672a\u7ed3\u675f";
                        }
                        Logger.log("cccc", message, 'i');
                        FaceGarraDorHelper.updateMethodIndex(new int[]{6});
                        GarraDorActivity.this.currentAction = 6;
                    }
                }
            };

            // Low light only shows a hint in the tip layout; it does not end the session.
            FaceGarraDorHelper.darkLightListener = new FaceGarraDorHelper.DarkLightListener() {

                @Override
                public void onDarkLight() {
                    GarraDorActivity activity = GarraDorActivity.this;
                    RelativeLayout layout = activity.tipLayout;
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    TextView view = activity.tipText;
                    if (view != null) {
                        Resources resources = activity.getResources();
                        view.setText(resources.getString(activity.getResources()
                                .getIdentifier("htjc_guide_remind_dark", "string", activity.getPackageName())));
                    }
                    Logger.log(GarraDorActivity.this.TAG, "\u5149\u7ebf\u8fc7\u6697", 'i');
                }
            };

            // Hides the tip layout in both phases; the counting and clearing below apply only
            // before detection starts.
            FaceGarraDorHelper.faceMissListener = new FaceGarraDorHelper.FaceMissListener() {

                @Override
                public void onFaceMiss() {

                    Logger.log(TAG, "无人脸或者不在人脸框内", 'i');
                    RelativeLayout layout = tipLayout;
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    // In the guide phase every miss clears the cached frames and the single-face
                    // count, so kept frames come only from an unbroken run.
                    if( !isDetecting ){
                        noFaceCount++;
                        // The equality test makes the prompt, flags and guide animation fire once,
                        // when the count reaches 30, not on each later miss.
                        if (noFaceCount == 30) {
                            if(soundPlayer != null){
                                soundPlayer.scheduleSound(10,2);

                                isActionTimedOut = true;
                                isFaceDetected = false;
                            }
                            guideAnimation.start();
                        }
                        TreeMap entries = resultCache.entries;
                        if (entries != null) {
                            entries.clear();
                        }
                        FaceGarraDorHelper.nSingleFaceCount = 0;
                    }

                }
            };

            FaceGarraDorHelper.guideFinishListener = new FaceGarraDorHelper.GuideFinishListener() {

                @Override
                public void onGuideFinish() {
                    RelativeLayout layout = GarraDorActivity.this.tipLayout;
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    GarraDorActivity activity = GarraDorActivity.this;
                    // Starts detection once, since isDetecting blocks repeat calls, and only with
                    // a detected face or without the 30-miss timeout. The countdown is stopped and
                    // nulled here, so the 60 s limit covers only the guide phase; ResetTask runs
                    // 100 ms later.
                    if (!activity.isDetecting && (activity.isFaceDetected || !activity.isActionTimedOut)) {
                        activity.isDetecting = true;
                        GarraDorActivity.CountdownTimer timeoutTask = activity.countdownTimer;
                        if (timeoutTask != null) {
                            timeoutTask.stop();
                            activity.countdownTimer = null;
                        }
                        activity.isDetecting = true;
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.guiderView.setVisibility(View.GONE);
                        activity.handler.postDelayed(new ResetTask(activity), 100L);
                        Logger.log(GarraDorActivity.this.TAG,
                                "\u5f15\u5bfc\u8fc7\u7a0b\u7ed3\u675f\uff0c\u5f00\u59cb\u52a8\u4f5c\u68c0\u6d4b",
                                'i');
                    }
                }
            };


            FaceGarraDorHelper.singleFaceListener = new FaceGarraDorHelper.SingleFaceListener() {

                @Override
                public void onSingleFace() {
                    // A single face stops the guide animation; INVISIBLE hides the tip but keeps
                    // its space, unlike the GONE used by the other listeners.
                    GarraDorActivity.this.guideAnimation.stop();
                    RelativeLayout layout = GarraDorActivity.this.tipLayout;
                    if (layout != null) {
                        layout.setVisibility(View.INVISIBLE);
                        Logger.log(GarraDorActivity.this.TAG, "\u5355\u5e27\u4eba\u8138\u68c0\u6d4b\u901a\u8fc7", 'i');
                    }
                }
            };

        }
    }

}

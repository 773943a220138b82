/*
 * Runs a camera face check in which the user is shown a configured, optionally shuffled list of
 * face actions while preview frames are fed to FaceEngine and buffered per action. onCreate loads
 * the configuration and action order, starts FaceEngine and wires the guide overlay and engine
 * listeners; surfaceCreated and surfaceChanged open the camera and start the preview, after which
 * onPreviewFrame drives startFinalCheck, restartActions and startAction. When detection ends,
 * finishDetect or toFail picks stored frames that FaceEngine accepts and merges them with a face
 * frame into one result picture. That picture is handed to SuccessActivity or FailActivity, or
 * returned through setResult. Most of the many boolean flags are read and written by these
 * callbacks and by the posted steps on uiHandler, and the static picDir is changed during the
 * picture search and restored when it ends.
 */
package com.garrador.THID;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dravelin.THID.FaceSDK.FaceFrameQueue;
import com.dravelin.THID.FaceSDK.FaceGarraDor;
import com.dravelin.THID.FaceSDK.FaceResult;
import com.dravelin.THID.FaceSDK.FrameBuffer;
import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.dravelin.THID.matching.UvcInputAPI;
import com.dravelin.sdk.detect.FaceDetectHelper;
import com.dravelin.face.engine.FaceEngine;
import com.garrador.config.AppConfig;
import com.garrador.config.ConfigLoader;
import com.garrador.event.ActionEvent;
import com.garrador.event.ActionListener;
import com.garrador.utils.CameraHolder;
import com.garrador.utils.CameraUtils;
import com.garrador.utils.ComprehensiveConfig;
import com.garrador.utils.FileUtils;
import com.garrador.utils.ImageUploader;
import com.garrador.utils.ParseUtils;
import com.garrador.utils.RandomUtils;
import com.garrador.utils.StreamWriter;
import com.garrador.view.GuideView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the camera, preview, handler, surface and click callbacks itself, so the activity
 * instance is passed wherever the camera utilities and the handler need a callback.
 */
public class GarraDorActivity extends Activity implements Camera.AutoFocusCallback, Camera.PreviewCallback,
		Handler.Callback, SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * File names that the merge helpers write inside picDir; bestPic1Name and bestPic2Name hold
	 * the results after one and after two merges.
	 */
	private static String bestPicName = "bestPic.jpg";
	private static String bestPic1Name = "bestPic1.jpg";
	private static String bestPic2Name = "bestPic2.jpg";
	private static String shakePicName = "shakePic.jpg";
	private static String nodPicName = "nodPic.jpg";
	private static String gazePicName = "gazePic.jpg";
	private static String blinkPicName = "blinkPic.jpg";
	private static String failPicName = "failPic.jpg";
	private static String openMouthPicName = "openMouthPic.jpg";

	/**
	 * Static and changed at run time: the picture search appends a random two-character
	 * subdirectory and puts the base directory back afterwards, and onCreate points it at
	 * cache/dravelin unless useDcim is set.
	 */
	private static String picDir = FileUtils.getSdcardPath() + "/DCIM/";
	private static String pic1Path = FileUtils.getSdcardPath() + "/DCIM/pic/pic1.jpg";
	private static String pic2Path = FileUtils.getSdcardPath() + "/DCIM/pic/pic2.jpg";
	private static String pic3Path = FileUtils.getSdcardPath() + "/DCIM/pic/pic3.jpg";
	/**
	 * Set from AppConfig each time startAction runs, and cleared to zero by stopAction.
	 */
	int actionFrameCount;
	int stageFrameCount;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Action codes in the order they are run; filled by loadActionOrder and passed along with
	 * every ActionEvent.
	 */
	int[] actionOrder;
	/**
	 * Holds the latest candidate result picture. The picture search, saveEncodedPic and
	 * loadPicFromPath replace it, and toSuccess, toFail and onBackPressed send it on as
	 * pic_result.
	 */
	byte[] bestPicBytes;
	private SurfaceHolder surfaceHolder;
	Handler uiHandler;
	private Toast toast;
	SurfaceView previewView;
	GuideView guideView;
	private FaceDetect.FaceBox faceDetectConfig;
	Thread actionThread;
	private ImageUploader imageUploader;
	int currentAction;
	private CameraHolder cameraHolder;
	long startTime;
	GarraDorListener eventListener;
	/**
	 * Set by onPause; from then on onPreviewFrame, startAction, restartActions and the posted poll
	 * step stop early.
	 */
	boolean released;
	/**
	 * Set by startFinalCheck; onPreviewFrame switches from the preparation branch to per-action
	 * frame collection once it is true.
	 */
	boolean allActionsDone;
	boolean comprehensiveMode;
	boolean faceFound;
	private boolean faceReady;
	boolean frameError;
	boolean actionRunning;
	/**
	 * Lets onPause and the frame error path call finishDetect; onPause clears it before its call
	 * so that call happens at most once there.
	 */
	boolean canRetry;
	/**
	 * Marks that a result or exit is already under way; releaseResources, onPause and the return
	 * button skip their own exit while it is set.
	 */
	boolean finishing;
	boolean resultPassed;
	/**
	 * Set by failDetect when it does not fail at once; onPause then calls toFail.
	 */
	private boolean failPending;
	private boolean cameraErrorShown;
	private boolean activityReady;
	boolean actionPassed;
	int passedCount;
	boolean actionStarted = false;
	boolean firstAction = true;
	/**
	 * One-shot guard for finishDetect: only the first call does anything.
	 */
	boolean canFinish = true;
	/**
	 * Lets failDetect act once; access$2500 sets it again.
	 */
	boolean canTimeout = true;
	/**
	 * Gate for frame collection in onPreviewFrame; surfaceChanged and finishDetect clear it, while
	 * the delayed step in startAction and beginActionPhase set it.
	 */
	boolean frameAccepted = true;
	int currentIndex = 0;
	String actionName = "";
	String rezion = "-1011";
	final String TAG = GarraDorActivity.class.getSimpleName();
	/**
	 * Stores face frames that FaceEngine.detectFace accepted, keyed by their FaceResult. The
	 * picture search walks its entries as candidates for the base picture.
	 */
	FaceFrameQueue faceFrames = new FaceFrameQueue(AppConfig.getQueueSize());
	/**
	 * Per-action frame buffers filled by onPreviewFrame according to currentAction; gazeFrames is
	 * built with 3 and the others with 1, and the search walks each from its last index down.
	 */
	private FrameBuffer gazeFrames = new FrameBuffer(3);
	private FrameBuffer shakeFrames = new FrameBuffer(1);
	private FrameBuffer nodFrames = new FrameBuffer(1);
	private FrameBuffer mouthFrames = new FrameBuffer(1);
	private FrameBuffer blinkFrames = new FrameBuffer(1);
	private FrameBuffer failFrames = new FrameBuffer(1);
	private boolean useDcim = false;
	boolean timeoutTriggered = false;
	/**
	 * Starts true so the preparation branch of onPreviewFrame stores no frames until
	 * enableFaceCheck runs, one second after the camera opens.
	 */
	boolean skipFaceCheck = true;
	boolean pollFinished = false;
	boolean canStartActions = true;
	boolean waitingForFace = false;
	/**
	 * Filled in onCreate from the device model string, with spaces removed, to choose the preview
	 * flip and mirror settings.
	 */
	String deviceModel = "";
	String modelPrefix = "";
	String modelNoSpace = "";
	String modelCompact = "";
	String unusedString = "";
	private boolean flipPreview = false;
	boolean mirrorPreview = false;
	/**
	 * Posted from surfaceCreated two seconds after the camera opens; cancelTimers removes it along
	 * with every other pending step on uiHandler.
	 */
	private Runnable postActionCheck = new Runnable() {
		@Override
		public final void run() {
			// Polls on the UI thread until the actions are done or the activity is released. While
			// waitingForFace is set, it reposts itself with no delay. Once onFaceChecked clears the
			// flag, it records a timeout, shows hint 10 and stops for good through pollFinished.
			if (!GarraDorActivity.this.allActionsDone && !GarraDorActivity.this.released) {
				if (GarraDorActivity.this.pollFinished) {
					return;
				}
				if (!GarraDorActivity.this.waitingForFace) {
					GarraDorActivity.markTimeoutTriggered(GarraDorActivity.this);
					GarraDorActivity.this.pollFinished = true;
					GarraDorActivity.this.actionStarted = false;
					GarraDorActivity.this.guideView.showHint(10);
					return;
				}
				GarraDorActivity.this.uiHandler.post(GarraDorActivity.this.postActionCheck);
			}
		}
	};
	/**
	 * Created with the activity and started at the end of onCreate; onPause, onDestroy,
	 * cancelTimers and the first frame after allActionsDone stop it and drop the reference.
	 */
	private PollTimer pollTimer = new PollTimer();
	/**
	 * Receivers of every ActionEvent; dispatchEvent calls them in list order.
	 */
	List<ActionListener> actionListeners = new ArrayList<>();

	static void markFinishing(GarraDorActivity activity) {
		activity.finishing = true;
	}

	static void access$100(GarraDorActivity activity) {
		activity.dispatchEvent(new ActionEvent(6010, 0, activity.actionOrder, null, 0));
	}

	static void access$200(GarraDorActivity activity) {
		activity.dispatchEvent(new ActionEvent(6001, 0, activity.actionOrder, null, 0));
	}

	/**
	 * Clearing waitingForFace is what makes the next postActionCheck run record the timeout and
	 * stop polling.
	 */
	static void onFaceChecked(GarraDorActivity activity) {
		activity.waitingForFace = false;
		activity.dispatchEvent(new ActionEvent(6009, 0, activity.actionOrder, null, 0));
	}

	/**
	 * Runs at most once, because canStartActions is cleared first; it reopens frame collection and
	 * retries, then calls startFinalCheck, which queues the first action.
	 */
	static void beginActionPhase(GarraDorActivity activity) {
		if (activity.canStartActions) {
			activity.canStartActions = false;
			activity.dispatchEvent(new ActionEvent(6002, 0, activity.actionOrder, null, 0));
			activity.frameAccepted = true;
			activity.canRetry = true;
			activity.startFinalCheck();
		}
	}

	static void enableFaceCheck(GarraDorActivity activity) {
		activity.skipFaceCheck = false;
	}

	static void onFaceFound(GarraDorActivity activity) {
		activity.faceFound = true;
	}

	static void access$1500(GarraDorActivity activity) {
		activity.resultPassed = false;
	}

	/**
	 * Only action code 0 gets an engine stop, three seconds after the engine has switched to that
	 * action.
	 */
	static void scheduleEngineStop(GarraDorActivity activity) {
		if (activity.currentAction == 0) {
			activity.uiHandler.postDelayed(new StopEngineRunnable(activity), 3000L);
		}
	}

	static void access$2500(GarraDorActivity activity) {
		activity.canTimeout = true;
	}

	/**
	 * Restarts from the first entry of actionOrder with the pass count reset; it does nothing
	 * after onPause has set released.
	 */
	static void restartActions(GarraDorActivity activity) {
		if (!activity.released) {
			activity.passedCount = 0;
			activity.currentIndex = 0;
			activity.startAction(activity.currentIndex);
			activity.canRetry = true;
		}
	}

	static void access$3800(GarraDorActivity activity, int index) {
		new StringBuilder(" 535 positions[index] = ").append(activity.actionOrder[index]);
		activity.dispatchEvent(new ActionEvent(6014, index, activity.actionOrder, null, 0));
	}

	static void access$3900(GarraDorActivity activity, boolean paramBoolean) {
		activity.stopAction(paramBoolean);
	}

	static void markTimeoutTriggered(GarraDorActivity activity) {
		activity.timeoutTriggered = true;
	}

	/**
	 * Empties the stored face frames and the engine's face list together, so the next search only
	 * sees frames from after this call.
	 */
	static void clearFrames(GarraDorActivity activity) {
		activity.faceFrames.clear();
		FaceEngine.clearFaces();
	}

	/**
	 * Reaches failDetect with failNow false, so the failure is deferred to onPause through
	 * failPending instead of being sent now.
	 */
	static void onGuideAbort(GarraDorActivity activity) {
		activity.failDetect(false);
	}

	static void clearFirstAction(GarraDorActivity activity) {
		activity.firstAction = false;
	}

	static void enterComprehensiveMode(GarraDorActivity activity) {
		activity.comprehensiveMode = true;
	}

	/**
	 * Writes the action type into the action picture and merges it with the best picture.
	 */
	private static String saveActionPic(FileInputStream actionStream, InputStream bestPicStream, byte actionType,
			String actionPicName) throws IOException {
		// The action type byte goes into the action picture, which is then merged with the best
		// picture into bestPic1Name under picDir. The best picture stream is closed here; the
		// action stream is rewound, so the next face frame can merge it again.
		StreamWriter.write(actionStream, new byte[]{actionType}, picDir + actionPicName);
		actionStream.getChannel().position(0);
		StreamWriter.write(bestPicStream, FileUtils.readFile(picDir + actionPicName), picDir + bestPic1Name);
		bestPicStream.close();
		return picDir + bestPic1Name;
	}

	/**
	 * Same as saveActionPic, then merges a second action picture into the result.
	 */
	private static String saveActionPics(FileInputStream actionStream, InputStream bestPicStream, byte actionType,
			String actionPicName, FileInputStream secondStream, byte[] secondType, String secondPicName) throws IOException {
		String firstPicPath = saveActionPic(actionStream, bestPicStream, actionType, actionPicName);
		StreamWriter.write(secondStream, secondType, picDir + secondPicName);
		// Rewinds the second stream so it can be written again when a later face frame is tried.
		secondStream.getChannel().position(0);
		byte[] secondPicBytes = FileUtils.readFile(picDir + secondPicName);
		// The first merged file is reopened from disk because saveActionPic has already closed the
		// stream for the best picture.
		FileInputStream firstPicStream = new FileInputStream(firstPicPath);
		StreamWriter.write(firstPicStream, secondPicBytes, picDir + bestPic2Name);
		firstPicStream.close();
		return picDir + bestPic2Name;
	}

	/**
	 *  load the action state
	 * @param index
	 */
	void startAction(final int index) {
		// Once onPause has set released, no new action or delayed engine step is started.
		if (released) {
			return;
		}
		dispatchEvent(new ActionEvent(6004, index, actionOrder, null, 0));
		new StringBuilder("2124 positions[index] = ").append(actionOrder[index]);
		final int action = actionOrder[index];
		int strRes;
		// Maps an action code to its hint resource, guide state and label; for example code 2
		// shows guide state 1 and the nod hint. Any other code leaves strRes at 0.
		switch (action) {
			case 0:
				strRes = FileUtils.getResId("string", "htjc_action_hint_gaze");
				guideView.showHint(2);
				actionName = "凝视";
				break;
			case 1:
				strRes = FileUtils.getResId("string", "htjc_action_hint_shake");
				guideView.showHint(0);
				actionName = "摇头";
				break;
			case 2:
				strRes = FileUtils.getResId("string", "htjc_action_hint_nod");
				guideView.showHint(1);
				actionName = "点头";
				break;
			case 3:
				strRes = FileUtils.getResId("string", "htjc_action_hint_left");
				guideView.showHint(6);
				actionName = "l";
				break;
			case 4:
				strRes = FileUtils.getResId("string", "htjc_action_hint_right");
				guideView.showHint(12);
				actionName = "r";
				break;
			case 7:
				strRes = FileUtils.getResId("string", "htjc_action_hint_mouth");
				guideView.showHint(7);
				actionName = "张嘴";
				break;
			case 9:
				strRes = FileUtils.getResId("string", "htjc_action_hint_blink");
				guideView.showHint(9);
				actionName = "眨眼";
				break;
			default:
				strRes = 0;
				break;
		}
		// No hint event is sent while a failure is pending or a result is being sent. When it is
		// sent, strRes must be a real resource id, because getString cannot resolve 0.
		if (!failPending && !finishing) {
			dispatchEvent(new ActionEvent(6005, index, actionOrder, getResources().getString(strRes), 0));
		}
		// Starts a new action with fresh counters and a new progress thread; the previous thread
		// is not stopped here.
		firstAction = true;
		stageFrameCount = 0;
		actionFrameCount = AppConfig.getActionFrameCount();
		dispatchEvent(new ActionEvent(6006, 0, actionOrder, null, 0));
		actionThread = new ActionProgressThread(this);
		actionRunning = true;
		actionThread.start();
		// The engine switches to the new action one second after the hint appears. It does nothing
		// while FaceEngine has no current instance.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (FaceEngine.getCurrent() != null) {
					FaceEngine.setActions(new int[]{GarraDorActivity.this.actionOrder[index]});
					GarraDorActivity.this.currentAction = GarraDorActivity.this.actionOrder[index];
					GarraDorActivity.scheduleEngineStop(GarraDorActivity.this);
					GarraDorActivity.this.frameAccepted = true;
				}
			}
		}, 1000L);
	}

	/**
	 * Reuses a single Toast, so repeated hints replace the text shown instead of stacking new
	 * toasts; it is placed 200 pixels up from its gravity edge.
	 */
	private void showToast(final CharSequence hint) {
		if (toast == null) {
			toast = Toast.makeText(this, hint, Toast.LENGTH_LONG);
			toast.setGravity(81, 0, 200);
		} else {
			toast.setText(hint);
		}
		toast.show();
	}

	/**
	 * Sends event 6013 with the stage title; the picture searches send "success" or "fail".
	 */
	private void sendEvent(final String stageTitle) {
		dispatchEvent(new ActionEvent(6013, 0, actionOrder, stageTitle, 0));
	}

	/**
	 * With keepThread the progress thread stays attached and only the frame counter is cleared;
	 * otherwise releaseActionThread also runs.
	 */
	void stopAction(boolean keepThread) {
		if (keepThread) {
			this.actionFrameCount = 0;
			return;
		}
		releaseActionThread();
		this.actionFrameCount = 0;
	}

	/**
	 * Encrypts the picture when enabled and optionally stores it for the media scanner.
	 */
	private synchronized void saveEncodedPic(byte[] picBytes, String path) {
		if (AppConfig.isEncryptEnabled()) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(picBytes);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int length = picBytes.length;
			byte[] data = new byte[length];
			// The output buffer leaves 976 bytes of room beyond the input; for a 50000-byte
			// picture it has 50976 bytes.
			byte[] encoded = new byte[length + 256 + 720];
			try {
				// A ByteArrayInputStream hands over the whole array in one read, so this check
				// passes unless the array is empty.
				if (length == inputStream.read(data)) {
					int size = FaceGarraDor.EncData(data, length, "JPG".getBytes(), encoded);
					if (size > 0) {
						outputStream.write(encoded, 0, size);
						outputStream.flush();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			bestPicBytes = outputStream.toByteArray();
			// The encoded bytes overwrite the file at path, then the media scanner connection is
			// opened with that path and a generic image type.
			if (AppConfig.isSaveToGallery()) {
				FileUtils.writeFile(bestPicBytes, path);
				ImageUploader uploader = imageUploader;
				uploader.path = path;
				uploader.mimeType = "image/*";
				uploader.scannerConnection.connect();
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds actionOrder from the configured list, optionally shuffles it, then optionally keeps
	 * only its first entries. onCreate reads actionOrder[0], so at least one entry has to remain.
	 */
	private void loadActionOrder() {
		this.actionOrder = ParseUtils.parseInts(AppConfig.getActionList());
		if (AppConfig.isRandomOrder()) {
			Random random = new Random();
			// Fisher-Yates shuffle: each position i, from the last down, swaps with a random j in
			// 0..i. With five codes, i runs 4, 3, 2, 1, 0, and the final swap of i 0 with j 0
			// changes nothing.
			for (int i = this.actionOrder.length - 1; i >= 0; i--) {
				int j = random.nextInt(i + 1);
				int tmp = this.actionOrder[j];
				this.actionOrder[j] = this.actionOrder[i];
				this.actionOrder[i] = tmp;
			}
		}
		String actionNum = AppConfig.getActionNum();
		// "-1" keeps the whole list; any other value must parse as an integer. A count larger than
		// the list leaves the list unchanged, and with the default count 2 only the first two
		// shuffled codes remain.
		if (!actionNum.equals("-1")) {
			int parseInt = Integer.parseInt(actionNum);
			int[] limited = new int[parseInt];
			if (parseInt <= this.actionOrder.length) {
				for (int i = 0; i < parseInt; i++) {
					limited[i] = this.actionOrder[i];
				}
				this.actionOrder = limited;
			}
		}
	}

	/**
	 *  load the action finished state
	 */
	private void finishDetect(boolean failNow) {
		// Stops frame collection before the search so the buffers are not changed while
		// tryPicsForSuccess reads them.
		if (this.canFinish) {
			this.canFinish = false;
			this.frameAccepted = false;
			if (!isFinishing()) {
				dispatchEvent(new ActionEvent(6015, this.currentIndex, this.actionOrder, "", 0));
			}
			// A successful search ends here; otherwise comprehensive mode records reason -1007
			// before the failure path runs.
			if (tryPicsForSuccess()) {
				return;
			}
			if (comprehensiveMode) {
				rezion = "-1007";
			}
			failDetect(failNow);
		}
	}

	/**
	 * Returns true only for a non-empty picture under 100 KB by integer division. For example,
	 * 80000 bytes gives 78 and passes, while 150000 gives 146 and fails. When encryption is on,
	 * the size that is checked is that of the encoded bytes, because saveEncodedPic replaces
	 * bestPicBytes.
	 */
	private boolean loadPicFromPath(String path) {
		bestPicBytes = FileUtils.readFile(path);
		if (bestPicBytes != null && bestPicBytes.length > 0) {
			saveEncodedPic(bestPicBytes, path);
		}
		return bestPicBytes != null && bestPicBytes.length > 0 && bestPicBytes.length / 1024 < 100;
	}

	final void failDetect(boolean failNow) {
		// canTimeout allows one failure until access$2500 sets it again. With failNow, the
		// fail result is sent now with "-1011"; otherwise failPending defers toFail to onPause.
		if (canTimeout) {
			canTimeout = false;
			stopAction(false);
			if (failNow) {
				rezion = "-1011";
				abortWithFail();
				return;
			}
			failPending = true;
			guideView.showHint(4);
		}
	}

	/**
	 * Finds the newest frame of each action buffer that FaceEngine.checkFace accepts, then, in
	 * comprehensive mode only, tries each stored face frame as the base picture and merges it with
	 * the found action frames. It returns true on the first base picture that loadPicFromPath
	 * accepts, after setting resultPassed.
	 */
	boolean tryPicsForSuccess() {
		Iterator it1 = faceFrames.frames.entrySet().iterator();
		List<String> list = FileUtils.getPicPaths();

		FileInputStream gazeInputStream = null;
		for (int i = gazeFrames.frames.size() - 1; i >= 0; i--) {
			// Empties the shared list so that index 0 after saveActionFrame holds this frame's
			// path; get(0) needs that call to have added an entry.
			list.removeAll(list);
			FileUtils.saveActionFrame(gazeFrames.frames.get(i));
			String pid = list.get(0);
			byte[] temp = FileUtils.readFile(pid);
			// The frame is tested from the file it was saved to, and the first accepted frame,
			// counting from the newest, is opened as this action's stream.
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			if (FaceEngine.checkFace(bitmap, pid)) {
				try {
					gazeInputStream = new FileInputStream(list.get(0));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		FileInputStream shakeInputStream = null;
		for (int i = shakeFrames.frames.size() - 1; i >= 0; i--) {
			list.removeAll(list);
			FileUtils.saveActionFrame(shakeFrames.frames.get(i));
			String pid = list.get(0);
			byte[] temp = FileUtils.readFile(pid);
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			if (FaceEngine.checkFace(bitmap, pid)) {
				try {
					shakeInputStream = new FileInputStream(list.get(0));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		FileInputStream nodInputStream = null;
		for (int i = nodFrames.frames.size() - 1; i >= 0; i--) {
			list.removeAll(list);
			FileUtils.saveActionFrame(nodFrames.frames.get(i));
			String pid = list.get(0);
			byte[] temp = FileUtils.readFile(pid);
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			if (FaceEngine.checkFace(bitmap, pid)) {
				try {
					nodInputStream = new FileInputStream(list.get(0));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		FileInputStream mouthInputStream = null;
		for (int i = mouthFrames.frames.size() - 1; i >= 0; i--) {
			list.removeAll(list);
			FileUtils.saveActionFrame(mouthFrames.frames.get(i));
			String pid = list.get(0);
			byte[] temp = FileUtils.readFile(pid);
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			if (FaceEngine.checkFace(bitmap, pid)) {
				try {
					mouthInputStream = new FileInputStream(list.get(0));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		FileInputStream blinkInputStream = null;
		for (int i = blinkFrames.frames.size() - 1; i >= 0; i--) {
			list.removeAll(list);
			FileUtils.saveActionFrame(blinkFrames.frames.get(i));
			String pid = list.get(0);
			byte[] temp = FileUtils.readFile(pid);
			Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			if (FaceEngine.checkFace(bitmap, pid)) {
				try {
					blinkInputStream = new FileInputStream(list.get(0));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		if (comprehensiveMode) {
			// The candidate pictures go into a fresh random subdirectory so they stay apart from
			// earlier runs; picDir is put back before this method returns.
			picDir = picDir + RandomUtils.randomString(2) + "/";
			File file = new File(picDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			while (it1.hasNext()) {
				byte[] picBytes = (byte[]) ((Map.Entry) it1.next()).getValue();
				// Empty entries are skipped. Each remaining face frame is saved, read back into
				// bestPicBytes and analysed by the engine before its marker check.
				if (comprehensiveMode && picBytes.length > 0) {
					list.removeAll(list);
					FileUtils.saveBestFrame(picBytes);
					bestPicBytes = FileUtils.readFile(list.get(0));
					Bitmap bitmap = FileUtils.decodeBitmap(list.get(0));
					if (bitmap != null) {
						FaceEngine.analyze(bitmap);
						bitmap.recycle();
					}
					// a complete JPEG starts with FF D8 and ends with FF D9
					if (this.bestPicBytes != null
							&& this.bestPicBytes.length > 0
							&& (this.bestPicBytes[0] & 255) == 255
							&& (this.bestPicBytes[1] & 255) == 216
							&& (this.bestPicBytes[(this.bestPicBytes.length - 2)] & 255) == 255
							&& (this.bestPicBytes[(this.bestPicBytes.length - 1)] & 255) == 217) {
						FileUtils.writeFile(this.bestPicBytes, picDir + bestPicName);
						// Cropping needs the flag plus non-empty size and rectangle strings, and
						// it rewrites the saved best picture in place before the merges read it.
						if (AppConfig.isCropEnabled()
								&& ParseUtils.hasText(AppConfig.getCropSize())
								&& ParseUtils.hasText(AppConfig.getCropRect())) {
							int[] cutBmpLocation = ParseUtils.parseInts(AppConfig.getCropRect());
							FileUtils.cropPic(picDir + bestPicName, AppConfig.getCropSize(), cutBmpLocation);
						}
						String bestPicPath;
						try {
							FileInputStream bestPicInputStream = new FileInputStream(picDir + bestPicName);
							// merge the pictures of the actions that have a usable frame
							if (gazeInputStream != null && shakeInputStream != null && nodInputStream == null && mouthInputStream != null && blinkInputStream != null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream != null && shakeInputStream != null && nodInputStream != null && mouthInputStream != null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream == null && shakeInputStream != null && nodInputStream != null && mouthInputStream != null && blinkInputStream != null) {
								bestPicPath = saveActionPics(shakeInputStream, bestPicInputStream, (byte) 2, nodPicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (gazeInputStream != null && shakeInputStream == null && nodInputStream != null && mouthInputStream != null && blinkInputStream != null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (gazeInputStream != null && shakeInputStream != null && nodInputStream != null && mouthInputStream == null && blinkInputStream != null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream != null && shakeInputStream != null && nodInputStream != null && mouthInputStream != null && blinkInputStream != null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream != null && shakeInputStream == null && nodInputStream == null && mouthInputStream == null && blinkInputStream != null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, blinkInputStream, new byte[]{0}, gazePicName);
							} else if (gazeInputStream == null && shakeInputStream != null && nodInputStream == null && mouthInputStream == null && blinkInputStream != null) {
								bestPicPath = saveActionPics(shakeInputStream, bestPicInputStream, (byte) 2, nodPicName, blinkInputStream, new byte[]{0}, gazePicName);
							} else if (gazeInputStream == null && shakeInputStream == null && nodInputStream == null && mouthInputStream != null && blinkInputStream != null) {
								bestPicPath = saveActionPics(mouthInputStream, bestPicInputStream, (byte) 7, openMouthPicName, blinkInputStream, new byte[]{0}, gazePicName);
							} else if (gazeInputStream == null && shakeInputStream == null && nodInputStream != null && mouthInputStream == null && blinkInputStream != null) {
								bestPicPath = saveActionPics(nodInputStream, bestPicInputStream, (byte) 9, blinkPicName, blinkInputStream, new byte[]{0}, gazePicName);
							} else if (gazeInputStream != null && shakeInputStream != null && nodInputStream == null && mouthInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream != null && shakeInputStream == null && nodInputStream == null && mouthInputStream != null && blinkInputStream == null) {
								bestPicPath = saveActionPics(mouthInputStream, bestPicInputStream, (byte) 7, openMouthPicName, gazeInputStream, new byte[]{1}, shakePicName);
							} else if (gazeInputStream != null && shakeInputStream == null && nodInputStream != null && mouthInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (gazeInputStream == null && shakeInputStream != null && nodInputStream == null && mouthInputStream != null && blinkInputStream == null) {
								bestPicPath = saveActionPics(mouthInputStream, bestPicInputStream, (byte) 7, openMouthPicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream == null && shakeInputStream != null && nodInputStream != null && mouthInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(nodInputStream, bestPicInputStream, (byte) 9, blinkPicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream == null && shakeInputStream == null && nodInputStream != null && mouthInputStream != null && blinkInputStream == null) {
								bestPicPath = saveActionPics(mouthInputStream, bestPicInputStream, (byte) 7, openMouthPicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (shakeInputStream != null && blinkInputStream == null && mouthInputStream == null && gazeInputStream == null && nodInputStream == null) {
								bestPicPath = saveActionPic(shakeInputStream, bestPicInputStream, (byte) 2, nodPicName);
							} else if (shakeInputStream == null && blinkInputStream != null && mouthInputStream == null && gazeInputStream == null && nodInputStream == null) {
								bestPicPath = saveActionPic(blinkInputStream, bestPicInputStream, (byte) 0, gazePicName);
							} else if (shakeInputStream == null && blinkInputStream == null && mouthInputStream != null && gazeInputStream == null && nodInputStream == null) {
								bestPicPath = saveActionPic(mouthInputStream, bestPicInputStream, (byte) 7, openMouthPicName);
							} else if (shakeInputStream == null && blinkInputStream == null && mouthInputStream == null && gazeInputStream != null && nodInputStream == null) {
								bestPicPath = saveActionPic(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName);
							} else if (shakeInputStream == null && blinkInputStream == null && mouthInputStream == null && gazeInputStream == null && nodInputStream != null) {
								bestPicPath = saveActionPic(nodInputStream, bestPicInputStream, (byte) 9, blinkPicName);
							} else if (blinkInputStream != null && shakeInputStream != null && gazeInputStream != null && nodInputStream == null && mouthInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (blinkInputStream != null && shakeInputStream != null && mouthInputStream != null && gazeInputStream == null && nodInputStream == null) {
								bestPicPath = saveActionPics(blinkInputStream, bestPicInputStream, (byte) 0, gazePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (blinkInputStream != null && shakeInputStream != null && nodInputStream != null && gazeInputStream == null && mouthInputStream == null) {
								bestPicPath = saveActionPics(nodInputStream, bestPicInputStream, (byte) 9, blinkPicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (blinkInputStream != null && gazeInputStream != null && mouthInputStream != null && shakeInputStream == null && nodInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, blinkInputStream, new byte[]{0}, gazePicName);
							} else if (blinkInputStream != null && gazeInputStream != null && nodInputStream != null && shakeInputStream == null && mouthInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (blinkInputStream != null && mouthInputStream != null && nodInputStream != null && shakeInputStream == null && gazeInputStream == null) {
								bestPicPath = saveActionPics(blinkInputStream, bestPicInputStream, (byte) 0, gazePicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (shakeInputStream != null && gazeInputStream != null && mouthInputStream != null && nodInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (shakeInputStream != null && gazeInputStream != null && nodInputStream != null && mouthInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (shakeInputStream != null && mouthInputStream != null && nodInputStream != null && gazeInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(nodInputStream, bestPicInputStream, (byte) 9, blinkPicName, shakeInputStream, new byte[]{2}, nodPicName);
							} else if (gazeInputStream != null && mouthInputStream != null && nodInputStream != null && shakeInputStream == null && blinkInputStream == null) {
								bestPicPath = saveActionPics(gazeInputStream, bestPicInputStream, (byte) 1, shakePicName, nodInputStream, new byte[]{9}, blinkPicName);
							} else if (blinkInputStream == null && gazeInputStream == null && shakeInputStream == null && mouthInputStream == null && nodInputStream == null) {
								bestPicPath = picDir + bestPicName;
							} else {
								bestPicPath = null;
							}
							bestPicInputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							bestPicPath = null;
						}
						// The first face frame whose merged picture passes the size check ends the
						// search: the result hint is shown, the picture is copied into picDir, and
						// then picDir is put back.
						if (loadPicFromPath(bestPicPath)) {
							resultPassed = true;
							stopAction(true);
							sendEvent("success");
							guideView.showHint(3);
							savePicToDir();
							// Restores the base directory so later calls do not keep nesting
							// random subdirectories.
							picDir = useDcim ? (FileUtils.getSdcardPath() + "/DCIM/") : (getCacheDir().getPath() + "/dravelin/");
							try {
								if (blinkInputStream != null) {
									blinkInputStream.close();
								}
								if (gazeInputStream != null) {
									gazeInputStream.close();
								}
								if (shakeInputStream != null) {
									shakeInputStream.close();
								}
								if (mouthInputStream != null) {
									mouthInputStream.close();
								}
								if (nodInputStream != null) {
									nodInputStream.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								// Waits half a second on the calling thread before reporting
								// success.
								Thread.sleep(500L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return true;
						}
					}
				}
			}
		}
		// On the failure path every action stream opened by the search is closed here.
		for (FileInputStream stream : new FileInputStream[]{gazeInputStream, shakeInputStream, nodInputStream, mouthInputStream, blinkInputStream}) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		picDir = useDcim ? (FileUtils.getSdcardPath() + "/DCIM/") : (getCacheDir().getPath() + "/dravelin/");
		return false;
	}

	/**
	 * Writes bestPicBytes as bestPicName into the current picDir, creating the directory first.
	 */
	private void savePicToDir() {
		File file = new File(picDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		FileUtils.writeFile(this.bestPicBytes, picDir + bestPicName);
	}

	/**
	 *  stop the actions and show the fail result
	 */
	final void abortWithFail() {
		toFail();
		finishing = true;
		failPending = false;
	}

	/**
	 * Only drops the reference and clears actionRunning; the thread object itself is not
	 * interrupted or joined here.
	 */
	final void releaseActionThread() {
		if (actionThread != null) {
			this.actionRunning = false;
			actionThread = null;
		}
	}

	/**
	 *  ends the session: the engine goes idle and, unless a result is already on its way, the
	 *  failure with the recorded reason is reported
	 */
	final void releaseResources() {
		releaseActionThread();
		// Puts the engine on action code 6, the same code onPreviewFrame uses while preparing.
		FaceEngine.setActions(new int[]{6});
		if (!finishing) {
			abortWithFail();
		}
	}

	/**
	 *  stops the countdown and drops the delayed steps still queued on uiHandler
	 */
	final void cancelTimers() {
		// The timer is cancelled and dropped, and every pending runnable on uiHandler is removed,
		// including postActionCheck, the delayed engine switch and the engine stop.
		if (pollTimer != null) {
			pollTimer.stop();
			pollTimer = null;
		}
		uiHandler.removeCallbacksAndMessages(null);
	}

	/**
	 *  runs the guide again from the state it was set to
	 */
	final void restartGuide() {
		if (guideView != null) {
			guideView.showHint(guideView.getState());
		}
	}

	/**
	 *  keeps the guide overlay mirrored like the preview frames
	 */
	final void mirrorGuide() {
		if (guideView != null) {
			// A horizontal scale of -1 mirrors the overlay around its centre.
			guideView.setScaleX(mirrorPreview ? -1f : 1f);
		}
	}

	/**
	 * Switches onPreviewFrame into collection mode and sends event 6003, then queues
	 * restartActions one millisecond later.
	 */
	final void startFinalCheck() {
		allActionsDone = true;
		dispatchEvent(new ActionEvent(6003, 0, this.actionOrder, null, 0));
		// Posting defers restartActions to the uiHandler queue, so startAction runs after the current
		// callback returns rather than inside it.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				GarraDorActivity.restartActions(GarraDorActivity.this);
			}
		}, 1L);
	}

	/**
	 * check_pass is true only when a picture is present, and timeConsuming is the time in
	 * milliseconds since onCreate.
	 */
	final void toSuccess() {
		Bundle bundle = new Bundle();
		bundle.putByteArray("pic_result", this.bestPicBytes);
		bundle.putBoolean("check_pass", this.bestPicBytes != null);
		long endTime = new Date(System.currentTimeMillis()).getTime();
		bundle.putLong("timeConsuming", endTime - startTime);
		ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
		// If SuccessActivity can be loaded, the result bundle is started with it; otherwise it is
		// returned to the caller as RESULT_OK. In both cases the picture directory is deleted and
		// the activity finishes.
		try {
			Class<?> toPage = classLoader.loadClass("com.garrador.THID.SuccessActivity");
			Intent intent = new Intent(this, toPage);
			intent.putExtra("result", bundle);
			startActivity(intent);
			new StringBuilder("toSuccess() mRezion = ").append(this.rezion);
		} catch (ClassNotFoundException e) {
			Intent intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			new StringBuilder("toSuccess()_RESULT_OK mRezion = ").append(this.rezion);
		}
		FileUtils.deleteFiles(picDir);
		finish();
	}

	/**
	 * Runs the failure picture search first so that the result may still carry a picture; the
	 * bundle also names the current action label and the recorded reason.
	 */
	private void toFail() {
		tryPicsForFail();
		Bundle bundle = new Bundle();
		if (bestPicBytes != null) {
			bundle.putByteArray("pic_result", this.bestPicBytes);
		}
		long endTime = new Date(System.currentTimeMillis()).getTime();
		bundle.putLong("timeConsuming", endTime - startTime);
		bundle.putBoolean("check_pass", false);
		bundle.putString("mMove", this.actionName);
		bundle.putString("mRezion", rezion);
		bundle.putString("pic_key", null);
		ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
		try {
			Class<?> fail = classLoader.loadClass("com.garrador.THID.FailActivity");
			Intent intent = new Intent(this, fail);
			intent.putExtra("result", bundle);
			startActivity(intent);
			new StringBuilder("toFail() mRezion = ").append(this.rezion);
		} catch (ClassNotFoundException e) {
			Intent intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			new StringBuilder("toFail()_RESULT_OK mRezion = ").append(this.rezion);
		}
		FileUtils.deleteFiles(picDir);
		finish();
	}

	/**
	 * Camera.getNumberOfCameras and CameraInfo exist only from API level 9, so older devices
	 * report no front camera.
	 */
	private static boolean hasFrontCamera() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		int ncam = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < ncam; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the newest fail frame, then tries each stored face frame as the base picture, merging
	 * the fail frame into it with type 10 when one exists. Unlike tryPicsForSuccess, it runs in
	 * every mode and does not set resultPassed.
	 */
	final boolean tryPicsForFail() {
		Iterator it1 = faceFrames.frames.entrySet().iterator();
		List<String> list = FileUtils.getPicPaths();
		int last = failFrames.frames.size() - 1;
		FileInputStream failPicInputStream;
		// With an empty fail buffer, last is -1 and no fail picture is merged; the plain best
		// picture is used.
		if (last >= 0) {
			list.removeAll(list);
			FileUtils.saveActionFrame(failFrames.frames.get(last));
			try {
				failPicInputStream = new FileInputStream(list.get(0));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				failPicInputStream = null;
			}
		} else {
			failPicInputStream = null;
		}

		String bestPicDir = picDir;
		picDir = bestPicDir + RandomUtils.randomString(2) + "/";
		File cacheDir = new File(picDir);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		while (it1.hasNext()) {
			byte[] picBytes = (byte[]) ((Map.Entry) it1.next()).getValue();
			if (picBytes.length > 0) {
				list.removeAll(list);
				FileUtils.saveBestFrame(picBytes);
				bestPicBytes = FileUtils.readFile(list.get(0));
				Bitmap bitmap = FileUtils.decodeBitmap(list.get(0));
				if (bitmap != null) {
					FaceEngine.analyze(bitmap);
					bitmap.recycle();
				}
				// a complete JPEG starts with FF D8 and ends with FF D9
				if (this.bestPicBytes != null
						&& this.bestPicBytes.length > 0
						&& (this.bestPicBytes[0] & 255) == 255
						&& (this.bestPicBytes[1] & 255) == 216
						&& (this.bestPicBytes[(this.bestPicBytes.length - 2)] & 255) == 255
						&& (this.bestPicBytes[(this.bestPicBytes.length - 1)] & 255) == 217) {
					FileUtils.writeFile(this.bestPicBytes, picDir + bestPicName);
					if (AppConfig.isCropEnabled()
							&& ParseUtils.hasText(AppConfig.getCropSize())
							&& ParseUtils.hasText(AppConfig.getCropRect())) {
						int[] cutBmpLocation = ParseUtils.parseInts(AppConfig.getCropRect());
						FileUtils.cropPic(picDir + bestPicName, AppConfig.getCropSize(), cutBmpLocation);
					}
					String bestPicPath;
					try {
						FileInputStream bestPicInputStream = new FileInputStream(picDir + bestPicName);
						if (failPicInputStream != null) {
							bestPicPath = saveActionPic(failPicInputStream, bestPicInputStream, (byte) 10, failPicName);
						} else {
							bestPicPath = picDir + bestPicName;
						}
						bestPicInputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						bestPicPath = null;
					}
					// On the first accepted picture it sends the "fail" stage, copies the picture
					// into picDir and puts back the base directory before returning true.
					if (loadPicFromPath(bestPicPath)) {
						stopAction(true);
						sendEvent("fail");
						savePicToDir();
						picDir = useDcim ? (FileUtils.getSdcardPath() + "/DCIM/") : (getCacheDir().getPath() + "/dravelin/");
						if (failPicInputStream != null) {
							try {
								failPicInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return true;
					}
				}
			}
		}
		if (failPicInputStream != null) {
			try {
				failPicInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		picDir = useDcim ? (FileUtils.getSdcardPath() + "/DCIM/") : (getCacheDir().getPath() + "/dravelin/");
		return false;
	}

	protected final void sendTimeoutEvent() {
		dispatchEvent(new ActionEvent(6016, 0, this.actionOrder, null, 0));
	}

	/**
	 * The size is read once, so a listener added during a dispatch is first called on the next
	 * event.
	 */
	public final void dispatchEvent(ActionEvent event) {
		int size = this.actionListeners.size();
		for (int i = 0; i < size; i++) {
			this.actionListeners.get(i).onEvent(event);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean handleMessage(Message msg) {
		// Message 6000 starts the action at currentIndex. Returning false lets the Handler's own
		// handleMessage run as well.
		if (msg.what == 6000) {
			startAction(currentIndex);
		}
		return false;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	@Override
	public void onBackPressed() {
		// Back always ends without a pass: the failure search may fill bestPicBytes, and the
		// result goes to the caller with no reason code.
		tryPicsForFail();
		Bundle bundle = new Bundle();
		long endTime = new Date(System.currentTimeMillis()).getTime();
		bundle.putLong("timeConsuming", endTime - startTime);
		bundle.putByteArray("pic_result", null);
		bundle.putBoolean("check_pass", false);
		bundle.putString("mMove", this.actionName);
		if (this.bestPicBytes != null) {
			bundle.putByteArray("pic_result", this.bestPicBytes);
		}
		Intent intent = new Intent();
		intent.putExtra("result", bundle);
		setResult(RESULT_OK, intent);
		this.finishing = true;
		finish();
	}

	@Override
	public void onClick(View v) {
		// The return button finishes only once; finishing also makes onPause skip its own result
		// handling.
		if (v.getId() == FileUtils.getResId("id", "iv_return") && !this.finishing) {
			this.finishing = true;
			finish();
		}
	}

	/**
	 *  init the file directory, the configuration, the preview and the detecting callbacks
	 */
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// The handler runs on the main thread and uses this activity as its callback, so every
		// posted step shares the activity's flags without locking.
		this.uiHandler = new Handler(this);
		AppConfig.getInstance().activity = this;
		AppConfig.getInstance().handler = uiHandler;
		startTime = new Date(System.currentTimeMillis()).getTime();
		// Clears leftovers of a previous run from the cache directory. picDir then points at
		// cache/dravelin unless useDcim is set.
		FileUtils.deleteFiles(getCacheDir().getPath());
		if (!useDcim) {
			picDir = getCacheDir().getPath() + "/dravelin/";
		}
		FileUtils.init(this);
		this.activityReady = false;

		ConfigLoader configLoader = ConfigLoader.getInstance();
		// Drops any configuration left from a previous load before reading the XML from the
		// assets; a missing asset is logged and skipped.
		configLoader.config = null;
		InputStream is;
		try {
			is = getAssets().open("garrador_config.xml");
		} catch (IOException e) {
			e.printStackTrace();
			is = null;
		}
		if (is != null) {
			configLoader.load(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A comprehensive_set bundle from the caller decides the settings, with a default of 3
		// actions. Without it, five codes are shuffled and two are kept, with preparation checking
		// off and continuous mode on.
		Bundle b = getIntent().getBundleExtra("comprehensive_set");
		if (b != null) {
			ComprehensiveConfig.reset();
			ComprehensiveConfig.load(b, Integer.parseInt(b.getString("selectActionsNum", "3")));
		} else {
			new AppConfig();
			AppConfig.setRandomOrder(true);
			AppConfig.setActionList("01279");
			AppConfig.setActionNum("2");
			AppConfig.setLevel(8);
			AppConfig.setPrepareCheck(false);
			AppConfig.setContinuous(true);
		}
		loadActionOrder();
		// FaceEngine.init decides the flow: -10 returns reason -1013, 0 builds the screen, and any
		// other value returns reason -1012. Both error paths call finish, but the engine listeners
		// below are still registered.
		int errorCode = FaceEngine.init(this, this.actionOrder);
		currentAction = this.actionOrder[0];
		Bundle bundle = new Bundle();
		long endTime = new Date(System.currentTimeMillis()).getTime();
		bundle.putLong("timeConsuming", endTime - startTime);
		bundle.putByteArray("pic_result", null);
		bundle.putBoolean("check_pass", false);
		bundle.putString("mMove", this.actionName);
		Intent intent;
		if (errorCode == -10) {
			bundle.putString("mRezion", "-1013");
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else if (errorCode == 0) {
			RandomUtils.randomString(4);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			this.screenWidth = displayMetrics.widthPixels;
			this.screenHeight = displayMetrics.heightPixels;
			setContentView(FileUtils.getResId("layout", "htjc_activity_garrador"));
			this.previewView = (SurfaceView) findViewById(FileUtils.getResId("id", "sfv_preview"));
			findViewById(FileUtils.getResId("id", "iv_return")).setOnClickListener(this);
			ViewGroup.LayoutParams layoutParams = this.previewView.getLayoutParams();
			layoutParams.width = this.screenWidth;
			// The preview keeps a 480 to 640 ratio across the screen width, so a 1080-pixel-wide
			// screen gives a 1440-pixel-tall preview.
			layoutParams.height = layoutParams.width * 640 / 480;
			if (layoutParams.width > this.screenWidth) {
				layoutParams.width = this.screenWidth;
			}
			this.previewView.setLayoutParams(layoutParams);
			this.surfaceHolder = previewView.getHolder();
			surfaceHolder.addCallback(this);
			FaceDetectHelper faceDetectHelper = new FaceDetectHelper(this);
			// The default detection box starts at 51, 85 and is 373 wide; its height subtracts a
			// share of the helper's height. For example, a height of 700 with scale 2 gives an
			// offset of 200 and a box height of 208.
			if (faceDetectHelper.faceBox == null) {
				faceDetectHelper.faceBox = new FaceDetect.FaceBox();
				faceDetectHelper.faceBox.x = 51;
				faceDetectHelper.faceBox.y = 85;
				faceDetectHelper.faceBox.width = 424 - 51;
				int offset = (int) (faceDetectHelper.height * 4 / 7 / faceDetectHelper.scale);
				faceDetectHelper.faceBox.height = 493 - offset - 85;
			}
			this.faceDetectConfig = faceDetectHelper.faceBox;
			this.previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ListenerSetupLayoutListener(this));
			// The engine stays off until later steps turn it on.
			FaceEngine.setEnabled(false);
			if (!CameraUtils.hasCamera(this)) {
				CameraUtils.setCameraError(true);
				if (!this.cameraErrorShown) {
					this.cameraErrorShown = true;
					showToast(getResources().getString(FileUtils.getResId("string", "htjc_camera_not_start")));
				}
				finish();
			}
			// The missing-storage check applies only when pictures go to DCIM; otherwise the
			// overlay, the uploader and the guide callbacks are set up.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && useDcim) {
				Toast.makeText(this, FileUtils.getResId("string", "htjc_no_SDCard"), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				this.imageUploader = new ImageUploader(getApplicationContext());
				this.guideView = new GuideView(this);
				addContentView(this.guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				this.guideView.startCallback = new GuideReadyListener(this);
				this.guideView.successCallback = new GuideFaceCheckListener(this);
				this.guideView.retryCallback = new GuideAbortListener(this);
				this.guideView.timeoutCallback = new GuideProgressListener(this);
				this.guideView.finishCallback = new GuideCompleteListener(this);
			}
		} else {
			bundle.putString("mRezion", "-1012");
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		this.activityReady = true;
		new FaceEngine();
		FaceEngine.setListener(new FaceFailListener(this));
		FaceEngine.setListener(new BadColorListener(this));
		FaceEngine.setListener(new BadContinuityListener(this));
		FaceEngine.setListener(new BadMovementListener(this));
		FaceEngine.setListener(new BadAngleListener(this));
		FaceEngine.setListener(new AngleListener(this));
		FaceEngine.setListener(new BadPositionListener(this));
		FaceEngine.setListener(new ActionPassListener(this));
		FaceEngine.setListener(new FaceFoundListener(this));
		FaceEngine.setListener(new UnusedListener(this));
		FaceEngine.setListener(new FrameListener(this));
		FaceEngine.setListener(new FaceCheckListener(this));
		FaceEngine.setListener(new ActionStartListener(this));
		// The model string without spaces is compared against a fixed list of models, and against
		// a three-character prefix for one manufacturer, to choose how the preview is mirrored.
		this.deviceModel = Build.MODEL.replaceAll(" ", "");
		this.modelNoSpace = Build.MODEL.replaceAll(" ", "");
		this.modelCompact = Build.MODEL.replaceAll(" ", "");
		if (Build.MODEL.length() > 3 && Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
			this.modelPrefix = Build.MODEL.substring(0, 3);
		}
		// devices whose front camera preview needs to be flipped
		if (hasFrontCamera() && !deviceModel.equalsIgnoreCase("Nexus6P") && !deviceModel.equalsIgnoreCase("Nexus6")
				&& !deviceModel.equalsIgnoreCase("Nexus6p") && !Build.MODEL.equals("ATH-TL00")
				&& !Build.MODEL.equals("ATH-UL00") && !Build.MODEL.equals("ATH-AL00") && !Build.MODEL.equals("ATH AL00")
				&& !Build.MODEL.equals("N1T") && !this.modelPrefix.equals("ATH") && !Build.MODEL.equals("20151129Q")
				&& !this.modelNoSpace.equalsIgnoreCase("OPPON3") && !this.modelNoSpace.equalsIgnoreCase("OPPON5117")
				&& !this.modelNoSpace.equalsIgnoreCase("OPPON5209") && !this.modelNoSpace.equalsIgnoreCase("OPPON5207")
				&& !this.modelNoSpace.equalsIgnoreCase("oppon1")) {
			this.mirrorPreview = false;
		} else {
			this.mirrorPreview = true;
		}
		// flipPreview is set only for models of eight or more characters whose first seven match a
		// fixed string, case-insensitively.
		if (this.modelCompact.length() >= 8) {
			this.flipPreview = this.modelCompact.substring(0, 7).equalsIgnoreCase("x98plus");
		}
		// The comprehensive configuration can force mirroring on unless it disables flipping.
		if (!ComprehensiveConfig.isFlipDisabled() && ComprehensiveConfig.needsFlip()) {
			this.mirrorPreview = true;
		}
		if (pollTimer == null) {
			pollTimer = new PollTimer();
		}
		// The countdown starts once setup is done; onPause and onDestroy stop it.
		pollTimer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pollTimer != null) {
			pollTimer.stop();
			pollTimer = null;
		}
		if (ParseUtils.hasText(actionName)) {
			actionName = "";
		}
		// Deletes the picture files and drops the frame buffers and views; the final event 6018 is
		// still sent after the buffers are dropped.
		FileUtils.deleteFiles(FileUtils.getPicDir());
		FileUtils.deleteFiles(getCacheDir().getPath() + "/dravelin/");
		if (faceFrames != null) {
			faceFrames = null;
		}
		if (gazeFrames != null) {
			gazeFrames = null;
		}
		if (shakeFrames != null) {
			shakeFrames = null;
		}
		if (nodFrames != null) {
			nodFrames = null;
		}
		if (failFrames != null) {
			failFrames = null;
		}
		if (mouthFrames != null) {
			mouthFrames = null;
		}
		if (blinkFrames != null) {
			blinkFrames = null;
		}
		dispatchEvent(new ActionEvent(6018, 0, this.actionOrder, null, 0));
		if (previewView != null) {
			this.previewView = null;
		}
		if (guideView != null) {
			guideView = null;
		}
		if (faceDetectConfig != null) {
			faceDetectConfig = null;
		}
		if (actionThread != null) {
			actionThread = null;
		}
		if (imageUploader != null) {
			imageUploader = null;
		}
		if (surfaceHolder != null) {
			surfaceHolder = null;
		}
		System.gc();
		GarraDorListener listener = this.eventListener;
		// Removes eventListener from the list, so it receives no further events.
		this.actionListeners.remove(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Event 6011 is sent on every pause, before the release steps.
		dispatchEvent(new ActionEvent(6011, 0, this.actionOrder, null, 0));
		// After a camera error during setup the activity just finishes; otherwise the session is
		// released and a result is chosen.
		if (this.cameraErrorShown && this.activityReady) {
			finish();
		} else {
			new StringBuilder(" +++++ 706 releaseForCommon ++++ notSkipBack = ").append(this.canRetry)
					.append(" hasFinishStart = ").append(finishing);
			// From here on, released makes onPreviewFrame, startAction and restartActions return
			// early.
			this.released = true;
			releaseActionThread();
			FileUtils.deleteFiles(FileUtils.getPicDir());
			FileUtils.deleteFiles(getCacheDir().getPath() + "/dravelin/");
			FileUtils.resetPreview();
			FileUtils.resetDetect();
			FaceEngine.release();
			if (guideView != null) {
				guideView.stop();
			}
			// A pause with no result under way runs finishDetect once, with failNow, so either the
			// search succeeds or the failure with reason -1011 is sent at once.
			if (!this.finishing) {
				if (this.canRetry) {
					this.canRetry = false;
					finishDetect(true);
				} else {
					finish();
				}
			}
			System.gc();
			// A failure deferred by failDetect is sent now, and a passed search leads to
			// toSuccess.
			if (failPending) {
				toFail();
			}
			if (resultPassed) {
				Toast.makeText(getApplicationContext(), "dealResult", Toast.LENGTH_SHORT).show();
				toSuccess();
			}
		}
		try {
			CameraUtils.releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, FileUtils.getResId("string", "htjc_camera_close_failed"), Toast.LENGTH_LONG).show();
		}
		FaceEngine.setEnabled(false);
		// The frame buffers are cleared on every pause, whether or not a result was sent.
		stageFrameCount = 0;
		FaceEngine.clearState();
		faceFrames.clear();
		gazeFrames.clear();
		shakeFrames.clear();
		nodFrames.clear();
		mouthFrames.clear();
		blinkFrames.clear();
		failFrames.clear();
		if (this.cameraHolder != null) {
			CameraHolder holder = this.cameraHolder;
			// Stops the camera worker by clearing its running flag and dropping it.
			if (holder.worker != null) {
				holder.worker.running = false;
				holder.worker = null;
			}
		}
		if (pollTimer != null) {
			pollTimer.stop();
			pollTimer = null;
		}
		FileUtils.release();
		System.gc();
	}

	/**
	 *  collects the preview frames for the running action
	 */
	@Override
	public void onPreviewFrame(byte[] frameData, Camera camera) {
		if (released) {
			return;
		}
		// The frame goes through UVCYuvSPMirror with the fixed 640 by 480 size and, when either
		// preview flag is set, through UVCYuvFlip before it is stored.
		UvcInputAPI.UVCYuvSPMirror(640, 480, frameData, 90, 1);
		if (flipPreview || mirrorPreview) {
			UvcInputAPI.UVCYuvFlip(640, 480, frameData);
		}
		try {
			// Once allActionsDone is set, the countdown is stopped on the first frame and every
			// frame after it goes through this branch and returns.
			if (allActionsDone) {
				if (pollTimer != null) {
					pollTimer.stop();
					pollTimer = null;
				}
				// frameAccepted is false after surfaceChanged and once finishDetect starts. No
				// frames are collected until the delayed step in startAction or beginActionPhase sets
				// it again.
				if (!frameAccepted) {
					return;
				}
				// A face seen after the camera opened becomes ready only while the guide reports
				// hint type 6.
				if (faceFound && guideView.getHintType() == 6) {
					faceFound = false;
					faceReady = true;
				}
				// Frames are collected only outside comprehensive mode, after a face is ready and
				// while no frame error is pending.
				if (!comprehensiveMode && faceReady && !frameError) {
					final int index = FaceEngine.getFrameIndex();
					FaceEngine.putFrame(frameData);
					// Action code 0 runs face detection on every second frame index, and the
					// accepted frames become base-picture candidates for the search.
					if (currentAction == 0 && index % 2 == 0) {
						FaceDetect.FaceInfo firstResult = FaceEngine.detectFace(faceDetectConfig, frameData, false);
						if (firstResult != null) {
							faceFrames.put(new FaceResult(firstResult), frameData);
						}
					}
					// Each action code feeds its own buffer: 1 to gazeFrames, 2 to shakeFrames, 9
					// to nodFrames, 7 to mouthFrames and 0 to blinkFrames. Every frame also goes
					// to failFrames.
					if (currentAction == 1) {
						gazeFrames.add(frameData);
					}
					if (currentAction == 2) {
						shakeFrames.add(frameData);
					}
					if (currentAction == 9) {
						nodFrames.add(frameData);
					}
					if (currentAction == 7) {
						mouthFrames.add(frameData);
					}
					if (currentAction == 0) {
						blinkFrames.add(frameData);
					}
					failFrames.add(frameData);
					// Writes back the index read before putFrame.
					FaceEngine.setFrameIndex(index);
				}
				// A frame error or comprehensive mode marks the session as finishing. A frame
				// error leads to finishDetect(false) when retries are allowed, and so does
				// comprehensive mode outside continuous mode.
				if (frameError || comprehensiveMode) {
					finishing = true;
					if (frameError) {
						frameError = false;
						if (canRetry) {
							finishDetect(false);
						}
					}
					if (comprehensiveMode && !AppConfig.isContinuous() && canRetry) {
						finishDetect(false);
					}
				}
				return;
			}
			// In the preparation phase the engine runs on action 6; after enableFaceCheck,
			// detected faces are stored and the method returns. Without preparation checking, the
			// first frame starts the actions.
			if (AppConfig.isPrepareCheck()) {
				FaceEngine.setActions(new int[]{6});
				currentAction = 6;
				FaceEngine.putFrame(frameData);
				if (!skipFaceCheck) {
					FaceDetect.FaceInfo result = FaceEngine.detectFace(faceDetectConfig, frameData, true);
					if (result != null) {
						faceFrames.put(new FaceResult(result), frameData);
						return;
					}
				}
			} else if (!released) {
				startFinalCheck();
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, FileUtils.getResId("string", "htjc_memory_not_enough"), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			this.frameError = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Event 6017 is sent 50 ms after every resume.
		this.uiHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				ActionEvent event = new ActionEvent(6017, 0, GarraDorActivity.this.actionOrder, null, 0);
				GarraDorActivity.this.dispatchEvent(event);
			}
		}, 50L);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Blocks collection while the preview restarts for the new surface size; a preview that
		// cannot start shows the camera error once and finishes.
		this.frameAccepted = false;
		FileUtils.resetPreview();
		FileUtils.resetDetect();
		try {
			CameraUtils.startPreview(this, this, this.uiHandler);
		} catch (Exception e) {
			e.printStackTrace();
			CameraUtils.setCameraError(true);
			if (!this.cameraErrorShown) {
				this.cameraErrorShown = true;
				showToast(getResources().getString(FileUtils.getResId("string", "htjc_camera_not_start")));
			}
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			SurfaceHolder currentHolder = this.surfaceHolder;
			SharedPreferences sharedPreferences = getSharedPreferences("share_data", MODE_PRIVATE);
			// Opens the camera type saved in preferences, defaulting to 1. On success, the face
			// check starts one second later and postActionCheck two seconds later.
			if (CameraUtils.openCamera(this, currentHolder, sharedPreferences.getInt("camera_type", 1))) {
				this.surfaceHolder.setKeepScreenOn(true);
				CameraUtils.setCameraError(false);
				this.cameraErrorShown = false;
				this.faceFound = true;
				this.uiHandler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						GarraDorActivity.enableFaceCheck(GarraDorActivity.this);
					}
				}, 1000L);
				this.uiHandler.postDelayed(this.postActionCheck, 2000L);
				return;
			}
			// A failed open only reports an error while setup has completed; clearing
			// activityReady keeps the toast and finish from repeating.
			if (this.activityReady) {
				this.activityReady = false;
				CameraUtils.setCameraError(true);
				if (!this.cameraErrorShown) {
					this.cameraErrorShown = true;
					showToast(getResources().getString(FileUtils.getResId("string", "htjc_camera_not_start")));
				}
				this.finishing = true;
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.activityReady) {
				this.activityReady = false;
				CameraUtils.setCameraError(true);
				if (!this.cameraErrorShown) {
					this.cameraErrorShown = true;
					showToast(getResources().getString(FileUtils.getResId("string", "htjc_camera_not_start")));
				}
				finish();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops keeping the screen on and unregisters the callback before the camera is released.
		if (this.surfaceHolder != null) {
			this.surfaceHolder.setKeepScreenOn(false);
			this.surfaceHolder.removeCallback(this);
		}
		try {
			CameraUtils.releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, FileUtils.getResId("string", "htjc_camera_close_failed"), Toast.LENGTH_LONG).show();
			CameraUtils.setCameraError(true);
			if (!this.cameraErrorShown) {
				this.cameraErrorShown = true;
				showToast(getResources().getString(FileUtils.getResId("string", "htjc_camera_not_start")));
			}
			finish();
		}
	}

	/**
	 * Wraps a java.util.Timer that runs PollTimerTask every period. A cancelled Timer or TimerTask
	 * cannot be scheduled again, so start always builds new ones.
	 */
	final class PollTimer {
		final GarraDorActivity owner = GarraDorActivity.this;
		private int timeoutMillis = 10000;
		int periodMillis = 1000;
		public int timeoutSeconds = 0;
		private Timer timer = null;
		private TimerTask timerTask = null;

		/**
		 * The constructor overrides the field defaults: a one-second period and a 60-second limit.
		 */
		public PollTimer() {
			timeoutMillis = 60000;
			periodMillis = 1000;
			timeoutSeconds = 60;
		}

		public final void stop() {
			if (null != timer) {
				timer.cancel();
				timer = null;
			}
			if (null != timerTask) {
				timerTask.cancel();
				timerTask = null;
			}
		}

		public final void start() {
			// Cancelling first keeps a second start from leaving an earlier timer running.
			stop();
			if (null == timer) {
				timer = new Timer();
			}
			if (null == timerTask) {
				timerTask = new PollTimerTask(this);
			}
			if (timer != null && timerTask != null) {
				// The first run comes one period after start, then every period after that.
				timer.schedule(timerTask, periodMillis, periodMillis);
			}
		}
	}
}

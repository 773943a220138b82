/*
 * Runs on the player's handler thread once the delay chosen by scheduleSound has passed. It
 * returns the semaphore permit, stops and releases the current MediaPlayer and sets state 6, then
 * branches on the sound id captured when the task was built. Sound 11 hides the frame and, for the
 * first seven counts, restarts detection. Sounds 3 and 4 set done and post success navigation or a
 * release runnable, and 10 flags a detected face. Ids found in actionStates schedule sound 11 and
 * start an animation, which brings control back here with id 11.
 */
package app.audio;

import android.os.Handler;

import com.garrador.application.GarraDorActivity;

import app.garrador.listeners.StartAnimationRunnable;
import app.garrador.listeners.ReleaseRunnable;
import app.garrador.listeners.ActivityActionCallback;
import app.garrador.listeners.ActivityFaceInCallback;
import app.garrador.listeners.ActivityFailCallback;
import app.garrador.listeners.ActivityNextCallback;
import app.garrador.listeners.ActivityPassCallback;
import app.garrador.listeners.ShowFrameRunnable;
import app.garrador.listeners.HideViewRunnable;
import app.garrador.listeners.SuccessNavigator;
import app.garrador.listeners.HideViewTask;

import util.Logger;
import util.StringUtils;

/**
 * 声音等待时间结束后执行的Handler任务.
 */
public class PlaybackTask implements Runnable {

    /**
     * Player whose shared fields this task reads and writes: semaphore, state, soundId, done and
     * the callbacks.
     */
    public final SoundPlayer owner;
    /**
     * The sound this task waits for, taken when scheduleSound posts it; a sound scheduled later
     * changes owner.soundId but not this.
     */
    public final int soundId;

    /**
     * Must be built right after owner.soundId is set, as scheduleSound does, so the captured id is
     * the sound just scheduled.
     */
    public PlaybackTask(SoundPlayer owner) {
        this.owner = owner;
        this.soundId = owner.soundId;
    }

    @Override
    public void run() {
        final SoundPlayer owner = this.owner;

        // Returns a permit to the one-permit semaphore that scheduleSound acquires before it sends
        // play message 100, so the next scheduleSound call with sound on can proceed.
        owner.semaphore.release();

        // stop() releases the MediaPlayer and leaves state at 5, which the next line replaces.
        owner.stop();

        // 6 means the wait task has ended, per the state legend in SoundPlayer.
        owner.state = 6;

        /**
         * 声音播放后执行动作，即动画回调.
         */
        if (11 == soundId && !owner.done) { // 下一个
            // Cleared only while no later sound has replaced it.
            if (11 == owner.soundId) {
                owner.soundId = -1;
            }

            // The callback is cast to the concrete activity class, so any other implementation
            // would throw ClassCastException here.
            if (null != owner.nextCallback) {
                ActivityNextCallback listener = (ActivityNextCallback) owner.nextCallback;
                // Posted whether or not the activity is finished or stopped.
                listener.activity.handler.post(new HideViewRunnable(listener));
                GarraDorActivity activity = listener.activity;
                if (!activity.isFinished && !activity.stopped) {
                    // nextCount grows on every "next" while the activity runs, even past seven.
                    // For example, when it goes from 7 to 8, detection is no longer restarted.
                    int count = activity.nextCount + 1;
                    activity.nextCount = count;
                    // Only the first seven "next" sounds restart detection. From the eighth on,
                    // only HideViewRunnable is posted.
                    if (1 <= count && count <= 7) {
                        // Clearing actionPassed keeps the action branch below from scheduling
                        // another "next" until the activity sets it true again.
                        activity.actionPassed = false;
                        activity.restartDetection();
                        Logger.log(listener.activity.TAG, "+++++++ 1281 ++++++++", 'i');
                        listener.activity.handler.post(new ShowFrameRunnable(listener));
                    }
                }
            }
        } else if (3 == soundId) { // 完成
            // Setting done makes any "next" task still pending skip the first branch, and
            // scheduleSound already ignores new sounds after 3 or 4.
            owner.done = true;
            if (null != owner.passCallback) {
                ActivityPassCallback listener = (ActivityPassCallback) owner.passCallback;
                // The hide task is posted even when the activity is finished or stopped;
                // navigation and allPassed are not.
                listener.activity.handler.post(new HideViewTask(listener));
                GarraDorActivity activity = listener.activity;
                if (!activity.isFinished && !activity.stopped) {
                    Handler handler = activity.handler;
                    if (handler != null) {
                        handler.post(new SuccessNavigator(activity));
                    }
                    listener.activity.allPassed = true;
                }
            }

        } else if (4 == soundId) { // 失败
            // Setting done has the same effect here as for the pass sound.
            owner.done = true;
            if (null != owner.failCallback) {
                ActivityFailCallback listener = (ActivityFailCallback) owner.failCallback;
                GarraDorActivity activity = listener.activity;
                if (!activity.isFinished && !activity.stopped) {
                    Handler handler = activity.handler;
                    if (handler != null) {
                        handler.post(new ReleaseRunnable(listener));
                    }
                }
            }
        } else if (10 == soundId) { // 发现人脸
            // Nothing is posted for a detected face; only the flag on the activity is set.
            if (null != owner.faceInCallback) {
                GarraDorActivity activity = ((ActivityFaceInCallback) owner.faceInCallback).activity;
                if (!activity.isFinished && !activity.stopped) {
                    activity.isFaceDetected = true;
                }
            }
        } else if (StringUtils.contains(owner.actionStates, soundId)) { // 人脸识别动作或操作
            if (null != owner.actionCallback) {
                ActivityActionCallback listener = (ActivityActionCallback) owner.actionCallback;
                GarraDorActivity activity = listener.activity;
                // An action only leads to "next" if the activity marked it passed and is not
                // paused, finished or stopped.
                if (!activity.isFinished && !activity.stopped && activity.actionPassed && !activity.isPaused) {
                    // Scheduling sound 11 makes a later PlaybackTask take the first branch, unless
                    // done has been set by then.
                    activity.soundPlayer.scheduleSound(11, 3);
                    listener.activity.handler.post(new StartAnimationRunnable(listener));
                }
            }
        }
    }

}

/*
 * Plays the numbered liveness prompt sounds and, after a delay that depends on the sound, runs a
 * PlaybackTask that drives the activity callbacks. scheduleSound records the latest sound id,
 * sends message 100 to a PlayerHandler on a dedicated HandlerThread, and posts the delayed task.
 * The handler's message 100 calls playSound, which builds a new MediaPlayer. A Semaphore with one
 * permit paces this: scheduleSound acquires it before sending the play message and PlaybackTask
 * releases it. state holds the lifecycle code that the MediaPlayer listeners, stop and
 * PlaybackTask share. Once soundId is 3 or 4, further scheduling is ignored.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import config.AppConfig;
import util.StringUtils;

public class SoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Player's HANDLER.
     */
    public class PlayerHandler extends WeakHandler<SoundPlayer> {

        /**
         * The looper decides which thread runs play and stop messages, and WeakHandler holds the
         * player only weakly.
         */
        public PlayerHandler(Looper myLooper, SoundPlayer player) {
            super(myLooper, player);
        }
    }

    public Context context = null;
    public PlayerHandler handler = null;
    public Thread playerThread;
    public MediaPlayer mediaPlayer = null;

    /**
     * Maps each sound id to a raw resource id. It is filled only when AppConfig.openSound is true,
     * and play messages are sent only in that case too.
     */
    public HashMap<Integer, Integer> soundResIds = new HashMap<Integer, Integer>();
    /**
     * onPrepared starts playback only if this list contains 0.
     */
    public int[] preparedStates = new int[] { 0, 2, 3, 1 };

    /**
     * stop() stops and releases the MediaPlayer only when state is one of these codes. In states 4
     * or 5 it keeps the reference, and the next playSound resets and releases it.
     */
    public int[] stopStates = new int[] { -1, 0, 1, 3, 2, 6 };

    /**
     * PlaybackTask handles 3, 4, 10 and 11 in earlier branches, so only 0, 1, 2, 6, 7, 9 and 12
     * reach the action callback through this list.
     */
    public int[] actionStates = new int[] { 0, 1, 2, 3, 4, 6, 7, 9, 12 };

    // 播放状态: -1 已创建, 0 已准备, 1 播放中, 4 出错, 5 已停止, 6 等待任务已结束
    public int state;
    /**
     * Last scheduled sound. It is written by scheduleSound and playSound and cleared to -1 by
     * PlaybackTask when it is still 11.
     */
    public int soundId;

    /**
     * Created with one permit in the constructor. Every call of scheduleSound with sound on takes
     * it, and every PlaybackTask run gives one back.
     */
    public Semaphore semaphore;

    /**
     * Marker interfaces without members; PlaybackTask casts the stored callbacks to concrete
     * activity callback classes.
     */
    public interface PlayerListener {}
    public interface ActionCallback {}
    public interface FaceInCallback {}
    public interface NextCallback {}
    public interface PassCallback {}
    public interface FailCallback {}


    public SoundPlayer.ActionCallback actionCallback = null;
    public SoundPlayer.FaceInCallback faceInCallback = null;

    public SoundPlayer.FailCallback failCallback = null;
    public SoundPlayer.NextCallback nextCallback = null;
    public SoundPlayer.PassCallback passCallback = null;

    /**
     * Set by PlaybackTask after the pass or fail sound, and blocks the "next" branch from then on.
     */
    public boolean done;

    public SoundPlayer(Context context, PlayerListener listener) {
        this.context = context;

        /**
         * Initialize the sound resource IDs.
         */
        if (AppConfig.openSound) {
            // getIdentifier looks up raw resources by name at run time and returns 0 when no
            // resource of that name exists.
            soundResIds.put(0, context.getResources().getIdentifier("htjc_shake", "raw", context.getPackageName()));
            soundResIds.put(1, context.getResources().getIdentifier("htjc_nod", "raw", context.getPackageName()));
            soundResIds.put(2, context.getResources().getIdentifier("htjc_gaze", "raw", context.getPackageName()));
            soundResIds.put(3, context.getResources().getIdentifier("htjc_pass", "raw", context.getPackageName()));
            soundResIds.put(4, context.getResources().getIdentifier("htjc_fail", "raw", context.getPackageName()));
            soundResIds.put(5, context.getResources().getIdentifier("htjc_timeout", "raw", context.getPackageName()));
            soundResIds.put(6, context.getResources().getIdentifier("htjc_left", "raw", context.getPackageName()));
            soundResIds.put(7, context.getResources().getIdentifier("htjc_openmouth", "raw", context.getPackageName()));
            soundResIds.put(8, context.getResources().getIdentifier("htjc_ready", "raw", context.getPackageName()));
            soundResIds.put(9, context.getResources().getIdentifier("htjc_blink", "raw", context.getPackageName()));
            soundResIds.put(10, context.getResources().getIdentifier("htjc_facein", "raw", context.getPackageName()));
            soundResIds.put(12, context.getResources().getIdentifier("htjc_right", "raw", context.getPackageName()));
            soundResIds.put(11, context.getResources().getIdentifier("htjc_nextone", "raw", context.getPackageName()));
        }

        if (null != playerThread && playerThread.isAlive()) {
            try {
                playerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            playerThread = null;
        }
        // Play and stop work runs on this thread's looper, off the caller's thread.
        playerThread = new HandlerThread("acme-mediaplayer");

        playerThread.start();
        if (null != handler) {
            handler.removeCallbacksAndMessages(this);
            handler = null;
        }
        // getLooper waits until the started thread has created its looper, so the handler is ready
        // before the constructor returns.
        handler = new PlayerHandler(((HandlerThread)playerThread).getLooper(), this);

        semaphore = new Semaphore(1);

        AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Runs on the handler thread for message 100 and locks the player, the same monitor as the
     * synchronized scheduleSound. It drops any previous MediaPlayer before building one for the
     * requested id.
     */
    public static void playSound(SoundPlayer player, int soundId) {
        synchronized (player) {
            player.soundId = soundId;

            if (player.mediaPlayer != null) {
                try {
                    player.mediaPlayer.reset();
                    player.mediaPlayer.release();
                    player.mediaPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // MediaPlayer.create returns an already prepared player or null. A null result, or
                // an id missing from the map, throws NullPointerException, which the catch below
                // absorbs, leaving mediaPlayer null.
                player.mediaPlayer = MediaPlayer.create(player.context, player.soundResIds.get(soundId).intValue());
                player.mediaPlayer.setOnPreparedListener(player);
                player.mediaPlayer.setOnErrorListener(player);
                player.mediaPlayer.setOnCompletionListener(player);

                player.state = -1;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 执行一个声音.
     */
    synchronized public void scheduleSound(int soundId, int soundDelaySec) {
        /** 成功或失败声音播放后不再播放声音 */
        if (4 == this.soundId || 3 == this.soundId) {
            return;
        }

        // The pass (3) and fail (4) sounds never send a play message and never take a permit; only
        // their delayed PlaybackTask runs.
        if (AppConfig.openSound && 3 != soundId && 4 != soundId) { // 开启声音状态
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The boxed soundId travels as msg.obj, and WeakHandler.handleMessage unboxes it for
            // playSound.
            handler.obtainMessage(100, soundId).sendToTarget();
        }

        /** 设置最后一个播放的声音 */
        this.soundId = soundId;

        /** 动作声音等待时间 */
        long soundDelayMilliSec = 0; // 单位毫秒. 默认为0

        if (AppConfig.openSound) { // 开启声音状态

            // With sound on, for example, sound 10 waits 3500 ms and sound 5 waits 1500 ms before
            // its PlaybackTask runs.
            switch (soundId) {
                case 0: // 点头/左右摇头
                case 1:
                case 2:
                    soundDelayMilliSec = 2000;
                    break;
                case 5: // 超时
                    soundDelayMilliSec = 1500;

                    break;
                case 10: // 发现人脸
                    soundDelayMilliSec = 3500;

                    break;
                case 6: // 左摇头
                case 12: // 右摇头
                case 7: // 张嘴
                case 9: // 眨眼
                case 8:
                    soundDelayMilliSec = 2000;

                    break;
                case 11: // 下一个
                    soundDelayMilliSec = 2500;

                    break;
                // Unlisted ids such as 3 and 4 keep 0 ms, so their task runs as soon as the
                // handler thread gets to it.
                default:
                    break;
            }
        } else { // 关闭声音状态

            // With sound off, ids 5, 8 and 10 fall to the default branch and get no delay, while
            // "next" keeps 2500 ms.
            switch (soundId) {
                case 0: // 点头/左右摇头
                case 1:
                case 2:
                case 6: // 左摇头
                case 12: // 右摇头
                case 7: // 张嘴
                case 9: // 眨眼
                    soundDelayMilliSec = 1000;

                    break;
                case 11: // 下一个
                    soundDelayMilliSec = 2500;

                    break;
                default:
                    break;
            }
        }

        /***
         * 增加 动作声音播放等待时间
         */
        handler.postDelayed(new PlaybackTask(this), soundDelayMilliSec);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State goes 0 (prepared), then 1 (playing) once start has been called.
        state = 0;
        if (StringUtils.contains(preparedStates, 0)) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            state = 1;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        state = 4;
        return true;
    }

    /**
     * Finishing playback changes nothing here; state stays 1 until PlaybackTask calls stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    // 停止播放
    public final void stop() {
        // Stop, reset and release each have their own try, so a failure in one does not skip the
        // others. state becomes 5 even when nothing was released.
        if (mediaPlayer != null) {
            if (StringUtils.contains(stopStates, state)) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer = null;
            }
        }
        state = 5;
    }

}

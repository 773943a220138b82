/*
 * A Handler that holds its target only through a weak reference, so a queued message does not keep
 * the target alive. handleMessage expects the handler to be a SoundPlayer.PlayerHandler and the
 * target a SoundPlayer: message 100 plays the sound boxed in msg.obj, and message 101 stops
 * playback.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 持有弱引用的Handler.
 */
public abstract class WeakHandler<T> extends Handler {
    public WeakReference<T> ref;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Once the player has been garbage-collected, the message is dropped.
        if (null == ref.get()) {
            return;
        }

        T weakObj = ref.get();
        SoundPlayer.PlayerHandler playerHandler = (SoundPlayer.PlayerHandler) this;
        SoundPlayer player = (SoundPlayer) weakObj;

        // Locks the handler, not the player; playSound takes the player's lock on its own.
        synchronized (playerHandler) {
            switch (msg.what) {
                case 100:
                    /**
                     * 播放声音.
                     */
                    SoundPlayer.playSound(player, (Integer) msg.obj);
                    break;
                case 101:
                    /**
                     * 停止播放任务.
                     */
                    player.stop();
                    break;
                default:
                    break;
            }
        }
    }

    // 构造方法
    public WeakHandler(Looper myLooper, T referencedObject) {
        super(myLooper);
        this.ref = new WeakReference<T>(referencedObject);
    }
}

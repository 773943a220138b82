/*
 * Pairs a notch result with the callback that receives it; deliver hands the result over as it
 * stands at that moment and does nothing when the callback is null.
 */
package notch;

import app.notch.NotchDetector;

/**
 * 把查询到的刘海信息交给回调
 */
public class NotchDelegate {

    public final NotchDetector.NotchResult notchInfo;
    public final NotchDetector.NotchCallback callback;

    public NotchDelegate(NotchDetector.NotchResult notchInfo, NotchDetector.NotchCallback callback) {
        this.notchInfo = notchInfo;
        this.callback = callback;
    }

    public void deliver() {
        if (callback != null) {
            callback.onNotchResult(notchInfo);
        }
    }
}

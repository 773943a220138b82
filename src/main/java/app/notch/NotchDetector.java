/*
 * Holds the outcome of a notch check: a flag and the notch rectangles in screen coordinates, which
 * NotchCallback hands to its caller.
 */
package app.notch;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 刘海屏检测结果与回调
 */
public class NotchDetector {

    public interface NotchCallback {
        void onNotchResult(NotchResult notchResult);
    }

    public static class NotchResult {
        public boolean isNotch;
        // 刘海区域 (屏幕坐标)
        public List<Rect> rects = new ArrayList<Rect>();
    }
}

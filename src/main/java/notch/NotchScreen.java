/*
 * Reads display cutouts through the platform DisplayCutout API, which exists only from API 28; on
 * older systems every query reports no cutout. hasNotchScreen answers at once, buildNotchRootView
 * lets the window draw into the short-edge cutout, and requestNotchInfo defers its read to a
 * posted runnable, then fills the delegate's result and calls deliver.
 */
package notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 异形屏 (刘海屏)，基于系统的 DisplayCutout 接口
 */
public class NotchScreen {

    /**
     * Returns null below API 28, or when the decor view has no root insets yet, for example before
     * it is attached.
     */
    public static DisplayCutout cutoutOf(Activity activity) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    public boolean hasNotchScreen(Activity activity) {
        DisplayCutout cutout = cutoutOf(activity);
        // A cutout object with no bounding rectangles still counts as no notch.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    // 内容延伸到刘海区域
    public void buildNotchRootView(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // SHORT_EDGES lets window content extend into a cutout on the screen's short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    // 界面布局后读取刘海区域并交给 delegate
    public void requestNotchInfo(final Activity activity, final NotchDelegate delegate) {
        final View decor = activity.getWindow().getDecorView();
        // Posting runs the read on the decor view's next message-queue pass rather than
        // synchronously, so the cutout is read only when that pass runs.
        decor.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout cutout = cutoutOf(activity);
                if (cutout != null) {
                    // Rectangles are appended to whatever the result list already holds.
                    for (Rect rect : cutout.getBoundingRects()) {
                        delegate.notchInfo.rects.add(rect);
                    }
                }
                // isNotch is derived from the filled list, not from the cutout object directly.
                delegate.notchInfo.isNotch = !delegate.notchInfo.rects.isEmpty();
                delegate.deliver();
            }
        });
    }
}

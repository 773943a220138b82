/*
 * Receives the notch detection result and, on a notched screen, moves the title bar below each
 * reported cutout rectangle. For each rect it finds the bar container and title by resource name,
 * grows the container's height by rect.bottom and sets the title's top margin to rect.bottom. It
 * then records on the activity that the screen is notched, along with the notch height.
 */
package app.garrador.listeners;

import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrador.application.GarraDorActivity;

import app.notch.NotchDetector;
import util.Logger;
import app.util.ResourceUtil;

/**
 * 适配刘海屏
 */
public class NotchLayoutAdjuster implements NotchDetector.NotchCallback {
    public final GarraDorActivity activity;

    public NotchLayoutAdjuster(GarraDorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNotchResult(NotchDetector.NotchResult notchResult) {
        Logger.log(activity.TAG, "Is this screen notch? " + notchResult.isNotch, 'i');
        if (notchResult.isNotch) {
            for (Rect rect : notchResult.rects) {
                Logger.log(activity.TAG, "notch screen Rect =  " + rect.toShortString(), 'i');

                LinearLayout titleBody = activity.findViewById(ResourceUtil.getResourceId(activity, "id", "htjc_bar_content"));
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) titleBody.getLayoutParams();
                // Height grows once per rect, so bottoms of 80 and 40 add 120 in total, while
                // topMargin and notchHeight keep only the last rect's 40.
                layout.height = (layout.height + rect.bottom);
                titleBody.setLayoutParams(layout);

                RelativeLayout mbarTitle = activity.findViewById(ResourceUtil.getResourceId(activity, "id", "htjc_bar_title"));
                // The cast requires the title's parent to be a LinearLayout, otherwise it throws
                // ClassCastException.
                LinearLayout.LayoutParams layoutTitle = (LinearLayout.LayoutParams) mbarTitle.getLayoutParams();
                layoutTitle.topMargin = (rect.bottom);
                mbarTitle.setLayoutParams(layoutTitle);

                activity.isNotchScreen = true;
                activity.notchHeight = rect.bottom;
            }
        }

    }
}

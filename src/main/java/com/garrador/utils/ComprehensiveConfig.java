package com.garrador.utils;

import android.os.Bundle;

import com.garrador.config.AppConfig;

/**
 * The caller's "comprehensive_set" bundle (selectActionsNum, actions, isRandomable, openSound,
 * singleActionDectTime in seconds, faceLimitRect {x, y, width, height}, disableFlip, needFlip)
 * laid over AppConfig.
 */
public class ComprehensiveConfig {
    private static boolean flipDisabled;
    private static boolean flip;

    public static void reset() {
        flipDisabled = false;
        flip = false;
        AppConfig.setFaceRect(null);
    }

    public static void load(Bundle b, int actionNum) {
        AppConfig.setActionNum(String.valueOf(actionNum));
        AppConfig.setActionList(b.getString("actions", "01279"));
        AppConfig.setRandomOrder(b.getBoolean("isRandomable", true));
        AppConfig.setSoundEnabled(b.getBoolean("openSound", true));
        // 1000 progress ticks make one action, so the tick delay in ms equals the seconds
        AppConfig.setActionFrameCount(Integer.parseInt(b.getString("singleActionDectTime", "8")));
        int[] rect = b.getIntArray("faceLimitRect");
        if (rect != null && rect.length == 4) {
            AppConfig.setFaceRect(rect);
        }
        flipDisabled = b.getBoolean("disableFlip", false);
        flip = b.getBoolean("needFlip", false);
    }

    public static boolean isFlipDisabled() {
        return flipDisabled;
    }

    public static boolean needsFlip() {
        return flip;
    }
}

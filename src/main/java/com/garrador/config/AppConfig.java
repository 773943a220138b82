/*
 * Process-wide liveness settings kept in static fields behind static getters and setters; the
 * single instance carries only the activity and handler references. Each loader overwrites values
 * by calling setters, so for any key the last setter call wins over the defaults below.
 */
package com.garrador.config;

import android.app.Activity;
import android.os.Handler;

/**
 * Settings of the liveness screen: defaults, then the asset garrador_config.xml (ConfigLoader),
 * then the caller's "comprehensive_set" bundle (ComprehensiveConfig).
 */
public class AppConfig {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static AppConfig instance = new AppConfig();
    public Activity activity;
    public Handler handler;

    private static int queueSize = 5;
    /** delay of one progress tick in ms; 1000 ticks make the time of one action */
    private static int actionFrameCount = 8;
    /**
     * The default equals ComprehensiveConfig's fallback for "actions", so a bundle without that
     * key restores it.
     */
    private static String actionList = "01279";
    /**
     * Kept as text; ComprehensiveConfig stores its int count through String.valueOf.
     */
    private static String actionNum = "3";
    private static boolean randomOrder = true;
    private static int level = 8;
    private static boolean prepareCheck = false;
    private static boolean continuous = true;
    private static boolean secureMode = false;
    /**
     * GarraDorListener.play reads this on each sound, so a change applies to the next sound.
     */
    private static boolean soundEnabled = true;
    private static boolean encryptEnabled = true;
    private static boolean saveToGallery = false;
    private static boolean cropEnabled = false;
    private static String cropSize = "";
    private static String cropRect = "";
    /**
     * Stays null unless ComprehensiveConfig.load receives a four-element faceLimitRect;
     * ComprehensiveConfig.reset sets it back to null.
     */
    private static int[] faceRect;

    public static AppConfig getInstance() {
        return instance;
    }

    public static int getQueueSize() { return queueSize; }
    public static void setQueueSize(int v) { queueSize = v; }
    public static int getActionFrameCount() { return actionFrameCount; }
    /**
     * ComprehensiveConfig passes singleActionDectTime here: a value of 8 gives 8 ms ticks, so 1000
     * ticks last 8 seconds.
     */
    public static void setActionFrameCount(int v) { actionFrameCount = v; }
    public static String getActionList() { return actionList; }
    public static void setActionList(String v) { actionList = v; }
    public static String getActionNum() { return actionNum; }
    public static void setActionNum(String v) { actionNum = v; }
    public static boolean isRandomOrder() { return randomOrder; }
    public static void setRandomOrder(boolean v) { randomOrder = v; }
    public static void setLevel(int v) { level = v; }
    public static boolean isPrepareCheck() { return prepareCheck; }
    public static void setPrepareCheck(boolean v) { prepareCheck = v; }
    public static boolean isContinuous() { return continuous; }
    public static void setContinuous(boolean v) { continuous = v; }
    public static boolean isSecureMode() { return secureMode; }
    public static void setSecureMode(boolean v) { secureMode = v; }
    public static boolean isSoundEnabled() { return soundEnabled; }
    public static void setSoundEnabled(boolean v) { soundEnabled = v; }
    public static boolean isEncryptEnabled() { return encryptEnabled; }
    public static void setEncryptEnabled(boolean v) { encryptEnabled = v; }
    public static boolean isSaveToGallery() { return saveToGallery; }
    public static void setSaveToGallery(boolean v) { saveToGallery = v; }
    public static boolean isCropEnabled() { return cropEnabled; }
    public static void setCropEnabled(boolean v) { cropEnabled = v; }
    public static String getCropSize() { return cropSize; }
    public static void setCropSize(String v) { cropSize = v; }
    public static String getCropRect() { return cropRect; }
    public static void setCropRect(String v) { cropRect = v; }
    /** guide box {x, y, width, height} in the upright frame, null for the screen's default */
    public static int[] getFaceRect() { return faceRect; }
    /**
     * Stores the array itself, so later writes to the caller's array show through getFaceRect.
     */
    public static void setFaceRect(int[] v) { faceRect = v; }
}

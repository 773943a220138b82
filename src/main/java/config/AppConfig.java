/*
 * Mutable static fields shared across the process; the defaults hold until other code assigns new
 * values.
 */
package config;

/**
 * 活体检测设置，由 comprehensive_set 写入；默认值同其缺省值
 */
public class AppConfig {
    public static String selectActionsNum = "3";
    /**
     * A digit string with one action code per digit; StringUtils.parseDigits turns this default
     * into {0,1,2,7,9}.
     */
    public static String actions = "01279";
    public static boolean isRandomable = true;
    // 是否播放提示音
    public static boolean openSound = true;
    // 照片是否加水印
    public static boolean isWaterable = false;
    // 单个动作检测时间
    public static int singleActionDectTime = 8;
}

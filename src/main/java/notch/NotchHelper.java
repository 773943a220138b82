/*
 * Process-wide single instance that holds one shared NotchScreen in a public, reassignable field.
 */
package notch;

/**
 * 刘海屏工具
 */
public class NotchHelper {

    public static final NotchHelper INSTANCE = new NotchHelper();

    public NotchScreen notchScreen = new NotchScreen();
}

/*
 * Sends a message to android.util.Log at the level named by one character; 'i' and any character
 * not listed, including upper-case letters, go to Log.i.
 */
package util;

import android.util.Log;

/**
 * 日志: level 为 'v' 'd' 'i' 'w' 'e'
 */
public class Logger {

    public static void log(String tag, String msg, char level) {
        switch (level) {
            case 'v':
                Log.v(tag, msg);
                break;
            case 'd':
                Log.d(tag, msg);
                break;
            case 'w':
                Log.w(tag, msg);
                break;
            case 'e':
                Log.e(tag, msg);
                break;
            default:
                Log.i(tag, msg);
                break;
        }
    }
}

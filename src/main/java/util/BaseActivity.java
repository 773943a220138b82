package util;

import android.app.Activity;

/**
 * 活体检测界面的基类
 */
public class BaseActivity extends Activity {
}

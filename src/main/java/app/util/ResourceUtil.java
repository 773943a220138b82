/*
 * Looks up resource ids by type and name in the caller's own package, and keeps a static map of
 * values for the whole process.
 */
package app.util;

import android.content.Context;

import java.util.HashMap;

/**
 * 按名称取资源编号；进程内的键值存储
 */
public class ResourceUtil {

    public static HashMap<String, Object> values = new HashMap<String, Object>();

    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // value 为 null 时删除该键
    public static void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}

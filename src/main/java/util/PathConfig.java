/*
 * Process-wide static paths and a state value, plus a helper that deletes the plain files directly
 * inside one directory.
 */
package util;

import java.io.File;

/**
 * 路径设置: 根目录、缓存目录
 */
public class PathConfig {

    public static String rootPath;
    public static String cachePath;
    public static int state;

    /**
     * 删除 dir 下的文件，名为 keep 的文件保留 (keep 可为 null)
     */
    public static void clearFiles(String dir, String keep) {
        if (dir == null) {
            return;
        }
        // listFiles gives null when the path is missing or is not a directory, so both cases
        // return without deleting anything.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are skipped, keep must match the exact file name, and a null keep
            // deletes every file.
            if (file.isFile() && !file.getName().equals(keep)) {
                file.delete();
            }
        }
    }
}

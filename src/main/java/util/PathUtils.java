package util;

import java.io.File;

public class PathUtils {
    /**
     * Joins a directory and a file name with exactly one separator between them.
     */
    public static String concat(String dir, String name) {
        return new File(dir, name).getPath();
    }
}

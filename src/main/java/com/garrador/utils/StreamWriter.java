package com.garrador.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamWriter {
    /** Writes everything left in {@code in} followed by {@code tail} to the file at path. */
    public static void write(InputStream in, byte[] tail, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            if (tail != null) {
                out.write(tail);
            }
        }
    }
}

/*
 * Saves RGBA frames as numbered JPEG files in PathConfig.cachePath and keeps each saved path in
 * savedPaths; plain file reads, writes and bitmap decoding are passed straight to FileUtils.
 */
package util;

import android.graphics.Bitmap;

import com.garrador.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片保存与读写
 */
public class ImageUtils {

    public static final String TAG = "ImageUtils";

    public static int imageIndex = 0;

    // saveRgbAsJpeg 保存的文件路径
    public static List<String> savedPaths = new ArrayList<String>();

    /**
     * 将 RGBA (每像素 4 字节) 保存为 JPEG: PathConfig.cachePath + index + ".jpg"，路径加入 savedPaths
     */
    public static String saveRgbAsJpeg(byte[] rgba, int width, int height, int index, int quality) {
        // rgba must hold at least 4*width*height bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException in the loop.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The fourth byte is ignored and alpha forced to 0xFF; bytes 10, 20, 30 pack to
            // 0xFF0A141E.
            pixels[i] = 0xff000000 | ((rgba[4 * i] & 0xff) << 16) | ((rgba[4 * i + 1] & 0xff) << 8) | (rgba[4 * i + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // A null cachePath makes the File constructor throw NullPointerException before anything
        // is written.
        File dir = new File(PathConfig.cachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Reusing an index overwrites the earlier file of that name, and its path is added to
        // savedPaths a second time.
        String path = new File(dir, index + ".jpg").getPath();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // The path is added only if opening and compressing raise no exception; a failed open
            // leaves the list unchanged.
            savedPaths.add(path);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled on every path, and the method returns the file path even when
            // writing failed.
            bitmap.recycle();
        }
        return path;
    }

    public static byte[] readFile(String path) {
        return FileUtils.readFile(path);
    }

    public static boolean writeFile(byte[] data, String path) {
        return FileUtils.writeFile(data, path);
    }

    public static Bitmap decodeBitmap(String path) {
        return FileUtils.decodeBitmap(path);
    }
}

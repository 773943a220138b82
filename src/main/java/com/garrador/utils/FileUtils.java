/*
 * Frame and file helpers of the liveness screen, built on static state: a context from init, the
 * picture path list and a running picture counter. saveFrame converts a frame through UvcInputAPI
 * to RGBA, compresses it to JPEG and records its path; cropPic decodes a saved picture back
 * through readFile and rewrites it. resetPreview, resetDetect and release clear the list, the
 * counter or both.
 */
package com.garrador.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dravelin.THID.matching.UvcInputAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the liveness screen. Frames are upright 480x640 NV21; saveActionFrame and
 * saveBestFrame write them as JPEG under getPicDir() and put the path first in getPicPaths().
 */
public class FileUtils {
    public static final int FRAME_WIDTH = 480;
    public static final int FRAME_HEIGHT = 640;
    private static Context context;
    private static final List<String> picPaths = new ArrayList<>();
    private static int picIndex;

    /**
     * Must run before getResId, which dereferences context; getPicDir returns null until then.
     */
    public static void init(Context c) {
        context = c.getApplicationContext();
        picIndex = 0;
    }

    public static int getResId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getSdcardPath() {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getPath();
    }

    public static String getPicDir() {
        return context == null ? null : context.getCacheDir().getPath() + "/dravelin_pic/";
    }

    public static List<String> getPicPaths() {
        return picPaths;
    }

    public static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Reads until the array is full or read reports end of stream; a zero-length file gives an
        // empty array.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // stream fails and the method returns false.
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes everything under path (and path itself when it is a file). */
    public static void deleteFiles(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // listFiles is null for a plain file or an unreadable path, which sends it to the else; a
        // directory path is emptied but itself kept.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subdirectories are emptied first because File.delete cannot remove a
                    // directory that still holds entries.
                    deleteFiles(child.getPath());
                }
                child.delete();
            }
        } else {
            file.delete();
        }
    }

    public static void saveActionFrame(byte[] nv21) {
        saveFrame(nv21, "action", 80);
    }

    public static void saveBestFrame(byte[] nv21) {
        saveFrame(nv21, "best", 90);
    }

    private static void saveFrame(byte[] nv21, String name, int quality) {
        // One counter serves both kinds, so an action save then a best save write action0.jpg and
        // best1.jpg.
        String path = getPicDir() + name + (picIndex++) + ".jpg";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four bytes per pixel: 480 * 640 * 4 = 1,228,800.
        byte[] rgba = new byte[FRAME_WIDTH * FRAME_HEIGHT * 4];
        // A non-zero result skips the bitmap, so the written file is empty yet its path is still
        // listed.
        if (UvcInputAPI.UVCYuvtoRgb(FRAME_WIDTH, FRAME_HEIGHT, nv21, rgba) == 0) {
            Bitmap bitmap = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bitmap.recycle();
        }
        writeFile(out.toByteArray(), path);
        // Inserted at index 0, so the newest picture comes first.
        picPaths.add(0, path);
    }

    public static Bitmap decodeBitmap(String path) {
        byte[] data = readFile(path);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Cuts rect {x, y, width, height} out of the picture, scales it to size "w,h" and saves it back. */
    public static void cropPic(String path, String size, int[] rect) {
        Bitmap bitmap = decodeBitmap(path);
        int[] wh = ParseUtils.parseInts(size);
        if (bitmap == null || rect == null || rect.length < 4 || wh.length < 2) {
            return;
        }
        // Clamps to the bitmap; e.g. rect {-10, 20, 500, 100} on a 480x640 picture gives x 0, y
        // 20, w 480, h 100.
        int x = Math.max(0, rect[0]);
        int y = Math.max(0, rect[1]);
        int w = Math.min(rect[2], bitmap.getWidth() - x);
        int h = Math.min(rect[3], bitmap.getHeight() - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        // Scales with filtering to the parsed size and overwrites the source file at JPEG quality
        // 90.
        Bitmap cut = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, w, h), wh[0], wh[1], true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
        writeFile(out.toByteArray(), path);
    }

    /** A restarted preview starts a new list of saved pictures. */
    public static void resetPreview() {
        picPaths.clear();
    }

    /** A restarted detection numbers its pictures from 0 again. */
    public static void resetDetect() {
        picIndex = 0;
    }

    /**
     * Clears both the path list and the counter; the files on disk stay.
     */
    public static void release() {
        picPaths.clear();
        picIndex = 0;
    }
}

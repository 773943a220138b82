/*
 * Sliding window over the most recent size frames. Each add stores a copy at the end, then drops
 * entries from the front until the count fits.
 */
package com.dravelin.THID.FaceSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The last N frames, oldest first (frames are copied).
 */
public class FrameBuffer {
    public final List<byte[]> frames = new ArrayList<>();
    private final int size;

    public FrameBuffer(int size) {
        this.size = size;
    }

    public synchronized void add(byte[] frame) {
        frames.add(frame.clone());
        while (frames.size() > size) {
            frames.remove(0);
        }
    }

    public synchronized void clear() {
        frames.clear();
    }
}

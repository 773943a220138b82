package com.dravelin.THID.FaceSDK;

import java.util.TreeMap;

import cache.FrameResult;
import cache.ResultCache;

/**
 * The best frames with a face, best first, at most capacity of them (frames are copied): the
 * other version's name of cache.ResultCache.
 */
public class FaceFrameQueue extends ResultCache {
    public final TreeMap<FrameResult, byte[]> frames = entries;

    public FaceFrameQueue(int capacity) {
        super(capacity);
    }

    public void put(FaceResult result, byte[] frame) {
        add(result, frame);
    }

    public synchronized void clear() {
        frames.clear();
    }
}

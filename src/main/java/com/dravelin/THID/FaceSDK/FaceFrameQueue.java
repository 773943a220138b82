package com.dravelin.THID.FaceSDK;

import java.util.TreeMap;

/**
 * The best frames with a face, best first, at most capacity of them (frames are copied).
 */
public class FaceFrameQueue {
    public final TreeMap<FaceResult, byte[]> frames = new TreeMap<>();
    private final int capacity;

    public FaceFrameQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void put(FaceResult result, byte[] frame) {
        frames.put(result, frame.clone());
        while (frames.size() > capacity) {
            frames.pollLastEntry();
        }
    }

    public synchronized void clear() {
        frames.clear();
    }
}

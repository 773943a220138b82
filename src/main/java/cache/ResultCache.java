/*
 * Keeps the capacity best frames, keyed by FrameResult. Each add copies and inserts the frame,
 * then evicts entries from the worst end until the size fits.
 */
package cache;

import java.util.TreeMap;

/**
 * 最佳帧缓存: 按 FrameResult 排序，只留 capacity 个最好的帧
 */
public class ResultCache {

    public final int capacity;
    public TreeMap<FrameResult, byte[]> entries = new TreeMap<FrameResult, byte[]>();

    public ResultCache(int capacity) {
        this.capacity = capacity;
    }

    // 保存帧的副本，预览缓冲区会被下一帧覆盖
    public synchronized void add(FrameResult result, byte[] frame) {
        entries.put(result, frame.clone());
        // With capacity 0, every added frame is evicted at once.
        while (entries.size() > capacity) {
            entries.pollLastEntry();
        }
    }
}

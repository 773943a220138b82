/*
 * Records audio into a WAV file with a producer and a consumer that share a bounded queue.
 * RecordTask opens the writer and runs captureLoop, which reads PCM buffers from the AudioRecord
 * and queues them as chunks. ProcessTask runs processLoop, which decodes each chunk to 16-bit
 * samples, feeds the keyword engine when it is enabled, appends the bytes to the writer and checks
 * the maximum duration. Clearing the recording flag, through stop, releaseRecorder or the time
 * limit, makes capture queue a final end chunk. processLoop then calls finish on the writer and
 * passes the path to the callback.
 */
package voice;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;

import com.dravelin.voice.CapVoiceActivity;
import com.iva.RealtimeKws;

import wav.WavWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceRecorder {
    public int bufferSize;
    public RealtimeKws kws;
    public AudioRecord recorder = null;
    public Context context = null;
    public Handler handler = null;


    /**
     * Read by the capture thread and cleared from other threads; captureLoop marks a chunk as the
     * end only once this is false.
     */
    public AtomicBoolean recording = new AtomicBoolean(false);
    public long startTimeMs;
    /**
     * On each data chunk, processLoop compares it with the time elapsed since startTimeMs.
     */
    public int maxDurationMs;
    public ResultCallback callback;

    public String recordDir = null;
    public String outputPath = null;
    /**
     * With 1024, captureLoop queues a data chunk only while fewer than 1023 are waiting.
     */
    public int queueCapacity = 1024;
    public ArrayBlockingQueue<AudioChunk> chunkQueue;
    /**
     * Scratch buffer reused for every chunk; it must hold at least length / 2 shorts.
     */
    public short[] samples;
    public WavWriter wavWriter;
    public boolean kwsEnabled = false;

    /**
     * Ends processLoop's loop. processLoop clears it on entry and sets it after the end chunk;
     * stop sets it too.
     */
    public boolean stopRequested = false;

    public interface ResultCallback {
        void onResult(String path);
    }

    public VoiceRecorder(Context context, Handler handler) {
        this.bufferSize = 0;
        this.samples = null;
        this.chunkQueue = null;
        this.context = context;
        this.handler = handler;
        this.chunkQueue = new ArrayBlockingQueue<>(this.queueCapacity, true);
        // The record directory is created if it is absent. The file name embeds the construction
        // time in milliseconds, so each instance gets its own name unless two are made in the same
        // millisecond.
        this.recordDir = this.context.getFilesDir() + "/record/";
        File dir = new File(this.recordDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.outputPath = this.recordDir + System.currentTimeMillis() + "_voice.wav";
        this.wavWriter = new WavWriter();
        this.kws = new RealtimeKws(context, handler);
    }

    /**
     * The flag and the recorder go first, so capture queues its end chunk. The keyword engine is
     * released after that, and its listed model files are deleted.
     */
    public void stop() {
        this.stopRequested = true;
        this.recording.set(false);
        releaseRecorder();
        if (this.kwsEnabled) {
            // Under the engine's lock, so processLoop is not inside AcceptWav and calls it no more.
            synchronized (this.kws) {
                this.kwsEnabled = false;
                this.kws.Release();
            }
            String modelPath = this.kws.context.getExternalCacheDir().getPath() + "/dravelin/voice/kws/model/";
            String[] modelFiles = {"number.mdl"};
            for (String str : modelFiles) {
                File file = new File(modelPath + str);
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Synchronized together with the null check, so a second caller finds recorder null and does
     * nothing. Setting the field to null also sends captureLoop down its released-recorder path.
     */
    public synchronized void releaseRecorder() {
        try {
            if (this.recorder != null) {
                this.recording.set(false);
                // stop() is called only while recording, but release() always runs.
                if (this.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    this.recorder.stop();
                }
                this.recorder.release();
                this.recorder = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the output path is still handed to the callback.
            this.callback.onResult(this.outputPath);
        }
    }

    public static void captureLoop(VoiceRecorder vr) {
        // The loop ends once the end chunk is queued, so processLoop always gets one.
        AudioChunk data = null;
        while (data == null || data.endFlag != 1) {
            // A new array is needed for each read because the queued chunk keeps a reference to it
            // until processLoop consumes it; a shared array would be overwritten.
            byte[] audioData = new byte[vr.bufferSize];
            AudioRecord rec = vr.recorder;
            int numBytes = rec == null ? AudioRecord.ERROR_INVALID_OPERATION : rec.read(audioData, 0, vr.bufferSize);
            // ERROR_INVALID_OPERATION is also taken once the recorder is released. That chunk has
            // null data and length 0.
            if (AudioRecord.ERROR_INVALID_OPERATION != numBytes) {
                data = new AudioChunk();
                data.data = audioData;
                data.length = numBytes;
                data.endFlag = 0;
            } else {
                data = new AudioChunk();
            }
            // Checked after the read, so the last buffer read travels in the end chunk.
            if (!vr.recording.get()) {
                data.endFlag = 1;
            }
            // When the queue is full the chunk is dropped, so capture does not block on put. The
            // last place is kept for the end chunk.
            if (data.endFlag == 1 || vr.chunkQueue.size() < vr.queueCapacity - 1) {
                try {
                    vr.chunkQueue.put(data);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void processLoop(VoiceRecorder vr) throws IOException, InterruptedException {
        vr.stopRequested = false;
        while (!vr.stopRequested) {
            // take blocks until a chunk arrives, so stopRequested is only seen between chunks.
            AudioChunk data = vr.chunkQueue.take();
            if (data != null) {
                // Decodes ordinary chunks and any end chunk that still carries a buffer; an end
                // chunk with null data goes straight to stopping.
                if (data.endFlag != 1 || data.data != null) {
                    //小端16位PCM字节转为short采样
                    for (int i = 0; i < data.length / 2; i++) {
                        // The low byte is masked to 0..255 and the high byte keeps its sign when
                        // shifted. For example, bytes 0x00, 0xFF give 0xFF00, which is -256.
                        vr.samples[i] = (short) (data.data[i * 2] & 0xff | data.data[(i * 2) + 1] << 8);
                    }
                    if (data.endFlag != 1) {
                        synchronized (vr.kws) {
                            if (vr.kwsEnabled) {
                                vr.kws.AcceptWav(vr.samples, data.length / 2, false);
                            }
                        }
                        WavWriter writer = vr.wavWriter;
                        DataOutputStream out = writer.outputStream;
                        if (out != null) {
                            try {
                                out.write(data.data, 0, data.length);
                                // dataSize grows only after a successful write, so it matches the
                                // bytes written to the stream.
                                writer.dataSize += data.length;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reaching the limit releases the recorder, which clears recording;
                        // capture then sends its end chunk and this loop stops.
                        if (System.currentTimeMillis() - vr.startTimeMs >= vr.maxDurationMs) {
                            vr.releaseRecorder();
                        } else {
                            ((CapVoiceActivity) vr.context).voiceLineView.setVolume(20);
                        }
                        // Skips the stop below, so only the end chunk reaches it.
                        continue;
                    } else {
                        synchronized (vr.kws) {
                            if (vr.kwsEnabled) {
                                // The end chunk's samples go to the engine with true; ordinary
                                // chunks pass false.
                                vr.kws.AcceptWav(vr.samples, data.length / 2, true);
                            }
                        }
                    }
                }
                vr.stopRequested = true;
            }
        }
        // The writer is finished before the path is reported.
        vr.wavWriter.finish();
        vr.callback.onResult(vr.outputPath);
    }

    public class RecordTask implements Runnable {
        public RecordTask() {
        }

        @Override
        public void run() {
            try {
                // captureLoop starts only after open returns; processLoop skips writing while the
                // writer's stream is null.
                wavWriter.open(outputPath, 16000, 1, 16);
                VoiceRecorder.captureLoop(VoiceRecorder.this);
            } catch (IOException ex) {
                ex.printStackTrace();
                // No capture runs, so this end chunk ends processLoop, which reports the result.
                AudioChunk end = new AudioChunk();
                end.endFlag = 1;
                chunkQueue.add(end);
            }
        }
    }

    public class ProcessTask implements Runnable {
        public ProcessTask() {
        }

        @Override
        public void run() {
            try {
                // If processLoop throws, the recorder is released, the writer finished and the
                // path reported here, so the callback runs after a failure as well as at the
                // normal end.
                VoiceRecorder.processLoop(VoiceRecorder.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                VoiceRecorder.this.releaseRecorder();
                try {
                    wavWriter.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                callback.onResult(outputPath);
            }
        }
    }



}

/*
 * Stand-in for the keyword-spotting SDK class com.iva.RealtimeKws (a native engine that no
 * registry serves). Members are the ones the app calls. It listens to 16 kHz 16-bit mono
 * samples, cuts them into voiced speech bursts (frame energy well over a tracked noise floor
 * and periodic like a voice) and, when a spoken sequence ends, scores how the number of
 * syllable-long bursts fits the keyword's digits (one syllable per digit). A score at or over the
 * keyword's threshold posts what=1 with the Float score to the handler. Its parameters come
 * from the model file given to Init (key=value lines).
 */
package com.iva;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Properties;

public class RealtimeKws {
    public Context context;
    public Handler handler;
    public int verbose;

    int frameLen, minLag, maxLag, minBurst, maxBurst, gapFrames, endFrames;
    double speechRatio, minEnergy, minVoicing, floorRise;

    String keyword;
    float threshold;
    boolean ready;

    short[] frame;
    int fill;
    double floor = -1;
    int run, voicedRun, silent, bursts;

    public RealtimeKws(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void SetVerboseLevel(int level) {
        verbose = level;
    }

    /** Reads the model's parameters; 0 when it is readable, -1 otherwise. */
    public int Init(String model, String second) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(model)) {
            p.load(in);
            int rate = Integer.parseInt(p.getProperty("rate"));
            int frameMs = Integer.parseInt(p.getProperty("frame_ms"));
            frameLen = rate * frameMs / 1000;
            minLag = rate / Integer.parseInt(p.getProperty("max_pitch_hz"));
            maxLag = rate / Integer.parseInt(p.getProperty("min_pitch_hz"));
            speechRatio = Math.pow(10, Double.parseDouble(p.getProperty("speech_db")) / 10);
            double minRms = Double.parseDouble(p.getProperty("min_rms"));
            minEnergy = minRms * minRms;
            minVoicing = Double.parseDouble(p.getProperty("min_voicing"));
            floorRise = Double.parseDouble(p.getProperty("floor_rise"));
            minBurst = Integer.parseInt(p.getProperty("min_syllable_ms")) / frameMs;
            maxBurst = Integer.parseInt(p.getProperty("max_syllable_ms")) / frameMs;
            gapFrames = Integer.parseInt(p.getProperty("gap_ms")) / frameMs;
            endFrames = Integer.parseInt(p.getProperty("end_ms")) / frameMs;
        } catch (Exception e) {
            ready = false;
            return -1;
        }
        frame = new short[frameLen];
        fill = 0;
        floor = -1;
        run = voicedRun = silent = bursts = 0;
        ready = true;
        return 0;
    }

    public void SetKeyWord(String keyword, float threshold) {
        this.keyword = keyword;
        this.threshold = threshold;
    }

    public void AcceptWav(short[] samples, int n, boolean last) {
        if (!ready || keyword == null) {
            return;
        }
        for (int i = 0; i < n; i++) {
            frame[fill++] = samples[i];
            if (fill == frameLen) {
                fill = 0;
                frame();
            }
        }
        if (last) {
            endBurst();
            endSequence();
        }
    }

    public void Release() {
        ready = false;
        keyword = null;
    }

    void frame() {
        double energy = 0;
        for (short s : frame) {
            energy += (double) s * s;
        }
        energy /= frameLen;
        if (floor < 0 || energy < floor) {
            floor = energy;
        } else {
            floor *= floorRise;
        }
        if (energy >= minEnergy && energy >= floor * speechRatio) {
            run++;
            if (voicing() >= minVoicing) {
                voicedRun++;
            }
            silent = 0;
        } else if (++silent == gapFrames) {
            endBurst();
        } else if (silent == endFrames) {
            endSequence();
        }
    }

    /** Highest normalised autocorrelation over the voice's pitch lags. */
    double voicing() {
        double best = 0;
        for (int lag = minLag; lag <= maxLag && lag < frameLen; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = 0; i + lag < frameLen; i++) {
                xy += frame[i] * frame[i + lag];
                xx += frame[i] * frame[i];
                yy += frame[i + lag] * frame[i + lag];
            }
            if (xx > 0 && yy > 0) {
                best = Math.max(best, xy / Math.sqrt(xx * yy));
            }
        }
        return best;
    }

    void endBurst() {
        // A syllable: long enough, not a held sound, and mostly voiced.
        if (run >= minBurst && run <= maxBurst && voicedRun * 2 >= run) {
            bursts++;
        }
        run = voicedRun = 0;
    }

    void endSequence() {
        if (bursts > 0 && keyword != null) {
            int digits = keyword.length();
            float score = (float) Math.min(bursts, digits) / Math.max(bursts, digits);
            if (verbose > 0) {
                Log.d("RealtimeKws", bursts + " syllables for " + digits + " digits, score " + score);
            }
            if (score >= threshold && handler != null) {
                handler.obtainMessage(1, Float.valueOf(score)).sendToTarget();
            }
        }
        bursts = 0;
    }
}

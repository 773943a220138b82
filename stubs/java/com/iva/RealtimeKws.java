/*
 * Stand-in for the keyword-spotting SDK class com.iva.RealtimeKws (a native engine that no
 * registry serves). Members are the ones the app calls. It listens to 16 kHz 16-bit mono
 * samples in 20 ms frames, keeps the voiced speech frames (energy well over a tracked noise
 * floor, periodic like a voice) and counts syllables as loudness peaks between dips. After each
 * syllable it scores how the count fits the keyword's digits (one syllable per digit); as soon as
 * the score reaches the keyword's threshold, while the speech goes on, it posts what=1 with the
 * Float score to the handler, once for each spoken sequence (a long pause or the last samples end
 * one). Its parameters come from the model file given to Init (key=value lines).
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

    int frameLen, minLag, maxLag, endFrames;
    double speechRatio, minEnergy, minVoicing, floorRise, dipDb;

    String keyword;
    float threshold;
    boolean ready;

    short[] frame;
    int fill;
    double floor = -1;
    double peak, valley;
    boolean rising, peakVoiced, spotted;
    int silent, syllables;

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
            dipDb = Double.parseDouble(p.getProperty("syllable_dip_db"));
            endFrames = Integer.parseInt(p.getProperty("end_ms")) / frameMs;
        } catch (Exception e) {
            ready = false;
            return -1;
        }
        frame = new short[frameLen];
        fill = 0;
        floor = -1;
        valley = silent = syllables = 0;
        rising = spotted = false;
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
        // Loudness in dB of a speech frame, 0 for anything else.
        double level = 0;
        if (energy >= minEnergy && energy >= floor * speechRatio) {
            level = 10 * Math.log10(energy);
            silent = 0;
        } else if (++silent == endFrames) {
            endSequence();
        }
        // A syllable is a voiced loudness peak with a dip of dipDb on both sides.
        if (rising) {
            if (level > peak) {
                peak = level;
                peakVoiced = voicing() >= minVoicing;
            } else if (peak - level >= dipDb) {
                endSyllable();
                valley = level;
            }
        } else if (level < valley) {
            valley = level;
        } else if (level - valley >= dipDb) {
            rising = true;
            peak = level;
            peakVoiced = voicing() >= minVoicing;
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

    void endSyllable() {
        if (peakVoiced) {
            syllables++;
            if (!spotted && keyword != null && score() >= threshold && handler != null) {
                spotted = true;
                handler.obtainMessage(1, Float.valueOf(score())).sendToTarget();
            }
        }
        rising = false;
    }

    float score() {
        int digits = keyword.length();
        return (float) Math.min(syllables, digits) / Math.max(syllables, digits);
    }

    void endSequence() {
        if (rising) {
            endSyllable();
        }
        valley = 0;
        if (syllables > 0 && keyword != null && verbose > 0) {
            Log.d("RealtimeKws", syllables + " syllables for " + keyword.length() + " digits, score " + score());
        }
        syllables = 0;
        spotted = false;
    }
}

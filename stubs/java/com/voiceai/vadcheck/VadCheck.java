/*
 * Stand-in for the voice-check SDK class com.voiceai.vadcheck.VadCheck (a native library that
 * no registry serves). checkAudio looks at a 16-bit mono WAV in 20 ms frames: the noise level is
 * the quietest tenth of the frames, speech frames stand minSnrDb over it and cross zero seldom
 * like a voice (hiss and noise cross it at almost every other sample). Codes (the app's
 * voice_check_result_N strings): 0 pass, 1 not a 16-bit mono WAV at the given rate, 2 less than
 * minSpeechSec of speech above the noise, 3 more than maxClipRatio of the speech frames clipped.
 */
package com.voiceai.vadcheck;

import java.util.Arrays;

public class VadCheck {
    /** Frames quieter than this (rms 100) count as silence, however quiet the noise is. */
    static final double MIN_ENERGY = 100 * 100;

    public int checkAudio(byte[] wav, int len, int rate, float minSpeechSec, float minSnrDb, float maxClipRatio) {
        if (wav == null || len < 44 || len > wav.length || !"RIFF".equals(new String(wav, 0, 4))
                || !"WAVE".equals(new String(wav, 8, 4)) || le(wav, 20, 2) != 1 || le(wav, 22, 2) != 1
                || le(wav, 24, 4) != rate || le(wav, 34, 2) != 16 || !"data".equals(new String(wav, 36, 4))) {
            return 1;
        }
        int frameLen = rate / 50;
        int frames = (len - 44) / 2 / frameLen;
        if (frames == 0) {
            return 2;
        }
        double[] energy = new double[frames];
        boolean[] clipped = new boolean[frames];
        int[] crossings = new int[frames];
        for (int f = 0; f < frames; f++) {
            int prev = 0;
            for (int i = 0; i < frameLen; i++) {
                int s = (short) le(wav, 44 + (f * frameLen + i) * 2, 2);
                energy[f] += (double) s * s / frameLen;
                clipped[f] |= Math.abs(s) >= 32000;
                if (i > 0 && (s < 0) != (prev < 0)) {
                    crossings[f]++;
                }
                prev = s;
            }
        }
        double[] sorted = energy.clone();
        Arrays.sort(sorted);
        double noise = Math.max(sorted[frames / 10], MIN_ENERGY);
        double limit = noise * Math.pow(10, minSnrDb / 10);
        int speech = 0, clips = 0;
        for (int f = 0; f < frames; f++) {
            if (energy[f] >= limit && crossings[f] < frameLen / 4) {
                speech++;
                if (clipped[f]) {
                    clips++;
                }
            }
        }
        if (speech * 0.02f < minSpeechSec) {
            return 2;
        }
        return clips > speech * maxClipRatio ? 3 : 0;
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[off + i] & 0xff;
        }
        return v;
    }
}

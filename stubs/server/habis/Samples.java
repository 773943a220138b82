/*
 * Part of the stand-in for the HABIS verification server (see HabisServer): renders a holder's
 * enrolled samples from the parameters in the data file and scores a submitted sample against
 * them. A score is a similarity from 0 to 1 computed from the contents of both samples; -1 means
 * the submitted bytes hold nothing usable.
 */
package habis;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Samples {
    public static final int FACE_W = 480, FACE_H = 640;
    public static final int FP_W = 330, FP_H = 440;
    public static final int RATE = 16000;

    /** kind: "face", "voice" or "fingerprint"; params: the enrolled sample's parameters. */
    public static float score(String kind, String params, byte[] data) {
        try {
            if ("face".equals(kind)) {
                return faceScore(params, data);
            } else if ("voice".equals(kind)) {
                return voiceScore(params, data);
            }
            return fingerprintScore(params, data);
        } catch (Exception e) {
            return -1;
        }
    }

    static int[] nums(String params) {
        String[] p = params.split(",");
        int[] v = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            v[i] = Integer.parseInt(p[i].trim());
        }
        return v;
    }

    /** Similarity of two positive values: 1 when equal, 0 at the ratio tol or beyond. */
    static double ratioSim(double a, double b, double tol) {
        if (a <= 0 || b <= 0) {
            return 0;
        }
        return Math.max(0, 1 - Math.abs(Math.log(a / b)) / Math.log(tol));
    }

    /** Gray (0..255) of a JPEG/PNG picture, width and height in the first two cells; null if none. */
    static int[] decodeGray(byte[] data) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] g = new int[w * h + 2];
        g[0] = w;
        g[1] = h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                g[2 + y * w + x] = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
            }
        }
        return g;
    }

    /** Gray picture (same layout as decodeGray) as an RGB JPEG. */
    public static byte[] toJpeg(int[] g) throws Exception {
        int w = g[0], h = g[1];
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int v = Math.max(0, Math.min(255, g[2 + i]));
            img.setRGB(i % w, i / w, (v << 16) | (v << 8) | v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- face
    // params: semi-axes ax,ay, eye offset dx,dy from the centre, eye radius, mouth width,height,
    // mouth offset below the centre (the face at the top of stubs/native/FaceDetect.c is
    // 100,130,45,-40,12,70,12,60).

    /** The enrolled face: upright 480x640, background 50, face 200, eyes and mouth 30. */
    public static int[] renderFace(String params) {
        int[] p = nums(params);
        int cx = FACE_W / 2, cy = FACE_H / 2;
        int[] g = new int[FACE_W * FACE_H + 2];
        g[0] = FACE_W;
        g[1] = FACE_H;
        for (int y = 0; y < FACE_H; y++) {
            for (int x = 0; x < FACE_W; x++) {
                double ex = (x - cx) / (double) p[0], ey = (y - cy) / (double) p[1];
                int v = ex * ex + ey * ey <= 1 ? 200 : 50;
                for (int s = -1; s <= 1; s += 2) {
                    int dx = x - (cx + s * p[2]), dy = y - (cy + p[3]);
                    if (dx * dx + dy * dy <= p[4] * p[4]) {
                        v = 30;
                    }
                }
                if (Math.abs(x - cx) * 2 <= p[5] && Math.abs(y - cy - p[7]) * 2 <= p[6]) {
                    v = 30;
                }
                g[2 + y * FACE_W + x] = v;
            }
        }
        return g;
    }

    /** Undoes the EncData stand-in ("HTED" + 3 type bytes + BE length + bytes XOR 0x5A). */
    public static byte[] openEncData(byte[] d) {
        if (d.length < 11 || d[0] != 'H' || d[1] != 'T' || d[2] != 'E' || d[3] != 'D') {
            return d;
        }
        int len = ((d[7] & 255) << 24) | ((d[8] & 255) << 16) | ((d[9] & 255) << 8) | (d[10] & 255);
        len = Math.max(0, Math.min(len, d.length - 11));
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (d[11 + i] ^ 0x5A);
        }
        return out;
    }

    static float faceScore(String params, byte[] data) throws Exception {
        int[] g = decodeGray(openEncData(data));
        double[][] sub = g == null ? null : faceFeatures(g, 4);
        if (sub == null) {
            return -1;
        }
        double[] enr = faceFeatures(renderFace(params), 1)[0];
        double best = 0;
        for (double[] f : sub) {
            double s = 0.5 * Math.max(0, ncc(enr, f, 1)) + 0.5 * ratioSim(enr[0], f[0], 1.5);
            best = Math.max(best, s);
        }
        return (float) best;
    }

    /**
     * The face is the largest bright region (above the midpoint of the 5th and 95th percentiles);
     * its box gives the aspect (cell 0) and a 20x24 grid of the inner part of the face (eyes and
     * mouth), read in rots orientations (0, 90, 180, 270 degrees). Null when there is no face.
     */
    static double[][] faceFeatures(int[] g, int rots) {
        int w = g[0], h = g[1], n = w * h;
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) {
            hist[Math.max(0, Math.min(255, g[2 + i]))]++;
        }
        int p5 = percentile(hist, n / 20), p95 = percentile(hist, n - n / 20);
        if (p95 - p5 < 40) {
            return null;
        }
        int t = (p5 + p95) / 2;
        int[] label = new int[n];
        int[] queue = new int[n];
        int bestArea = 0, bx0 = 0, by0 = 0, bx1 = 0, by1 = 0;
        for (int s = 0; s < n; s++) {
            if (label[s] != 0 || g[2 + s] <= t) {
                continue;
            }
            int head = 0, tail = 0, x0 = w, y0 = h, x1 = 0, y1 = 0;
            queue[tail++] = s;
            label[s] = 1;
            while (head < tail) {
                int p = queue[head++], x = p % w, y = p / w;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                int[] nb = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : nb) {
                    if (q >= 0 && label[q] == 0 && g[2 + q] > t) {
                        label[q] = 1;
                        queue[tail++] = q;
                    }
                }
            }
            if (tail > bestArea) {
                bestArea = tail;
                bx0 = x0;
                by0 = y0;
                bx1 = x1;
                by1 = y1;
            }
        }
        if (bestArea < n / 200) {
            return null;
        }
        double bw = bx1 - bx0 + 1, bh = by1 - by0 + 1;
        double[][] out = new double[rots][];
        for (int r = 0; r < rots; r++) {
            double[] f = new double[1 + 20 * 24];
            f[0] = r % 2 == 0 ? bh / bw : bw / bh;
            for (int j = 0; j < 24; j++) {
                for (int i = 0; i < 20; i++) {
                    double sum = 0;
                    for (int k = 0; k < 9; k++) {
                        double u = 0.2 + 0.6 * (i + (k % 3 + 0.5) / 3) / 20;
                        double v = 0.15 + 0.7 * (j + (k / 3 + 0.5) / 3) / 24;
                        double fx, fy;
                        if (r == 0) {
                            fx = u; fy = v;
                        } else if (r == 1) {
                            fx = 1 - v; fy = u;
                        } else if (r == 2) {
                            fx = 1 - u; fy = 1 - v;
                        } else {
                            fx = v; fy = 1 - u;
                        }
                        int x = (int) Math.min(w - 1, bx0 + fx * bw), y = (int) Math.min(h - 1, by0 + fy * bh);
                        sum += g[2 + y * w + x];
                    }
                    f[1 + j * 20 + i] = sum / 9;
                }
            }
            out[r] = f;
        }
        return out;
    }

    static int percentile(int[] hist, int rank) {
        int c = 0;
        for (int v = 0; v < 256; v++) {
            c += hist[v];
            if (c > rank) {
                return v;
            }
        }
        return 255;
    }

    /** Normalised cross-correlation of a and b from index from on. */
    static double ncc(double[] a, double[] b, int from) {
        int n = a.length - from;
        double ma = 0, mb = 0;
        for (int i = from; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= n;
        mb /= n;
        double ab = 0, aa = 0, bb = 0;
        for (int i = from; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }

    // ---------------------------------------------------------------- voice
    // params: fundamental f0 (Hz), number of harmonics (amplitude 1/k each).

    /**
     * The enrolled voice, 16 kHz mono: 300 ms silence, then 12 bursts ("digits") of 250 ms with a
     * raised-cosine envelope and peak 8000, 150 ms apart.
     */
    public static short[] renderVoice(String params) {
        int[] p = nums(params);
        int burst = RATE / 4, gap = RATE * 15 / 100, lead = RATE * 3 / 10;
        short[] s = new short[lead + 12 * (burst + gap)];
        for (int b = 0; b < 12; b++) {
            int start = lead + b * (burst + gap);
            for (int i = 0; i < burst; i++) {
                double env = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / burst), v = 0;
                for (int k = 1; k <= p[1]; k++) {
                    v += Math.sin(2 * Math.PI * p[0] * k * (start + i) / RATE) / k;
                }
                s[start + i] = (short) (8000 * env * v / 1.5);
            }
        }
        return s;
    }

    /** PCM16 mono samples as a 44-byte-header WAV file. */
    public static byte[] toWav(short[] s, int rate) {
        int len = s.length * 2;
        byte[] w = new byte[44 + len];
        System.arraycopy("RIFF".getBytes(), 0, w, 0, 4);
        le(w, 4, 36 + len, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, w, 8, 8);
        le(w, 16, 16, 4);
        le(w, 20, 1, 2);
        le(w, 22, 1, 2);
        le(w, 24, rate, 4);
        le(w, 28, rate * 2, 4);
        le(w, 32, 2, 2);
        le(w, 34, 16, 2);
        System.arraycopy("data".getBytes(), 0, w, 36, 4);
        le(w, 40, len, 4);
        for (int i = 0; i < s.length; i++) {
            le(w, 44 + 2 * i, s[i], 2);
        }
        return w;
    }

    static void le(byte[] b, int off, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    static int rd(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v |= (b[off + i] & 255) << (8 * i);
        }
        return v;
    }

    static float voiceScore(String params, byte[] wav) {
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4)) || !"WAVE".equals(new String(wav, 8, 4))) {
            return -1;
        }
        int rate = RATE, channels = 1, pos = 12;
        short[] s = null;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            int size = rd(wav, pos + 4, 4);
            if ("fmt ".equals(id)) {
                channels = Math.max(1, rd(wav, pos + 10, 2));
                rate = rd(wav, pos + 12, 4);
            } else if ("data".equals(id)) {
                int end = size < 0 ? wav.length : Math.min(wav.length, pos + 8 + size);
                s = new short[(end - pos - 8) / (2 * channels)];
                for (int i = 0; i < s.length; i++) {
                    s[i] = (short) rd(wav, pos + 8 + 2 * channels * i, 2);
                }
                break;
            }
            pos += 8 + size + (size & 1);
        }
        double[] sub = s == null ? null : voiceFeatures(s, rate);
        if (sub == null) {
            return -1;
        }
        double[] enr = voiceFeatures(renderVoice(params), RATE);
        return (float) (0.6 * ratioSim(enr[0], sub[0], 1.5) + 0.4 * ratioSim(enr[1], sub[1], 1.5));
    }

    /**
     * Frames of 40 ms; voiced frames have an RMS of at least 200 and a quarter of the loudest.
     * Features: median pitch (Hz, autocorrelation, 70 to 1000 Hz) and mean zero-crossing rate
     * (per second, with hysteresis) of the voiced frames. Null when fewer than 3 frames are voiced.
     */
    static double[] voiceFeatures(short[] s, int rate) {
        int fl = rate / 25, frames = s.length / fl;
        double[] rms = new double[frames];
        double max = 0;
        for (int f = 0; f < frames; f++) {
            double e = 0;
            for (int i = 0; i < fl; i++) {
                e += (double) s[f * fl + i] * s[f * fl + i];
            }
            rms[f] = Math.sqrt(e / fl);
            max = Math.max(max, rms[f]);
        }
        int minLag = rate / 1000, maxLag = Math.min(fl - 1, rate / 70);
        double[] pitches = new double[frames];
        int voiced = 0;
        double zcr = 0;
        for (int f = 0; f < frames; f++) {
            if (rms[f] < 200 || rms[f] < max / 4) {
                continue;
            }
            // zero crossings with a hysteresis of a quarter of the frame's RMS
            int o = f * fl, z = 0, side = 0;
            for (int i = 0; i < fl; i++) {
                int now = s[o + i] > rms[f] / 4 ? 1 : s[o + i] < -rms[f] / 4 ? -1 : side;
                if (side != 0 && now != side) {
                    z++;
                }
                side = now;
            }
            double[] r = new double[maxLag + 1];
            double top = 0;
            for (int lag = minLag; lag <= maxLag; lag++) {
                double ab = 0, aa = 0, bb = 0;
                for (int i = 0; i + lag < fl; i++) {
                    ab += (double) s[o + i] * s[o + i + lag];
                    aa += (double) s[o + i] * s[o + i];
                    bb += (double) s[o + i + lag] * s[o + i + lag];
                }
                r[lag] = aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
                top = Math.max(top, r[lag]);
            }
            int lag = minLag;
            // the first peak near the top: a multiple of the period scores about as high
            while (lag < maxLag && !(r[lag] >= 0.9 * top && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1])) {
                lag++;
            }
            zcr += z * (double) rate / fl;
            pitches[voiced++] = (double) rate / lag;
        }
        if (voiced < 3) {
            return null;
        }
        double[] p = Arrays.copyOf(pitches, voiced);
        Arrays.sort(p);
        return new double[]{p[voiced / 2], zcr / voiced};
    }

    // ---------------------------------------------------------------- fingerprint
    // params: pattern (whorl: rings round the centre; arch: ridges across, bent up in the
    // middle), ridge period in pixels of the 330x440 picture.

    /** The enrolled fingerprint: a 330x440 gray ridge pattern, 128 +- 90. */
    public static int[] renderFingerprint(String params) {
        String[] p = params.split(",");
        double period = Double.parseDouble(p[1].trim());
        boolean whorl = "whorl".equals(p[0].trim());
        int[] g = new int[FP_W * FP_H + 2];
        g[0] = FP_W;
        g[1] = FP_H;
        for (int y = 0; y < FP_H; y++) {
            for (int x = 0; x < FP_W; x++) {
                double dx = x - FP_W / 2.0, dy = y - FP_H / 2.0;
                double d = whorl ? Math.hypot(dx, dy) : dy + 60 * Math.exp(-dx * dx / (2 * 90.0 * 90.0));
                g[2 + y * FP_W + x] = (int) Math.round(128 + 90 * Math.cos(2 * Math.PI * d / period));
            }
        }
        return g;
    }

    static float fingerprintScore(String params, byte[] data) throws Exception {
        int[] g = decodeGray(data);
        double[] sub = g == null ? null : fingerprintFeatures(g);
        if (sub == null) {
            return -1;
        }
        double[] enr = fingerprintFeatures(renderFingerprint(params));
        double best = 0;
        for (int shift = 0; shift < 12; shift++) {
            double in = 0;
            for (int b = 0; b < 12; b++) {
                in += Math.min(enr[1 + b], sub[1 + (b + shift) % 12]);
            }
            best = Math.max(best, in);
        }
        return (float) (0.4 * ratioSim(enr[0], sub[0], 2.5) + 0.4 * best + 0.2 * (1 - Math.abs(enr[13] - sub[13])));
    }

    /**
     * Ridge frequency (radians per pixel, from the gradient energy over the variance around a
     * 31x31 local mean) and a 12-bin histogram of ridge orientation over 22x22 blocks (structure
     * tensor, weighted by coherent energy), then the share of blocks holding ridges (energy at
     * least a tenth of the strongest block's). Null for a picture without ridges.
     */
    static double[] fingerprintFeatures(int[] g) {
        int w = g[0], h = g[1];
        long[] integ = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                row += g[2 + y * w + x];
                integ[(y + 1) * (w + 1) + x + 1] = integ[y * (w + 1) + x + 1] + row;
            }
        }
        double var = 0, grad = 0;
        int cnt = 0, bw = w / 22, bh = h / 22;
        double[] gxx = new double[bw * bh], gyy = new double[bw * bh], gxy = new double[bw * bh];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int x0 = Math.max(0, x - 15), x1 = Math.min(w, x + 16), y0 = Math.max(0, y - 15), y1 = Math.min(h, y + 16);
                double mean = (integ[y1 * (w + 1) + x1] - integ[y0 * (w + 1) + x1] - integ[y1 * (w + 1) + x0]
                        + integ[y0 * (w + 1) + x0]) / (double) ((x1 - x0) * (y1 - y0));
                double d = g[2 + y * w + x] - mean;
                double gx = (g[2 + y * w + x + 1] - g[2 + y * w + x - 1]) / 2.0;
                double gy = (g[2 + (y + 1) * w + x] - g[2 + (y - 1) * w + x]) / 2.0;
                var += d * d;
                grad += gx * gx + gy * gy;
                cnt++;
                int b = Math.min(bh - 1, y / 22) * bw + Math.min(bw - 1, x / 22);
                gxx[b] += gx * gx;
                gyy[b] += gy * gy;
                gxy[b] += gx * gy;
            }
        }
        var /= cnt;
        grad /= cnt;
        if (var < 20) {
            return null;
        }
        double[] f = new double[14];
        double top = 0;
        for (int b = 0; b < bw * bh; b++) {
            top = Math.max(top, gxx[b] + gyy[b]);
        }
        f[0] = Math.asin(Math.min(1, Math.sqrt(grad / var)));
        double total = 0;
        for (int b = 0; b < bw * bh; b++) {
            double a = Math.atan2(2 * gxy[b], gxx[b] - gyy[b]);
            double e = Math.hypot(gxx[b] - gyy[b], 2 * gxy[b]);
            int bin = (int) ((a + Math.PI) / (2 * Math.PI) * 12) % 12;
            f[1 + bin] += e;
            total += e;
            f[13] += gxx[b] + gyy[b] >= top / 10 ? 1.0 / (bw * bh) : 0;
        }
        if (total == 0) {
            return null;
        }
        for (int i = 1; i < 13; i++) {
            f[i] /= total;
        }
        return f;
    }
}

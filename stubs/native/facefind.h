/*
 * Stand-in part shared by FaceDetect.c and FaceGarraDor_THID.c (the real face SDK's detector is
 * not available): finds the synthetic faces of FaceDetect.c's header in a luma (Y) plane and
 * measures a face's box, brightness, sharpness, eyes and mouth.
 */
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define FF_MAX 20

typedef struct { int x, y, w, h, n; } ff_box;

typedef struct {
    ff_box box;
    float bright;      /* mean Y in the box */
    float sharp;       /* mean |dY/dx| + |dY/dy| inside the face, steps >= 32 only */
    int quality;       /* 0..100, from sharp */
    int eyeN[2];       /* dark pixels of the left / right eye (picture left = smaller x) */
    float eyeX[2], eyeY[2];
    int mouthRows;     /* rows of the mouth that hold dark pixels */
    int eyesOpen, eyesShut;
} ff_feat;

/* Bright threshold of a picture: halfway between its mean and its maximum; -1 if it is flat. */
static int ff_threshold(const unsigned char *y, int w, int h)
{
    long sum = 0;
    int max = 0;
    for (int i = 0; i < w * h; i++) {
        sum += y[i];
        if (y[i] > max) max = y[i];
    }
    int mean = (int) (sum / ((long) w * h));
    return max - mean < 16 ? -1 : (mean + max) / 2;
}

static int ff_cmp(const void *a, const void *b)
{
    return ((const ff_box *) b)->n - ((const ff_box *) a)->n;
}

/* Bright 4-connected blobs that look like a filled ellipse, biggest first. Returns the count. */
static int ff_find(const unsigned char *y, int w, int h, int minw, ff_box *out, int max)
{
    int t = ff_threshold(y, w, h), found = 0;
    if (t < 0) return 0;
    unsigned char *seen = calloc((size_t) w * h, 1);
    int *stack = malloc(sizeof(int) * (size_t) w * h);
    if (!seen || !stack) { free(seen); free(stack); return 0; }
    for (int s = 0; s < w * h; s++) {
        if (seen[s] || y[s] <= t) continue;
        int sp = 0, x0 = w, y0 = h, x1 = -1, y1 = -1, n = 0;
        stack[sp++] = s;
        seen[s] = 1;
        while (sp > 0) {
            int p = stack[--sp], px = p % w, py = p / w;
            n++;
            if (px < x0) x0 = px;
            if (px > x1) x1 = px;
            if (py < y0) y0 = py;
            if (py > y1) y1 = py;
            int nb[4] = { px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1 };
            for (int k = 0; k < 4; k++) {
                if (nb[k] >= 0 && !seen[nb[k]] && y[nb[k]] > t) {
                    seen[nb[k]] = 1;
                    stack[sp++] = nb[k];
                }
            }
        }
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        float fill = (float) n / ((float) bw * bh), aspect = (float) bh / bw;
        if (bw >= minw && bh >= minw && aspect >= 0.8f && aspect <= 2.0f && fill >= 0.5f && fill <= 0.95f
                && found < max) {
            ff_box b = { x0, y0, bw, bh, n };
            out[found++] = b;
        }
    }
    free(seen);
    free(stack);
    qsort(out, found, sizeof(ff_box), ff_cmp);
    return found;
}

/* Measures the face in box b (clamped to the picture). Returns -1 for an empty box. */
static int ff_measure(const unsigned char *y, int w, int h, ff_box b, ff_feat *f)
{
    memset(f, 0, sizeof(*f));
    if (b.x < 0) { b.w += b.x; b.x = 0; }
    if (b.y < 0) { b.h += b.y; b.y = 0; }
    if (b.x + b.w > w) b.w = w - b.x;
    if (b.y + b.h > h) b.h = h - b.y;
    if (b.w < 4 || b.h < 4) return -1;
    f->box = b;
    float cx = b.x + b.w / 2.0f, cy = b.y + b.h / 2.0f, a = b.w / 2.0f, c = b.h / 2.0f;
    long sum = 0, inner = 0, innerN = 0, grad = 0;
    for (int j = b.y; j < b.y + b.h; j++) {
        for (int i = b.x; i < b.x + b.w; i++) {
            int v = y[j * w + i];
            float dx = (i - cx) / a, dy = (j - cy) / c;
            sum += v;
            if (dx * dx + dy * dy < 0.81f) {
                inner += v;
                innerN++;
                if (i + 1 < w && j + 1 < h) {   /* steps under 32 are noise, not detail */
                    int gx = abs(y[j * w + i + 1] - v), gy = abs(y[(j + 1) * w + i] - v);
                    grad += (gx >= 32 ? gx : 0) + (gy >= 32 ? gy : 0);
                }
            }
        }
    }
    f->bright = (float) sum / ((float) b.w * b.h);
    if (innerN == 0) return 0;
    f->sharp = (float) grad / innerN;
    f->quality = f->sharp * 30 > 100 ? 100 : (int) (f->sharp * 30);
    /* dark = below half the face's inner mean: eyes above the centre band, mouth below it */
    int dark = (int) (inner / innerN / 2);
    float ex[2] = {0, 0}, ey[2] = {0, 0};
    for (int j = b.y; j < b.y + b.h; j++) {
        int rowDark = 0;
        for (int i = b.x; i < b.x + b.w; i++) {
            float dx = (i - cx) / a, dy = (j - cy) / c;
            if (dx * dx + dy * dy >= 0.81f || y[j * w + i] >= dark) continue;
            if (dy < -0.1f) {
                int s = i < cx ? 0 : 1;
                f->eyeN[s]++;
                ex[s] += i;
                ey[s] += j;
            } else if (dy > 0.1f) {
                rowDark++;
            }
        }
        if (rowDark >= 3) f->mouthRows++;
    }
    int eyeMin = (int) (0.003f * b.w * b.h);
    for (int s = 0; s < 2; s++) {
        f->eyeX[s] = f->eyeN[s] ? ex[s] / f->eyeN[s] : -1;
        f->eyeY[s] = f->eyeN[s] ? ey[s] / f->eyeN[s] : -1;
    }
    f->eyesOpen = f->eyeN[0] >= eyeMin && f->eyeN[1] >= eyeMin;
    f->eyesShut = f->eyeN[0] < eyeMin / 3 && f->eyeN[1] < eyeMin / 3;
    return 0;
}

/*
 * Stand-in for libffmpeg.so, the YUV helpers behind com.dravelin.matching.UvcInputAPI
 * (UVCYuvtoRgb, UVCYuvSPMirror) and com.dravelin.THID.matching.UvcInputAPI (UVCYuvtoRgb,
 * UVCYuvFlip, UVCYuvSPMirror). Plain pixel loops on NV21 frames (w*h bytes Y, then w/2*h/2 V,U
 * byte pairs); no face logic here (the faces it carries: FaceDetect.c's header).
 *
 * UVCYuvSPMirror(w, h, yuv, rotate, mirror) (both classes; the THID class names the two ints
 * horizontal, vertical but its caller passes the same (90, 1)): in place, first mirrors the w x h
 * picture left-right when mirror != 0, then rotates it clockwise by rotate degrees (0, 90, 180,
 * 270; 90/270 leave an h x w picture), i.e. what the screen shows of a front camera after
 * Camera.setDisplayOrientation(rotate). Returns 0, -1 for bad arguments.
 * Exact mapping of the screens' call UVCYuvSPMirror(640, 480, raw, 90, 1) (sensor orientation 270):
 *   upright(X, Y) = raw(639 - Y, 479 - X), X in 0..479, Y in 0..639 (chroma: the same on the
 *   half-size grid, upright(X, Y) = raw(319 - Y, 239 - X)).
 * This mapping is its own inverse: a test draws the UPRIGHT 480x640 picture and makes the camera's
 * raw frame with UVCYuvSPMirror(480, 640, frame, 90, 1); the screen turns it back.
 * UVCYuvFlip(w, h, yuv): in place, turns the picture by 180 degrees (devices whose front camera is
 * mounted upside down); only w*h is used, so it works before or after a rotation. Returns 0.
 * UVCYuvtoRgb(w, h, yuv, rgb): NV21 -> R,G,B,A bytes (A = 255) when rgb holds 4*w*h bytes
 * (Bitmap ARGB_8888 copyPixelsFromBuffer order), else R,G,B when it holds 3*w*h. Full-range
 * BT.601: R = Y + 1.402 (V-128), G = Y - 0.344 (U-128) - 0.714 (V-128), B = Y + 1.772 (U-128).
 * Returns 0, -1 when an array is too short.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Mirrors (optional) then turns one plane of pw x ph elements of es bytes from src into dst. */
static void plane(const unsigned char *src, unsigned char *dst, int pw, int ph, int es, int rot, int mirror)
{
    for (int y = 0; y < ph; y++) {
        for (int x = 0; x < pw; x++) {
            int mx = mirror ? pw - 1 - x : x, ox, oy, ow;
            switch (rot) {
                case 90: ox = ph - 1 - y; oy = mx; ow = ph; break;
                case 180: ox = pw - 1 - mx; oy = ph - 1 - y; ow = pw; break;
                case 270: ox = y; oy = pw - 1 - mx; ow = ph; break;
                default: ox = mx; oy = y; ow = pw; break;
            }
            memcpy(dst + ((size_t) oy * ow + ox) * es, src + ((size_t) y * pw + x) * es, es);
        }
    }
}

static jint spmirror(JNIEnv *env, jint w, jint h, jbyteArray yuv, jint rotate, jint mirror)
{
    int rot = ((rotate % 360) + 360) % 360;
    if (!yuv || w <= 0 || h <= 0 || (w | h) & 1 || rot % 90 != 0) return -1;
    size_t n = (size_t) w * h;
    if ((size_t) (*env)->GetArrayLength(env, yuv) < n * 3 / 2) return -1;
    unsigned char *tmp = malloc(n * 3 / 2);
    if (!tmp) return -1;
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, yuv, NULL);
    plane(p, tmp, w, h, 1, rot, mirror);
    plane(p + n, tmp + n, w / 2, h / 2, 2, rot, mirror);
    memcpy(p, tmp, n * 3 / 2);
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *) p, 0);
    free(tmp);
    return 0;
}

static jint flip(JNIEnv *env, jint w, jint h, jbyteArray yuv)
{
    size_t n = (size_t) w * h;
    if (!yuv || w <= 0 || h <= 0 || (size_t) (*env)->GetArrayLength(env, yuv) < n * 3 / 2) return -1;
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, yuv, NULL);
    for (size_t i = 0, j = n - 1; i < j; i++, j--) {
        unsigned char t = p[i]; p[i] = p[j]; p[j] = t;
    }
    unsigned short *c = (unsigned short *) (p + n);   /* V,U pairs stay together */
    for (size_t i = 0, j = n / 4 - 1; i < j; i++, j--) {
        unsigned short t = c[i]; c[i] = c[j]; c[j] = t;
    }
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *) p, 0);
    return 0;
}

static unsigned char clamp(float v)
{
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) (v + 0.5f);
}

static jint torgb(JNIEnv *env, jint w, jint h, jbyteArray yuv, jbyteArray rgb)
{
    size_t n = (size_t) w * h;
    if (!yuv || !rgb || w <= 0 || h <= 0 || (size_t) (*env)->GetArrayLength(env, yuv) < n * 3 / 2) return -1;
    size_t out = (size_t) (*env)->GetArrayLength(env, rgb);
    int bpp = out >= 4 * n ? 4 : out >= 3 * n ? 3 : 0;
    if (!bpp) return -1;
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, yuv, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, rgb, NULL);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const unsigned char *vu = s + n + (size_t) (y / 2) * w + (x & ~1);
            float Y = s[(size_t) y * w + x], V = vu[0] - 128.0f, U = vu[1] - 128.0f;
            unsigned char *o = d + ((size_t) y * w + x) * bpp;
            o[0] = clamp(Y + 1.402f * V);
            o[1] = clamp(Y - 0.344f * U - 0.714f * V);
            o[2] = clamp(Y + 1.772f * U);
            if (bpp == 4) o[3] = 255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rgb, (jbyte *) d, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_matching_UvcInputAPI_UVCYuvtoRgb(JNIEnv *env, jclass cls,
        jint w, jint h, jbyteArray yuv, jbyteArray rgb)
{
    return torgb(env, w, h, yuv, rgb);
}

JNIEXPORT jint JNICALL Java_com_dravelin_matching_UvcInputAPI_UVCYuvSPMirror(JNIEnv *env, jclass cls,
        jint w, jint h, jbyteArray yuv, jint rotate, jint mirror)
{
    return spmirror(env, w, h, yuv, rotate, mirror);
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_matching_UvcInputAPI_UVCYuvtoRgb(JNIEnv *env, jclass cls,
        jint w, jint h, jbyteArray yuv, jbyteArray rgb)
{
    return torgb(env, w, h, yuv, rgb);
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_matching_UvcInputAPI_UVCYuvFlip(JNIEnv *env, jclass cls,
        jint w, jint h, jbyteArray yuv)
{
    return flip(env, w, h, yuv);
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_matching_UvcInputAPI_UVCYuvSPMirror(JNIEnv *env, jclass cls,
        jint w, jint h, jbyteArray yuv, jint horizontal, jint vertical)
{
    return spmirror(env, w, h, yuv, horizontal, vertical);
}

/*
 * Stand-in for the fingerprint vendor's native library libjnifp.so (JNI behind
 * com.dravelin.fpcam.inds.capfplib.FpAPI), which cannot be had here.
 * GetFPQuality(width, height, gray, out): out[0] = quality 0..100 of an 8-bit gray
 * fingerprint image, from ridge contrast: the image is cut into 16x16 blocks; each block
 * scores its grey-level spread (standard deviation, full marks from 40) times how well
 * its gradients share one direction (ridges run in parallel). A flat image scores 0.
 * Returns 0, or -1 for bad arguments.
 */
#include <jni.h>
#include <math.h>

#define BLK 16

static int quality(const unsigned char *img, int w, int h)
{
    double total = 0;
    int blocks = 0;
    for (int by = 0; by + BLK <= h; by += BLK) {
        for (int bx = 0; bx + BLK <= w; bx += BLK) {
            double sum = 0, sq = 0, gxx = 0, gyy = 0, gxy = 0;
            for (int y = by; y < by + BLK; y++) {
                for (int x = bx; x < bx + BLK; x++) {
                    double v = img[y * w + x];
                    sum += v;
                    sq += v * v;
                    if (x + 1 < w && y + 1 < h) {
                        double gx = (double) img[y * w + x + 1] - v;
                        double gy = (double) img[(y + 1) * w + x] - v;
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                    }
                }
            }
            double n = BLK * BLK;
            double mean = sum / n;
            double var = sq / n - mean * mean;
            double sd = var > 0 ? sqrt(var) : 0;
            double energy = gxx + gyy;
            double coherence = energy > 0
                ? sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy : 0;
            double contrast = sd >= 40 ? 1 : sd / 40;
            total += contrast * coherence;
            blocks++;
        }
    }
    if (blocks == 0)
        return 0;
    return (int) lround(100.0 * total / blocks);
}

JNIEXPORT jint JNICALL
Java_com_dravelin_fpcam_inds_capfplib_FpAPI_GetFPQuality(JNIEnv *env, jclass cls,
        jint width, jint height, jbyteArray image, jbyteArray out)
{
    (void) cls;
    if (image == NULL || out == NULL || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, image) < width * height
            || (*env)->GetArrayLength(env, out) < 1)
        return -1;
    jbyte *img = (*env)->GetByteArrayElements(env, image, NULL);
    if (img == NULL)
        return -1;
    jbyte q = (jbyte) quality((const unsigned char *) img, width, height);
    (*env)->ReleaseByteArrayElements(env, image, img, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, 1, &q);
    return 0;
}

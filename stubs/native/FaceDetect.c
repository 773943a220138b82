/*
 * Stand-in for libFaceDetect.so, the face SDK's detector behind
 * com.dravelin.THID.facedetectv1small.FaceDetect (jniInitFaceDetect, jniUninitFaceDetect,
 * jniFaceDetect, jniGetFaceQuality, jniARGBtoGray). The real library can't be had; this one finds
 * synthetic faces (facefind.h) with plain image arithmetic.
 *
 * Frames: NV21 (or plain grey) pictures; only the Y plane (the first width*height bytes) is read.
 * The callers pass the UPRIGHT 480x640 picture, i.e. the camera's 640x480 landscape frame after
 * UvcInputAPI.UVCYuvSPMirror(640, 480, frame, 90, 1): upright(X, Y) = raw(639 - Y, 479 - X); the
 * mapping is its own inverse, so UVCYuvSPMirror(480, 640, upright, 90, 1) makes the raw frame.
 *
 * A face is a bright filled ellipse on a darker background, e.g. (upright picture):
 *   background Y = 50; face ellipse Y = 200, centre (240, 320), semi-axes 100 x 130;
 *   eyes: discs Y = 30, radius 12, at (cx-45, cy-40) and (cx+45, cy-40);
 *   mouth: rectangle Y = 30, 70 wide, 12 high (open: 40 high) centred at (cx, cy+60).
 * Exactly: pixels brighter than T = (mean Y + max Y) / 2 of the whole picture (no face when
 * max - mean < 16) form 4-connected blobs; a blob is a face when its bounding box is at least
 * 40 x 40 (buffer[6] on entry, if larger), height/width is 0.8..2.0 and the blob fills 50..95 % of
 * its box (an ellipse fills 78 %). The face box is that bounding box; faces are sorted biggest
 * first. Two such ellipses (e.g. semi-axes 60 x 80 at cx = 130 and 350) are two faces.
 * Inside the face (the box's inscribed ellipse scaled by 0.9), pixels darker than half the face's
 * mean are features: above cy - 0.05*h they are the eyes (left / right of cx), below cy + 0.05*h
 * the mouth. Eyes are open when each has >= 0.3 % of the box area in dark pixels, shut when each
 * has < 0.1 %. Mouth openness = rows with >= 3 dark mouth pixels / box height (closed ~0.05,
 * open ~0.15).
 * brightness = mean Y of the face box (the spec face gives ~160; the same picture at Y/3 gives ~53,
 * which the screens call too dark, < 80); sharpness = mean |dY/dx| + |dY/dy| inside the face,
 * counting only steps >= 32 (noise is no detail);
 * quality = min(100, 30 * sharpness) (spec face ~55, eyes shut ~25, open mouth ~64, featureless 0).
 *
 * jniFaceDetect(image, buffer, width, height): buffer in: [2..5] = bound left, top, right, bottom
 * (faces whose centre lies outside are dropped; an empty bound means the whole picture),
 * [6] = minimum face size. Out: [0] = face count, [1] = 0, then 8 ints per face from index 2:
 * x, y, width, height, brightness, quality, confidence * 1000, 0. Returns 0; -1 on bad input.
 * jniGetFaceQuality(img, null, w, h, box, out, null): box = {left, top, right, bottom}; out[0] =
 * quality, [1] = sharpness, [2] = brightness, [3],[4] = left eye centre, [5],[6] = right eye
 * centre (-1 when not seen), [7] = mouth openness (indices past out's length are skipped).
 * Returns 0, or -1 for an empty box / bad input.
 * jniARGBtoGray(argb, gray, w, h): 4 bytes A,R,G,B a pixel -> Y = (77 R + 150 G + 29 B) >> 8.
 */
#include <jni.h>
#include "facefind.h"

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_FaceDetect_jniInitFaceDetect(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_FaceDetect_jniUninitFaceDetect(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_FaceDetect_jniFaceDetect(JNIEnv *env, jobject self,
        jbyteArray image, jintArray buffer, jint width, jint height)
{
    if (!image || !buffer || width <= 0 || height <= 0) return -1;
    if ((*env)->GetArrayLength(env, image) < width * height) return -1;
    jsize blen = (*env)->GetArrayLength(env, buffer);
    if (blen < 8) return -1;
    jint *buf = (*env)->GetIntArrayElements(env, buffer, NULL);
    int left = buf[2], top = buf[3], right = buf[4], bottom = buf[5];
    int minw = buf[6] > 40 ? buf[6] : 40;
    if (right <= left || bottom <= top) { left = 0; top = 0; right = width; bottom = height; }
    unsigned char *y = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
    ff_box faces[FF_MAX];
    int n = ff_find(y, width, height, minw, faces, FF_MAX), out = 0;
    for (int i = 0; i < n && 2 + 8 * (out + 1) <= blen; i++) {
        ff_box b = faces[i];
        int cx = b.x + b.w / 2, cy = b.y + b.h / 2;
        if (cx < left || cx >= right || cy < top || cy >= bottom) continue;
        ff_feat f;
        ff_measure(y, width, height, b, &f);
        float fill = (float) b.n / ((float) b.w * b.h);
        int conf = 1000 - (int) (fabsf(fill - 0.785f) * 2000);
        jint *r = buf + 2 + 8 * out++;
        r[0] = b.x; r[1] = b.y; r[2] = b.w; r[3] = b.h;
        r[4] = (int) f.bright; r[5] = f.quality; r[6] = conf < 0 ? 0 : conf; r[7] = 0;
    }
    buf[0] = out;
    buf[1] = 0;
    (*env)->ReleaseByteArrayElements(env, image, (jbyte *) y, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, buffer, buf, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_FaceDetect_jniGetFaceQuality(JNIEnv *env, jobject self,
        jbyteArray gray, jbyteArray bz, jint width, jint height, jintArray imgInfo, jfloatArray face9Pos, jbyteArray faceInfo)
{
    if (!gray || !imgInfo || width <= 0 || height <= 0) return -1;
    if ((*env)->GetArrayLength(env, gray) < width * height || (*env)->GetArrayLength(env, imgInfo) < 4) return -1;
    jint box[4];
    (*env)->GetIntArrayRegion(env, imgInfo, 0, 4, box);
    if (box[2] <= box[0] || box[3] <= box[1]) return -1;
    ff_box b = { box[0], box[1], box[2] - box[0], box[3] - box[1], 0 };
    unsigned char *y = (unsigned char *) (*env)->GetByteArrayElements(env, gray, NULL);
    ff_feat f;
    int r = ff_measure(y, width, height, b, &f);
    (*env)->ReleaseByteArrayElements(env, gray, (jbyte *) y, JNI_ABORT);
    if (r != 0) return -1;
    if (face9Pos) {
        jfloat v[8] = { (float) f.quality, f.sharp, f.bright, f.eyeX[0], f.eyeY[0], f.eyeX[1], f.eyeY[1],
                        (float) f.mouthRows / f.box.h };
        jsize n = (*env)->GetArrayLength(env, face9Pos);
        (*env)->SetFloatArrayRegion(env, face9Pos, 0, n < 8 ? n : 8, v);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_FaceDetect_jniARGBtoGray(JNIEnv *env, jobject self,
        jbyteArray argb, jbyteArray gray, jint width, jint height)
{
    int n = width * height;
    if (!argb || !gray || n <= 0 || (*env)->GetArrayLength(env, argb) < 4 * n
            || (*env)->GetArrayLength(env, gray) < n) return -1;
    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, argb, NULL);
    unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, gray, NULL);
    for (int i = 0; i < n; i++) {
        const unsigned char *p = in + 4 * i;
        out[i] = (unsigned char) ((77 * p[1] + 150 * p[2] + 29 * p[3]) >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, argb, (jbyte *) in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, gray, (jbyte *) out, 0);
    return 0;
}

/*
 * Stand-in for libFaceGarraDor_THID.so, the face SDK's liveness engine behind
 * com.dravelin.THID.FaceSDK.FaceGarraDor (jniInitGarraDor, jniUninitGarraDor, jniGarraDorProcess,
 * THIDInitGarraDorChannel, THIDUninitGarraDorChannel, THIDSetMethod, EncData) and
 * com.dravelin.THID.facedetectv1small.GarraDor.jniLive3DDetectWorking. The real library can't be
 * had; this one follows the face found in each frame (facefind.h, same faces as FaceDetect.c:
 * a bright filled ellipse on a darker background, eyes and mouth dark, in the Y plane of the
 * UPRIGHT 480x640 NV21 frame = camera frame after UVCYuvSPMirror(640, 480, raw, 90, 1), i.e.
 * upright(X, Y) = raw(639 - Y, 479 - X), its own inverse; see ffmpeg.c) and judges the movement
 * set by THIDSetMethod from the face's track.
 *
 * Numbers: movement = GarraDor.THIDMovementType ordinal (0 KeepStill, 1 ShakeHead, 2 NodHead,
 * 3 LeftShakeHead, 4 RightShakeHead, 5 Movement3D, 6 Idle, 7 OpenMouth, 8 MovePhone, 9 BlinkEye);
 * state = GarraDor.THIDMovementLiveState ordinal (0 NoError, 1 IsLive, 2 NotLive, 3 NoFace,
 * 4 NotSingleFace, 5 MoveCloser, 6 MoveFarther, 7 FaceDetectError, 8 GarraDorError,
 * 9 BadMovementType, 10 BadColor, 11 Bad3DStructure, 12 BadContinuity).
 *
 * jniInitGarraDor(p): p[2], p[3] = frame width, height (480, 640); p[8] = first movement;
 * p[10] = smallest face width (60). Returns 0, -1 for bad p. jniUninitGarraDor() -> 0.
 * THIDInitGarraDorChannel(ch, window) / THIDUninitGarraDorChannel(ch): one channel; both clear the
 * track and return 0. THIDSetMethod(ch, p, len): p[0] = movement; a different movement clears the
 * track (the same one keeps it). Returns 0, -1 for a bad movement.
 * jniGarraDorProcess(frame, io) returns the state of the frame; io out (as far as it is long):
 * io[0] = result code (1 = frame judged, -1 = engine not initialised (state 8) or frame shorter
 * than width*height (state 7)), io[1] = state, io[2..5] = face x, y, width, height, io[6] = the
 * movement. If frame is longer than width*height*3/2, byte [width*height*3/2] is a frame tag
 * (FaceGarraDorHelper: frameIndex % 100); a frame whose tag equals one of the last two judged is
 * a repeat: it returns the last state and code and is not added to the track again.
 * Per frame: no face -> NoFace; more than one -> NotSingleFace (both break the track);
 * face width < p[10] -> MoveCloser; > 0.9 * frame width -> MoveFarther; mean U or V of the face's
 * central half box off 128 by > 40 -> BadColor; face centre moving > 0.5 face widths (or width
 * changing > 1.5x) since the last frame -> BadContinuity (track restarts); else the movement:
 * IsLive once passed (kept until the movement changes), otherwise NoError. With x0, y0, w0 the
 * face centre and width in the movement's first frame and t = 0.15 * w0 (30 px for the spec face):
 *   KeepStill: 5 frames in a row with eyes open and the centre moving <= 0.05 w per frame.
 *   ShakeHead: centre x has swung over >= 2t (max x - min x), wherever in the swing the track
 *     began (the app hands a movement over 1 s after its prompt) (e.g. cx 240, 220, 200, 220, 240,
 *     260, 280: passes at 280; begun later, 260, 280, 240, 220, 200: passes at 200).
 *   NodHead: centre y has swung over >= 2t (e.g. cy 320, 300, 280, ..., 360).
 *   LeftShakeHead (RightShakeHead mirrored; Movement3D either): centre x <= x0 - t (left = smaller
 *     x in the upright picture) with the eyes shifted the same way: asym = ((left eye x - box
 *     left) - (box right - right eye x)) / w <= -0.08 (e.g. cx 240, 220, 200, 180 with both eyes
 *     and the mouth drawn 0, 7, 14, 21 px further left: passes at 200). Moving >= 0.25 w0 with
 *     eyes open and |asym| < 0.03 (a flat picture sliding) -> Bad3DStructure.
 *   OpenMouth: a closed mouth (openness < 0.07, 12 px) then an open one (>= 0.1, 40 px).
 *   BlinkEye: eyes open, then shut (both not drawn), then open again.
 *   MovePhone: face width >= 1.25 w0 or <= 0.8 w0 (in steps under 1.5x).   Idle: never passes.
 * jniLive3DDetectWorking(movement): the worker's pass; returns the last state.
 * EncData(in, len, type, out): out = "HTED" + type[0..2] + len (4 bytes big-endian) + each input
 * byte XOR 0x5A; returns 11 + len, -1 when an argument is bad or out is too small.
 */
#include <jni.h>
#include <pthread.h>
#include "facefind.h"

enum { NoError, IsLive, NotLive, NoFace, NotSingleFace, MoveCloser, MoveFarther, FaceDetectError,
       GarraDorError, BadMovementType, BadColor, Bad3DStructure, BadContinuity };
enum { KeepStill, ShakeHead, NodHead, LeftShakeHead, RightShakeHead, Movement3D, Idle, OpenMouth,
       MovePhone, BlinkEye };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int inited, fw = 480, fh = 640, minFace = 60, method = Idle;
static int tags[2] = { -1, -1 }, lastState = NoError, lastCode = 0, lastBox[4];
static int hasPrev, tn, passed, still, phase;
static float prevX, prevY, prevW, startX, startY, startW, minX, maxX, minY, maxY, minW, maxW;

static void reset_track(void)
{
    tn = passed = still = phase = 0;
}

/* Mean of U (or V, off = 0) over the central half of the face box; 128 without chroma. */
static float chroma(const unsigned char *p, int len, ff_box b, int off)
{
    if (len < fw * fh * 3 / 2) return 128;
    long sum = 0, n = 0;
    for (int j = b.y + b.h / 4; j < b.y + 3 * b.h / 4; j += 2)
        for (int i = b.x + b.w / 4; i < b.x + 3 * b.w / 4; i += 2, n++)
            sum += p[fw * fh + (j / 2) * fw + (i & ~1) + off];
    return n ? (float) sum / n : 128;
}

static int turned(const ff_feat *f, float cx, float asym, int side)
{
    float t = 0.15f * startW, moved = side < 0 ? startX - cx : cx - startX, eye = side < 0 ? -asym : asym;
    if (moved >= t && eye >= 0.08f) return IsLive;
    if (moved >= 0.25f * startW && f->eyesOpen && fabsf(asym) < 0.03f) return Bad3DStructure;
    return NoError;
}

/* The movement's verdict on one single-face frame. */
static int judge(const ff_feat *f)
{
    float w = f->box.w, cx = f->box.x + w / 2, cy = f->box.y + f->box.h / 2.0f;
    int jump = hasPrev && (fabsf(cx - prevX) > 0.5f * prevW || fabsf(cy - prevY) > 0.5f * prevW
                           || w > 1.5f * prevW || w * 1.5f < prevW);
    int steady = hasPrev && fabsf(cx - prevX) <= 0.05f * w && fabsf(cy - prevY) <= 0.05f * w;
    prevX = cx; prevY = cy; prevW = w; hasPrev = 1;
    if (jump) { reset_track(); return BadContinuity; }
    if (tn++ == 0) { startX = minX = maxX = cx; startY = minY = maxY = cy; startW = minW = maxW = w; }
    if (cx < minX) minX = cx;
    if (cx > maxX) maxX = cx;
    if (cy < minY) minY = cy;
    if (cy > maxY) maxY = cy;
    if (w < minW) minW = w;
    if (w > maxW) maxW = w;
    if (passed) return IsLive;
    float t = 0.15f * startW, mouth = (float) f->mouthRows / f->box.h, asym = 0;
    if (f->eyesOpen) asym = ((f->eyeX[0] - f->box.x) - (f->box.x + w - f->eyeX[1])) / w;
    int s = NoError;
    switch (method) {
        case KeepStill:
            still = f->eyesOpen ? (steady ? still + 1 : 1) : 0;
            if (still >= 5) s = IsLive;
            break;
        case ShakeHead: if (maxX - minX >= 2 * t) s = IsLive; break;
        case NodHead: if (maxY - minY >= 2 * t) s = IsLive; break;
        case LeftShakeHead: s = turned(f, cx, asym, -1); break;
        case RightShakeHead: s = turned(f, cx, asym, 1); break;
        case Movement3D:
            s = turned(f, cx, asym, -1);
            if (s != IsLive && turned(f, cx, asym, 1) != NoError) s = turned(f, cx, asym, 1);
            break;
        case OpenMouth:
            if (mouth < 0.07f) phase = 1;
            else if (phase && mouth >= 0.1f) s = IsLive;
            break;
        case MovePhone: if (maxW >= 1.25f * startW || minW <= 0.8f * startW) s = IsLive; break;
        case BlinkEye:
            if (phase == 0 && f->eyesOpen) phase = 1;
            else if (phase == 1 && f->eyesShut) phase = 2;
            else if (phase == 2 && f->eyesOpen) s = IsLive;
            break;
        default: break;
    }
    if (s == IsLive) passed = 1;
    return s;
}

/* One frame under the lock: sets lastState, lastCode, lastBox. */
static void process(const unsigned char *p, int len)
{
    int fs = fw * fh * 3 / 2;
    if (!inited || len < fw * fh) {
        lastState = inited ? FaceDetectError : GarraDorError;
        lastCode = -1;
        memset(lastBox, 0, sizeof(lastBox));
        return;
    }
    if (len > fs) {
        int tag = p[fs];
        if (tag == tags[0] || tag == tags[1]) return;
        tags[1] = tags[0];
        tags[0] = tag;
    }
    memset(lastBox, 0, sizeof(lastBox));
    ff_box faces[FF_MAX];
    int n = ff_find(p, fw, fh, 40, faces, FF_MAX);
    lastCode = 1;
    if (n != 1) {
        hasPrev = 0;
        lastState = n == 0 ? NoFace : NotSingleFace;
        return;
    }
    ff_feat f;
    ff_measure(p, fw, fh, faces[0], &f);
    lastBox[0] = f.box.x; lastBox[1] = f.box.y; lastBox[2] = f.box.w; lastBox[3] = f.box.h;
    if (f.box.w < minFace) lastState = MoveCloser;
    else if (f.box.w > 0.9f * fw) lastState = MoveFarther;
    else if (fabsf(chroma(p, len, f.box, 0) - 128) > 40 || fabsf(chroma(p, len, f.box, 1) - 128) > 40)
        lastState = BadColor;
    else lastState = judge(&f);
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_jniInitGarraDor(JNIEnv *env, jclass cls, jintArray params)
{
    if (!params || (*env)->GetArrayLength(env, params) < 11) return -1;
    jint p[11];
    (*env)->GetIntArrayRegion(env, params, 0, 11, p);
    if (p[2] <= 0 || p[3] <= 0 || (p[2] | p[3]) & 1) return -1;
    pthread_mutex_lock(&mu);
    fw = p[2];
    fh = p[3];
    method = p[8] >= 0 && p[8] <= 9 ? p[8] : Idle;
    minFace = p[10] > 0 ? p[10] : 60;
    tags[0] = tags[1] = -1;
    lastState = NoError;
    lastCode = 0;
    hasPrev = 0;
    reset_track();
    inited = 1;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_jniUninitGarraDor(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    inited = 0;
    pthread_mutex_unlock(&mu);
    return 0;
}

static jint channel_reset(void)
{
    pthread_mutex_lock(&mu);
    hasPrev = 0;
    tags[0] = tags[1] = -1;
    reset_track();
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_THIDInitGarraDorChannel(JNIEnv *env, jclass cls,
        jint flag, jintArray window)
{
    return channel_reset();
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_THIDUninitGarraDorChannel(JNIEnv *env, jclass cls, jint flag)
{
    return channel_reset();
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_THIDSetMethod(JNIEnv *env, jclass cls,
        jint channel, jintArray params, jint len)
{
    if (!params || len < 1 || (*env)->GetArrayLength(env, params) < 1) return -1;
    jint m;
    (*env)->GetIntArrayRegion(env, params, 0, 1, &m);
    if (m < 0 || m > 9) return -1;
    pthread_mutex_lock(&mu);
    if (m != method) reset_track();
    method = m;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_jniGarraDorProcess(JNIEnv *env, jclass cls,
        jbyteArray frame, jintArray io)
{
    int len = frame ? (*env)->GetArrayLength(env, frame) : 0;
    jbyte *p = frame ? (*env)->GetByteArrayElements(env, frame, NULL) : NULL;
    pthread_mutex_lock(&mu);
    process((const unsigned char *) p, len);
    jint out[7] = { lastCode, lastState, lastBox[0], lastBox[1], lastBox[2], lastBox[3], method };
    pthread_mutex_unlock(&mu);
    if (p) (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
    if (io) {
        jsize n = (*env)->GetArrayLength(env, io);
        (*env)->SetIntArrayRegion(env, io, 0, n < 7 ? n : 7, out);
    }
    return out[1];
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_facedetectv1small_GarraDor_jniLive3DDetectWorking(JNIEnv *env, jclass cls, jint movement)
{
    pthread_mutex_lock(&mu);
    int s = lastState;
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT jint JNICALL Java_com_dravelin_THID_FaceSDK_FaceGarraDor_EncData(JNIEnv *env, jclass cls,
        jbyteArray in, jint len, jbyteArray type, jbyteArray out)
{
    if (!in || !type || !out || len < 0 || (*env)->GetArrayLength(env, in) < len
            || (*env)->GetArrayLength(env, type) < 3 || (*env)->GetArrayLength(env, out) < 11 + len) return -1;
    jbyte head[11] = { 'H', 'T', 'E', 'D' };
    (*env)->GetByteArrayRegion(env, type, 0, 3, head + 4);
    for (int i = 0; i < 4; i++) head[7 + i] = (jbyte) (len >> (24 - 8 * i));
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    memcpy(dst, head, 11);
    for (int i = 0; i < len; i++) dst[11 + i] = (jbyte) (src[i] ^ 0x5A);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return 11 + len;
}

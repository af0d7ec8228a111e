/*
 * Stand-in for the vendor's stream client library (libMediaClientJNI.so) behind
 * com.jaltatia.media.MediaClientJNI. It opens no connection and decodes nothing. While "playing"
 * it hands out a video stream of placeholder key frames (a few bytes each, flag 1) at 30 frames a
 * second, timestamps in milliseconds, at most 8 queued (older ones are dropped as a live source
 * drops them); the codec stand-in turns each into a blank picture. The audio stream stays empty.
 * Per stream, nativeGetFrame gives the stream state (0 playing, -2 waiting), nativeGetFrameSize
 * the number of queued frames, nativeGetBuffer/nativeGetTimeStamp/nativeGetFrameType the head
 * frame, and nativeAdvance drops it. Recording writes an empty file and reports success.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_CLIENTS 64
#define FRAME_MS 33
#define MAX_QUEUED 8

typedef struct {
    int used;
    int playing;
    long long start_ms;   /* when the current play started */
    long long played_ms;  /* time played before it */
    long long consumed;   /* video frames taken off the queue */
    long long record_start_ms;
} Client;

static Client clients[MAX_CLIENTS];

/* Start code and the header of an IDR slice: stands for one encoded frame. */
static unsigned char frame_bytes[] = {0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00};

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static Client *get(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mJniPointer", "I");
    jint h = fid ? (*env)->GetIntField(env, thiz, fid) : -1;
    if (h <= 0 || h >= MAX_CLIENTS || !clients[h].used) return NULL;
    return &clients[h];
}

static long long played(Client *c) {
    return c->played_ms + (c->playing ? now_ms() - c->start_ms : 0);
}

/* Number of queued video frames, after dropping those a live source would have dropped. */
static long long queued(Client *c) {
    long long produced = played(c) / FRAME_MS;
    if (produced - c->consumed > MAX_QUEUED) c->consumed = produced - MAX_QUEUED;
    return produced - c->consumed;
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeSetup(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeCreate(JNIEnv *env, jobject thiz, jstring url) {
    int i;
    for (i = 1; i < MAX_CLIENTS; i++) {
        if (!clients[i].used) {
            memset(&clients[i], 0, sizeof(Client));
            clients[i].used = 1;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeDestroy(JNIEnv *env, jobject thiz) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    c->used = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativePlay(JNIEnv *env, jobject thiz) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    if (!c->playing) {
        c->playing = 1;
        c->start_ms = now_ms();
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativePause(JNIEnv *env, jobject thiz) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    c->played_ms = played(c);
    c->playing = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeStop(JNIEnv *env, jobject thiz) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    c->playing = 0;
    c->played_ms = 0;
    c->consumed = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeSeekTo(JNIEnv *env, jobject thiz, jlong pos) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    c->played_ms = pos;
    c->consumed = pos / FRAME_MS;
    if (c->playing) c->start_ms = now_ms();
    return 0;
}

/* A live stream has no length. */
JNIEXPORT jlong JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetDuration(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetFrame(JNIEnv *env, jobject thiz, jint type) {
    Client *c = get(env, thiz);
    if (c == NULL) return -1;
    return c->playing || type == 0 ? 0 : -2;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetFrameType(JNIEnv *env, jobject thiz, jint type) {
    return type == 1 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetFrameSize(JNIEnv *env, jobject thiz, jint type) {
    Client *c = get(env, thiz);
    if (c == NULL || type != 1) return 0;
    return (jint) queued(c);
}

JNIEXPORT jobject JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetBuffer(JNIEnv *env, jobject thiz, jint type) {
    Client *c = get(env, thiz);
    long long n = (c != NULL && type == 1) ? queued(c) : 0;
    return (*env)->NewDirectByteBuffer(env, frame_bytes, n > 0 ? (jlong) sizeof(frame_bytes) : 0);
}

JNIEXPORT jlong JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeGetTimeStamp(JNIEnv *env, jobject thiz, jint type) {
    Client *c = get(env, thiz);
    if (c == NULL || type != 1) return 0;
    queued(c);
    return c->consumed * FRAME_MS;
}

JNIEXPORT jboolean JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeAdvance(JNIEnv *env, jobject thiz, jint type) {
    Client *c = get(env, thiz);
    if (c == NULL || type != 1 || queued(c) == 0) return JNI_FALSE;
    c->consumed++;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeStartRecord(JNIEnv *env, jobject thiz,
        jstring fileName, jboolean recordAudio) {
    Client *c = get(env, thiz);
    const char *path;
    FILE *f;
    if (c == NULL || fileName == NULL) return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, fileName, NULL);
    f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (f == NULL) return JNI_FALSE;
    fclose(f);
    c->record_start_ms = now_ms();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeStopRecord(JNIEnv *env, jobject thiz) {
    return get(env, thiz) == NULL ? -3 : 0;
}

/* Recorded time in 90 kHz units. */
JNIEXPORT jlong JNICALL Java_com_jaltatia_media_MediaClientJNI_nativeRecordWriteToFile(JNIEnv *env, jobject thiz) {
    Client *c = get(env, thiz);
    if (c == NULL) return 0;
    return (now_ms() - c->record_start_ms) * 90;
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_MediaClientJNI_resetUrl(JNIEnv *env, jobject thiz, jstring url) {
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_MediaClientJNI_setStream(JNIEnv *env, jobject thiz,
        jboolean useTcp, jboolean startupLowDelay) {
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_MediaClientJNI_setHttpParams(JNIEnv *env, jobject thiz,
        jobjectArray params) {
}

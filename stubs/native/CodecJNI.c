/*
 * Stand-in for the vendor's video codec library (libCodecJNI.so) behind
 * com.jaltatia.media.CodecJNI. It decodes nothing: every encoded frame handed to input() counts as
 * one decoded frame, and each output call gives a blank picture (black, opaque) of the frame size
 * (the scale the caller set, else 320x240), with the timestamp its input carried. The first output
 * after the codec (re)starts reports a format change, as a real decoder does, so callers take the
 * frame size from getFormat(). Return codes are CodecJNI's CODEC_EC_* values.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define EC_OK 0
#define EC_FORMAT (-2)
#define EC_FULL (-4)
#define EC_EMPTY (-5)
#define EC_FAIL (-3)

#define QUEUE 16
#define MAX_CODECS 256
#define DEFAULT_WIDTH 320
#define DEFAULT_HEIGHT 240

typedef struct {
    int used;
    int width, height;
    int format_reported;
    long long stamps[QUEUE];
    int head, count;
    long long last_stamp;
} Codec;

static Codec codecs[MAX_CODECS];

static Codec *get(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mJniPointer", "I");
    jint h = fid ? (*env)->GetIntField(env, thiz, fid) : -1;
    if (h <= 0 || h >= MAX_CODECS || !codecs[h].used) return NULL;
    return &codecs[h];
}

static int frame_width(Codec *c) { return c->width > 0 ? c->width : DEFAULT_WIDTH; }
static int frame_height(Codec *c) { return c->height > 0 ? c->height : DEFAULT_HEIGHT; }

/* Takes the oldest queued frame: EC_OK, or EC_FORMAT once first, or EC_EMPTY. */
static int take_frame(Codec *c) {
    if (c->count == 0) return EC_EMPTY;
    if (!c->format_reported) {
        c->format_reported = 1;
        return EC_FORMAT;
    }
    c->last_stamp = c->stamps[c->head];
    c->head = (c->head + 1) % QUEUE;
    c->count--;
    return EC_OK;
}

static void fill(JNIEnv *env, jobject buffer, unsigned char value, jlong size) {
    unsigned char *p;
    jlong cap;
    if (buffer == NULL) return;
    p = (*env)->GetDirectBufferAddress(env, buffer);
    cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (p == NULL || cap <= 0) return;
    memset(p, value, (size_t) (size < cap ? size : cap));
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_CodecJNI_nativeSetup(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_CodecJNI_nativeConstructor(JNIEnv *env, jobject thiz) {
    int i;
    for (i = 1; i < MAX_CODECS; i++) {
        if (!codecs[i].used) {
            memset(&codecs[i], 0, sizeof(Codec));
            codecs[i].used = 1;
            return i;
        }
    }
    return EC_FAIL;
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_CodecJNI_nativeFinalize(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    if (c) c->used = 0;
}

JNIEXPORT jboolean JNICALL Java_com_jaltatia_media_CodecJNI_nativeConfigure(JNIEnv *env, jobject thiz,
        jobjectArray names, jobjectArray values) {
    return get(env, thiz) != NULL;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_CodecJNI_nativeInput(JNIEnv *env, jobject thiz,
        jobject buffer, jint pos, jint size, jlong exParam) {
    Codec *c = get(env, thiz);
    if (c == NULL) return EC_FAIL;
    if (size <= 0) return EC_EMPTY;
    if (c->count == QUEUE) return EC_FULL;
    c->stamps[(c->head + c->count) % QUEUE] = exParam;
    c->count++;
    return EC_OK;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_media_CodecJNI_release(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    if (c == NULL) return EC_FAIL;
    c->head = c->count = 0;
    c->format_reported = 0;
    return EC_OK;
}

JNIEXPORT jobject JNICALL Java_com_jaltatia_media_CodecJNI_getFormat(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    jclass cls = (*env)->FindClass(env, "android/media/MediaFormat");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID setInteger = (*env)->GetMethodID(env, cls, "setInteger", "(Ljava/lang/String;I)V");
    jmethodID setString = (*env)->GetMethodID(env, cls, "setString", "(Ljava/lang/String;Ljava/lang/String;)V");
    jobject format = (*env)->NewObject(env, cls, ctor);
    int w = c ? frame_width(c) : DEFAULT_WIDTH, h = c ? frame_height(c) : DEFAULT_HEIGHT;
    (*env)->CallVoidMethod(env, format, setString, (*env)->NewStringUTF(env, "mime"),
            (*env)->NewStringUTF(env, "video/avc"));
    (*env)->CallVoidMethod(env, format, setInteger, (*env)->NewStringUTF(env, "width"), w);
    (*env)->CallVoidMethod(env, format, setInteger, (*env)->NewStringUTF(env, "height"), h);
    (*env)->CallVoidMethod(env, format, setInteger, (*env)->NewStringUTF(env, "scale-width"), w);
    (*env)->CallVoidMethod(env, format, setInteger, (*env)->NewStringUTF(env, "scale-height"), h);
    return format;
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_CodecJNI_setScale(JNIEnv *env, jobject thiz,
        jint width, jint height) {
    Codec *c = get(env, thiz);
    if (c == NULL) return;
    c->width = width;
    c->height = height;
}

/* I420: Y plane black (16), U and V planes neutral (128). */
JNIEXPORT jint JNICALL Java_com_jaltatia_media_CodecJNI_output(JNIEnv *env, jobject thiz,
        jobject y, jobject u, jobject v) {
    Codec *c = get(env, thiz);
    int ret;
    jlong pixels;
    if (c == NULL) return EC_FAIL;
    ret = take_frame(c);
    if (ret == EC_OK) {
        pixels = (jlong) frame_width(c) * frame_height(c);
        fill(env, y, 16, pixels);
        fill(env, u, 128, pixels / 4);
        fill(env, v, 128, pixels / 4);
    }
    return ret;
}

/* RGBA bytes (as Bitmap.copyPixelsFromBuffer reads ARGB_8888): black, opaque. */
JNIEXPORT jint JNICALL Java_com_jaltatia_media_CodecJNI_outputARGB(JNIEnv *env, jobject thiz, jobject rgb) {
    Codec *c = get(env, thiz);
    int ret;
    unsigned char *p;
    jlong cap, size, i;
    if (c == NULL) return EC_FAIL;
    ret = take_frame(c);
    if (ret == EC_OK && rgb != NULL) {
        p = (*env)->GetDirectBufferAddress(env, rgb);
        cap = (*env)->GetDirectBufferCapacity(env, rgb);
        size = (jlong) frame_width(c) * frame_height(c) * 4;
        if (size > cap) size = cap;
        for (i = 0; p != NULL && i + 3 < size; i += 4) {
            p[i] = 0; p[i + 1] = 0; p[i + 2] = 0; p[i + 3] = 255;
        }
    }
    return ret;
}

JNIEXPORT jboolean JNICALL Java_com_jaltatia_media_CodecJNI_isOutputFull(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    return c != NULL && c->count == QUEUE;
}

JNIEXPORT jlong JNICALL Java_com_jaltatia_media_CodecJNI_getTimeStamp(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    return c ? c->last_stamp : 0;
}

JNIEXPORT void JNICALL Java_com_jaltatia_media_CodecJNI_flush(JNIEnv *env, jobject thiz) {
    Codec *c = get(env, thiz);
    if (c) c->head = c->count = 0;
}

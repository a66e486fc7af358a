/*
 * Stand-in for the native Play-Fi audio engine (libHeadFiAndroidPlayer.so), which receives the
 * speaker's audio stream and can't be had here. Its play loop plays the app's part of a real
 * session: it asks the app for an audio track, then every 20 ms puts a quiet tone in the shared
 * buffer and has the app write it (or silence while muted), and about once a second reports the
 * buffer level that the Java system property "headfi.bufferLevel" gives, in milliseconds.
 */
#include <stdlib.h>
#include <stdint.h>
#include <time.h>

#include "com_solrovia_headfi_Player.h"

#define SAMPLE_RATE 48000
#define BUFFER_KIB 16
/* 20 ms of 16-bit stereo */
#define CHUNK_FRAMES (SAMPLE_RATE / 50)
#define CHUNK_BYTES (CHUNK_FRAMES * 4)
/* a triangle wave of about 440 Hz, quiet */
#define TONE_PERIOD 109
#define TONE_PEAK 1000

static int16_t *buffer;
static jlong bufferBytes;
static volatile int muted;
static volatile int stopped;
static volatile jint userSetDelay;

JNIEXPORT jboolean JNICALL Java_com_solrovia_headfi_Player_createPlayerWithBuffer(JNIEnv *env, jobject player,
        jobject byteBuffer) {
    buffer = (*env)->GetDirectBufferAddress(env, byteBuffer);
    bufferBytes = (*env)->GetDirectBufferCapacity(env, byteBuffer);
    return buffer != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solrovia_headfi_Player_setUserSetDelay(JNIEnv *env, jobject player, jint delay) {
    userSetDelay = delay;
}

JNIEXPORT void JNICALL Java_com_solrovia_headfi_Player_setMute(JNIEnv *env, jobject player, jboolean mute) {
    muted = mute;
}

JNIEXPORT jboolean JNICALL Java_com_solrovia_headfi_Player_isMute(JNIEnv *env, jobject player) {
    return muted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solrovia_headfi_Player_stopPlayer(JNIEnv *env, jobject player) {
    stopped = 1;
}

static int interrupted(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID currentThread = (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;");
    jmethodID isInterrupted = (*env)->GetMethodID(env, thread, "isInterrupted", "()Z");
    jobject current = (*env)->CallStaticObjectMethod(env, thread, currentThread);
    return (*env)->CallBooleanMethod(env, current, isInterrupted);
}

/* The buffer level the system property gives, or 0 (none) when it holds no number. */
static int bufferLevel(JNIEnv *env, jint *level) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "headfi.bufferLevel"));
    if (value == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *end;
    *level = (jint) strtol(chars, &end, 10);
    int isNumber = end != chars && *end == '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return isNumber;
}

JNIEXPORT void JNICALL Java_com_solrovia_headfi_Player_play(JNIEnv *env, jobject player) {
    jclass playerClass = (*env)->GetObjectClass(env, player);
    jmethodID createAudioTrack = (*env)->GetMethodID(env, playerClass, "createAudioTrack", "(II)Z");
    jmethodID writePCM = (*env)->GetMethodID(env, playerClass, "writePCMtoAudioTrack", "(I)I");
    jmethodID writeSilence = (*env)->GetMethodID(env, playerClass, "writeSilence", "(I)I");
    jmethodID reportBufferLevel = (*env)->GetMethodID(env, playerClass, "reportBufferLevel", "(IZ)V");
    jfieldID running = (*env)->GetFieldID(env, playerClass, "mPlayerRunning", "Z");
    jboolean first = JNI_TRUE;
    long sample = 0;

    stopped = 0;
    (*env)->CallBooleanMethod(env, player, createAudioTrack, SAMPLE_RATE, BUFFER_KIB);
    for (int tick = 1; !(*env)->ExceptionCheck(env) && (*env)->GetBooleanField(env, player, running)
            && !stopped && !interrupted(env); tick++) {
        (*env)->PushLocalFrame(env, 16);
        if (muted) {
            (*env)->CallIntMethod(env, player, writeSilence, CHUNK_BYTES);
        } else if (buffer != NULL && bufferBytes >= CHUNK_BYTES) {
            for (int frame = 0; frame < CHUNK_FRAMES; frame++, sample++) {
                int phase = sample % TONE_PERIOD;
                int triangle = phase < TONE_PERIOD / 2 ? phase : TONE_PERIOD - phase;
                int16_t value = (int16_t) (triangle * 4 * TONE_PEAK / TONE_PERIOD - TONE_PEAK);
                buffer[2 * frame] = value;
                buffer[2 * frame + 1] = value;
            }
            (*env)->CallIntMethod(env, player, writePCM, CHUNK_BYTES);
        }
        jint level;
        if (tick % 50 == 0 && !(*env)->ExceptionCheck(env) && bufferLevel(env, &level)) {
            (*env)->CallVoidMethod(env, player, reportBufferLevel, level, first);
            first = JNI_FALSE;
        }
        (*env)->PopLocalFrame(env, NULL);
        nanosleep(&(struct timespec){0, 20 * 1000 * 1000}, NULL);
    }
}

/*
 * Stand-in for the native Play-Fi proxy (libproxy.so), the network side of the speakers, which
 * can't be had here. Instead of finding speakers on the Wi-Fi it reads them from a speakers file:
 * its path is the Java system property "headfi.speakers", read again on every pass. One speaker a
 * line, key=value fields separated by ';', the keys being DeviceInfo's field names plus "sources"
 * (the speaker's input sources, comma-separated); unnamed fields keep DeviceInfo's defaults.
 * Pairing, input-source changes and unpairing change this stand-in's own state, which it lays over
 * the file and reports back to the app through Proxy's callbacks. Like a speaker network, which
 * announces its speakers again and again, it reports the list at once when it changes and again
 * about once a second when it does not.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <time.h>

#include "com_solrovia_headfi_Proxy.h"

#define MAX_SPEAKERS 64
#define MAX_FIELDS 20
#define VALUE_SIZE 128
#define MAX_EVENTS 16

/* Proxy.PAIRED and Proxy.UNPAIRED */
#define PAIRED 0
#define UNPAIRED 1

typedef struct {
    int count;
    char keys[MAX_FIELDS][32];
    char values[MAX_FIELDS][VALUE_SIZE];
} Speaker;

typedef struct {
    int count;
    Speaker speakers[MAX_SPEAKERS];
} SpeakerList;

typedef struct {
    int state;
    char hostAddress[VALUE_SIZE];
} PairingEvent;

/* DeviceInfo's fields and their JNI types: J long, I int, S String */
static const struct {
    const char *name;
    char type;
} FIELDS[] = {
    {"deviceID", 'J'}, {"deviceName", 'S'}, {"redist", 'J'}, {"stereoPair", 'I'},
    {"currentInputSource", 'S'}, {"multiChannelName", 'S'}, {"headphoneCount", 'I'},
    {"connectedDevices", 'I'}, {"updateState", 'I'}, {"paired", 'I'}, {"IPAddress", 'S'},
    {"capVersion", 'S'}, {"partnerID", 'S'}, {"productID", 'S'}, {"nonHeadphoneDeviceID", 'J'},
};

/* The state the app's requests leave, guarded by lock: the proxy thread and the UI both reach it. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long long pairedID;
static char pairedSource[VALUE_SIZE];
static long long droppedIDs[MAX_SPEAKERS];
static int droppedCount;
static PairingEvent events[MAX_EVENTS];
static int eventCount;
static int clearRequested;
/* What the last deviceListUpdate reported, or "" when forgotten */
static char lastReported[MAX_SPEAKERS * MAX_FIELDS * 64];

static const char *field(const Speaker *speaker, const char *key) {
    for (int i = 0; i < speaker->count; i++) {
        if (strcmp(speaker->keys[i], key) == 0) {
            return speaker->values[i];
        }
    }
    return NULL;
}

static void setField(Speaker *speaker, const char *key, const char *value) {
    int i = 0;
    while (i < speaker->count && strcmp(speaker->keys[i], key) != 0) {
        i++;
    }
    if (i == MAX_FIELDS) {
        return;
    }
    if (i == speaker->count) {
        speaker->count++;
        snprintf(speaker->keys[i], sizeof speaker->keys[i], "%s", key);
    }
    snprintf(speaker->values[i], VALUE_SIZE, "%s", value);
}

static long long number(const Speaker *speaker, const char *key) {
    const char *value = field(speaker, key);
    return value == NULL ? 0 : strtoll(value, NULL, 0);
}

static void parseLine(char *line, Speaker *speaker) {
    char *saved = NULL;
    speaker->count = 0;
    for (char *pair = strtok_r(line, ";\r\n", &saved); pair != NULL; pair = strtok_r(NULL, ";\r\n", &saved)) {
        char *equals = strchr(pair, '=');
        if (equals != NULL) {
            *equals = '\0';
            setField(speaker, pair, equals + 1);
        }
    }
}

/* Reads the speakers file named by the system property; no property or no file means none. */
static void readSpeakers(JNIEnv *env, SpeakerList *list) {
    list->count = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "headfi.speakers");
    jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty, name);
    if (path == NULL) {
        return;
    }
    const char *pathChars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(pathChars, "r");
    (*env)->ReleaseStringUTFChars(env, path, pathChars);
    if (file == NULL) {
        return;
    }
    char line[4096];
    while (list->count < MAX_SPEAKERS && fgets(line, sizeof line, file) != NULL) {
        parseLine(line, &list->speakers[list->count]);
        if (list->speakers[list->count].count > 0) {
            list->count++;
        }
    }
    fclose(file);
}

static Speaker *findSpeaker(SpeakerList *list, long long id) {
    for (int i = 0; i < list->count; i++) {
        if (number(&list->speakers[i], "deviceID") == id) {
            return &list->speakers[i];
        }
    }
    return NULL;
}

static int hasSource(const Speaker *speaker, const char *source) {
    char sources[VALUE_SIZE];
    char *saved = NULL;
    snprintf(sources, sizeof sources, "%s", field(speaker, "sources") ? field(speaker, "sources") : "");
    for (char *one = strtok_r(sources, ",", &saved); one != NULL; one = strtok_r(NULL, ",", &saved)) {
        if (strcmp(one, source) == 0) {
            return 1;
        }
    }
    return 0;
}

static void addConnectedDevices(Speaker *speaker, int change) {
    char value[32];
    long long connected = number(speaker, "connectedDevices") + change;
    snprintf(value, sizeof value, "%lld", connected < 0 ? 0 : connected);
    setField(speaker, "connectedDevices", value);
}

/* Lays this stand-in's state over the file: the paired speaker and the devices dropped. */
static void applyState(SpeakerList *list) {
    for (int i = 0; i < list->count; i++) {
        Speaker *speaker = &list->speakers[i];
        long long id = number(speaker, "deviceID");
        if (pairedID != 0 && id == pairedID) {
            setField(speaker, "paired", "1");
            setField(speaker, "currentInputSource", pairedSource);
            addConnectedDevices(speaker, 1);
        }
        for (int d = 0; d < droppedCount; d++) {
            if (droppedIDs[d] == id) {
                addConnectedDevices(speaker, -1);
            }
        }
    }
}

static void queueEvent(int state, const char *hostAddress) {
    if (eventCount < MAX_EVENTS) {
        events[eventCount].state = state;
        snprintf(events[eventCount].hostAddress, VALUE_SIZE, "%s", hostAddress ? hostAddress : "");
        eventCount++;
    }
}

static void describe(const SpeakerList *list, char *out, size_t size) {
    size_t used = 0;
    out[0] = '\0';
    for (int i = 0; i < list->count && used < size; i++) {
        for (int f = 0; f < list->speakers[i].count && used < size; f++) {
            used += snprintf(out + used, size - used, "%s=%s;", list->speakers[i].keys[f],
                    list->speakers[i].values[f]);
        }
        if (used < size) {
            used += snprintf(out + used, size - used, "\n");
        }
    }
}

static jobjectArray toDeviceInfos(JNIEnv *env, const SpeakerList *list) {
    jclass deviceInfo = (*env)->FindClass(env, "com/solrovia/headfi/DeviceInfo");
    jmethodID constructor = (*env)->GetMethodID(env, deviceInfo, "<init>", "()V");
    jobjectArray array = (*env)->NewObjectArray(env, list->count, deviceInfo, NULL);
    for (int i = 0; i < list->count; i++) {
        const Speaker *speaker = &list->speakers[i];
        jobject info = (*env)->NewObject(env, deviceInfo, constructor);
        for (size_t f = 0; f < sizeof FIELDS / sizeof FIELDS[0]; f++) {
            const char *value = field(speaker, FIELDS[f].name);
            if (value == NULL) {
                continue;
            }
            if (FIELDS[f].type == 'S') {
                jfieldID id = (*env)->GetFieldID(env, deviceInfo, FIELDS[f].name, "Ljava/lang/String;");
                jstring text = (*env)->NewStringUTF(env, value);
                (*env)->SetObjectField(env, info, id, text);
                (*env)->DeleteLocalRef(env, text);
            } else if (FIELDS[f].type == 'J') {
                jfieldID id = (*env)->GetFieldID(env, deviceInfo, FIELDS[f].name, "J");
                (*env)->SetLongField(env, info, id, strtoll(value, NULL, 0));
            } else {
                jfieldID id = (*env)->GetFieldID(env, deviceInfo, FIELDS[f].name, "I");
                (*env)->SetIntField(env, info, id, (jint) strtol(value, NULL, 0));
            }
        }
        (*env)->SetObjectArrayElement(env, array, i, info);
        (*env)->DeleteLocalRef(env, info);
    }
    return array;
}

static double seconds(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec + now.tv_nsec / 1e9;
}

static int interrupted(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID currentThread = (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;");
    jmethodID isInterrupted = (*env)->GetMethodID(env, thread, "isInterrupted", "()Z");
    jobject current = (*env)->CallStaticObjectMethod(env, thread, currentThread);
    return (*env)->CallBooleanMethod(env, current, isInterrupted);
}

/* Runs on the calling thread until it is interrupted, reading the file about every 200 ms. */
JNIEXPORT jint JNICALL Java_com_solrovia_headfi_Proxy_startProxy(JNIEnv *env, jobject proxy, jobject buffer,
        jstring deviceName, jstring deviceId, jstring interfaceName, jint additionalDelay, jstring ssid,
        jstring key, jstring securityType) {
    jclass proxyClass = (*env)->GetObjectClass(env, proxy);
    jmethodID deviceListUpdate = (*env)->GetMethodID(env, proxyClass, "deviceListUpdate",
            "(I[Lcom/solrovia/headfi/DeviceInfo;)V");
    jmethodID pairingStatusUpdate = (*env)->GetMethodID(env, proxyClass, "pairingStatusUpdate",
            "(ILjava/lang/String;Ljava/lang/String;)V");
    /* on the heap, as two sessions may run at once */
    SpeakerList *list = malloc(sizeof *list);
    char *description = malloc(sizeof lastReported);
    int updateId = 0;
    double reportedAt = 0;

    /* a new session: nothing paired, dropped, pending or reported yet */
    pthread_mutex_lock(&lock);
    pairedID = 0;
    droppedCount = 0;
    eventCount = 0;
    clearRequested = 0;
    lastReported[0] = '\0';
    pthread_mutex_unlock(&lock);

    while (!interrupted(env)) {
        /* one frame of local references a pass, as this call may run for hours */
        (*env)->PushLocalFrame(env, 64);
        readSpeakers(env, list);
        PairingEvent pending[MAX_EVENTS];
        int pendingCount;
        int report;

        pthread_mutex_lock(&lock);
        if (clearRequested) {
            list->count = 0;
        }
        applyState(list);
        describe(list, description, sizeof lastReported);
        report = clearRequested || strcmp(description, lastReported) != 0 || seconds() - reportedAt >= 1;
        snprintf(lastReported, sizeof lastReported, "%s", clearRequested ? "" : description);
        clearRequested = 0;
        pendingCount = eventCount;
        memcpy(pending, events, sizeof events);
        eventCount = 0;
        pthread_mutex_unlock(&lock);

        if (report) {
            reportedAt = seconds();
            jobjectArray devices = toDeviceInfos(env, list);
            (*env)->CallVoidMethod(env, proxy, deviceListUpdate, updateId++, devices);
            (*env)->DeleteLocalRef(env, devices);
        }
        for (int i = 0; i < pendingCount && !(*env)->ExceptionCheck(env); i++) {
            jstring host = pending[i].state == PAIRED ? (*env)->NewStringUTF(env, pending[i].hostAddress) : NULL;
            jstring source = (*env)->NewStringUTF(env, "");
            (*env)->CallVoidMethod(env, proxy, pairingStatusUpdate, pending[i].state, host, source);
        }
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
        for (int step = 0; step < 10 && !interrupted(env); step++) {
            nanosleep(&(struct timespec){0, 20 * 1000 * 1000}, NULL);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    free(list);
    free(description);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_solrovia_headfi_Proxy_requestInputSources(JNIEnv *env, jobject proxy,
        jlong deviceId) {
    static SpeakerList list;
    readSpeakers(env, &list);
    Speaker *speaker = findSpeaker(&list, deviceId);
    if (speaker == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, field(speaker, "sources") ? field(speaker, "sources") : "");
}

JNIEXPORT jint JNICALL Java_com_solrovia_headfi_Proxy_requestPairing(JNIEnv *env, jobject proxy, jlong deviceId,
        jstring source, jboolean keepUnpaired) {
    static SpeakerList list;
    readSpeakers(env, &list);
    pthread_mutex_lock(&lock);
    applyState(&list);
    Speaker *speaker = findSpeaker(&list, deviceId);
    int result = 0;
    if (speaker == NULL) {
        result = -1;
    } else if (number(speaker, "connectedDevices") >= 3) {
        result = -4;
    } else {
        const char *sourceChars = (*env)->GetStringUTFChars(env, source, NULL);
        snprintf(pairedSource, sizeof pairedSource, "%s", sourceChars);
        (*env)->ReleaseStringUTFChars(env, source, sourceChars);
        pairedID = deviceId;
        queueEvent(PAIRED, field(speaker, "IPAddress"));
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_solrovia_headfi_Proxy_requestInputSourceChange(JNIEnv *env, jobject proxy,
        jlong deviceId, jstring source) {
    static SpeakerList list;
    readSpeakers(env, &list);
    const char *sourceChars = (*env)->GetStringUTFChars(env, source, NULL);
    pthread_mutex_lock(&lock);
    Speaker *speaker = findSpeaker(&list, deviceId);
    int result = -1;
    if (pairedID != 0 && deviceId == pairedID && speaker != NULL && hasSource(speaker, sourceChars)) {
        snprintf(pairedSource, sizeof pairedSource, "%s", sourceChars);
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, source, sourceChars);
    return result;
}

static void unpairLocked(void) {
    pairedID = 0;
    queueEvent(UNPAIRED, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_solrovia_headfi_Proxy_requestUnpairing(JNIEnv *env, jobject proxy,
        jlong deviceId, jboolean keepUnpaired, jint holdOffTime) {
    pthread_mutex_lock(&lock);
    int paired = pairedID != 0 && deviceId == pairedID;
    if (paired) {
        unpairLocked();
    }
    pthread_mutex_unlock(&lock);
    return paired ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_solrovia_headfi_Proxy_unpair(JNIEnv *env, jobject proxy) {
    pthread_mutex_lock(&lock);
    if (pairedID != 0) {
        unpairLocked();
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The app passes the speaker's id first; that speaker drops one of its connected devices. */
JNIEXPORT jboolean JNICALL Java_com_solrovia_headfi_Proxy_requestUnpairingPlayFiDevice(JNIEnv *env,
        jobject proxy, jlong speakerId, jlong deviceId, jboolean keepUnpaired, jint holdOffTime) {
    pthread_mutex_lock(&lock);
    if (droppedCount < MAX_SPEAKERS) {
        droppedIDs[droppedCount++] = speakerId;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_solrovia_headfi_Proxy_clearAllDevices(JNIEnv *env, jobject proxy) {
    pthread_mutex_lock(&lock);
    clearRequested = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_solrovia_headfi_Proxy_negotiateCancel(JNIEnv *env, jobject proxy,
        jstring ipAddress, jstring deviceName, jstring modelName, jstring modelNumber, jstring macAddress,
        jstring serialNumber, jboolean checkMac, jint macBytesToCheck) {
    return JNI_TRUE;
}

/*
 * STAND-IN for the SDK's native core, libgarmevel-sdk-android.so.
 *
 * The real library is the SDK maker's tone modem: it drives the speaker and the microphone,
 * encodes and decodes tones and checks the SDK token. It can't be had here, so this file is a
 * plain stand-in that implements, through JNI, only the native methods that the Java code calls.
 *
 * - The token check is a licence server that always refuses: nothing gets past nativeCreate.
 * - One engine per process holds the registered transmitters (each with its queued beacon, if
 *   any) and receivers as global references.
 * - Its "speaker" plays a tone at once, on the caller's thread, into a noiseless room: every
 *   registered receiver of the tone's profile hears it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_OBJECTS 64

typedef struct {
    jobject transmitter;
    jobject beacon; /* the queued beacon Tone, or NULL */
} TxSlot;

static TxSlot g_transmitters[MAX_OBJECTS];
static int g_numTransmitters = 0;
static jobject g_receivers[MAX_OBJECTS];
static int g_numReceivers = 0;
static int g_mode = 0;

/* ---- helpers ---- */

static void throwNew(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static int maxPayloadBytes(JNIEnv *env, jstring profile) {
    if (profile == NULL) {
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, profile, NULL);
    int max = 0;
    if (strcmp(name, "standard2") == 0) {
        max = 255;
    } else if (strcmp(name, "pkab2") == 0) {
        max = 8;
    } else if (strcmp(name, "compression") == 0) {
        max = 32;
    }
    (*env)->ReleaseStringUTFChars(env, profile, name);
    return max;
}

static void throwIfProfileInvalid(JNIEnv *env, jstring profile) {
    if (maxPayloadBytes(env, profile) == 0) {
        char message[256] = "Provided profile is invalid.";
        if (profile != NULL) {
            const char *name = (*env)->GetStringUTFChars(env, profile, NULL);
            snprintf(message, sizeof message, "Provided profile (%s) is invalid.", name);
            (*env)->ReleaseStringUTFChars(env, profile, name);
        }
        throwNew(env, "com/garmevel/common/exceptions/InvalidProfileException", message);
    }
}

static jobject getObjectField(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static int findTransmitter(JNIEnv *env, jobject transmitter) {
    for (int i = 0; i < g_numTransmitters; i++) {
        if ((*env)->IsSameObject(env, g_transmitters[i].transmitter, transmitter)) {
            return i;
        }
    }
    return -1;
}

static int findReceiver(JNIEnv *env, jobject receiver) {
    for (int i = 0; i < g_numReceivers; i++) {
        if ((*env)->IsSameObject(env, g_receivers[i], receiver)) {
            return i;
        }
    }
    return -1;
}

static void removeTransmitterAt(JNIEnv *env, int index) {
    (*env)->DeleteGlobalRef(env, g_transmitters[index].transmitter);
    if (g_transmitters[index].beacon != NULL) {
        (*env)->DeleteGlobalRef(env, g_transmitters[index].beacon);
    }
    g_transmitters[index] = g_transmitters[--g_numTransmitters];
}

static void removeReceiverAt(JNIEnv *env, int index) {
    (*env)->DeleteGlobalRef(env, g_receivers[index]);
    g_receivers[index] = g_receivers[--g_numReceivers];
}

static void unregisterAll(JNIEnv *env) {
    while (g_numTransmitters > 0) {
        removeTransmitterAt(env, g_numTransmitters - 1);
    }
    while (g_numReceivers > 0) {
        removeReceiverAt(env, g_numReceivers - 1);
    }
}

/* The slot of a registered transmitter, or -1 with TransmitterNotRegisteredException pending. */
static int registeredSlot(JNIEnv *env, jobject transmitter) {
    int index = findTransmitter(env, transmitter);
    if (index < 0) {
        throwNew(env, "com/garmevel/radius/exceptions/TransmitterNotRegisteredException",
                 "This transmitter is not registered with Radius.");
    }
    return index;
}

/* True when the tone's payload fits its profile; else InvalidTonePayloadException is pending. */
static int checkPayload(JNIEnv *env, jobject tone) {
    jbyteArray data = (jbyteArray) getObjectField(env, tone, "mPayload", "[B");
    jstring profile = (jstring) getObjectField(env, tone, "mProfile", "Ljava/lang/String;");
    int length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    int max = maxPayloadBytes(env, profile);
    if (length == 0 || length > max) {
        char message[128];
        snprintf(message, sizeof message, "Tone payload of %d bytes is invalid: 1 to %d bytes allowed.",
                 length, max);
        throwNew(env, "com/garmevel/common/exceptions/InvalidTonePayloadException", message);
        return 0;
    }
    return 1;
}

static int sameProfile(JNIEnv *env, jstring a, jstring b) {
    if (a == NULL || b == NULL) {
        return 0;
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID equals = (*env)->GetMethodID(env, stringClass, "equals", "(Ljava/lang/Object;)Z");
    return (*env)->CallBooleanMethod(env, a, equals, b);
}

/* Plays one tone: every receiver of its profile hears it, then the transmitter completes it. */
static int play(JNIEnv *env, jobject transmitter, jobject tone) {
    jbyteArray data = (jbyteArray) getObjectField(env, tone, "mPayload", "[B");
    jstring profile = (jstring) getObjectField(env, tone, "mProfile", "Ljava/lang/String;");
    int length = (*env)->GetArrayLength(env, data);
    jclass toneClass = (*env)->FindClass(env, "com/garmevel/radius/Tone");
    jmethodID toneInit = (*env)->GetMethodID(env, toneClass, "<init>", "([BDDDLjava/lang/String;)V");

    /* Callbacks may register or unregister, so the listeners are taken first. */
    jobject listeners[MAX_OBJECTS];
    int numListeners = 0;
    for (int i = 0; i < g_numReceivers; i++) {
        jstring receiverProfile = (jstring) getObjectField(env, g_receivers[i], "mProfile", "Ljava/lang/String;");
        if (sameProfile(env, receiverProfile, profile)) {
            listeners[numListeners++] = (*env)->NewLocalRef(env, g_receivers[i]);
        }
    }
    jbyte bytes[256]; /* no profile carries more than 255 bytes */
    (*env)->GetByteArrayRegion(env, data, 0, length, bytes);
    for (int i = 0; i < numListeners; i++) {
        jbyteArray copy = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, copy, 0, length, bytes);
        jobject heard = (*env)->NewObject(env, toneClass, toneInit, copy, 40.0, -30.0, -30.0, profile);
        jobject callback = getObjectField(env, listeners[i], "mCallback",
                                          "Lcom/garmevel/radius/Receiver$ReceiverCallback;");
        jclass callbackClass = (*env)->GetObjectClass(env, callback);
        jmethodID onToneReceived = (*env)->GetMethodID(env, callbackClass, "onToneReceived",
                                                       "(Lcom/garmevel/radius/Receiver;Lcom/garmevel/radius/Tone;)V");
        (*env)->CallVoidMethod(env, callback, onToneReceived, listeners[i], heard);
        if ((*env)->ExceptionCheck(env)) {
            return 0;
        }
    }

    jobject callback = getObjectField(env, transmitter, "mCallback",
                                      "Lcom/garmevel/radius/Transmitter$TransmitterCallback;");
    jclass callbackClass = (*env)->GetObjectClass(env, callback);
    jmethodID onTransmitComplete = (*env)->GetMethodID(env, callbackClass, "onTransmitComplete",
                                                       "(Lcom/garmevel/radius/Transmitter;Lcom/garmevel/radius/Tone;)V");
    (*env)->CallVoidMethod(env, callback, onTransmitComplete, transmitter, tone);
    return !(*env)->ExceptionCheck(env);
}

static void sendTransmitterEmpty(JNIEnv *env, jobject transmitter) {
    jobject callback = getObjectField(env, transmitter, "mCallback",
                                      "Lcom/garmevel/radius/Transmitter$TransmitterCallback;");
    jclass callbackClass = (*env)->GetObjectClass(env, callback);
    jmethodID onTransmitterEmpty = (*env)->GetMethodID(env, callbackClass, "onTransmitterEmpty",
                                                       "(Lcom/garmevel/radius/Transmitter;)V");
    (*env)->CallVoidMethod(env, callback, onTransmitterEmpty, transmitter);
}

/* After a call that played something: onTransmitterEmpty when nothing is left queued. */
static void finishPlaying(JNIEnv *env, jobject transmitter) {
    int index = findTransmitter(env, transmitter);
    if (index < 0 || g_transmitters[index].beacon == NULL) {
        sendTransmitterEmpty(env, transmitter);
    }
}

/* ---- com.garmevel.radius.Radius ---- */

JNIEXPORT void JNICALL Java_com_garmevel_radius_Radius_nativeCreate(JNIEnv *env, jobject thiz, jobject common,
        jstring sdkToken, jobject audioSystem, jobject audioOutStream, jobject audioInStream) {
    if ((*env)->GetStringUTFLength(env, sdkToken) == 0) {
        throwNew(env, "com/garmevel/common/exceptions/InvalidTokenException",
                 "The SDK token is empty.");
    } else {
        throwNew(env, "com/garmevel/common/exceptions/AuthorizationDeniedException",
                 "The SDK token was refused: this stand-in of the native core has no licence server "
                 "and refuses every token.");
    }
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Radius_nativeShutdown(JNIEnv *env, jobject thiz) {
    unregisterAll(env);
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Radius_nativeRegisterTransmitter(JNIEnv *env, jobject thiz,
        jobject transmitter) {
    if (findTransmitter(env, transmitter) >= 0 || g_numTransmitters == MAX_OBJECTS) {
        return JNI_FALSE;
    }
    g_transmitters[g_numTransmitters].transmitter = (*env)->NewGlobalRef(env, transmitter);
    g_transmitters[g_numTransmitters].beacon = NULL;
    g_numTransmitters++;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Radius_nativeRegisterReceiver(JNIEnv *env, jobject thiz,
        jobject receiver) {
    jobject common = getObjectField(env, thiz, "mCommon", "Lcom/garmevel/radius/Common;");
    jclass commonClass = (*env)->GetObjectClass(env, common);
    jmethodID hasPermission = (*env)->GetMethodID(env, commonClass, "hasMicrophonePermission", "()Z");
    if (!(*env)->CallBooleanMethod(env, common, hasPermission)) {
        if (!(*env)->ExceptionCheck(env)) {
            throwNew(env, "com/garmevel/common/exceptions/InsufficientPermissionsException",
                     "A Receiver needs the RECORD_AUDIO permission.");
        }
        return JNI_FALSE;
    }
    if (findReceiver(env, receiver) >= 0 || g_numReceivers == MAX_OBJECTS) {
        return JNI_FALSE;
    }
    g_receivers[g_numReceivers++] = (*env)->NewGlobalRef(env, receiver);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Radius_nativeUnregisterTransmitter(JNIEnv *env, jobject thiz,
        jobject transmitter) {
    int index = findTransmitter(env, transmitter);
    if (index < 0) {
        return JNI_FALSE;
    }
    removeTransmitterAt(env, index);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Radius_nativeUnregisterReceiver(JNIEnv *env, jobject thiz,
        jobject receiver) {
    int index = findReceiver(env, receiver);
    if (index < 0) {
        return JNI_FALSE;
    }
    removeReceiverAt(env, index);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Radius_nativeUnregisterAll(JNIEnv *env, jobject thiz) {
    unregisterAll(env);
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Radius_nativeProfileIsValid(JNIEnv *env, jclass cls,
        jstring name) {
    return maxPayloadBytes(env, name) > 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- com.garmevel.radius.Common ---- */

JNIEXPORT jint JNICALL Java_com_garmevel_radius_Common_getMaxPayloadSizeBytes(JNIEnv *env, jclass cls,
        jstring profile) {
    return maxPayloadBytes(env, profile);
}

/* ---- com.garmevel.radius.AudioSystem ---- */

JNIEXPORT jint JNICALL Java_com_garmevel_radius_AudioSystem_nativeSetMode(JNIEnv *env, jobject thiz, jint mode,
        jboolean restart) {
    g_mode = mode;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID sendStatusBroadcast = (*env)->GetMethodID(env, cls, "sendStatusBroadcast", "(I)V");
    (*env)->CallVoidMethod(env, thiz, sendStatusBroadcast, g_mode);
    return 0;
}

/* ---- com.garmevel.radius.Receiver ---- */

JNIEXPORT void JNICALL Java_com_garmevel_radius_Receiver_nativeCreate(JNIEnv *env, jobject thiz, jstring profile) {
    throwIfProfileInvalid(env, profile);
}

/* The stand-in keeps no state for an object that is not registered, so a discarded one frees nothing. */
JNIEXPORT void JNICALL Java_com_garmevel_radius_Receiver_nativeShutdown(JNIEnv *env, jobject thiz) {
}

/* ---- com.garmevel.radius.Transmitter ---- */

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeCreate(JNIEnv *env, jobject thiz,
        jstring profile) {
    throwIfProfileInvalid(env, profile);
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeShutdown(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeTransmit(JNIEnv *env, jobject thiz, jobject tone) {
    if (registeredSlot(env, thiz) < 0 || !checkPayload(env, tone)) {
        return;
    }
    if (play(env, thiz, tone)) {
        finishPlaying(env, thiz);
    }
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeTransmitMultiple(JNIEnv *env, jobject thiz,
        jobject tones) {
    if (registeredSlot(env, thiz) < 0) {
        return;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    int count = (*env)->CallIntMethod(env, tones, size);
    for (int i = 0; i < count; i++) {
        if (!checkPayload(env, (*env)->CallObjectMethod(env, tones, get, i))) {
            return;
        }
    }
    for (int i = 0; i < count; i++) {
        if (!play(env, thiz, (*env)->CallObjectMethod(env, tones, get, i))) {
            return;
        }
    }
    if (count > 0) {
        finishPlaying(env, thiz);
    }
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeBeacon(JNIEnv *env, jobject thiz, jobject tone) {
    int index = registeredSlot(env, thiz);
    if (index < 0 || !checkPayload(env, tone)) {
        return;
    }
    if (g_transmitters[index].beacon != NULL) {
        (*env)->DeleteGlobalRef(env, g_transmitters[index].beacon);
    }
    g_transmitters[index].beacon = (*env)->NewGlobalRef(env, tone);
    if (play(env, thiz, tone)) {
        finishPlaying(env, thiz);
    }
}

JNIEXPORT void JNICALL Java_com_garmevel_radius_Transmitter_nativeClear(JNIEnv *env, jobject thiz) {
    int index = registeredSlot(env, thiz);
    if (index < 0 || g_transmitters[index].beacon == NULL) {
        return;
    }
    (*env)->DeleteGlobalRef(env, g_transmitters[index].beacon);
    g_transmitters[index].beacon = NULL;
    sendTransmitterEmpty(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_com_garmevel_radius_Transmitter_nativeIsEmpty(JNIEnv *env, jobject thiz) {
    int index = registeredSlot(env, thiz);
    return index >= 0 && g_transmitters[index].beacon == NULL ? JNI_TRUE : JNI_FALSE;
}

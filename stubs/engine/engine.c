/* Stand-in for the app's native media engine (libengine.so): the JNI side of
 * com.vallenix.truman.engine.{Live, OfflinePlay, Registry}. The Java stand-in in stubs/engine/java
 * does the work: standin.engine.Engine hands out the handle an app object keeps (field nativeLive /
 * nativeOfflinePlay), and each native method calls the method of that handle's engine. Classes are
 * looked up inside each call so that FindClass uses the class loader of the calling class (a test
 * sandbox has its own). */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define ENGINE "standin/engine/Engine"
#define LIVE "nativeLive"
#define OFFLINE "nativeOfflinePlay"

static jlong handle(JNIEnv *env, jobject thiz, const char *field)
{
    return (*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), field, "J"));
}

static jmethodID engine_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jlong create(JNIEnv *env, jboolean live)
{
    jclass cls;
    jmethodID m = engine_method(env, &cls, "create", "(Z)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, live);
}

static void dispose(JNIEnv *env, jobject thiz, const char *field)
{
    jclass cls;
    jmethodID m = engine_method(env, &cls, "dispose", "(J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, handle(env, thiz, field));
    }
}

/* The engine behind the app object thiz, or NULL once it is disposed. */
static jobject engine(JNIEnv *env, jobject thiz, const char *field)
{
    jclass cls;
    jmethodID m = engine_method(env, &cls, "get", "(J)Lstandin/engine/EngineBase;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, m, handle(env, thiz, field));
}

/* Calls the engine's method name, which returns an int or nothing (then 0); -1 without an engine. */
static jint call(JNIEnv *env, jobject thiz, const char *field, const char *name, const char *sig, ...)
{
    jint ret = -1;
    jobject e = engine(env, thiz, field);
    jmethodID m = e == NULL ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        if (sig[strlen(sig) - 1] == 'V') {
            (*env)->CallVoidMethodV(env, e, m, ap);
            ret = 0;
        } else {
            ret = (*env)->CallIntMethodV(env, e, m, ap);
        }
        va_end(ap);
    }
    return ret;
}

#define SET_CALLBACK "setCallback", "(Lcom/vallenix/truman/engine/Callback;)V"
#define TICKET_I "(Lcom/vallenix/truman/data/Ticket;)I"

/* com.vallenix.truman.engine.Live */

JNIEXPORT jlong JNICALL Java_com_vallenix_truman_engine_Live_create(JNIEnv *env, jclass c)
{
    return create(env, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Live_registerCallback(JNIEnv *env, jobject t, jobject cb)
{
    call(env, t, LIVE, SET_CALLBACK, cb);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_init(JNIEnv *env, jobject t)
{
    return engine(env, t, LIVE) != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_enterRoom(JNIEnv *env, jobject t, jobject ticket)
{
    return call(env, t, LIVE, "enterRoom", TICKET_I, ticket);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_applyMic(JNIEnv *env, jobject t)
{
    return call(env, t, LIVE, "applyMic", "()I");
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_revokeMic(JNIEnv *env, jobject t, jint seat)
{
    return call(env, t, LIVE, "revokeMic", "()I");
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Live_dispose(JNIEnv *env, jobject t)
{
    dispose(env, t, LIVE);
}

/* com.vallenix.truman.engine.OfflinePlay */

JNIEXPORT jlong JNICALL Java_com_vallenix_truman_engine_OfflinePlay_create(JNIEnv *env, jclass c)
{
    return create(env, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_init(JNIEnv *env, jobject t)
{
    return engine(env, t, OFFLINE) != NULL ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_registerCallback(JNIEnv *env, jobject t, jobject cb)
{
    call(env, t, OFFLINE, SET_CALLBACK, cb);
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_registerStorageCallback(JNIEnv *env, jobject t, jobject sc)
{
    call(env, t, OFFLINE, "setStorage", "(Lcom/vallenix/truman/engine/StorageCallback;)V", sc);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_openMedia(JNIEnv *env, jobject t, jobject ticket)
{
    return call(env, t, OFFLINE, "openMedia", TICKET_I, ticket);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_play(JNIEnv *env, jobject t)
{
    return call(env, t, OFFLINE, "setPlaying", "(Z)I", JNI_TRUE);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_pause(JNIEnv *env, jobject t)
{
    return call(env, t, OFFLINE, "setPlaying", "(Z)I", JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_seek(JNIEnv *env, jobject t, jint seconds)
{
    return call(env, t, OFFLINE, "seek", "(I)I", seconds);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_getPlayProgress(JNIEnv *env, jobject t)
{
    return call(env, t, OFFLINE, "getPlayProgress", "()I");
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_closeMedia(JNIEnv *env, jobject t)
{
    return call(env, t, OFFLINE, "closeMedia", "()I");
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_dispose(JNIEnv *env, jobject t)
{
    dispose(env, t, OFFLINE);
}

/* com.vallenix.truman.engine.Registry: the stand-in plays no sound and needs no context. */

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_registerLive(JNIEnv *env, jobject t, jobject ctx)
{
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_unRegisterLive(JNIEnv *env, jobject t)
{
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_registerOfflinePlay(JNIEnv *env, jobject t, jobject ctx)
{
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_unRegisterOfflinePlay(JNIEnv *env, jobject t)
{
}

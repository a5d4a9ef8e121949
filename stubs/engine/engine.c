/* Stand-in for the app's native media engine (libengine.so): the JNI side of
 * com.vallenix.truman.engine.{Live, OfflinePlay, Registry}. Every native method is forwarded to
 * the static methods of the Java stand-in standin.engine.Engine (stubs/engine/java), which does
 * the work. Instance methods pass the handle that create() returned (field nativeLive /
 * nativeOfflinePlay). The class is looked up inside each call so that FindClass uses the class
 * loader of the calling class (a test sandbox has its own). */
#include <jni.h>
#include <stdarg.h>

#define ENGINE "standin/engine/Engine"

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jint ret = -1;
    jmethodID m = method(env, &cls, name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        ret = (*env)->CallStaticIntMethodV(env, cls, m, ap);
        va_end(ap);
    }
    return ret;
}

static jlong call_long(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jlong ret = 0;
    jmethodID m = method(env, &cls, name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        ret = (*env)->CallStaticLongMethodV(env, cls, m, ap);
        va_end(ap);
    }
    return ret;
}

static void call_void(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = method(env, &cls, name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallStaticVoidMethodV(env, cls, m, ap);
        va_end(ap);
    }
}

static jlong handle(JNIEnv *env, jobject thiz, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, cls, field, "J");
    return f == NULL ? 0 : (*env)->GetLongField(env, thiz, f);
}

#define LIVE(t) handle(env, t, "nativeLive")
#define OFFLINE(t) handle(env, t, "nativeOfflinePlay")

/* com.vallenix.truman.engine.Live */

JNIEXPORT jlong JNICALL Java_com_vallenix_truman_engine_Live_create(JNIEnv *env, jclass c)
{
    return call_long(env, "liveCreate", "()J");
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Live_registerCallback(JNIEnv *env, jobject t, jobject cb)
{
    call_void(env, "liveRegisterCallback", "(JLjava/lang/Object;)V", LIVE(t), cb);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_init(JNIEnv *env, jobject t)
{
    return call_int(env, "liveInit", "(J)I", LIVE(t));
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_enterRoom(JNIEnv *env, jobject t, jobject ticket)
{
    return call_int(env, "liveEnterRoom", "(JLjava/lang/Object;)I", LIVE(t), ticket);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_applyMic(JNIEnv *env, jobject t)
{
    return call_int(env, "liveApplyMic", "(J)I", LIVE(t));
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_revokeMic(JNIEnv *env, jobject t, jint seat)
{
    return call_int(env, "liveRevokeMic", "(JI)I", LIVE(t), seat);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_Live_getSpeechLevel(JNIEnv *env, jobject t)
{
    return call_int(env, "liveGetSpeechLevel", "(J)I", LIVE(t));
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Live_dispose(JNIEnv *env, jobject t)
{
    call_void(env, "liveDispose", "(J)V", LIVE(t));
}

/* com.vallenix.truman.engine.OfflinePlay */

JNIEXPORT jlong JNICALL Java_com_vallenix_truman_engine_OfflinePlay_create(JNIEnv *env, jclass c)
{
    return call_long(env, "offlineCreate", "()J");
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_init(JNIEnv *env, jobject t)
{
    return call_int(env, "offlineInit", "(J)I", OFFLINE(t));
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_registerCallback(JNIEnv *env, jobject t, jobject cb)
{
    call_void(env, "offlineRegisterCallback", "(JLjava/lang/Object;)V", OFFLINE(t), cb);
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_registerStorageCallback(JNIEnv *env, jobject t, jobject sc)
{
    call_void(env, "offlineRegisterStorageCallback", "(JLjava/lang/Object;)V", OFFLINE(t), sc);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_openMedia(JNIEnv *env, jobject t, jobject ticket)
{
    return call_int(env, "offlineOpenMedia", "(JLjava/lang/Object;)I", OFFLINE(t), ticket);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_play(JNIEnv *env, jobject t)
{
    return call_int(env, "offlinePlay", "(J)I", OFFLINE(t));
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_pause(JNIEnv *env, jobject t)
{
    return call_int(env, "offlinePause", "(J)I", OFFLINE(t));
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_seek(JNIEnv *env, jobject t, jint seconds)
{
    return call_int(env, "offlineSeek", "(JI)I", OFFLINE(t), seconds);
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_getPlayProgress(JNIEnv *env, jobject t)
{
    return call_int(env, "offlineGetPlayProgress", "(J)I", OFFLINE(t));
}

JNIEXPORT jint JNICALL Java_com_vallenix_truman_engine_OfflinePlay_closeMedia(JNIEnv *env, jobject t)
{
    return call_int(env, "offlineCloseMedia", "(J)I", OFFLINE(t));
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_OfflinePlay_dispose(JNIEnv *env, jobject t)
{
    call_void(env, "offlineDispose", "(J)V", OFFLINE(t));
}

/* com.vallenix.truman.engine.Registry */

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_registerLive(JNIEnv *env, jobject t, jobject ctx)
{
    call_void(env, "registerLive", "(Ljava/lang/Object;)V", ctx);
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_unRegisterLive(JNIEnv *env, jobject t)
{
    call_void(env, "unRegisterLive", "()V");
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_registerOfflinePlay(JNIEnv *env, jobject t, jobject ctx)
{
    call_void(env, "registerOfflinePlay", "(Ljava/lang/Object;)V", ctx);
}

JNIEXPORT void JNICALL Java_com_vallenix_truman_engine_Registry_unRegisterOfflinePlay(JNIEnv *env, jobject t)
{
    call_void(env, "unRegisterOfflinePlay", "()V");
}

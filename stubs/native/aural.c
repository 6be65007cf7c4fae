/*
 * Stand-in for the app's native library (its core and web runtime), which can't be had here.
 * It implements the native methods of dev.hext.aural.Rust and dev.hext.aural.MicBridge and does
 * no work beyond printing one line per call, through the JVM's System.out, with the call's name
 * and arguments; for PCM, the byte count and the running total.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static long long pcm_total;

static void say(JNIEnv *env, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* A Java string's UTF-8 text, or "null"; release with done(). */
static const char *chars(JNIEnv *env, jstring value) {
    return value == NULL ? "null" : (*env)->GetStringUTFChars(env, value, NULL);
}

static void done(JNIEnv *env, jstring value, const char *text) {
    if (value != NULL) (*env)->ReleaseStringUTFChars(env, value, text);
}

#define LIFECYCLE(name) \
    JNIEXPORT void JNICALL Java_dev_hext_aural_Rust_##name(JNIEnv *env, jclass cls) { \
        say(env, "native: " #name); \
    }

LIFECYCLE(create)
LIFECYCLE(wryCreate)
LIFECYCLE(start)
LIFECYCLE(resume)
LIFECYCLE(pause)
LIFECYCLE(stop)

JNIEXPORT void JNICALL Java_dev_hext_aural_Rust_ipc(JNIEnv *env, jclass cls, jstring id, jstring url, jstring message) {
    const char *i = chars(env, id), *u = chars(env, url), *m = chars(env, message);
    say(env, "native: ipc %s %s %s", i, u, m);
    done(env, id, i);
    done(env, url, u);
    done(env, message, m);
}

JNIEXPORT void JNICALL Java_dev_hext_aural_Rust_onEval(JNIEnv *env, jclass cls, jstring session, jint id, jstring value) {
    const char *s = chars(env, session), *v = chars(env, value);
    say(env, "native: onEval %s %d %s", s, (int) id, v);
    done(env, session, s);
    done(env, value, v);
}

static void say_context(JNIEnv *env, const char *name, jobject context) {
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID get = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    jstring package = (jstring) (*env)->CallObjectMethod(env, context, get);
    const char *p = chars(env, package);
    say(env, "native: %s %s", name, p);
    done(env, package, p);
}

JNIEXPORT void JNICALL Java_dev_hext_aural_MicBridge_nativeInit(JNIEnv *env, jclass cls, jobject context) {
    say_context(env, "nativeInit", context);
}

JNIEXPORT void JNICALL Java_dev_hext_aural_MicBridge_nativeInitTls(JNIEnv *env, jclass cls, jobject context) {
    say_context(env, "nativeInitTls", context);
}

JNIEXPORT void JNICALL Java_dev_hext_aural_MicBridge_nativeFeedPcm(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    long long total = __atomic_add_fetch(&pcm_total, (long long) length, __ATOMIC_SEQ_CST);
    say(env, "native: nativeFeedPcm %d bytes, total %lld", (int) length, total);
}

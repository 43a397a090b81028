/*
 * utilsjni: the native methods of MainActivity. Each value is built from what the app already
 * has: its package name, label, version and signing certificate, read through a Context.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GET_SIGNATURES 64
#define BASE64_NO_WRAP 2

/* The application context kept by setInitJNI, for the functions that take none. */
static jobject app_context = NULL;

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, method, args);
    va_end(args);
    return result;
}

/* before + s + after, as a new Java string. */
static jstring join(JNIEnv *env, const char *before, jstring s, const char *after) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    size_t size = strlen(before) + strlen(chars) + strlen(after) + 1;
    char *buf = malloc(size);
    snprintf(buf, size, "%s%s%s", before, chars, after);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}

/* The PackageInfo of this app with the given flags, or NULL. */
static jobject package_info(JNIEnv *env, jobject context, jint flags) {
    jobject pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject name = call(env, context, "getPackageName", "()Ljava/lang/String;");
    jobject info = call(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", name, flags);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return info;
}

static jstring app_label(JNIEnv *env) {
    jobject pm = call(env, app_context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject ai = call(env, app_context, "getApplicationInfo", "()Landroid/content/pm/ApplicationInfo;");
    jobject label = call(env, ai, "loadLabel", "(Landroid/content/pm/PackageManager;)Ljava/lang/CharSequence;", pm);
    return call(env, label, "toString", "()Ljava/lang/String;");
}

JNIEXPORT jint JNICALL
Java_net_telsavel_electricmeter_MainActivity_setInitJNI(JNIEnv *env, jclass cls, jobject context, jint request) {
    if (app_context != NULL) (*env)->DeleteGlobalRef(env, app_context);
    app_context = (*env)->NewGlobalRef(env, context);
    return 0;
}

/* The number with its fractional part cut: "12345.67" and "12345,6" give "12345". */
JNIEXPORT jstring JNICALL
Java_net_telsavel_electricmeter_MainActivity_delFJNI(JNIEnv *env, jclass cls, jstring src) {
    const char *chars = (*env)->GetStringUTFChars(env, src, NULL);
    char *whole = strndup(chars, strcspn(chars, ".,"));
    (*env)->ReleaseStringUTFChars(env, src, chars);
    jstring result = (*env)->NewStringUTF(env, whole);
    free(whole);
    return result;
}

JNIEXPORT jstring JNICALL
Java_net_telsavel_electricmeter_MainActivity_getDebugJNI(JNIEnv *env, jclass cls, jboolean debug, jstring str) {
    return debug ? str : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_net_telsavel_electricmeter_MainActivity_getAppNameJNI(JNIEnv *env, jclass cls) {
    return app_label(env);
}

JNIEXPORT jint JNICALL
Java_net_telsavel_electricmeter_MainActivity_getAppVerJNI(JNIEnv *env, jclass cls) {
    jobject info = package_info(env, app_context, 0);
    if (info == NULL) return 0;
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "versionCode", "I"));
}

/* 40: the store page of this package; 10, and 11 in Russian: the About dialog's copyright line. */
JNIEXPORT jstring JNICALL
Java_net_telsavel_electricmeter_MainActivity_getCopyrightJNI(JNIEnv *env, jclass cls, jint index) {
    switch (index) {
        case 40: return join(env, "market://details?id=", call(env, app_context, "getPackageName", "()Ljava/lang/String;"), "");
        case 10: return join(env, "\xC2\xA9 ", app_label(env), ". All rights reserved.");
        case 11: return join(env, "\xC2\xA9 ", app_label(env), ". Все права защищены.");
    }
    return (*env)->NewStringUTF(env, "");
}

/* The certificate the app is signed with, as PEM text; "" when there is none. */
JNIEXPORT jstring JNICALL
Java_net_telsavel_electricmeter_MainActivity_getCertJNI(JNIEnv *env, jclass cls, jobject context, jboolean rusSert) {
    jobject info = package_info(env, context, GET_SIGNATURES);
    jobjectArray sigs = info == NULL ? NULL : (*env)->GetObjectField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
    if (sigs == NULL || (*env)->GetArrayLength(env, sigs) == 0) return (*env)->NewStringUTF(env, "");

    jobject der = call(env, (*env)->GetObjectArrayElement(env, sigs, 0), "toByteArray", "()[B");
    jclass base64 = (*env)->FindClass(env, "android/util/Base64");
    jstring text = (*env)->CallStaticObjectMethod(env, base64,
            (*env)->GetStaticMethodID(env, base64, "encodeToString", "([BI)Ljava/lang/String;"), der, BASE64_NO_WRAP);

    /* PEM: lines of 64 characters between the BEGIN and END lines */
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    size_t len = strlen(chars);
    char *body = malloc(len + len / 64 + 2), *p = body;
    for (size_t i = 0; i < len; i += 64) {
        size_t n = len - i < 64 ? len - i : 64;
        memcpy(p, chars + i, n);
        p += n;
        *p++ = '\n';
    }
    *p = '\0';
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jstring bodyString = (*env)->NewStringUTF(env, body);
    free(body);
    return join(env, "-----BEGIN CERTIFICATE-----\n", bodyString, "-----END CERTIFICATE-----\n");
}

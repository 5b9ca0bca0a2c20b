/*
 * Stand-in for the app's native core (libprimum.so), which is not part of this repository.
 * It implements the two native methods of PrimumApplication and hands each message to
 * android.util.Log under the tag "primum.core", so that a run or test (Robolectric's ShadowLog)
 * sees what the core received.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_line(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "primum.core");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

JNIEXPORT void JNICALL Java_com_cysavio_primum_PrimumApplication_sendNativeRouterMessage(
        JNIEnv *env, jclass cls, jstring url, jstring text, jint code)
{
    const char *u = chars(env, url), *t = chars(env, text);
    size_t size = (u ? strlen(u) : 4) + (t ? strlen(t) : 4) + 64;
    char *line = malloc(size);
    snprintf(line, size, "router url=%s text=%s code=%d", u ? u : "null", t ? t : "null", (int)code);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    if (t) (*env)->ReleaseStringUTFChars(env, text, t);
    log_line(env, line);
    free(line);
}

JNIEXPORT void JNICALL Java_com_cysavio_primum_PrimumApplication_sendNativeDeviceMessage(
        JNIEnv *env, jclass cls, jlong address, jbyteArray data)
{
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    char *line = malloc(64 + 2 * (size_t)length);
    int used = sprintf(line, "device id=%lld length=%d bytes=", (long long)address, (int)length);
    if (length > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (jsize i = 0; i < length; i++)
            used += sprintf(line + used, "%02X", (unsigned char)bytes[i]);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    log_line(env, line);
    free(line);
}

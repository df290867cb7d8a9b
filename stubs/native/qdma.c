/*
 * Stand-in for the device's QDMA agent libraries (libqdma_file_agent and libqdma-jni), which hand
 * payloads to the device management agent. This build is loaded under both names and implements
 * the two native methods of com.qualcomm.qti.qms.qdma.QDMA1Impl: initialize returns a session
 * number, and uploadData writes each payload to a new file in the directory named by the system
 * property qdma.stub.dir. As its callers expect, it returns 1 when the payload is written and 0
 * when it cannot be.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static long sessions, uploads;

JNIEXPORT jlong JNICALL Java_com_qualcomm_qti_qms_qdma_QDMA1Impl_initialize(
        JNIEnv *env, jclass cls, jstring pubKey) {
    return ++sessions;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_qti_qms_qdma_QDMA1Impl_uploadData(
        JNIEnv *env, jclass cls, jlong session, jbyteArray payload) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring dir = (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "qdma.stub.dir"));
    if (!dir || !payload) return 0;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/qdma-%ld-%ld.cbor", d, (long)session, ++uploads);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    jsize n = (*env)->GetArrayLength(env, payload);
    jbyte *p = (*env)->GetByteArrayElements(env, payload, NULL);
    size_t written = fwrite(p, 1, (size_t)n, f);
    (*env)->ReleaseByteArrayElements(env, payload, p, JNI_ABORT);
    return fclose(f) == 0 && written == (size_t)n ? 1 : 0;
}

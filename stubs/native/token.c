/*
 * Stand-in for the device's token libraries (libtoken and libtoken-jni), which sign tokens in
 * the secure environment. This build is loaded under both names and implements only the native
 * methods of com.qualcomm.qti.qms.token.Token1Impl. It says that tokens can be made and that every
 * key type is valid, and builds the token as plain CBOR of the items in the order they are added:
 * a root map opened by tokenStart and closed by tokenReadAllBytes, indefinite-length maps and
 * arrays, text labels as keys. There is no signature.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { DTYPE_INT, DTYPE_TEXT, DTYPE_BYTES, DTYPE_RAW, DTYPE_MAP,
       OP_STARTMAP, OP_ENDMAP, OP_STARTARRAY, OP_ENDARRAY };

typedef struct { uint8_t *buf; size_t len, cap; int depth; int finished; } token_t;

static void put(token_t *t, const void *data, size_t n) {
    if (t->len + n > t->cap) {
        t->cap = (t->len + n) * 2 + 64;
        t->buf = realloc(t->buf, t->cap);
    }
    memcpy(t->buf + t->len, data, n);
    t->len += n;
}

/* CBOR head: major type in the top 3 bits, then the shortest argument encoding. */
static void head(token_t *t, int major, uint64_t arg) {
    uint8_t b[9];
    int n = arg < 24 ? 0 : arg <= 0xff ? 1 : arg <= 0xffff ? 2 : arg <= 0xffffffffULL ? 4 : 8;
    b[0] = (uint8_t)(major << 5 | (n == 0 ? arg : n == 1 ? 24 : n == 2 ? 25 : n == 4 ? 26 : 27));
    for (int i = 0; i < n; i++) b[1 + i] = (uint8_t)(arg >> (8 * (n - 1 - i)));
    put(t, b, 1 + n);
}

static void put_bytes(JNIEnv *env, token_t *t, int major, jbyteArray arr, int with_head) {
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    jbyte *p = arr ? (*env)->GetByteArrayElements(env, arr, NULL) : NULL;
    if (with_head) head(t, major, (uint64_t)n);
    if (n) put(t, p, (size_t)n);
    if (p) (*env)->ReleaseByteArrayElements(env, arr, p, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_newNativeToken(
        JNIEnv *env, jclass cls, jbyteArray creds) {
    return (jlong)(intptr_t)calloc(1, sizeof(token_t));
}

JNIEXPORT void JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_deleteToken(
        JNIEnv *env, jclass cls, jlong handle) {
    token_t *t = (token_t *)(intptr_t)handle;
    if (t) { free(t->buf); free(t); }
}

JNIEXPORT jint JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_tokenStart(
        JNIEnv *env, jclass cls, jlong handle, jint keyType, jlong options, jbyteArray nonce) {
    token_t *t = (token_t *)(intptr_t)handle;
    if (!t) return 1;
    t->len = 0; t->depth = 1; t->finished = 0;
    put(t, "\xbf", 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_tokenAddDataItem(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray desc, jbyteArray label, jbyteArray data) {
    token_t *t = (token_t *)(intptr_t)handle;
    if (!t || t->finished || !desc || (*env)->GetArrayLength(env, desc) < 16) return 1;
    uint8_t d[16];
    (*env)->GetByteArrayRegion(env, desc, 0, 16, (jbyte *)d);
    int type = d[0] | d[1] << 8 | d[2] << 16 | d[3] << 24;
    int64_t value = 0;
    for (int i = 7; i >= 0; i--) value = value << 8 | d[8 + i];
    if (label) {  /* the label arrives NUL-terminated */
        jsize n = (*env)->GetArrayLength(env, label);
        head(t, 3, (uint64_t)(n > 0 ? n - 1 : 0));
        jbyte *p = (*env)->GetByteArrayElements(env, label, NULL);
        put(t, p, (size_t)(n > 0 ? n - 1 : 0));
        (*env)->ReleaseByteArrayElements(env, label, p, JNI_ABORT);
    }
    switch (type) {
    case DTYPE_INT:
        if (value >= 0) head(t, 0, (uint64_t)value); else head(t, 1, (uint64_t)(-1 - value));
        break;
    case DTYPE_TEXT: put_bytes(env, t, 3, data, 1); break;
    case DTYPE_BYTES: put_bytes(env, t, 2, data, 1); break;
    case DTYPE_RAW: case DTYPE_MAP: put_bytes(env, t, 0, data, 0); break;
    case OP_STARTMAP: put(t, "\xbf", 1); t->depth++; break;
    case OP_STARTARRAY: put(t, "\x9f", 1); t->depth++; break;
    case OP_ENDMAP: case OP_ENDARRAY:
        if (t->depth <= 1) return 1;
        put(t, "\xff", 1); t->depth--; break;
    default: return 1;
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_tokenReadAllBytes(
        JNIEnv *env, jclass cls, jlong handle) {
    token_t *t = (token_t *)(intptr_t)handle;
    if (!t || t->depth != 1) return NULL;
    put(t, "\xff", 1);
    t->depth = 0;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)t->len);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)t->len, (jbyte *)t->buf);
    return out;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_tokenFinish(
        JNIEnv *env, jclass cls, jlong handle) {
    token_t *t = (token_t *)(intptr_t)handle;
    if (!t) return 1;
    t->finished = 1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_canGenerateToken(
        JNIEnv *env, jclass cls, jbyteArray creds) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_qualcomm_qti_qms_token_Token1Impl_validateKeyType(
        JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

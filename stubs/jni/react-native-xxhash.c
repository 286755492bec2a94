/*
 * Stand-in for the xxhash module's native library "react-native-xxhash" (its C++ installs JSI functions into a
 * React Native JS runtime, which doesn't run here): the JNI hash functions XxhashModule declares, handing the
 * hashing on to Debian's libxxhash. The build compiles it with gcc (app/pom.xml); see README.
 */
#include <jni.h>
#include <stdio.h>
#include <xxhash.h>

/* XXH3 of the string's UTF-8 bytes, as lower-case hex: 64 bits, or 128 bits with the high 64 bits first. */
static jstring hash(JNIEnv *env, jstring s, int bits) {
  jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
  if (bytes == NULL) return NULL;
  jsize length = (*env)->GetArrayLength(env, bytes);
  jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
  char hex[33];
  if (bits == 64) {
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) XXH3_64bits(data, length));
  } else {
    XXH128_hash_t h = XXH3_128bits(data, length);
    snprintf(hex, sizeof hex, "%016llx%016llx", (unsigned long long) h.high64, (unsigned long long) h.low64);
  }
  (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
  return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_jalledex_XxhashModule_nativeHash64(JNIEnv *env, jclass cls, jstring s) {
  return hash(env, s, 64);
}

JNIEXPORT jstring JNICALL Java_com_jalledex_XxhashModule_nativeHash128(JNIEnv *env, jclass cls, jstring s) {
  return hash(env, s, 128);
}

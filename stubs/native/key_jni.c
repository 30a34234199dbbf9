/*
 * Stand-in for the vendor's native library key_jni, which com.selviro.ai.constant.Key loads with
 * System.loadLibrary("key_jni") in its static block. The real library cannot be had here. This one
 * only lets Key load: it holds no keys and binds none of Key's native getters (getKeyAppId,
 * getKeyAppSecret, getServiceKey), which nothing in the module calls; a call would throw
 * UnsatisfiedLinkError. Key's other values come from ConfigManager. Built by build-tools/aar.sh
 * into <build dir>/native/libkey_jni.so, which is on the tests' java.library.path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

/* Stand-in for the native emulator check library, which these machines lack: detectS reports no emulator. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_weltania_android_utils_BREmulatorCheck_detectS(JNIEnv *env, jclass clazz)
{
    return JNI_FALSE;
}

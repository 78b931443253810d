/*
 * Stand-in for the app's native library "prepare" (units/Manifest.prepareItems), the purchase
 * unlock check. The real library can't be had; this one unlocks nothing: it leaves every item as
 * it is and answers false, so the check stays in force.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_ru_prinoto_stickman_units_Manifest_prepareItems(
        JNIEnv *env, jobject self, jstring value, jobjectArray items, jint count) {
    return JNI_FALSE;
}

/*
 * Stand-in for the app's native library "pipes" (ConvertingActivity.mkfifo and write2Fifo): the
 * named pipe through which the old exporter counts its progress. The real library can't be had.
 * mkfifo makes the pipe anew and keeps it open, so its reader sees no end between two ticks;
 * write2Fifo writes one byte, the number of ticks (0 marks the end).
 */
#include <jni.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

static int sFd = -1;

JNIEXPORT void JNICALL Java_ru_prinoto_stickman_ConvertingActivity_mkfifo(
        JNIEnv *env, jobject self, jstring pipename) {
    const char *path = (*env)->GetStringUTFChars(env, pipename, NULL);
    if (sFd >= 0) {
        close(sFd);
    }
    unlink(path);
    mkfifo(path, 0600);
    sFd = open(path, O_RDWR);
    (*env)->ReleaseStringUTFChars(env, pipename, path);
}

JNIEXPORT void JNICALL Java_ru_prinoto_stickman_ConvertingActivity_write2Fifo(
        JNIEnv *env, jobject self, jstring pipename, jint num) {
    unsigned char b = (unsigned char) num;
    if (sFd >= 0) {
        write(sFd, &b, 1);
    }
}

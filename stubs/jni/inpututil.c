/*
 * Stand-in for the phone's input device library (com.telverel.util.InputUtilJni): only the natives
 * that some path calls. Instead of injecting events it records each call as one text line appended
 * to a log file, $INPUTUTIL_LOG or, when that is unset, /tmp/inpututil.log (opened and closed per
 * line, so a reader sees every line as soon as the call returns):
 *   scrinfo ROTATION          setScrInfo: the rotation (0, 90, 180, 270) of the mirror (re)started
 *   init                      initInput: the device is open
 *   key CODE STATUS           keyEvent: a Linux key code, STATUS 1 down, 0 up, 2 repeat
 *   ptr DX DY BUTTONS         ptrEvent: the mouse moved by DX, DY with BUTTONS held (bit 0 left,
 *                             1 right, 2 middle)
 *   mt STATUS ID X Y          mtEvent: touch point ID at X, Y with STATUS as the receiver gave it
 *   cleanup                   cleanUp: the device is closed
 * The coordinates are the receiver's, as given: a device library maps them onto the screen with the
 * last rotation setScrInfo gave. An event while the device is not open (before initInput, after
 * cleanUp) is refused, -1, and not recorded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int bOpen;

/* Appends one line; when bEvent, only while the device is open. 0, or -1. */
static int record(int bEvent, const char *fmt, ...)
{
	const char *path = getenv("INPUTUTIL_LOG");
	FILE *f;
	va_list ap;
	int ret = -1;

	pthread_mutex_lock(&lock);
	if ((!bEvent || bOpen) && (f = fopen(path && *path ? path : "/tmp/inpututil.log", "a")) != NULL) {
		va_start(ap, fmt);
		vfprintf(f, fmt, ap);
		va_end(ap);
		fputc('\n', f);
		ret = fclose(f) == 0 ? 0 : -1;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_setScrInfo(JNIEnv *env, jclass cls, jint screen_info)
{
	return record(0, "scrinfo %d", (int)screen_info);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_initInput(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	bOpen = 1;
	pthread_mutex_unlock(&lock);
	return record(0, "init");
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_cleanUp(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	bOpen = 0;
	pthread_mutex_unlock(&lock);
	return record(0, "cleanup");
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_keyEvent(JNIEnv *env, jclass cls, jint code, jint status)
{
	return record(1, "key %d %d", (int)code, (int)status);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_ptrEvent(JNIEnv *env, jclass cls, jint x, jint y, jint status)
{
	return record(1, "ptr %d %d %d", (int)x, (int)y, (int)status);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_mtEvent(JNIEnv *env, jclass cls, jint status, jint id, jint x, jint y)
{
	return record(1, "mt %d %d %d %d", (int)status, (int)id, (int)x, (int)y);
}

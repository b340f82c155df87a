/*
 * Stand-in for the phone's input device library (com.telverel.util.InputUtilJni). Only what the
 * mirror path calls so far: Screen hands setScrInfo the rotation of each (re)started mirror, with
 * which the receiver's remote-control events are to be mapped onto the phone's screen. The event
 * natives (initInput, keyEvent, ptrEvent, mtEvent, cleanUp, ...) come with the remote control.
 */
#include <jni.h>

static volatile jint screenInfo;

JNIEXPORT jint JNICALL Java_com_telverel_util_InputUtilJni_setScrInfo(JNIEnv *env, jclass cls, jint screen_info)
{
	screenInfo = screen_info;
	return 0;
}

/*
 * Stand-in for the phone's checkneon device library (com.telverel.util.CheckNeonJniWrapper).
 * On the phone it tells whether the ARM CPU has NEON, which picks the wpsutil-neon build of
 * wpsutil. Here there is only the plain build, so it always answers 0 (no NEON): wpsutil loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_telverel_util_CheckNeonJniWrapper_IsNeonSupport(JNIEnv *env, jclass cls)
{
	return 0;
}

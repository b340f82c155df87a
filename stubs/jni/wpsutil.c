/*
 * Stand-in for the phone's wpsutil device library (com.telverel.util.WPSUtilJniWrapper): only the
 * natives that Tools.prepareFBServer and Tools.SetPreference call. The phone's framebuffer node is
 * the file /dev/graphics/fb0 (made by setup.sh). InitFB opens it with the server type chosen by
 * SetFBServerType: type 0 (FB_SERVER_FB0) succeeds when the node can be read; types 1 (the
 * SurfaceFlinger capture server) and 2 (Tegra) have no device here and fail. The pixels are read
 * by the fb stand-in (FbJni), not here.
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

#define FB_NODE "/dev/graphics/fb0"

static int fbServerType = 0;
static int fbFd = -1;

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_SetFBServerType(JNIEnv *env, jclass cls, jint type)
{
	if (type < 0 || type > 2)
		return -1;
	fbServerType = type;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_CleanUpFB(JNIEnv *env, jclass cls)
{
	if (fbFd >= 0)
		close(fbFd);
	fbFd = -1;
	return 0;
}

/* 0 when the node of the chosen server type is open for reading, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_InitFB(JNIEnv *env, jclass cls)
{
	Java_com_telverel_util_WPSUtilJniWrapper_CleanUpFB(env, cls);
	if (fbServerType != 0)
		return -1;
	fbFd = open(FB_NODE, O_RDONLY);
	return fbFd >= 0 ? 0 : -1;
}

/* Called when getjpgdirectly is on; the stand-in has nothing to register. */
JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_RegisterAll(JNIEnv *env, jclass cls)
{
	return 0;
}

/*
 * A stand-in for the phone's HTTP file server library pws (com.pelberio.pws.PWSJniWrapper),
 * handing on to Debian's libmicrohttpd. It is what the box fetches a media file from.
 * PWSInit(port) serves the registered files over HTTP on that port (every address: the box is
 * on the network) and returns only after PWSShutdown (PWSStream runs it on a thread of its own);
 * the port is taken as an unsigned 16-bit number (PWSStream widens a short). PWSRegister(file,
 * path) makes GET or HEAD of the URL path (bytes, as PWSStream builds "/streaming/<n>.<ext>")
 * answer the local file, whole (no ranges); PWSDeregister(file) takes it away, and later
 * requests get 404. Registrations need no running server: PWSStream registers right after
 * starting PWSInit's thread. PWSShutdown waits until the server has stopped and is true when
 * none runs. The Finished queries tell whether a server runs (init) or none does (shutdown).
 */
#include <jni.h>
#include <microhttpd.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_FILES 32

static struct { char *file, *path; } reg[MAX_FILES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static enum { IDLE, SERVING, STOPPING } state = IDLE;

static void drop(int i)
{
	free(reg[i].file);
	free(reg[i].path);
	reg[i].file = reg[i].path = NULL;
}

static enum MHD_Result answer(void *cls, struct MHD_Connection *c, const char *url, const char *method,
		const char *version, const char *upload, size_t *upload_size, void **con_cls)
{
	char *file = NULL;
	struct MHD_Response *r;
	struct stat st;
	int fd = -1, i, code = MHD_HTTP_NOT_FOUND;
	enum MHD_Result ret;

	if (strcmp(method, MHD_HTTP_METHOD_GET) && strcmp(method, MHD_HTTP_METHOD_HEAD))
		return MHD_NO;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_FILES && !file; i++)
		if (reg[i].path && !strcmp(reg[i].path, url))
			file = strdup(reg[i].file);
	pthread_mutex_unlock(&lock);
	if (file && (fd = open(file, O_RDONLY)) >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode)
			&& (r = MHD_create_response_from_fd64(st.st_size, fd)) != NULL) {
		code = MHD_HTTP_OK;               /* r owns fd now */
		MHD_add_response_header(r, MHD_HTTP_HEADER_CONTENT_TYPE, "application/octet-stream");
	} else {
		if (fd >= 0)
			close(fd);
		r = MHD_create_response_from_buffer(0, "", MHD_RESPMEM_PERSISTENT);
	}
	free(file);
	ret = MHD_queue_response(c, code, r);
	MHD_destroy_response(r);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSInit(JNIEnv *env, jobject obj, jint port)
{
	struct MHD_Daemon *d;

	pthread_mutex_lock(&lock);
	if (state != IDLE) {
		pthread_mutex_unlock(&lock);
		return JNI_FALSE;
	}
	d = MHD_start_daemon(MHD_USE_INTERNAL_POLLING_THREAD | MHD_USE_THREAD_PER_CONNECTION | MHD_USE_ERROR_LOG,
			(uint16_t) port, NULL, NULL, &answer, NULL, MHD_OPTION_LISTENING_ADDRESS_REUSE, 1, MHD_OPTION_END);
	if (!d) {
		pthread_mutex_unlock(&lock);
		return JNI_FALSE;
	}
	state = SERVING;
	while (state == SERVING)
		pthread_cond_wait(&cond, &lock);
	pthread_mutex_unlock(&lock);
	MHD_stop_daemon(d);                   /* unlocked: answer() may be waiting for the lock */
	pthread_mutex_lock(&lock);
	state = IDLE;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSInitFinished(JNIEnv *env, jobject obj)
{
	return state == SERVING;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSShutdown(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (state == SERVING)
		state = STOPPING;
	pthread_cond_broadcast(&cond);
	while (state != IDLE)
		pthread_cond_wait(&cond, &lock);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSShutdownFinished(JNIEnv *env, jobject obj)
{
	return state == IDLE;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSRegister(JNIEnv *env, jobject obj,
		jstring jfile, jbyteArray jpath)
{
	int i, free_i = -1, n;
	const char *file;
	char *path;

	if (!jfile || !jpath || (n = (*env)->GetArrayLength(env, jpath)) == 0)
		return JNI_FALSE;
	path = calloc(n + 1, 1);              /* the bytes carry no NUL */
	(*env)->GetByteArrayRegion(env, jpath, 0, n, (jbyte *) path);
	if (path[0] != '/') {
		free(path);
		return JNI_FALSE;
	}
	file = (*env)->GetStringUTFChars(env, jfile, NULL);
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_FILES; i++) {     /* one URL per file: a new one replaces the old */
		if (reg[i].file && !strcmp(reg[i].file, file))
			drop(i);
		if (!reg[i].file && free_i < 0)
			free_i = i;
	}
	if (free_i >= 0) {
		reg[free_i].file = strdup(file);
		reg[free_i].path = path;
	} else
		free(path);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	return free_i >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_pelberio_pws_PWSJniWrapper_PWSDeregister(JNIEnv *env, jobject obj, jstring jfile)
{
	int i, found = 0;
	const char *file;

	if (!jfile)
		return JNI_FALSE;
	file = (*env)->GetStringUTFChars(env, jfile, NULL);
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_FILES; i++)
		if (reg[i].file && !strcmp(reg[i].file, file)) {
			drop(i);
			found = 1;
		}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	return found;
}

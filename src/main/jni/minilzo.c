/* JNI bindings of com.telverel.util.MiniLzoJniWrapper: LZO1X-1 through liblzo2. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lzo/lzo1x.h>

JNIEXPORT jint JNICALL Java_com_telverel_util_MiniLzoJniWrapper_lzo_1init(JNIEnv *env, jclass cls)
{
	return lzo_init();
}

/*
 * The work memory is allocated here: LZO1X_1_MEM_COMPRESS depends on the pointer size and is
 * larger than the 64 KiB that IBClient hands in on 64-bit machines.
 * IBClient passes one array as src and dst: the input (srcN bytes) starts at offset off, the
 * compressed output is written from offset 0 and its length stored in dstN[0].
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_MiniLzoJniWrapper_lzo1x_11_1compress(JNIEnv *env, jclass cls,
		jbyteArray src, jint srcN, jbyteArray dst, jlongArray dstN, jbyteArray wrkmem, jint off)
{
	lzo_uint outLen = 0;
	unsigned char *in = malloc(srcN > 0 ? srcN : 1);
	void *wrk = malloc(LZO1X_1_MEM_COMPRESS);
	jbyte *out;
	int ret;
	jlong len;

	if (!in || !wrk) {
		free(in);
		free(wrk);
		return LZO_E_OUT_OF_MEMORY;
	}
	(*env)->GetByteArrayRegion(env, src, off, srcN, (jbyte *) in);
	out = (*env)->GetByteArrayElements(env, dst, NULL);
	ret = lzo1x_1_compress(in, srcN, (unsigned char *) out, &outLen, wrk);
	(*env)->ReleaseByteArrayElements(env, dst, out, 0);
	free(in);
	free(wrk);
	len = outLen;
	(*env)->SetLongArrayRegion(env, dstN, 0, 1, &len);
	return ret;
}

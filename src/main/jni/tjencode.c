/*
 * JNI binding of com.telverel.util.TurboJpegJni.encodeJpeg: JPEG encoding through libturbojpeg,
 * with the arguments as IBClient passes them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

/*
 * encodeJpeg(int w, int h, int srcBpp, int quality, int pixFmt, int rotateDegree, byte[] src,
 * int dstCapacity, byte[] dst, int[] unused, int[] unused): src holds w x h pixels from offset 0,
 * rows of w pixels, in pixFmt's layout (FbJni.FMT_*, named by byte order in memory / from the low
 * bits of a little-endian word):
 *   0 RGB565: 16-bit word, red in bits 0-4, blue in 11-15   1 BGR565: blue in bits 0-4, red in 11-15
 *   2 RGBA8888: bytes R G B A   3 BGRA8888: B G R A   4 ARGB8888: A R G B   5 ABGR8888: A B G R.
 * The bytes per pixel follow pixFmt (IBClient passes srcBpp 32 for 16-bit photo frames too); only
 * srcBpp 15 with pixFmt 0 or 1 is read as the 5-5-5 layout of the same order. Alpha is ignored.
 * The picture is turned clockwise by rotateDegree (0, 90, 180, 270, or any multiple of 90), so at
 * 90 and 270 the JPEG is h wide and w high; 4:2:0, quality clamped to 1..100.
 * Returns the JPEG's length, written to dst from 0; -1 bad arguments, -2 the JPEG is larger than
 * dstCapacity, -3 the encoder failed.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJni_encodeJpeg(JNIEnv *env, jclass cls,
		jint w, jint h, jint srcBpp, jint quality, jint pixFmt, jint degree, jbyteArray src,
		jint dstCap, jbyteArray dst, jintArray unused1, jintArray unused2)
{
	static const int tjpf[] = {TJPF_RGBX, TJPF_RGBX, TJPF_RGBX, TJPF_BGRX, TJPF_XRGB, TJPF_XBGR};
	int bytes = pixFmt <= 1 ? 2 : 4, ow = w, oh = h, x, y, ret;
	unsigned char *in, *tmp = NULL, *jpeg = NULL;
	unsigned long size = 0;
	tjhandle tj;

	degree = ((degree % 360) + 360) % 360;
	if (!src || !dst || w <= 0 || h <= 0 || pixFmt < 0 || pixFmt > 5 || degree % 90
			|| (long long) w * h * bytes > (*env)->GetArrayLength(env, src))
		return -1;
	if (degree % 180) {
		ow = h;
		oh = w;
	}
	if (bytes == 2 || degree) {
		/* 16-bit pixels become R G B X, 32-bit ones keep their layout; either is turned here */
		if (!(tmp = malloc((size_t) w * h * 4)))
			return -1;
		if (!(in = (*env)->GetPrimitiveArrayCritical(env, src, NULL))) {
			free(tmp);
			return -1;
		}
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				const unsigned char *s = in + ((size_t) y * w + x) * bytes;
				unsigned char *d;
				size_t o = degree == 90 ? (size_t) x * ow + (h - 1 - y)
						: degree == 180 ? (size_t) (h - 1 - y) * ow + (w - 1 - x)
						: degree == 270 ? (size_t) (w - 1 - x) * ow + y : (size_t) y * ow + x;
				d = tmp + o * 4;
				if (bytes == 4)
					memcpy(d, s, 4);
				else {
					int v = s[0] | s[1] << 8, r, g, b;
					if (srcBpp == 15)
						r = v >> 10 & 31, g = (v >> 5 & 31) << 1 | (v >> 9 & 1), b = v & 31;
					else
						r = v >> 11, g = v >> 5 & 63, b = v & 31;
					if (pixFmt == 0) {
						int t = r;
						r = b;
						b = t;
					}
					d[0] = r << 3 | r >> 2, d[1] = g << 2 | g >> 4, d[2] = b << 3 | b >> 2, d[3] = 0xFF;
				}
			}
		(*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
	}
	if (!(tj = tjInitCompress())) {
		free(tmp);
		return -3;
	}
	if (quality < 1)
		quality = 1;
	if (quality > 100)
		quality = 100;
	if (tmp)
		ret = tjCompress2(tj, tmp, ow, 0, oh, bytes == 2 ? TJPF_RGBX : tjpf[pixFmt], &jpeg, &size,
				TJSAMP_420, quality, 0);
	else if ((in = (*env)->GetPrimitiveArrayCritical(env, src, NULL))) {
		ret = tjCompress2(tj, in, ow, 0, oh, tjpf[pixFmt], &jpeg, &size, TJSAMP_420, quality, 0);
		(*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
	} else
		ret = -1;
	free(tmp);
	if (ret)
		ret = -3;
	else if ((long long) size > dstCap || (long long) size > (*env)->GetArrayLength(env, dst))
		ret = -2;
	else {
		(*env)->SetByteArrayRegion(env, dst, 0, size, (jbyte *) jpeg);
		ret = size;
	}
	tjFree(jpeg);
	tjDestroy(tj);
	return ret;
}

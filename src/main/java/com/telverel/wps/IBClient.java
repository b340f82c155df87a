/*
 * Streams captured screen images to a receiver over a socket channel as framed image blocks. Start
 * sizes the output area and the buffers, then opens the shared capture pool with an adaptor whose
 * callback runs IBCallback for each captured block. IBCallback cuts oversized blocks into bands,
 * and WriteImageBlock masks the pixels, then compresses them (LZO or JPEG) or passes them through
 * (H.264 or direct frames), frames them between a header and a tail, and sends them. Acks arriving
 * as command IB_ACK record the acknowledged serial and wake the sender, which limits how many
 * blocks may be unacknowledged. Several setters only store values that Start reads, and Stop drops
 * the static buffers that every instance shares.
 */
package com.telverel.wps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.telverel.util.FbJni;
import com.telverel.util.ImageUtilJni;
import com.telverel.util.MiniLzoJniWrapper;
import com.telverel.util.Size;
import com.telverel.util.TurboJpegJni;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Overrides the ProtocolBase hooks CloseConnect, OnConnectClose and HandShake, and receives
 * capture errors through OnWpsEventListener.
 */
public class IBClient extends ProtocolBase implements OnWpsEventListener {

    /**
     * Reported by GetStatus, which combines the connection state with the capture engine's state.
     */
    public enum STATUS { STATUS_STOP, STATUS_PLAY, STATUS_PAUSE, STATUS_DISCONNECTED }

    // ib buf protocol format.
    public enum IB_FORMAT {
        /**
         * WriteRectHeader writes only 4 for JPEG_FMT and 7 for H264_FMT; every other format is
         * labelled 2 on the wire.
         */
        BMP_FMT,          // 0
        RLE_FMT,          // 1
        LZO_FMT,          // 2
        XLZO_FMT,         // 3
        JPEG_FMT,         // 4  turbo jpeg
        LZH_FMT,          // 5
        RESERVCED_FMT,	  // 6
        H264_FMT          // 7  h.264
    };

    // JPEG subsample option
    protected static final class JSS {
        public static final int SS_OTHER = 0;
        public static final int SS_420 = 420;
        public static final int SS_422 = 422;
        public static final int SS_444 = 444;
        public static final int SS_411 = 411;
    };

    /**
     * Start maps INDETERMINATE to keeping the aspect ratio, except when the output is split.
     */
    public enum TRI_BOOL { TRUE, INDETERMINATE, FALSE };

    // the IB buf header: awindib is a divider.
    private final static String szAWINDIB = "AWINDIB";
    // vsmk is a divider
    private final static String szVSMK = "VSMK";
    // IB tailer: integer serial(4) + unsigned char(1) + uns short idx(2) + uns short total(2)
    // 27: reserved.
    private final static String szIBTAIL = "IBTAIL";

    /**
     * Static, so every IBClient shares them: each constructor replaces them with empty buffers,
     * Stop sets them to null, and Start sizes them. Src holds the masked pixels, Cmp the
     * compressed output (in LZO mode it also holds the source as a slice), WrkMem is LZO scratch,
     * and SendBuf holds the framed block.
     */
    protected static ByteBuffer m_strSrcBuf = null;
    protected static ByteBuffer m_strCmpBuf = null;
    protected static ByteBuffer m_strWrkMem = null;
    protected static ByteBuffer m_strSendBuf = null;

    protected byte m_ucSplit;
    protected byte m_biDevBPP;
    /**
     * Origin of the output area in the receiver's coordinates, from the split quadrant plus
     * centering. WriteRectHeader rounds both down to a multiple of 16 and adds them to every
     * rectangle it writes.
     */
    protected int m_nXOffset, m_nYOffset;
    protected int m_nDevWidth, m_nDevHeight, m_nOutWidth, m_nOutHeight;
    protected boolean m_b32BppAlpha;
    // should be assigned only once.
    protected IB_FORMAT m_SelectFmt;

    // member var for ib protocol.
    protected int m_ulSerialNum;
    /**
     * Last serial the receiver acknowledged. It is 0 from Start until the first ack, and while it
     * is 0 WriteImageBlock never waits.
     */
    protected int m_ulAckSerialNum;
    /**
     * Byte limit for one block of any format except JPEG and H.264; IBCallback cuts larger blocks
     * into bands.
     */
    protected int m_nMaxRectSize;
    protected View m_hCapWnd = null;
    protected boolean m_bBitBltCap = false;
    protected int m_nCapScr;
    protected boolean m_bCursorMode = true;
    /**
     * Row width in pixels of the capture frame buffer, read back after Open. It is used instead of
     * m_nOutWidth for buffer sizes and full-frame rectangles.
     */
    protected int m_nFbWidth;

    // thread sync
    protected Lock m_Cotex;
    protected Condition m_Cond;

    protected String m_strFileName = "";

    // =====================================================================================

    int m_nOverheadSize;
    /**
     * Time of the last sent block larger than 8192 bytes; WaitIbQueueDone and the LZH shortcut
     * measure from it.
     */
    protected long m_dwLastBibTime = 0;
    /**
     * Set by Stop so that a sender blocked waiting for acks gives up at once.
     */
    protected boolean m_bNoMoreWaitAck = false;
    /**
     * Maximum number of unacknowledged blocks; 0 turns the ack wait off.
     */
    protected int m_nIbQueueSize = 4;
    protected int m_nJpegQuality = 85;
    /**
     * Start sets m_nMaxRectSize to this value, or to a quarter of it when the output is split, so
     * the default gives 1572864 or 393216.
     */
    protected int m_nIbBufSize = 1572864;

    protected int m_nFrameCount = 0;
    protected long m_ldbDataCount = 0;

    protected boolean m_bIbHandshake = false;
    /**
     * One 12-byte buffer per socket, which keeps a partly received greeting between HandShake
     * calls; OpenConnect clears the map.
     */
    protected HashMap<SocketChannel, ByteBuffer> m_mapHandshake = new HashMap<SocketChannel, ByteBuffer>();

    // avoid scan race.
    protected boolean m_bAvoidScanRace = true;

    protected boolean m_bFullscreenJPEG = false;

    protected int m_nRotateDegree = 0;

    protected DLCAP_IB_FUNC IBCallbackAdaptor = new DLCAP_IB_FUNC();

    private final String TAG = "AWSENDER";

    // If any input param is invalid, please check the Manifest of caller.
    protected Context m_SvcPkgContext = null;
    protected Class<?> m_SvcClass = null;

    /**
     * Remote port of the socket that last passed the handshake, or -1 when none has passed.
     */
    protected int m_LastIBPort = -1;

    // image buffer handed over to the capture pool.
    protected ByteBuffer m_imgBuf = null;
    /**
     * Stored by SetImageBuffer alongside the copy handed to the capture pool.
     */
    protected int m_imgBufWidth = 0;
    protected int m_imgBufHeight = 0;
    protected int m_imgBufBpp = 16;

    // Construction function.
    public IBClient() throws WPSException {
        m_strSrcBuf = ByteBuffer.allocate(0);
        m_strCmpBuf = ByteBuffer.allocate(0);
        m_strWrkMem = ByteBuffer.allocate(0);
        m_strSendBuf = ByteBuffer.allocate(0);

        SetCmdPrefix("wppib\0\0".getBytes(), 7);
        m_Cotex = new ReentrantLock();
        m_Cond = m_Cotex.newCondition();

        IBCallbackAdaptor.setOnFunctionListener(new DLCAP_IB_FUNC.Function() {
            @Override
            public int function(IMAGE_BLOCK pImageBlock, byte[] strSource) throws WPSException {
                return IBCallback(pImageBlock);
            }
        });

        // Every one of the 256 command codes gets an entry object; only IB_ACK is given listeners
        // below.
        for(int i = 0; i < 256; i++) {
            m_RecvDataTable[i] = new RecvDataPtr();
            m_EventCommandTable[i] = new EventCommandPtr();
        }

        m_EventCommandTable[IB_ACK].setOnEventListener(new EventCommandPtr.EventCommand() {
            @Override
            public int function(byte[] commandData) throws WPSException {
                return OnRecvIbAck(commandData);
            }
        });
        m_RecvDataTable[IB_ACK].setOnEventListener(new RecvDataPtr.RecvData() {
            @Override
            public int function(ByteBuffer strBuffer) throws WPSException {
                return RecvIbAckData(strBuffer);
            }
        });

        MiniLzoJniWrapper.lzo_init();
    }// end function.

    // recv ib ack.
    public static final int IB_ACK = 16;

    // recv data.
    protected int RecvIbAckData(ByteBuffer strBuffer) throws WPSException {
        // Setting the limit to 4 makes the read stop after exactly one int, whatever the buffer's
        // capacity; the buffer must hold at least 4 bytes.
        strBuffer.clear();
        strBuffer.limit(Integer.SIZE/8);
        return ReadSocket(m_Socket,strBuffer);
    }// end function RecvIbAckData.

    /**
     * Decodes the first 4 bytes as a big-endian int (ByteBuffer's default order) and wakes any
     * sender waiting in WriteImageBlock, whose loop rereads the new value on its next check. It
     * needs at least 4 bytes and always returns 1.
     */
    protected int OnRecvIbAck(byte[] pulSerialNum) {
        // pulSerialNum is a integer length(4byte) source.
        ByteBuffer bb = ByteBuffer.wrap(pulSerialNum);
        // get the serial number.
        m_ulAckSerialNum = bb.getInt();
        // signalAll requires holding the condition's lock, otherwise it throws
        // IllegalMonitorStateException.
        m_Cotex.lock();
        try {
            // notify main thread.
            m_Cond.signalAll();
        } finally {
            m_Cotex.unlock();
        }
        return 1;
    }//end OnRecvIbAck

    /**
     * Writes the first 30 bytes of a block from position 0 of m_strSendBuf: the 7-byte divider,
     * bpp, a format byte, a zero byte, the capture time, the four corners shifted by the output
     * origin, the raw byte count and a checksum. WriteImageBlock calls it after clearing the
     * buffer and before appending the rest.
     */
    protected void WriteRectHeader(int elapse_time, short x1, short y1, short x2, short y2, int org_bytes) {
        int chksum;
        m_strSendBuf.rewind();
        m_strSendBuf.put(szAWINDIB.getBytes());

        m_strSendBuf.put(m_biDevBPP);

        // type.
        switch(m_SelectFmt) {
            case JPEG_FMT:
                m_strSendBuf.put((byte)4);  // 4=JPEG, 2=LZO.
                break;
            case H264_FMT:
                m_strSendBuf.put((byte)7); // 7=H264
                break;
            default:
                m_strSendBuf.put((byte)2);
        }// end switch

        m_strSendBuf.put((byte)0);

        // lMilliseconds.
        m_strSendBuf.putInt(elapse_time);

        // org_line.
        m_nXOffset &= ~0xF;
        m_nYOffset &= ~0xF;
        m_strSendBuf.putShort((short)(m_nXOffset + x1));
        m_strSendBuf.putShort((short)(m_nYOffset + y1));
        m_strSendBuf.putShort((short)(m_nXOffset + x2));
        m_strSendBuf.putShort((short)(m_nYOffset + y2));

        // rectIB.checksum.
        chksum = m_nXOffset * 2 + m_nYOffset * 2 + x1 + y1 + x2 + y2 + org_bytes;
        // rectIB.lBytes.
        m_strSendBuf.putInt(org_bytes);

        // rectIB.checksum.
        m_strSendBuf.putInt(chksum);
    }// End of function.

    /**
     * Keeps writing until buf is drained, retrying at once without sleeping when the channel
     * accepts nothing, for up to 20000 ms. It returns the total bytes written and leaves buf's
     * position at its limit. It throws a WPSException if bytes are left over, and wraps any
     * IOException in one.
     */
    protected int BestEffortSend(SocketChannel channel, ByteBuffer buf) throws WPSException {
        // default abort time: 20000 ms.
        long dwStartTime = System.currentTimeMillis();
        int nLen = 0;
        try {
            do {
                // main send
                int nWrite = channel.write(buf);
                nLen += nWrite;
            } while (buf.hasRemaining() && System.currentTimeMillis() - dwStartTime < 20000L);
            // ----------------------------------------------------------------------------
            if (buf.hasRemaining()) {
                throw new WPSException(-6528203, null, null, null);
            }
            return nLen;
        } catch(IOException e) {
            throw new WPSException(-6526000, null, null, e);
        }
    }// end function.

    // This function is not thread safety, it is called just AFTER each frame had been captured.
    protected int WriteImageBlock(IMAGE_BLOCK pImageBlock) throws Exception {
        long comp_buf_len, org_len;
        int x1, y1, x2, y2, w, h;
        FrameBufferBase.COLOR_FORMAT nColorFormat;
        int nRet = 0;
        int begin_time = (int) System.currentTimeMillis();

        // check socket but will not judge connect here.
        final SocketChannel channel = GetSocket();
        // With no socket, or a closed one, it sleeps 30 microseconds and drops the block.
        // Returning 0 lets IBCallback treat the drop as success.
        if(channel == null) {
            try {
                TimeUnit.MICROSECONDS.sleep(30);
            } catch(InterruptedException e) {
                Log.e(TAG, "IBClient:: ", e);
            }
            return 0;
        } else if(!channel.isOpen()) {
            try {
                TimeUnit.MICROSECONDS.sleep(30);
            } catch(InterruptedException e) {
                Log.e(TAG, "IBClient:: ", e);
            }
            return 0;
        }

        // In LZO mode the source becomes a view of m_strCmpBuf that starts m_nOverheadSize bytes
        // in and shares its array. The compressor then writes its output from index 0 of the same
        // array, and the overhead region is the space before the input.
        if(IB_FORMAT.LZO_FMT == m_SelectFmt) {
            m_strCmpBuf.position(m_nOverheadSize);
            m_strSrcBuf = m_strCmpBuf.slice();
            m_strCmpBuf.rewind();
        } else {
            m_strSrcBuf.rewind();
            m_strCmpBuf.rewind();
        }

        m_strSendBuf.clear();

        // Full-frame modes send one block per frame: only the block with sub-serial 1 is sent, the
        // others return 0, and the rectangle is the whole output area.
        if((IB_FORMAT.H264_FMT == m_SelectFmt) || (true == m_bFullscreenJPEG)) {
            if (1 != pImageBlock.usIbSerialNum)
                return 0;

            x1 = y1 = 0;
            x2 = m_nFbWidth - 1;
            y2 = m_nOutHeight - 1;
        }
        else if(IB_FORMAT.JPEG_FMT == m_SelectFmt) {
            // control rectangle number and edge length
            x1 = pImageBlock.rectIB.left & 0xFFF0;
            x2 = Math.min(m_nFbWidth - 1, (pImageBlock.rectIB.right + 32) | 0xF);

            y1 = (pImageBlock.rectIB.top & 0xFFF0);
            y2 = Math.min(m_nOutHeight - 1, (pImageBlock.rectIB.bottom + 32) | 0xF);
        } else {
            x1 = pImageBlock.rectIB.left;
            x2 = pImageBlock.rectIB.right;
            y1 = pImageBlock.rectIB.top;
            y2 = pImageBlock.rectIB.bottom;
        }// end if.

        w = x2 - x1 + 1;
        h = y2 - y1 + 1;

        // JPEG from 32-bit sources is encoded as X888, which drops alpha. H.264, or 32 bpp output
        // with alpha, uses 8888. Any other case keeps the block's own format.
        if( (pImageBlock.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888 ||
                pImageBlock.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888) &&
                IB_FORMAT.JPEG_FMT == m_SelectFmt ) {
            nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_X888;
        }
        else if(IB_FORMAT.H264_FMT == m_SelectFmt ||
                32 == m_biDevBPP && true == m_b32BppAlpha) {
            nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888;
        }
        else {
            nColorFormat = pImageBlock.nColorFormat;
        }

        // IBMask copies the rectangle from pFB into m_strSrcBuf in nColorFormat. When frames are
        // taken directly, pFB already holds the payload and m_strSrcBuf is left as it is.
        if(!Global.bGetFrameDirectly) {
            // use Blt to flush the image into pImageBlock.pFB which is m_dwFrameBufferSize sized.
            Size size = new Size(m_nFbWidth, m_nOutHeight);
            Rect rect = new Rect(x1, y1, x2, y2);
            DLCap.IBMask(m_strSrcBuf, pImageBlock.pFB.array(), size, rect, nColorFormat);
        }
        // The raw size counts the device bpp rather than the source's; for example 112x112 at 32
        // bpp is 50176 bytes.
        WriteRectHeader(pImageBlock.lMilliseconds, (short)x1, (short)y1, (short)x2, (short)y2,
                (m_biDevBPP / 8) * (w * h));
        // length in byte.
        org_len = (w * h) * (m_biDevBPP / 8);

        int t1 = (int)System.currentTimeMillis();

        switch(m_SelectFmt) {
            case JPEG_FMT: {
                if(Global.bGetFrameDirectly) {
                    // With direct frames, pFB already holds the encoded bytes and its limit is
                    // their length.
                    comp_buf_len = pImageBlock.pFB.limit();
                }
                else {
                    try {
                        // for jpeg encode.
                        int nJpegQuality = m_nJpegQuality;
                        int pixFmt = FbJni.FMT_BGR565;
                        switch(nColorFormat) {
                            case CF_16BPP_565:
                            case CF_16BPP_0555:
                                pixFmt = FbJni.FMT_BGR565;
                                break;
                            case CF_32BPP_0888:
                            case CF_32BPP_8888:
                            case CF_32BPP_X888:
                                if(m_strFileName.length() > 0) {
                                    pixFmt = FbJni.FMT_BGRA8888;
                                }
                                else {
                                    // we need know what the true pixel format of current frame buffer.
                                    pixFmt = DLCapCore.GetFbColorFormat();
                                }
                                break;
                        }

                        // In file mode the encoder rotates and uses m_nJpegQuality, and for 90 or
                        // 270 degrees the width and height are passed swapped. Without a file name
                        // it uses the frame buffer's bpp, Global.nQuality and no rotation, so
                        // m_nJpegQuality only takes effect in file mode.
                        if(m_strFileName.length() > 0) {
                            if (0 == m_nRotateDegree % 180)
                            {
                            	//If means fullframe buffer, so the color should be BGR565.
                            	if(m_strFileName.equals(IFLoader.IMAGE_BUF_ID) && (pImageBlock.nColorFormat != FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888) ) {
                            	    //Need convert BGR565 bitmap to BGRA8888 first
                            	    ImageUtilJni.BGR565ToBGRA8888(m_strSrcBuf.array() ,w ,h );
                            	    pixFmt = FbJni.FMT_BGRA8888;
                            	    comp_buf_len = TurboJpegJni.encodeJpeg(w, h, 32, nJpegQuality, pixFmt ,
                                            m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array() ,null, null);
                            	}
                            	else {
                                    comp_buf_len = TurboJpegJni.encodeJpeg(w, h, 32, nJpegQuality, pixFmt,
                                            m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array() ,null, null);
                            	}
                            }
                            else
                            {
                                comp_buf_len = TurboJpegJni.encodeJpeg(h, w, 32, nJpegQuality, pixFmt,
                                        m_nRotateDegree, m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array() ,null, null);
                            }
                        }
                        else {
                            comp_buf_len = TurboJpegJni.encodeJpeg(w, h, FbJni.getFbBpp(), Global.nQuality, pixFmt, 0,
                                    m_strSrcBuf.array(), m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null);
                        }

                        // The encoder returns the encoded byte count; the limit marks where the
                        // data ends.
                        m_strCmpBuf.limit((int)comp_buf_len);
                    } catch (Exception e) {
                        throw new WPSException(-6526000, null, null, e);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "IBClient:: ", e);
                        // Running out of memory while encoding is reported as a WPSException with
                        // the text "TOO LARGE" instead of an Error.
                        throw new WPSException(-6527003, "TOO LARGE", null, null);
                    }
                }
                break;
            }
            case H264_FMT: {
                // For H.264 the encoded length is pFB's limit.
                comp_buf_len = pImageBlock.pFB.limit();
                break;
            }
            default: {
                // compress.
                long[] comp_len = new long[1];
                // The input's offset in its array is passed so the native side can find it inside the
                // same array in LZO mode (m_nOverheadSize, see the slice taken above); 0 otherwise.
                MiniLzoJniWrapper.lzo1x_1_compress(m_strSrcBuf.array(), (int) org_len, m_strCmpBuf.array(), comp_len, m_strWrkMem.array(), m_strSrcBuf.arrayOffset());
                comp_buf_len = comp_len[0];
                break;
            }
        }// end switch.

        int t2 = (int)System.currentTimeMillis();
        // length in byte.
        m_strSendBuf.putInt((int)org_len);
        // length in byte.
        m_strSendBuf.putInt((int)comp_buf_len);

        // the end of RectHeader.
        m_strSendBuf.put(szVSMK.getBytes());
        // the version of the receiver.
        int version_num = 20070810;
        m_strSendBuf.putInt(version_num);

        // Data.
        if(!Global.bGetFrameDirectly)	// !m_bGetFrameDirectly -> lzo jpeg h264. copy the compressed data to send cache.
        {
            // The payload is copied from m_strCmpBuf, or from pFB for direct frames, to the
            // current position of the send cache.
            System.arraycopy(m_strCmpBuf.array(), 0, m_strSendBuf.array(), m_strSendBuf.position(), (int)comp_buf_len);
        }
        else // m_bGetFrameDirectly -> yuv. copy the raw data to send cache.
        {
            System.arraycopy(pImageBlock.pFB.array(), 0, m_strSendBuf.array(), m_strSendBuf.position(), (int)comp_buf_len);
        }

        // skip compress or raw data position.
        m_strSendBuf.position(m_strSendBuf.position() + (int)comp_buf_len);

        // ibTail serial number.
        // m_ulSerialNum is self-add.
        m_strSendBuf.putInt(++m_ulSerialNum);
        // ibTail.ucSplit.
        m_strSendBuf.put(m_ucSplit);
        // ibTail.usIbSerialNum.
        m_strSendBuf.putShort(pImageBlock.usIbSerialNum);
        // ibTail.usIbTotalNum.
        m_strSendBuf.putShort(pImageBlock.usIbTotalNum);
        // move by 27 bytes.
        m_strSendBuf.position(m_strSendBuf.position() + 27);
        // ibTail.szIBTAIL.
        m_strSendBuf.put(szIBTAIL.getBytes());

        int t3 = (int)System.currentTimeMillis();

        // the last to set limit size.
        m_strSendBuf.limit(m_strSendBuf.position());
        m_strSendBuf.rewind();

        nRet = BestEffortSend(GetSocket(), m_strSendBuf);

        int t4 = (int)System.currentTimeMillis();

        // Only blocks larger than 8192 bytes refresh the timestamp, so small updates do not count
        // as recent traffic.
        if(m_strSendBuf.limit() > 8192) {
            m_dwLastBibTime = System.currentTimeMillis();
        }

        // Flow control runs only after the first ack, with a nonzero queue size and while not
        // stopping. With a queue of 4 and an ack of 10, serials up to 13 pass at once, while
        // serial 14 waits.
        if( (0 != m_ulAckSerialNum) && (0 != m_nIbQueueSize) && !m_bNoMoreWaitAck) {
            // In LZH mode the wait is skipped when no large block was sent in the last 3000 ms.
            if ((IB_FORMAT.LZH_FMT == m_SelectFmt) && ((System.currentTimeMillis() - m_dwLastBibTime) > 3000)) {
                return m_strSendBuf.position();
            }

            // The wait is capped at 250 waits of 5 ms each (about 1.25 s); after that the block
            // counts as sent anyway.
            for(int nWait = 0; nWait < 250 && (!m_bNoMoreWaitAck); nWait++) {
                if(m_ulAckSerialNum + m_nIbQueueSize - 1 >= m_ulSerialNum) {
                    break; // success
                }
                m_Cotex.lock();
                try {
                    m_Cond.await(5L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "CmdClient:: ", e);
                } finally {
                    m_Cotex.unlock();
                }
            }// end for

            // After a full send, position equals limit, the size of the framed block; this
            // replaces BestEffortSend's count.
            nRet = m_strSendBuf.position();
        } else {
            nRet = m_strSendBuf.position();
        }

        return nRet;
    }// end function.

    /**
     * Rotates the pixels of pFB in place through native code. This happens only when the rotation
     * is not a multiple of 360, the format is not JPEG and a file name is set; JPEG rotates in the
     * encoder instead.
     */
    protected void ValidateLZOPhoto(IMAGE_BLOCK pImageBlock) {
        // Rotate non-JPEG photos by the requested degree.
        if((0 != m_nRotateDegree % 360) && (IB_FORMAT.JPEG_FMT != m_SelectFmt) && m_strFileName.length() > 0)
        {
            Log.i(TAG, "IBClient:: ValidateLZOPhoto() condition is true, so start to rotate.");

            int ch, cw;
            short biBitCount;

            ch = pImageBlock.rectIB.bottom - pImageBlock.rectIB.top + 1;
            cw = pImageBlock.rectIB.right - pImageBlock.rectIB.left + 1;
            // Bit depth is derived from the block size. For example, 8000 bytes over a 100x40
            // rectangle gives 16.
            biBitCount = (short) (pImageBlock.lBytes * 8 / ch / cw);

            // For 180 degrees the width is cw; for 90 or 270 the two dimensions are passed
            // swapped.
            ImageUtilJni.rotateBitmap(pImageBlock.pFB.array(), null,
                    0 == m_nRotateDegree % 180 ? cw : ch,
                    0 == m_nRotateDegree % 180 ? ch : cw,
                    biBitCount, m_nRotateDegree);

            pImageBlock.pFB.rewind();
            Log.i(TAG, "IBClient:: ValidateLZOPhoto() finished");
        }
    }

    /**
     * Handles one captured block: it sends the block whole or in bands, adds the bytes to
     * m_ldbDataCount and returns them. It returns 0 for a negative top and -10 for a negative send
     * result.
     */
    protected int IBCallback(IMAGE_BLOCK pImageBlock) throws WPSException {
        int chksum = 0;
        try {
            // A negative top means there is nothing to send; such a block is neither counted as a
            // frame nor sent.
            if (pImageBlock.rectIB.top >= 0) {
                m_nFrameCount++;
                // JPEG and H.264 blocks are always sent whole. Other blocks go out here only if
                // they fit in m_nMaxRectSize; larger ones are cut into bands below.
                if (pImageBlock.lBytes <= m_nMaxRectSize || IB_FORMAT.JPEG_FMT == m_SelectFmt || IB_FORMAT.H264_FMT == m_SelectFmt) {
                    ValidateLZOPhoto(pImageBlock);
                    chksum = WriteImageBlock(pImageBlock);
                    if (chksum < 0) return -10;
                }
            }//end if.

            if (pImageBlock.rectIB.top < 0) {
                chksum = 0;
            } else if (pImageBlock.lBytes > m_nMaxRectSize && // many intra-rects, can split.
                    IB_FORMAT.JPEG_FMT != m_SelectFmt && // not divide when jpeg.
                    IB_FORMAT.H264_FMT != m_SelectFmt) { // media codec, don't divide it.

                // The bands are cut on a copy, whose rectangle and byte count are rewritten for
                // each band.
                IMAGE_BLOCK ImageBlockCopy = new IMAGE_BLOCK(pImageBlock);
                int bottom = ImageBlockCopy.rectIB.bottom;
                int ch, cw, nBlockCount;
                int nBlock;
                short biBitCount;
                ch = ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1;
                cw = ImageBlockCopy.rectIB.right - ImageBlockCopy.rectIB.left + 1;
                biBitCount = (short) (ImageBlockCopy.lBytes * 8 / ch / cw);

                ValidateLZOPhoto(ImageBlockCopy);   //Do photo rotate, if condition O.K.

                // Rounds the band count up. For example, 3,000,000 bytes with a limit of 1,572,864
                // gives 2 bands.
                nBlockCount = (ImageBlockCopy.lBytes + m_nMaxRectSize - 1) / m_nMaxRectSize;

                for (nBlock = 0; nBlock < nBlockCount - 1; nBlock++) {
                    // Each band except the last has ch / nBlockCount rows. For example, 601 rows
                    // in 2 bands gives 300 rows, and the last band takes the other 301.
                    ImageBlockCopy.rectIB.bottom = ImageBlockCopy.rectIB.top + ch / nBlockCount - 1;
                    ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) *
                            cw * biBitCount / 8;
                    chksum += WriteImageBlock(ImageBlockCopy);
                    if (chksum < 0) return -10;
                    // The next band starts below this one; only the first band keeps the capture
                    // time.
                    ImageBlockCopy.rectIB.top = ImageBlockCopy.rectIB.bottom + 1;
                    ImageBlockCopy.lMilliseconds = 0;
                }//end for.

                ImageBlockCopy.rectIB.bottom = bottom;
                ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) *
                        cw * biBitCount / 8;
                chksum += WriteImageBlock(ImageBlockCopy);
                if (chksum < 0) return -10;
                // m_ldbDataCount sums the sizes of the framed blocks actually sent.
                m_ldbDataCount += chksum;
                return chksum;
            } else {
                m_ldbDataCount += chksum;
            }//end if.
        } catch(WPSException e) {
            throw e;
        } catch(Exception e) {
            throw new WPSException(-6526000, null, null, e);
        }
        return chksum;
    }// end function IBCallback.

    /**
     * Returns the window size if it fits the device. Otherwise, keeping the aspect ratio, the
     * tighter axis is fitted, so 1920x1080 into 1280x800 gives 1280x720 (1280/1920 < 800/1080).
     * Without it, the device size is returned. The results go through relative puts, so the
     * buffers should be at position 0.
     */
    protected void CalcOutputSize(int nWndWidth, int nWndHeight, int nDevWidth, int nDevHeight, boolean bMaintainAspectRatio,
                                  IntBuffer nOutWidth, IntBuffer nOutHeight) {
        if(nWndWidth <= nDevWidth && nWndHeight <= nDevHeight) {
            nOutWidth.put(nWndWidth);
            nOutHeight.put(nWndHeight);
        }
        else {
            if(bMaintainAspectRatio) {
                if((float)nDevWidth / nWndWidth < (float)nDevHeight / nWndHeight) {
                    nOutWidth.put(nDevWidth);
                    nOutHeight.put(nWndHeight * nDevWidth / nWndWidth);
                }
                else {
                    nOutHeight.put(nDevHeight);
                    nOutWidth.put(nWndWidth * nDevHeight / nWndHeight);
                }
            }
            else {
                nOutWidth.put(nDevWidth);
                nOutHeight.put(nDevHeight);
            }
        }
    }

    /**
     * When true, HandShake requires the 12-byte greeting before it accepts a socket.
     */
    public void SetIbHandshake(boolean bIbHandshake) {
        m_bIbHandshake = bIbHandshake;
    }

    // connect.
    public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort, boolean bWriteOnly) throws WPSException {
        String strIP = addrHost.getHostAddress();
        Log.d(TAG, String.format("IBClient:: OpenConnect %s %d", strIP, vecPort.size()));
        m_mapHandshake.clear();
        return super.OpenConnect(strIP, vecPort, bWriteOnly, 10);
    }// end function.

    /**
     * A nonempty name makes Start use the device size and 32 bpp for JPEG, and skip the capture
     * service. WriteImageBlock then encodes JPEG with rotation and m_nJpegQuality.
     */
    public void SetFileName(String szFileName) {
        m_strFileName = szFileName;
        Global.dlcapPool.SetFileName(m_strFileName);
    }

    /**
     * Kept in the fields and forwarded to the capture pool.
     */
    public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp) {
        m_imgBuf = imgBuf;
        m_imgBufWidth = width;
        m_imgBufHeight = height;
        m_imgBufBpp = bpp;

        Global.dlcapPool.SetImageBuffer(imgBuf, width, height, bpp );
    }

    public void SetCursorMode(boolean bCursorMode) {
        m_bCursorMode = bCursorMode;
    }

    public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {
        m_hCapWnd = hCapWnd;
        m_bBitBltCap = bBitBltCap;
    }

    public void SetScreenCapture(int nCapScr) {
        m_nCapScr = nCapScr;
    }

    public void Set16BitRGB(boolean bRGB565) {
        Log.d(TAG, String.format("IBClient:: Set16BitRGB %s", bRGB565));
        Global.dlcapPool.Set16BitRGB(bRGB565);
    }

    /**
     * 0 turns the ack wait in WriteImageBlock off.
     */
    public void SetIbQueueSize(int nIbQueueSize) {
        m_nIbQueueSize = nIbQueueSize;
    }

    public void SetJpegQuality(int nJpegQuality) {
        m_nJpegQuality = nJpegQuality;
    }

    /**
     * Read only by Start, so a change takes effect at the next Start.
     */
    public void SetIbBufSize(int nIbBufSize) {
        m_nIbBufSize = nIbBufSize;
    }

    public void SetAvoidScanRace(boolean bAvoidScanRace) {
        m_bAvoidScanRace = bAvoidScanRace;
    }

    /**
     * Full-screen JPEG sends one whole frame per capture, so dirty-rect scanning is turned off
     * globally to match.
     */
    public void SetFullscreenJPEG(boolean bFullscreenJPEG) {
        m_bFullscreenJPEG = bFullscreenJPEG;
        Global.bEnableScanDirtyRect = !m_bFullscreenJPEG;
    }

    public void SetCapLayer(boolean bCapLayer) {
        Global.dlcapPool.SetCapLayer(bCapLayer);
    }

    public void SetRectDist(int nRectDist) {
        Global.dlcapPool.SetRectDist(nRectDist);
    }

    public void SetMaxFrameTime(int nMaxFrameTime) {
        Global.dlcapPool.SetMaxFrameTime(nMaxFrameTime);
    }

    public void SetMaxFPS(int nMaxFPS) {
        Global.dlcapPool.SetMaxFPS(nMaxFPS);
    }

    /**
     * With both values set and no file name, Start starts this service in place of the capture
     * engine, and Stop stops it.
     */
    public void SetAndroidScreenCapService(Context pCoreEngineContext,
                                           Class<?> pServiceClassInCoreEnginePackage) {
        m_SvcPkgContext = pCoreEngineContext;
        m_SvcClass = pServiceClassInCoreEnginePackage;
    }

    // connect and start send frame buffer.
    public int Start(int nDevWidth, int nDevHeight, byte biDevBPP, byte ucSplit, IB_FORMAT SelectFmt,
                     boolean b32BppAlpha, float fResizeFactor, int rotateDegree, TRI_BOOL tbMaintainAspectRatio) throws WPSException {

        m_SelectFmt = SelectFmt;

        // JPEG and H.264 override the caller's bpp; other formats keep it. Rect distance 10000 is
        // used for full-frame modes and 128 for JPEG rectangles.
        if(IB_FORMAT.JPEG_FMT == SelectFmt) {
            if(m_strFileName.length() == 0) {
                // set vars
                if(m_bFullscreenJPEG) {
                    SetRectDist(10000);
                }
                else {
                    SetRectDist(128);
                }

                // set bpp
                biDevBPP = (byte)FbJni.getFbBpp();
                if(biDevBPP == -1) {
                    biDevBPP = 32;
                }
            }
            else {
                biDevBPP = 32;
            }
        }
        else if(IB_FORMAT.H264_FMT == SelectFmt) {
            SetRectDist(10000);
            biDevBPP = 32;
        }

        Log.d(TAG, String.format("IBClient:: Start devw:%d devh:%d bpp:%d split:%#2X fmt:%s 32alpha:%s",
                nDevWidth, nDevHeight, (int) biDevBPP, ucSplit, m_SelectFmt, b32BppAlpha));

        // Stop(false) also sets the shared buffers to null, so the allocation below creates them
        // afresh.
        Stop(false);      // stop anyway first.

        Global.dlcapPool.SetWindowCapture(m_hCapWnd, m_bBitBltCap);

        Global.dlcapPool.SetScreenCapture(m_nCapScr);

        Global.dlcapPool.SetCursorMode(m_bCursorMode);

        m_nRotateDegree = rotateDegree;
        Global.dlcapPool.SetRotateDegree(m_nRotateDegree);

        Global.dlcapPool.SetSelectFmt(m_SelectFmt);// set the image format when each rect encode.

        // without a file name use the window size, otherwise the device size.
        int nWndWidth, nWndHeight;
        // Live capture uses the pool's window size; file mode uses the device size.
        if(m_strFileName.length() == 0) {
            IntBuffer w = IntBuffer.allocate(1);
            IntBuffer h = IntBuffer.allocate(1);
            Global.dlcapPool.GetWindowSize(w, h);
            nWndWidth = w.get(0);
            nWndHeight = h.get(0);
        }
        else {
            nWndWidth = nDevWidth;
            nWndHeight = nDevHeight;
        }

        // For example, a 1920-pixel window with a factor of 0.5 becomes 960.
        nWndWidth = (int)(nWndWidth * fResizeFactor);
        nWndHeight = (int)(nWndHeight * fResizeFactor);

        // code split area.
        int nXOffset = 0;
        int nYOffset = 0;
        // Splits 1 to 4 halve the device: 2 moves the origin to the right half, 3 to the bottom
        // half, 4 to the bottom-right quarter, and 1 keeps the origin.
        if(ucSplit >= 1 && ucSplit <= 4) {
            switch(ucSplit) {
                case 2:
                    nXOffset = nDevWidth / 2;
                    break;
                case 3:
                    nYOffset = nDevHeight / 2;
                    break;
                case 4:
                    nXOffset = nDevWidth / 2;
                    nYOffset = nDevHeight / 2;
                    break;
            }// end switch.

            nDevWidth = nDevWidth / 2;
            nDevHeight = nDevHeight / 2;
        }// end if.

        IntBuffer nOutWidth = IntBuffer.allocate(1);
        IntBuffer nOutHeight = IntBuffer.allocate(1);
        boolean bMaintainAspectRatio;
        // 如果用户指定了宽高比，则返回指定的内容
        if(tbMaintainAspectRatio == TRI_BOOL.TRUE) {
            bMaintainAspectRatio = true;
        }
        else if(tbMaintainAspectRatio == TRI_BOOL.FALSE) {
            bMaintainAspectRatio = false;
        }
        else {
            if(ucSplit >= 1 && ucSplit <= 4) {
                bMaintainAspectRatio = false;
            }
            else {
                bMaintainAspectRatio = true;
            }
        }
        // 算出输出的窗口宽高
        CalcOutputSize(nWndWidth, nWndHeight, nDevWidth, nDevHeight, bMaintainAspectRatio, nOutWidth, nOutHeight);
        // 宽高的值都对齐16位
        nOutWidth.put(0, nOutWidth.get(0) & ~0xF);
        nOutHeight.put(0, nOutHeight.get(0) & ~0xF);
        // 居中显示，算出左、顶的边界
        nXOffset += (nDevWidth - nOutWidth.get(0)) / 2;
        nYOffset += (nDevHeight - nOutHeight.get(0)) / 2;
        // 又是一个对齐16
        if((nYOffset & ~0xF) < nDevHeight && (ucSplit == 3 || ucSplit == 4)) {
            nYOffset = (nYOffset & ~0xF) + 16;
        }
        if((nXOffset & ~0xF) < nDevWidth && (ucSplit == 2 || ucSplit == 4)) {
            nXOffset = (nXOffset & ~0xF) + 16;
        }

        Log.d(TAG, String.format("IBClient:: Start CalcSize x:%d y:%d wndw:%d wndh:%d outw:%d outh:%d",
                nXOffset, nYOffset, nWndWidth, nWndHeight, nOutWidth.get(0), nOutHeight.get(0)));

        // before while framebuffer's ready, you must set these options.
        Global.dlcapPool.SetBitCount(biDevBPP);

        // Registers IBCallbackAdaptor, so every captured block reaches IBCallback.
        Global.dlcapPool.Open(IBCallbackAdaptor, null, nOutWidth.get(0), nOutHeight.get(0));
        if (Global.dlcapPool.dlcap instanceof DLCapCore) // a capture error stops the session (OnError)
            ((DLCapCore) Global.dlcapPool.dlcap).SetErrorEventListener(this);

        Log.v(TAG, String.format("IBClient:: Start driverless screen capture engine."));

        IntBuffer wb = IntBuffer.allocate(1);
        IntBuffer hb = IntBuffer.allocate(1);
        // The frame buffer width may differ from the output width and sets the row width for all
        // buffer sizes.
        Global.dlcapPool.dlcap.GetFrameBufSize(wb, hb);
        m_nFbWidth = wb.get(0);
        int nFbHeight = hb.get(0);

        m_nDevWidth = nDevWidth;
        m_nDevHeight = nDevHeight;
        // Serial 0 makes the first block 1, and an ack of 0 keeps flow control off until the
        // receiver answers.
        m_ulSerialNum = m_ulAckSerialNum = 0;
        m_ucSplit = ucSplit;
        m_biDevBPP = biDevBPP;
        m_b32BppAlpha = b32BppAlpha;
        m_nXOffset = nXOffset;
        m_nYOffset = nYOffset;
        m_nOutWidth = nOutWidth.get(0);
        m_nOutHeight = nOutHeight.get(0);

        if(ucSplit >= 1 && ucSplit <= 4) {
            m_nMaxRectSize = (m_nIbBufSize / 4);
        }
        else {
            m_nMaxRectSize = m_nIbBufSize;
        }

        m_nFrameCount = 0;
        m_ldbDataCount = 0;

        // alloc memory.
        try {
            // enable lzo memory cache.
            if (IB_FORMAT.LZO_FMT == m_SelectFmt) {
                // overhead size: min(FbSize, 49151) + FbSize / 16 + 64 + 3, plus 3 more.
                int FbSize = Math.min(m_nMaxRectSize, (m_nFbWidth * nOutHeight.get(0) * biDevBPP / 8));

                int size = (FbSize > 49151) ? 49151 : FbSize;
                m_nOverheadSize = FbSize / 16 + 64 + 3 + size;
                m_nOverheadSize += 3;

                // alloc memory for buffer.
                if (m_strCmpBuf == null)
                    m_strCmpBuf = ByteBuffer.allocate(0);
                if (m_strCmpBuf.capacity() < m_nOverheadSize + FbSize)
                    m_strCmpBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
                else
                    m_strCmpBuf.clear();

                // send buffer: headers, tail and LZO's output, which can be longer than FbSize.
                if (m_strSendBuf == null)
                    m_strSendBuf = ByteBuffer.allocate(0);
                if (m_strSendBuf.capacity() < m_nOverheadSize + FbSize)
                    m_strSendBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
                else
                    m_strSendBuf.clear();


                // working memory for lzo1x_1_compress.
                if (m_strWrkMem == null)
                    m_strWrkMem = ByteBuffer.allocate(0);
                if (m_strWrkMem.capacity() < 65536)
                    m_strWrkMem = ByteBuffer.allocate(65536);
                else
                    m_strWrkMem.clear();
            } else {
                // * the divice bpp, not the bpp what you want to name in the callback later.
                int size = m_nFbWidth * nOutHeight.get(0) * biDevBPP / 8;
                if (m_strSrcBuf != null) {
                    if (m_strSrcBuf.capacity() >= size) {
                        m_strSrcBuf.limit(size);
                        Arrays.fill(m_strSrcBuf.array(), (byte) 0);
                        m_strSrcBuf.rewind();
                        Log.i(TAG, "IBClient:: Not allocate m_strSrcBuf but reset limit!");
                    } else {
                        m_strSrcBuf = ByteBuffer.allocate(0);
                        System.gc();
                        m_strSrcBuf = ByteBuffer.allocate(size);
                        Log.i(TAG, "IBClient:: Reallocate new buffer size for m_strSrcBuf");
                    }
                } else {
                    m_strSrcBuf = ByteBuffer.allocate(size);
                    Log.i(TAG, "IBClient:: Allocate new buffer for m_strSrcBuf");
                }

                // (size / 2) cache for compress. LZO's output (all formats but JPEG and H264) can be
                // input + input / 16 + 64 + 3 bytes, and the send cache adds 88 of headers and tail.
                size = m_strSrcBuf.capacity() / 2;
                if (IB_FORMAT.JPEG_FMT != m_SelectFmt && IB_FORMAT.H264_FMT != m_SelectFmt)
                    size = m_strSrcBuf.capacity() + m_strSrcBuf.capacity() / 16 + 64 + 3 + 88;
                if (m_strCmpBuf != null) {
                    if (m_strCmpBuf.capacity() >= size) {
                        m_strCmpBuf.limit(size);
                        Arrays.fill(m_strCmpBuf.array(), (byte) 0);
                        m_strCmpBuf.rewind();
                        Log.i(TAG, "IBClient:: Not allocate m_strCmpBuf but reset limit!");
                    } else {
                        m_strCmpBuf = ByteBuffer.allocate(0);
                        System.gc();
                        m_strCmpBuf = ByteBuffer.allocate(size);
                        Log.i(TAG, "IBClient:: Reallocate new buffer size for m_strCmpBuf");
                    }
                } else {
                    m_strCmpBuf = ByteBuffer.allocate(size);
                    Log.i(TAG, "IBClient:: Allocate new buffer for m_strCmpBuf");
                }

                // send cache.
                if (m_strSendBuf != null) {
                    if (m_strSendBuf.capacity() >= size) {
                        m_strSendBuf.limit(size);
                        Arrays.fill(m_strSendBuf.array(), (byte) 0);
                        m_strSendBuf.rewind();
                        Log.i(TAG, "IBClient:: Not allocate m_strSendBuf but reset limit!");
                    } else {
                        m_strSendBuf = ByteBuffer.allocate(0);
                        System.gc();
                        m_strSendBuf = ByteBuffer.allocate(size);
                        Log.i(TAG, "IBClient:: Reallocate new buffer size for m_strSendBuf");
                    }
                } else {
                    m_strSendBuf = ByteBuffer.allocate(size);
                    Log.i(TAG, "IBClient:: Allocate new buffer for m_strSendBuf");
                }

                // working memory for lzo1x_1_compress (all formats but JPEG and H264).
                if (m_strWrkMem == null)
                    m_strWrkMem = ByteBuffer.allocate(65536);
            }// end if.
        } catch(Exception e) {
            Log.e(TAG, "IBClient:: ", e);
            throw new WPSException(-6526000, null, null, e);
        } catch(OutOfMemoryError e) {
            Log.e(TAG, "IBClient:: ", e);
            throw new WPSException(-6526000, null, null, e);
        }

        Log.d(TAG, String.format("IBClient:: Start vars fbw:%d fbh:%d maxfb:%d", m_nFbWidth, nFbHeight, m_nMaxRectSize));

        // Start now.
        if(m_strFileName.length() <= 0 && m_SvcPkgContext != null && m_SvcClass != null) {
            ((DLCapCore) Global.dlcapPool.dlcap).SetErrorEventListener(this);
            m_SvcPkgContext.startService(new Intent(m_SvcPkgContext, m_SvcClass));
        } else if(!Global.dlcapPool.dlcap.Start()) {
            throw new WPSException(-6528202, null, null, null);
        }

        return 0;
    }// end function.

    /**
     * Waits until 1000 ms have passed since the last large block; for example, if it was sent 300
     * ms ago, this sleeps 700 ms. Values outside 1 to 1000 ms cause no sleep.
     */
    protected void WaitIbQueueDone(boolean bWaitIbQueueDone) throws WPSException {
        if(bWaitIbQueueDone) {
            int nSleepTime = 1000 - ((int)(System.currentTimeMillis() - m_dwLastBibTime));
            if(nSleepTime > 0 && nSleepTime <= 1000) {
                try {
                    TimeUnit.MILLISECONDS.sleep(nSleepTime);
                } catch(InterruptedException e) {
                    throw new WPSException(-6526000, null, null, e);
                }
            }
        }
    }

    // stop and free buf.
    public int Stop(boolean bWaitIbQueueDone) throws WPSException {
        Log.d(TAG, String.format("IBClient:: Stop %s", GetStatus()));

        // Set before Close so that a sender waiting for acks exits; cleared again once capture is
        // closed.
        m_bNoMoreWaitAck = true;

        FrameBufferBase.STATUS dlcapStatus;
        if(Global.dlcapPool.dlcap == null) {
            dlcapStatus = FrameBufferBase.STATUS.STATUS_STOP;
        }
        else {
            dlcapStatus = Global.dlcapPool.dlcap.GetStatus();
        }

        if(FrameBufferBase.STATUS.STATUS_STOP != dlcapStatus) {
            Global.dlcapPool.dlcap.Close();
            WaitIbQueueDone(bWaitIbQueueDone);
        }

        m_bNoMoreWaitAck = false;

        if(m_SvcPkgContext != null && m_SvcClass != null) {
            m_SvcPkgContext.stopService(new Intent(m_SvcPkgContext, m_SvcClass));
        }

        // remove all alloced buffer.
        m_strWrkMem = m_strSrcBuf = m_strCmpBuf = m_strSendBuf = null;
        System.gc();

        return 0;
    }//end function.

    /**
     * Forwards to the capture engine; does nothing when there is none.
     */
    public int Pause() {
        Log.d(TAG, String.format("IBClient:: Pause %s", GetStatus()));
        if(Global.dlcapPool.dlcap != null) {
            Global.dlcapPool.dlcap.Pause();
        }

        return 0;
    }

    public int Resume() {
        Log.d(TAG, String.format("IBClient:: Resume %s", GetStatus()));
        if(Global.dlcapPool.dlcap != null) {
            Global.dlcapPool.dlcap.Resume();
        }

        return 0;
    }

    public void RefreshScreenImage() throws WPSException {
        Log.v(TAG, String.format("IBClient:: RefreshScreenImage"));
        if(Global.dlcapPool.dlcap != null) {
            Global.dlcapPool.dlcap.RefreshScreen();
        }
    }

    public void SetCursorPosition(Point point) {
        Log.d(TAG, String.format("IBClient:: SetCursorPosition (%d,%d)", point.x, point.y));
        if(Global.dlcapPool.dlcap != null) {
            Global.dlcapPool.dlcap.SetCursorPosition(point);
        }
    }

    /**
     * Without a connection the status is always DISCONNECTED; connected with no capture engine, it
     * is STOP.
     */
    public STATUS GetStatus() {
        STATUS nStatus;
        if(IsConnected()) {
            if(Global.dlcapPool.dlcap != null) {
                switch(Global.dlcapPool.dlcap.GetStatus()) {
                    case STATUS_STOP:
                        nStatus = STATUS.STATUS_STOP;
                        break;
                    case STATUS_PLAY:
                        nStatus = STATUS.STATUS_PLAY;
                        break;
                    case STATUS_PAUSE:
                        nStatus = STATUS.STATUS_PAUSE;
                        break;
                    default:
                        nStatus = STATUS.STATUS_DISCONNECTED;
                        break;
                }//end switch.
            } else {
                nStatus = STATUS.STATUS_STOP;
            }
        } else {
            nStatus = STATUS.STATUS_DISCONNECTED;
        }
        return nStatus;
    }// end function.

    public int GetFrameCount() {
        return m_nFrameCount;
    }// end function.

    public long GetDataCount() {
        return m_ldbDataCount;
    }// end function.

    /**
     * Stop errors are only logged, so the base connection is always closed afterwards.
     */
    @Override
    public void CloseConnect() {
        Log.d(TAG, String.format("IBClient:: CloseConnect"));
        try {
            Stop(false);
            m_LastIBPort = -1;
        } catch(WPSException e) {
            Log.e(TAG, "IBClient:: ", e);
        }

        super.CloseConnect();
    }// end function.

    /**
     * Clears the handshake port when the socket drops, then hands the event to ProtocolBase.
     */
    @Override
    public void OnConnectClose() {
        Log.w(TAG, String.format("IBClient:: IB socket disconnected!"));
        m_LastIBPort = -1;
        super.OnConnectClose();
    }// END

    public int GetLastIBPort() {
        return m_LastIBPort;
    }

    /**
     * Runs the base handshake, then, if the greeting is required, reads up to 12 bytes with a 700
     * timeout into a per-socket buffer. It returns 0 and records the remote port only when all 12
     * bytes match. A partial read keeps its bytes in the map and returns -1.
     */
    @Override
    protected int HandShake(SocketChannel sock) {
        super.HandShake(sock);

        if(!m_bIbHandshake) {
            return 0;
        }

        if(m_mapHandshake.get(sock) == null)
            m_mapHandshake.put(sock, ByteBuffer.allocate(12));

        try {
            int nLen = ReadSocketTimeout(sock, m_mapHandshake.get(sock), 700);
            if(nLen == 0) {
                return -1;
            }
        } catch(WPSException e) {
            return -1;
        }

        // The expected greeting: the 7-byte command prefix, then IB_ACK, then four zero bytes.
        byte[] sample = new byte[12];
        sample[0] = 119; // w
        sample[1] = 112; // p
        sample[2] = 112; // p
        sample[3] = 105; // i
        sample[4] = 98;  // b
        sample[5] = 0;   // \0
        sample[6] = 0;   // \0
        sample[7] = IB_ACK;
        sample[8] = 0;
        sample[9] = 0;
        sample[10] = 0;
        sample[11] = 0;
        ByteBuffer bb = ByteBuffer.wrap(sample);

        // The bytes are compared only once the buffer is full. ByteBuffer.equals compares the
        // remaining bytes, so the rewind makes all 12 count.
        if(!m_mapHandshake.get(sock).hasRemaining()) {
            m_mapHandshake.get(sock).rewind();
            if(m_mapHandshake.get(sock).equals(bb)) {
                Log.i(TAG, "IBClient:: IB connection handshake OK!");
                m_LastIBPort = sock.socket().getPort();
                return 0;
            }
        }

        return -1;
    }

    /**
     * Nothing is done per frame.
     */
    @Override
    public void OnFinishSendOneFrame(int capTime, int sendTime) {
    }

    /**
     * Only logs the code reported by the capture core.
     */
    @Override
    public void OnError(int errorCode) {
        Log.w(TAG, "IBClient:: Got the error from DLCapCore: " + errorCode);
    }

}//end class.

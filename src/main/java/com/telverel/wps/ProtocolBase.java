package com.telverel.wps;

import android.util.Log;

import com.telverel.util.Pair;
import com.telverel.util.UnsignedByte;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProtocolBase {//basic socket connection layer
	public static final int	bufSize = 512;
	protected static final int NO_ANS = 0;
	protected static final int DISCONNECT = 1;

	public SocketChannel m_Socket;
	protected short				m_ExpectAns;
	protected EventCommandPtr m_EventCommandTable[]= new EventCommandPtr[256];
	private	   byte eventBuffer[] = new byte[bufSize];
	private    Pair<Byte,byte[]> pair = null;
	protected RecvDataPtr m_RecvDataTable[]= new RecvDataPtr[256];

	protected ReentrantLock		m_DispMutex = new ReentrantLock();
	protected ReentrantLock		m_NetMutex = new ReentrantLock();
	protected ReentrantLock		m_OpenMutex = new ReentrantLock();
	protected ReentrantLock		m_PrefixMutex = new ReentrantLock();
	protected Lock              m_DispCotex = new ReentrantLock(); 
	protected Lock              m_NetCotex = new ReentrantLock();
	protected Condition         m_DispCondNotEmpty = m_DispCotex.newCondition();
	protected Condition         m_DispCondNotFull  = m_DispCotex.newCondition();
	protected Condition         m_NetCond = m_NetCotex.newCondition();

	protected final String className = this.getClass().getSimpleName();

	protected ThreadGroup			   m_pThreadGroup = null;
	protected Thread				   m_pDispatcherThread = null;
	protected Thread				   m_pConnectCloseThread = null;
	protected Selector           m_Selector;
	protected Selector           m_OpenSelector;
	protected TimeUnit m_NetTimeUnit;
	protected TimeUnit m_DispTimeUnit;
	
	protected volatile boolean	m_bKeepThread;
	protected boolean						m_bFuncPending;
	protected ByteBuffer 			m_strCmdData; //in TCP-IP condition, we need to wrap a PREFIX at the head of the buffer
	protected LinkedBlockingQueue<Pair<Byte,byte[]>> m_dqBuffer;
	protected ByteBuffer  m_strPrefix; //internal Prefix. If this is empty, the prefix verification is skipped.
	protected ByteBuffer  m_strCustPrefix; //user define custom prefix
	
	ProtocolBase() throws WPSException
	{
		try
		{
			System.setProperty("java.net.preferIPv6Addresses", "false");
			m_Socket = SocketChannel.open();
			m_Selector = Selector.open();
			m_OpenSelector = Selector.open();
		}
		catch (Exception e)
		{
			throw new WPSException(-6526000, null, null, e);
		}
		m_bKeepThread = false;
		m_bFuncPending = false;
		m_strCmdData = ByteBuffer.allocate(2048);
		m_strCmdData.limit(1);
		// Starts with no prefix. The limit of 1 leaves room only for the command byte until
		// SetCmdPrefix is called.
		m_dqBuffer = new LinkedBlockingQueue<Pair<Byte,byte[]>>();
		m_strPrefix = ByteBuffer.wrap("".getBytes());
		m_strCustPrefix = ByteBuffer.wrap("".getBytes());
	}
	
	/**
	 * Reads until buf is full or end of stream. timeout is in milliseconds and is checked only
	 * when a read returns 0, so it only applies to non-blocking channels.
	 */
	public static int ReadSocketTimeout(SocketChannel s, ByteBuffer buf,int timeout) throws WPSException
	{
		int nRead;
		int	nLen=0;
		long T0,T1;
		try
		{
			T0 = System.currentTimeMillis();
			while (buf.hasRemaining())
			{
				nRead = s.read(buf);
				if (nRead > 0)
				{	
					nLen += nRead;
				} else
				if (nRead == 0)
				{
					T1 = System.currentTimeMillis();
					if ((T1 - T0) > timeout)
						throw new Exception(String.format("Socket read timeout in %d ms.", timeout));
				} else
					break;			
			}
			return nLen;
		} catch (Exception e)
		{
			throw new WPSException(-6526000, null, null, e);
		}
	}
	
	/**
	 * Loops until buf is full or end of stream, and returns the bytes read. On a non-blocking
	 * channel with no data this keeps spinning.
	 */
	public static int ReadSocket(SocketChannel s, ByteBuffer buf)  throws WPSException
	{
		try
		{
			int nRead;
			int	nLen=0;
			while (buf.hasRemaining())
			{
				nRead = s.read(buf);
				if (nRead == -1)
					break;
				nLen += nRead;
			}
			return nLen;
		} catch (Exception e)
		{
			throw new WPSException(-6526000, null, null, e);
		}
	}
	
	/**
	 * Loops until every remaining byte is written, which can spin while a non-blocking send buffer
	 * is full.
	 */
	public static int WriteSocket(SocketChannel s, ByteBuffer buf)  throws WPSException
	{
		int nWrite;
		int	nLen=0;
		try
		{
			while (buf.hasRemaining())
			{
				nWrite = s.write(buf);
				nLen += nWrite;
			}
			return nLen;
		} catch(Exception e)
		{
			throw new WPSException(-6526000, null, null, e);
		}
	}
	
	// Expectedly, this is hack the hostName of an IP address. Usually, this is used to bypass the DNS lookup
	// which is inevitable to perform a network communication.
	public void injectHostName(InetAddress inetAddr) {
		// The literal address becomes the host name, so later lookups of that name need no reverse
		// DNS.
		String hostName = "MOPRECEIVER";
		try{
			hostName = inetAddr.getHostAddress();
			Field field=InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			field.set(inetAddr, hostName);
		} catch (Exception e) {
			Log.e("AWSENDER", "failed injecting hostName for InetAddress: "  + hostName + ": " +e );
		}
	}
	
	/**
	 * A read total of 0 is treated as a disconnect. m_ExpectAns is set so that a waiting
	 * RequestCommand reports a disconnect and not a timeout.
	 */
	public void CHK_SOCK_ERR(int nLen) throws WPSException
	{
		if (nLen==0)
		{
			m_ExpectAns = DISCONNECT;
			throw new WPSException(-6528002, null, null, null);
		}
	}
	
	/**
	 * sPrefix is copied into the front of m_strCmdData, and m_strPrefix keeps that prefix. The
	 * later command builders start writing at m_strPrefix.capacity(), so they assume nLen equals
	 * sPrefix.length.
	 */
	public void SetCmdPrefix(byte []sPrefix, int nLen)
	{
		Log.d("AWSENDER", String.format("ProtocolBase:: SetCmdPrefix %d",nLen));
		m_PrefixMutex.lock();
		try{
			m_strPrefix = ByteBuffer.wrap(sPrefix);
			m_strPrefix.limit(nLen);
			m_strCmdData.limit(nLen+1);
			m_strCmdData.rewind();
			m_strCmdData.put(sPrefix, 0, nLen);
		}
	    finally
		{
			m_PrefixMutex.unlock();
		}
	}
	
	public void SetCustCmdPrefix(byte []sPrefix)
	{
		Log.v("AWSENDER","ProtocolBase:: SetCustCmdPrefix");
		m_strCustPrefix = ByteBuffer.wrap(sPrefix);
	}
	
	public int OpenConnect(String szHost, Vector<Short> vecPort, boolean bWriteOnly, int nTimeout) throws WPSException
	{
		int				i;
		Vector<SocketChannel> vecSocketChannel;

		Log.d("AWSENDER", String.format("ProtocolBase:: OpenConnect %1$s %2$d %3$s %4$d", szHost, vecPort.size(), bWriteOnly, nTimeout));

		m_OpenMutex.lock();
		try {
			// Must ensure that any pending call not in-process.
			if (IsFuncPending())
				throw new WPSException(-6527002, "ProtocolBase::OpenConnect", null, null);

			CloseConnect();

			if (m_Socket.isOpen())
				throw new WPSException(-6528005, null, null, null);

			// Supported ports might be empty, we should check it out.
			if(vecPort.isEmpty())
				throw new WPSException(-6528004, null, null, null);

			vecSocketChannel = new Vector<SocketChannel>();

			// One non-blocking channel is opened per candidate port, and all of them connect at
			// once. The first channel to finish connecting and pass HandShake becomes m_Socket.
			for (i=0; i<vecPort.size(); ++i)
			{
				SocketChannel socketChannel;
				try {
					socketChannel = SocketChannel.open();
				} catch (IOException e)
				{
					throw new WPSException(-6526000, null, null, e);
				}

				try {
					vecSocketChannel.addElement(socketChannel);
					socketChannel.socket().setOOBInline(true);
					socketChannel.socket().setTcpNoDelay(true);
					Log.i("AWSENDER", "ProtocolBase:: Initial send buffer size = "+socketChannel.socket().getSendBufferSize());
					socketChannel.socket().setSoTimeout(30000);
					socketChannel.configureBlocking(false);
					socketChannel.socket().bind(null);
					long T0,T1;
					T0 = System.currentTimeMillis();
					
					// Convert to InetAddress such that manual hostName injection can circumvent the DNS lookup.
					String[] addrArray = szHost.split("\\.");
					byte[] szHostIP = new byte[4];
					for (int j = 0; j < addrArray.length; j++)
						szHostIP[j] = (byte) Integer.parseInt(addrArray[j]); 
					
					InetAddress inetAddr = InetAddress.getByAddress(szHostIP);
					injectHostName(inetAddr);
					
					boolean ret = socketChannel.connect(new InetSocketAddress(inetAddr, vecPort.elementAt(i)));
					boolean bTakeTooMuchTimeConnect = false;
					T1 = System.currentTimeMillis();
					// A connect call that itself takes over 3 s stops the loop from opening
					// further ports. The channels opened so far still take part in the select
					// below.
					if( (T1-T0) > 3000 ) {
						bTakeTooMuchTimeConnect = true;
						Log.w("AWSENDER", String.format("ProtocolBase:: Socket connection took too much time ( %d ms). The connection may be unstable.", T1-T0));

						Log.w("AWSENDER", "ProtocolBase:: There must be something wrong such as DNS error. Try to fix by abandoning other ports.");
					}
					else
						Log.d("AWSENDER", String.format("ProtocolBase:: Socket connection takes %d ms", T1-T0));

					if (ret) {
						Log.i("AWSENDER", "ProtocolBase:: Conection was established.");
					} else {
						Log.i("AWSENDER", "ProtocolBase:: This channel is in non-blocking mode and the connection operation is in progress.");
					}

					if (bTakeTooMuchTimeConnect){
						break;
					}
				}
				catch (Exception e)
				{
					Log.e("AWSENDER", "ProtocolBase:: ", e);
				}
				
			    //Avoid frequent creation and annihilation of sockets, if sequential connection fails.
				if (i != vecPort.size()-1){
					try {
						TimeUnit.MILLISECONDS.sleep(30);
					} catch (InterruptedException e1) {
						Log.e("AWSENDER", "ProtocolBase:: ", e1);
					}
				}
			}

			// keep the selector open to detect the arrived message. 
			try {
				if(m_OpenSelector.isOpen() == false){
					m_OpenSelector = Selector.open();
				}
			}
			catch (IOException e) { 
				throw new WPSException(-6526000, null, null, e);
			} 
			
			long dwBegin;
			SocketChannel channel;
			dwBegin = System.currentTimeMillis();
			
			Set<SelectionKey> keys;
			boolean bConnReady = false;
			for ( i = 0 ; i < vecSocketChannel.size() ; i++ ){
				try {
					vecSocketChannel.elementAt(i).register(m_OpenSelector, SelectionKey.OP_CONNECT);
				}
				catch (Exception e) {
					throw new WPSException(-6526000, null, null, e);
				}
			}
			
			boolean bRetry = true;
			// nTimeout is given in seconds. select waits up to 500 ms, so the deadline is checked
			// about twice a second.
			while((System.currentTimeMillis()-dwBegin) < nTimeout*1000) {
				long T0 = System.currentTimeMillis();
				try
				{
					if (m_OpenSelector.select(500) > 0) { 
						keys = m_OpenSelector.selectedKeys(); 
						Iterator<SelectionKey> it = keys.iterator(); 
						while(it.hasNext()) {
							SelectionKey key = it.next(); 
							it.remove();
							channel = (SocketChannel)key.channel();
							// if there is any activity on the channel, assume the connection is finish.
							// However, some message has been delayed to arrive, this may cause to connect failed 
							// in back-to-back connecting situation.
							if(key.isConnectable() && channel.isConnectionPending())
							{
								try
								{
									channel.finishConnect();
								}
								catch(Exception e)
								{ 
									Log.e("AWSENDER", "ProtocolBase:: ", e);
									// A channel whose finishConnect fails is closed and dropped.
									// Once no channels are left, retrying stops early.
									for(i=0;i<vecSocketChannel.size() ; i++) {
										if(vecSocketChannel.elementAt(i) == channel) {
											vecSocketChannel.elementAt(i).close();
											vecSocketChannel.removeElementAt(i);
										}
									}
									if(vecSocketChannel.size() <= 0) {
										bRetry = false;
										break;
									}
									continue;
								} 

								bConnReady = true;
								// if Handshaking if success, then close all other socket.
								if( HandShake(channel) >=0)
								{
									for(i=0; i<vecSocketChannel.size();i++) {
										if(vecSocketChannel.elementAt(i) != channel) {
											vecSocketChannel.elementAt(i).close();
										}
										else{ 
											m_Socket = vecSocketChannel.elementAt(i); 
											Log.i("AWSENDER", String.format("ProtocolBase:: Connection on remote port: %d took %d ms to finish.", channel.socket().getPort(), System.currentTimeMillis()-T0));
										}
									}
									bRetry = false;
									break;
								}else {
									Log.w("AWSENDER", "ProtocolBase:: Handshake Failed on remote port: " + channel.socket().getPort());
								}
								
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.e("AWSENDER","ProtocolBase:: ",e);
				}
				
				m_bFuncPending = true;
				m_bFuncPending = false;

				// stop retrying once a socket is connected or none of the sockets is left.
				if(bRetry == false)
					break;
			}
			// bConnReady tells two failures apart. If some port connected but every handshake
			// failed, the error differs from the one for no port connecting at all.
			if (!m_Socket.isConnected())
			{
				for (i=0; i<vecSocketChannel.size(); ++i)
				{
					try {
						vecSocketChannel.elementAt(i).close();
					} catch (IOException e) {
					}
				}
				if (bConnReady){
					throw new WPSException(-6528006, null, null, null);
				}
				String stmPort = new String();
				for (i=0; i<vecPort.size(); ++i)
				{
					String sz = vecPort.elementAt(i).toString();
					stmPort = stmPort + (sz + " ");
				}
				throw new WPSException(-6528001, szHost, stmPort, null);
			}
			
			// Waits for any earlier dispatcher to end before m_bKeepThread is set to true again.
			// Otherwise an old thread would keep running.
			ResetThreadPtr(m_pDispatcherThread);
			m_bKeepThread = true;

			m_pThreadGroup = new ThreadGroup("ProtocolBase");
			if (m_pThreadGroup == null)
			{
				CloseConnect();
				throw new WPSException(-6527001, "m_pThreadGroup", null, null);
			}

			NetworkThread(m_pThreadGroup, "NetworkThread");
			// In write-only mode no dispatcher is started. Events are still queued by the network
			// thread, but nothing takes them off the queue.
			if (!bWriteOnly) {
				m_dqBuffer.clear();
				DispatcherThread(null, "DispatcherThread");
			}
			return 0;
		} finally {
			m_OpenMutex.unlock();
		}

	}
	  
	synchronized public int RequestCommand(int ReqID, int AnsID, String szCmd, byte[] strData, boolean bPeekAllMessage, int nTimeout) throws WPSException
	{
		Log.d("AWSENDER", String.format("ProtocolBase:: ==> RequestCommand Req:%1$#x Ans:%2$#x %3$s %4$d %5$s %6$d %7$s", ReqID, AnsID, szCmd, strData.length, bPeekAllMessage, nTimeout, m_bFuncPending));
		m_NetMutex.lock(); 
		try {
			if (m_bFuncPending)
				throw new WPSException(-6527002, "ProtocolBase::RequestCommand", null, null);
			
			// Layout of the command buffer: the prefix sits at the start, followed by 1 byte of
			// ReqID, then the payload. With a 4-byte prefix and a 10-byte payload the limit is 15.
			// The prefix bytes are written once by SetCmdPrefix and are not rewritten here.
			m_strCmdData.limit(m_strPrefix.capacity()+1+strData.length);
			m_strCmdData.position(m_strPrefix.capacity());
			m_strCmdData.put((byte)ReqID);
			m_strCmdData.put(strData);
			// m_ExpectAns is set before the write. That way the network thread cannot see the
			// answer arrive before it knows which answer to wait for.
			m_ExpectAns = (short)AnsID;
			m_strCmdData.rewind();
			try
			{
				m_Socket.write(m_strCmdData);
			} catch (Exception e) {
				m_ExpectAns = NO_ANS;
				throw new WPSException(-6526000, null, null, e);
			}
		}
		finally
		{
			m_NetMutex.unlock();
		}
		
		long dwTimeout = System.currentTimeMillis();
		// nTimeout is given in seconds. Each pass waits at most 30 ms on m_NetCond, so a lost
		// signal only delays the check and the wait still ends.
		while((System.currentTimeMillis()-dwTimeout) < nTimeout*1000 ) {
			
			// use lock to get the access, lockInteruppibly can response to interuption
			m_NetCotex.lock();
			try{
				// CloseConnect stopped the threads, so the command returns 0 without reporting a
				// timeout; a dropped connection (DISCONNECT) is reported below.
				if (!m_bKeepThread){
					if (DISCONNECT == m_ExpectAns)
						break;
					return 0;
				}
				m_bFuncPending = true;
				m_bFuncPending = false;				

				if (m_ExpectAns == NO_ANS)
					break;
				else{
					try {
						m_NetCond.await(30, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Log.e("AWSENDER", "ProtocolBase:: ", e);
					}
				}
			}
			finally{
				// release lock finally
				m_NetCotex.unlock();
			}

		}
		// If m_ExpectAns is still set after the wait, the request failed. DISCONNECT comes from
		// the network thread (CHK_SOCK_ERR, or an answer it failed to read), and any other value
		// means no answer came in time. A timeout of 0 means fire-and-forget and only logs.
		m_NetMutex.lock();
		if(DISCONNECT == m_ExpectAns)
		{
			m_ExpectAns = NO_ANS;
			m_NetMutex.unlock();
			throw new WPSException(-6528002, null, null, null);
		} else
		if (m_ExpectAns != NO_ANS)
		{
			m_ExpectAns = NO_ANS;
			m_NetMutex.unlock();
			if (nTimeout != 0)
				throw new WPSException(-6528101, szCmd, String.format("%d", nTimeout), null);
			else
				Log.i("AWSENDER", String.format("ProtocolBase:: %s command will not wait for response due to timeout is set to 0 second.", szCmd));
		}
		else {
			m_NetMutex.unlock();
		}
		return 0;
	}	  

	/**
	 * Errors are not thrown. A failed write returns 0.
	 */
	public int AckCommand(int AckID, String szCmd, byte[] strData)
	{
		int len=0;
		m_NetMutex.lock();
		try{
			Log.d("AWSENDER",String.format("ProtocolBase:: ==> AckCommand Ack:0x%02X %s size:%d",AckID,szCmd,strData.length));
			m_strCmdData.limit(m_strPrefix.capacity()+1+strData.length);
			m_strCmdData.position(m_strPrefix.capacity());
			m_strCmdData.put((byte)AckID);
			m_strCmdData.put(strData);
			m_strCmdData.rewind();
			len = m_Socket.write(m_strCmdData);
		}
		catch(Exception e){
			// a failed write is reported through the returned length
		}
		finally
		{
			m_NetMutex.unlock();
		}
		return len;
	}


	/**
	 * buf is sent right after the prefix, with no command byte added by this method, so len must
	 * include the command byte. The prefix length plus len must fit the 2048-byte buffer.
	 */
	public int SendCommandData(byte[] buf, int len, int flags, boolean bLogMsg) throws WPSException
	{
		m_NetMutex.lock(); //protect the write-socket in multiple thread
		try {
			if(bLogMsg) Log.d("AWSENDER",String.format("ProtocolBase:: ==> SendCommandData len:%d", len));
			m_strCmdData.limit(m_strPrefix.capacity()+len); 
			m_strCmdData.position(m_strPrefix.capacity());
			m_strCmdData.put(buf,0,len);
			m_strCmdData.rewind();
			try {
				return m_Socket.write(m_strCmdData); 

			} catch (Exception e) {
				throw new WPSException(-6526000, null, null, e);
			}
		} finally  {
			m_NetMutex.unlock();
		}
	}
	
	// This interface is used to handle the scenario of sending a big buffer.
	// It can be reduce the duplication of memory that used to prepare the command string.
	// Note, this function is NOT thread-safe, the caller MUST be sure no one else use this socket
	// during operation. Otherwise, there is no guarantee this command can be sent out continually,
	// since another command who calls RequestCommand will insert it's data during the operation.
 	public int SendCommandDataEx(ByteBuffer buf, int offset, int len, int flags) throws WPSException
	{
		// 1. Prepare prefix of command.
		m_strCmdData.limit(m_strPrefix.capacity());
		m_strCmdData.rewind();
		// Only the first offset bytes of buf are skipped. Everything from offset up to buf's limit
		// is sent, no matter what len is.
		buf.position(offset); // skip the buffer which used to place prefix and command string.
		try{			
			WriteSocket(m_Socket, m_strCmdData); // MOP prefix.    // Prefix
			WriteSocket(m_Socket, buf);		// MOP command string
			return 0;
		}catch(Exception e){ 
			throw new WPSException(-6526000, null, null, e);
		}
	}
 	
	public void CloseConnect()
	{
		Log.d("AWSENDER", String.format("ProtocolBase:: CloseConnect %s",m_bKeepThread));
		// The flag is cleared before taking m_OpenMutex. The worker loops see it and exit, so the
		// joins below can finish.
		m_bKeepThread  = false;
		m_OpenMutex.lock();

		try {

			if (m_pThreadGroup != null)
			{
				// Only up to 16 threads are looked at. A thread named CloseConnectThread or
				// OnConnectCloseThread is never joined, because it may be the very thread running
				// this method, and in that case the group is kept.
				Thread[] threads = new Thread[16];
				int threadsNum = m_pThreadGroup.enumerate(threads);

				boolean bCanDestroy = true;
				for (int i = 0; i < threadsNum; i++)
				{
					if (!threads[i].getName().equals("OnConnectCloseThread") && !threads[i].getName().equals("CloseConnectThread"))
					{
						try {
							threads[i].join();
						} catch (InterruptedException e) {
							Log.e("AWSENDER", "ProtocolBase:: ", e);	
						}
					} else
						bCanDestroy = false;//m_pThreadGroup is OnConnectCloseThread
				}	
				if (bCanDestroy)
					m_pThreadGroup.destroy();
				m_pThreadGroup = null;
			}

			if (m_Socket.isOpen())
			{
				try {
					m_Socket.close();
				}
				catch (Exception e)
				{
					Log.e("AWSENDER", "ProtocolBase:: ", e);
				}
			}
		}
		finally
		{
			m_OpenMutex.unlock();
		}
	}

	public boolean IsFuncPending()
	{
		return m_bFuncPending;
	}

	public boolean IsConnected()
	{
		return (m_Socket != null) ? m_Socket.isConnected() : false;
	}
	
	public SocketChannel GetSocket()
	{
		return m_Socket;
	}

protected void DispatcherThread(ThreadGroup group, String name){
	m_pDispatcherThread = new Thread(group, name){//Dispatcher Thread
		public void run()  {
			byte ucCmd=0;
			int nRetVal;
			m_DispMutex.lock();
			try
			{
				Log.v("AWSENDER", String.format("ProtocolBase:: DispatcherThread begin"));
				// keep running until nobody terminate it.
				while (m_bKeepThread) {
					m_DispCotex.lock();

					try {
						// An empty queue is waited on for up to 30 ms. After a timeout, the loop
						// condition rechecks m_bKeepThread.
						if(m_dqBuffer.isEmpty()){
							try {							
								// nothing arrived in time, check whether the thread should keep running
								if (!m_DispCondNotEmpty.await(30, TimeUnit.MILLISECONDS))
									continue;
							} catch (InterruptedException e) {
								Log.e("AWSENDER", "ProtocolBase:: ", e);
							}
						}
						ucCmd = m_dqBuffer.element().first;
						System.arraycopy(m_dqBuffer.element().second, 0, eventBuffer, 0, m_dqBuffer.element().second.length);
						m_dqBuffer.remove();
					}
					finally{
						m_DispCotex.unlock();
					}
					
					if(!m_bKeepThread) break; //break the while-loop in abnormal condition.
					
					short sCmd;
					// use the command byte as entry to find event command, perform it, and get the return value.
					sCmd = UnsignedByte.unsignedByteToShort(ucCmd);
					try {
						// The table is indexed by the unsigned command value 0..255. A
						// WPSException from a handler stops the dispatcher.
						nRetVal = m_EventCommandTable[sCmd].performEventCommand(eventBuffer);
					} catch (WPSException e) {
						Log.e("AWSENDER", "ProtocolBase:: ", e);
						break;
					}
					HandleRetVal(ucCmd,nRetVal);
				}
				//Clear the queue. 
				m_dqBuffer.clear();
				Log.v("AWSENDER", String.format("ProtocolBase:: DispatcherThread end"));
			}
			finally
			{
				m_DispMutex.unlock();
			}
		}
	};
	m_pDispatcherThread.start();
}

// A thread to receive the data sent by the connected device
protected void NetworkThread(ThreadGroup group, String name){
	new Thread(group, name)
	{
		@Override
		public void run()  {
			Log.v("AWSENDER", String.format("ProtocolBase:: NetworkThread begin"));
			int len;
			SocketChannel sChannel = null;
			ByteBuffer strBuffer=ByteBuffer.allocate(bufSize);
			ByteBuffer strPrefix=ByteBuffer.allocate(m_strPrefix.limit());
			ByteBuffer ucCmd=ByteBuffer.allocate(1);
			boolean bRestart = false;
			boolean bFinish = false;
			SelectionKey selKey;

			try {
				if(m_Selector.isOpen() == false){
					m_Selector = Selector.open();
				}
				m_Socket.register(m_Selector, SelectionKey.OP_READ);

			} catch (Exception e1) {
				Log.e("AWSENDER", "ProtocolBase:: ", e1);
				m_bKeepThread   = false;
			}
			// keep reading the socket until the thread is stopped
			while (m_bKeepThread) {
				try {
					m_Selector.select(30);
				} catch (Exception e1) {
					Log.e("AWSENDER", "ProtocolBase:: ", e1);
					break;
				}

				Iterator<SelectionKey> it = m_Selector.selectedKeys().iterator(); 
				while(it.hasNext()) {
					selKey = it.next(); 
					it.remove();
					try {
						if(selKey.isValid() && selKey.isReadable()) { 
							sChannel = (SocketChannel) selKey.channel();

							// The prefix verification is skipped when m_strPrefix is empty.
							if (m_strPrefix.limit() > 0)
							{
								len = 0;
								strPrefix.clear();
								while (true)
								{
									if (!m_bKeepThread)
									{
										bFinish = true;
										break;
									}
									
									while (strPrefix.hasRemaining())
										{
											int nRead = sChannel.read(strPrefix);
											if (nRead == -1)
												break;
											len += nRead;
										}
									
									CHK_SOCK_ERR (len);
									//check prefix, if does not matched, update the buffer and re-read the next one.
									strPrefix.rewind(); 
									
									 // compare with general prefix
								    if ((strPrefix.limit() == len) && ((strPrefix.compareTo(m_strPrefix)==0) || (strPrefix.compareTo(m_strCustPrefix)==0)))
										break; // stop reading the socket if it matches a prefix.
										
									// If no sequent data should be received then wait without longer blocking.
									if (len < strPrefix.limit())
									{
										Log.w("AWSENDER",String.format("ProtocolBase:: NetworkThread no enough data to match prefix %d",len));
										
										try {
											TimeUnit.MILLISECONDS.sleep(30);
										} catch (InterruptedException e) {
											Log.e("AWSENDER", "ProtocolBase:: ", e);
										}		
										bRestart = true;
										break; // break while loop. and start next loop.
									}
									
									byte bUnknown = strPrefix.get(0);
									short sUnknown = UnsignedByte.unsignedByteToShort(bUnknown);

									Log.w("AWSENDER",String.format("ProtocolBase:: NetworkThread unknown prefix data %#2x",sUnknown));

									// This must be a unknown inter-command message. Just drop the data.
									// update the bit-stream by 1 byte
									for(int i=1; i< strPrefix.limit(); i++){
										byte b = strPrefix.get(i);
										strPrefix.position(i-1);
										strPrefix.put(b);
									}
									// only the last byte has to be read again.
									len = strPrefix.limit()-1;

								} // end of prefix matching
								if(bFinish) {
									break;
								}
								if (bRestart) {
									// reset the restart flag.
									bRestart = false;
									continue;
								}
							}
							
							// data that matched the custom prefix is handled by the user.
							if ((m_strPrefix.limit()!=0)&&(strPrefix.compareTo(m_strPrefix)!=0))
							{
								len = OnCustCommand();
								CHK_SOCK_ERR (len);
							} else
							{
								// read command
								len = 0;
								ucCmd.rewind();
								while (ucCmd.hasRemaining())
								{
									// sometimes we got a -1 for nonstop reading socket.
									// so we must stop this while loop to prevent firing SocketExcetpetion
									int nRead = sChannel.read(ucCmd);
									if (nRead == -1)
										break;
									len += nRead;
								}
								CHK_SOCK_ERR (len);
								
								m_NetMutex.lock();
								// calculate the command byte to find whether this command is expected.
								byte bCmd = ucCmd.get(0);
								short sCmd = UnsignedByte.unsignedByteToShort(bCmd);			

								// The Network thread must be synced by command, only the expected response
								// releases the waiting request.
								if (m_ExpectAns == sCmd)
								{
									m_NetCotex.lock();
									try
									{
									// Reached only when the received command byte equals the
									// awaited answer. The handler fills strBuffer with the
									// response while both m_NetMutex and m_NetCotex are held.
									Log.d("AWSENDER", String.format("ProtocolBase:: <== NetworkThread got response %1$#2x",sCmd));
									try{
										len = m_RecvDataTable[sCmd].performRecvData(strBuffer);
										CHK_SOCK_ERR (len);
									}catch (Exception e) {
										Log.e("AWSENDER", "ProtocolBase:: ", e);
										// The connection is closed below, so the waiting request
										// reports a disconnect.
										m_ExpectAns = DISCONNECT;
										m_NetMutex.unlock();
										bFinish = true;
										break;
									}
									// Clearing m_ExpectAns ends the wait loop in RequestCommand.
									// That loop exits on NO_ANS, and anything else left after the
									// timeout becomes a timeout or disconnect error.
									m_ExpectAns = NO_ANS;
									// The m_ExpectAns should be released BEFORE signalling m_NetCond, otherwise other
									// functions in foreground might failed to start their own request. 
									m_NetMutex.unlock();
									m_NetCond.signalAll();
									}
									finally
									{
										m_NetCotex.unlock();
									}
								} else
								if (!m_EventCommandTable[sCmd].isUnknowCommand())
								{
									//dispatch unexpected data packet
									m_NetMutex.unlock();

									int nRetVal;
									try{
										// handle all of registered event except the prefix is undefine(leave undefine to let user to do customize prefix)
										nRetVal = m_RecvDataTable[sCmd].performRecvData(strBuffer);
										CHK_SOCK_ERR (nRetVal);
									}
									catch (WPSException e) {
										Log.e("AWSENDER", "ProtocolBase:: ", e);
										bFinish = true;
										break;
									}
									
									// it will push data into buffer, and issue a signal to notify the Dispatcher thread to process data in buffer.
									m_DispCotex.lock();
									try{
										// Each queued event gets its own bufSize copy. Otherwise
										// the next read into strBuffer would overwrite data the
										// dispatcher has not handled yet.
										byte d[] = new byte[bufSize];
										System.arraycopy(strBuffer.array(), 0, d, 0, strBuffer.array().length);
										Pair<Byte,byte[]> pair = Pair.of(new Byte(bCmd), d);
										m_dqBuffer.add(pair);																			
										m_DispCondNotEmpty.signalAll();
									}finally{
										m_DispCotex.unlock(); 
									}
								} else
								{
									m_NetMutex.unlock();
									Log.w("AWSENDER",String.format("ProtocolBase:: <== NetworkThread got exceptional event %#2x",sCmd));
								}
								// Called for every command byte received, whether it was a
								// response, an event or an unknown code. It is not called for
								// custom-prefix data.
								OnDeviceAlive();
							}
						}
					} catch (Exception ex) {
						selKey.cancel();
						Log.e("AWSENDER", String.format("ProtocolBase:: "), ex);
						bFinish = true;
					}
					if( bFinish) break;
				}
				if( bFinish) break;
			}
			//Must terminate all socket communication immediately, and inform user about disconnect.
			if (m_Socket.isOpen())
			{
				if (m_bKeepThread)
				{
					ResetThreadPtr(m_pConnectCloseThread);
					CloseConnectThread(null, "CloseConnectThread");
				}
				m_bKeepThread = false;
			}
			Log.v("AWSENDER",String.format("ProtocolBase:: NetworkThread end"));
		}
	}.start();
}

/*
 * HandShake with target Device to make sure connection if OK.
 * Add return value to indicate if handsnake passed. Negative = no passed. 0 = passed.
 */
protected int HandShake(SocketChannel sock) {

	// The base class accepts every connection. Returning a negative value rejects the channel.
	return 0;
}	

// These functions may be overridden
protected void HandleRetVal(byte ucCmd,int nRetVal) {}

protected int OnCustCommand() throws WPSException
{ 
	// By default the custom command is reported as a disconnect. Because that value is not 0,
	// CHK_SOCK_ERR does not end the connection.
	return DISCONNECT;
}

// called whenever a command from the device has been received. Making it overrideable so device can decide what to
// do on each occasion, such as to refresh warning counter.
protected void OnDeviceAlive(){}

protected void OnConnectClose() {
	Log.v("AWSENDER",String.format("ProtocolBase:: OnConnectClose"));
	CloseConnect();
}
	


// only thread can be assigned to child thread
protected void CloseConnectThread(ThreadGroup group, String name) {
	m_pConnectCloseThread = new Thread(group, name){//CloseConnect Thread
		public void run()  {
			Log.v("AWSENDER",String.format("ProtocolBase:: %s begin",this.getName()));
			OnConnectClose();
			Log.v("AWSENDER",String.format("ProtocolBase:: %s End",this.getName()));
		}
	};
	m_pConnectCloseThread.start();
	// would not join in current context, otherwise it will be triggered in child thread and enter an infinite loop
}

protected int OnUnknownCommand(byte[] pCommandData) {
	Log.v("AWSENDER",String.format("ProtocolBase:: OnUnknownCommand"));
	return -1;
}

protected int RecvUnknownData(byte[]strBuffer)
{
	Log.v("AWSENDER",String.format("ProtocolBase:: RecvUnknownData"));
	return 1; }

// wait for the given thread to end
protected void ResetThreadPtr(Thread pThread) {
	if (pThread != null)
		try {
			pThread.join();
		} catch (InterruptedException e) {
			Log.e("AWSENDER", "ProtocolBase:: ", e);	
		}
	
}

}

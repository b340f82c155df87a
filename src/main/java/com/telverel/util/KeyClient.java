/*
 * Talks to a key server over one TCP socket to check and register a product key. Frames look like
 * head|length|payload| with an RC4-encrypted payload. startConn starts a reader thread and sends a
 * conn greeting under RC4Key, and the list reply supplies the session key that Register,
 * unRegister and FindMyKey then use. Each request writes a frame and polls a flag until the
 * reader's dispatchData clears it or 10 s pass, with Ret and mes carrying the outcome between the
 * two threads.
 */
package com.telverel.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient
{
	
	private static final String PELBERIO_KEY_SERVER_IP = "keyserver.example";
	private static final int PELBERIO_KEY_SERVER_PORT = 8000;
	private static final String KEY_CLIENT_OS_TYPE = "AD";
	private static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
    String		host;
    int			port;
    /**
     * Loop condition of the reader thread; it is set true when that thread starts and cleared only
     * by close.
     */
    boolean     keep = false;   
    NetWorkThread netThread = null;
	String OSType = "";
	String RC4Key = "";
	String PType = "";
	/**
	 * Session key decrypted from the server's list reply; it encrypts and decrypts every private
	 * and deac payload, so startConn has to succeed before those requests.
	 */
	String key = "";
	String mail = "noemail@mail.example";
	String UUID = "";
	/**
	 * Serial bytes in the platform charset; verifyKey needs exactly 31 of them.
	 */
	byte[] serialNumber=null; 
	
    /**
     * Wait flags polled by the request methods; dispatchData clears the matching one when a reply
     * arrives, and close clears both.
     */
    boolean registerFlag = true;
    boolean checkRanKeyFlag = true;
    /**
     * Outcome shared with the reader thread: 0 is success, 1 is failure with a reason in mes, and
     * 2 means the server answered confirm.
     */
    int Ret = 0;
    Socket sc;
    BufferedOutputStream os;
    BufferedInputStream is;
	/**
	 * Last failure text for getMessage; it is never reset, so after a success it can still hold an
	 * older reason.
	 */
	String mes;
	String LogTag = "AWSENDER";
	
	//define the timeout time in milliseconds;
	private static final int timeoutInMs = 10000;
	
//-----------------------------------------------------------------
	
	public KeyClient(String host, int port, String SN, String mail, String UUID, String OSType, String RC4Key, String PType)
    throws Exception {
		Log.v(LogTag, "KeyClient keyserver = " + host + ":" + port + " mail = " + mail + " UUID = " + UUID );
       
		this.host = host;
       	this.port = port;
		serialNumber = SN.getBytes();
		this.UUID = UUID;
		this.mail = mail;
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
 
        // Connect waits up to timeoutInMs, and a failure throws out of the constructor. The
        // streams are buffered, so each request below flushes after writing.
        sc = new Socket();
        sc.connect(new InetSocketAddress(host, port), timeoutInMs);
        os = new BufferedOutputStream(sc.getOutputStream());
        is = new BufferedInputStream(sc.getInputStream());
 	}
//-----------------------------------------------------------------
	
	public KeyClient(String SN, String OSType, String RC4Key, String PType)
    { 
		// Leaves sc, os and is null, so only the key checks work on an object built this way; the
		// network methods need the other constructor.
		serialNumber = SN.getBytes();
		this.OSType = OSType;
		this.RC4Key = RC4Key;
		this.PType = PType;
    }
    
//-----------------------------------------------------------------

	public static String getDefaultKeyServerIP(){
		return PELBERIO_KEY_SERVER_IP;
	}
	public static int getDefaultKeyServerPort(){
    	return PELBERIO_KEY_SERVER_PORT;
    }
	public static String getDefaultOSType(){
		return KEY_CLIENT_OS_TYPE;
	}
	public static String getDefaultRC4Key(){
		return KEY_CLIENT_RC4_KEY;
	}
	

	
//-----------------------------------------------------------------
    
    public int startConn() throws IOException
    {
    	Log.v(LogTag, "KeyClient startConn ");
        // The reader starts first so that the list reply is dispatched while this thread polls
        // checkRanKeyFlag.
        netThread = new NetWorkThread();
        netThread.start();
        
        String helloawind = "helloworld";
        byte[] helloencode = RC4(helloawind.getBytes(), RC4Key);
        Ret = 0;
        String command = "conn|" + helloawind.getBytes().length + "|";
    	// "conn|10|" takes 8 bytes, then come the 10 encrypted bytes (RC4 keeps the input length)
    	// and "|", so 8 + 10 + 1 = 19 fills the buffer exactly.
    	ByteBuffer bb = ByteBuffer.allocate(8+helloawind.getBytes().length+1);
    	bb.put(command.getBytes());
    	bb.put(helloencode);
        bb.put("|".getBytes());
        checkRanKeyFlag = true;	// before the request: its answer (or a drop) may come at once
        try
        {
			os.write(bb.array());
			os.flush();
			
			long start = System.currentTimeMillis();
			// Ends when dispatchData handles the list reply and sets Ret, or after 10 s with Ret
			// 1.
			while (checkRanKeyFlag) {
				if (System.currentTimeMillis() - start > timeoutInMs){
					mes = "Timeout when connction.";
					Ret = 1;
					break;
				}
				Thread.sleep(100);
			}
        }
        catch (Exception e)
        {
            // An IO error or an interrupt is only printed, and the method returns whatever Ret
            // holds.
            System.out.println("Wrtie Data Error " + e);
        }
        return Ret;
    }
    
    public static String base64Decode(String DecodeStr)
    {
		String str = "";
		byte[] decode = HBase64.decode(DecodeStr);
		str = new String(decode);
		
		return str;
    }

//-----------------------------------------------------------------
    
    public void close()
    {
    	java.lang.System.out.println("KeyClient Close");
    	if (registerFlag || checkRanKeyFlag) {Ret = 1; mes = "Connection closed.";}	// a wait still pending fails

        // Closing the socket makes the reader's blocked read throw. Its handler calls close again,
        // which finds both flags already false, and keep = false ends the loop.
        try{if (sc!=null) sc.close();}catch (IOException e){;}
        try{if (is!=null) is.close();}catch (IOException e){;}
        try{if (os!=null) os.close();}catch (IOException e){;}
        sc=null;
        is=null;
        os=null;
        keep = false;
    	registerFlag = false;
    	checkRanKeyFlag = false;
    }

//-----------------------------------------------------------------
    
    public int Register(boolean bForce) throws IOException 
    {
    	Log.v(LogTag, "KeyClient register " + bForce);
    	Ret = 0;
    	// An invalid serial returns 1 without using the network, with mes as verifyKey left it.
    	if (verifyKey())
    	{
    		String szAct;
    		if (bForce) {szAct = "TRUE";}
    		else {szAct = "FALSE";}
    		// The plaintext is serial,mail,UUID, an empty fourth field, then TRUE or FALSE from
    		// bForce, and it is encrypted with the session key.
    		String registerInformation = new String (serialNumber) + "," + mail + "," + UUID + "," + "," + szAct;
			byte[] RC4Data = RC4(registerInformation.getBytes(), key);
			int len = RC4Data.length;
			// "private|" takes 8 bytes, which leaves room for a three-digit length and its "|".
			// With len 100 the frame is 12 + 100 + 1 = 113 bytes.
			ByteBuffer bb = ByteBuffer.allocate(12+len+1);
		
			String prefix = "private|" + len + "|";
	    	bb.put(prefix.getBytes());
	    	bb.put(RC4Data);
	        bb.put("|".getBytes());
	        String s = "private|"+len+"|"+RC4Data;
			registerFlag = true;	// before the request, as in startConn
			os.write(bb.array());
			os.flush();
			
			long start = System.currentTimeMillis();
			// Cleared by the private branch of dispatchData, whose Ret (0, 1 or 2) becomes the
			// result, or by close. An interrupt is printed and the wait goes on.
			while (registerFlag) {
				try {
					if (System.currentTimeMillis() - start > timeoutInMs){
						mes = "Timeout when register.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return Ret;
    	}
    	else return Ret = 1;
    }
    
    public int unRegister() throws IOException {
    	Log.v(LogTag, "KeyClient unregister ");
    	Ret = 0;
    	if (verifyKey()==true)
    	{
    		// The same fields as Register, without the empty field and the force flag; the reply
    		// comes back under the deac head.
    		String registerInformation = new String (serialNumber) + "," + mail + "," + UUID;
        	byte[] RC4Data = RC4(registerInformation.getBytes(), key);
        	int len = RC4Data.length;
        	// 9 bytes cover "deac|", up to three length digits and "|"; with len 100 the frame is
        	// 9 + 100 + 1 = 110 bytes.
        	ByteBuffer bb = ByteBuffer.allocate(9+len+1);
        	String prefix = "deac|" + len + "|";
        	bb.put(prefix.getBytes());
        	bb.put(RC4Data);
            bb.put("|".getBytes());
            os.write(bb.array());
            os.flush();
			
			registerFlag = true;
			long start = System.currentTimeMillis();
			while (registerFlag) {
				try {
					if (System.currentTimeMillis() - start > timeoutInMs){
						mes = "Timeout when deregister.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return Ret;
    	}
    	else return Ret = 1;
    }
    
    public int FindMyKey() throws IOException 
    {
    	Log.v(LogTag, "KeyClient FindMyKey");
    	Ret = 0;
    	
		String szAct = "FALSE";
		// Skips verifyKey and sends only the mail address, with empty serial and UUID fields,
		// under the private head, so the reply takes Register's branch.
		String registerInformation = "," + mail + ",,," + szAct;
			byte[] RC4Data = RC4(registerInformation.getBytes(), key);
			int len = RC4Data.length;
			ByteBuffer bb = ByteBuffer.allocate(12+len+1);
		
			String prefix = "private|" + len + "|";
	    	bb.put(prefix.getBytes());
	    	bb.put(RC4Data);
	        bb.put("|".getBytes());
	        String s = "private|"+len+"|"+RC4Data;
			os.write(bb.array());
			os.flush();
			
			registerFlag = true;
			long start = System.currentTimeMillis();
			while (registerFlag) {
				try {
					if (System.currentTimeMillis() - start > timeoutInMs){
						mes = "Timeout when find key.";
						Ret = 1;
						break;
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return Ret;
    }
    
    public String getMessage(){
    	return mes;
    }
    
//-----------------------------------------------------------------
    
    protected void dispatchData(byte[] recData, int len)
    {
    	// Treats one read as one whole frame, so "list|5|abcde|" gives the fields list, 5 and
    	// abcde. Fewer fields or a non-numeric length throws, and the reader loop answers that
    	// with close.
    	Vector temp = splittoByte(recData, len, '|');
    	Log.v(LogTag, "KeyClient receive command!");
    	    	
    	// for head
    	String head = new String((byte[]) temp.firstElement());
    	temp.removeElementAt(0);
    	
    	// for length
    	int length = Integer.valueOf(new String((byte[]) temp.firstElement()));
    	temp.removeElementAt(0);
    	
    	// for content
    	byte[] content = (byte[]) temp.get(0);
    	temp.removeElementAt(0);
    	
    	Log.v(LogTag, "head = " + head + " length = " + length + " content = " + content);
    	
    	if (head.equals("list"))
		{
    		Log.v(LogTag, "KeyClient get list head");
			try {
				// The session key is decrypted with RC4Key and must itself pass checkSum; the flag
				// is cleared on both outcomes so that startConn stops waiting.
				key = new String(RC4(content, RC4Key));
				boolean checkRanKey = checkSum(key.getBytes());
				if (checkRanKey == true){Ret = 0;}
				else {Ret = 1;mes = "Failed in initial authentication.";}
				checkRanKeyFlag = false;
				
			} catch (Exception e) {
				System.out.println("KeyClient decode Error " + e); 
			}
		}
    	else if (head.equals("private"))
		{
    		Log.v(LogTag, "KeyClient get private head");
			String response = new String(RC4(content, key));
			Log.v(LogTag, "KeyClient get private head content = " + content);
			// The length check is reached only for words outside the known set.
			if (response.equals("success")) 
			{Ret = 0;}
			else if (response.equals("confirm"))
			{Ret = 2; mes = "server return confirm.";}
			else if (response.equals("fail")) 
			{Ret = 1; mes = "Failed in authentication.";}
			else if (response.equals("three")) 
			{Ret = 1; mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";}
			else if (response.equals("invalid")) 
			{Ret = 1; mes = "Invalid key.";}
			else if (length != response.length()) 
			{Ret = 1; mes = "Response is not correct, please try again.";}
			else 
			{Ret = 1; mes = "Other error.";}
			// Cleared after Ret and mes are set, so the waiting method reads this reply's outcome.
			registerFlag = false;
		}
    	else if (head.equals("deac"))
		{
    		// Handles the same replies as private, except that there is no confirm case.
    		String response = new String(RC4(content, key));
			if (response.equals("success")) {Ret = 0;}
			else if (response.equals("fail")) {Ret = 1; mes = "Failed in authentication.";}
			else if (response.equals("three")) {Ret = 1; mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";}
			else if (response.equals("invalid")) {Ret = 1; mes = "Invalid key.";}
			else if (length != response.length()) {Ret = 1; mes = "Response is not correct, please try again.";}
			else {Ret = 1; mes = "Other error.";}
			registerFlag = false;
		}
    	else 
    	{
    		// No flag is cleared here, so a request waiting on this reply ends by timeout.
    		Log.e(LogTag, "KeyClient get nuKnow head");
    	}
    	Log.v("AWSENDER", "dispatchData::me = " + mes);
    }
    
//-----------------------------------------------------------------

    protected void netWorkThreadFun() 
    {
        int    len;
        byte[] recData = new byte[256];

        keep = true;
        while (keep)
        {
            try
            {
                // Each read of at most 256 bytes is dispatched as one frame. At end of stream read
                // returns -1, and the loop keeps sleeping 10 ms and reading until close or an
                // exception.
                len = is.read(recData);
                if (len > 0)
                {
                    dispatchData(recData, len);
                }
                else
                {
                    try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            catch (Exception e)
            {
                Log.e(LogTag, "KeyClient netWorkThread Error " + e);
                // Any error from the socket or from dispatchData closes the client, and close
                // fails any wait still pending.
                close();
            }
        }
    }

//-----------------------------------------------------------------
        
    class NetWorkThread extends Thread
    {
        public void run()
        {
            netWorkThreadFun();
        }
    }

//-----------------------------------------------------------------
    
    public boolean verifyKey () 
    {
    	// The checks run in order and each one needs the one before: length, dashes, product and
    	// OS codes, then checksum. The first three set mes on failure, but a failed checksum
    	// leaves mes unchanged.
    	Log.v(LogTag, "KeyClient verifyKey ");
    	boolean serialLengthFlag = false;
    	boolean serialFormatFlag = false;
       	boolean serialPOCFlag = false;
		boolean legalFlag = false;
		byte[] tempVerify = new byte[12];
        
		// verify the length (== 31)
		if (serialNumber.length == 31) {serialLengthFlag = true;}
		else {mes = "The key length is not correct.";  Log.v(LogTag, "KeyClient verifyKey mes = " + mes);}
			
		// verify the format (dashes at positions 4, 9, 14 and 19)
		if (serialLengthFlag == true) 
		{
			if (serialNumber[4] == 45 && serialNumber[9] == 45 && serialNumber[14] == 45 && serialNumber[19] == 45) {serialFormatFlag = true;}
			else{mes = "The key format is not correct."; Log.v(LogTag, "KeyClient verifyKey mes = " + mes);}
		}
			
		// verify the POC( product type and OS )
		if (serialFormatFlag == true) 
		{
			serialPOCFlag = checkPOC();
		}		
			
		// verify the SerialSum
		if (serialPOCFlag == true) 
		{
			System.arraycopy(serialNumber, 5, tempVerify, 0, 4);
			System.arraycopy(serialNumber, 10, tempVerify, 4, 4);
			System.arraycopy(serialNumber, 15, tempVerify, 8, 4);
			if (checkSum(tempVerify) == true) {legalFlag = true;}
		}
 		
 		return legalFlag;
    }
    
    protected boolean checkPOC()
    {
    	boolean checkPOC = false;
    	byte[] temp = new byte[8];
    	
    	// Joins bytes 0-3 and 27-30 into 8 Base64 characters, which decode to 6 bytes: 2 for
    	// product, 2 for OS and 2 for edition. A decoded string shorter than 6 characters makes
    	// substring throw.
    	System.arraycopy(serialNumber, 0, temp, 0, 4);
    	System.arraycopy(serialNumber, 27, temp, 4, 4);
    	String DecodeStr = base64Decode(new String(temp));
    	String PID = DecodeStr.substring(0, 2);
    	String OSID = DecodeStr.substring(2, 4);
    	String EditionID = DecodeStr.substring(4, 6);
    	
    	if(!PID.equals(PType))
		{
			mes = "The key is not correct. (PID)";
			Log.v(LogTag, "PID is not correct");
		}
		else if (!OSID.equals(OSType))
		{
			mes = "The key is not correct. (OSID)";
			Log.v(LogTag, "OSID is not correct");
		}
		else checkPOC = true;
    	
    	return checkPOC;
    }
    
    protected boolean checkSerialNum()
    {
    	boolean checkSerialNum = true;
		return checkSerialNum;
    }
    
    protected boolean checkSum(byte[] keybyte)
    {
    	// Digits add their numeric value and every other byte adds its signed value, and the total
    	// must be a multiple of 88. For example, "X0" gives 88 and passes, "12" gives 3 and fails,
    	// and an empty array gives 0 and passes.
    	boolean serialsumFlag = true;
		int count = 0;

        for (int i = 0; i < keybyte.length; i++)
        {
    		if (keybyte[i] == '0' || keybyte[i] == '1' || keybyte[i] == '2' || keybyte[i] == '3' || keybyte[i] == '4' ||
            		keybyte[i] == '5' || keybyte[i] == '6' || keybyte[i] == '7' || keybyte[i] == '8' || keybyte[i] == '9')
    		{
    			int temp = Integer.valueOf(new String(keybyte, i, 1)).intValue();
        		count += temp;
    		}
    		else{count += keybyte[i];}
        }
        if (((count)%88)==0)
        	{serialsumFlag = true;}
        else {serialsumFlag = false;}
        
        return serialsumFlag;
    }
    
//-----------------------------------------------------------------

    protected Vector splittoByte(byte[] data, int len, char token) 		// always splits on '|'
    { 
        // Each '|' closes a field, so "ab||c|d" gives "ab", an empty array and "c"; bytes after
        // the last '|' are dropped.
        int     i;
        int     index1 = 0;
        int     index2 = 0;
        Vector  vec_byte = new Vector(); 
        
        for (i = 0; i < len; i++) 
        { 
            if (data[i] == '|')
            {
                index2    = i; 
                byte[] temp = new byte[index2 - index1]; 
                System.arraycopy(data, index1, temp, 0, index2-index1); 
                index1 = index2 + 1; 
                vec_byte.add(temp); 
            }
        } 
        return vec_byte; 
    } 
    
//------------------------------------------------------------------
    
    protected Vector split(String str, String token) 
    { 
        int 	index1 = 0; 
        int 	index2 = 0; 
        String 	splitStr = str;
        Vector 	vec_str = new Vector(); 
        
        for ( ; index2 <= splitStr.length(); )
        { 
            index2 = splitStr.indexOf(token); 
            if ((index2 < 0) && (splitStr != ""))
            {
                vec_str.addElement(splitStr); 
                break; 
            }
            else 
                vec_str.addElement(splitStr.substring(index1, index2)); 
            splitStr = splitStr.substring(index2 + 1); 
        } 
        return vec_str; 
    } 
//-----------------------------------------------------------------

	private byte[] GetKey(byte[] pass, int kLen) 
	{
		// RC4 key setup starts from the identity permutation of kLen entries and swaps entry i
		// with an index j driven by the password bytes. pass must be non-empty, because i %
		// pass.length throws ArithmeticException otherwise.
		byte[] mBox = new byte[kLen];
		for (int i = 0; i < kLen; i++) 
		{
			mBox[i] = (byte) i;
		}
		int i = 0;
		int j = 0;
		for (i = 0; i < kLen; i++) 
		{
			j = (j + (mBox[i]+256)%256 + pass[i % pass.length]) % kLen;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
		}
		return mBox;
	}

// RC4 encrypt 
	
    public byte[] RC4(byte[] input, String pass) 
    { 
        // Encryption and decryption use the same XOR keystream, so dispatchData reverses a payload
        // with the same call. The output length equals the input length, and the key schedule is
        // rebuilt on each call.
        if (input == null || pass == null) 
        		return null; 
        byte[] output = new byte[input.length];   
        byte[] mBox = GetKey(pass.getBytes(), 256);
        // 加密
        int i = 0; 
        int j = 0;   

        for (int offset = 0; offset < input.length; offset++) 
        { 
            i = (i + 1) % mBox.length; 
            j = (j + (mBox[i]+256)%256) % mBox.length; 
            byte temp = mBox[i]; 
            mBox[i] = mBox[j]; 
            mBox[j] = temp; 
            byte a = input[offset];
            byte b = mBox[((toInt(mBox[i])+toInt(mBox[j])) % mBox.length)];
            output[offset] = (byte) ((toInt(a) ^ toInt(b)));    // 最后制作出的密文
        } 

        return output; 
    } 
    
//------------------------------------------------------------------ 

    private int toInt(byte b)
    {
        int value = 0;   
        // Maps a signed byte to 0-255: -1 gives 255, and 127 stays 127.
        value = (b+256)%256;  
        return value;
    }

//------------------------------------------------------------------
}

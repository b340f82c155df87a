/*
 * Downloads a file over HTTP into the app's private files directory on a worker thread, then opens
 * it with an install intent for an Android package, showing a progress dialog meanwhile. downFile
 * stores the context and dialog that down and update later use, so downFile must run first. The
 * handler hands the finished download back to the thread that built the object.
 * getLatestVersionString separately fetches a URL's body as text.
 */
package com.telverel.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateUtil {
	  private static String tag = "AWSENDER";  
	  private Context m_context;
	  /**
	   * Handler() binds to the Looper of the thread that constructs this object, so construct it
	   * on a thread that has one; down's Runnable runs there.
	   */
	  private Handler handler = new Handler();
	  /**
	   * Kept between calls, so a failed fetch in getLatestVersionString returns the text of the
	   * last success, or the empty string.
	   */
	  String result = "";
      public ProgressDialog pBar;

	  public void downFile(final String url, final String fileName, final Context context, String tips){
		  Log.d(tag, "UpdateUtil:: url: "+url+" fileName: "+fileName);
		  m_context = context;
          pBar = ProgressDialog.show(context,"",tips);
		  new Thread(){
		   public void run(){
		   HttpClient client = new DefaultHttpClient();
		   HttpGet get = new HttpGet(url);
		   HttpResponse response;
		   try {
		    response = client.execute(get);
		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();
		    FileOutputStream fileOutputStream = null;
		        if (is != null) {
		        		// private: MODE_WORLD_READABLE throws from API 24 on
		        		fileOutputStream =context.openFileOutput(fileName, Context.MODE_PRIVATE);
		        	  // Copies in 1 KB chunks and writes only the ch bytes each read returned,
		        	  // since the last read is usually short.
		        	  byte[] buf = new byte[1024];
		        	  int ch = -1;
		        	  while ((ch = is.read(buf)) != -1) {
		        	   fileOutputStream.write(buf, 0, ch);
		        	  }
		        	  is.close();
		        }
		        fileOutputStream.flush();
		        if (fileOutputStream != null) {
		        	   fileOutputStream.close();
		        }
		        // Reached only after the whole body is written and the stream closed; any
		        // exception above skips it, so no install starts.
		        down(fileName);
		  } catch (ClientProtocolException e) {
			      Log.w(tag,"ClientProtocolException");
		      e.printStackTrace();
			  pBar.cancel();
		  } catch (IOException e) {
			  Log.w(tag,"IOException");
		      e.printStackTrace();
			  pBar.cancel();
		  } catch (Exception e) {
			  Log.w(tag,"Exception");
			      e.printStackTrace();
				  pBar.cancel();
		  }
		  }
		  }.start();
		 }

	/**
	 * Reads the body line by line and appends the platform line separator after each line, so a
	 * body of 1.2 comes back as 1.2 plus a newline. Errors are caught and printed here rather than
	 * thrown.
	 */
	final String getLatestVersionString(String url) throws Exception{
	         Log.v(tag, "UpdateUtil:: getLatestVersionString()");  
	         BufferedReader inStream = null;  
	         try{  
	             HttpClient httpClient = new DefaultHttpClient();  
	             Log.d(tag, url);  
	             
	            
	             HttpGet httpRequest = new HttpGet(url);  
	     
	             HttpResponse response = httpClient.execute(httpRequest);  
	             inStream = new BufferedReader(new InputStreamReader(  
	                     response.getEntity().getContent()));  
	             StringBuffer buffer = new StringBuffer("");  
	             String line = "";  
	             String NL = System.getProperty("line.separator");  
	             while((line = inStream.readLine()) != null){  
	                 buffer.append(line + NL);  
	             }  
	             inStream.close();  
	             result = buffer.toString();  
	         }catch(Exception e){  
	             e.printStackTrace();  
	         }finally{  
	             if(inStream != null){  
	                 try{  
	                     inStream.close();  
	                 }catch (IOException e) {  
	                     e.printStackTrace();  
	                 }  
	             }  
	         }  
	         Log.i(tag, "version: "+result);  
	      
	         return result;  
	     } 
	// 收到信息后执行
	void down(final String fileName) {
		  Log.d(tag, "UpdateUtil:: down() fileName: " + fileName);
		  // Posted so that dismissing the dialog and starting the install activity happen on the
		  // handler's thread, not the download thread.
		  handler.post(new Runnable() {
		   public void run() {
		    pBar.cancel();
		    update(fileName);
		   }
		  });
		 }
	 void update(final String fileName) {
		  Log.d(tag, "UpdateUtil:: update() fileName: "+fileName);
		  Intent intent = new Intent(Intent.ACTION_VIEW);
		  Log.d(tag, "UpdateUtil:: apk: "+(m_context.getFilesDir().getAbsolutePath()+"/"+fileName));
		  // This path must match where openFileOutput wrote the file: the context's files
		  // directory plus fileName.
		  intent.setDataAndType(Uri.fromFile(new File(m_context.getFilesDir().getAbsolutePath()+"/"+fileName)),
		    "application/vnd.android.package-archive");
		  m_context.startActivity(intent);
		 }
}

/*
 * Runs one HTTP request on a background thread and reports the outcome through a ResultHandler
 * built around the caller's ResultCallback. A constructor builds the URL from a base string and
 * encoded parameters, and start creates the handler and launches a thread that executes run. run
 * opens the connection and follows 301, 302 and 303 redirects by calling itself. It then delivers
 * the decoded text or a Bitmap, or a failure Result holding the caught exception and a fixed
 * message, each tagged with the value from setTag.
 */
package za.co.obvedor.geolytic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpRequest implements Runnable {
	
	/**
	 * -999 is a sentinel: any value <= 0 makes run use the 90-second default read timeout.
	 */
	private int readTimeoutSec=-999;
	private int connectTimeoutMs=60000;
	private URL url;
	private String httpMethod="GET";
	private int requestKind=-1;
	private int resultType=-1;
	private boolean gzipEnabled=false;
	private ResultCallback listener;
	@SuppressWarnings("unused")
	private Context context;
	private ResultHandler handler;
	private String tag="";
	
	private boolean reachable;


	/**
	 * Parameters are appended straight after url as key=value pairs joined by &, so any ?
	 * separator must already be in url. Only values are URL-encoded; keys go in as given, in the
	 * Hashtable's enumeration order. If building the URL fails, the error is logged and url stays
	 * null, so run fails and reports an error Result.
	 */
	public HttpRequest(ResultCallback listener, Context context, String url, Hashtable<String, String> params, int requestKind,int resultType) {
		
		this.listener=listener;
		this.context=context;
		
		//INITIALISE URL
		StringBuffer sbUrl = new StringBuffer();
		
		try{
			
			String key;
			String value;
			
			sbUrl.append(url);
			
			//ADD ANY PARAMETERS IF REQUIRED
			if(params!=null){
				
				int count=0;
				Enumeration<String> enumKey = params.keys();
				
				while (enumKey.hasMoreElements()) {
					
					key = enumKey.nextElement();
					value= params.get(key);
					
					if(count>0) sbUrl.append("&");
					sbUrl.append(key);
					sbUrl.append("=");
					sbUrl.append(URLEncoder.encode(value, "UTF-8"));
					count++;
				}
			}
			
			Logger.debug("ConsoleLog", "Before Url: "+sbUrl.toString());
			
			this.url=new URL(sbUrl.toString());
			
		}catch(Exception exc){
			
			Logger.logException(exc);
		}
		
		httpMethod="GET";
		this.requestKind=requestKind;
		this.resultType=resultType;
		
		
		
	}
	
	/**
	 * Builds the URL the same way as the other constructor, plus a read timeout in seconds that
	 * run applies to one connection.
	 */
	public HttpRequest(ResultCallback listener,Context context, String url, Hashtable<String, String> params, int requestKind,int resultType, int readtimeOutSecs) {
		
		this.listener=listener;
		this.context=context;
		
		this.readTimeoutSec=readtimeOutSecs;
		//INITIALISE URL
		StringBuffer sbUrl = new StringBuffer();
		
		try{
			
			String key;
			String value;
			
			sbUrl.append(url);
			
			//ADD ANY PARAMETERS IF REQUIRED
			if(params!=null){
				
				int count=0;
				Enumeration<String> enumKey = params.keys();
				
				while (enumKey.hasMoreElements()) {
					
					key = enumKey.nextElement();
					value= params.get(key);
					
					if(count>0) sbUrl.append("&");
					sbUrl.append(key);
					sbUrl.append("=");
					sbUrl.append(URLEncoder.encode(value, "UTF-8"));
					count++;
				}
			}
			
			this.url=new URL(sbUrl.toString());
			
			Logger.debug(this.getClass().getSimpleName(), "Before Url : "+sbUrl.toString());
			
		}catch(Exception exc){
			
			Logger.logException(exc);
		}
		
		httpMethod="GET";
		
		this.requestKind=requestKind;
		this.resultType=resultType;
	}
	
	/**
	 * The handler is created here, on the calling thread, before the worker starts. If listener is
	 * null, or run is called directly, no Result is delivered.
	 */
	public void start(){
		
		

		 if(listener!=null)
			 handler = new ResultHandler(listener);
		 
		new Thread(this).start();
		
	}
	
	public void setTag(String value){
		
		tag=value;
	}
	
	public void run() {

		HttpURLConnection connection=null;
		InputStream in = null;
		
		try{
			
			Logger.getInstance().log("INFO", url.toString());
			
			try{
				connection = (HttpURLConnection)url.openConnection();

			}catch(Exception e){
				
				if(e instanceof IOException){
					
					if(reachable)
						throw new Exception("The application is currently experiencing technical difficulties. Please try again later.");
					else
						throw new Exception("No internet connection available. Please establish connectivity and try again.");
				}
				else
					throw new Exception("The application is currently experiencing technical difficulties. Please try again later.");
				
			}//end try catch
			
			
			if(httpMethod==null || httpMethod.equals("POST"))
				connection.setRequestMethod("POST");
			else
				connection.setRequestMethod("GET");

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// request kind 2 does not ask for JSON
			if(requestKind!=2)
				connection.setRequestProperty("Accept","application/json");

			// The custom timeout is reset after use, so a redirected request made by the recursive
			// call below falls back to 90 seconds.
			if(readTimeoutSec>0){
				
				connection.setReadTimeout(readTimeoutSec * 1000);
				connection.setConnectTimeout(connectTimeoutMs);
				readTimeoutSec=-999; //RESET FOR THE NEXT REQUEST
			}else{
				
				connection.setReadTimeout(90 * 1000);
				connection.setConnectTimeout(connectTimeoutMs);
			}
			
			// getInputStream throws for error status codes, so those reach the outer catch as a
			// generic failure.
			try{
				in = connection.getInputStream();
			}catch(Exception e){
				
				if(e instanceof UnknownHostException)
				{
					if(reachable)	
						throw new Exception("The application is currently experiencing technical difficulties. Please try again later.");
					else
						throw new Exception("No internet connection available. Please establish connectivity and try again.");
				}
				else
					throw new Exception("The application is currently experiencing technical difficulties. Please try again later.");
			}
			
			
			int responseCode = connection.getResponseCode();

			//HANDLE REDIRECTION
			if (responseCode == HttpURLConnection.HTTP_OK){
				
				//do nothing
			}else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM //301
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER){//303
				
				// The redirect target replaces url and run repeats on this same thread. The Result
				// comes from the inner call, and this call then returns through its finally block,
				// which disconnects the first connection. A redirect with no Location header makes
				// the URL constructor throw, and that is reported as a failure.
				url = new URL(connection.getHeaderField("Location"));
				this.run();

				return;
				
			}else{
				
				throw new Exception("The application is currently experiencing technical difficulties. Please try again later.");
			}

			if (gzipEnabled) in = new GZIPInputStream(in);
			
			//COMMAND RESULT
			if (resultType==0) { // string result

				byte[] buffer = new byte[2048];
				int len;
				StringBuffer sb = new StringBuffer();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				
				// The whole body is decoded at once as UTF-8, so no character is split across chunks.
				while ((len = in.read(buffer)) != -1) {
					
					bytes.write(buffer, 0, len);
				}
				sb.append(bytes.toString("UTF-8"));

				if(handler!=null){
					
					Result result;
					result=new Result(sb.toString(),requestKind,resultType,true);
					result.setMessage(tag);
					handler.setResult(result);
					handler.sendMessage(new Message());
				}
				
				Logger.getInstance().log("INFO", sb.toString());

			} else if(resultType==1){ // bitmap result
				
				// decodeStream returns null for a body it cannot decode, and that null is still
				// delivered as a successful Result.
				Bitmap bitmap= BitmapFactory.decodeStream(in);

				if(handler!=null){
					
					Result result;
					result=new Result(bitmap,requestKind,resultType,true);
					result.setMessage(tag);
					handler.setResult(result);
					handler.sendMessage(new Message());
				}
			}
		}catch(Exception  e){
			
			// Every failure, including the messages thrown above, is reported with resultType 0,
			// success false and the same fixed text. The thrown exception is attached to the
			// Result.
			if(handler!=null){
				Result result;
				result=new Result(null,requestKind,0,false,e,"The application is currently experiencing technical difficulties. Please try again later.");	
				result.setMessage(tag);
				handler.setResult(result);
				handler.sendMessage(new Message());
			}
			
		}catch(OutOfMemoryError oem){
			// An OutOfMemoryError while reading the body or decoding a bitmap is reported the same
			// way, but with no exception attached.
			if(handler!=null){
				Result result;
				result=new Result(null,requestKind,0,false,null,"The application is currently experiencing technical difficulties. Please try again later.");	
				result.setMessage(tag);
				handler.setResult(result);
				handler.sendMessage(new Message());
			}
				
		}finally{
			// Cleanup errors are only logged, so they never replace a Result already sent.
			try{
				
				if (connection != null){
					connection.disconnect();
					connection = null;
				}
				
				if (in != null){
					in.close();
					in = null;
				}
				
			}catch(Exception exf){
				Logger.logException(exf);
			}
		}
		
	}
}

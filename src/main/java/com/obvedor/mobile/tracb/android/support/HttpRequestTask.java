/*
 * Runs one HTTP request on a fresh thread and delivers the outcome as an OperationResult through a
 * ResultHandler to the caller's ResultCallback. The constructor appends the params to the URL, and
 * execute creates the handler on the calling thread before starting run. run reads a 200 body
 * either as UTF-8 text (response type 0) or as a decoded Bitmap (type 1), and follows 301, 302 and
 * 303 redirects by calling itself. Failures, including OutOfMemoryError, produce an unsuccessful
 * result carrying the message.
 */
package com.obvedor.mobile.tracb.android.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * Performs an HTTP request on its own thread and reports the result
 * through a {@link ResultHandler}.
 */
public class HttpRequestTask implements Runnable
{
	private ResultCallback callback;

	private ResultHandler handler;

	private URL url;

	private String method;

	private int requestType;

	private int responseType;

	// Read timeout in seconds
	private int readTimeoutSeconds = -999;

	// Connect timeout in milliseconds
	private int connectTimeout = 60000;

	/**
	 * When true, a 200 body is read through a GZIPInputStream.
	 */
	private boolean gzip = false;

	// Copied onto every result
	private String tag = "";

	public HttpRequestTask(ResultCallback callback, final Context context, String url,
			Hashtable params, int requestType, int responseType)
	{
		this.callback = callback;

		StringBuffer urlSb = new StringBuffer();
		
		try
		{
			urlSb.append(url);

			if (params != null)
			{
	
				Enumeration keys = params.keys();
				int count = 0;
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					String value = (String) params.get(key);
					if(count>0){
						urlSb.append("&");
					}
					urlSb.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
					count++;
				}
			}

			Log.i("ConsoleLog", "Before Url: " + urlSb.toString());
	
			this.url = new URL(urlSb.toString());

		} catch (Exception e)
		{
			// A malformed URL leaves url null, so run fails when opening the connection and
			// reports this as an unsuccessful result if a callback was given.
			e.printStackTrace();
		}
		this.method = "GET";
		this.requestType = requestType;
		this.responseType = responseType;
	}

	/**
	 * Starts the request on a new thread.
	 */
	public void execute()
	{
		if (callback != null)
		{
			// The handler binds to the thread calling execute, so that thread needs a Looper and
			// receives the callback; with a null callback the request still runs, but nothing is
			// reported.
			handler = new ResultHandler(callback);
		}
		
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			try
			{
				connection = (HttpURLConnection) url.openConnection();
			} catch (Exception e)
			{
				// Rethrowing as a plain Exception sends it to the generic catch below.
				throw new Exception(e.getMessage());
			}

			// A missing method is sent as POST
			if (method == null
					|| method.equals("POST"))
			{
				connection.setRequestMethod("POST");
			} else
			{
				connection.setRequestMethod("GET");
			}

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			

			// Request type 2 does not ask for JSON
			if (requestType != 2)
			{
				connection.setRequestProperty("Accept", "application/json");
			}

			// Check for timeout override with this instance
			if (readTimeoutSeconds > 0)
			{
				// For example, an override of 30 gives a read timeout of 30000 ms for this request
				// only.
				connection.setReadTimeout(readTimeoutSeconds * 1000);
				connection.setConnectTimeout(connectTimeout);
				// Return to the default setting after one use
				readTimeoutSeconds = -999;
			}
			else
			{
				connection.setReadTimeout(90000);
				connection.setConnectTimeout(connectTimeout);
			}

			try
			{
				// HttpURLConnection throws here for error statuses, so those reach the catch as
				// failures with the exception's message.
				inputStream = connection.getInputStream();
			} catch (Exception e)
			{
				throw new Exception(e.getMessage());
			}

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				if (gzip)
				{
					inputStream = new GZIPInputStream(inputStream);
				}

				if (responseType == 0)
				{
					// All bytes are collected before decoding, so a multi-byte UTF-8 character
					// split across 2048-byte reads is still decoded intact.
					byte[] chunk = new byte[2048];
					int byteCount;
					StringBuffer sb = new StringBuffer();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while ((byteCount = inputStream.read(chunk)) != -1)
					{
						bytes.write(chunk, 0, byteCount);

					}
					sb.append(bytes.toString("UTF-8"));

					if (handler != null)
					{
						OperationResult result = new OperationResult(sb.toString(),
								requestType, responseType, true);
						result.setTag(tag);
						handler.setResult(result);

						// An empty message is enough because ResultHandler reads the result stored
						// by setResult just before.
						handler.sendMessage(new Message());
					}
				} else if (responseType == 1)
				{
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

					if (handler != null)
					{
						OperationResult result = new OperationResult(bitmap, requestType,
								responseType, true);
						result.setTag(tag);
						handler.setResult(result);
						handler.sendMessage(new Message());
					}

				}
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER)
			{
				// Follow 301/302/303 redirects; 307 is not handled
				String location = connection.getHeaderField("Location");
				// The recursive call reuses this instance's settings; this call's finally block
				// closes the first connection after the recursion returns.
				URL loc = new URL(location);
				this.url = loc;
				this.run();
			} else
			{
				// Any other status, for example 204 or 307, is reported as a failure with this
				// message.
				throw new Exception("Server not responding");

			}

		} catch (OutOfMemoryError e)
		{
			if (handler != null)
			{
				// The response type is reported as 0, and no exception object is attached.
				OperationResult result = new OperationResult(null, requestType,
						0, false, null, e.getMessage());
				result.setTag(tag);

				handler.setResult(result);
				
				handler.sendMessage(new Message());
			}

		} catch (Exception e)
		{
			if (handler != null)
			{
				OperationResult result = new OperationResult(null, requestType,
						0, false, e, e.getMessage());
				result.setTag(tag);

				handler.setResult(result);
				
				handler.sendMessage(new Message());
			}

		} finally
		{
			if (connection != null)
			{
				try
				{
					// Errors from disconnecting or closing are only printed, so cleanup never
					// replaces the reported result.
					connection.disconnect();

					if (inputStream != null)
					{
						inputStream.close();
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}

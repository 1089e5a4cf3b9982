/*
 * Sends a JSON string as an HTTP POST body and passes the response text or an error to an
 * HttpResponseHandler. process runs the request on a new thread, and processInSameThread runs it
 * on the caller's thread, so handler callbacks arrive on whichever thread did the work.
 * DataDispatcher holds one request's parameters, and dispatch performs the request, calling
 * handleResponse on status 200 and handleError for other statuses or caught I/O failures.
 */
package com.obronex.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientUtils {
	private static final String DEBUG_TAG = "HttpClientUtils";
	/**
	 * Both timeouts are in milliseconds: 30 * 1000 = 30 seconds.
	 */
	private static final int CONN_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	
	/**
	 * Returns at once; the handler is called later from the new thread, not the caller's.
	 */
	public void process(String url, String pojsonData, int requestCode, HttpResponseHandler hra, Object context) {
		new Thread(new DataDispatcher(url, pojsonData, requestCode, hra, context)).start();
	}
	
	/**
	 * Blocks until the request finishes and the handler has been called.
	 */
	public void processInSameThread(String c, String url, String pojsonData,int requestCode, HttpResponseHandler hra, Object context) {
		new DataDispatcher(url, pojsonData, requestCode, hra, context).dispatch();
	}
	
	private class DataDispatcher implements Runnable {
		private String op;
		private String url;
		private String data;
		private HttpResponseHandler handler;
		private int requestCode;
		private Object context;
		
		public DataDispatcher(String url, String pojsonData, int requestCode, HttpResponseHandler responseHandler, 
				Object context) {
			this.url = url;
			this.data = pojsonData;
			this.handler = responseHandler;
			this.requestCode = requestCode;
			this.context = context;
		}
		
		private void dispatch() {
			HttpURLConnection httpCon = null;
			try {
				String url = this.url;
				URL u = new URL(url);
				if(url.contains("https")){
					 httpCon = (HttpURLConnection)u.openConnection();
				}else{
					 httpCon = (HttpURLConnection)u.openConnection();
				}
					
				httpCon.setDoInput(true);
				httpCon.setDoOutput(true);
				httpCon.setAllowUserInteraction(false);
				httpCon.setInstanceFollowRedirects(true);

				httpCon.setUseCaches(false);
				httpCon.setConnectTimeout(CONN_TIMEOUT);
				httpCon.setReadTimeout(READ_TIMEOUT);
				httpCon.setRequestMethod("POST");
				httpCon.setRequestProperty("Content-Type", "application/json");
				httpCon.setRequestProperty("Accept", "application/json");	

				// A chunk length of 0 lets the connection choose its default chunk size, so the
				// body is streamed without a Content-Length header.
				httpCon.setChunkedStreamingMode(0);
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// getBytes uses the platform default charset, which is UTF-8 on Android.
				out.write(data.getBytes());

				OutputStream os = httpCon.getOutputStream();
				os.write(out.toByteArray());
				os.flush();
				os.close();

				// Reading the status sends the request if needed and waits for the response
				// headers.
				int st = httpCon.getResponseCode();
				httpCon.getResponseMessage();
				// getInputStream throws IOException for statuses of 400 and above, so those
				// responses reach the IOException catch rather than the else branch below.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						httpCon.getInputStream()));

				String line;
				StringBuffer tempResp = new StringBuffer();
				// readLine strips line terminators, so a multi-line body is joined without
				// newlines.
				while ((line = in.readLine()) != null) {
					tempResp.append(line);
				}
				in.close();
				String respJson = tempResp.toString();

				// Only 200 counts as success; for example, 201 or 204 goes to handleError with a
				// fixed message.
				if (st == HttpURLConnection.HTTP_OK) {
					Log.d(DEBUG_TAG, "RespJson = " + respJson);
					handler.handleResponse(respJson, requestCode, context);
				} else {
					Log.d(DEBUG_TAG, "Req failed = " + st + respJson);
					handler.handleError(null, "Error, could not reach server", requestCode, context);
				}

			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException is a subclass of IOException, so this clause must
				// come first to be reached.
				Log.d(DEBUG_TAG, "Req failed = " + e.getMessage());
				Log.d(DEBUG_TAG, "Req failed = " + e.getStackTrace());
				handler.handleError(e, 	"Error while attempting to encode input JSON data: ", requestCode, context);
			} catch (IOException e) {
				Log.d(DEBUG_TAG, "Req failed = " + e.getMessage());
				Log.d(DEBUG_TAG, "Req failed = " + e.getStackTrace());
				handler.handleError(e, "Error while posting data: ", requestCode, context);
			} finally {
				// Runs on success and on a caught exception alike, releasing the connection.
				if (httpCon != null) {
					httpCon.disconnect();
				}
			}
		}

		@Override
		public void run() {
			// Delegates so that threaded and inline requests share one code path.
			dispatch();
		}
	}

}

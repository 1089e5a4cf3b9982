/*
 * Sends a JSON object as the body of an HTTP POST to a fixed service base address followed by a
 * method name, and returns the response body as text. WSPost only forwards to
 * postWebserviceMethod, which opens the connection, writes the body and passes the response stream
 * to convertStreamToString. Failures are printed and become a null result rather than an
 * exception.
 */
package com.norbelor.ezygas.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class JSonRestMethods {

	
	public static String WSPost(JSONObject jsonObject, String postMethod) {
		String response_json = postWebserviceMethod(jsonObject,postMethod);

		return response_json;
	}

	/**
	 * Reads line by line and appends "\n" to each line, so "a\r\nb" comes back as "a\nb\n".
	 * Returns null if a read fails, and closes the stream in either case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();

	}

	public static String postWebserviceMethod(JSONObject obj, String postMethod) {
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		String responseString = null;
		HttpURLConnection httpURLConnection = null;
		try {
			URL url = new URL("https://stg-posservice.example:443/v0/pos/" + postMethod);
			httpURLConnection = (HttpURLConnection) url.openConnection();

			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestProperty(Constants.ACCEPT,
					Constants.CONTENT);
			httpURLConnection.setRequestProperty(Constants.CONTENT_TYPE,
					Constants.CONTENT);

			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.connect();
			bufferedOutputStream = new BufferedOutputStream(
					httpURLConnection.getOutputStream());
			// The JSON text is encoded with the platform default charset.
			bufferedOutputStream.write(obj.toString().getBytes());
			bufferedOutputStream.flush();

			// getInputStream throws IOException for an error status, so such a response yields
			// null instead of its body.
			bufferedInputStream = new BufferedInputStream(
					httpURLConnection.getInputStream());

			responseString = convertStreamToString(bufferedInputStream);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Any failure while closing is only logged; streams that were never opened are skipped
			try {
				if (bufferedOutputStream != null)
					bufferedOutputStream.close();
				if (bufferedInputStream != null)
					bufferedInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Disconnect runs last, after both streams are closed, whether or not the request
			// worked.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}

		return responseString;
	}

	

}

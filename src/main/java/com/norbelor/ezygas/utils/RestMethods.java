/*
 * Fetches a full URL with a plain GET and returns the body as text, logging the URL, status and
 * body along the way. WSPost delegates to postWebserviceMethod, which reads the reply through
 * convertStreamToString. Any exception is printed and the method returns null.
 */
package com.norbelor.ezygas.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RestMethods  {



	public static String WSPost(String httpUrl) {
		return postWebserviceMethod(httpUrl);
	}

	private static String convertStreamToString(java.io.InputStream is) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line + "\n");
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

		// Each line already carries a trailing newline, so the logged and returned text keep the
		// original line breaks.
		Logger.log("zzz::postResult::"+stringBuilder.toString());

		return stringBuilder.toString();
	}

	public static String postWebserviceMethod(String httpUrl) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		String postresponce = null;
		try {
			URL url = new URL(httpUrl);
			Logger.log("zzz::url::"+url);
			Logger.log("methoddd" + httpUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			// getResponseCode sends the request and reads the status, so the connection is already
			// open and the following connect() call is ignored.
			Logger.log("responce code"+urlConnection.getResponseCode());
			urlConnection.connect();
			Logger.log("http url connection" + urlConnection);
			// An error status makes getInputStream throw IOException, giving a null result rather
			// than the error body.
			inputStream = new BufferedInputStream(urlConnection.getInputStream());
			Logger.log("input streammm"+inputStream);
			postresponce = convertStreamToString(inputStream);
			Logger.log("zzz::postResult::"+postresponce);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (inputStream != null) {
					inputStream.close();
				}
				urlConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return postresponce;
	}
}

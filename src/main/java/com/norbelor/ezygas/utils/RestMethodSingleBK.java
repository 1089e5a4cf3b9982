/*
 * Sends a JSON request body to a fixed base address joined with a caller-supplied path, and
 * returns the response body as text or null when any step fails. WSPost hands straight to
 * postWebserviceMethod. That method keeps the parameters in the static requestJson, opens the
 * connection, writes the JSON and reads the reply through convertStreamToString. Exceptions are
 * printed and swallowed, so callers only ever see a null result. getCurrentDate is independent of
 * the request path.
 */
package com.norbelor.ezygas.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class RestMethodSingleBK  {



	/**
	 * Shared by every call: it is overwritten with the latest parameters just before the
	 * connection opens, and read back when the body is written.
	 */
	static JSONObject requestJson;
	public static String WSPost(JSONObject params, String httpUrl) {
		return postWebserviceMethod(params,httpUrl);
	}

	/**
	 * Appends "\n" after every line, so non-empty output always ends with a newline. The stream is
	 * closed even if reading fails, and a read error returns null.
	 */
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

		return stringBuilder.toString();
	}

	/**
	 * Takes the first two digits of the four-digit year and puts them before MMddyy, so the result
	 * reads as century, month, day, two-digit year, eight digits in all.
	 */
	public static String getCurrentDate() {
		String dateString = getFormatedDate("MMddyy");
		String yearString = getFormatedDate("yyyy").substring(0, 2);
		return yearString + dateString;
	}

	private static String getFormatedDate(String dateFormate) {
		SimpleDateFormat formate = new SimpleDateFormat(dateFormate);
		String formatedDate = formate.format(new Date());
		return formatedDate;
	}

	private static String postWebserviceMethod(JSONObject params, String httpUrl) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		OutputStream outputStream = null;
		String postresponce = null;
		try {
			requestJson=params;
			URL url = new URL("https://gasapi.example/webapi/api/" +httpUrl);
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty(Constants.ACCEPT, Constants.CONTENT);
			urlConnection.setRequestProperty(Constants.CONTENT_TYPE, Constants.CONTENT);
			// The path is compared exactly, so only VerifyConsumer goes out as GET; any other
			// path, including a differently cased one, uses POST.
			if(httpUrl.equals("VerifyConsumer"))
				urlConnection.setRequestMethod("GET");
			else
				urlConnection.setRequestMethod("POST");

			urlConnection.connect();

			outputStream = new BufferedOutputStream(urlConnection.getOutputStream());

			outputStream.write(requestJson.toString().getBytes());
			outputStream.flush();
			// getInputStream throws IOException for an error status, which lands in the catch
			// blocks and leaves the result null.
			inputStream = new BufferedInputStream(urlConnection.getInputStream());
			postresponce = convertStreamToString(inputStream);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
				if (urlConnection != null)
					urlConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return postresponce;
	}
}

/*
 * Performs a GET with the Apache HttpClient and returns the body with its line breaks removed.
 * Each call creates its own client and shuts its connection manager down afterwards. Failures are
 * swallowed silently: a failed request returns null, while a failure during reading inside
 * readResponse gives the empty string.
 */
package com.norbelor.ezygas.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestMethodsNew {
	public static String WSPost(String httpUrl) {
		return postWebserviceMethod(httpUrl);
	}
	public static String postWebserviceMethod(String httpUrl){
		String responce = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(httpUrl);
			HttpResponse httpresponse = httpclient.execute(httpget);
			httpresponse.getEntity();
			responce = readResponse(httpresponse);

		} catch (Exception exception) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return responce;
	}
	public static String readResponse(HttpResponse res)
	{
		String response="";
		BufferedReader reader = null;
		try
		{
			InputStream is = res.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Lines are joined with no separator, so a multi-line reply becomes one line.
				sb.append(line);
			}
			response = sb.toString();

		}
		catch(Exception e)
		{

		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		return response;
	}
}

/*
 * Sends an HTTP POST with no body to a caller-supplied URL and returns the whole response body as
 * text, or null when the request or read fails. WSPost only forwards to postWebserviceMethod. That
 * method opens the connection, marks the payload type as JSON in a custom header, reads the
 * response through convertStreamToString, then closes the stream and disconnects. Checked failures
 * are printed rather than thrown; any other Throwable is rethrown after cleanup.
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

public class MobiRestMethods {
	
	public static String WSPost(String postUrl) {
		String juspayresponse= postWebserviceMethod(postUrl);
		return juspayresponse;
	}

    /**
     * Each line gets a trailing "\n"; on an IOException null is returned.
     */
    private static String convertStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        // The stream is closed on every path: after a full read, after a failed read, and before
        // any other Throwable is passed on.
        try {
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line + "\n");
            }
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (IOException e2) {
            e2.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return null;
        }
        catch (Throwable th) {
            try {
                inputStream.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            // Unchecked errors are passed on to the caller once the stream is closed.
            throw th;
        }
        return stringBuilder.toString();
    }

    public static String postWebserviceMethod(String postUrl) {
        InputStream inputStream = null;
        String result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(postUrl).openConnection();
            // Output is enabled, but nothing is written to it, so the request carries no body.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("payloadtype", "json");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.connect();
            // Reading the input stream sends the request and waits for the reply; an error status
            // makes it throw IOException, which ends in a null result below.
            inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            result = convertStreamToString(inputStream);
            // Failures while closing or disconnecting are only printed; the body already read is
            // still returned.
            try {
                inputStream.close();
                httpURLConnection.disconnect();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
        }
        catch (MalformedURLException e2) {
            e2.printStackTrace();
            try {
                inputStream.close();
                httpURLConnection.disconnect();
                return result;
            } catch (Exception e3) {
                e3.printStackTrace();
                return result;
            }
        }
        catch (IOException e4) {
            e4.printStackTrace();
            try {
                // The failure may come before the stream was opened, so it is closed only if set;
                // result is still null.
                if (inputStream != null) {
                    inputStream.close();
                }
                httpURLConnection.disconnect();
                return result;
            } catch (Exception e5) {
                e5.printStackTrace();
                return result;
            }
        }
        catch (Exception e6) {
            e6.printStackTrace();
            try {
                inputStream.close();
                httpURLConnection.disconnect();
                return result;
            } catch (Exception e7) {
                e7.printStackTrace();
                return result;
            }
        }
        catch (Throwable th) {
            try {
                inputStream.close();
                httpURLConnection.disconnect();
            } catch (Exception e8) {
                e8.printStackTrace();
            }
            throw th;
        }
    }
}

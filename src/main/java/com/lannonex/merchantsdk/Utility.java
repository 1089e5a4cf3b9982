/*
 * Static helpers for an Android client: UTC timestamp strings, expiry checks on epoch-second
 * values, hex-encoded SHA-256 and HMAC-SHA256, JWT payload decoding, account masking, date
 * reformatting, writing text to storage, converting org.json trees into Java collections, and
 * saving an Authorization header to SharedPreferences. prepareSecureHash concatenates sorted map
 * values and passes them to generateHMAC, which hex-encodes through bytesToHex, so a crypto
 * failure comes back as an empty string. toList and toMap call each other to walk nested JSON.
 * saveLogToFile and saveResponse share the static logFile, so whichever runs first fixes the file
 * both append to.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.loopj.android.http.Base64;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity, but every member shown is static, so callers use it without an instance.
 */
public class Utility extends Activity {

	static String[] apiKeys = { "YOUR_API_KEY_1",
			"YOUR_API_KEY_2",
			"YOUR_API_KEY_3",
			"YOUR_API_KEY_4",
			"YOUR_API_KEY_5",
			"YOUR_API_KEY_6",
			"YOUR_API_KEY_7",
			"YOUR_API_KEY_8",
			"YOUR_API_KEY_9" };

	/**
	 * Computed once at class load from apiKeys, giving nine.
	 */
	static int apiKeyCount = apiKeys.length;
	static int retryLimit = 10;
	static int keyIndex = 0;
	static int retryCount = 0;

	/**
	 * Result has the shape yyyy-MM-ddTHH:mm:ss in UTC, with no milliseconds or zone suffix; the
	 * date and time parts come from two separate Date objects.
	 */
	public static String GetUTCdatetimeAsString() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date()) + "T"
				+ sdf1.format(new Date());

		return utcTime;
	}

	/**
	 * Assigned only while null, so the folder and fileName of the first save call decide the file
	 * for every later call in the process.
	 */
	static File logFile;

	/**
	 * Treats timestamp1 as Unix seconds, renders it and the current time to second precision in
	 * UTC, then parses both back and compares them. Milliseconds are dropped, so an expiry in the
	 * current second counts as expired; only a strictly later expiry returns false. A non-numeric
	 * argument throws NumberFormatException.
	 */
	public static boolean IsTokenExpired(String timestamp1)
			throws ParseException {
		boolean IsExpird = true;

		long timestamp = Long.parseLong(timestamp1);

		Date date = new Date(timestamp * 1000L); // *1000 is to convert seconds
													// to milliseconds
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); // the
																				// format
																				// of
																				// your
																				// date
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // give a timezone
														// reference for
														// formatting
		String formattedDate = sdf.format(date);
		String todaydate = sdf.format(new Date());
		System.out.println("formattedDate----" + formattedDate);
		System.out.println("todaydate----" + todaydate);

		Date expiryDate = sdf.parse(formattedDate);
		Date currentDateAndTime = sdf.parse(todaydate);
		if (currentDateAndTime.compareTo(expiryDate) > 0) {
			System.out.println("Expird");
		} else if (currentDateAndTime.compareTo(expiryDate) < 0) {
			System.out.println("Not Expird");
			IsExpird = false;
		}
		return IsExpird;
	}

	/**
	 * (b & 0xFF) + 0x100 lies in 0x100..0x1FF, three hex digits, and substring(1) drops the
	 * leading 1 to keep zero padding: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511,
	 * "1ff", then "ff". A null array throws inside the try and yields an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {

		StringBuffer hexStringBuffer = new StringBuffer();
		try {
			for (int i = 0; i < bytes.length; i++) {
				hexStringBuffer
						.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
								.substring(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hexStringBuffer.toString();

	}

	/**
	 * Returns the 32-byte MAC as 64 hex characters. Key and input use the default charset, whereas
	 * generateSHA uses UTF-8. Any exception leaves bytes null, which bytesToHex turns into an
	 * empty string.
	 */
	public static String generateHMAC(String input, String key) {

		byte[] bytes = null;
		try {
			String algo = "HmacSHA256";

			Mac mac = Mac.getInstance(algo);
			mac.init(new SecretKeySpec(key.getBytes(), algo));
			bytes = mac.doFinal(input.getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytesToHex(bytes);
	}

	/**
	 * On failure the null bytes path in bytesToHex returns an empty string.
	 */
	public static String generateSHA(String input) {

		byte[] bytes = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			bytes = messageDigest.digest(input.getBytes("UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytesToHex(bytes);

	}

	public static String generateSalt() {

		String randomStringGenerated = null;
		try {
			UUID uuid = UUID.randomUUID();

			randomStringGenerated = uuid.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return randomStringGenerated;

	}

	public static long getDifference(Date startDate, Date endDate) {
		long diff = endDate.getTime() - startDate.getTime();
		return diff;
	}

	/**
	 * Keeps the text before the first T, parses it as yyyy-MM-dd in the default time zone and
	 * prints it with US month names. A parsed value always shows 00:00:00; if parsing fails, the
	 * current date and time are printed instead.
	 */
	public static String getFormattedDate(String oDate) {
		SimpleDateFormat dateFormatResp = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MMM dd, yyyy HH:mm:ss", Locale.US);

		String dd = oDate.split("T")[0];
		Date date = new Date();

		try {
			date = dateFormatResp.parse(dd);
		} catch (Exception e1) {

		}

		return dateFormat.format(date);
	}

	/**
	 * Replaces each non-dash character among the first eight with X: for 1234-5678-9012, positions
	 * 0-3 and 5-7 are masked, giving XXXX-XXX8-9012. Input of eight characters or fewer is masked
	 * entirely apart from dashes.
	 */
	public static String getMasked(String acctNo) {
		char[] maskedPan;
		maskedPan = acctNo.toCharArray();

		// Only prints the masked form to standard output, without a newline; the array is
		// unchanged here.
		for (int i1 = 0; i1 < maskedPan.length; i1++) {
			System.out.print(i1 < 8 && maskedPan[i1] != '-' ? 'X' : maskedPan[i1]);
		}

		for (int j = 0; j < maskedPan.length; j++) {
			// mask the first 8 characters, leaving dashes as they are
			if (j < 8 && maskedPan[j] != '-') {
				maskedPan[j] = 'X';
			} else {
				maskedPan[j] = maskedPan[j];
			}
		}
		String str1 = "";
		for (int i = 0; i < maskedPan.length; i++) {
			String str = "" + maskedPan[i];
			str1 = str1 + str;

		}
		return str1;
	}

	/**
	 * Same parsing and current-date fallback as getFormattedDate, printing only month and day.
	 */
	public static String getMonthDate(String oDate) {
		SimpleDateFormat dateFormatResp = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd",
				Locale.US);
		String dd = oDate.split("T")[0];
		Date date = new Date();

		try {
			date = dateFormatResp.parse(dd);
		} catch (Exception e1) {

		}

		return dateFormat.format(date);
	}

	/**
	 * Decodes the whole argument and reads it as UTF-8; returns an empty string if decoding
	 * throws.
	 */
	public static String getTokenData(String token) {

		String decodedJWTToken = "";

		try {
			byte[] data = Base64.decode(token, Base64.DEFAULT);
			decodedJWTToken = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();

		}

		return decodedJWTToken;
	}

	public static boolean isConectionAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The split and index sit outside the try, so a token without a dot throws
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	public static String parseJWT(String encodedJWTToken) {
		String parsedToken = "";
		String[] split = encodedJWTToken.split("\\.");

		String base64EncodedBody = split[1];
		// Rounds the length up to a multiple of four: a 10-character segment gives ceil(2.5)*4 -
		// 10 = 2, so "==" is appended.
		int paddingBlockNeeded = (int) (Math
				.ceil(base64EncodedBody.length() / 4.0) * 4)
				- base64EncodedBody.length();
		String paddedBase64EncodedBody = base64EncodedBody;
		if (paddingBlockNeeded > 0) {
			paddedBase64EncodedBody = base64EncodedBody
					+ "====".substring(0, paddingBlockNeeded);
		}
		String base64Decode = paddedBase64EncodedBody;

		// Maps the URL-safe alphabet back to standard Base64 before decoding.
		base64Decode = base64Decode.replace("-", "+");
		base64Decode = base64Decode.replace("_", "/");

		try {

			byte[] data = Base64.decode(base64Decode, Base64.DEFAULT);
			parsedToken = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();

		}
		return parsedToken;
	}

	/**
	 * TreeMap iterates in ascending key order, so non-empty values are joined sorted by key, keys
	 * omitted: {amount=10, id=, merchant=M1} gives 10M1. The input is also printed to standard
	 * output.
	 */
	public static String prepareSecureHash(String key,
			TreeMap<String, String> map) {

		StringBuilder data = new StringBuilder();

		for (HashMap.Entry<String, String> entry : map.entrySet()) {
			if (!TextUtils.isEmpty(entry.getValue())) {
				data.append(entry.getValue());
			}
		}

		System.out.println("hashInput > " + data);

		return generateHMAC(data.toString(), key);

	}

	/**
	 * filePath and name are joined without a separator, so filePath must end in one. The stream
	 * truncates any existing file. Returns false on any I/O failure.
	 */
	public static boolean saveDataToFile(String name, String filePath,
			String dataString) {
		try {
			File file = new File(filePath + name);
			file.createNewFile();

			/* get the output stream and write the contents in it */
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);

			myOutWriter.append(dataString);

			myOutWriter.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// log file to phone storage
	static public boolean saveLogToFile(String fileName, String dataString) {

		// The mkdirs result is not checked. Appends dataString plus a newline and returns true
		// whether or not writing succeeded.
		String folderPath = Environment.getExternalStorageDirectory()
				+ File.separator + "lannonex" + File.separator;
		try {

			File mFolder = new File(folderPath);
			if (!mFolder.exists()) {
				mFolder.mkdirs();
			}

			if (logFile == null) {
				logFile = new File(folderPath, fileName);
				logFile.createNewFile();
			}

			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(logFile, true));

			BufferedWriter writer = new BufferedWriter(out);
			writer.append(dataString);
			writer.newLine();

			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	// save response data to phone storage
	static public boolean saveResponse(String fileName, String dataString) {

		// Unlike saveLogToFile, adds no newline and returns false on failure; because logFile is
		// shared, output goes to whichever file was created first.
		boolean saved = true;
		String folderPath = Environment.getExternalStorageDirectory()
				+ File.separator + "PogoRespFolder" + File.separator;
		try {

			File mFolder = new File(folderPath);
			if (!mFolder.exists()) {
				mFolder.mkdirs();
			}

			if (logFile == null) {
				logFile = new File(folderPath, fileName);
				logFile.createNewFile();
			}

			try {
				OutputStreamWriter out = new OutputStreamWriter(
						new FileOutputStream(logFile, true));

				BufferedWriter writer = new BufferedWriter(out);
				writer.write(dataString);
				writer.close();
			} catch (IOException e) {

				e.printStackTrace();
				saved = false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			saved = false;
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}

		return saved;
	}

	/**
	 * Nested arrays become lists and objects become maps; other values, including JSONObject.NULL,
	 * are added unchanged.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Builds a HashMap, so key order is not kept.
	 */
	public static Map<String, Object> toMap(JSONObject object)
			throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Stores the value of each header named exactly Authorization under jwtTokenNew, committing
	 * synchronously; if several match, the last wins.
	 */
	public static void updateAccessToken(SharedPreferences pref, Header[] headers) {
		for (int i = 0; i < headers.length; i++) {
			if(headers[i].getName().equals("Authorization")){
				if(headers[i].getValue() != null){
					pref.edit().putString("jwtTokenNew", headers[i].getValue()).commit();
				}
			}
		}
	}
}

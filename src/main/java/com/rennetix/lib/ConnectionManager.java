/*
 * One shared instance holds the Controller and the current PostType. post builds the form, sends
 * it on a new thread and gives the raw reply to controller.sendResponse on that thread. Every
 * failure becomes a FAILED response on the main thread. handleJunoResponse decrypts a reply, maps
 * its result field to a ResponseType and routes it to the controller.
 */
package com.rennetix.lib;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** The SDK's link to its payment server: posts a request form, hands the answer back on the main thread. */
public class ConnectionManager {

	public enum PostType {
		HAND_SHAKE, SIGN_IN, SIGN_UP, LOGON, TMK_DOWNLOAD, RESET_PIN, SALE(TransactionType.SALE), PRE_AUTH(
				TransactionType.PREAUTH), REFUND(TransactionType.REFUND), PWCB(TransactionType.PWCB), CBWP(
				TransactionType.CBWP), VOID(TransactionType.VOID), UPDATE_TC, CAPTURE_SIGNATURE, TRANSACTION_RECEIPT, RECEIPT,
		SALE_COMPLETE_LIST, VOID_LIST, HISTORY, SALE_COMPLETE(TransactionType.SALE_COMPLETE), TIP(
				TransactionType.TIP), CHECK_INVOICE(TransactionType.CHECK_INVOICE), SETTLEMENT(
				TransactionType.SETTLEMENT), CASH, CHEQUE, EMAIL, SMS, INITIALIZATION, SI, SIGANTURE_BLANK;

		/**
		 * TransactionType's id for the types built with one, 0 for the rest.
		 */
		private final int id;

		PostType() {
			id = 0;
		}

		PostType(TransactionType transactionType) {
			id = transactionType.getId();
		}

		public int getId() {
			return id;
		}
	}

	private static ConnectionManager connectionManager;
	private Controller controller;
	private PostType currentPostType;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static ConnectionManager getConnectionManager() {
		// Created on the first call and then reused; nothing here clears it.
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}

	/**
	 * Must be called before post, since the worker thread and failed both call the controller.
	 */
	public void setMySingleTon(Controller controller) {
		this.controller = controller;
	}

	public Controller getController() {
		return controller;
	}

	public void setCurrentPostType(PostType postType) {
		currentPostType = postType;
	}

	public PostType getCurrentPostType() {
		return currentPostType;
	}

	public void post(PostType postType) {
		final String url;
		final HashMap<String, String> form;
		try {
			RequestHandler requestHandler = new RequestHandler(this);
			form = requestHandler.getRequest(postType);
			// The endpoint comes from currentPostType, not from the argument, so
			// setCurrentPostType must be called first; with a different type, the form and the
			// endpoint disagree.
			url = requestHandler.getEndpointPath(currentPostType);
		} catch (Exception e) {
			failed("Request not built: " + e);
			return;
		}
		// Runs off the main thread, where Android refuses network access.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					controller.sendResponse(postForm(url, form));
				} catch (Exception e) {
					// The timeout flag is set before the failure is posted, so the controller
					// already sees it when handleResponse runs.
					controller.setTimeout(true);
					failed("No answer from " + url + ": " + e);
				}
			}
		}).start();
	}

	static String postForm(String url, Map<String, String> form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			// Keys and values are UTF-8 form-encoded and joined by &, with a null value sent
			// empty: amt "1 0" gives amt=1+0.
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
					.append("=").append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 30 s to connect and 60 s to read; either timeout throws into post's catch.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Any status other than 200 throws before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					answer.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return answer.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}

	private void failed(final String reason) {
		TRACE.i(reason);
		// Posted to the main looper, so handleResponse runs on the main thread whichever caller
		// failed.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					controller.handleResponse(ResponseType.FAILED.with(new JSONObject().put("message", reason)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void handleJunoResponse(String response) throws JSONException {
		PostType postType = getCurrentPostType();
		// Only the handshake uses its own decryption; every other type uses the session
		// decryption.
		JSONObject json = postType == PostType.HAND_SHAKE ? controller.decryptHandShakeResponse(response)
				: controller.decryptJsonResponse(response);
		// A reply that cannot be decrypted or parsed still reaches the controller, as this message
		// with no result field.
		if (json == null) {
			json = new JSONObject().put("message", "Unreadable answer from the server.");
		}
		ResponseType responseType = ResponseType.getResponseType(json.optString("result")).with(json);
		// Only a successful handshake goes to the login check; a failed handshake and every other
		// type go to handleDecryptedResponse.
		if (postType == PostType.HAND_SHAKE && !responseType.isFailure()) {
			controller.checkLoginAfterResponse(json, postType, responseType);
		} else {
			controller.handleDecryptedResponse(json, postType, responseType);
		}
	}
}

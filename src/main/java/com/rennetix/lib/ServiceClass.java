package com.rennetix.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/** Sends the update-TC requests left in the local store, oldest first; each one accepted is removed. */
public class ServiceClass extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MDataBase database = new MDataBase(ServiceClass.this);
				KeyManager keyManager = new KeyManager(ServiceClass.this);
				HashMap<String, String> request;
				while (!(request = database.getUpdateTcReq()).isEmpty() && send(request, keyManager)) {
					database.deleteUpdateTcReq(request.get("id"));
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	private boolean send(HashMap<String, String> request, KeyManager keyManager) {
		try {
			String body = "requestMessage=" + URLEncoder.encode(keyManager.encryptRequest(request.get("requestMessage")), "UTF-8")
					+ "&deviceId=" + URLEncoder.encode(String.valueOf(request.get("deviceId")), "UTF-8")
					+ "&image=" + URLEncoder.encode(String.valueOf(request.get("image")), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(request.get("url")).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
			String answer = scanner.hasNext() ? scanner.next().trim() : "";
			in.close();
			JSONObject json = keyManager.decryptResponse(answer);
			ResponseType type = ResponseType.getResponseType(json == null ? null : json.optString("result"));
			return type == ResponseType.SUCCESS || type == ResponseType.DA;
		} catch (Exception e) {
			TRACE.i("ServiceClass: " + e);
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

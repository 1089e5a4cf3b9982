/*
 * Each start spawns a worker thread that holds a static lock while draining the store, so
 * overlapping starts in one process send one after another; the loop stops at the first failing
 * request and leaves it and the rest for a later start.
 */
package com.rennetix.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.HashMap;

/** Sends the update-TC requests left in the local store, oldest first; each one accepted is removed. */
public class ServiceClass extends Service {

	private static final Object SEND_LOCK = new Object();

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MDataBase database = new MDataBase(ServiceClass.this);
				KeyManager keyManager = new KeyManager(ServiceClass.this);
				HashMap<String, String> request;
				synchronized (SEND_LOCK) {
					// The loop ends on an empty store or on the first refused send; only accepted
					// requests are deleted.
					while (!(request = database.getUpdateTcReq()).isEmpty() && send(request, keyManager)) {
						database.deleteUpdateTcReq(request.get("id"));
					}
				}
				// stopSelf(startId) stops the service only if no newer start has arrived since.
				stopSelf(startId);
			}
		}).start();
		// Not sticky: if the process is killed, the service is not restarted on its own.
		return START_NOT_STICKY;
	}

	private boolean send(HashMap<String, String> request, KeyManager keyManager) {
		try {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("requestMessage", keyManager.encryptRequest(request.get("requestMessage")));
			form.put("deviceId", String.valueOf(request.get("deviceId")));
			form.put("image", String.valueOf(request.get("image")));
			String answer = ConnectionManager.postForm(request.get("url"), form);
			JSONObject json = keyManager.decryptResponse(answer);
			ResponseType type = ResponseType.getResponseType(json == null ? null : json.optString("result"));
			// DA counts as delivered as well as SUCCESS.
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

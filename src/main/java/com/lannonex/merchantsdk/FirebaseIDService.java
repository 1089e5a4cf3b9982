/*
 * Receives the FirebaseInstanceIdService callback when this device's instance ID token changes,
 * fetches the new token from FirebaseInstanceId, logs and prints it, and passes it to
 * handleRefreshedToken.
 */
package com.lannonex.merchantsdk;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
	private static final String TAG = FirebaseIDService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		System.out.println("Token===" + refreshedToken);
		handleRefreshedToken(refreshedToken);
	}

	private void handleRefreshedToken(String token) {

	}
}

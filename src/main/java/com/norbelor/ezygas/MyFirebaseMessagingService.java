/*
 * Receives Firebase Cloud Messaging pushes but does nothing with them, since onMessageReceived is
 * empty.
 */
package com.norbelor.ezygas;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

}

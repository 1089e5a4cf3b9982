/*
 * Stores the current Firebase instance ID token in the static reg_token whenever the library
 * reports a refresh, and logs it.
 */
package com.norbelor.ezygas;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String REQ_TOKEN = "REQ_TOKEN";
    /**
     * Public and static so other code can read the latest token; it stays null until one of the
     * two methods runs.
     */
    public static String reg_token;


    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();

        reg_token = FirebaseInstanceId.getInstance().getToken();

        System.out.println(" " + reg_token);
        Log.i("activationresponsee",""+reg_token);

    }


    /**
     * Same token fetch without the superclass call, so it can be invoked directly.
     */
    public void onTokenRefresh1() {

        reg_token = FirebaseInstanceId.getInstance().getToken();

        System.out.println(" " + reg_token);
        Log.i("activationresponsee",""+reg_token);

    }

}

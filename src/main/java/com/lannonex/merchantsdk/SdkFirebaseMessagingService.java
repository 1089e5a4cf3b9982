/*
 * Handles incoming Firebase data messages that carry payment results and records each one as a
 * transaction. When a message arrives, the service reads the name of the activity on top of the
 * current task and the message's data map. A non-empty invoiceNo marks the payload as paid. The
 * stored token for the merchantTxnNo then decides whether the transaction is stored, either
 * through the PaymentsOption singleton or directly in DBHelper.
 */
package com.lannonex.merchantsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class SdkFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Overwritten on each getTopActivityName call; holds the top task seen most recently.
     */
    ActivityManager.RunningTaskInfo runningTaskInfo;

    // Returns the class name of the activity on top of the current task.
    private String getTopActivityName(){

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // An empty task list gives an empty name rather than an exception from get(0).
        if (tasks.isEmpty()) {
            return "";
        }
        runningTaskInfo = tasks.get(0);

        String topActivityName = runningTaskInfo.topActivity.getClassName().toString();

        return topActivityName;
    }


    /**
     * Any exception from the insert is logged and swallowed, so message handling finishes either
     * way.
     */
    private void saveTransactionLocally(Context context, Map map){
		DBHelper db = new DBHelper(context);

		try{
			db.insertTransaction(map);
		} catch (Exception e){
			Log.e("Msg", "Failed to save transaction locally", e);

		}


	}

    /**
     * Returns false only when the top task belongs to another package; an empty task list counts
     * as foreground.
     */
    public boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        }else {
        	return true;
		}

        return true;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new DBHelper(getApplicationContext());
        Log.d("Msg", "Message received ["+remoteMessage+"]");

        String activityName = getTopActivityName();

        System.out.println("Activity name="+activityName);

        Map<String,String> msg = remoteMessage.getData();

        DBHelper dbHelper = new DBHelper(getApplicationContext());
        String invoiceNo = "";
        if (msg.containsKey("invoiceNo"))
            invoiceNo = msg.get("invoiceNo");
        System.out.println("invoice No in map=="+invoiceNo);
        // Any non-empty invoiceNo marks the payload as paid; for example, "A1" adds responseCode
        // "0000".
        if (!invoiceNo.equals(null) && !invoiceNo.equals("")){
            msg.put("responseCode","0000");
            msg.put("respDescription","Successfully Paid");
        }
        String token = "";
        if (msg != null){
            // String.valueOf turns a missing merchantTxnNo into the string "null", which is still
            // looked up.
            token = dbHelper.getTokenFromMerchantTxn(String.valueOf(msg.get("merchantTxnNo")));
        }

        // Only transactions without a stored token are stored, through PaymentsOption when its
        // instance exists, otherwise locally.
        if (token == null  || token.equals("")){
            if(PaymentsOption.getInstace()!=null){
                PaymentsOption.getInstace().StoreTransaction(getApplicationContext(),msg,activityName);
            }else{
                saveTransactionLocally(getApplicationContext(),msg);
            }

        }

    }
}

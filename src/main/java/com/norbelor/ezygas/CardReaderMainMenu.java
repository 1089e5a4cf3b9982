/*
 * Card-reader menu that opens either the consumer-PIN screen or the smart-card screen, and replays
 * stored offline records to the server. onCreate loads pending delivery and undelivery rows into
 * lists. Once started, the replay runs as a chain. callWebservice posts one delivery URL with
 * FailedPostTask, and postResult2 handles the reply and calls callWebservice again. When no
 * deliveries remain, callnondelivery posts undelivery URLs through PostTask, and postResult moves
 * to the next one only after status 2. The screen closes on the ACTION_HOME broadcast or the
 * settings flag, and also when an activity result arrives unless a back-pressed flag is set.
 */
package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.OfflineUndeliveryData;
import com.norbelor.ezygas.data.OfflineUndeliveryDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.RestMethods;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.ArrayList;
import java.util.Locale;

public class CardReaderMainMenu extends SmartLPG implements View.OnClickListener, WebserviceCallback {
    private Button consumerPin;
    private Button smartCard;
    OfflineData currentOfflineData;
    ArrayList<OfflineData> offlineDataList;
    /**
     * Position of the next offline delivery to post, checked against offlineDataCount set in
     * onCreate.
     */
    int offlineDataIndex = 0;
    int offlineDataCount;
    OfflineUndeliveryData currentUndelivery;
    ArrayList<OfflineUndeliveryData> undeliveryList;
    /**
     * Position of the next undelivery to post, checked against undeliveryCount set in onCreate.
     */
    int undeliveryIndex = 0;
    int undeliveryCount;
    SessionManager sessionManager;
    public static final int progress_bar_type = 0;
    /**
     * Shared across instances and set only by changeLocale.
     */
    public static Locale myLocale;
    private ProgressDialog pDialog;
    String statusCode="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardreader_mainmenu);
        sessionManager = new SessionManager(this);
        consumerPin = findViewById(R.id.consumer_pin);
        smartCard = findViewById(R.id.smart_cardBtn);

        consumerPin.setOnClickListener(this);
        smartCard.setOnClickListener(this);

        // Both lists are read before deletePreviousRecords runs, so the in-memory snapshot keeps
        // whatever those calls remove; rows added later are not replayed by this instance.
        OfflineDatabaseHelper dbhelper = new OfflineDatabaseHelper(CardReaderMainMenu.this);
        offlineDataList = dbhelper.getOfflineItemList();
        offlineDataCount = offlineDataList.size();

        OfflineUndeliveryDatabaseHelper dbhelperUD = new OfflineUndeliveryDatabaseHelper(CardReaderMainMenu.this);
        undeliveryList = dbhelperUD.getOfflineItemList();
        undeliveryCount = dbhelperUD.getOfflineItemList().size();

        dbhelper.deletePreviousRecords();
        dbhelperUD.deletePreviousRecords();

    }

    /**
     * Registered in onResume for Constants.ACTION_HOME, and any such broadcast closes this menu.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.consumer_pin:
                startActivity(new Intent(CardReaderMainMenu.this, CardReaderConsumerPin.class));
                break;

            case R.id.smart_cardBtn:
                startActivity(new Intent(CardReaderMainMenu.this, CardReaderSmartCardActivity.class));
                break;

        }
    }

    @Override
    public void onResume() {
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
        // While the settings flag is set, this menu closes instead of resuming, and the flag stays
        // set.
        if (Constants.SETTINGS_STARTED) {
            Constants.SETTINGS_STARTED = true;
            finish();
        }
        super.onResume();
    }

    @Override
    public void postResult(String result) {
        int status = 0;
        try {
            // Replies look like "SUC#code#text". Server codes 0, 1, 2, 3, 6 and 7 map to statuses
            // 0–5, so "SUC#6" gives status 4, and any other code gives -1, which shows the raw
            // reply.
            if (result.split("#")[0].equalsIgnoreCase("SUC")) {
                String serverStatusCode = result.split("#")[1].trim();
                switch (serverStatusCode) {
                    case "0":
                        break;
                    case "1":
                        status = 1;
                        break;
                    case "2":
                        status = 2;
                        break;
                    case "3":
                        status = 3;
                        break;
                    case "6":
                        status = 4;
                        break;
                    case "7":
                        status = 5;
                        break;
                    default:
                        status = -1;
                        break;
                }

                switch (status) {
                    case 0:
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Nosuchdeliveryboy)+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;
                    case 1:
                        // Codes 1 and 7 need a third field: "SUC#1" has only two parts, so it
                        // throws and the catch shows the reply as an error.
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), result.split("#")[2]+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;

                    case 2:
                        // Only status 2 deletes the current undelivery and posts the next one;
                        // every other status ends the chain with a dialog.
                        new OfflineUndeliveryDatabaseHelper(this).deleteOfflineItem(currentUndelivery.getID());
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Orderundeliveredsuccesfully), getResources().getString(R.string.Ok));
                        callnondelivery();
                        break;
                    case 3:
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Resynchroniseremarkdata)+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;
                    case 4:
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Nopendingcashmemos)+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;
                    case 5:
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), result.split("#")[2]+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;
                    default:
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), result+"\nModule : verify", getResources().getString(R.string.Ok));
                        break;
                }
            } else {
                showCustomResponseAlertDialog(getResources().getString(R.string.Errort), result+"\nModule : verify", getResources().getString(R.string.Ok));
            }
        } catch (Exception e) {
            showCustomResponseAlertDialog(getResources().getString(R.string.Errort), "" + result, getResources().getString(R.string.Ok));
        }
    }


    public void postResult2(String result) {
        int status = 0;
        // Handles FailedPostTask replies. Codes 3, 4 and 5 delete the current offline row and then
        // post the next one, while any other code or non-SUC reply keeps the row and still moves
        // on.
        if (result.split("#")[0].equalsIgnoreCase("SUC")) {
            String serverStatusCode = result.split("#")[1].trim();

            switch (serverStatusCode) {
                case "3":
                    break;
                case "4":
                    status = 1;
                    break;
                case "5":
                    status = 2;
                    break;
                default:
                    status = -1;
                    break;
            }

            switch (status) {
                case 0:
                    deleteOfflineDataItem();
                    callWebservice();
                    break;
                case 1:
                    deleteOfflineDataItem();
                    callWebservice();
                    break;
                case 2:
                    deleteOfflineDataItem();
                    callWebservice();
                    break;
                default:
                    callWebservice();
                    break;
            }
        } else {
            callWebservice();
        }
    }

    /**
     * Relies on currentOfflineData, which is set by callWebservice. Removes the row by ID and
     * marks that consumer's final status in the sync table.
     */
    public void deleteOfflineDataItem() {
        OfflineDatabaseHelper helper = new OfflineDatabaseHelper(getApplicationContext());
        helper.deleteOfflineItem(currentOfflineData.getID());

        String consumerNo = currentOfflineData.getConsumerNo();

        SyncDatabaseHelper syncHelper = new SyncDatabaseHelper(this);
        syncHelper.updateFinalStatus(consumerNo);
    }


    private void callWebservice() {
        // When all deliveries are posted, the chain moves on to the undelivery list.
        if (offlineDataIndex < offlineDataCount) {
            currentOfflineData = offlineDataList.get(offlineDataIndex);
            new FailedPostTask(CardReaderMainMenu.this).execute(new String[]{currentOfflineData.getUrl()});
            // The index advances after the task is launched, but currentOfflineData still points
            // at the posted row until the next call, so postResult2 deletes the right row.
            offlineDataIndex = offlineDataIndex + 1;
        } else {
            callnondelivery();
        }
    }

    /**
     * Does nothing once every undelivery has been posted, which ends the replay.
     */
    private void callnondelivery() {
        if (undeliveryIndex < undeliveryCount) {
            currentUndelivery = undeliveryList.get(undeliveryIndex);
            callWebservice(currentUndelivery.getUrl());
            undeliveryIndex = undeliveryIndex + 1;
        }
    }

    /**
     * Posts a stored URL with no progress dialog and passes any non-null reply to postResult2.
     */
    public class FailedPostTask extends AsyncTask {
        private Context context;
        private ProgressDialog progDialog;

        public FailedPostTask(Context context) {
            this.context = context;
        }

        protected String postRequest(String... url) {
            return RestMethods.WSPost(url[0]);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute receives a String[] as its varargs array, so the cast holds.
            String url = ((String[]) objects)[0];
            return postRequest(url);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }

        protected void handleResponse(String result) {
            super.onPostExecute(result);
            // A null reply stops the chain, and no later rows are posted in this run.
            if (result != null) {
                postResult2(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void callWebservice(String url) {
        // This activity is passed as the callback, so the reply arrives in postResult.
        new PostTask(this, getResources().getString(R.string.LOADING), this).execute(new String[]{url});

    }

    public void changeLocale(String lang) {
        // An empty language code is ignored. Otherwise it sets the default Locale and updates the
        // resource configuration, so strings loaded afterwards use the new language.
        if (!lang.equalsIgnoreCase("")) {

            myLocale = new Locale(lang);
            Log.i("String_laguagekey", "" + myLocale);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getResources().updateConfiguration(config, getResources()
                    .getDisplayMetrics());


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes on any returned result unless either back-pressed flag is set.
        if (!Constants.SETTINGSPAGE_BACKPRESSED && !Constants.SETTINGSCARDREADERSPAGE_BACKPRESSED) {
            finish();
        }
    }

}

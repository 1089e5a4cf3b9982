/*
 * Home screen of the app: each button opens a feature screen, some only when a network connection
 * is present, and a spinner switches the UI language. The language key lives in the
 * languagedetails preferences. It is applied before the layout inflates and again on every resume,
 * and a change restarts the activity so the text reloads. The submit_pdc button sends locally
 * stored image records one at a time: callFromDB sends the record at currentIndex, and the post
 * callback deletes it on success and sends the next, so the list, count, index and in-flight id
 * fields are shared across these calls.
 */
package com.norbelor.ezygas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbelor.ezygas.PDC.CardReaderMainMenu_PDC;
import com.norbelor.ezygas.data.ImageData;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.PostTaskPost;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;
import com.norbelor.ezygas.utils.WebserviceCallbackPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PostTask replies arrive at postResult(String); PostTaskPost replies arrive at postResult(String,
 * String), which drives the PDC upload chain.
 */
public class MainMenu extends SmartLPG implements View.OnClickListener,AdapterView.OnItemSelectedListener,WebserviceCallback,WebserviceCallbackPost {

    private Button gasbooking, nonDelivery,dbcrequest,commission,PDC,submit_pdc,submit_uploadserver;
    private Button delivery;
    private Button tranxDetails;
    private Button issueSmartCard;
    private Button sync_cashmemo;
    public String Message;
    TextView  versionLabel;
    public String flag;
    /**
     * Static, so its last value outlives this activity instance; onResume logs it before
     * re-reading the saved key.
     */
    public static Locale myLocale;
    Spinner languageSpinner;
    String languageKey;
    public String lang;
    SessionManager sessionManager;
    String distributorCode,versionName;
    ImageDatabaseHelper imageDatabaseHelper;
    /**
     * Raw list from ImageDatabaseHelper; callFromDB casts each element to ImageData.
     */
    ArrayList imageItems;
    /**
     * currentIndex is the next record to send, not the one in flight. itemCount comes from getSize
     * and bounds the walk over imageItems, so it must not exceed the list's size.
     */
    int currentIndex=0,itemCount=0;
    /**
     * Id of the record last sent, so the post callback deletes that record rather than the next
     * one.
     */
    String currentImageId = "";

    private void callWebservice(String url) {
        // When offline, this shows the no-internet dialog and sends nothing; when online, the
        // reply reaches postResult(String).
        if (ConnectionDetector.isConnected(MainMenu.this)) {
            PostTask postTask = new PostTask(MainMenu.this, Constants.LOADER_MESSAGE, this);
            postTask.execute(url);
        } else
            showCustomAlertDialognew(getResources().getString(R.string.NETWORK), Constants.NO_INTERNET, "Ok");

    }

    private void callWebservice2(JSONObject jsonObject,String url) {
        // When offline, nothing is sent and no callback follows, so a PDC submission stops at that
        // record without any message.
        if (ConnectionDetector.isConnected(MainMenu.this)) {
            PostTaskPost postTask = new PostTaskPost(MainMenu.this, url,this);
            postTask.execute(jsonObject);
        }
    }

    /**
     * An empty or blank key leaves the locale unchanged. The locale is set both as the JVM default and on
     * this activity's resources, so strings looked up afterwards use it.
     */
    public void changeLocale(String lang) {
        if (lang.trim().equalsIgnoreCase(""))
            return;
        myLocale = new Locale(lang);
        Log.i("String_laguagekey", "" + myLocale);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Only strings read and views inflated after this call use the new locale; views already
        // on screen keep their text, which is why onItemSelected restarts the activity.
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        // Gas booking, transaction details, smart card issue, DBC request and commission check
        // connectivity first and show the network dialog when offline. Delivery, non-delivery,
        // cash memo sync, upload server and PDC open without that check.
        switch (v.getId()) {
            case R.id.gasbooking:
                if (ConnectionDetector.isConnected(MainMenu.this)) {
                    Intent intent = new Intent(MainMenu.this, GasBookingMenu.class);
                    startActivity(intent);
                } else
                    showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));

                break;
            case R.id.delivery:
                Intent intent = new Intent(MainMenu.this, CardReaderMainMenu.class);
                startActivity(intent);
                break;
            case R.id.non_delivery:
                Intent intent1 = new Intent(MainMenu.this, NonDelivery.class);
                startActivity(intent1);
                break;
            case R.id.tranx_details:
                if (ConnectionDetector.isConnected(MainMenu.this)) {
                    Intent intent3 = new Intent(MainMenu.this, TransactionDetailsPreview.class);
                    startActivity(intent3);
                } else
                    showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));

                break;
            case R.id.issue_smartcard:
                if (ConnectionDetector.isConnected(MainMenu.this)) {
                    Intent intent2 = new Intent(MainMenu.this, SmartCardVerify.class);
                    startActivity(intent2);
                } else
                    showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
                break;
            case R.id.sync_cashmemo:
                Intent syncCashMemo = new Intent(MainMenu.this, SyncCashMemo.class);
                startActivity(syncCashMemo);
                break;
            case R.id.dbcrequest:
                if (ConnectionDetector.isConnected(MainMenu.this)) {
                    Intent dbc = new Intent(MainMenu.this, Dbcrequest.class);
                    startActivity(dbc);
                } else
                    showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
                break;
            case R.id.commission:
                if (ConnectionDetector.isConnected(MainMenu.this)) {
                    Intent comm = new Intent(MainMenu.this, Commission.class);
                    startActivity(comm);
                } else
                    showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
                break;
            case R.id.submit_uploadserver:
                Intent submit = new Intent(MainMenu.this, UploadServer.class);
                startActivity(submit);
                break;
            case R.id.submit_pdc:
                // Reloads the list and count on every press and resets currentIndex, so each press
                // starts again from the first stored record.
                imageDatabaseHelper = new ImageDatabaseHelper(MainMenu.this);
                imageItems=imageDatabaseHelper.getImageItemList();
                itemCount=imageDatabaseHelper.getSize();
                currentIndex=0;

                // With 3 records, callFromDB sends record 0 and sets currentIndex to 1. Each reply
                // deletes its record on success and sends the next one, until the reply for record
                // 2 sees currentIndex 3 and stops.
                if(itemCount>0){
                    callFromDB();
                }else
                    showToastMsg("No Data in PDC to Submit");

                break;
            case R.id.PDC:

                Intent pdc = new Intent(MainMenu.this,CardReaderMainMenu_PDC.class);
                startActivity(pdc);
                break;
            default:
                break;
        }
    }

/**
 * Formats today as two-digit month, two-digit day and four-digit year separated by slashes, under
 * the default locale that changeLocale sets.
 */
private String getCurrentdate(){
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    String currentDateandTime = sdf.format(new Date());
    return currentDateandTime;
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same file and key that saveLocale and onItemSelected write.
        SharedPreferences sharedPreferences = MainMenu.this.getSharedPreferences("languagedetails", Context.MODE_PRIVATE);
        languageKey = sharedPreferences.getString("languagekey", " ");
        // Must run before setContentView so the inflated layout picks up strings in the saved
        // language. With no saved key the default is a single space, which changeLocale skips.
        changeLocale(languageKey);
        setContentView(R.layout.mainmenu);
        sessionManager = new SessionManager(this);
        gasbooking = findViewById(R.id.gasbooking);
        nonDelivery = findViewById(R.id.non_delivery);
        delivery = findViewById(R.id.delivery);
        tranxDetails = findViewById(R.id.tranx_details);
        issueSmartCard = findViewById(R.id.issue_smartcard);
        sync_cashmemo = findViewById(R.id.sync_cashmemo);
        submit_pdc = findViewById(R.id.submit_pdc);
        submit_uploadserver =findViewById(R.id.submit_uploadserver);
        commission = findViewById(R.id.commission);
        dbcrequest = findViewById(R.id.dbcrequest);
        PDC = findViewById(R.id.PDC);

        versionLabel=findViewById(R.id.tv1);
        languageSpinner = findViewById(R.id.spinner);
        languageSpinner.setOnItemSelectedListener(this);




        delivery.setOnClickListener(this);
        nonDelivery.setOnClickListener(this);
        gasbooking.setOnClickListener(this);
        tranxDetails.setOnClickListener(this);
        issueSmartCard.setOnClickListener(this);
        sync_cashmemo.setOnClickListener(this);
        submit_pdc.setOnClickListener(this);
        submit_uploadserver.setOnClickListener(this);
        dbcrequest.setOnClickListener(this);
        commission.setOnClickListener(this);
        PDC.setOnClickListener(this);

        Log.i("String_laguagekey", "" + languageKey);
        // onItemSelected compares the displayed text, so these resource values decide which
        // entries change the language. The spinner reports its initial selection of entry 0, so
        // that prompt entry must not equal any matched text, or every launch would restart the
        // activity.
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.SelectLanguage));
        list.add(getResources().getString(R.string.Language));
        list.add(getResources().getString(R.string.Languagem));
        list.add(getResources().getString(R.string.Languageh));


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(dataAdapter);

        languageSpinner.setPrompt(getResources().getString(R.string.Languagenew));



        distributorCode = sessionManager.getDistributorCode();

        // Looks up this app's own package so the label reads "Ver " followed by its versionName.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
         versionName = info.versionName;
        versionLabel.setText("Ver "+versionName);



    }


    /**
     * Writes the key synchronously with commit to the file that onCreate and onResume read. It
     * does not apply the locale, so changeLocale or a restart is needed before the change shows.
     */
    public void saveLocale(String lang)
    {
        SharedPreferences.Editor languagedetails = MainMenu.this.getSharedPreferences("languagedetails", Context.MODE_PRIVATE).edit();
        languagedetails.putString("languagekey", lang);
        languagedetails.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Matches on the displayed text: English case-insensitively, the other two exactly. Any
        // other entry, such as the prompt, is ignored. For example, picking the Hindi entry stores
        // hi, sets the locale and restarts.
        String selectedItemText = parent.getItemAtPosition(position).toString();
        if (selectedItemText.equalsIgnoreCase("English")){
            lang = "en";
            if (lang.equalsIgnoreCase(""))
                return;
            myLocale = new Locale(lang);

            // Mode 0 is MODE_PRIVATE, the same file onCreate reads. commit finishes before the
            // restart, so the new instance finds the key.
            SharedPreferences sharedPreferences = this.getSharedPreferences("languagedetails",0);
            SharedPreferences.Editor languagedetails = sharedPreferences.edit();
            languagedetails.putString("languagekey", lang);
            languagedetails.commit();
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
            // Starting a fresh MainMenu and finishing this one reinflates the layout under the new
            // locale. The new spinner starts again on entry 0, so the restart does not repeat; the
            // two branches below do the same.
            Intent intent = new Intent(this.getApplicationContext(), MainMenu.class);
            startActivity(intent);
            finish();
        }
        else if (selectedItemText.equals("मराठी")){
            lang = "mr";
            if (lang.equalsIgnoreCase(""))
                return;
            myLocale = new Locale(lang);

            SharedPreferences sharedPreferences = this.getSharedPreferences("languagedetails",0);
            SharedPreferences.Editor languagedetails = sharedPreferences.edit();
            languagedetails.putString("languagekey", lang);
            languagedetails.commit();
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
            Intent intent = new Intent(this.getApplicationContext(), MainMenu.class);
            startActivity(intent);
            finish();
        }
        else if (selectedItemText.equals("हिंदी")){
            lang = "hi";
            if (lang.equalsIgnoreCase(""))
                return;
            myLocale = new Locale(lang);

            SharedPreferences sharedPreferences = this.getSharedPreferences("languagedetails",0);
            SharedPreferences.Editor languagedetails = sharedPreferences.edit();
            languagedetails.putString("languagekey", lang);
            languagedetails.commit();
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
            Intent intent = new Intent(this.getApplicationContext(), MainMenu.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("String_laguagekey1", "" + myLocale);
        // Re-applies the saved key on every return to this screen, so resources follow it after
        // other screens have run.
        SharedPreferences sharedPreferences = this.getSharedPreferences("languagedetails",0);
        languageKey = sharedPreferences.getString("languagekey", " ");
        changeLocale(languageKey);
        // When SETTINGS_STARTED is set, this screen broadcasts ACTION_HOME, opens SettingsMenu and
        // closes. Clearing the flag stops the next MainMenu resume from redirecting again.
        if (Constants.SETTINGS_STARTED) {
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Intent gotochange = new Intent(this, SettingsMenu.class);
            startActivity(gotochange);
            Constants.SETTINGS_STARTED = false;
            finish();
        }

    }

    @Override
    public void postResult(String result) {
        // Reply to callWebservice: the raw text goes unparsed to TransactionDetailsPreview under
        // the extra "result".
        Intent intent = new Intent(MainMenu.this, TransactionDetailsPreview.class);
        intent.putExtra("result", result);
        startActivity(intent);

    }

    @Override
    public void postResult(String result,String flag) {
        JSONObject jsonObject;

        try {

            // The record is deleted only when Status is exactly Success. Any other status, a
            // missing Status key or unparseable text leaves it stored for a later press, and the
            // chain moves on either way.
            jsonObject = new JSONObject(result);

            if (jsonObject.getString("Status").equals("Success")) {

                imageDatabaseHelper.deleteImageItem(currentImageId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // currentIndex already points past the record just answered, because callFromDB increments
        // it after sending.
        if(currentIndex<itemCount)
            callFromDB();
    }


    /**
     * Sends one record, with img_param as the JSON body and img_method as the url for
     * PostTaskPost. The else branch runs only if this is called with no records left, since both
     * callers check first.
     */
    public void callFromDB(){
        if(currentIndex<itemCount) {
            ImageData imageData = (ImageData) imageItems.get(currentIndex);
            currentImageId = imageData.getId();

            JSONObject jsonObject = null;
            try {
                // If img_param is not valid JSON, jsonObject stays null and is still passed on.
                jsonObject = new JSONObject(imageData.getImg_param());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callWebservice2(jsonObject, imageData.getImg_method());
            currentIndex++;
        }
        else{
            showToastMsg("No data to submit in PDC");
        }
    }
}

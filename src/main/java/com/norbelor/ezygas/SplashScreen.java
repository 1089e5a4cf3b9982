/*
 * Runs at app start: it applies the saved language, makes sure READ_PHONE_STATE is held on Android
 * M and above, waits three seconds, then either sends an unregistered device to SettingsPage or
 * sends a registration check URL through PostTask. The '#'-separated reply comes back in
 * postResult. On status A, postResult stores the device parameters in the "pdcweight" preferences
 * and, when the first of them is "Y", downloads inspection questions with Volley into the local
 * question store. Every successful path ends in MainMenu or SettingsMenu, and failures close the
 * splash with a message or show the raw reply in an error dialog.
 */
package com.norbelor.ezygas;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norbelor.ezygas.PDC.Question;
import com.norbelor.ezygas.PDC.RegisterDataSource;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebserviceCallback so that the PostTask started in callWebservice can hand its reply
 * to postResult.
 */
public class SplashScreen extends SmartLPG implements WebserviceCallback {

    SessionManager sessionManager;
    ProgressDialog progressDialog;
    /**
     * postResult fills spdcCode through version from reply fields 4 to 9. questionId, questionDesc
     * and correctAnswer only hold the last question parsed in JSON_PARSE_DATA_AFTER_WEBCALLQ.
     */
    String spdcCode,weight,expiry,minValue,maxValue,version,imei, statusMessage,questionId;
    String questionDesc,correctAnswer,languageKey;
    static String registrationToken;
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // token generated for sending push notification
        registrationToken = FirebaseInstanceId.getInstance().getToken();
        System.out.println("REg_token" + registrationToken);

        // language
        SharedPreferences preferences = getSharedPreferences("languagedetails", MODE_PRIVATE);
        // An empty default means no language has been saved, and changeLocale then returns early
        // and keeps the system locale.
        languageKey = preferences.getString("languagekey", "");
        changeLocale(languageKey);

        sessionManager = new SessionManager(this);
        int currentapiVersion = Build.VERSION.SDK_INT;

        // checking device is marshmallow or not
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (isReadStorageAllowed()) {
                checkUserRegistration();

            }else {
                //If the app has not the permission then asking for the permission
                requestStoragePermission();
            }
        }else {

            checkUserRegistration();
        }
    }

    // waits on the splash screen, then checks the device registration
    private void checkUserRegistration() {

        // The delay is in milliseconds, so the splash is shown for three seconds before any
        // navigation.
        int SPLASH_TIME_OUT=3000;
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // A registered device is checked against the server again; an unregistered one
                // goes straight to the settings page without any network call.
                if (sessionManager.isUserReg())
                {
                    String regisRequest=bindUrl();
                    callWebservice(regisRequest);
                }
                else
                {
                    // Offline login is turned off here, so a later start without network cannot
                    // open MainMenu through callWebservice. Settings are stored with an empty
                    // first value, "GK15" and true before the settings page opens.
                    sessionManager.setOfflineLogin(false);
                    sessionManager.storeSettingsData("","GK15",true );
                    Intent homeIntent = new Intent(SplashScreen.this, SettingsPage.class);
                    startActivity(homeIntent);
                    finish();
                }
            };
        }, SPLASH_TIME_OUT);
    }

    /*Phone state permission*/
    private int STORAGE_PERMISSION_CODE=23;

    /**
     * Checks READ_PHONE_STATE rather than storage, since bindUrl reads the device ID through
     * TelephonyManager.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            //If the user has denied the permission previously your code will come to this block
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, STORAGE_PERMISSION_CODE);
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This is the only path that continues startup on Android M and above when the
                // permission was not already held. A denial asks again, or closes the splash once the
                // user has chosen not to be asked, so startup never goes on without it.
                checkUserRegistration();
                //Displaying a toast
                Toast.makeText(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            } else {
                //Displaying another toast if permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    requestStoragePermission();
                } else {
                    finish();
                }
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With a connection, PostTask shows the wait message and hands its reply to postResult.
     * Without one, a device whose offline login flag was set by an earlier status A reply opens
     * MainMenu directly; any other device gets a network alert.
     */
    private void callWebservice(String url)
    {
        if(ConnectionDetector.isConnected(this))
        {
            new PostTask(SplashScreen.this,getApplicationContext().getString(R.string.RegisteringDevicePleaseWait),this).execute(url);
        }
        else {
            if(sessionManager.getOfflineLogin())
            {
                Intent mainMenuIntent = new Intent(SplashScreen.this,MainMenu.class);
                startActivity(mainMenuIntent);
            }
            else {
                showCustomAlertDialog(getResources().getString(R.string.NETWORK),
                        getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),
                        getResources().getString(R.string.Ok));
            }
        }
    }

    @Override
    public void postResult(String response)
    {
        try {

            // The reply is expected as status#code#message and, for code A, more fields; for
            // example "SUC#A#text#x#Y#…" has Y at index 4. A reply with fewer than three fields
            // throws here and falls to the catch below.
            String[] result = response.split("#");
            String status = result[0];
            String statusCode = result[1];
            String message = result[2];

            // The status is compared ignoring case. Any status other than SUC shows the whole raw
            // reply in an error dialog.
            if (status.equalsIgnoreCase("SUC"))
            {
                // Replaces the server text with a localized message for known codes; an unmatched
                // code keeps the server's third field as the message.
                switch(statusCode.trim())
                {
                    case"1":
                        message = getResources().getString(R.string.Successfullyregistered);
                        break;
                    case"2":
                        message = getResources().getString(R.string.Alreadyregistered);
                        break;
                    case "A":
                        message = getResources().getString(R.string.Successfullyregistered);
                        break;//Device is allowed
                    case "N":
                        message = getResources().getString(R.string.Devicedoesnotexists);
                        break;// Device is not registered
                    case "R":
                        message = getResources().getString(R.string.Rejected);
                        break;// Device is rejected
                    case "B":
                        message = getResources().getString(R.string.BlockedDevice);
                        break;//Device is blocked
                    case "P":
                        message = getResources().getString(R.string.ActivationPending);
                        break;// Device is activation pending
                }




        // This second switch acts on the same trimmed code, so it sees the localized message
        // chosen above.
        switch(statusCode.trim())
        {
            case "A":
                // The splash is closed only after the navigation or the question download below.
                // Field 3 is never read.

                spdcCode = result[4];
                weight = result[5];
                expiry = result[6];
                minValue = result[7];
                maxValue = result[8];
                version = result[9];

                SharedPreferences pref = getSharedPreferences("pdcweight", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("Spdc",spdcCode);
                edit.putString("Sweight",weight);
                edit.putString("Sexp",expiry);
                edit.putString("Smin",minValue);
                edit.putString("Smax",maxValue);
                edit.putString("Sversion",version);
                // commit writes synchronously, so the values are on disk before the question
                // download or the navigation below.
                edit.commit();

                // Matched ignoring case. The progress dialog shown here is dismissed in both
                // Volley callbacks of getQuestion.
                if(spdcCode.equalsIgnoreCase("Y"))
                {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
                    progressDialog.show();
                    getQuestion();
                }
                else
                {
                    if(sessionManager.isUserReg())
                    {
                        // Setting offline login here is what lets callWebservice open MainMenu on
                        // a later start without network.
                        sessionManager.setOfflineLogin(true);
                        Intent mainMenuIntent = new Intent(SplashScreen.this,MainMenu.class);
                        startActivity(mainMenuIntent);
                    }
                    else {
                        Intent settings = new Intent(SplashScreen.this,SettingsMenu.class);
                        startActivity(settings);
                    }
                    finish();

                }
                break;
            case "1":
            case"2":
            case "N":// Device is not registered
            case "R":// Device is rejected
            case "B":
            case "P":// Device is activation pending
            // Every code other than A, including unknown ones, shows the message as a toast and
            // closes the splash.
            default:
                showToastMsg(message);
                finish();
                break;
        }

    }
        else
            {
                showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+response,getResources().getString(R.string.Ok));

            }
        }
        catch (Exception e)
        {
            // Catches any failure in parsing, such as a code-A reply missing fields 4 to 9. A null
            // response fails at split, and ""+response then shows the text "null".
            showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+response,getResources().getString(R.string.Ok));
        }

    }

    private void getQuestion() {

        // The language code in the URL is fixed to en and does not follow languageKey. Volley
        // calls both listeners on the main thread, so they can touch the dialog and start
        // activities.
        StringRequest stringRequest=new StringRequest(Request.Method.GET,"https://inspection.example/webapi/api/GetInspectionQuetions?insptype=pd&LangaugeCode=en&isactive=y",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("activationresponse",""+response);
                        JSONObject jsonObject;
                        progressDialog.dismiss();
                        try {
                            jsonObject = new JSONObject(response);
                            Log.i("jsonobject",""+response);
                            // getString yields text, so a StatuCode of 1 becomes "1" and matches
                            // strStatuscode, which is built from the int 1.
                            String StrStatusCode=String.valueOf(jsonObject.getString("StatuCode"));
                            statusMessage=String.valueOf(jsonObject.getString("Message"));
                            int IntStatusCode= 1;
                            String strStatuscode=String.valueOf(IntStatusCode);

                            SharedPreferences pref2 = getSharedPreferences("pdcweight", MODE_PRIVATE);
                            SharedPreferences.Editor edit2 = pref2.edit();
                            // The server message is stored whether or not the status matches.
                            edit2.putString("SMessage",statusMessage);
                            edit2.commit();

                            if(StrStatusCode.equals(strStatuscode)){
                                JSON_PARSE_DATA_AFTER_WEBCALLQ(response);
                            } else {
                                Toast.makeText(SplashScreen.this, statusMessage, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing key shows the exception text and
                            // closes the splash without navigating.
                            Toast.makeText(SplashScreen.this, " "+e, Toast.LENGTH_SHORT).show();
                            finish();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(SplashScreen.this, "DATA "+error, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The timeout is 20000 ms per attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the string request to the queue
        requestQueue.add(stringRequest);
    }
    /**
     * Replaces the whole local question set with the Data array. If an item lacks a key, the
     * JSONException reaches the catch in onResponse after the old questions were deleted and the
     * earlier items were inserted.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLQ(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray answerArray = jsonObject.getJSONArray("Data");

        RegisterDataSource dataSource = new RegisterDataSource(this);
        dataSource.open();
        dataSource.deleteAllQuestions();
        dataSource.open();

        // Each element maps Id to QrefNo, Qdesc to the description and CorrectAnswer to the
        // answer, one insert per element.
        for (int i = 0; i <answerArray.length() ; i++) {
            Question question = new Question();

            JSONObject json_data = answerArray.getJSONObject(i);
            questionId = json_data.getString("Id");
            questionDesc = json_data.getString("Qdesc");
            correctAnswer = json_data.getString("CorrectAnswer");

            question.setCorrectAnswer(correctAnswer);
            question.setQrefNo(questionId);
            question.setQdesc(questionDesc);
            dataSource.insertQuestion(question);

        }
        dataSource.close();
        // Uses the same navigation as the non-Y branch of postResult, so both paths leave the
        // device in the same state.
        if (sessionManager.isUserReg())
        {
            sessionManager.setOfflineLogin(true);
            Intent mainMenuIntent = new Intent(SplashScreen.this,MainMenu.class);
            startActivity(mainMenuIntent);
        }
        else {
            Intent settings = new Intent(SplashScreen.this,SettingsMenu.class);
            startActivity(settings);
        }  //perform the redirection
        finish();

    }
    /**
     * Builds for example base + "registerdevice.aspx?&imei=123&flag=V&status=&name=&merchant=D1",
     * with status and name sent empty.
     */
    public String bindUrl()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // If reading the device ID throws, the error is only logged and the URL uses whatever
            // IMEI the session already holds.
            imei=telephonyManager.getDeviceId();
            sessionManager.setImei(imei);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        StringBuilder uri = new StringBuilder();
        uri.append(sessionManager.getURL());
        uri.append("registerdevice.aspx?");

        uri.append("&imei="+sessionManager.getImei());

        // checkUserRegistration only calls this for registered devices, which gives flag V; N is
        // sent only when the device is not registered.
        if(!sessionManager.isUserReg())
        {
            uri.append("&flag="+"N");
        }
        else
        {
            uri.append("&flag="+"V");
        }
        uri.append("&status=");
        uri.append("&name=");
        uri.append("&merchant="+sessionManager.getDistributorCode());
        return uri.toString();
    }
    /**
     * An empty language leaves every locale untouched. Otherwise the shared MainMenu.myLocale, the
     * JVM default and this context's resource configuration are all set, so later getResources()
     * strings use that language.
     */
    public void changeLocale(String lang) {
        if (lang.equalsIgnoreCase(""))
            return;
        MainMenu.myLocale = new Locale(lang);
        Locale.setDefault(MainMenu.myLocale);
        Configuration config = new Configuration();
        config.locale = MainMenu.myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}

/*
 * Runs the inspection step after a delivery: the user takes a photo with the camera, and Submit
 * then sends three requests in a fixed order: the inspection summary, the Base64 photo, and the
 * question answers. When online, each request goes through PostTaskPost, and postResult starts the
 * next one only when the previous reply has Status "Success". When offline, callWebservice2 stores
 * each request in ImageDatabaseHelper and goes straight on to the next step. Both paths end by
 * opening DisplayActivity when the "available_balance" extra is above zero, or Payment otherwise,
 * and pass the incoming extras forward. The imageName field links the saved capture to every later
 * step.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.norbelor.ezygas.data.ImageData;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTaskPost;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallbackPost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reply to every request it sends through postResult, keyed by the method string
 * given to PostTaskPost.
 */
public class ImageNameUpload extends SmartLPG implements WebserviceCallbackPost {
    Button uploadButton , submitButton;
    ImageView successImage;
    SessionManager sessionManager;
    double balance = 0.0;
    double discountAmount = 0.0;
    /**
     * Request code that onActivityResult matches to pick out the camera result.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 3;
    /**
     * Full path of the last saved capture, or "" when none has been saved; onActivityResult shows
     * the success image only when this is non-empty.
     */
    String capturedImagePath = "";
    /**
     * File name of the last saved capture under LOCAL_FILE_STORAGE_PATH; it stays "" until a write
     * succeeds, and every upload step decodes the photo from this name.
     */
    String imageName = "";
    /**
     * Parsed from the "available_balance" extra just before the next screen is chosen.
     */
    float availableBalanceValue;
    ImageDatabaseHelper imageDatabaseHelper;
    /**
     * Question answers passed in as the "MESSAGE" extra and sent unchanged as QrefNo_Qans.
     */
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagenameupload);

        message  = getIntent().getStringExtra("MESSAGE");

        uploadButton = findViewById(R.id.btn_upload);
        submitButton = findViewById(R.id.btn_submit_imgname);
        successImage = findViewById(R.id.img_success);

        sessionManager = new SessionManager(this);
        // Stores the payment identifiers in the session so QuestionAnswerSubmit and the
        // SetImgByte? reply handler can read them back later without the intent.
        sessionManager.storePaymentDetailsData(getIntent().getStringExtra("cashMemoOrinvoiceNo"),
                getIntent().getStringExtra("transationRef"), getIntent().getStringExtra("Consumer_Number"));

        imageDatabaseHelper = new ImageDatabaseHelper(this);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the chain with the inspection summary; the photo bytes go only in the
                // next step, so Img1 carries just the file name.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("DistributorCode", sessionManager.getDistributorCode());
                    jsonObject.put("ConsumerNo", getIntent().getStringExtra("consumerNo"));
                    jsonObject.put("DboyCode", sessionManager.getDeliveryBoyCode());
                    jsonObject.put("CashMemoNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    jsonObject.put("DboyImeiNo", sessionManager.getImei());
                    // The concatenation keeps the value a String; with no capture it is "".
                    jsonObject.put("Img1", "" + imageName);
                    jsonObject.put("Latitude", sessionManager.getLatitute());
                    jsonObject.put("Longitude", sessionManager.getLongitude());
                    // The method string is both the URL suffix and the key that postResult and the
                    // offline branch compare against, so it must match those comparisons exactly.
                    callWebservice2(jsonObject, "SetInspectionsummery?");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume; the receiver is removed only here.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again each time the screen resumes.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }

    /**
     * Finishes this screen when Constants.ACTION_HOME is broadcast, so it leaves the back stack
     * when the app returns home.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The online branch only starts the request; each following step is started from postResult.
     * Method strings other than the three handled below are neither sent nor stored when offline.
     */
    private void callWebservice2(JSONObject jsonObject, String methodType) {
        if (ConnectionDetector.isConnected(this)) {
            // The reply is delivered to postResult together with methodType, which is how the
            // handler tells the three steps apart.
            new PostTaskPost(this, methodType, this).execute(jsonObject);
        } else {
            // Offline: queue the request locally and continue with the next step
            if(methodType.equals("SetInspectionsummery?")) {
                ImageData imageData = new ImageData();
                // Queue ids are the consumer number plus a step digit; for example, consumer
                // "1234" gives "12341", "12342" and "12343" for the three steps.
                imageData.setId("" + sessionManager.getConsumerNumber() + "1");
                imageData.setImg_url("https://api.gas-company.example/webapi/api/");
                imageData.setImg_method(methodType);
                imageData.setImg_param(jsonObject.toString());
                imageDatabaseHelper.addImageItem(imageData);
                // Still offline, so this call queues the photo step in turn, which then queues the
                // answers; one offline Submit stores all three rows, unless no photo can be
                // decoded, in which case it stops after the first.
                ImageContentUpload();
            } else if(methodType.equals("SetImgByte?")) {
                ImageData imageData = new ImageData();
                imageData.setId("" + sessionManager.getConsumerNumber() + "2");
                imageData.setImg_url("https://api.gas-company.example/webapi/api/");
                imageData.setImg_method(methodType);
                imageData.setImg_param(jsonObject.toString());
                imageDatabaseHelper.addImageItem(imageData);
                QuestionAnswerSubmit();
            } else if(methodType.equals("SetInspectionDetails?")) {
                ImageData imageData = new ImageData();
                imageData.setId("" + sessionManager.getConsumerNumber() + "3");
                imageData.setImg_url("https://api.gas-company.example/webapi/api/");
                imageData.setImg_method(methodType);
                imageData.setImg_param(jsonObject.toString());
                imageDatabaseHelper.addImageItem(imageData);
                // The extra must be a number string, since Float.parseFloat throws on null or
                // text; for example "0" or "-5" leads to Payment and "12.50" to DisplayActivity.
                availableBalanceValue = Float.parseFloat(getIntent().getStringExtra("available_balance"));
                if(availableBalanceValue > 0) {
                    Intent intent = new Intent(this,DisplayActivity.class);
                    // putExtras copies every incoming extra; the putExtra calls below set the same
                    // keys again with the same values.
                    intent.putExtras(getIntent());
                    intent.putExtra("actualProdPrice",getIntent().getStringExtra("actualProdPrice"));
                    intent.putExtra("consumerNo",getIntent().getStringExtra("consumerNo"));
                    intent.putExtra("consflag",getIntent().getStringExtra("consflag"));
                    intent.putExtra("cashMemoOrinvoiceNo",getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    intent.putExtra("transationRef",getIntent().getStringExtra("transationRef"));
                    intent.putExtra("Consumer_Number",getIntent().getStringExtra("Consumer_Number"));
                    intent.putExtra("CashMemoDate",getIntent().getStringExtra("CashMemoDate"));
                    intent.putExtra("smartcardno",getIntent().getStringExtra("smartcardno"));
                    intent.putExtra("discount",getIntent().getStringExtra("discount"));
                    intent.putExtra("eligible_discount",getIntent().getStringExtra("eligible_discount"));
                    intent.putExtra("close_type",getIntent().getStringExtra("close_type"));
                    intent.putExtra("available_balance", getIntent().getStringExtra("available_balance"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ImageNameUpload.this,Payment.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("actualProdPrice",getIntent().getStringExtra("actualProdPrice"));
                    intent.putExtra("consumerNo",getIntent().getStringExtra("consumerNo"));
                    intent.putExtra("consflag",getIntent().getStringExtra("consflag"));
                    intent.putExtra("cashMemoOrinvoiceNo",getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    intent.putExtra("transationRef",getIntent().getStringExtra("transationRef"));
                    intent.putExtra("Consumer_Number",getIntent().getStringExtra("Consumer_Number"));
                    intent.putExtra("CashMemoDate",getIntent().getStringExtra("CashMemoDate"));
                    intent.putExtra("smartcardno",getIntent().getStringExtra("smartcardno"));
                    intent.putExtra("discount",getIntent().getStringExtra("discount"));
                    intent.putExtra("eligible_discount",getIntent().getStringExtra("eligible_discount"));
                    intent.putExtra("close_type",getIntent().getStringExtra("close_type"));
                    intent.putExtra("available_balance", getIntent().getStringExtra("available_balance"));
                    startActivity(intent);
                }
            }

        }
    }

    /**
     * Reads the saved capture, re-encodes it as JPEG at quality 100, Base64-encodes the bytes and
     * sends them as SetImgByte? together with the file name.
     */
    private void convertPhoto() {
        Bitmap bm = BitmapFactory.decodeFile(Constants.LOCAL_FILE_STORAGE_PATH + File.separator + imageName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        // Base64.DEFAULT inserts a line break every 76 characters, and the JSON value carries
        // those breaks as they are.
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ImageName",imageName);
            jsonObject.put("Data", encodedImage);
            callWebservice2(jsonObject, "SetImgByte?");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera; the result arrives in onActivityResult under REQUEST_IMAGE_CAPTURE. Errors
     * when starting it, such as no app handling the capture intent, are caught and only printed.
     */
    private void uploadPhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(captureIntent, REQUEST_IMAGE_CAPTURE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same encoding as convertPhoto. It is the offline path's image step; without a readable photo
     * it asks for one and stops.
     */
    public void ImageContentUpload() {
        // decodeFile returns null when the file is missing or unreadable, which includes the case
        // where imageName is "" and the path names the directory itself.
        Bitmap bm = BitmapFactory.decodeFile(Constants.LOCAL_FILE_STORAGE_PATH + File.separator + imageName);
        if (bm == null) {
            showToastMsg("Please capture a photo");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ImageName",imageName);
            jsonObject.put("Data", encodedImage);
            callWebservice2(jsonObject, "SetImgByte?");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the question answers as SetInspectionDetails?, the last request of the chain; the
     * identifiers come from the session values stored in onCreate and the answers from the MESSAGE
     * extra.
     */
    public void QuestionAnswerSubmit() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("distributorCode",sessionManager.getDistributorCode());
            jsonObject.put("ConsumerNo",sessionManager.getConsumer_NumberOrUserName());
            jsonObject.put("CashMemoNo",sessionManager.getCashMemoOrinvoiceNo());
            jsonObject.put("QrefNo_Qans",message);
            jsonObject.put("LastUpdateBy",sessionManager.getDeliveryBoyCode());
            callWebservice2(jsonObject,"SetInspectionDetails?");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap that the camera returns in the "data" extra, a small preview image, as a
     * JPEG and returns its path, or the previous capturedImagePath if the write fails.
     */
    public String getCapturedImagePath(Intent data) {
        final Bitmap image = (Bitmap) data.getExtras().get("data");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG re-encode as close to the camera bitmap as the format allows.
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File wallpaperDirectory = new File(
                Constants.LOCAL_FILE_STORAGE_PATH);
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        String fileName = "";
        // Names follow the pattern IMAGE_yyyyMMdd_HHmmss.jpg in the device locale, so two captures
        // within the same second write to the same file.
        fileName = "IMAGE_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date()) + ".jpg";
        final File f = new File(Constants.LOCAL_FILE_STORAGE_PATH
                + File.separator + fileName);
        try {
            final FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
            // Set only after a successful write, so a failed capture keeps the earlier name.
            imageName = fileName;

        } catch (final IOException e1) {
            e1.printStackTrace();
            // On failure the earlier path is returned (initially ""), which keeps the success
            // image hidden for a first capture.
            return capturedImagePath;
        }
        final String path = f.getPath();
        return path;

    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                // A cancelled capture (result not RESULT_OK) leaves both the path and the image
                // name unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    capturedImagePath = getCapturedImagePath(data);
                    if (capturedImagePath.length() > 0)
                        successImage.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Forwarded for every request code, including results that are not from the camera.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void postResult(String response, String methodType) {
        // Every branch requires "StatuCode" (spelled as the server sends it), "Status" and
        // "Message". If any is missing, getString throws and the chain stops with a retry message.
        // "Success" is compared case-sensitively.
        if(methodType.equals("SetInspectionsummery?")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String StatusCode = jsonObject.getString("StatuCode");
                String Status = jsonObject.getString("Status");
                String Message = jsonObject.getString("Message");
                if (Status.equals("Success")) {
                    // The summary was accepted, so the photo is read back from disk and sent next.
                    // If it cannot be decoded, the chain stops here with a prompt, after the
                    // summary request has already succeeded.
                    Bitmap bm = BitmapFactory.decodeFile(Constants.LOCAL_FILE_STORAGE_PATH + File.separator + imageName);
                    if (bm == null) {
                        showToastMsg("Please capture a photo");
                        return;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
                    byte[] byteArrayImage = baos.toByteArray();
                    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    JSONObject jsonObject2 = new JSONObject();
                    try {
                        jsonObject2.put("ImageName",imageName);
                        jsonObject2.put("Data", encodedImage);
                        callWebservice2(jsonObject2,"SetImgByte?");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastMsg(""+jsonObject.getString("Message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToastMsg("Unable to submit, please try again");
            }
        } else if(methodType.equals("SetImgByte?")) {
            try {
                JSONObject jsonObject1 = new JSONObject(response);
                String StatusCode = jsonObject1.getString("StatuCode");
                String Status = jsonObject1.getString("Status");
                String Message = jsonObject1.getString("Message");
                if(Status.equals("Success")) {
                    // The photo was accepted, so the answers are sent next, built the same way as
                    // in QuestionAnswerSubmit.
                    showToastMsg("photo uploaded successfully");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("distributorCode",sessionManager.getDistributorCode());
                        jsonObject.put("ConsumerNo",sessionManager.getConsumer_NumberOrUserName());
                        jsonObject.put("CashMemoNo",sessionManager.getCashMemoOrinvoiceNo());
                        jsonObject.put("QrefNo_Qans",message);
                        jsonObject.put("LastUpdateBy",sessionManager.getDeliveryBoyCode());
                        callWebservice2(jsonObject,"SetInspectionDetails?");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Shows the server's Message whenever Status is anything other than exactly
                    // "Success".
                    showToastMsg(""+Message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToastMsg("Unable to submit, please try again");
            }
        } else if(methodType.equals("SetInspectionDetails?")) {
            try {
                final JSONObject jsonObject1 = new JSONObject(response);
                String StatusCode = jsonObject1.getString("StatuCode");
                String Status = jsonObject1.getString("Status");
                String Message = jsonObject1.getString("Message");
                // Same choice as the offline branch: a balance above zero opens DisplayActivity,
                // and zero or below opens Payment.
                if(jsonObject1.getString("Status").equals("Success")) {
                    showToastMsg("Answers are submitted Successfully");
                    availableBalanceValue = Float.parseFloat(getIntent().getStringExtra("available_balance"));
                    if(availableBalanceValue > 0) {
                        Intent intent = new Intent(this,DisplayActivity.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("actualProdPrice",getIntent().getStringExtra("actualProdPrice"));
                        intent.putExtra("consumerNo",getIntent().getStringExtra("consumerNo"));
                        intent.putExtra("consflag",getIntent().getStringExtra("consflag"));
                        intent.putExtra("cashMemoOrinvoiceNo",getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                        intent.putExtra("transationRef",getIntent().getStringExtra("transationRef"));
                        intent.putExtra("Consumer_Number",getIntent().getStringExtra("Consumer_Number"));
                        intent.putExtra("CashMemoDate",getIntent().getStringExtra("CashMemoDate"));
                        intent.putExtra("smartcardno",getIntent().getStringExtra("smartcardno"));
                        intent.putExtra("discount",getIntent().getStringExtra("discount"));
                        intent.putExtra("eligible_discount",getIntent().getStringExtra("eligible_discount"));
                        intent.putExtra("close_type",getIntent().getStringExtra("close_type"));
                        intent.putExtra("available_balance", getIntent().getStringExtra("available_balance"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ImageNameUpload.this,Payment.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("actualProdPrice",getIntent().getStringExtra("actualProdPrice"));
                        intent.putExtra("consumerNo",getIntent().getStringExtra("consumerNo"));
                        intent.putExtra("consflag",getIntent().getStringExtra("consflag"));
                        intent.putExtra("cashMemoOrinvoiceNo",getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                        intent.putExtra("transationRef",getIntent().getStringExtra("transationRef"));
                        intent.putExtra("Consumer_Number",getIntent().getStringExtra("Consumer_Number"));
                        intent.putExtra("CashMemoDate",getIntent().getStringExtra("CashMemoDate"));
                        intent.putExtra("smartcardno",getIntent().getStringExtra("smartcardno"));
                        intent.putExtra("discount",getIntent().getStringExtra("discount"));
                        intent.putExtra("eligible_discount",getIntent().getStringExtra("eligible_discount"));
                        intent.putExtra("close_type",getIntent().getStringExtra("close_type"));
                        intent.putExtra("available_balance", getIntent().getStringExtra("available_balance"));
                        startActivity(intent);
                    }
                } else {
                    showToastMsg(""+jsonObject1.getString("Message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToastMsg("Unable to submit, please try again");
            }
        }

    }

    /**
     * Shows a dialog whose Enable button opens the system location settings screen.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
                getResources().getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
    }

}

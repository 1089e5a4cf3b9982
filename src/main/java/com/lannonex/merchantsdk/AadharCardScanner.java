/*
 * Full-screen portrait activity that scans a barcode with a ZXing camera view, extracts the uid
 * and name from the decoded text and passes them to AadhaarProcessing before closing. The camera
 * runs only between onResume and onPause. The activity registers itself as the result handler each
 * time it resumes. A failed parse relaunches the same activity with its original intent, so
 * scanning starts over.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AadharCardScanner extends Activity
        implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /**
     * Holds the torch state; toggleflash reads it to choose the next state and the button image.
     */
    boolean flashOn =false;

    ImageButton flashButton;
    AadhaarProcessing aadhaarProcessing = new AadhaarProcessing();
    String amount;
    public void flash(boolean val){
        scannerView.setFlash(val);
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    public void handleResult(Result result) {

        Intent returnIntent = new Intent();

        System.out.println("Aadhar..");
        // The uid and name values lie between the "uid", "name" and "gender" attribute keys of the scanned text
        int endIndexUid = result.toString().indexOf("name");
        int startInDexUid = result.toString().indexOf("uid");
        int nameuid = result.toString().indexOf("gender");
        try {
            // The +4 and +5 offsets skip the key and one following character. For text uid="12"
            // name="Ab" gender, this slice is "12" and becomes 12 once the quotes are stripped.
            String UID = result.toString().substring(startInDexUid+4, endIndexUid).trim();

            UID = UID.replace("\"","");


            String Name = result.toString().substring(endIndexUid+5, nameuid).trim();
            Name = (Name.replace("\"",""));

            // Result code 1 goes back to the caller with an empty intent; the parsed values reach
            // AadhaarProcessing directly instead.
            setResult(1,returnIntent);

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            aadhaarProcessing.aadharCardResponse(UID,Name);
            finish();
        }catch (Exception e){
            e.printStackTrace();
            finish();
            startActivity(getIntent());

        }
    }
    public void onCLick(View v){
        Toast.makeText(this,"Hello Android",Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_aadhar_scanner);
        FrameLayout contentFrame =
                findViewById(R.id.content_frame);

        flashButton = findViewById(R.id.flashId);
        
        scannerView = new ZXingScannerView(this);

        contentFrame.addView(scannerView);
        // The amnt extra is optional, so amount stays null when it is absent.
        if(getIntent().getSerializableExtra("amnt")!=null){
        amount=getIntent().getSerializableExtra("amnt").toString();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before startCamera so that decodes from this session reach
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
    public void toggleflash(View v){
        if(flashOn==false) {
            flashOn = true;
            flash(true);
            flashButton.setBackgroundResource(R.drawable.flashon);
        }else{
            flash(false);
            flashOn = false;
            flashButton.setBackgroundResource(R.drawable.flashoff);
        }
    }
}

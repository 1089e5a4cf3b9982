/*
 * Shows a payment QR code built from the qrstring launch extra and lets the user hand the same
 * string to another app. onCreate picks the upi_activity layout when qrType is "U" and activity_qr
 * otherwise. It then renders the code with ZXing and dismisses PaymentOptions.paydialog. openUri
 * fires ACTION_VIEW for the string with request code 2, and back returns RESULT_CANCELED.
 */
package com.lannonex.merchantsdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeActivity extends AppCompatActivity {

    /**
     * Kept so that openUri, which receives only the View, can reuse the scanned string.
     */
    String qrString;
    private void showQrCode(String _qrString) {
        renderQrCode(_qrString);
    }

    /**
     * PaymentOptions.paydialog is dismissed only after the image is set; on a WriterException the
     * exception is only logged, and both the image and the dialog are left as they were.
     */
    private void renderQrCode(String qrString) {

        try {
            ImageView imageView = findViewById(R.id.qrImage);
            imageView.setImageBitmap(qrBitmap(qrString));
            PaymentOptions.paydialog.dismiss();
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a 512 by 512 matrix and copies each cell to one pixel, black when set and white
     * otherwise. At that size this is 262,144 setPixel calls, and RGB_565 stores each pixel in 2
     * bytes.
     */
    static Bitmap qrBitmap(String qrString) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(qrString, BarcodeFormat.QR_CODE, 512, 512);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the one openUri starts with.
        if (requestCode == 2){
            if (data != null) {
                String response = data.toString();
                 Bundle extras = data.getExtras();
                if(extras != null){
                    for(String key : extras.keySet()){
                        extras.get(key);
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Hands the caller RESULT_CANCELED with an empty intent before closing.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if(getIntent().getSerializableExtra("qrType")!= null) {
                String qrType = getIntent().getSerializableExtra("qrType").toString();
                ImageView qrType1 = findViewById(R.id.qrtype);
                if (qrType.equals("U")) {
                    setContentView(R.layout.upi_activity);
                } else {
                    setContentView(R.layout.activity_qr);
                }
            } else {
                setContentView(R.layout.activity_qr);
            }
            // Fixed to portrait for both layouts.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            CardView cardView = findViewById(R.id.logosCardView);
            cardView.setCardElevation(0);
            cardView.setContentPadding(0,0,0,0);

            // With no qrstring extra, no code is drawn and the payment dialog stays open.
            if(getIntent().getSerializableExtra("qrstring")!= null) {
                qrString = getIntent().getSerializableExtra("qrstring").toString();
                showQrCode(qrString);
            }

        }

    public void openUri(View v){
        String uri = qrString;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(uri));
        // resolveActivity checks that some app can handle the URI before starting it; if none can,
        // the user gets a toast instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "Application not found to perform this operation.", Toast.LENGTH_LONG).show();
        }

    }
}

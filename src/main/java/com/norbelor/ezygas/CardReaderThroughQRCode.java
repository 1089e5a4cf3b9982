/*
 * Shows a full-screen ZXing camera view and ends on the first decoded code. The view is made once
 * in onCreate. Each onResume sets this activity as the result handler and starts the camera, and
 * each onPause stops it, so the camera runs only while the screen is in front.
 */
package com.norbelor.ezygas;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.norbelor.ezygas.utils.Constants;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans the card's QR code with the camera. A caller waiting for a result gets result 501 with
 * the text in "NUMBER"; otherwise the text opens CardReaderQRCodePreviewActivity.
 */
public class CardReaderThroughQRCode extends SmartLPG implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // getCallingActivity is non-null only when this screen was started for a result, so a
        // plain start goes on to the preview screen instead.
        if (getCallingActivity() != null) {
            setResult(Constants.QR_INTENT_CODE, new Intent().putExtra("NUMBER", result.getText()));
        } else {
            startActivity(new Intent(this, CardReaderQRCodePreviewActivity.class)
                    .putExtra("qrcode", result.getText()).putExtra("after", "After"));
        }
        finish();
    }
}

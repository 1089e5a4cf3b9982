/*
 * Screen that reads a 16-digit card number from a magnetic swipe through MagRead and hands it back
 * to the calling activity. Tapping the single button starts the reader and disables the button.
 * MagRead passes decoded bytes to UpdateBytesHandler as Messages, and on a good read the handler
 * stops the reader, fills a masked field and relabels the button as submit. A second tap puts the
 * number in the NUMBER extra, sets result code GK15RESULTCODE and finishes.
 */
package com.norbelor.ezygas;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norbelor.ezygas.utils.Constants;
import com.square.MagRead;
import com.square.MagReadListener;

public class CardReaderGK15SquareActivity extends SmartLPG {

    private MagRead read;
    private EditText smartCardET;
    private Button startBtn;
    private TextView smartCardError;
    String cardNumber;
    private UpdateBytesHandler updateBytesHandler;


    /**
     * Enabled shows the red button and clears the prompt; disabled greys it out and shows the
     * swipe prompt, which also reappears after each decode that is not 16 digits.
     */
    @SuppressWarnings({"deprecation"})
    private void BtnEnabled(boolean enabled) {
        if (enabled) {
            startBtn.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));
            startBtn.setEnabled(enabled);
            smartCardError.setText("");
        } else {
            startBtn.setBackgroundColor(getResources().getColor(R.color.listPressedColor));
            startBtn.setEnabled(enabled);
            smartCardError.setText(R.string.PleaseSwipeCard);

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardreader_gk15square_activity);

        smartCardET = findViewById(R.id.smartcardno_et);
        smartCardError = findViewById(R.id.smartcard_error);
        startBtn = findViewById(R.id.btn_swipe);

        read = new MagRead();
        read.addListener(new MagReadListener() {

            public void updateBits(String tracksDecodeString) {
                Message msg = new Message();
                msg.obj = tracksDecodeString;

            }

            // Decoded bytes go through the handler so the view changes run on the UI thread.
            public void updateBytes(String decodedBytesString) {
                Message msg = new Message();
                msg.obj = decodedBytesString;
                updateBytesHandler.sendMessage(msg);
            }
        });


        // One listener serves both modes, and the button's current label decides which one runs.
        MicListener ml = new MicListener();
        startBtn.setOnClickListener(ml);

        // Created on the UI thread, so the handler's messages are handled there; it is created
        // before any tap can start the reader.
        updateBytesHandler = new UpdateBytesHandler();

    }
    protected void onDestroy() {
        super.onDestroy();
        read.release();
    }

    private class MicListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v == startBtn) {

                // The label matches submit only after a 16-digit read, so an earlier tap starts
                // reading instead.
                if (startBtn.getText().equals(getString(R.string.submit))) {
                    cardNumber = smartCardET.getText().toString();
                    Intent intent = new Intent();
                    intent.putExtra("NUMBER", cardNumber);
                    setResult(Constants.GK15RESULTCODE, intent);
                    finish();
                } else {
                    read.start();
                    BtnEnabled(false);
                }

            }
        }
    }

    private class UpdateBytesHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String decodedBytesString = (String) msg.obj;
            // Null or empty decodes are ignored, and the button stays as it is.
            if (decodedBytesString != null && !decodedBytesString.equals("")) {
                // Every non-digit is removed, so ";1234 5678 9012 3456?" becomes
                // "1234567890123456", which has 16 digits and is accepted.
                String newString = decodedBytesString.replaceAll("[^0-9]", "");

                if (newString.trim().length()  == 16) {
                    read.stop();
                    read.release();
                    BtnEnabled(true);
                    startBtn.setText(getString(R.string.submit));
                    // Password input type masks the card number in the field.
                    smartCardET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    smartCardET.setText(newString);

                } else {
                    BtnEnabled(false);
                }
            }
        }
    }
}

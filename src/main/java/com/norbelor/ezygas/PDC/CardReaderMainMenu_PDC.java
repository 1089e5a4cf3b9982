/*
 * Menu screen with two buttons: one opens Pdc_ConsumerPin to look up a consumer by number, the
 * other opens Pdc_SmartCardActivity. onCreate inflates the layout and makes this activity the
 * click listener of both buttons, and onClick picks the target screen by the clicked view's id.
 * The webservice callback has an empty body, so any result passed to it is ignored.
 */
package com.norbelor.ezygas.PDC;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.WebserviceCallback;

public class CardReaderMainMenu_PDC extends SmartLPG implements View.OnClickListener, WebserviceCallback {
    private Button consumer_pin_pdc, smart_cardBtn_pdc;

    @Override
    public void onClick(View v) {
        // Only the two button ids start a screen; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.consumer_pin_pdc:
                Intent i = new Intent(CardReaderMainMenu_PDC.this, Pdc_ConsumerPin.class);
                startActivity(i);
                break;
            case R.id.smart_cardBtn_pdc:
                Intent i1 = new Intent(CardReaderMainMenu_PDC.this, Pdc_SmartCardActivity.class);
                startActivity(i1);
                break;
        }


    }

    @Override
    public void postResult(String inputLine) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing to
        // wire.
        setContentView(R.layout.activity_card_reader_main_menu__pdc);
        consumer_pin_pdc = findViewById(R.id.consumer_pin_pdc);
        smart_cardBtn_pdc = findViewById(R.id.smart_cardBtn_pdc);
        consumer_pin_pdc.setOnClickListener(this);
        smart_cardBtn_pdc.setOnClickListener(this);
    }
}

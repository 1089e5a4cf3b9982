/*
 * Lets the user pick one of two e-wallets from a spinner and forwards the order details to the
 * matching payment screen. The price, consumer number, flag and card number are read from the
 * launching intent in onCreate. They are passed on unchanged when the button is pressed. An
 * ACTION_HOME broadcast closes the screen.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.norbelor.ezygas.utils.Constants;

import java.util.ArrayList;

public class SelectEwallet extends SmartLPG implements View.OnClickListener {

    Button proceedButton;
    Spinner ewalletSpinner;
    String actualProdPrice,consumerNo,consFlag,smartCardNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ewallet);
        // getExtras must not be null, so this screen must be started with extras; any absent key
        // gives null.
        actualProdPrice = getIntent().getExtras().getString("actualProdPrice");
        consumerNo=getIntent().getExtras().getString("consumerNo");
        consFlag = getIntent().getExtras().getString("consflag");
        // The card number is read under the key smartCardno but forwarded under smartcardno.
        smartCardNo = getIntent().getExtras().getString("smartCardno");
        System.out.printf("SelectWallet Activity Payment",actualProdPrice,consumerNo,consFlag,smartCardNo);
        ewalletSpinner=findViewById(R.id.spin_ewallet);
        proceedButton=findViewById(R.id.btn_proceed);
        // The order of the options sets the default selection: the first entry stays selected
        // unless the user changes it.
        ArrayList<String> ewalletList=new ArrayList<String>();
        ewalletList.add("FreeCharge");
        ewalletList.add("Mobikwik");
        ArrayAdapter<String> ewalletAdapter=new ArrayAdapter<String>(SelectEwallet.this,android.R.layout.simple_spinner_item,ewalletList);
        ewalletAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ewalletSpinner.setAdapter(ewalletAdapter);
        proceedButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume, which must have run before this.
        unregisterReceiver(myReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(myReceiver, new IntentFilter(
                Constants.ACTION_HOME));

    }
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            finish();

        }
    };

    @Override
    public void onClick(View v) {
        // An exact match on the first option's label opens EwalletDetails. Any other selection,
        // including the second entry, opens the other payment activity.
        if(ewalletSpinner.getSelectedItem().toString().equals("FreeCharge")){
            Intent intent = new Intent(SelectEwallet.this,EwalletDetails.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consumerNo", consumerNo);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("smartcardno", smartCardNo);
            intent.putExtra("consflag",consFlag);
            startActivity(intent);
        }
        else{
            Intent intent = new Intent(SelectEwallet.this,PaymentMobikwik.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consumerNo", consumerNo);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("smartcardno", smartCardNo);
            intent.putExtra("consflag",consFlag);
            startActivity(intent);
        }
    }

}

/*
 * Shows a payment summary (refill price, amount paid, eligible discount, vendor and the computed
 * balance due) from intent extras. Its one button forwards the same extras to Payment. onCreate
 * must call init and initialize before the setText calls, which need both the views and the
 * fields. The receiver closes the screen on an ACTION_HOME broadcast.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norbelor.ezygas.utils.Constants;

public class DisplayActivity extends SmartLPG implements View.OnClickListener {
    TextView refillAmountView;
    TextView amountPaidView;
    TextView eligibleDiscountView;
    TextView balanceDueView;
    TextView vendorNameView;
    Button submitButton;
    String actualProdPrice, consFlag, cashMemoOrInvoiceNo, transactionRef, consumerNumber, consumerNo, cashMemoDate,
    smartCardNo, discount, eligibleDiscount, closeType, availableBalance, paymentVendor, paymentFlag, quantity, ucid,lpgWeight;

    /**
     * Registered in onResume and unregistered in onDestroy. When it fires, it finishes this
     * screen.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Binds the views. The submit button is the only view given this listener, which is why
     * onClick does not check the view id.
     */
    private void init() {

        refillAmountView = findViewById(R.id.refill_amt);
        amountPaidView = findViewById(R.id.amt_paid);
        eligibleDiscountView = findViewById(R.id.eligible_discount);
        balanceDueView = findViewById(R.id.balance_due);
        vendorNameView = findViewById(R.id.vebdor_name);
        submitButton = findViewById(R.id.submit_ok);
        submitButton.setOnClickListener(this);
    }


    /**
     * Extra keys are case-sensitive. This screen reads "smartcardno", "Consumer_Number" and
     * "paymentflag", and onClick writes them back under the same keys.
     */
    private void initialize() {
        consFlag = getIntent().getStringExtra("consflag");
        actualProdPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNo = getIntent().getStringExtra("consumerNo");
        cashMemoOrInvoiceNo = getIntent().getStringExtra("cashMemoOrinvoiceNo");
        transactionRef = getIntent().getStringExtra("transationRef");
        consumerNumber = getIntent().getStringExtra("Consumer_Number");
        cashMemoDate = getIntent().getStringExtra("CashMemoDate");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");
        paymentVendor = getIntent().getStringExtra("PaymentVendor");
        lpgWeight = getIntent().getStringExtra("lpgweight");
        quantity = getIntent().getStringExtra("quantity");
        ucid = getIntent().getStringExtra("ucid");
        paymentFlag = getIntent().getStringExtra("paymentflag");
    }

    /**
     * Passes every extra read in initialize on to Payment under its original key, unchanged.
     */
    @Override
    public void onClick(View v) {
        Intent myIntent = new Intent(DisplayActivity.this, Payment.class);
        myIntent.putExtra("actualProdPrice", actualProdPrice);
        myIntent.putExtra("consumerNo", consumerNo);
        myIntent.putExtra("consflag", consFlag);
        myIntent.putExtra("cashMemoOrinvoiceNo", cashMemoOrInvoiceNo);
        myIntent.putExtra("transationRef", transactionRef);
        myIntent.putExtra("Consumer_Number", consumerNumber);
        myIntent.putExtra("CashMemoDate", cashMemoDate);
        myIntent.putExtra("smartcardno", smartCardNo);
        myIntent.putExtra("discount", discount);
        myIntent.putExtra("eligible_discount", eligibleDiscount);
        myIntent.putExtra("close_type", closeType);
        myIntent.putExtra("available_balance", availableBalance);
        myIntent.putExtra("quantity", quantity);
        myIntent.putExtra("ucid", ucid);
        myIntent.putExtra("paymentflag", paymentFlag);
        myIntent.putExtra("lpgweight", lpgWeight);
        startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display);
        init();
        initialize();
        // Concatenating with "" turns a missing extra into the text "null" instead of throwing.
        refillAmountView.setText("" + actualProdPrice);
        amountPaidView.setText("" + availableBalance);
        eligibleDiscountView.setText("" + eligibleDiscount);
        // Balance due is price minus amount paid minus discount; for example 900 - 500 - 50 gives
        // 350.0. All three extras must be present and numeric, or parseFloat throws and onCreate
        // fails.
        float amount_due = Float.parseFloat(actualProdPrice) - Float.parseFloat(availableBalance) - Float.parseFloat(eligibleDiscount);
        balanceDueView.setText("" + amount_due);
        vendorNameView.setText("" + paymentVendor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }

}

package com.norbelor.ezygas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norbelor.ezygas.Rennetix.Checksum;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import java.util.Locale;

/**
 * The app's bridge to the outside POGO card app: opens its pogo:// interapp link for TYPE_OF_POGO
 * (READ_CARD or MAKE_PAYMENT) and totalAmt with the ICICI settings, and hands back result 102 with
 * the card number (READ_CARD) or the payment's transaction id (MAKE_PAYMENT) in "NUMBER".
 */
public class CardReaderPogoAppStartActivity extends SmartLPG {
    private String typeOfPogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeOfPogo = getIntent().getStringExtra("TYPE_OF_POGO");
        SessionManager sessionManager = new SessionManager(this);
        try {
            // totalAmt comes as the String "0" from the card readers and as a double from PaymentPogo.
            String amount = String.format(Locale.US, "%.2f",
                    Double.parseDouble(String.valueOf(getIntent().getExtras().get("totalAmt"))));
            String appId = sessionManager.getICICIAPPID();
            String hid = sessionManager.getICICIHID();
            String query = "?action=" + typeOfPogo + "&schemeName=interapp&appId=" + appId
                    + "&notificationFlag=" + ConstantsPogoApi.notif + "&amount=" + amount + "&hid=" + hid
                    + "&checksum=" + Checksum.generateChecksum(appId + hid + amount, sessionManager.getICICISaltKey())
                    + "&User_Name=" + sessionManager.getDeliveryBoyCode();
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("pogo://" + Uri.encode(query))), 1);
        } catch (Exception e) {
            displayPogoErrorMsg(getString(R.string.PogoAppNotAvailable));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri response = data == null ? null : data.getData();
        if (response != null && "00".equals(response.getQueryParameter("RESPONSE"))) {
            setResult(Constants.POGORESULTCODE, new Intent().putExtra("NUMBER", response.getQueryParameter(
                    ConstantsPogoApi.READ_CARD.equals(typeOfPogo) ? "CARD_NUMBER" : "TRANSID")));
        } else if (response != null) {
            displayPogoErrorMsg(response.getQueryParameter("MESSAGE"));
        }
        finish();
    }
}

/*
 * Checks the consumer-number-and-PIN route into a delivery: resending the PIN by SMS, the extras
 * handed to Payment after a good PIN, the refusal messages for bad input, and the card-number
 * dialog for consumers who hold a card. Each test first registers or starts a session, then drives
 * CardReaderConsumerPin and waits for the next screen, dialog or toast.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backoffice.BackOffice;

/** J6: delivery by consumer number and PIN (verify.aspx consflag M), resend OTP. */
public class DeliveryTest extends Screens {

    @Test
    public void consumerNumberAndPinOpenPaymentWithTheVerifiedOrder() throws Exception {
        MainMenu menu = started("D1001", "DB11");
        CardReaderConsumerPin pin = pinScreen(menu);

        ((EditText) pin.findViewById(R.id.consumer_no)).setText("10000301");
        pin.findViewById(R.id.resendSubmit).performClick();
        waitFor(() -> toast() != null);
        // The toast masks the middle of the mobile number, while the stored SMS row keeps it
        // whole; trim removes padding around the toast text.
        assertEquals("PIN sent to  9830****01", toast().trim());
        JsonArray messages = BackOffice.table("messages");
        JsonObject sms = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("9830000301", sms.get("mobile").getAsString());
        // The SMS text ends with a space and the consumer's PIN, the same 2468 submitted next.
        assertTrue(sms.get("text").getAsString().endsWith(" 2468"));

        submitPin(pin, "10000301", "2468");
        Intent next = waitForNext(pin, Payment.class);
        assertEquals("850.00", next.getStringExtra("actualProdPrice"));
        assertEquals("CM5301", next.getStringExtra("cashMemoOrinvoiceNo"));
        assertEquals("OR9301", next.getStringExtra("transationRef"));
        assertEquals("10000301", next.getStringExtra("Consumer_Number"));
        assertEquals("UC10000301", next.getStringExtra("ucid"));
        // The CA flag travels with the intent, and the Payment opened from that intent shows cash
        // and hides advance.
        assertEquals("CA", next.getStringExtra("paymentflag"));
        // Verification also stores the consumer's mobile number in the session.
        assertEquals("9830000301", new SessionManager(pin).getMobile());
        Payment payment = open(Payment.class, next);
        // The refill amount is shown with a leading colon, so the label text is compared exactly.
        assertEquals(":850.00", ((TextView) payment.findViewById(R.id.Refillamt)).getText().toString());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.cash).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.advancePayment).getVisibility());
    }

    @Test
    public void refusedConsumersAreToldWhyAndResendNamesTheError() throws Exception {
        registered("D1001", "DB11");
        // Each row holds a consumer number, a PIN and the expected message: an unknown consumer, a
        // wrong PIN, and a consumer already delivered today.
        String[][] cases = {{"19999999", "1234", getString(R.string.NoSuchConsumer)},
                {"10000301", "0000", getString(R.string.InvalidPINNo)},
                {"10000003", "1111", getString(R.string.DeliveredToday)}};
        for (String[] refused : cases) {
            CardReaderConsumerPin pin = open(CardReaderConsumerPin.class);
            submitPin(pin, refused[0], refused[1]);
            // Every refusal appears as the message, a newline, and the module name verify.
            waitFor(() -> (refused[2] + "\nModule : verify").equals(dialog()));
        }
        CardReaderConsumerPin pin = open(CardReaderConsumerPin.class);
        ((EditText) pin.findViewById(R.id.consumer_no)).setText("19999999");
        pin.findViewById(R.id.resendSubmit).performClick();
        // Resend for an unknown consumer reports the error in a toast.
        waitForToast("No such consumer");
    }

    @Test
    public void consumerHoldingACardIsShownItsCardNumber() throws Exception {
        registered("D1001", "DB11");
        CardReaderConsumerPin pin = open(CardReaderConsumerPin.class);
        submitPin(pin, "10000308", "4242");
        String card = getString(R.string.EZYGASCardNo) + "6070000000000308";
        // Any shown AlertDialog whose message is the card label followed by the card number ends
        // the wait, even if another dialog was shown after it.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
                && card.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))));
    }

    private static String getString(int id) {
        return context().getString(id);
    }
}

/*
 * Drives a consumer's delivery through its closing step on Robolectric screens, then checks the
 * back-office tables and the local offline table. Each test reaches Payment through paymentFor,
 * which starts the session and submits a consumer's PIN; for some consumers it also confirms a
 * balance screen first. The test then presses cash or advance and waits for the dialog or toast
 * that follows. A closing that cannot reach the server is expected as one row in the offline table
 * and no delivery row.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.utils.Constants;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import backoffice.BackOffice;

/** J9: closing the delivery in cash (process.aspx CA) or from the advance (processex.aspx AD). */
public class CloseTest extends Screens {

    /**
     * Reads the whole deliveries table on every call, so a count taken after a second submit
     * includes any row it added. Rows keep table order, so index 0 is the consumer's first
     * delivery.
     */
    private static List<JsonObject> deliveries(String consumer) {
        return StreamSupport.stream(BackOffice.table("deliveries").spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(row -> consumer.equals(row.get("consumer").getAsString())).collect(Collectors.toList());
    }

    /**
     * first picks the route the PIN check is expected to take. Pass Payment.class when the
     * consumer goes straight to payment, and any other class when a DisplayActivity comes first
     * and must be confirmed.
     */
    private static Payment paymentFor(String consumer, String pin, Class<?> first) throws Exception {
        started("D1001", "DB11");
        CardReaderConsumerPin screen = open(CardReaderConsumerPin.class);
        submitPin(screen, consumer, pin);
        if (first == Payment.class) {
            return open(Payment.class, waitForNext(screen, Payment.class));
        }
        DisplayActivity display = open(DisplayActivity.class, waitForNext(screen, DisplayActivity.class));
        // This consumer shows a refill of 850.00 against 900.00 already paid, so the balance due
        // is 850 - 900 = -50.0, printed with one decimal.
        assertEquals("850.00", ((TextView) display.findViewById(R.id.refill_amt)).getText().toString());
        assertEquals("900.00", ((TextView) display.findViewById(R.id.amt_paid)).getText().toString());
        assertEquals("-50.0", ((TextView) display.findViewById(R.id.balance_due)).getText().toString());
        // Confirming the balance screen is what starts Payment; without this click, waitForNext
        // would find no Payment intent.
        display.findViewById(R.id.submit_ok).performClick();
        return open(Payment.class, waitForNext(display, Payment.class));
    }

    @Test
    public void cashPaysTheCashMemoOnce() throws Exception {
        Payment payment = paymentFor("10000303", "8642", Payment.class);
        payment.findViewById(R.id.cash).performClick();
        PaymentCash cash = open(PaymentCash.class, waitForNext(payment, PaymentCash.class));
        // The cash screen is prefilled with the cash memo amount, the same 850.00 later recorded
        // on the delivery row.
        assertEquals("850.00", ((EditText) cash.findViewById(R.id.cylinder_amt)).getText().toString());
        cash.findViewById(R.id.submit).performClick();
        // The success dialog joins two string resources with a blank line between them, so the
        // match must be exact, including both newlines.
        String delivered = cash.getString(R.string.Successfullydelivered) + "\n\n" + cash.getString(R.string.DoyouwanttoissuenewEZYGAScard);
        waitFor(() -> delivered.equals(dialog()));
        assertEquals("D", BackOffice.find("consumers", "number", "10000303").get("status").getAsString());
        JsonObject delivery = deliveries("10000303").get(0);
        assertEquals("CA", delivery.get("paymode").getAsString());
        assertEquals("850.00", delivery.get("amount").getAsString());

        // Submitting the same cash screen again must be refused with AlreadyDelivered, and the
        // count check below shows no second CA row was written.
        cash.findViewById(R.id.submit).performClick();
        waitFor(() -> dialog().startsWith(cash.getString(R.string.AlreadyDelivered) + "\n"));
        assertEquals(1, deliveries("10000303").size());
    }

    @Test
    public void advanceBalancePaysThroughDisplayAndPayment() throws Exception {
        Payment payment = paymentFor("10000302", "1357", DisplayActivity.class);
        // For this consumer Payment hides the cash button, which leaves advance as the way to
        // close.
        assertEquals(View.GONE, payment.findViewById(R.id.cash).getVisibility());
        payment.findViewById(R.id.advancePayment).performClick();
        String delivered = payment.getString(R.string.Successfullydelivered) + "\n\n" + payment.getString(R.string.DoyouwanttoissuenewEZYGAScard);
        waitFor(() -> delivered.equals(dialog()));
        JsonObject consumer = BackOffice.find("consumers", "number", "10000302");
        assertEquals("D", consumer.get("status").getAsString());
        // 900.00 paid minus the 850.00 refill leaves 50.00 on the consumer's advance after
        // delivery.
        assertEquals("50.00", consumer.get("advance").getAsString());
        assertEquals("AD", deliveries("10000302").get(0).get("paymode").getAsString());
    }

    @Test
    public void failedSendIsKeptInTheOfflineTableForLaterUpload() throws Exception {
        Payment payment = paymentFor("10000307", "1618", DisplayActivity.class);
        // Storing a base URL on a port that gives no answer makes the send fail while the device
        // still counts as online, and that failure is what sends the closing to the offline table.
        payment.getSharedPreferences("myPrefs", 0).edit().putString("url", "https://portal.example:1/cyldel/").commit();
        payment.findViewById(R.id.advancePayment).performClick();
        waitFor(() -> Constants.PAYMENT_WEBSERVICE_FAILED_MSG.equals(dialog()));
        OfflineDatabaseHelper offline = new OfflineDatabaseHelper(payment);
        // The cleanup runs before the read, so the test also shows that a row stored moments
        // earlier survives it.
        offline.deletePreviousRecords();
        List<OfflineData> rows = offline.getOfflineItemList();
        assertEquals(1, rows.size());
        assertEquals("10000307", rows.get(0).getConsumerNo());
        assertEquals("Advance Payment", rows.get(0).getPaymentMode());
        // The queued URL is the full processex.aspx request for this consumer, kept so it can be
        // uploaded later.
        assertTrue(rows.get(0).getUrl().startsWith("https://portal.example:1/cyldel/processex.aspx?&consno=10000307&"));
        // The stored timestamp is in seconds, so it is compared with the current milliseconds
        // divided by 1000, with 60 seconds of tolerance.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(rows.get(0).getTimeStamp()), 60);
        // Nothing reached the server, so the consumer must have no delivery row.
        assertEquals(0, deliveries("10000307").size());
    }

    @Test
    public void advancePaymentWithoutNetworkIsKeptInTheOfflineTable() throws Exception {
        Payment payment = paymentFor("10000307", "1618", DisplayActivity.class);
        // With the network reported down, the app reports the save in a toast rather than in the
        // failure dialog.
        network(false);
        payment.findViewById(R.id.advancePayment).performClick();
        assertEquals(payment.getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase), toast());
        List<OfflineData> rows = new OfflineDatabaseHelper(payment).getOfflineItemList();
        assertEquals(1, rows.size());
        assertEquals("Advance Payment", rows.get(0).getPaymentMode());
    }
}

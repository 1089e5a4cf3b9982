/*
 * Covers Payment's digital branch: card payments through two terminal screens, a UPI QR code, and
 * two OTP-based wallets. Each ends in a back-office delivery row or in the offline table. digital
 * stores the session settings, verifies the consumer's PIN, declines the card offer and opens
 * DigitalPayment; card, upi or wallet then picks a method. Terminal screens started for a result
 * are run by answer, which recurses through any nested request and feeds each result back to its
 * caller. Success is judged by delivery, which reads paymode and reference from the deliveries
 * table.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;
import com.obronex.sdk.ObronexPayApis;
import com.pogo.PogoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import backoffice.BackOffice;
import backoffice.Gateways;

/** J10, J11, J13, J15: Payment's "digital" choice: ObroNex and POGO cards, UPI QR, FreeCharge and Mobikwik wallets. */
public class DigitalPaymentTest extends Screens {

    /** Payment as the consumer-PIN screen opens it for a seed consumer (card held, not used); its "digital" button opens DigitalPayment. */
    private static DigitalPayment digital(String consumer, String mpos) throws Exception {
        // The mpos value stored here decides what the card choice does: one bank value leads to
        // PaymentObroNex, another to PaymentPogo, and an empty value gets a toast asking for one.
        SessionManager session = new SessionManager(started("D1001", "DB11"));
        session.storeSettingsData(mpos, "ObroNex", true);
        session.storeSettingsSBIData("SBI-KEY-1001", "9800000011");
        session.storeSettingsICICIData("HID1001", "APP1001", "SALT1001");
        CardReaderConsumerPin pin = open(CardReaderConsumerPin.class);
        // The PIN is read from the seeded consumer row, so any seed consumer can be used without
        // repeating its PIN in the test.
        submitPin(pin, consumer, field(BackOffice.find("consumers", "number", consumer), "pin"));
        String card = pin.getString(R.string.EZYGASCard);
        // A one-element array lets the lambda hand the found dialog out of waitFor.
        AlertDialog[] viaCard = new AlertDialog[1];
        waitFor(() -> (viaCard[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && card.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))).findFirst().orElse(null)) != null);
        // The negative button on the card dialog leaves the card unused and continues to Payment.
        viaCard[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Payment payment = open(Payment.class, waitForNext(pin, Payment.class));
        payment.findViewById(R.id.dpayment).performClick();
        return open(DigitalPayment.class, waitForNext(payment, DigitalPayment.class));
    }

    private static String field(JsonObject row, String name) {
        return row.get(name).getAsString();
    }

    /** The consumer's delivery as the back office recorded it: paymode and reference. */
    private static String delivery(String consumer) {
        JsonObject row = BackOffice.find("deliveries", "consumer", consumer);
        // Joins paymode and reference with one space, for example CL followed by the terminal's
        // transaction id.
        return field(row, "paymode") + " " + field(row, "tranref");
    }

    /** Card button, first choice (ObroNex) of the dialog. */
    private static void card(DigitalPayment digital) {
        digital.findViewById(R.id.card).performClick();
        // Picks the first entry of the list dialog that the card button shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Runs the screen the caller last started for a result (answering its own request first if it waits) and hands its result back. */
    private static Activity answer(Activity caller) throws Exception {
        // Robolectric records a start-for-result in both started queues, so the plain queue is
        // drained too; otherwise a later waitForNext could pick up this start.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).getNextStartedActivity();
        // The intent may not name a class, so the target is resolved through the package manager
        // and loaded by name.
        String screen = context().getPackageManager().resolveActivity(started.intent, 0).activityInfo.name;
        // setup runs the screen up to resumed; it is given a copy of the intent so the caller's
        // recorded intent is left as it was.
        Activity answering = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), new Intent(started.intent)).setup().get();
        // A screen still running after setup has started its own request and is waiting for the
        // answer, so that request is answered first. The recursion ends at a screen that finishes
        // on its own.
        if (!answering.isFinishing()) {
            answer(answering);
        }
        // The result is delivered against the original intent so the caller's onActivityResult
        // matches its request.
        shadowOf(caller).receiveResult(started.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        // Returns the screen that answered the caller directly; the tests read its result extras.
        return answering;
    }

    @Test
    public void obroNexCardPaymentIsRecordedAndDelivered() throws Exception {
        ObronexPayApis.insertCard("4111111111110801", "KIRAN MORE", "1229", true);
        DigitalPayment digital = digital("10000801", "SBI Bank");
        card(digital);
        PaymentObroNex payment = open(PaymentObroNex.class, waitForNext(digital, PaymentObroNex.class));
        payment.findViewById(R.id.submit).performClick();
        Activity terminal = answer(payment);
        // The terminal's result carries a JSON string, and its txnId becomes the card payment's
        // reference.
        String txnId = new JSONObject(shadowOf(terminal).getResultIntent().getStringExtra("responseData")).getString("txnId");
        waitForDialog(payment.getString(R.string.Successfullydelivered));
        JsonObject recorded = BackOffice.find("cardPayments", "reference", txnId);
        assertEquals("10000801", field(recorded, "consumer"));
        assertEquals("850.00", field(recorded, "amount"));
        // The delivery is recorded with paymode CL and that same txnId.
        assertEquals("CL " + txnId, delivery("10000801"));
    }

    @Test
    public void declinedCardsShowTheTerminalsErrorAndPostNothing() throws Exception {
        ObronexPayApis.insertCard("4111111111110802", "SUNITA PAWAR", "1229", false);
        DigitalPayment digital = digital("10000802", "SBI Bank");
        card(digital);
        PaymentObroNex obroNex = open(PaymentObroNex.class, waitForNext(digital, PaymentObroNex.class));
        obroNex.findViewById(R.id.submit).performClick();
        answer(obroNex);
        // A declined terminal result is shown as Error: with the code, then the issuer's text on
        // the next line.
        assertEquals("Error:TXN_DECLINED\nThe card issuer declined the payment.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(BackOffice.find("cardPayments", "consumer", "10000802"));

        // The second half repeats the decline with the other terminal, which reports it in a toast
        // and closes PaymentPogo.
        PogoActivity.insertCard("4111111111110802", false);
        digital = digital("10000802", "ICICI Bank");
        card(digital);
        PaymentPogo pogo = open(PaymentPogo.class, waitForNext(digital, PaymentPogo.class));
        pogo.findViewById(R.id.submit).performClick();
        answer(pogo);
        assertEquals("Declined", toast());
        assertTrue(pogo.isFinishing());
    }

    @Test
    public void unreachableBackOfficeKeepsTheCardPaymentOffline() throws Exception {
        ObronexPayApis.insertCard("4111111111110802", "SUNITA PAWAR", "1229", true);
        DigitalPayment digital = digital("10000802", "SBI Bank");
        // A different base URL is stored after DigitalPayment has opened, so the card payment goes
        // through but the send after it fails.
        new SessionManager(context()).storeSettingsData("https://offline.example/cyldel/", "DB11", "D1001", null, null);
        card(digital);
        PaymentObroNex payment = open(PaymentObroNex.class, waitForNext(digital, PaymentObroNex.class));
        payment.findViewById(R.id.submit).performClick();
        Activity terminal = answer(payment);
        String txnId = new JSONObject(shadowOf(terminal).getResultIntent().getStringExtra("responseData")).getString("txnId");
        assertEquals("Failed", String.valueOf(shadowOf(waitForDialog(Constants.PAYMENT_WEBSERVICE_FAILED_MSG)).getTitle()));
        OfflineData row = new OfflineDatabaseHelper(payment).getOfflineItemList().get(0);
        assertEquals("10000802", row.getConsumerNo());
        assertEquals(txnId, row.getTransRefNo());
        assertTrue(row.getUrl().contains("processex.aspx?"));
        // The timestamp is in seconds and must be within ten minutes of now.
        assertTrue(Math.abs(Long.parseLong(row.getTimeStamp()) - System.currentTimeMillis() / 1000) < 600);
    }

    @Test
    public void obroNexCardPaymentWithoutNetworkIsKeptOffline() throws Exception {
        ObronexPayApis.insertCard("4111111111110801", "KIRAN MORE", "1229", true);
        DigitalPayment digital = digital("10000801", "SBI Bank");
        card(digital);
        PaymentObroNex payment = open(PaymentObroNex.class, waitForNext(digital, PaymentObroNex.class));
        payment.findViewById(R.id.submit).performClick();
        // The network goes down after submit but before the terminal answers, so the result
        // arrives with no connection.
        network(false);
        Activity terminal = answer(payment);
        String txnId = new JSONObject(shadowOf(terminal).getResultIntent().getStringExtra("responseData")).getString("txnId");
        OfflineData row = new OfflineDatabaseHelper(payment).getOfflineItemList().get(0);
        assertEquals(txnId, row.getTransRefNo());
        assertTrue(row.getUrl().contains("processex.aspx?"));
    }

    @Test
    public void cardWithoutABankMposAsksForOne() throws Exception {
        DigitalPayment digital = digital("10000802", "");
        card(digital);
        assertEquals(digital.getString(R.string.SelectBankMPOS), toast());
    }

    @Test
    public void pogoCardPaymentClosesTheDeliveryWithItsReference() throws Exception {
        PogoActivity.insertCard("4111111111110803", true);
        DigitalPayment digital = digital("10000803", "ICICI Bank");
        card(digital);
        PaymentPogo payment = open(PaymentPogo.class, waitForNext(digital, PaymentPogo.class));
        payment.findViewById(R.id.submit).performClick();
        Activity bridge = answer(payment);
        // PaymentPogo's result comes back through CardReaderPogoAppStartActivity, and its NUMBER
        // extra is the delivery reference.
        assertEquals(CardReaderPogoAppStartActivity.class, bridge.getClass());
        String reference = shadowOf(bridge).getResultIntent().getStringExtra("NUMBER");
        waitForDialog(payment.getString(R.string.Successfullydelivered));
        assertEquals("CL " + reference, delivery("10000803"));
    }

    private static UPIPayment upi(String consumer) throws Exception {
        DigitalPayment digital = digital(consumer, "");
        digital.findViewById(R.id.upi_payment).performClick();
        UPIPayment upi = open(UPIPayment.class, waitForNext(digital, UPIPayment.class));
        // The QR image is set after the screen opens, so the wait ends only once a drawable is
        // present.
        waitFor(() -> ((ImageView) upi.findViewById(R.id.imageQR)).getDrawable() != null);
        return upi;
    }

    @Test
    public void upiQrPaymentIsVerifiedAndDelivered() throws Exception {
        UPIPayment upi = upi("10000804");
        // The QR holds a UPI URI: pa is the payee address, am the amount without decimals, and tr
        // the transaction reference later recorded on the delivery.
        Uri qr = Uri.parse(scan(upi.findViewById(R.id.imageQR)));
        assertEquals("lpgmerchant.D1001@axisbank", qr.getQueryParameter("pa"));
        assertEquals("850", qr.getQueryParameter("am"));
        upi.findViewById(R.id.verifypayment1).performClick();
        // Verifying before any payment is made shows the not-received dialog; its title spelling
        // is matched exactly.
        waitForTitle("Payment Not Recived");
        // The gateway then records a full 850.00 payment against the QR's tr.
        Gateways.payUpi(qr.getQueryParameter("tr"), "kiran@okbank", "850.00");
        upi.findViewById(R.id.verifypayment1).performClick();
        waitForTitle("Payment Recived").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(Constants.DELIVERY_SUCCESS);
        // UPI deliveries are recorded with paymode UA and the QR's tr as the reference.
        assertEquals("UA " + qr.getQueryParameter("tr"), delivery("10000804"));
    }

    @Test
    public void upiPartPaymentIsNotTakenForTheDelivery() throws Exception {
        UPIPayment upi = upi("10000807");
        // 500.00 against an 850 bill is a part payment.
        Gateways.payUpi(Uri.parse(scan(upi.findViewById(R.id.imageQR))).getQueryParameter("tr"), "vaishali@okbank", "500.00");
        upi.findViewById(R.id.verifypayment1).performClick();
        AlertDialog dialog = waitForTitle("Payment Recived");
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Not Full Amount Recived."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After idling, the part-payment dialog is still the latest one, so confirming it opened
        // nothing further.
        idleFor(1);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upiPaymentClosedWithoutNetworkIsKeptOffline() throws Exception {
        // A copy of a seed consumer with a new number, cash memo and card gives this test a
        // consumer of its own.
        JsonObject consumer = BackOffice.find("consumers", "number", "10000807").deepCopy();
        consumer.addProperty("number", "10000809");
        consumer.addProperty("cashMemo", "CM5809");
        consumer.addProperty("card", "6070000000000809");
        BackOffice.table("consumers").add(consumer);
        UPIPayment upi = upi("10000809");
        String tr = Uri.parse(scan(upi.findViewById(R.id.imageQR))).getQueryParameter("tr");
        Gateways.payUpi(tr, "vaishali@okbank", "850.00");
        upi.findViewById(R.id.verifypayment1).performClick();
        waitForTitle("Payment Recived").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        synchronized (BackOffice.class) { // the advance is answered only once the network is gone
            idleFor(0);
            network(false);
        }
        // The failure dialog has the title Failed and the standard webservice failure text as its
        // message.
        assertEquals("Failed", String.valueOf(shadowOf(waitForDialog(Constants.PAYMENT_WEBSERVICE_FAILED_MSG)).getTitle()));
        OfflineData row = new OfflineDatabaseHelper(upi).getOfflineItemList().get(0);
        assertEquals("10000809", row.getConsumerNo());
        // The queued row is the process.aspx request, carrying the UPI reference as tranref.
        assertTrue(row.getUrl().contains("process.aspx?") && row.getUrl().contains("&tranref=" + tr));
    }

    private static Activity wallet(String consumer, int choice) throws Exception {
        DigitalPayment digital = digital(consumer, "");
        digital.findViewById(R.id.ewallet).performClick();
        SelectEwallet select = open(SelectEwallet.class, waitForNext(digital, SelectEwallet.class));
        ((Spinner) select.findViewById(R.id.spin_ewallet)).setSelection(choice);
        select.findViewById(R.id.btn_proceed).performClick();
        // Spinner position 0 leads to EwalletDetails, and any other position leads to
        // PaymentMobikwik.
        Class<? extends Activity> screen = choice == 0 ? EwalletDetails.class : PaymentMobikwik.class;
        return open(screen, waitForNext(select, screen));
    }

    /**
     * Types into the field first and then presses the button, the order each wallet step needs.
     */
    private static void send(Activity wallet, int button, int field, String text) {
        ((EditText) wallet.findViewById(field)).setText(text);
        wallet.findViewById(button).performClick();
    }

    @Test
    public void freeChargeWalletPaysWithItsOtpAndDelivers() throws Exception {
        // A top-up of 1000 covers the 850.00 bill plus whatever else the payment takes.
        Gateways.topUp("FreeCharge", "9844444805", "1000");
        Activity wallet = wallet("10000805", 0);
        send(wallet, R.id.btn_send_otp, R.id.mobile_num_val, "9844444805");
        waitForToast("Please enter OTP sent to your mobile");
        // The OTP row becomes visible only after the OTP is sent.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_otp).getVisibility());
        // The OTP is taken from the gateway's record of what it sent to this number.
        send(wallet, R.id.btn_paynow, R.id.otp_et, Gateways.otpSentTo("FreeCharge", "9844444805"));
        waitForDialog(Constants.DELIVERY_SUCCESS);
        // The wallet payment is found by the consumer number joined to the cash memo, here
        // 10000805 and CM5805, and its id is the delivery reference.
        assertEquals("CL " + field(BackOffice.find("walletPayments", "reference", "10000805CM5805"), "id"), delivery("10000805"));
        // compareTo ignores scale, so 137.25 matches however many decimals the balance comes back
        // with. 1000 - 137.25 = 862.75 was taken from the wallet.
        assertEquals(0, new BigDecimal("137.25").compareTo(new BigDecimal(Gateways.balance("FreeCharge", "9844444805"))));
    }

    @Test
    public void mobikwikWalletPaysWithItsOtpAndDelivers() throws Exception {
        Gateways.topUp("Mobikwik", "9844444806", "900");
        Activity wallet = wallet("10000806", 1);
        send(wallet, R.id.btn_send_otp, R.id.mobile_num_val, "9844444806");
        waitForToast(wallet.getString(R.string.EnterWalletOTP));
        send(wallet, R.id.btn_paynow, R.id.otp_et, Gateways.otpSentTo("Mobikwik", "9844444806"));
        waitForDialog(Constants.DELIVERY_SUCCESS);
        assertEquals("CL " + field(BackOffice.find("walletPayments", "reference", "10000806CM5806"), "id"), delivery("10000806"));
        // 900 - 37.25 is the same 862.75 taken as with the other wallet.
        assertEquals("37.25", Gateways.balance("Mobikwik", "9844444806"));
    }

    @Test
    public void walletRefusalsAreShownAndNothingIsDelivered() throws Exception {
        Activity freeCharge = wallet("10000808", 0);
        send(freeCharge, R.id.btn_send_otp, R.id.mobile_num_val, "98444");
        // A five-digit number is refused with a toast before any wallet lookup.
        assertEquals("please enter valid mobile number", toast());
        send(freeCharge, R.id.btn_send_otp, R.id.mobile_num_val, "9844444899");
        // A number that was never topped up gets Wallet not found.
        waitForToast("Wallet not found");

        Gateways.topUp("Mobikwik", "9844444898", "100");
        Activity mobikwik = wallet("10000808", 1);
        send(mobikwik, R.id.btn_send_otp, R.id.mobile_num_val, "9844444898");
        waitForToast(mobikwik.getString(R.string.EnterWalletOTP));
        send(mobikwik, R.id.btn_paynow, R.id.otp_et, Gateways.otpSentTo("Mobikwik", "9844444898"));
        // 100 is below the 862.75 a payment took in the earlier wallet tests, so the payment is
        // refused and the balance stays at 100.
        waitForToast("Insufficient balance");
        assertEquals("100", Gateways.balance("Mobikwik", "9844444898"));
        assertNull(BackOffice.find("deliveries", "consumer", "10000808"));
    }
}

/*
 * Drives the merchant payment SDK the way a host app would, against the gateway reached through
 * sign-in. Every test gets the SDK's answers through one listener, which appends each result code
 * and data map to the lists codes and results, and the asserts compare those lists in order. The
 * helpers build each payment request: signIn first, then a payment map, opened as a DIALOG sheet
 * or attached as a FRAGMENT inside a host screen. Push messages are delivered straight to the
 * messaging service. Results are also checked in the SDK's local transaction log, read by merchant
 * transaction number.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannonex.merchantsdk.InvoiceProcessing;
import com.lannonex.merchantsdk.LannoNexSdk;
import com.lannonex.merchantsdk.NoticationPopUp;
import com.lannonex.merchantsdk.PaymentOptions;
import com.lannonex.merchantsdk.PaymentsOption;
import com.lannonex.merchantsdk.QRCodeFragment;
import com.lannonex.merchantsdk.SdkFirebaseMessagingService;
import com.pogo.PogoActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backoffice.Merchant;

/** J28: the merchant SDK's calls as a host makes them, against the stub payment gateway. */
public class MerchantSdkTest extends Screens {

    /**
     * MID and SECURE_TOKEN are the merchant credentials that sign in successfully. In these tests
     * the token "AG9999" is refused: at sign-in it gives failure code "205".
     */
    static final String MID = "M1001";
    static final String SECURE_TOKEN = "AG1001";

    /**
     * The codes list and the results list fill in step, so results.get(i) is the data that came
     * with codes.get(i).
     */
    final List<Integer> codes = new ArrayList<>();
    final List<Map<String, String>> results = new ArrayList<>();
    final LannoNexSdk.IAppPaymentResponseListener listener = (code, data) -> {
        codes.add(code);
        results.add(data);
    };

    @Before
    public void noSheetOpen() {
        // PaymentsOption.paymentsOption is static, so a sheet left over from an earlier test would
        // still be seen here. Clearing it before each test starts every test with no sheet open.
        PaymentsOption.paymentsOption = null;
    }

    /** The host signs in with the merchant's MID and secure token; answers the failure code or null. */
    static String signIn(String secureToken) throws Exception {
        // A one-element array lets the anonymous callbacks write the answer back. It stays null
        // until a callback runs; success writes "", so that null can only mean the callback has
        // not come yet.
        String[] answer = new String[1];
        LannoNexSdk.setAppInfo(MID, secureToken, context(), new LannoNexSdk.IAppInitializationListener() {
            @Override
            public void onSuccess(String response) {
                answer[0] = "";
            }

            @Override
            public void onFailure(String code) {
                answer[0] = code;
            }
        });
        waitFor(() -> answer[0] != null);
        // An empty answer comes only from onSuccess and becomes null, so assertNull(signIn(...))
        // means the sign-in succeeded.
        return answer[0].isEmpty() ? null : answer[0];
    }

    /**
     * Builds the five fields the SDK requires (the refusal test removes each one in turn).
     * PaymentType is left out when type is null, and the sheet then offers every option.
     */
    static Map<String, String> payment(String merchantTxnNo, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("Amount", "850");
        data.put("MerchantTxnNo", merchantTxnNo);
        data.put("CurrencyCode", "356");
        data.put("MerchantID", MID);
        data.put("SecureToken", SECURE_TOKEN);
        if (type != null) {
            data.put("PaymentType", type);
        }
        return data;
    }

    /** makePayment in DIALOG mode, and the payment sheet it starts. */
    ActivityController<PaymentsOption> sheet(Map<String, String> data) {
        LannoNexSdk.makePayment(context(), data, LannoNexSdk.DIALOG, listener);
        // DIALOG mode starts PaymentsOption from the application context. The test takes that
        // recorded intent and builds the activity from it; setup() then runs create, start and
        // resume.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentsOption.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentsOption.class, started).setup();
    }

    /** A host screen whose layout has the fragId container, with the SDK's fragment attached. */
    static FragmentActivity host(Fragment payment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.fragId);
        host.setContentView(container);
        // commitNow attaches the fragment at once, so its view exists as soon as host() returns.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragId, payment).commitNow();
        return host;
    }

    static Fragment shown(FragmentActivity activity) {
        // Reads whichever fragment is in the container now. This lets tests see the SDK swap in a
        // QRCodeFragment or InvoiceProcessing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragId);
    }

    static void hostOnTop(Class<? extends Activity> top) {
        // Sets the ActivityManager's task list to a single task with the given class on top. The
        // push tests use this to choose which screen seems to be in front when a message arrives.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context(), top);
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static void push(Map<String, String> data) {
        Intent message = new Intent(context(), SdkFirebaseMessagingService.class);
        for (Map.Entry<String, String> field : data.entrySet()) {
            // Every field of the message becomes a String extra on the service's start intent.
            message.putExtra(field.getKey(), field.getValue());
        }
        // create() followed by startCommand runs the service's message handling synchronously, so
        // tests can assert straight after push returns.
        Robolectric.buildService(SdkFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    static JSONArray logged(String merchantTxnNo) {
        return LannoNexSdk.getPaymentTransactionByTransRefNo(context(), merchantTxnNo);
    }

    @Test
    public void dialogSheetOffersTheOptionsAndPaysByCardThroughThePosApp() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        LannoNexSdk.setPosPref(context(), LannoNexSdk.POGO);
        Map<String, String> data = payment("CARD-1", null);
        data.put("CustomerEmailID", "ravi+gas@mail.example");
        ActivityController<PaymentsOption> controller = sheet(data);
        PaymentsOption sheet = controller.get();
        View options = shown(sheet).getView();
        List<String> offered = new ArrayList<>();
        View card = null;
        // Only icons with a tag are payment options. Their tags are collected in icon order, and
        // the one tagged "card" is kept for the click.
        for (int id : new int[] {R.id.i1, R.id.i2, R.id.i3, R.id.i4, R.id.i5, R.id.i6, R.id.i7, R.id.i8}) {
            View icon = options.findViewById(id);
            if (icon.getTag() != null) {
                offered.add((String) icon.getTag());
                card = "card".equals(icon.getTag()) ? icon : card;
            }
        }
        assertEquals(Arrays.asList("upi", "bharatqr", "aadhaar", "card", "sms"), offered);

        // A card is put in place in PogoActivity before the card icon launches it.
        PogoActivity.insertCard("4111111111111111", true);
        card.performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps polling until the sheet has started an activity,
        // and stores that intent.
        waitFor(() -> (started[0] = shadowOf(sheet).getNextStartedActivity()) != null);
        assertEquals("pogo", started[0].getScheme());
        // While the POS app has not answered, the log holds the transaction as "REQ".
        assertEquals("REQ", logged("CARD-1").getJSONObject(0).getString("txnStatus"));
        // Creating PogoActivity from the sheet's intent is enough for it to set its result intent,
        // which stands for the POS app's answer.
        Intent answer = shadowOf(Robolectric.buildActivity(PogoActivity.class, started[0]).create().get()).getResultIntent();
        // The answer reaches the sheet as a new intent. That step completes the payment and
        // reports it to the listener.
        controller.newIntent(answer);
        waitFor(() -> !codes.isEmpty());

        assertEquals(Collections.singletonList(Activity.RESULT_OK), codes);
        assertEquals("0000", results.get(0).get("responseCode"));
        // The transaction id reported to the host must be the TRANSID query parameter of the POS
        // answer's URI.
        assertEquals(answer.getData().getQueryParameter("TRANSID"), results.get(0).get("txnID"));
        assertTrue(sheet.isFinishing());
        assertEquals("SUC", logged("CARD-1").getJSONObject(0).getString("txnStatus"));
    }

    @Test
    public void fragmentInTheHostShowsTheUpiQrAndReportsItOncePaid() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        Map<String, String> data = payment("UPI-1", "upi");
        data.put("CustomerEmailID", "ravi+gas@mail.example");
        // In FRAGMENT mode makePayment returns a fragment for the host to attach. Because
        // PaymentType is "upi", that fragment is then replaced by the QR screen.
        FragmentActivity host = host(LannoNexSdk.makePayment(context(), data, "FRAGMENT", listener));
        waitFor(() -> shown(host) instanceof QRCodeFragment);
        View qr = shown(host).getView();
        // scan decodes the QR image. The text must be a UPI URI whose pa, am and tr parameters
        // carry the payee, the amount 850 and the merchant transaction number.
        Uri upi = Uri.parse(scan(qr.findViewById(R.id.qrImage)));
        assertEquals("m1001@pgbank", upi.getQueryParameter("pa"));
        assertEquals("850", upi.getQueryParameter("am"));
        assertEquals("UPI-1", upi.getQueryParameter("tr"));
        assertEquals("850", ((TextView) qr.findViewById(R.id.qrAmountId)).getText().toString());

        // The first status check comes before payment. It only shows the "Request state" toast and
        // reports nothing to the listener.
        qr.findViewById(R.id.qrStatusId).performClick();
        waitForToast("Transaction in Request state try after Some time");
        assertTrue(codes.isEmpty());
        // The gateway marks the payment paid, keyed by the tr value from the QR. The second check
        // then reports success and finishes the host.
        Merchant.markPaid(upi.getQueryParameter("tr"));
        qr.findViewById(R.id.qrStatusId).performClick();
        waitFor(() -> !codes.isEmpty());

        assertEquals(Collections.singletonList(Activity.RESULT_OK), codes);
        assertEquals("SUC", results.get(0).get("txnStatus"));
        assertEquals("UPI-1", results.get(0).get("merchantTxnNo"));
        assertTrue(host.isFinishing());
        // Exactly one log entry may exist for the transaction after the two status checks.
        assertEquals(1, logged("UPI-1").length());
    }

    /** Signs in, opens the SMS invoice sheet for 9844444444 and sends the invoice; answers the sheet. */
    ActivityController<PaymentsOption> sendInvoice(String merchantTxnNo, String invoiceNo) throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        Map<String, String> data = payment(merchantTxnNo, "sms");
        data.put("MobileNo", "9844444444");
        data.put("InvoiceNo", invoiceNo);
        ActivityController<PaymentsOption> sheet = sheet(data);
        // With PaymentType "sms", the sheet swaps its options for the InvoiceProcessing fragment
        // before the send button can be pressed.
        waitFor(() -> shown(sheet.get()) instanceof InvoiceProcessing);
        shown(sheet.get()).getView().findViewById(R.id.buttonInvoice).performClick();
        return sheet;
    }

    @Test
    public void smsInvoiceIsSentThroughTheGateway() throws Exception {
        sendInvoice("SMS-1", "INV-1");
        // Sending an invoice shows two toasts, one for generation and one naming the invoice
        // number and mobile number. It reports nothing to the listener.
        waitForToast("Invoice generated successfully!");
        assertTrue(ShadowToast.showedToast("Invoice INV-1 sent to 9844444444"));
        assertTrue(codes.isEmpty());
    }

    @Test
    public void invoiceFromACommaLocaleReachesTheGatewayWithItsAmountAndNumberWhole() throws Exception {
        Locale before = Locale.getDefault();
        // A German default locale uses a comma as the decimal mark. The gateway must still record
        // "850.00", and the invoice number's '+', '&' and '=' must arrive unchanged.
        Locale.setDefault(Locale.GERMANY);
        try {
            sendInvoice("SMS-2", "INV+2&A=1");
            waitForToast("Invoice generated successfully!");
        } finally {
            // The default locale is restored in finally, so a failed wait cannot leave other tests
            // running in German.
            Locale.setDefault(before);
        }
        assertTrue(ShadowToast.showedToast("Invoice INV+2&A=1 sent to 9844444444"));
        assertEquals("850.00", Merchant.markPaid("INV+2&A=1").get("amount"));
    }

    @Test
    public void invoiceAnswerComingAfterTheSheetIsLeftIsStillShown() throws Exception {
        ActivityController<PaymentsOption> sheet = sendInvoice("SMS-3", "INV-3");
        // The invoice dialog is cancelled and the sheet destroyed before the gateway answers. The
        // success toast must still appear.
        InvoiceProcessing.paydialog.cancel();
        sheet.pause().stop().destroy();
        waitForToast("Invoice generated successfully!");
    }

    @Test
    public void pushCompletesTheSheetLeftBehindAndShowsTheResult() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        ActivityController<PaymentsOption> controller = sheet(payment("UPI-2", "upi"));
        waitFor(() -> shown(controller.get()) instanceof QRCodeFragment);
        // The sheet is paused and stopped but not finished, and the menu seems to be on top, when
        // the push for the same transaction arrives.
        controller.pause().stop();
        hostOnTop(MainMenu.class);
        Map<String, String> paid = Merchant.markPaid("UPI-2");
        // markPaid returns the gateway's record, and that record is pushed as the message. That is
        // why its txnID and paymentID can be compared with what is shown.
        push(paid);

        assertEquals(Collections.singletonList(Activity.RESULT_OK), codes);
        assertEquals(paid.get("txnID"), results.get(0).get("txnID"));
        assertTrue(controller.get().isFinishing());
        // The push completes the sheet it left behind and opens NoticationPopUp from it. The popup
        // shows the title, the status text, the merchant reference and the payment id.
        NoticationPopUp popup = open(NoticationPopUp.class, waitForNext(controller.get(), NoticationPopUp.class));
        assertEquals("Current Transaction", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Transaction successful", ((TextView) popup.findViewById(R.id.txnStatus)).getText().toString());
        assertEquals("UPI-2", ((TextView) popup.findViewById(R.id.MerchantRefNoValue)).getText().toString());
        assertEquals(paid.get("paymentID"), ((TextView) popup.findViewById(R.id.paymentIdValue)).getText().toString());
        assertEquals("0000", logged("UPI-2").getJSONObject(0).getString("responseCode"));
    }

    @Test
    public void pushOfAnOlderTransactionIsNotReportedAsTheOpenPayment() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        sheet(payment("UPI-4", null));
        // The open sheet is for UPI-4 but the push is for UPI-3. The listener gets code 5 rather
        // than a success, and the push is still logged under UPI-3.
        hostOnTop(PaymentsOption.class);
        Map<String, String> older = new HashMap<>();
        older.put("responseCode", "0000");
        older.put("respDescription", "Transaction successful");
        older.put("merchantId", MID);
        older.put("merchantTxnNo", "UPI-3");
        push(older);

        assertEquals(Collections.singletonList(5), codes);
        assertEquals("0000", logged("UPI-3").getJSONObject(0).getString("responseCode"));
    }

    @Test
    public void pushWhileTheAppHasNoTaskIsLogged() throws Exception {
        // An empty task list means no screen of the app is running. The push must still be written
        // to the log.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        Map<String, String> paid = new HashMap<>();
        paid.put("responseCode", "0000");
        paid.put("respDescription", "Transaction successful");
        paid.put("merchantId", MID);
        paid.put("merchantTxnNo", "UPI-5");
        push(paid);

        assertEquals("0000", logged("UPI-5").getJSONObject(0).getString("responseCode"));
    }

    @Test
    public void completedPaymentsAreKeptInTheLocalLog() throws Exception {
        // The query range is built from today's date as "yyyy-MM-dd". paymentDateTime starts with
        // the same string, so the one-day range today..today contains the record.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Map<String, String> paid = new HashMap<>();
        paid.put("responseCode", "0000");
        paid.put("respDescription", "Transaction successful");
        paid.put("merchantId", MID);
        paid.put("merchantTxnNo", "LOG-1");
        paid.put("txnStatus", "SUC");
        paid.put("amount", "850.00");
        paid.put("paymentDateTime", today + "T10:15:00");
        LannoNexSdk.completePayment(context(), paid);

        JSONArray todays = LannoNexSdk.getPaymentTransactions(context(), today, today);
        assertEquals(1, todays.length());
        assertEquals("LOG-1", todays.getJSONObject(0).getString("merchantTxnNo"));
        assertEquals("850.00", logged("LOG-1").getJSONObject(0).getString("amount"));
        // A range with no records gives an empty array, and so does an unknown transaction number;
        // neither gives null.
        assertEquals(0, LannoNexSdk.getPaymentTransactions(context(), "2020-01-01", "2020-01-31").length());
        assertEquals(0, logged("LOG-2").length());

        // POPUP mode is refused at once with 4, as the refusal test also shows. The later
        // completePayment, whose record lacks respDescription, then reports 2 through the same
        // listener, which makes the code list [4, 2].
        LannoNexSdk.makePayment(context(), payment("LOG-3", null), "POPUP", listener);
        paid.remove("respDescription");
        LannoNexSdk.completePayment(context(), paid);
        assertEquals(Arrays.asList(4, 2), codes);
    }

    @Test
    public void paymentWithoutItsRequiredDataOrModeIsRefused() {
        // Removing any one of the five required keys makes FRAGMENT mode return null and report 4.
        // POPUP mode is refused the same way even with complete data, which gives six 4s and no
        // started activity.
        for (String key : new String[] {"Amount", "MerchantTxnNo", "CurrencyCode", "MerchantID", "SecureToken"}) {
            Map<String, String> data = payment("BAD-1", null);
            data.remove(key);
            assertNull(LannoNexSdk.makePayment(context(), data, "FRAGMENT", listener));
        }
        assertNull(LannoNexSdk.makePayment(context(), payment("BAD-1", null), "POPUP", listener));
        assertEquals(Collections.nCopies(6, 4), codes);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noStoredOptionsCloseTheSheetAndTheOptionsScreenWithResultFour() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        // An empty stored "paymentopt" in the AppSdk preferences leaves no options to show. The
        // sheet then reports 4 and finishes, and so does PaymentOptions with result code 4.
        context().getSharedPreferences("AppSdk", Context.MODE_PRIVATE).edit().putString("paymentopt", "").commit();
        ActivityController<PaymentsOption> sheet = sheet(payment("OPT-1", null));
        assertEquals(Collections.singletonList(4), codes);
        assertTrue(sheet.get().isFinishing());
        PaymentOptions options = Robolectric.buildActivity(PaymentOptions.class).setup().get();
        assertEquals(4, shadowOf(options).getResultCode());
        assertTrue(options.isFinishing());
    }

    @Test
    public void optionsScreenOpenedOfflineClosesWithResultThree() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        LannoNexSdk.makePayment(context(), payment("OPT-2", null), "POPUP", listener);
        // Removing "jwtTokenNew" and turning the network off makes PaymentOptions finish with
        // result 3. The 4 before it in the list comes from the refused POPUP call.
        context().getSharedPreferences("AppSdk", Context.MODE_PRIVATE).edit().remove("jwtTokenNew").commit();
        network(false);
        PaymentOptions options = Robolectric.buildActivity(PaymentOptions.class).setup().get();
        assertEquals(3, shadowOf(options).getResultCode());
        assertEquals(Arrays.asList(4, 3), codes);
        // No dialog may be shown, which means the screen did not try to sign in while offline.
        assertNull("no sign-in started", ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedMerchantIsToldOnTheSheetsOwnSignIn() throws Exception {
        // The sign-in fails with "205". The sheet opened afterwards signs in again by itself, is
        // refused, reports 4 and finishes.
        assertEquals("205", signIn("AG9999"));
        ActivityController<PaymentsOption> sheet = sheet(payment("REF-1", "upi"));
        waitFor(() -> !codes.isEmpty());
        assertEquals(Collections.singletonList(4), codes);
        assertTrue(sheet.get().isFinishing());
    }

    @Test
    public void qrRequestTheGatewayRefusesReportsIt() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        Map<String, String> data = payment("QR-9", "bharatqr");
        // Sign-in uses the good token, but the payment carries the refused one. The QR request
        // fails with code 2 and a toast, and the sheet stays on its options fragment.
        data.put("SecureToken", "AG9999");
        PaymentsOption sheet = sheet(data).get();
        waitFor(() -> !codes.isEmpty());
        assertEquals(Collections.singletonList(2), codes);
        assertEquals("unable to generate QR", toast());
        assertTrue(shown(sheet) instanceof com.lannonex.merchantsdk.PaymentOptionsFragment);
    }

    @Test
    public void fragmentWithoutANetworkReportsItAndClosesTheHost() throws Exception {
        assertNull(signIn(SECURE_TOKEN));
        Fragment payment = LannoNexSdk.makePayment(context(), payment("NET-1", null), "FRAGMENT", listener);
        // The network is turned off after makePayment but before the fragment is attached.
        // Attaching it then reports 3 and finishes the host.
        network(false);
        FragmentActivity host = host(payment);
        assertEquals(Collections.singletonList(3), codes);
        assertTrue(host.isFinishing());
    }

    @Test
    public void pushesWithNoSheetOpenAreLoggedButACardPaymentUnderWayWaitsForItsPosAnswer() throws Exception {
        hostOnTop(MainMenu.class);
        Map<String, String> underWay = new HashMap<>();
        underWay.put("responseCode", "");
        underWay.put("respDescription", "");
        underWay.put("merchantId", MID);
        underWay.put("merchantTxnNo", "CARD-9");
        underWay.put("txnStatus", "REQ");
        underWay.put("token", "R700001");
        // Logs CARD-9 as "REQ" with a token, as a card payment still waiting for the POS app would
        // be logged.
        LannoNexSdk.completePayment(context(), underWay);
        Map<String, String> paid = new HashMap<>(underWay);
        paid.remove("token");
        paid.put("responseCode", "0000");
        paid.put("txnStatus", "SUC");
        // A push marking CARD-9 successful leaves its log entry at "REQ", and no second entry is
        // added.
        push(paid);
        Map<String, String> invoice = new HashMap<>();
        invoice.put("merchantId", MID);
        invoice.put("merchantTxnNo", "INV-9");
        invoice.put("invoiceNo", "INV-9");
        // An invoice push carrying only ids is logged with response code "0000" and the
        // description "Successfully Paid".
        push(invoice);

        assertEquals(1, logged("CARD-9").length());
        assertEquals("REQ", logged("CARD-9").getJSONObject(0).getString("txnStatus"));
        assertEquals("0000", logged("INV-9").getJSONObject(0).getString("responseCode"));
        assertEquals("Successfully Paid", logged("INV-9").getJSONObject(0).getString("respDescription"));
    }
}

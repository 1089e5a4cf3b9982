/*
 * Drives the Aadhaar and BharatQR payment paths end to end under Robolectric. DigitalPayment opens
 * a host screen, the host opens the SDK's PaymentsOption sheet, and the test works the sheet's
 * current fragment, reached through shown. Before the Aadhaar tests walk bank search, number entry
 * and the fingerprint intents, they make the app look installed with a signing certificate and an
 * RD service, and they check the account balance in BackOffice afterwards. The BharatQR test reads
 * fields of the scanned payload with tag and marks the sale paid through Merchant between two
 * status checks.
 */
package com.norbelor.ezygas;

import static com.norbelor.ezygas.MerchantSdkTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannonex.merchantsdk.AadhaarProcessing;
import com.lannonex.merchantsdk.PaymentsOption;
import com.lannonex.merchantsdk.QRCodeFragment;
import com.lannonex.merchantsdk.cbm.CaptureActivity;
import com.norbelor.ezygas.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.security.KeyStore;

import backoffice.BackOffice;
import backoffice.Merchant;

/** J14: Aadhaar and BharatQR payments from DigitalPayment, through the merchant SDK and the stub gateway. */
public class AadhaarBharatQrTest extends Screens {

    /**
     * Action of the RD service INFO intent: installed registers a resolver for it, and capture
     * expects it to be the first intent the sheet starts.
     */
    static final String RD_INFO = "in.gov.uidai.rdservice.fp.INFO";

    @Before
    public void noSheetOpen() {
        // The field is static, so without this it would still hold the sheet an earlier test
        // opened.
        PaymentsOption.paymentsOption = null;
    }

    /** DigitalPayment as Payment opens it for a seed consumer of D1001. */
    static DigitalPayment digital(String consumer) {
        JsonObject row = BackOffice.find("consumers", "number", consumer);
        // Gives the registered distributor the pin stored in the consumer's seed row.
        registered("D1001", "DB11").setPinNo(row.get("pin").getAsString());
        return open(DigitalPayment.class, new Intent(context(), DigitalPayment.class).putExtra("actualProdPrice", "850.00")
                .putExtra("Consumer_number", consumer).putExtra("consumerNo", consumer).putExtra("consflag", "M")
                .putExtra("cashMemoNo", row.get("cashMemo").getAsString()).putExtra("smartCardno", row.get("card").getAsString())
                .putExtra("eligible_discount", "0").putExtra("str_discount", "0").putExtra("close_type", "EZ")
                .putExtra("quantity", "1").putExtra("ucid", row.get("ucid").getAsString()));
    }

    /** The chosen button of DigitalPayment, its host screen, and the SDK's payment sheet that screen opens. */
    static PaymentsOption sheet(String consumer, int button, Class<? extends Activity> host) throws Exception {
        DigitalPayment digital = digital(consumer);
        // Each screen is opened from the intent its predecessor started, so the chain
        // DigitalPayment, host, PaymentsOption runs one activity at a time.
        digital.findViewById(button).performClick();
        Activity hostScreen = open(host, waitForNext(digital, host));
        return open(PaymentsOption.class, waitForNext(hostScreen, PaymentsOption.class));
    }

    /** The app as installed: signed with a certificate (the SDK reads it), and a fingerprint RD service present. */
    static void installed() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        // The javax.net.ssl.trustStore property must name a readable JKS file; the certificate is
        // taken from its first alias.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        PackageManager packages = context().getPackageManager();
        PackageInfo app = packages.getPackageInfo(context().getPackageName(), 0);
        // Replaces the package's signatures with that single certificate, then reinstalls the
        // package in the shadow PackageManager.
        app.signatures = new Signature[] {new Signature(keys.getCertificate(keys.aliases().nextElement()).getEncoded())};
        shadowOf(packages).installPackage(app);
        ResolveInfo rdService = new ResolveInfo();
        rdService.activityInfo = new ActivityInfo();
        rdService.activityInfo.packageName = "com.fingerprint.rdservice";
        rdService.activityInfo.name = "com.fingerprint.rdservice.InfoActivity";
        // Without this resolver, no activity would answer the INFO intent that the sheet starts at
        // capture.
        shadowOf(packages).addResolveInfoForIntent(new Intent(RD_INFO), rdService);
    }

    /** Aadhaar sheet up to the capture screen: bank found by search, number typed digit by digit, proceed. */
    static PaymentsOption captureScreen(String consumer, String aadhaar) throws Exception {
        installed();
        PaymentsOption sheet = sheet(consumer, R.id.aadhar_payment, AadharPayment.class);
        // Waits for three conditions at once: the Aadhaar fragment is shown, the bank list is
        // saved in the AppSdk preferences, and the service row is visible.
        waitFor(() -> shown(sheet) instanceof AadhaarProcessing
                && sheet.getSharedPreferences("AppSdk", 0).getString("bankJsonStringArray", null) != null
                && shown(sheet).getView().findViewById(R.id.serviceRowId).getVisibility() == View.VISIBLE);
        View form = shown(sheet).getView();
        // The form's total is 855.00, which is 5.00 above the 850.00 price DigitalPayment
        // received; the capture screen shows 850.00 again.
        assertEquals("855.00", ((TextView) form.findViewById(R.id.aadhaartotalamt)).getText().toString());
        form.findViewById(R.id.listOfBanks).performClick();
        // The bank dialog's view holds the search box at child 0 and the result list at child 1.
        ViewGroup banks = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) banks.getChildAt(0)).setText("maharashtra");
        ListView found = (ListView) banks.getChildAt(1);
        // Searching for maharashtra must leave exactly one bank, and that bank is then clicked.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals("Bank of Maharashtra", ((TextView) form.findViewById(R.id.listOfBanks)).getText().toString());
        EditText number = form.findViewById(R.id.uidId);
        // Digits are appended one at a time, as a user would type them; the next assertion expects
        // the dashes the field shows afterwards.
        for (char digit : aadhaar.toCharArray()) {
            number.append(String.valueOf(digit));
        }
        // The regex gives the expected text: 234567890123 matches once, as 2345 and 6789, which
        // becomes 2345-6789-; the unmatched 0123 follows, giving 2345-6789-0123.
        assertEquals(aadhaar.replaceAll("(\\d{4})(\\d{4})", "$1-$2-"), number.getText().toString());
        form.findViewById(R.id.buttonProceed).performClick();
        waitFor(() -> shown(sheet) instanceof CaptureActivity);
        return sheet;
    }

    /** The fingerprint: the RD service answers the SDK's INFO and CAPTURE intents with its XML. */
    static void capture(PaymentsOption sheet) {
        shown(sheet).getView().findViewById(R.id.btnCapture).performClick();
        // INFO is answered first; only then does the next started intent, checked below, turn out
        // to be CAPTURE.
        ShadowActivity.IntentForResult info = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals(RD_INFO, info.intent.getAction());
        shadowOf(sheet).receiveResult(info.intent, Activity.RESULT_OK, new Intent()
                .putExtra("DEVICE_INFO", "<DeviceInfo dpId=\"FPDEV.ACME\" rdsId=\"FPDEV.AND.001\" rdsVer=\"1.0.4\" dc=\"7c1d2b10-9f3e-4a55-b1c2-55aa0f8e1001\""
                        + " mi=\"FP100\" mc=\"MIIB3jCCAUegAwIBAgIGAX+dev\"><additional_info/></DeviceInfo>")
                .putExtra("RD_SERVICE_INFO", "<RDService status=\"READY\" info=\"ACME fingerprint RD service\"/>"));
        ShadowActivity.IntentForResult capture = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", capture.intent.getAction());
        // The PID options must ask for the P environment, written as env="P".
        assertTrue(capture.intent.getStringExtra("PID_OPTIONS").contains("env=\"P\""));
        shadowOf(sheet).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("PID_DATA",
                "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"1\" fType=\"0\" nmPoints=\"38\" qScore=\"72\"/>"
                        + "<DeviceInfo dpId=\"FPDEV.ACME\" rdsId=\"FPDEV.AND.001\" rdsVer=\"1.0.4\" dc=\"7c1d2b10\" mi=\"FP100\" mc=\"MIIB3jCCAUegAwIBAgIGAX+dev\"/>"
                        + "<Skey ci=\"20301231\">kF7x+Q2m/ZB9wE1r4t==</Skey><Hmac>Yk2p9+1x/Rw8sT0==</Hmac>"
                        + "<Data type=\"X\">MjAyNi0xMi0xNlQxMDoxNTowMA+/pid==</Data></PidData>"));
    }

    /** A field of a BharatQR (EMV) payload: tag, two-digit length, value. */
    static String tag(String tlv, String tag) {
        // Each entry is two tag characters, two decimal length digits and the value, so i jumps by
        // 4 plus the length. For example, in 5403850, tag 54 with length 03 has value 850, and the
        // next entry starts at index 7.
        for (int i = 0; i < tlv.length(); i += 4 + Integer.parseInt(tlv.substring(i + 2, i + 4))) {
            // startsWith at i matches only at entry starts, so tag characters that occur inside
            // some value are never taken for a tag.
            if (tlv.startsWith(tag, i)) {
                return tlv.substring(i + 4, i + 4 + Integer.parseInt(tlv.substring(i + 2, i + 4)));
            }
        }
        // Returns null when no entry has the tag; a malformed length throws instead of returning
        // null.
        return null;
    }

    @Test
    public void aadhaarPaymentClosesTheDelivery() throws Exception {
        // Opens an Aadhaar account at the gateway with a balance of 2000.
        Merchant.openAadhaarAccount("234567890123", "607387", 2000);
        PaymentsOption sheet = captureScreen("10000091", "234567890123");
        View capture = shown(sheet).getView();
        // The capture screen masks all but the last four of the twelve digits.
        assertEquals("XXXXXXXX0123", ((TextView) capture.findViewById(R.id.aadharNoId)).getText().toString());
        assertEquals("850.00", ((TextView) capture.findViewById(R.id.aadharamt)).getText().toString());
        capture(sheet);
        waitForDialog(Constants.DELIVERY_SUCCESS);
        assertTrue(sheet.isFinishing());
        // 2000 minus the 855.00 total gives 1145, so the account pays the total shown on the form,
        // not the 850.00 price.
        assertEquals(1145, BackOffice.find("aadhaarAccounts", "aadhaar", "234567890123").get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void bharatQrPaymentIsCheckedAndClosesTheDelivery() throws Exception {
        // Unlike the Aadhaar tests, this one runs without installed.
        PaymentsOption sheet = sheet("10000092", R.id.bharatqr_payment, BhartQrPayment.class);
        waitFor(() -> shown(sheet) instanceof QRCodeFragment);
        View qr = shown(sheet).getView();
        // scan returns the text of the QR image shown.
        String bharatQr = scan(qr.findViewById(R.id.qrImage));
        // Tag 54 carries the amount as 850, without decimals.
        assertEquals("850", tag(bharatQr, "54"));
        assertEquals("Shree Gas Agency", tag(bharatQr, "59"));
        qr.findViewById(R.id.qrStatusId).performClick();
        waitForToast("Transaction in Request state try after Some time");
        // Tag 62 holds a nested entry list, which tag reads again; its 05 entry is the reference
        // passed to Merchant.markPaid.
        Merchant.markPaid(tag(tag(bharatQr, "62"), "05"));
        qr.findViewById(R.id.qrStatusId).performClick();
        waitForDialog(Constants.DELIVERY_SUCCESS);
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void declinedAadhaarSaleLeavesTheDeliveryOpen() throws Exception {
        // A balance of 100 is below the 855.00 total that the sale asks for.
        Merchant.openAadhaarAccount("345678901234", "607387", 100);
        PaymentsOption sheet = captureScreen("10000093", "345678901234");
        capture(sheet);
        waitForDialog(context().getString(R.string.PAYMENTNOTADDED));
        // The consumer's advance stays 0.00, so nothing was recorded against the delivery.
        assertEquals("0.00", BackOffice.find("consumers", "number", "10000093").get("advance").getAsString());
    }

    @Test
    public void cancelledFingerprintCaptureEndsThePayment() throws Exception {
        // No account is opened here; the capture is cancelled before any sale is tried.
        PaymentsOption sheet = captureScreen("10000093", "345678901234");
        shown(sheet).getView().findViewById(R.id.btnCapture).performClick();
        // Only the first started intent, the INFO one, is answered, with RESULT_CANCELED and no
        // data.
        shadowOf(sheet).receiveResult(shadowOf(sheet).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitForDialog(context().getString(R.string.PAYMENTNOTADDED));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void aadhaarProceedNeedsABankAndTwelveDigits() throws Exception {
        installed();
        PaymentsOption sheet = sheet("10000093", R.id.aadhar_payment, AadharPayment.class);
        waitFor(() -> shown(sheet) instanceof AadhaarProcessing
                && sheet.getSharedPreferences("AppSdk", 0).getString("bankJsonStringArray", null) != null);
        View form = shown(sheet).getView();
        // Proceed is pressed three times, and each press meets the next check in turn: no bank,
        // then no number, then an eleven-digit number.
        form.findViewById(R.id.buttonProceed).performClick();
        assertEquals("Select Your Bank", toast());
        form.findViewById(R.id.listOfBanks).performClick();
        ListView banks = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        // Picks the first bank without a search; this click passes a null view.
        banks.performItemClick(null, 0, 0);
        form.findViewById(R.id.buttonProceed).performClick();
        assertEquals("Enter or Scan Aadhaar Number", toast());
        ((EditText) form.findViewById(R.id.uidId)).setText("23456789012");
        form.findViewById(R.id.buttonProceed).performClick();
        assertEquals("Enter valid Aadhaar No.", toast());
        // None of the failed checks leaves the Aadhaar form.
        assertTrue(shown(sheet) instanceof AadhaarProcessing);
    }

    @Test
    public void distributorWithoutGatewayCredentialsIsToldSo() throws Exception {
        // The test expects this distributor to lack gateway credentials, so the Aadhaar button
        // stops at a dialog.
        registered("D2002", "DB22");
        DigitalPayment digital = open(DigitalPayment.class, new Intent(context(), DigitalPayment.class)
                .putExtra("actualProdPrice", "850.00").putExtra("Consumer_number", "10000001"));
        digital.findViewById(R.id.aadhar_payment).performClick();
        waitForDialog(digital.getString(R.string.Aadharpaymentnotavailableforthisdistributor));
        // No host screen was started, so the refusal comes from DigitalPayment itself.
        assertNull(shadowOf(digital).getNextStartedActivity());
    }
}

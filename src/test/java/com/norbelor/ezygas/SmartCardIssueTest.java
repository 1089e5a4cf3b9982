/*
 * Covers issuing an EZYGAS card to a consumer. verify goes from MainMenu to SmartCardVerify and
 * sends a consumer number; submit then fills the card number and mobile on SmartCardSubmit and
 * sends them. Neither helper waits for the back office's answer: each test waits for the next
 * screen or dialog itself. The results are checked straight in the back office's consumers and sms
 * tables. The offline test shows an issue queued in IssueSmartcardDatabaseHelper while the network
 * is down and uploaded later from UploadServer.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbelor.ezygas.data.IssueSmartcardDatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.BackOffice;

/** J19: issuing an EZYGAS card: the consumer checked, the card linked and the welcome SMS sent. */
public class SmartCardIssueTest extends Screens {

    /** MainMenu "issue smart card", the consumer number typed and sent to scverify.aspx. */
    private static SmartCardVerify verify(String consumer) {
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.issue_smartcard).performClick();
        // The started activity is read without waiting, so this relies on MainMenu starting
        // SmartCardVerify during the click itself.
        SmartCardVerify verify = open(SmartCardVerify.class, shadowOf(menu).getNextStartedActivity());
        type(verify, R.id.consumerno_et, consumer);
        verify.findViewById(R.id.submit).performClick();
        return verify;
    }

    private static SmartCardSubmit submit(SmartCardVerify verify, String card, String mobile) throws Exception {
        // waitForNext covers the back office's answer to the consumer check, since verify returns
        // right after the click.
        SmartCardSubmit submit = open(SmartCardSubmit.class, waitForNext(verify, SmartCardSubmit.class));
        type(submit, R.id.smartcardnoManual_et, card);
        type(submit, R.id.mno_et, mobile);
        submit.findViewById(R.id.submit).performClick();
        return submit;
    }

    @Test
    public void cardIsLinkedToTheConsumerAndTheWelcomeSmsSent() throws Exception {
        registered("D1001", "DB11");
        SmartCardVerify verify = verify("10000011");
        SmartCardSubmit submit = open(SmartCardSubmit.class, waitForNext(verify, SmartCardSubmit.class));
        assertEquals("Consumer Name : Kavita Pawar", ((TextView) submit.findViewById(R.id.smartCardSubmitTitle)).getText().toString());
        // The card is typed with spaces, but the dialog and the consumers table show it without
        // them, so the spaces are dropped before it is sent.
        type(submit, R.id.smartcardnoManual_et, "6070 0000 0000 0011");
        type(submit, R.id.mno_et, "9844440000");
        type(submit, R.id.email_et, "kavita@mail.example");
        submit.findViewById(R.id.submit).performClick();
        assertTrue(waitForDialog().startsWith("EZYGAS card 6070000000000011 issued to Kavita Pawar"));
        // Confirming the dialog is what sends the screen on to MainMenu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNext(submit, MainMenu.class);
        JsonObject consumer = BackOffice.find("consumers", "card", "6070000000000011");
        assertEquals("10000011", consumer.get("number").getAsString());
        assertEquals("9844440000", consumer.get("mobile").getAsString());
        JsonArray sms = BackOffice.table("sms");
        // The welcome message is taken to be the sms table's last row, addressed to the mobile
        // typed above.
        assertEquals("9844440000", sms.get(sms.size() - 1).getAsJsonObject().get("mobile").getAsString());
    }

    @Test
    public void consumerWithACardIsShownItMasked() throws Exception {
        registered("D1001", "DB11");
        SmartCardVerify verify = verify("10000001");
        // A consumer who already holds a card gets a dialog with part of the card number masked,
        // and no SmartCardSubmit is started.
        assertEquals("EZYGAS card already issued: 60700000********\nModule : Smart card verify", waitForDialog());
        assertEquals(null, shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void cardOfAnotherConsumerIsRefused() throws Exception {
        registered("D1001", "DB11");
        submit(verify("10000012"), "6070000000000001", "9855555555");
        assertTrue(waitForDialog().startsWith("EZYGAS card already in use"));
        // The refused card leaves the consumer's card field as an empty string.
        assertEquals("", BackOffice.find("consumers", "number", "10000012").get("card").getAsString());
    }

    @Test
    public void mobileWithLeadingZeroIsAccepted() throws Exception {
        registered("D1001", "DB11");
        // The mobile has eleven digits with a leading zero and is still accepted.
        submit(verify("10000014"), "6070000000000014", "09877777777");
        assertTrue(waitForDialog().startsWith("EZYGAS card 6070000000000014 issued to Arjun Bhosale"));
    }

    @Test
    public void offlineIssueIsQueuedAndUploadedLater() throws Exception {
        registered("D1001", "DB11");
        SmartCardVerify verify = verify("10000017");
        // peek waits for SmartCardSubmit without taking it off the queue, so submit's waitForNext
        // can still take it; the network drops only after the online check has answered.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        network(false);
        submit(verify, "6070000000000017", "9812121212");
        // Offline, the issue goes into the local queue as one row and the back office is left
        // untouched.
        assertEquals(1, new IssueSmartcardDatabaseHelper(context()).getSize());
        assertEquals("", BackOffice.find("consumers", "number", "10000017").get("card").getAsString());

        network(true);
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.submit_uploadserver).performClick();
        UploadServer upload = open(UploadServer.class, shadowOf(menu).getNextStartedActivity());
        Button queue = upload.findViewById(R.id.submit_smartcardissue);
        // The button's label carries the count of queued issues, here 1.
        assertEquals("Upload Issue SmartCard (1)", queue.getText().toString());
        queue.performClick();
        // The queue empties only after the upload succeeds, and the card is then linked in the
        // back office.
        waitFor(() -> new IssueSmartcardDatabaseHelper(context()).getSize() == 0);
        assertEquals("6070000000000017", BackOffice.find("consumers", "number", "10000017").get("card").getAsString());
    }
}

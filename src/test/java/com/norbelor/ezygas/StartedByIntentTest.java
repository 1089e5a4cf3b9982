/*
 * Starts GetVersion and SelectPayment straight from their intents and checks where each one goes.
 * GetVersion sends a PDC distributor's consumer to Questions with version 3 and stays put
 * otherwise. SelectPayment reads the consumer and PIN from the session and, depending on the back
 * office's answer, hands the cash memo to Payment, offers the card holder's EZYGAS card, or shows
 * a wrong-PIN dialog.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J25: GetVersion and SelectPayment, which no screen starts, doing their jobs when their intent starts them. */
public class StartedByIntentTest extends Screens {

    /** SelectPayment verifies the consumer and PIN that CardReaderConsumerPin leaves in the session. */
    private static SelectPayment selectPayment(String consumer, String pin) {
        // The consumer and PIN are put in the session, not the intent, because SelectPayment reads
        // them from there.
        SessionManager session = registered("D1001", "DB11");
        session.setConsumerNumber(consumer);
        session.setPinNo(pin);
        return open(SelectPayment.class);
    }

    @Test
    public void getVersionOpensTheQuestionsForAPdcDistributor() throws Exception {
        registered("D1001", "DB11");
        // The consumer number arrives as the consumerNo extra and is passed on unchanged to
        // Questions.
        GetVersion version = open(GetVersion.class, new Intent(context(), GetVersion.class).putExtra("consumerNo", "10000013"));
        Intent questions = waitForNext(version, Questions.class);
        assertEquals("3", questions.getStringExtra("VERSION"));
        assertEquals("10000013", questions.getStringExtra("consumerNo"));
    }

    @Test
    public void getVersionStaysWhereThereIsNoPdc() throws Exception {
        registered("D2002", "DB22");
        GetVersion version = open(GetVersion.class);
        // For distributor D2002 the wait ends when the request's dialog is no longer showing, and
        // by then no screen has been started.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(version).getNextStartedActivity());
    }

    @Test
    public void selectPaymentHandsTheVerifiedCashMemoToPayment() throws Exception {
        Intent payment = waitForNext(selectPayment("10000012", "1357"), Payment.class);
        assertEquals("850.00", payment.getStringExtra("actualProdPrice"));
        assertEquals("10000012", payment.getStringExtra("consumerNo"));
        assertEquals("CM0012", payment.getStringExtra("cashMemoOrinvoiceNo"));
        assertEquals("OR0012", payment.getStringExtra("transationRef"));
        // consflag M marks this manual PIN path, against A for the card path in
        // SmartCardDeliveryTest.
        assertEquals("M", payment.getStringExtra("consflag"));
    }

    @Test
    public void selectPaymentOffersTheCardToACardHolder() throws Exception {
        SelectPayment select = selectPayment("10000018", "8080");
        // waitForDialog skips the progress spinner; the card message is then looked for among all
        // shown dialogs, not only the latest.
        waitForDialog();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
                && "Your EZYGAS Card No is 6070000000000018".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))));
        // Accepting the offer starts the smart-card screen instead of Payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNext(select, CardReaderSmartCardActivity.class);
    }

    @Test
    public void selectPaymentShowsAWrongPin() throws Exception {
        SelectPayment select = selectPayment("10000012", "0000");
        // A wrong PIN ends in a dialog and starts no screen.
        assertEquals("Invalid PIN No", waitForDialog());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}

/*
 * These tests drive the Rennetix reader and payment screens, plus the SDK's MosCallback as a host
 * would use it. QPOSService.insertCard decides whether a card is present, and @After clears it so
 * no card carries over between tests. pairReader bonds one device by name, and openReader stores
 * Rennetix as the MPOS setting. openReader then goes from the card screen to the reader through
 * ReadersTest.started, keeping the card screen so the result can be handed back. Host records the
 * SDK's prompts in order, plus its final result.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dspread.xpos.QPOSService;
import com.norbelor.ezygas.Rennetix.RennetixMainActivity;
import com.rennetix.lib.MosCallback;
import com.rennetix.lib.ResultData;
import com.rennetix.lib.TransactionResult;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** J12 card read, the card payment and J29 the SDK's calls for a host, through the Rennetix SDK. */
public class RennetixTest extends Screens {

    static final String CARD = "6070000000000001";

    @After
    public void removeCard() {
        // null removes the card, so the next test starts with an empty reader.
        QPOSService.insertCard(null);
    }

    static void pairReader(String name) {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName(name);
        // This replaces the whole bonded set with this single device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
    }

    /**
     * Set by openReader and used by the tests to receive the reader's result.
     */
    private CardReaderSmartCardActivity cardScreen;

    /** The card screen with the Rennetix reader set, swipe mode chosen: the reader screen for request 601, its button pressed. */
    private Rennetix_card_Reader openReader() {
        registered("D1001", "DB11").storeSettingsData("Select MPOS", context().getString(R.string.Rennetix), true);
        cardScreen = open(CardReaderSmartCardActivity.class);
        ((RadioGroup) cardScreen.findViewById(R.id.cardModeRadioGroup)).getChildAt(1).performClick();
        Rennetix_card_Reader reader = ReadersTest.started(cardScreen, Rennetix_card_Reader.class, 601);
        reader.findViewById(R.id.button_card).performClick();
        return reader;
    }

    @Test
    public void cardReadGivesTheCardNumberToTheCardScreen() throws Exception {
        pairReader("QPOS-1234");
        Rennetix_card_Reader reader = openReader();
        waitFor(() -> "Insert/swipe card".equals(text(reader, R.id.textView_card)));
        // The reader screen copies the merchant ID from registration, M1001, into the
        // "Mprojectdetails" preferences.
        assertEquals("M1001", reader.getSharedPreferences("Mprojectdetails", 0).getString("MSPM_ID", null));
        QPOSService.insertCard(CARD);
        // Once the card is read the screen finishes by itself, with result code 601, the same as
        // its request code.
        waitFor(reader::isFinishing);
        assertEquals(601, shadowOf(reader).getResultCode());
        ReadersTest.answer(cardScreen, reader);
        assertEquals(CARD, text(cardScreen, R.id.smartcardnoMagnetic_et));
    }

    @Test
    public void cardReadWithoutAPairedReaderShowsTheSdksFailure() throws Exception {
        // With nothing bonded, the SDK reports reason MD38 and the screen stays open with the
        // failure shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        Rennetix_card_Reader reader = openReader();
        waitFor(() -> text(reader, R.id.textView_card).startsWith("Result: false"));
        assertTrue(text(reader, R.id.textView_card).contains("Reason code: MD38\nReason: Card reader not found."));
        assertFalse(reader.isFinishing());
    }

    @Test
    public void cardPaymentEndsInTheSdksFailureWithoutResultScreen() throws Exception {
        registered("D1001", "DB11").storeSettingsData("Select MPOS", context().getString(R.string.Rennetix), true);
        Intent delivered = new Intent(context(), DigitalPayment.class).putExtra("actualProdPrice", "850.00")
                .putExtra("Consumer_number", "10000001").putExtra("consflag", "M").putExtra("cashMemoNo", "CM5001")
                .putExtra("ucid", "UC10000001");
        DigitalPayment payment = open(DigitalPayment.class, delivered);
        payment.findViewById(R.id.card).performClick();
        // The second item in the card dialog leads to RennetixMainActivity with the order amount.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent next = waitForNext(payment, RennetixMainActivity.class);
        RennetixMainActivity pay = open(RennetixMainActivity.class, next);
        assertEquals("850.00", text(pay, R.id.textUserId));
        pay.findViewById(R.id.button1).performClick();
        waitFor(() -> text(pay, R.id.textView1).startsWith("Result: false"));
        // A failed payment starts no result screen from the application.
        assertNull(shadowOf(pay.getApplication()).getNextStartedActivity());
    }

    @Test
    public void paymentNeedsAnAmountAboveZeroAndForCashbackAnOrderId() {
        registered("D1001", "DB11");
        RennetixMainActivity pay = open(RennetixMainActivity.class);
        EditText amount = pay.findViewById(R.id.textUserId);
        EditText order = pay.findViewById(R.id.textOrderId);
        // Each row gives a spinner position, an amount, an order ID and the expected toast. With
        // position 1 an empty order field gives "Enter amount" even with amount 850, and with
        // position 2 an order field of "0" gives "Amount should be greater than 0".
        Object[][] cases = {{0, "", "", "Enter amount"}, {0, "0", "", "Amount should be greater than 0"},
                {1, "850", "", "Enter amount"}, {2, "850", "0", "Amount should be greater than 0"}};
        for (Object[] c : cases) {
            ((Spinner) pay.findViewById(R.id.spinner1)).setSelection((Integer) c[0]);
            // The spinner's selection callback is posted, so the looper is idled before the fields
            // are filled in for that mode.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            amount.setText((String) c[1]);
            order.setText((String) c[2]);
            pay.findViewById(R.id.button1).performClick();
            assertEquals(c[3], toast());
        }
        // No case gets as far as a request, so the result text stays empty.
        assertEquals("", text(pay, R.id.textView1));
    }

    @Test
    public void aLoneDecimalPointIsNoAmount() {
        registered("D1001", "DB11");
        RennetixMainActivity pay = open(RennetixMainActivity.class);
        ((EditText) pay.findViewById(R.id.textUserId)).setText(".");
        pay.findViewById(R.id.button1).performClick();
        assertEquals("Amount should be greater than 0", toast());
    }

    /** J29: a host's calls (initialise, getCardNumber, processTransaction) reach the Controller and the reader. */
    static class Host implements TransactionResult {
        /**
         * Prompts are kept in arrival order, so tests can compare the whole sequence.
         */
        final List<String> commands = new ArrayList<>();
        ResultData result;

        @Override
        public void onCommand(String command) {
            commands.add(command);
        }

        @Override
        public void onResult(ResultData resultData) {
            result = resultData;
        }
    }

    static Host hostWaitingForACard() throws Exception {
        pairReader("MPOS-77");
        Host host = new Host();
        MosCallback sdk = new MosCallback(context());
        sdk.initialise("DB11D1001@host.example", "AG1001", host);
        // The card-number request and the transaction are queued before the reader connects; the
        // wait below ends when the SDK asks for a card.
        sdk.getCardNumber(true);
        sdk.processTransaction("123", 0, 675466, "879209");
        waitFor(() -> host.commands.contains("Insert/swipe card"));
        return host;
    }

    @Test
    public void hostReadsACardThroughTheSdk() throws Exception {
        Host host = hostWaitingForACard();
        // The host first hears the connecting and connected prompts, and only then the request to
        // insert or swipe a card.
        assertEquals(Arrays.asList("Connecting to card reader...", "Card reader connected.", "Insert/swipe card"), host.commands);
        QPOSService.insertCard(CARD);
        waitFor(() -> host.result != null);
        assertTrue(host.result.getResult());
        // The transaction data is a JSON string carrying the card number and the transaction type.
        JSONObject data = new JSONObject(host.result.getTransactionData());
        assertEquals(CARD, data.getString("cardNo"));
        assertEquals("CARD_DETAILS", data.getString("transType"));
    }

    @Test
    public void posResetStopsAWaitingRead() throws Exception {
        Host host = hostWaitingForACard();
        // The reset comes from a second MosCallback, and the test expects it to stop the read that
        // the first one started, so a card inserted afterwards gives no result.
        new MosCallback(context()).posReset();
        QPOSService.insertCard(CARD);
        idleFor(2);
        assertNull(host.result);
    }
}

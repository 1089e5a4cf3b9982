/*
 * These tests drive the PDC check screens under Robolectric and check what each check leaves in
 * the back office tables. A check reaches Pdc_Questions in one of two ways. From the PDC menu, the
 * user enters a consumer number or types a card number. In a delivery, the path runs through the
 * consumer PIN screen. The helpers answer the questions and press the dialog buttons, and
 * lastCheck reads the newest "pdcChecks" row for the assertions. For weighing, the delivery test
 * sets up a shadow Bluetooth adapter with one bonded scale and writes a weight line into its
 * socket, which WeightLPG reads and passes on to Payment. Clicks that post work are followed by
 * idling the main looper, so the next step sees their effects.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbelor.ezygas.PDC.CardReaderMainMenu_PDC;
import com.norbelor.ezygas.PDC.Pdc_ConsumerPin;
import com.norbelor.ezygas.PDC.Pdc_Questions;
import com.norbelor.ezygas.PDC.Pdc_SmartCardActivity;
import com.norbelor.ezygas.PDC.WeightLPG;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;

import backoffice.BackOffice;

/** J24: the PDC check from the main menu, by consumer number or EZYGAS card, and its questions; the weighing in a delivery. */
public class PdcTest extends Screens {

    /** The PDC menu of a device that SplashScreen has checked: PDC settings (D3003: weighing on) and questions stored. */
    private static CardReaderMainMenu_PDC pdcMenu(String distributor, String deliveryBoy) throws Exception {
        // Gives the main menu for these codes; the PDC button on it opens the menu this helper
        // returns.
        MainMenu menu = started(distributor, deliveryBoy);
        menu.findViewById(R.id.PDC).performClick();
        // The intent the main menu started is built into the PDC menu, so the menu runs with the
        // extras the app gave it.
        return open(CardReaderMainMenu_PDC.class, waitForNext(menu, CardReaderMainMenu_PDC.class));
    }

    /** Answers the questions yes, but question no. "no" (from 1; 0: none) no, and submits. */
    private static void answer(Pdc_Questions questions, int no) {
        RecyclerView list = questions.findViewById(R.id.card_recycler_view_questions);
        // Every row is answered in adapter order, so the stored answers string follows question
        // order.
        for (int q = 0; q < list.getAdapter().getItemCount(); q++) {
            // RecyclerView only binds holders for rows that are laid out, so the row is scrolled
            // into view and the looper idled before findViewHolderForAdapterPosition, which would
            // otherwise return null for rows off screen.
            list.scrollToPosition(q);
            shadowOf(Looper.getMainLooper()).idle();
            // Positions count from 0 and no counts from 1, hence q + 1. For example, no = 3
            // answers position 2 "no", giving "Y,Y,N,Y,…". With no = 0 nothing matches, so every
            // row gets yes.
            list.findViewHolderForAdapterPosition(q).itemView.findViewById(q + 1 == no ? R.id.no : R.id.yes).performClick();
        }
        questions.findViewById(R.id.pdcbtn_submit).performClick();
    }

    /** Waits for the dialog with this title and presses one of its buttons. */
    private static void press(String title, int button) throws Exception {
        // Idling after the click lets the work the button posts run before the caller looks for
        // the next screen.
        waitForTitle(title).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject lastCheck() {
        JsonArray checks = BackOffice.table("pdcChecks");
        // The newest check is the last element; on an empty table get(-1) throws an index error
        // instead of returning null.
        return checks.get(checks.size() - 1).getAsJsonObject();
    }

    @Test
    public void consumerNumberCheckWithoutWeighingIsStoredAndEndsOnThePdcMenu() throws Exception {
        CardReaderMainMenu_PDC menu = pdcMenu("D1001", "DB11");
        menu.findViewById(R.id.consumer_pin_pdc).performClick();
        Pdc_ConsumerPin pin = open(Pdc_ConsumerPin.class, waitForNext(menu, Pdc_ConsumerPin.class));
        ((EditText) pin.findViewById(R.id.pdc_consumer_no)).setText("10000003");
        pin.findViewById(R.id.pdc_submit).performClick();
        Pdc_Questions questions = open(Pdc_Questions.class, waitForNext(pin, Pdc_Questions.class));
        answer(questions, 0);
        press(questions.getString(R.string.Success), AlertDialog.BUTTON_POSITIVE);

        Intent back = waitForNext(questions, CardReaderMainMenu_PDC.class);
        // Masking with the flag checks only that CLEAR_TOP is set, whatever other flags the intent
        // carries. With that flag, Android returns to the PDC menu already on the stack instead of
        // adding a second one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("10000003", lastCheck().get("ConsNo").getAsString());
        // Ten answers joined by commas, all Y because answer was called with 0.
        assertEquals("Y,Y,Y,Y,Y,Y,Y,Y,Y,Y", lastCheck().get("answers").getAsString());
        // Storing the check also marks the consumer's pdc field as Y.
        assertEquals("Y", BackOffice.find("consumers", "number", "10000003").get("pdc").getAsString());
    }

    @Test
    public void typedCardCheckWithTheWeighingSetIsStoredAndEndsOnThePdcMenu() throws Exception {
        CardReaderMainMenu_PDC menu = pdcMenu("D3003", "DB33");
        menu.findViewById(R.id.smart_cardBtn_pdc).performClick();
        Pdc_SmartCardActivity card = open(Pdc_SmartCardActivity.class, waitForNext(menu, Pdc_SmartCardActivity.class));
        ((EditText) card.findViewById(R.id.psmartcardnoManual_et)).setText("6070 0000 0003 0002");
        card.findViewById(R.id.psubmit).performClick();
        Pdc_Questions questions = open(Pdc_Questions.class, waitForNext(card, Pdc_Questions.class));
        // Question three is answered no, which shows up as the third entry, N, in the stored
        // answers.
        answer(questions, 3);
        press(questions.getString(R.string.Success), AlertDialog.BUTTON_POSITIVE);

        waitForNext(questions, CardReaderMainMenu_PDC.class);
        assertEquals("6070000000030002", lastCheck().get("ScNo").getAsString());
        assertEquals("Y,Y,N,Y,Y,Y,Y,Y,Y,Y", lastCheck().get("answers").getAsString());
    }

    /** Within a delivery the check keeps the order: the scale's weight goes to Payment with it. */
    @Test(timeout = 60000)
    public void deliveryCheckWeighsAndGoesToPaymentWithTheOrder() throws Exception {
        // Bluetooth is on and exactly one bonded device named "WSI" stands in as the scale.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:12:6F:00:00:01");
        shadowOf(scale).setName("WSI");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
        // The test keeps this socket so it can hold its connect and feed its input stream further
        // down.
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        // Here the check comes from the delivery path, consumer number and PIN, instead of the PDC
        // menu.
        CardReaderConsumerPin pin = pinScreen(started("D3003", "DB33"));
        submitPin(pin, "30000001", "2580");
        Pdc_Questions questions = open(Pdc_Questions.class, waitForNext(pin, Pdc_Questions.class));
        answer(questions, 0);
        press(questions.getString(R.string.Success), AlertDialog.BUTTON_POSITIVE);
        // After the success dialog, a second dialog titled with the weight string leads to the
        // weighing screen.
        press(questions.getString(R.string.weight), AlertDialog.BUTTON_POSITIVE);

        // The connect is blocked while WeightLPG is set up and unblocked only once the activity
        // exists, so the screen is fully created before its connection completes.
        shadowOf(socket).blockConnect();
        ActivityController<WeightLPG> controller = Robolectric.buildActivity(WeightLPG.class,
                waitForNext(questions, WeightLPG.class)).setup();
        WeightLPG weight = controller.get();
        shadowOf(socket).unblockConnect();
        // The scale's reading is sent as one newline-terminated line, "14.2\n", and the field is
        // expected to show 14.2.
        shadowOf(socket).getInputStreamFeeder().write("14.2\n".getBytes());
        // The field is polled instead of checked once, because the read lands some time after the
        // bytes are written.
        waitFor(() -> ((EditText) weight.findViewById(R.id.elpgweight)).getText().toString().equals("14.2"));
        weight.findViewById(R.id.lpgweight).performClick();
        Intent payment = waitForNext(weight, Payment.class);
        // Destroying the activity is expected to close the scale socket, which the next assertion
        // checks.
        controller.destroy();
        assertFalse(socket.isConnected());
        // The weight, ucid and cash memo number all travel to Payment as extras of the same
        // intent.
        assertEquals("14.2", payment.getStringExtra("lpgweight"));
        assertEquals("UC30000001", payment.getStringExtra("ucid"));
        assertEquals("CM9001", payment.getStringExtra("cashMemoOrinvoiceNo"));
        assertEquals("30000001", lastCheck().get("ConsNo").getAsString());
    }

    /** Without Bluetooth, or without a paired scale, the weight is typed by hand. */
    @Test
    public void weighingWithoutAScaleTakesATypedWeight() throws Exception {
        Intent order = new Intent(context(), WeightLPG.class).putExtra("payment_type", "F").putExtra("ucid", "UC30000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WeightLPG noScale = open(WeightLPG.class, order);
        // With Bluetooth on but no bonded scale, the label stays empty.
        assertEquals("", text(noScale, R.id.label));
        // This static switch affects every screen opened after it, so the second WeightLPG sees no
        // Bluetooth at all and accepts a typed weight.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        WeightLPG noBluetooth = open(WeightLPG.class, order);
        type(noBluetooth, R.id.elpgweight, "14.0");
        noBluetooth.findViewById(R.id.lpgweight).performClick();
        assertEquals("14.0", waitForNext(noBluetooth, Payment.class).getStringExtra("lpgweight"));
    }

    @Test
    public void deliveryCheckStillComesAfterATryMadeOffline() throws Exception {
        // Setting pdc to N marks the consumer as still needing a check, so a PIN submit in a
        // delivery should lead to the questions.
        BackOffice.find("consumers", "number", "30000001").addProperty("pdc", "N");
        CardReaderConsumerPin pin = pinScreen(started("D3003", "DB33"));
        // The first submit goes out offline. The second, with the network back, must still reach
        // Pdc_Questions, so the failed attempt must leave nothing that skips the check.
        network(false);
        submitPin(pin, "30000001", "2580");
        network(true);
        submitPin(pin, "30000001", "2580");
        waitForNext(pin, Pdc_Questions.class);
    }

    @Test
    public void blankOrUnknownNumbersGoNoFurther() throws Exception {
        // Only registration is done here, and both screens are opened without extras.
        registered("D3003", "DB33");
        Pdc_ConsumerPin pin = open(Pdc_ConsumerPin.class);
        pin.findViewById(R.id.pdc_submit).performClick();
        // An empty number is rejected with a toast before any lookup.
        assertEquals(pin.getString(R.string.PleaseenterConsumerNo), toast());
        ((EditText) pin.findViewById(R.id.pdc_consumer_no)).setText("99999999");
        pin.findViewById(R.id.pdc_submit).performClick();
        // An unknown number is answered with a dialog once the lookup returns, so the test waits
        // for it.
        waitFor(() -> pin.getString(R.string.NoSuchConsumer).equals(dialog()));
        Pdc_SmartCardActivity card = open(Pdc_SmartCardActivity.class);
        card.findViewById(R.id.psubmit).performClick();
        assertEquals(card.getString(R.string.PleaseEnterEZYGASCardNumber), toast());
        // After a second of idling, neither screen may have started another activity.
        idleFor(1);
        assertNull(shadowOf(card).getNextStartedActivity());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }

    @Test
    public void answersGivenAfterTheLocationPromptAreSent() throws Exception {
        // Called only for its setup of settings and stored questions; the returned menu is not
        // used.
        pdcMenu("D3003", "DB33");
        Intent intent = new Intent(context(), Pdc_Questions.class).putExtra("ucid", "UC30000002")
                .putExtra("Consumer_Number", "30000002").putExtra("consflag", "M")
                .putExtra("cashMemoOrinvoiceNo", "").putExtra("payment_type", "");
        Pdc_Questions questions = open(Pdc_Questions.class, intent);
        LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network location off, submitting brings up the location prompt instead
        // of sending.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        questions.findViewById(R.id.pdcbtn_submit).performClick();
        // GPS is switched on before the questions are answered, so the answers given after the
        // prompt must still be sent and stored.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        answer(questions, 0);
        press(questions.getString(R.string.Success), AlertDialog.BUTTON_POSITIVE);
        assertEquals("30000002", lastCheck().get("ConsNo").getAsString());
    }

    @Test
    public void unansweredQuestionBlocksAndARefusedCheckStaysOnTheQuestions() throws Exception {
        pdcMenu("D3003", "DB33");
        Intent intent = new Intent(context(), Pdc_Questions.class).putExtra("ucid", "UC30000002")
                .putExtra("Consumer_Number", "30000001").putExtra("consflag", "M")
                .putExtra("cashMemoOrinvoiceNo", "").putExtra("payment_type", "");
        Pdc_Questions questions = open(Pdc_Questions.class, intent);
        // Submitting with no answers selected gives the "All" toast and stores nothing.
        questions.findViewById(R.id.pdcbtn_submit).performClick();
        assertEquals(questions.getString(R.string.All), toast());
        // The row count is taken before a full answer, so the check below can show that nothing
        // was added.
        int stored = BackOffice.table("pdcChecks").size();
        answer(questions, 0);
        // The extras pair ucid UC30000002 with consumer 30000001. The screen answers "Invalid
        // UID", adds no row and starts no screen.
        waitForToast("Invalid UID");
        assertEquals(stored, BackOffice.table("pdcChecks").size());
        assertNull(shadowOf(questions).getNextStartedActivity());
    }
}

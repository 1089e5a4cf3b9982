/*
 * Tests the MP506SE reader path. The card screen, set to swipe mode, starts MainActivity for
 * request 401. That screen connects over Bluetooth through its "Bluetooth mode" dialog, reads a
 * swiped card or takes a typed number, and finishes with result 402 and the number in the "NUMBER"
 * extra. The helpers open the reader screen, drive the dialog, read the status line, and hand the
 * result back to the card screen, whose swipe field must then hold the number or stay empty.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mpos.sdk.lib.BTLib;
import mpos.sdk.lib.bluetooth.device;

/** J27 (MP506SE): the card screen reads the card number through the Bluetooth reader screen (MainActivity). */
public class Mp506seReaderTest extends Screens {

    /**
     * The same number is used for the swiped track and the typed entry, so both paths can be
     * checked against one value.
     */
    static final String CARD = "6070000000000001";

    /**
     * Kept from openReader so that returnToCardScreen can give the reader's result to the same
     * card screen.
     */
    private CardReaderSmartCardActivity cardScreen;

    /** The card screen with reader MP506SE, swipe mode chosen: it opens the reader screen for request 401. */
    private MainActivity openReader() {
        registered("D1001", "DB11").storeSettingsData("", "MP506SE", true);
        // The settings select the MP506SE reader. Clicking child 1 of the mode group chooses
        // swipe, which must start MainActivity with request code 401.
        cardScreen = open(CardReaderSmartCardActivity.class);
        ((RadioGroup) cardScreen.findViewById(R.id.cardModeRadioGroup)).getChildAt(1).performClick();
        return ReadersTest.started(cardScreen, MainActivity.class, 401);
    }

    /** "Bluetooth mode", then a pick in its list ("Connect" or "Disconnect"). */
    private static void bluetoothMenu(MainActivity reader, String name, String address, int item) {
        reader.findViewById(R.id.btn_bluetooth_mode).performClick();
        // The name and address are typed into the dialog before the list item is clicked, because
        // the click uses them. Item 0 is Connect.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) menu.findViewById(R.id.et_bt_name)).setText(name);
        ((EditText) menu.findViewById(R.id.et_bt_address)).setText(address);
        ((ListView) menu.findViewById(R.id.lv)).performItemClick(null, item, item);
        // A short idle lets the connect work posted by the click run before the status is checked.
        idleFor(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(MainActivity reader) {
        return ((TextView) reader.findViewById(R.id.tv_msg)).getText().toString();
    }

    /** Hands the reader screen's result to the card screen and returns its swipe field. */
    private String returnToCardScreen(MainActivity reader) {
        assertTrue(reader.isFinishing());
        ReadersTest.answer(cardScreen, reader);
        return ((EditText) cardScreen.findViewById(R.id.smartcardnoMagnetic_et)).getText().toString();
    }

    @Test
    public void swipedCardNumberReturnsToTheCardScreen() throws Exception {
        MainActivity reader = openReader();
        bluetoothMenu(reader, "", "", 0);
        // With an empty name and address, the dialog lists the readers it found. Each entry is the
        // reader's name and address joined by a space.
        ListView found = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv2);
        assertEquals(BTLib.READER_NAME + " " + BTLib.READER_ADDRESS, found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);
        idleFor(1);
        assertEquals("Bluetooth Mode  -  Connected", status(reader));
        assertTrue(device.mIsConnect);

        reader.findViewById(R.id.btn_get_mag_card).performClick();
        // A swipe delivers the track string containing CARD. The screen must answer 402 with CARD
        // in "NUMBER" and drop the connection.
        BTLib.swipeCard("B" + CARD + "^DESHMUKH/ANITA^2912", CARD, "");
        idle();
        assertEquals(402, shadowOf(reader).getResultCode());
        assertEquals(CARD, shadowOf(reader).getResultIntent().getStringExtra("NUMBER"));
        assertFalse(device.mIsConnect);
        assertEquals(CARD, returnToCardScreen(reader));
    }

    /** The whole number entered at once (as a paste gives it): the field answers on its first change. */
    @Test
    public void enteredCardNumberReturnsWithoutAReader() throws Exception {
        // Setting the whole number in one call is a single text change. That change alone makes
        // the screen finish with 402, without any reader.
        MainActivity reader = openReader();
        ((EditText) reader.findViewById(R.id.et_smartcartnum)).setText(CARD);
        assertEquals(402, shadowOf(reader).getResultCode());
        assertEquals(CARD, returnToCardScreen(reader));
    }

    @Test
    public void failedConnectUnansweredReadAndCancelLeaveNoNumber() throws Exception {
        MainActivity reader = openReader();
        // An address with no reader behind it makes the connect fail. The status says "Connect
        // failed", and the dialog is closed.
        bluetoothMenu(reader, "", "AA:BB:CC:DD:EE:FF", 0);
        assertEquals("Bluetooth Mode  -  Connect failed", status(reader));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(device.mIsConnect);

        reader.findViewById(R.id.btn_get_mag_card).performClick();
        // A read with no connection logs ">> -1 ; MagCard" in the second row of the scroll log
        // once it times out, and it fills in no number.
        idleFor(15);
        TextView log = (TextView) ((LinearLayout) reader.findViewById(R.id.llyt_scroll_demo)).getChildAt(1);
        assertEquals(">> -1 ; MagCard", log.getText().toString());
        for (int read = 0; read < 2; read++) {
            reader.findViewById(R.id.btn_get_mag_card).performClick();
            idleFor(15);
        }
        // After two more unanswered reads the log is longer, yet the read button still has a
        // height, so it stays on screen.
        assertTrue(reader.findViewById(R.id.btn_get_mag_card).getHeight() > 0); // the longer log leaves it on screen
        assertEquals("", ((EditText) reader.findViewById(R.id.et_smartcartnum)).getText().toString());

        // Giving only the reader's name is enough to connect.
        bluetoothMenu(reader, BTLib.READER_NAME, "", 0);
        assertEquals("Bluetooth Mode  -  Connected", status(reader));
        reader.findViewById(R.id.btn_bluetooth_mode).performClick();
        // The negative button of the Bluetooth dialog disconnects. The screen then returns to the
        // card screen with an empty number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(device.mIsConnect);
        assertEquals("", returnToCardScreen(reader));
    }
}

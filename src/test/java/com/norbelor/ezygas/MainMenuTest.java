/*
 * Tests the main menu: each button must start its own screen, the header must show the app
 * version, and choosing a language from the spinner must store it and restart the menu in that
 * language.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.norbelor.ezygas.PDC.CardReaderMainMenu_PDC;

import org.junit.Test;

/** J4: the main menu's buttons, version label and language choice. */
public class MainMenuTest extends Screens {

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        registered("D1001", "DB11");
        MainMenu menu = open(MainMenu.class);
        // The header label is the literal "Ver " followed by the build's version name.
        assertEquals("Ver " + BuildConfig.VERSION_NAME, ((TextView) menu.findViewById(R.id.tv1)).getText().toString());
        // Each row pairs a button id with the activity class that a click on it must start. The
        // loop reads them back by casting, so index 0 must be an Integer id and index 1 a Class.
        Object[][] buttons = {{R.id.gasbooking, GasBookingMenu.class}, {R.id.delivery, CardReaderMainMenu.class},
                {R.id.non_delivery, NonDelivery.class}, {R.id.tranx_details, TransactionDetailsPreview.class},
                {R.id.issue_smartcard, SmartCardVerify.class}, {R.id.sync_cashmemo, SyncCashMemo.class},
                {R.id.dbcrequest, Dbcrequest.class}, {R.id.commission, Commission.class},
                {R.id.submit_uploadserver, UploadServer.class}, {R.id.PDC, CardReaderMainMenu_PDC.class}};
        for (Object[] button : buttons) {
            menu.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity removes the intent it returns. Each click's intent is
            // therefore checked alone, in the same order as the table.
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void choosingMarathiStoresItAndRelaunches() throws Exception {
        MainMenu menu = open(MainMenu.class);
        Spinner languages = menu.findViewById(R.id.spinner);
        // Position 2 of the spinner must be the Marathi entry, so setSelection(2) picks Marathi.
        assertEquals("मराठी", languages.getItemAtPosition(2));
        languages.setSelection(2);
        // Running the main looper until it is idle lets the spinner's selection callback run
        // before the stored preference is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("mr", menu.getSharedPreferences("languagedetails", 0).getString("languagekey", null));
        // Relaunching here means the menu starts a fresh MainMenu and also finishes itself, as the
        // next assert checks.
        assertEquals(MainMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void hindiRelaunchesTheMenuInHindiAndItsCardModesStillLeadToTheReader() throws Exception {
        registered("D1001", "DB11");
        MainMenu menu = open(MainMenu.class);
        ((Spinner) menu.findViewById(R.id.spinner)).setSelection(3);
        // The menu started next is built from its own intent so that it reads the Hindi choice
        // just stored. Position 3 is the Hindi entry.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainMenu hindi = open(MainMenu.class, waitForNext(menu, MainMenu.class));
        assertEquals("डिलीवरी", text(hindi, R.id.delivery));
        hindi.findViewById(R.id.delivery).performClick();
        CardReaderMainMenu delivery = open(CardReaderMainMenu.class, waitForNext(hindi, CardReaderMainMenu.class));
        delivery.findViewById(R.id.smart_cardBtn).performClick();
        CardReaderSmartCardActivity card = open(CardReaderSmartCardActivity.class, waitForNext(delivery, CardReaderSmartCardActivity.class));
        // The swipe radio button is found by its Hindi label. The reader screen must then be
        // started for request code 201, which shows the card flow still works after the language
        // change.
        ReadersTest.choose(card, R.id.cardModeRadioGroup, "कार्ड स्वाइप");
        ReadersTest.started(card, CardReaderGK15SquareActivity.class, 201);
    }
}

/*
 * Checks the settings path: one consumer and PIN pair typed on the consumer-PIN screen closes the
 * PIN screen, the delivery menu and MainMenu, and opens SettingsMenu. From there SettingsPage
 * registers the device again and SettingsCardReadersPage stores the bank, card reader and their
 * keys. Each test begins from the Screens base setup plus the three Constants flags reset to
 * false. Spinner choices go through choose, and stored values are read back through fresh
 * SessionManager objects, so the assertions check what was persisted rather than what a screen
 * holds in its fields.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** J3: the hidden way into the settings, re-registration and the card-reader settings. */
public class SettingsTest extends Screens {

    @Before
    public void noSettingsPending() {
        // These are static fields, so a value set by an earlier test in the same JVM would
        // otherwise carry over into this one.
        Constants.SETTINGS_STARTED = false;
        Constants.SETTINGSPAGE_BACKPRESSED = false;
        Constants.SETTINGSCARDREADERSPAGE_BACKPRESSED = false;
    }

    @SuppressWarnings("unchecked")
    private static void choose(Activity screen, int id, String option) {
        Spinner spinner = screen.findViewById(id);
        // getPosition returns -1 for an option the adapter lacks, and passing the option as the
        // assertion message names the missing entry instead of selecting an invalid position.
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(option);
        assertTrue(option, position >= 0);
        spinner.setSelection(position);
        // Idling the main looper lets any selection callback posted by setSelection run, so the
        // page has seen the choice before the next step reads or saves it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens one of SettingsMenu's screens for its result. */
    private static <T extends Activity> T openFromMenu(SettingsMenu menu, int button, Class<T> screen) {
        // The click is what starts the chosen screen; ReadersTest.started is then given the menu,
        // the expected class and 1 to pick it up.
        menu.findViewById(button).performClick();
        return ReadersTest.started(menu, screen, 1);
    }

    @Test
    public void hiddenCodeOpensSettingsWhereTheDeviceRegistersAgain() throws Exception {
        // The device must already be registered, because the PIN flow and SettingsPage both read
        // the stored portal settings.
        registered("D1001", "DB11");
        // ActivityController is kept, rather than a bare activity from open, so the test can pause
        // and resume MainMenu after the settings entry.
        ActivityController<MainMenu> home = Robolectric.buildActivity(MainMenu.class).setup();
        home.get().findViewById(R.id.delivery).performClick();
        ActivityController<CardReaderMainMenu> delivery = Robolectric.buildActivity(CardReaderMainMenu.class,
                waitForNext(home.get(), CardReaderMainMenu.class)).setup();
        delivery.get().findViewById(R.id.consumer_pin).performClick();
        CardReaderConsumerPin pin = open(CardReaderConsumerPin.class, waitForNext(delivery.get(), CardReaderConsumerPin.class));
        type(pin, R.id.consumer_no, "000000");
        // This pair is the settings entry; a normal submit would go on to payment, but here the
        // PIN screen finishes at once.
        type(pin, R.id.pin_no, "9922286999");
        pin.findViewById(R.id.pinSubmit).performClick();
        assertTrue(pin.isFinishing());
        // The delivery menu is checked for finishing only after a pause and resume, the path by
        // which control returns to it once the PIN screen closes.
        delivery.pause().resume();
        assertTrue(delivery.get().isFinishing());
        // MainMenu reacts the same way on resume: it starts SettingsMenu and finishes, as the next
        // two lines check.
        home.pause().resume();
        SettingsMenu menu = open(SettingsMenu.class, waitForNext(home.get(), SettingsMenu.class));
        assertTrue(home.get().isFinishing());

        // The page opens prefilled with PORTAL, the address written by registered.
        SettingsPage page = openFromMenu(menu, R.id.settingsBtn1, SettingsPage.class);
        assertEquals(PORTAL, ((EditText) page.findViewById(R.id.lpgurl)).getText().toString());
        type(page, R.id.delivery_boycode, "DB12");
        // Clearing the queue makes waitForNext see only the activity started by this submit, not
        // one queued earlier.
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.submit).performClick();
        waitForNext(page, MainMenu.class);
        assertEquals("DB12", new SessionManager(page).getDeliveryBoyCode());
        // Re-registering also stores the PDC flag "Y", the same value StartTest sees after the
        // splash device check.
        assertEquals("Y", page.getSharedPreferences("pdcweight", 0).getString("Spdc", null));
        // A cancelled result from SettingsPage is delivered by hand, and SettingsMenu answers it
        // by finishing.
        shadowOf(menu).receiveResult(new Intent(page, SettingsPage.class), Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void cardReaderPageStoresTheReaderAndTheBankKeys() {
        SettingsMenu menu = open(SettingsMenu.class);
        SettingsCardReadersPage page = openFromMenu(menu, R.id.cardReadersBtn1, SettingsCardReadersPage.class);
        // Rennetix comes from a string resource, so its check follows any change to that label.
        assertTrue(Arrays.asList(page.getResources().getStringArray(R.array.cardreader_options)).containsAll(Arrays.asList(
                "506", "GK15", "ObroNex", "POGO Device", "MP506SE", page.getString(R.string.Rennetix))));
        choose(page, R.id.bankPOSSp, "SBI Bank");
        choose(page, R.id.smartcardReadSp, "ObroNex");
        type(page, R.id.api_key, "SBI-KEY-77");
        type(page, R.id.delivery_boymno, "9800000011");
        page.findViewById(R.id.saveBtn).performClick();
        // A complete save finishes the page, and the four values below are read back from the
        // session.
        assertTrue(page.isFinishing());
        SessionManager session = new SessionManager(page);
        assertEquals("SBI Bank", session.getMPOS());
        assertEquals("ObroNex", session.getCardReader());
        assertEquals("SBI-KEY-77", session.getApiKey());
        assertEquals("9800000011", session.getDeliveryBoyMNo());
        // SettingsMenu also finishes when the card-reader page returns cancelled.
        shadowOf(menu).receiveResult(new Intent(page, SettingsCardReadersPage.class), Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void withoutABankOnlyTheRennetixReaderIsAccepted() {
        SettingsCardReadersPage page = open(SettingsCardReadersPage.class);
        // Without a bank, a reader other than Rennetix is refused: the BlockedDevice toast shows,
        // the page stays open and no reader is stored.
        choose(page, R.id.bankPOSSp, "Select MPOS");
        choose(page, R.id.smartcardReadSp, "GK15");
        page.findViewById(R.id.saveBtn).performClick();
        assertEquals(page.getString(R.string.BlockedDevice), toast());
        assertFalse(page.isFinishing());
        assertFalse(new SessionManager(page).isCardReaderSelected());
        // Switching to Rennetix on the same page is enough for the next save to store it.
        choose(page, R.id.smartcardReadSp, page.getString(R.string.Rennetix));
        page.findViewById(R.id.saveBtn).performClick();
        assertEquals(page.getString(R.string.Rennetix), new SessionManager(page).getCardReader());
    }

    @Test
    public void iciciNeedsItsKeysBeforeThePogoReaderIsStored() {
        SettingsCardReadersPage page = open(SettingsCardReadersPage.class);
        choose(page, R.id.bankPOSSp, "ICICI Bank");
        choose(page, R.id.smartcardReadSp, "POGO Device");
        // Only the HID is typed, so the first save fails on the missing APP ID and stores nothing.
        type(page, R.id.hid, "HID-9");
        page.findViewById(R.id.saveBtn).performClick();
        assertEquals(page.getString(R.string.PleaseenterAPPID), toast());
        assertFalse(new SessionManager(page).isCardReaderSelected());
        // With the APP ID and salt key added, the save stores the reader and all three ICICI
        // values.
        type(page, R.id.appid, "APP-3");
        type(page, R.id.saltKey, "SALT-5");
        page.findViewById(R.id.saveBtn).performClick();
        SessionManager session = new SessionManager(page);
        assertEquals("POGO Device", session.getCardReader());
        assertEquals("HID-9", session.getICICIHID());
        assertEquals("APP-3", session.getICICIAPPID());
        assertEquals("SALT-5", session.getICICISaltKey());
    }
}

/*
 * Fills in SettingsPage's delivery boy and distributor codes and submits. It then checks the toast
 * or dialog that comes back, the values SessionManager keeps and the device row in the back
 * office.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Test;

import backoffice.BackOffice;

/** J2: SettingsPage registers the device with the portal. */
public class RegistrationTest extends Screens {

    /**
     * The arguments are delivery boy first, then distributor, the reverse of the (distributor,
     * deliveryBoy) order the other helpers use.
     */
    private static void fill(SettingsPage page, String deliveryBoy, String distributor) {
        ((EditText) page.findViewById(R.id.delivery_boycode)).setText(deliveryBoy);
        ((EditText) page.findViewById(R.id.distributor_code)).setText(distributor);
        page.findViewById(R.id.submit).performClick();
    }

    @Test
    public void emptyFieldsAreNamedOneAtATime() {
        SettingsPage page = open(SettingsPage.class);
        // The portal URL field is filled in beforehand with PORTAL.
        assertEquals(PORTAL, ((EditText) page.findViewById(R.id.lpgurl)).getText().toString());
        fill(page, "", "D1001");
        assertEquals(page.getString(R.string.PleaseenterDeliveryBoyCode), toast());
        // A single space counts as an empty distributor code, so only the distributor is named.
        fill(page, "DB11", " ");
        assertEquals(page.getString(R.string.PleaseenterDistributorCode), toast());
    }

    @Test
    public void newDeviceIsRegisteredAndStored() throws Exception {
        String imei = "356938035649999";
        // The IMEI is set in both the session and the device id, so the portal sees a device it
        // has not registered yet.
        new SessionManager(context()).setImei(imei);
        deviceId(imei);
        SettingsPage page = open(SettingsPage.class);
        fill(page, "DB12", "D1001");
        waitForToast(page.getString(R.string.Successfullyregistered));
        assertTrue(page.isFinishing());
        SessionManager session = new SessionManager(page);
        assertTrue(session.isUserReg());
        assertEquals("D1001", session.getDistributorCode());
        assertEquals("DB12", session.getDeliveryBoyCode());
        // Besides the two codes, a successful registration stores the MID and aggregator ID that
        // came back from the portal.
        assertEquals("M1001", session.getMID());
        assertEquals("AG1001", session.getAgreegatorID());
        JsonObject device = BackOffice.find("devices", "imei", imei);
        assertEquals("D1001", device.get("distributor").getAsString());
    }

    @Test
    public void registeredDeviceIsAlreadyRegisteredAndGetsQuestions() throws Exception {
        SettingsPage page = open(SettingsPage.class);
        fill(page, "DB11", "D1001");
        waitForToast(page.getString(R.string.Alreadyregistered));
        // The questions arrive after the "already registered" toast, so the test polls the
        // "pdcweight" preferences until SMessage is set.
        waitFor(() -> "Questions found".equals(page.getSharedPreferences("pdcweight", 0).getString("SMessage", null)));
        assertEquals("Y", page.getSharedPreferences("pdcweight", 0).getString("Spdc", null));
    }

    @Test
    public void unknownDistributorShowsTheServersAnswer() throws Exception {
        SettingsPage page = open(SettingsPage.class);
        fill(page, "DB11", "D9999");
        // The server's error text is shown as it comes, and the device stays unregistered.
        waitForDialog("ERR#M#Invalid merchant");
        assertFalse(new SessionManager(page).isUserReg());
    }
}

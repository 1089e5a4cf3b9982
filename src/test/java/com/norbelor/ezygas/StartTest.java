/*
 * Checks SplashScreen's registration gate. An unregistered device is sent to SettingsPage. A
 * registered, allowed device gets its PDC settings and ten questions stored and reaches MainMenu.
 * A blocked device is told so by a toast and left with no next screen.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.norbelor.ezygas.PDC.RegisterDataSource;

import org.junit.Test;

/** J1: SplashScreen's registration gate and the device check with the portal. */
public class StartTest extends Screens {

    @Test
    public void newDeviceGoesToRegistration() throws Exception {
        SplashScreen splash = open(SplashScreen.class);
        // Three seconds of main-looper time pass the splash delay.
        idleFor(3);
        waitForNext(splash, SettingsPage.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void allowedDeviceStoresPdcSettingsAndQuestionsThenOpensMainMenu() throws Exception {
        registered("D1001", "DB11");
        SplashScreen splash = open(SplashScreen.class);
        idleFor(3);
        waitForNext(splash, MainMenu.class);
        SharedPreferences pdc = splash.getSharedPreferences("pdcweight", 0);
        assertEquals("Y", pdc.getString("Spdc", null));
        // The minimum and maximum weights are stored as strings from the portal's answer.
        assertEquals("14.0", pdc.getString("Smin", null));
        assertEquals("14.4", pdc.getString("Smax", null));
        RegisterDataSource questions = new RegisterDataSource(splash);
        questions.open();
        assertEquals(10, questions.getAllQuestions().size());
        assertTrue(new com.norbelor.ezygas.utils.SessionManager(splash).getOfflineLogin());
    }

    @Test
    public void blockedDeviceIsToldAndTheAppCloses() throws Exception {
        // The IMEI is changed in both telephony and the session so they match; the back office
        // treats this device as blocked.
        deviceId("356938035643825");
        registered("D1001", "DB11").setImei("356938035643825");
        SplashScreen splash = open(SplashScreen.class);
        idleFor(3);
        waitForToast(splash.getString(R.string.BlockedDevice));
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}

package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backoffice.BackOffice;

/** Base of the screen tests: the back office running, permissions granted, helpers to follow the app's screens. */
@RunWith(AppRunner.class)
public abstract class Screens {

    static final String PORTAL = "https://portal.example/cyldel/";
    static final String IMEI = "356938035643809";

    @Before
    public void startBackOffice() throws Exception {
        BackOffice.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        deviceId(IMEI);
    }

    /** The IMEI the telephony service reports. */
    static void deviceId(String imei) {
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device registered with the portal, as SettingsPage leaves it. */
    static SessionManager registered(String distributor, String deliveryBoy) {
        SessionManager session = new SessionManager(context());
        session.storeSettingsData(PORTAL, deliveryBoy, distributor, null, null);
        session.setImei(IMEI);
        return session;
    }

    /** The app started on a registered device: SplashScreen stores the portal's settings and opens MainMenu. */
    static MainMenu started(String distributor, String deliveryBoy) throws Exception {
        registered(distributor, deliveryBoy);
        SplashScreen splash = open(SplashScreen.class);
        idleFor(3);
        return open(MainMenu.class, waitForNext(splash, MainMenu.class));
    }

    /** Connects or disconnects the device's network. */
    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper (and so the answers of background requests) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Waits until the activity starts another screen, checks which one, and returns its intent. */
    static Intent waitForNext(Activity from, Class<? extends Activity> expected) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(context(), screen));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The consumer-PIN screen, reached through the main menu's delivery button and the delivery menu. */
    static CardReaderConsumerPin pinScreen(MainMenu menu) throws Exception {
        menu.findViewById(R.id.delivery).performClick();
        CardReaderMainMenu delivery = open(CardReaderMainMenu.class, waitForNext(menu, CardReaderMainMenu.class));
        delivery.findViewById(R.id.consumer_pin).performClick();
        return open(CardReaderConsumerPin.class, waitForNext(delivery, CardReaderConsumerPin.class));
    }

    /** Types the consumer number and PIN on CardReaderConsumerPin and submits them. */
    static void submitPin(CardReaderConsumerPin screen, String consumer, String pin) {
        type(screen, R.id.consumer_no, consumer);
        type(screen, R.id.pin_no, pin);
        screen.findViewById(R.id.pinSubmit).performClick();
    }

    /** The message of the latest alert dialog, or null. */
    static String dialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first dialog after the given one (any, if null) that isn't a request's progress spinner. */
    static AlertDialog nextDialog(AlertDialog before) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than a progress spinner and returns its message. */
    static String waitForDialog() throws Exception {
        return shadowOf(nextDialog(null)).getMessage().toString();
    }

    /** Waits for a dialog with this message (blanks around it aside) and returns it. */
    static AlertDialog waitForDialog(String message) throws Exception {
        waitFor(() -> dialog() != null && message.equals(dialog().trim()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog with this title and returns it. */
    static AlertDialog waitForTitle(String title) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A delivery as the back office records it when process.aspx closes one. */
    static void delivered(String consumer, String deliveryBoy, java.time.LocalDate date, String paymode, String amount, boolean byCard) {
        com.google.gson.JsonObject delivery = new com.google.gson.JsonObject();
        delivery.addProperty("consumer", consumer);
        delivery.addProperty("distributor", "D1001");
        delivery.addProperty("deliveryBoy", deliveryBoy);
        delivery.addProperty("paymode", paymode);
        delivery.addProperty("amount", amount);
        delivery.addProperty("byCard", byCard);
        delivery.addProperty("date", date.toString());
        BackOffice.table("deliveries").add(delivery);
    }

    /** The text of the QR code an image shows, as a payer's app reads it. */
    static String scan(android.widget.ImageView image) throws Exception {
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}

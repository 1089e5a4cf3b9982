/*
 * Books refills through the real screens. MainMenu leads to GasBookingMenu, a typed card number
 * raises a confirm dialog, and confirming shows an answer whose message book returns. book copies
 * its intent, so the same intent can open the booking screen twice; this lets the first test book
 * and then be refused. Location comes from a simulated network provider, and results are checked
 * against the bookings table in BackOffice. The second test checks that a short card number gets
 * only a toast and that a card outside the dealer's consumers is refused.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import backoffice.BackOffice;

/** J5: refill booking from GasBookingMenu through VerifyConsumer, the confirm dialog and SingleBk. */
public class BookingTest extends Screens {

    /** Submits a typed card number and waits for the dialog that answers it. */
    static AlertDialog submit(GasBookingMenu booking, String card) throws Exception {
        ((EditText) booking.findViewById(R.id.gasbooking_consumer_no)).setText(card);
        // Captured before the click, so nextDialog can tell the dialog the submit raises from one
        // already showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        booking.findViewById(R.id.gasbooking_submit).performClick();
        return nextDialog(before);
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String book(Intent intent) throws Exception {
        // Opens from a copy of the intent, so a second call with the same intent starts from an
        // unchanged one.
        GasBookingMenu booking = open(GasBookingMenu.class, new Intent(intent));
        AlertDialog confirm = submit(booking, "6070000000000001");
        // Each confirm field shows " : " before its value; card 6070000000000001 belongs to
        // consumer 10000001.
        assertEquals(" : 10000001", text(confirm, R.id.cons_no_txt));
        assertEquals(" : Anita Deshmukh", text(confirm, R.id.cons_name_txt));
        assertEquals(" : 1", text(confirm, R.id.refill_qty_txt));
        assertEquals(" : 2026-10-02", text(confirm, R.id.actu_del_date));
        confirm.findViewById(R.id.btn_yes).performClick();
        AlertDialog answer = nextDialog(confirm);
        // Presses the answer's OK button, after which the screen is expected to finish.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(booking::isFinishing);
        return shadowOf(answer).getMessage().toString();
    }

    @Test
    public void refillIsBookedOnceThenRefused() throws Exception {
        registered("D1001", "DB11");
        // A network fix at 18.52, 73.85 must be in place before the booking, because the booking
        // stores its latitude.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        ShadowLocationManager locations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.simulateLocation(here);
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.gasbooking).performClick();
        Intent next = waitForNext(menu, GasBookingMenu.class);

        String booked = book(next);
        JsonObject booking = BackOffice.find("bookings", "consumer", "10000001");
        // The booking number is read from the stored row, since the message must name that same
        // number.
        assertEquals("Refill booked for consumer 10000001, booking no. " + booking.get("bookingNo").getAsString(), booked);
        assertEquals("DB11", booking.get("deliveryBoy").getAsString());
        assertEquals(18.52, booking.get("lat").getAsDouble(), 1e-9);
        // Books again with the same intent: the consumer already has a booking, and the refusal
        // names its number.
        assertEquals("Refill already booked for consumer 10000001 (booking no. "
                + booking.get("bookingNo").getAsString() + ")", book(next));
    }

    @Test
    public void onlyFullCardNumbersOfTheDealersConsumersAreVerified() throws Exception {
        registered("D2002", "DB22");
        GasBookingMenu booking = open(GasBookingMenu.class);
        ((EditText) booking.findViewById(R.id.gasbooking_consumer_no)).setText("607000000000001");
        booking.findViewById(R.id.gasbooking_submit).performClick();
        assertEquals(booking.getString(R.string.PleaseEnterValidEZYGASCardNumber), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A full card number is still refused under D2002, because that consumer is not one of its
        // consumers.
        AlertDialog refused = submit(booking, "6070000000000001");
        assertEquals("No consumer with this card number", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(booking::isFinishing);
    }
}

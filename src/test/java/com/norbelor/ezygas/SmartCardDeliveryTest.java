/*
 * Follows a delivery paid by EZYGAS card, from MainMenu through the delivery menu to the
 * smart-card screen. There, a swipe simulated on the GK15 Square reader fills the card number, and
 * submitting it passes the order verified by the back office to Payment with consflag A. The
 * second test types an unknown card number by hand and expects the verify module's error dialog.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.square.MagRead;

import org.junit.Test;

/** J7: delivery by EZYGAS card (verify.aspx consflag A) from the delivery menu. */
public class SmartCardDeliveryTest extends Screens {

    @Test
    public void swipedCardOpensPaymentWithTheVerifiedOrder() throws Exception {
        // started registers the device and passes SplashScreen, so the menu buttons below reach
        // the back office.
        MainMenu menu = started("D1001", "DB11");
        menu.findViewById(R.id.delivery).performClick();
        CardReaderMainMenu delivery = open(CardReaderMainMenu.class, waitForNext(menu, CardReaderMainMenu.class));
        delivery.findViewById(R.id.smart_cardBtn).performClick();
        CardReaderSmartCardActivity card = open(CardReaderSmartCardActivity.class, waitForNext(delivery, CardReaderSmartCardActivity.class));
        ReadersTest.choose(card, R.id.cardModeRadioGroup, "Card Swipe");
        // Choosing Card Swipe is what makes the smart-card screen start the reader screen picked
        // up here.
        CardReaderGK15SquareActivity reader = ReadersTest.started(card, CardReaderGK15SquareActivity.class, 201);
        reader.findViewById(R.id.btn_swipe).performClick();
        // MagRead.swipe feeds the track text to the reader; the test waits until the swipe
        // button's label turns to submit before pressing it again.
        MagRead.swipe(";6070000000000501?");
        waitFor(() -> reader.getString(R.string.submit).equals(((Button) reader.findViewById(R.id.btn_swipe)).getText().toString()));
        reader.findViewById(R.id.btn_swipe).performClick();
        // ReadersTest.answer carries the reader's result back to the card screen, which fills the
        // magnetic-card field with the digits found between the ; and ?.
        ReadersTest.answer(card, reader);
        assertEquals("6070000000000501", ((EditText) card.findViewById(R.id.smartcardnoMagnetic_et)).getText().toString());

        card.findViewById(R.id.submit).performClick();
        Intent next = waitForNext(card, Payment.class);
        // Every extra comes from the back office's verify answer for this card, not from anything
        // typed.
        assertEquals("A", next.getStringExtra("consflag"));
        assertEquals("6070000000000501", next.getStringExtra("smartcardno"));
        assertEquals("10000501", next.getStringExtra("Consumer_Number"));
        assertEquals("850.00", next.getStringExtra("actualProdPrice"));
        assertEquals("CM5501", next.getStringExtra("cashMemoOrinvoiceNo"));
        assertEquals("UC10000501", next.getStringExtra("ucid"));
        Payment payment = open(Payment.class, next);
        // Payment shows the price prefixed by a colon.
        assertEquals(":850.00", ((TextView) payment.findViewById(R.id.Refillamt)).getText().toString());
    }

    @Test
    public void unknownCardIsRefused() throws Exception {
        // Only registered is needed here, since the card screen is opened directly instead of
        // through the menus.
        registered("D1001", "DB11");
        CardReaderSmartCardActivity card = open(CardReaderSmartCardActivity.class);
        ((EditText) card.findViewById(R.id.smartcardnoManual_et)).setText("6070000000009999");
        card.findViewById(R.id.submit).performClick();
        // The expected message is the string resource followed by a newline and the name of the
        // module that refused it.
        String refused = card.getString(R.string.InvalidEZYGASCardNo) + "\nModule : verify";
        waitFor(() -> refused.equals(dialog()));
    }
}

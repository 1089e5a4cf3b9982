/*
 * These tests start each card reader the way the booking screen does and feed it input: MagRead
 * swipes, a scanned QR Result, a card inserted through the payment SDK, handler messages carrying
 * raw track bytes, or a headset-plug broadcast. Each test then checks what the reader hands back.
 * Together, started and answer stand in for the system's start-for-result round trip. started pops
 * the recorded intent and request code and builds the screen, and answer passes the finished
 * screen's result code and data to the caller. Which reader the "Card Swipe" mode starts follows
 * the reader name that booking stores in the session settings. RennetixTest reuses the static
 * helpers.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.norbelor.ezygas.utils.SessionManager;
import com.obronex.sdk.ObronexPayActivity;
import com.obronex.sdk.ObronexPayApis;
import com.square.MagRead;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/** J27: the card readers the booking and delivery screens start, and what they hand back. */
public class ReadersTest extends Screens {

    private static GasBookingMenu booking(String reader) {
        SessionManager session = registered("D1001", "DB11");
        // With null no reader is stored, so the screen falls back to its default reader, which the
        // first test expects to be the GK15.
        if (reader != null) {
            session.storeSettingsData("", reader, true);
        }
        return open(GasBookingMenu.class);
    }

    static void choose(Activity screen, int groupId, String mode) {
        android.widget.RadioGroup group = screen.findViewById(groupId);
        // Every button whose text equals mode is clicked. If none matches, nothing is clicked and
        // the following started call fails its assertion.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(mode)) {
                button.performClick();
            }
        }
    }

    /** Builds the screen the caller started for a result, as the system would. */
    static <T extends Activity> T started(Activity caller, Class<T> screen, int requestCode) {
        // Robolectric records a start for result both here and in the plain started-activity
        // queue. Popping the plain entry too keeps a later getNextStartedActivity from seeing this
        // start again.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // The request code must match too, since the caller's onActivityResult tells readers apart
        // by it.
        assertEquals(requestCode, next.requestCode);
        // A copy of the recorded intent is used to build the screen, so it gets the same extras
        // the caller put in.
        T started = Robolectric.buildActivity(screen, new Intent(next.intent)).setup().get();
        // Without a calling activity set, getCallingActivity in the started screen would be null,
        // as for a plain start.
        shadowOf(started).setCallingActivity(caller.getComponentName());
        return started;
    }

    /** Hands the finished screen's result back to its caller. */
    static void answer(Activity caller, Activity finished) {
        // Robolectric looks up the request code from the started intent and delivers the result to
        // the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void gk15IsTheDefaultReaderAndKeepsSixteenDigits() throws Exception {
        GasBookingMenu booking = booking(null);
        choose(booking, R.id.refill_cardModeRadioGroup, "Card Swipe");
        CardReaderGK15SquareActivity reader = started(booking, CardReaderGK15SquareActivity.class, 201);
        Button swipe = reader.findViewById(R.id.btn_swipe);
        swipe.performClick();
        // A 14-digit track is rejected: the button stays disabled and the swipe prompt is shown
        // again.
        MagRead.swipe(";60700000000002?");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isEnabled());
        assertEquals(reader.getString(R.string.PleaseSwipeCard), ((TextView) reader.findViewById(R.id.smartcard_error)).getText().toString());
        // A 16-digit track is accepted, and the button turns into Submit.
        MagRead.swipe(";6070000000000002?");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reader.getString(R.string.submit), swipe.getText().toString());
        swipe.performClick();
        // The reader answers request 201 with result code 202, and the number lands in the booking
        // screen's magnetic card field.
        assertEquals(202, shadowOf(reader).getResultCode());
        answer(booking, reader);
        assertEquals("6070000000000002", ((EditText) booking.findViewById(R.id.refill_smartcardnoMagnetic_et)).getText().toString());
        AlertDialog confirm = BookingTest.submit(booking, "");
        // The confirm dialog shows the name the back office holds for that card, prefixed by " :
        // ".
        assertEquals(" : Vijay Kulkarni", BookingTest.text(confirm, R.id.cons_name_txt));
    }

    @Test
    public void qrScanAnswersItsCallerOrOpensThePreview() throws Exception {
        GasBookingMenu booking = booking(null);
        choose(booking, R.id.refill_cardModeRadioGroup, "QR Code");
        CardReaderThroughQRCode scanner = started(booking, CardReaderThroughQRCode.class, 501);
        // The scan is delivered by calling handleResult directly, as the scanner view would. When
        // started for a result, the screen answers its caller with code 501.
        scanner.handleResult(new Result("6070000000000001", null, null, BarcodeFormat.QR_CODE));
        assertEquals(501, shadowOf(scanner).getResultCode());
        answer(booking, scanner);
        assertEquals("6070000000000001", ((EditText) booking.findViewById(R.id.refill_smartcardnoQr_et)).getText().toString());
        AlertDialog confirm = BookingTest.submit(booking, "");
        assertEquals(" : 10000001", BookingTest.text(confirm, R.id.cons_no_txt));

        // The preview screen starts the scanner without asking for a result. That scanner then
        // opens the preview again with the scanned code and passes on the "after" extra unchanged.
        CardReaderQRCodePreviewActivity preview = open(CardReaderQRCodePreviewActivity.class,
                new Intent(context(), CardReaderQRCodePreviewActivity.class).putExtra("qrcode", "").putExtra("after", "After"));
        ((RadioButton) preview.findViewById(R.id.smartCard_qr)).performClick();
        Intent scan = waitForNext(preview, CardReaderThroughQRCode.class);
        CardReaderThroughQRCode plain = open(CardReaderThroughQRCode.class, scan);
        plain.handleResult(new Result("6070000000000002", null, null, BarcodeFormat.QR_CODE));
        Intent shown = waitForNext(plain, CardReaderQRCodePreviewActivity.class);
        assertEquals("6070000000000002", shown.getStringExtra("qrcode"));
        assertEquals("After", shown.getStringExtra("after"));
    }

    @Test
    public void obronexCardInfoFillsTheFieldOrShowsTheSdkError() throws Exception {
        GasBookingMenu booking = booking("ObroNex");
        // The card must be in the SDK before its screen is built, since the read happens during
        // setup and ends with code 2001.
        ObronexPayApis.insertCard("6070000000000002", "VIJAY KULKARNI", "2712", false);
        choose(booking, R.id.refill_cardModeRadioGroup, "Card Swipe");
        ObronexPayActivity sdk = started(booking, ObronexPayActivity.class, 2006);
        assertEquals(2001, shadowOf(sdk).getResultCode());
        answer(booking, sdk);
        assertEquals("6070000000000002", ((EditText) booking.findViewById(R.id.refill_smartcardnoMagnetic_et)).getText().toString());

        // With the card removed, the field stays empty and the dialog message joins the screen's
        // string with the SDK's reason code and text on separate lines.
        ObronexPayApis.removeCard();
        booking = booking("ObroNex");
        choose(booking, R.id.refill_cardModeRadioGroup, "Card Swipe");
        sdk = started(booking, ObronexPayActivity.class, 2006);
        answer(booking, sdk);
        assertEquals("", ((EditText) booking.findViewById(R.id.refill_smartcardnoMagnetic_et)).getText().toString());
        assertEquals(booking.getString(R.string.GetCardInfoisunsuccessful) + "\nReason :CARD_NOT_READ:\nNo card was read.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** What the SDK hands the swipe screen for a read: header, track 1, 0xA2, track 2, 0xA3, track 3. */
    private static void read(CardReaderSS506MagneticCardActivity reader, int status, String track1) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes go in the order the comment above gives; track 2 is always the same number and
        // track 3 is left empty.
        bytes.write(0x01);
        bytes.write(track1.getBytes("ISO-8859-1"));
        bytes.write(0xA2);
        bytes.write(";6070000000000001?".getBytes("US-ASCII"));
        bytes.write(0xA3);
        SComboReader_DUKPT.ArrayByteValue value = new SComboReader_DUKPT.ArrayByteValue();
        value.Value = bytes.toByteArray();
        // The message carries code 23, the read status in arg1 and the byte value as obj; idling
        // makes the handler process it before the test checks the screen.
        Message message = reader.myMessageHandler.obtainMessage(23, status, 0, value);
        reader.myMessageHandler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ss506DecodesTrackOneIntoResult302() throws Exception {
        CardReaderSS506MagneticCardActivity reader = open(CardReaderSS506MagneticCardActivity.class);
        Button swipe = reader.findViewById(R.id.btn_swipe);
        TextView error = reader.findViewById(R.id.smartcard_error);
        // A TIMEOUT status shows "* Time-out" whatever the track holds.
        read(reader, SComboReader_DUKPT.TIMEOUT, "");
        assertEquals("* Time-out", error.getText().toString());
        // A track 1 made of one non-ASCII byte gives the swipe prompt, prefixed with "* ".
        read(reader, 0, "\u00F1");
        assertEquals("* " + reader.getString(R.string.PleaseSwipeCard), error.getText().toString());
        // A 16-digit track 1 clears the error and turns the button into Submit; pressing it
        // returns result 302 with the number in the "NUMBER" extra.
        read(reader, 0, "6070000000000001");
        assertEquals("Submit", swipe.getText().toString());
        assertEquals("", error.getText().toString());
        swipe.performClick();
        assertEquals(302, shadowOf(reader).getResultCode());
        assertEquals("6070000000000001", shadowOf(reader).getResultIntent().getStringExtra("NUMBER"));
    }

    @Test
    public void ss506KeepsATrackOneWithANameWhole() throws Exception {
        CardReaderSS506MagneticCardActivity reader = open(CardReaderSS506MagneticCardActivity.class);
        // A track 1 with a leading letter and carets is returned exactly as read, not cut down to
        // the digits.
        read(reader, 0, "B6070000000000001^RAJ KUMAR^");
        reader.findViewById(R.id.btn_swipe).performClick();
        assertEquals("B6070000000000001^RAJ KUMAR^", shadowOf(reader).getResultIntent().getStringExtra("NUMBER"));
    }

    @Test
    public void reader506WithNothingAnsweringOnTheJackEndsInInitialFail() throws Exception {
        GasBookingMenu booking = booking("506");
        choose(booking, R.id.refill_cardModeRadioGroup, "Card Swipe");
        AlertDialog unplugged = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing swipe mode with the "506" reader set, and nothing plugged in, first asks for
        // the reader to be inserted.
        assertEquals(booking.getString(R.string.PleaseinsertEZYGASCardSSP16Reader), shadowOf(unplugged).getMessage().toString());
        // A headset-plug broadcast with state 1 and a microphone is what the booking screen takes
        // as the reader being connected.
        booking.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            booking.findViewById(R.id.gasbooking_submit).performClick();
            AlertDialog init = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(booking.getString(R.string.SystemInitialization), ((TextView) init.findViewById(R.id.text)).getText().toString());
            // Each wait ends when a new dialog replaces the last one. Two initialisation dialogs
            // come first, then the InitialFail dialog, and the second initialisation dialog must
            // be closed by then.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != init);
            AlertDialog reInit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(booking.getString(R.string.SystemInitialization), ((TextView) reInit.findViewById(R.id.text)).getText().toString());
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != reInit);
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(booking.getString(R.string.InitialFail), shadowOf(failed).getTitle().toString());
            assertEquals(booking.getString(R.string.PleasecheckiftheEZYGASCardReaderisproperlyconnectedandissufficientlychargedandtryagain_),
                    shadowOf(failed).getMessage().toString());
            assertFalse(reInit.isShowing());
        } finally {
            // The reader is closed in finally, so its state does not carry over into later tests
            // even when an assertion fails.
            new SComboReader_DUKPT().SComboReaderClose();
        }
    }
}

/*
 * Takes a PIN-verified order through Payment's digital payment choice to SMSInvoice. It checks
 * that the consumer's mobile is prefilled, that a short number is refused, and that the sent
 * invoice reaches the back office's messages table with the typed email and the order's cash memo
 * and amount.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import backoffice.BackOffice;

/** J16: SMS invoice from the digital payment choice (smsinv.aspx). */
public class SmsInvoiceTest extends Screens {

    @Test
    public void invoiceGoesToTheTypedMobileAndEmail() throws Exception {
        started("D1001", "DB11");
        // The PIN screen is opened directly; started only prepares the registered session and the
        // splash checks.
        CardReaderConsumerPin pin = open(CardReaderConsumerPin.class);
        submitPin(pin, "10000301", "2468");
        Payment payment = open(Payment.class, waitForNext(pin, Payment.class));
        payment.findViewById(R.id.dpayment).performClick();
        DigitalPayment digital = open(DigitalPayment.class, waitForNext(payment, DigitalPayment.class));
        digital.findViewById(R.id.smsInvoice).performClick();
        SMSInvoice invoice = open(SMSInvoice.class, waitForNext(digital, SMSInvoice.class));
        EditText mobile = invoice.findViewById(R.id.ed_phone);
        // The prefilled mobile comes from the back office's record of consumer 10000301.
        assertEquals("9830000301", mobile.getText().toString());

        mobile.setText("98300");
        invoice.findViewById(R.id.bnt_sub).performClick();
        // A five-digit number is refused in a dialog whose message ends with a newline, so the
        // comparison includes it.
        waitFor(() -> "Invalid mobile number\n".equals(dialog()));

        mobile.setText("9890000301");
        ((EditText) invoice.findViewById(R.id.ed_email)).setText("prakash@mail.example");
        invoice.findViewById(R.id.bnt_sub).performClick();
        waitFor(() -> "Invoice sent to 9890000301 and prakash@mail.example\n".equals(dialog()));
        JsonArray messages = BackOffice.table("messages");
        JsonObject sent = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("prakash@mail.example", sent.get("email").getAsString());
        // The text combines the cash memo number and amount of this consumer's order.
        assertTrue(sent.get("text").getAsString().equals("Invoice CM5301 for Rs 850.00"));
    }
}

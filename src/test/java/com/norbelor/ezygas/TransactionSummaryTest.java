/*
 * Seeds the back office with deliveries and one undelivery, then opens the transaction summary
 * from the main menu. It checks each figure shown for the registered delivery boy's day.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.LocalDate;

import backoffice.BackOffice;

/** J18: the delivery boy's figures for today, computed by the back office from the deliveries it recorded. */
public class TransactionSummaryTest extends Screens {

    @Test
    public void todaysDeliveriesOfThisDeliveryBoyAreSummed() throws Exception {
        LocalDate today = LocalDate.now();
        // Only the first three rows are both today's and this delivery boy's; the row dated
        // yesterday and the row for DB12 must be left out of every figure.
        delivered("10000001", "DB13", today, "CA", "850.00", false);
        delivered("10000002", "DB13", today, "AD", "850.00", true);
        delivered("10000003", "DB13", today, "CA", "850.00", false);
        delivered("10000011", "DB13", today.minusDays(1), "CA", "850.00", false);
        delivered("10000012", "DB12", today, "CL", "850.00", false);
        JsonObject undelivery = new JsonObject();
        undelivery.addProperty("consumer", "10000013");
        undelivery.addProperty("distributor", "D1001");
        undelivery.addProperty("deliveryBoy", "DB13");
        undelivery.addProperty("date", today.toString());
        BackOffice.table("undeliveries").add(undelivery);
        registered("D1001", "DB13");

        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.tranx_details).performClick();
        TransactionDetailsPreview summary = open(TransactionDetailsPreview.class, waitForNext(menu, TransactionDetailsPreview.class));
        // The figures arrive after the screen opens, so the test waits until the delivered count
        // has text.
        waitFor(() -> text(summary, R.id.cnt_of_delorders).length() > 0);
        assertEquals(summary.getString(R.string.Distcode) + "D1001", text(summary, R.id.dist_code));
        assertEquals(": Ganesh More", text(summary, R.id.name_of_delboy));
        assertEquals(" 3", text(summary, R.id.cnt_of_delorders));
        assertEquals(" 1", text(summary, R.id.cnt_of_undelorders));
        // 1700.00 is the two cash (CA) deliveries of 850.00 each; the advance (AD) one counts only
        // under advance payment.
        assertEquals(": 1700.00", text(summary, R.id.totcash_collect));
        assertEquals(": 850.00", text(summary, R.id.totamt_thrw_advpay));
        assertEquals(": 0", text(summary, R.id.totpay_collect));
        // Of the three counted deliveries, two pass false as the last argument and one passes
        // true, matching these two counts.
        assertEquals(": 2", text(summary, R.id.pin_based_delv));
        assertEquals(": 1", text(summary, R.id.delv_via_sc));
    }
}

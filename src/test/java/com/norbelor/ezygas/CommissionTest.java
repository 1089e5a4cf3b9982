/*
 * Opens the commission screen from the main menu after seeding deliveries for a delivery boy. It
 * checks the totals the server returns or, when there are none, the server's message.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;

/** J21: the delivery boy's commission on the cylinders he delivered. */
public class CommissionTest extends Screens {

    private static Commission openFromMenu() throws Exception {
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.commission).performClick();
        return open(Commission.class, waitForNext(menu, Commission.class));
    }

    @Test
    public void todaysDeliveriesFloatAndEarlierOnesAreTheBalance() throws Exception {
        delivered("10000001", "DB14", LocalDate.now(), "CA", "850.00", false);
        delivered("10000002", "DB14", LocalDate.now(), "AD", "850.00", false);
        delivered("10000003", "DB14", LocalDate.now().minusDays(2), "CA", "850.00", false);
        registered("D1001", "DB14");
        Commission commission = openFromMenu();
        assertEquals("DB14", text(commission, R.id.delboy));
        // The total reads 0 until the server answers, so the test waits for it to change before
        // reading any figure.
        waitFor(() -> !"0".equals(text(commission, R.id.toatl_amt)));
        // Each delivery earns 15.00 here. The two from today give 30.00 float, the one from two
        // days ago gives 15.00, and the total is 30.00 + 15.00 = 45.00.
        assertEquals("30.00", text(commission, R.id.float_amt));
        assertEquals("15.00", text(commission, R.id.act_amt));
        assertEquals("45.00", text(commission, R.id.toatl_amt));
    }

    @Test
    public void noCommissionShowsTheServersMessage() throws Exception {
        registered("D2002", "DB22");
        Commission commission = openFromMenu();
        assertEquals("No commission earned yet by Suresh Jadhav", waitForDialog());
        // With nothing earned, the total keeps its starting 0.
        assertEquals("0", text(commission, R.id.toatl_amt));
    }
}

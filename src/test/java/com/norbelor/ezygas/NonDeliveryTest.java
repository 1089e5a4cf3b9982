/*
 * Tests marking a consumer's order undelivered with a reason from a spinner. With network, the
 * back office must record one undelivery per consumer and refuse a second one. Without network,
 * the order held in the local sync table is marked "U" with the reason, and the undelivery.aspx
 * request is queued in the offline table rather than sent.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norbelor.ezygas.data.OfflineUndeliveryData;
import com.norbelor.ezygas.data.OfflineUndeliveryDatabaseHelper;
import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.List;

import backoffice.BackOffice;

/** J17: non-delivery with its reason (undelivery.aspx), or queued without network. */
public class NonDeliveryTest extends Screens {

    /**
     * Fills in the consumer number, picks the reason by its spinner position and submits.
     */
    private static void submit(NonDelivery screen, String consumer, int reason) {
        ((EditText) screen.findViewById(R.id.consumer_no)).setText(consumer);
        ((Spinner) screen.findViewById(R.id.nondeliverOptSp)).setSelection(reason);
        screen.findViewById(R.id.submit).performClick();
    }

    @Test
    public void reasonIsRecordedOnceByTheBackOffice() throws Exception {
        MainMenu menu = started("D1001", "DB11");
        menu.findViewById(R.id.non_delivery).performClick();
        NonDelivery screen = open(NonDelivery.class, waitForNext(menu, NonDelivery.class));
        // Reason position 1 must be stored as "Consumer not available". The back office also sets
        // the consumer's status to "U" and records the delivery boy DB11.
        submit(screen, "10000306", 1);
        waitFor(() -> screen.getString(R.string.Orderundeliveredsuccesfully).equals(dialog()));
        JsonObject undelivery = BackOffice.find("undeliveries", "consumer", "10000306");
        assertEquals("Consumer not available", undelivery.get("remark").getAsString());
        assertEquals("DB11", undelivery.get("deliveryBoy").getAsString());
        assertEquals("U", BackOffice.find("consumers", "number", "10000306").get("status").getAsString());

        // Submitting the same consumer again gets a dialog starting "Order already marked
        // undelivered".
        submit(screen, "10000306", 1);
        waitFor(() -> dialog().startsWith("Order already marked undelivered\n"));
    }

    @Test
    public void withoutNetworkTheSyncedOrderIsMarkedAndTheRequestQueued() throws Exception {
        registered("D1001", "DB11");
        SyncData pending = new SyncData();
        // Every public one-argument String setter is given "", so no String field of the stored
        // row is null. Only the consumer number and status are then set to real values.
        for (Method setter : SyncData.class.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getParameterTypes().length == 1 && setter.getParameterTypes()[0] == String.class) {
                setter.invoke(pending, "");
            }
        }
        pending.setConsumerno("10000307");
        pending.setStatus("P");
        new SyncDatabaseHelper(context()).addSyncDataItem(pending);
        network(false);

        NonDelivery screen = open(NonDelivery.class);
        // Reason position 0 is "Door locked". It goes into the local row's remarks and becomes
        // remarkcode=1 in the queued URL.
        submit(screen, "10000307", 0);
        assertEquals(screen.getString(R.string.UnDeliversuccessful), toast());
        SyncData marked = new SyncDatabaseHelper(context()).getSelectedSyncDataItemList("10000307").get(0);
        assertEquals("U", marked.getStatus());
        assertEquals("Door locked", marked.getRemarks());
        List<OfflineUndeliveryData> queued = new OfflineUndeliveryDatabaseHelper(context()).getOfflineItemList();
        assertEquals(1, queued.size());
        // The queued request is the full undelivery.aspx URL, with the consumer number, the
        // delivery boy and the reason code as query parameters.
        assertTrue(queued.get(0).getUrl().startsWith(PORTAL + "undelivery.aspx?&consno=10000307&DelBoy=DB11&remarkcode=1&"));
        // Nothing reaches the back office while offline, so it has no record for this consumer.
        assertEquals(null, BackOffice.find("undeliveries", "consumer", "10000307"));
    }
}

/*
 * Submits a second-cylinder request for a consumer number from the main menu. It checks the dialog
 * text and how many rows the back office's cylinderRequests table gained. request drives the
 * screen and returns the dialog message, and requests counts rows so each test can compare against
 * the count taken before it starts.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.BackOffice;

/** J20: a double-bottle (second cylinder) request for a consumer checked with scverify.aspx. */
public class DbcRequestTest extends Screens {

    private static String request(String consumer) throws Exception {
        // Clears the recorded alert dialogs so that waitForDialog returns this request's answer
        // and not an earlier one.
        ShadowAlertDialog.reset();
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.dbcrequest).performClick();
        Dbcrequest dbc = open(Dbcrequest.class, shadowOf(menu).getNextStartedActivity());
        ((EditText) dbc.findViewById(R.id.dbc_consumer_no)).setText(consumer);
        dbc.findViewById(R.id.dbc_submit).performClick();
        return waitForDialog();
    }

    private static int requests() {
        return BackOffice.table("cylinderRequests").size();
    }

    @Test
    public void singleBottleConsumerGetsOneRequest() throws Exception {
        registered("D1001", "DB11");
        int before = requests();
        String first = request("10000002");
        assertTrue(first, first.startsWith("Cylinder request registered as R"));
        // The row added by this request is read at index before, which is the table's size before
        // the request.
        JsonObject recorded = BackOffice.table("cylinderRequests").get(before).getAsJsonObject();
        assertEquals("UC10000002", recorded.get("ucid").getAsString());
        assertEquals("DB11", recorded.get("takenBy").getAsString());
        // A repeat request for the same consumer is answered with the existing reference and adds
        // no row, so the table grows by exactly one.
        assertTrue(request("10000002").startsWith("Request already registered as R"));
        assertEquals(before + 1, requests());
    }

    @Test
    public void doubleBottleAndUnknownConsumersAreToldSo() throws Exception {
        registered("D1001", "DB11");
        int before = requests();
        assertEquals(context().getString(R.string.CustomerAlreadyhavedoublebottleconnection_), request("10000012"));
        assertEquals(context().getString(R.string.NoSuchConsumer), request("99999999"));
        // Neither refusal writes a request row.
        assertEquals(before, requests());
    }
}

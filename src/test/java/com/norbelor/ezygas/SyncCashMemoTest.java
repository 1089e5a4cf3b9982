/*
 * Drives the cash-memo sync screen the way a user would. Each test registers a distributor and
 * delivery boy, opens the screen from the main menu, and checks its button labels against the
 * local sync table, which consumers() reads by status. clearSync runs the import through the
 * dialog and blocks on the success toast, so every assertion after it sees the imported rows.
 * Option 0 imports every pending memo and option 1 only the delivery boy's own, each replacing
 * what the table held. PDC sync fills the question table for one distributor and empties it for
 * another.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.ezygas.data.QuestionDatabaseHelper;
import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J22: SyncCashMemo imports the pending cash memos, counts and lists them by status, and syncs the PDC questions. */
public class SyncCashMemoTest extends Screens {

    /**
     * Clicks the menu entry and builds the activity from the intent the menu started, so each call
     * gives a new screen whose labels reflect the table as it is now.
     */
    private static SyncCashMemo openFromMenu() {
        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.sync_cashmemo).performClick();
        return open(SyncCashMemo.class, shadowOf(menu).getNextStartedActivity());
    }

    /** "Clear sync", then option 0 (all pending cash memos) or 1 (the delivery boy's own). */
    private static void clearSync(SyncCashMemo sync, int option) throws Exception {
        // Clears the recorded toasts first, so the wait below cannot be met by a toast left over
        // from an earlier import.
        ShadowToast.reset();
        sync.findViewById(R.id.clearsync).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        waitForToast(sync.getString(R.string.SuccessfullyimportedOfflineData));
    }

    private static List<String> consumers(String status) {
        List<String> numbers = new ArrayList<>();
        // Status "P" selects the pending rows; the tests compare only their consumer numbers.
        for (SyncData row : new SyncDatabaseHelper(context()).getStatusSelectedSyncDataItemList(status)) {
            numbers.add(row.getConsumerno());
        }
        return numbers;
    }

    @Test
    public void ownPendingCashMemosAreImportedCountedAndListed() throws Exception {
        registered("D1001", "DB11");
        SyncCashMemo sync = openFromMenu();
        assertEquals(sync.getString(R.string.Pending) + " (0)", text(sync, R.id.pending));
        clearSync(sync, 1);
        List<String> pending = consumers("P");
        assertTrue(pending.contains("10000011"));
        assertFalse(pending.contains("10000012"));
        assertEquals(sync.getString(R.string.Pending) + " (" + pending.size() + ")", text(sync, R.id.pending));

        // Marking one memo delivered moves it between the two counts. With n pending before, the
        // reopened screen shows delivery (1) and pending (n - 1).
        new SyncDatabaseHelper(context()).updateDeliveryStatus("10000011", "2026-12-16");
        sync = openFromMenu();
        assertEquals(sync.getString(R.string.Delivery) + " (1)", text(sync, R.id.delivery));
        assertEquals(sync.getString(R.string.Pending) + " (" + (pending.size() - 1) + ")", text(sync, R.id.pending));
        sync.findViewById(R.id.delivery).performClick();
        DisplaySyncDataItems list = open(DisplaySyncDataItems.class, waitForNext(sync, DisplaySyncDataItems.class));
        assertEquals(list.getString(R.string.DeliveryList), text(list, R.id.head_displaysyncdata));
        ListView rows = list.findViewById(R.id.list_display);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("10000011", ((TextView) row.findViewById(R.id.adapter_consumerno)).getText().toString());
        assertEquals("Kavita Pawar", ((TextView) row.findViewById(R.id.adapter_consumername)).getText().toString());
    }

    @Test
    public void allPendingCashMemosReplaceTheTable() throws Exception {
        registered("D1001", "DB11");
        SyncCashMemo sync = openFromMenu();
        clearSync(sync, 0);
        assertTrue(consumers("P").contains("10000012"));
        clearSync(sync, 1);
        assertFalse(consumers("P").contains("10000012"));
        // Option 1 left no undelivered memos, so the undelivery button shows this toast instead of
        // opening a list.
        sync.findViewById(R.id.undelivery).performClick();
        assertEquals(sync.getString(R.string.NoUnDeliveryItem), toast());
    }

    @Test
    public void syncPdcKeepsQuestionsOnlyForAPdcDistributor() throws Exception {
        registered("D1001", "DB11");
        SyncCashMemo sync = openFromMenu();
        sync.findViewById(R.id.syncpdc).performClick();
        QuestionDatabaseHelper questions = new QuestionDatabaseHelper(context());
        // The sync finishes after the click returns, so the test polls until all ten questions are
        // stored.
        waitFor(() -> questions.getSize() == 10);
        assertTrue(new SessionManager(context()).getDisplayQuestions());

        registered("D2002", "DB22");
        sync = openFromMenu();
        sync.findViewById(R.id.syncpdc).performClick();
        waitFor(() -> questions.getSize() == 0);
    }
}

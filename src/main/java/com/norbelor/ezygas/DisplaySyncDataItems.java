/*
 * Lists the locally stored sync records for one status passed in the "STATUS" extra. The screen is
 * titled by that status, the records are shown through DisplayAdapter, and a toast appears when
 * none match.
 */
package com.norbelor.ezygas;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.ezygas.adapter.DisplayAdapter;
import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;

import java.util.ArrayList;

/**
 * Class Name DisplaySyncDataItems
 *
 */
public class DisplaySyncDataItems extends SmartLPG {
    SyncDatabaseHelper syncDatabaseHelper;
    ListView listDisplay;
    TextView headingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_displaysyncdataitems);
        headingView = findViewById(R.id.head_displaysyncdata);
        syncDatabaseHelper = new SyncDatabaseHelper(this);
        // "D", "U" and "P" choose the heading. Any other value keeps the layout's heading but
        // still runs the query. A missing extra makes equals throw.
        String statusFlag = getIntent().getStringExtra("STATUS");
        if (statusFlag.equals("D")) {
            headingView.setText(getResources().getString(R.string.DeliveryList));
        } else if (statusFlag.equals("U")) {
            headingView.setText(getResources().getString(R.string.UnDeliveryList));
        } else if (statusFlag.equals("P")) {
            headingView.setText(getResources().getString(R.string.PendingList));
        }
        ArrayList<SyncData> statusList = syncDatabaseHelper.getStatusSelectedSyncDataItemList(statusFlag);
        listDisplay = findViewById(R.id.list_display);
        // With an empty result no adapter is set, so the list stays blank and only the toast
        // appears.
        if (statusList.size() > 0) {
            DisplayAdapter displayAdapter = new DisplayAdapter(this, statusList);
            listDisplay.setAdapter(displayAdapter);
        } else {
            showToastMsg(getResources().getString(R.string.Nodataitemsinthelist));
        }
    }

}

/*
 * Fills the three offline queues directly: two deliveries, two undeliveries and three inspection
 * steps. It then opens the upload screen and presses each upload button in turn. A queue counts as
 * sent once it is empty, and then the consumer status or inspection record in the back office is
 * checked. PROCESS and UNDELIVERY are the request URLs stored with each row, filled in per
 * consumer with String.format. The second test queues two deliveries; one run leaves one row
 * behind, and a second tap sends it.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.norbelor.ezygas.data.ImageData;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.OfflineUndeliveryData;
import com.norbelor.ezygas.data.OfflineUndeliveryDatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;

import backoffice.BackOffice;

/** J23: UploadServer replays the queues the delivery screens fill offline, deleting each row the back office confirms. */
public class UploadServerTest extends Screens {

    /**
     * The template has two %s slots, consumer number then PIN. The amount is fixed at 850.00, so a
     * row with any other amount must replace the camt parameter.
     */
    private static final String PROCESS = PORTAL + "process.aspx?&consno=%s&DelBoy=DB11&PIN=%s&pc1=0.0&pc2=0.0&param=Y&cl=F"
            + "&camt=850.00&wamt=0&consflag=M&tranref=0&imei=" + IMEI + "&merchant=D1001&paymode=CA&Discount=&TranType=Online&payCloseType=CA";
    private static final String UNDELIVERY = PORTAL + "undelivery.aspx?&consno=%s&DelBoy=DB11&remarkcode=1&Lat=0.0&Lon=0.0&imei="
            + IMEI + "&merchant=D1001";

    /**
     * Reads the consumer's status string as the back office stored it. The tests expect "D" after
     * a delivery upload and "U" after an undelivery upload.
     */
    private static String status(String consumer) {
        return BackOffice.find("consumers", "number", consumer).get("status").getAsString();
    }

    private static void inspectionStep(ImageDatabaseHelper queue, String step, String method, JSONObject params) {
        ImageData row = new ImageData();
        // Each id is the consumer number plus the step, "100000131" to "100000133", so the three
        // rows stay distinct.
        row.setId("10000013" + step);
        row.setImg_url("https://api.gas-company.example/webapi/api/");
        row.setImg_method(method);
        row.setImg_param(params.toString());
        queue.addImageItem(row);
    }

    @Test
    public void everyQueuedRowIsSentAndDeletedOnceConfirmed() throws Exception {
        registered("D1001", "DB11");
        // Unix time in seconds, shared by every row this test queues.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        OfflineDatabaseHelper deliveries = new OfflineDatabaseHelper(context());
        for (String[] consumer : new String[][] {{"10000013", "3690"}, {"10000014", "4826"}}) {
            OfflineData row = new OfflineData();
            row.setConsumerNo(consumer[0]);
            row.setPaymentMode("Cash");
            row.setAmount("850.00");
            row.setTransRefNo("0");
            row.setUrl(String.format(PROCESS, consumer[0], consumer[1]));
            row.setTimeStamp(now);
            row.setFlag("I");
            deliveries.addOfflineItem(row);
        }
        OfflineUndeliveryDatabaseHelper undeliveries = new OfflineUndeliveryDatabaseHelper(context());
        for (String consumer : new String[] {"10000015", "10000016"}) {
            OfflineUndeliveryData row = new OfflineUndeliveryData();
            row.setConsumerNo(consumer);
            row.setUrl(String.format(UNDELIVERY, consumer));
            row.setTimeStamp(now);
            undeliveries.addOfflineItem(row);
        }
        ImageDatabaseHelper inspections = new ImageDatabaseHelper(context());
        inspectionStep(inspections, "1", "SetInspectionsummery?", new JSONObject().put("DistributorCode", "D1001")
                .put("ConsumerNo", "10000013").put("DboyCode", "DB11").put("CashMemoNo", "CM0013").put("DboyImeiNo", IMEI)
                .put("Img1", "IMAGE_1.jpg").put("Latitude", "0.0").put("Longitude", "0.0"));
        inspectionStep(inspections, "2", "SetImgByte?", new JSONObject().put("ImageName", "IMAGE_1.jpg").put("Data", "/9j/2Q=="));
        inspectionStep(inspections, "3", "SetInspectionDetails?", new JSONObject().put("distributorCode", "D1001")
                .put("ConsumerNo", "10000013").put("CashMemoNo", "CM0013").put("QrefNo_Qans", "Q01*Y,Q02*N").put("LastUpdateBy", "DB11"));

        MainMenu menu = open(MainMenu.class);
        menu.findViewById(R.id.submit_uploadserver).performClick();
        UploadServer upload = open(UploadServer.class, shadowOf(menu).getNextStartedActivity());
        Button delivery = upload.findViewById(R.id.submit_delivery);
        // The labels carry queue sizes: two delivery rows, and three PDC rows because each
        // inspection step is a row of its own.
        assertEquals(upload.getString(R.string.UploadDelivery) + " (2)", delivery.getText().toString());
        assertEquals(upload.getString(R.string.UploadPDC) + " (3)", ((Button) upload.findViewById(R.id.submit_pdc)).getText().toString());

        delivery.performClick();
        // Rows are deleted as the back office confirms them, so an empty queue means both
        // deliveries were accepted.
        waitFor(() -> deliveries.getOfflineItemList().isEmpty());
        assertEquals("D", status("10000013"));
        assertEquals("D", status("10000014"));
        waitForToast(upload.getString(R.string.DataUploadtoServerSuccessfully));

        upload.findViewById(R.id.submit_non_delivery).performClick();
        waitFor(() -> undeliveries.getOfflineItemList().isEmpty());
        assertEquals("U", status("10000015"));
        assertEquals("U", status("10000016"));

        upload.findViewById(R.id.submit_pdc).performClick();
        // All three steps must be sent before the check below; the last step carries the answers
        // string stored in the inspection record.
        waitFor(() -> inspections.getSize() == 0);
        assertEquals("Q01*Y,Q02*N", BackOffice.find("inspections", "consumer", "10000013").get("answers").getAsString());
    }

    @Test
    public void aSecondTapSendsTheRowsTheFirstRunLeft() throws Exception {
        registered("D1001", "DB11");
        OfflineDatabaseHelper deliveries = new OfflineDatabaseHelper(context());
        for (String[] consumer : new String[][] {{"10000017", "7159", "850.00"}, {"10000016", "6048", "800.00"}}) {
            OfflineData row = new OfflineData();
            row.setConsumerNo(consumer[0]);
            row.setPaymentMode("Cash");
            row.setAmount(consumer[2]);
            row.setTransRefNo("0");
            // The template fixes camt=850.00, so the row's own amount is swapped in; the second
            // row's URL carries 800.00 to match setAmount.
            row.setUrl(String.format(PROCESS, consumer[0], consumer[1]).replace("camt=850.00", "camt=" + consumer[2]));
            row.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));
            row.setFlag("I");
            deliveries.addOfflineItem(row);
        }
        UploadServer upload = open(UploadServer.class);
        Button delivery = upload.findViewById(R.id.submit_delivery);
        delivery.performClick();
        // The first run ends on the already-delivered toast with one of the two rows still queued;
        // the test does not check which one.
        waitForToast(upload.getString(R.string.AlreadyDelivered));
        assertEquals(1, deliveries.getOfflineItemList().size());

        // Tapping again uploads what is left, until the queue is empty.
        delivery.performClick();
        waitFor(() -> deliveries.getOfflineItemList().isEmpty());
        assertEquals("D", status("10000017"));
    }
}

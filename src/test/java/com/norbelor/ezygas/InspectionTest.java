/*
 * Walks the inspection step between PIN verification and payment: questions synced from the
 * server, the answers, a camera photo, and their upload to the inspections and images tables.
 * questionsFor loads the questions and verifies the consumer, answerAndPhotograph fills in and
 * submits the answers and photo, and assertInspected checks the stored record. Offline, the upload
 * is kept in the local image database and posted later from the main menu's submit PDC button.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.data.QuestionData;
import com.norbelor.ezygas.data.QuestionDatabaseHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

import backoffice.BackOffice;

/** J8: the inspection questions and photo (SetInspectionsummery, SetImgByte, SetInspectionDetails) before payment. */
public class InspectionTest extends Screens {

    /**
     * Expected answers as qrefno*answer pairs, sorted and in the form TreeSet.toString prints
     * them: Q02 is answered no and the rest yes.
     */
    private static final String ANSWERS = "[Q01*Y, Q02*N, Q03*Y, Q04*Y, Q05*Y, Q06*Y, Q07*Y, Q08*Y, Q09*Y, Q10*Y]";

    /** "Sync PDC" fills the questions, then the consumer's verified delivery opens them. */
    private static Questions questionsFor(MainMenu menu, String consumer, String pin) throws Exception {
        menu.findViewById(R.id.sync_cashmemo).performClick();
        SyncCashMemo sync = open(SyncCashMemo.class, waitForNext(menu, SyncCashMemo.class));
        sync.findViewById(R.id.syncpdc).performClick();
        // Waits until all ten questions are stored locally before the consumer is verified.
        waitFor(() -> new QuestionDatabaseHelper(context()).getSize() == 10);
        CardReaderConsumerPin screen = pinScreen(menu);
        submitPin(screen, consumer, pin);
        // With the questions loaded, a verified consumer opens Questions instead of Payment.
        return open(Questions.class, waitForNext(screen, Questions.class));
    }

    /** Answers every question (Q02 "no"), takes the photo and submits. */
    private static ImageNameUpload answerAndPhotograph(Questions questions) throws Exception {
        ListView list = questions.findViewById(R.id.list_questions);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            boolean no = "Q02".equals(((QuestionData) list.getAdapter().getItem(i)).getQrefno());
            // Each row view is built fresh from the adapter and its radio button clicked: no for
            // Q02, yes for all others.
            list.getAdapter().getView(i, null, list).findViewById(no ? R.id.radio_no : R.id.radio_yes).performClick();
        }
        questions.findViewById(R.id.btn_submit).performClick();
        ImageNameUpload upload = open(ImageNameUpload.class, waitForNext(questions, ImageNameUpload.class));
        upload.findViewById(R.id.btn_upload).performClick();
        // The upload button starts the camera capture intent, which is checked by its action.
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result returns a 64 by 48 bitmap in the data extra, the form a thumbnail
        // capture result takes.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The success image becomes visible once a photo is received.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.img_success).getVisibility());
        upload.findViewById(R.id.btn_submit_imgname).performClick();
        return upload;
    }

    private static void assertInspected(String consumer, String cashMemo) {
        JsonObject inspection = BackOffice.find("inspections", "consumer", consumer);
        assertEquals(cashMemo, inspection.get("cashMemo").getAsString());
        // The answers arrive comma-joined in any order; putting them in a TreeSet sorts them so
        // they can be compared with ANSWERS.
        assertEquals(ANSWERS, new TreeSet<>(Arrays.asList(inspection.get("answers").getAsString().split(","))).toString());
        assertEquals("DB11", inspection.get("DboyCode").getAsString());
        assertEquals(IMEI, inspection.get("DboyImeiNo").getAsString());
        // The image name stored in Img1 must also exist as a row in the images table.
        assertEquals(inspection.get("Img1").getAsString(), BackOffice.find("images", "name", inspection.get("Img1").getAsString()).get("name").getAsString());
    }

    @Test
    public void answersAndPhotoAreStoredThenPaymentOpens() throws Exception {
        MainMenu menu = started("D1001", "DB11");
        ImageNameUpload upload = answerAndPhotograph(questionsFor(menu, "10000304", "9753"));
        Intent payment = waitForNext(upload, Payment.class);
        assertInspected("10000304", "CM5304");
        assertEquals("CA", payment.getStringExtra("paymentflag"));
        assertEquals("1", payment.getStringExtra("quantity"));
        open(Payment.class, payment);
    }

    @Test
    public void offlineInspectionIsQueuedAndSubmitPdcPostsIt() throws Exception {
        MainMenu menu = started("D1001", "DB11");
        Questions questions = questionsFor(menu, "10000305", "3141");
        network(false);
        waitForNext(answerAndPhotograph(questions), Payment.class);
        // Offline, the submit leaves three rows in the local image database.
        assertEquals(3, new ImageDatabaseHelper(context()).getSize());
        menu.findViewById(R.id.submit_pdc).performClick();
        // Pressing submit PDC while still offline posts nothing to the server.
        assertNull(BackOffice.find("inspections", "consumer", "10000305"));

        network(true);
        menu.findViewById(R.id.submit_pdc).performClick();
        // Back online, submit PDC drains the local rows to zero, after which the inspection is
        // found on the server.
        waitFor(() -> new ImageDatabaseHelper(context()).getSize() == 0);
        assertInspected("10000305", "CM5305");
    }
}

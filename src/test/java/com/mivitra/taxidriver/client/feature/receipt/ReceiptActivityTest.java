package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.TripRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The receipts of trips the driver was paid for: the paged list, a receipt's detail, e-mail and
 * print.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    /** Sends an action on the app's socket and waits for its reply. */
    private static AppResponse emit(String action, JSONObject data) {
        AtomicReference<AppResponse> reply = new AtomicReference<>();
        QUPService.getInstance().callSocketAbstract(new RequestEvent(data, action, (name, response) -> reply.set(response)));
        AppRun.waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Trips dispatched on board, dropped off and paid in cash on the app's socket. */
    private void paidTrips(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Map<String, Object> job = TripRun.job();
            job.put("status", "engaged");
            String bookId = String.valueOf(trip.run.server.dispatch("assignedJob", job).get("bookId"));
            emit("drop", new JSONObject().put("bookId", bookId).put("address", "First St SE")
                    .put("lat", 38.8899).put("lng", -77.0091));
            RequestEvent complete = new RequestEvent(new JSONObject().put("bookId", bookId).put("paymentType", 0)
                    .put("total", 12.5), "complete", null);
            complete.setMode(1);
            QUPService.getInstance().callSocketAbstract(complete);
            assertNotNull(trip.await("complete"));
        }
    }

    @Test
    public void receiptsAreListedAndPaged() throws Exception {
        paidTrips(21);
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvReceipts);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        list.setSelection(19);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 21);
    }

    private ReceiptDetailActivity detail() throws Exception {
        paidTrips(1);
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvReceipts);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ReceiptDetailActivity detail = Robolectric.buildActivity(ReceiptDetailActivity.class, intent).setup().get();
        AppRun.idle();
        return detail;
    }

    @Test
    public void detailIsShownAndMailedOnlyToAValidAddress() throws Exception {
        ReceiptDetailActivity detail = detail();
        assertEquals(12.5, PendingReceiptFragmentTest.amount(detail.findViewById(R.id.tvTotalCloseReceipt)), 0.001);
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_printer).isVisible());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_email_receipt));
        AlertDialog mail = TripRun.dialog();
        ((EditText) mail.findViewById(R.id.edtEmailTo)).setText("ann@");
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(detail.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertNull(trip.run.server.await("sendMailApp", 500));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_email_receipt));
        mail = TripRun.dialog();
        ((EditText) mail.findViewById(R.id.edtEmailTo)).setText("ann@mail.example");
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("ann@mail.example", ((Map<?, ?>) trip.await("sendMailApp")).get("email"));
        String sent = detail.getString(R.string.send_receipt_ok, "ann@mail.example");
        AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printSendsTheSlipToTheMeter() throws Exception {
        ReceiptDetailActivity detail = detail();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_printer));
        AppRun.idle();
        assertEquals(detail.getString(R.string.print_sent), ShadowToast.getTextOfLatestToast());
    }
}

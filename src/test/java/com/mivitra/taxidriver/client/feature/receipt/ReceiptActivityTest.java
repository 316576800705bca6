/*
 * Checks the receipt screens against a fake server. Each test gets a fresh TripRun and closes it
 * in tearDown. paidTrips seeds tickets for driver drv-1, and the tests then drive ReceiptActivity
 * and ReceiptDetailActivity through their views and menu items. The detail helper clicks the only
 * list row, takes the Intent that click started and builds the detail activity from it, so the
 * e-mail and print tests both start from one seeded receipt. Results are read from adapter counts,
 * toasts and the requests the server records.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The receipts of trips the driver was paid for: the paged list, a receipt's detail, e-mail and
 * print.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {
    /**
     * Created anew in setUp and closed in tearDown, so no server or app state carries from one
     * test to the next.
     */
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    /** Receipts of trips drv-1 was paid for, as the server keeps them. */
    private void paidTrips(int count) {
        // Ticket i gets bookId 2000 + i, so 21 tickets carry ids 2000 to 2020. All other fields
        // are equal, and the detail test reads the total of 12.5 back.
        for (int i = 0; i < count; i++) {
            Map<String, Object> ticket = new HashMap<>();
            ticket.put("bookId", String.valueOf(2000 + i));
            ticket.put("currencyISO", "USD");
            ticket.put("pickup", "1600 Pennsylvania Ave NW");
            ticket.put("destination", "First St SE");
            ticket.put("customerName", "Pat Rider");
            ticket.put("fare", 10.0);
            ticket.put("subTotal", 10.0);
            ticket.put("total", 12.5);
            ticket.put("paymentType", 0);
            trip.run.server.addTicket("drv-1", ticket);
        }
    }

    @Test
    public void receiptsAreListedAndPaged() {
        // 21 tickets against a first page of 20 rows means exactly one row has to arrive on the
        // second page.
        paidTrips(21);
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvReceipts);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        // Selecting row 19, the last loaded one, makes the list ask for the next page, which
        // brings the count from 20 to 21.
        list.setSelection(19);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void refreshAfterAnEmptyListShowsTheRowsWithoutTheEmptyText() {
        // No tickets are seeded before the activity opens, so the first load is empty and the
        // no-result text must become visible.
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        View empty = activity.findViewById(R.id.tvNoResult);
        AppRun.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        paidTrips(1);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as if the user pulled to refresh.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        ListView list = activity.findViewById(R.id.lvReceipts);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
        // Once the row has arrived, the empty text must be hidden again rather than left over the
        // list.
        assertEquals(View.GONE, empty.getVisibility());
    }

    /**
     * Waits for both the adapter count and the ListView's child count, because getChildAt(0) below
     * needs a laid-out row to click. The Intent started by that click carries the receipt into the
     * detail activity.
     */
    private ReceiptDetailActivity detail() {
        paidTrips(1);
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvReceipts);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ReceiptDetailActivity detail = Robolectric.buildActivity(ReceiptDetailActivity.class, intent).setup().get();
        // Lets the work the detail activity posted while being set up run before the tests read
        // its views.
        AppRun.idle();
        return detail;
    }

    @Test
    public void detailIsShownAndMailedOnlyToAValidAddress() throws Exception {
        ReceiptDetailActivity detail = detail();
        // 12.5 is the total every ticket in paidTrips carries.
        assertEquals(12.5, PendingReceiptFragmentTest.amount(detail.findViewById(R.id.tvTotalCloseReceipt)), 0.001);
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        // The printer item is hidden in this menu. The print test below selects it directly
        // through onOptionsItemSelected.
        assertFalse(menu.findItem(R.id.action_printer).isVisible());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_email_receipt));
        AlertDialog mail = TripRun.dialog();
        ((EditText) mail.findViewById(R.id.edtEmailTo)).setText("ann@");
        // An address with no domain after the @ must give the invalid-address toast. The null from
        // await within 500 ms shows that no sendMailApp request went out.
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(detail.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertNull(trip.run.server.await("sendMailApp", 500));

        // The menu item is selected again to get a fresh dialog for the second attempt.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_email_receipt));
        mail = TripRun.dialog();
        ((EditText) mail.findViewById(R.id.edtEmailTo)).setText("ann@mail.example");
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The address typed into the dialog is sent as the email field of the sendMailApp request.
        assertEquals("ann@mail.example", ((Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "sendMailApp")).get("email"));
        String sent = detail.getString(R.string.send_receipt_ok, "ann@mail.example");
        // The success toast names the address and comes only after the server answers, so the test
        // waits for it instead of asserting at once.
        AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printSendsTheSlipToTheMeter() throws Exception {
        ReceiptDetailActivity detail = detail();
        // Selecting the printer item straight from code runs the print path. The print_sent toast
        // shows the slip was handed on.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_printer));
        AppRun.idle();
        assertEquals(detail.getString(R.string.print_sent), ShadowToast.getTextOfLatestToast());
    }
}

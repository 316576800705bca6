/*
 * Takes a job through offer, pick-up and drop-off to its pending receipt, then checks the receipt
 * page. It covers fare editing, surcharges and an optional service, saved state, cash through to
 * the closed receipt, a refused fleet-card payment, and the QR code dialog. pendingReceipt, sent
 * and amount are static so InputCCActivityTest can reuse them to reach its card entry and read
 * requests. setUp builds a fresh TripRun and receipt for every test.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The pending receipt of a trip taken through the app (offer, pick-up, drop-off) against the
 * stand-in server: its fare breakdown, the edits, and the payments the fleet takes.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingReceiptFragmentTest {
    private TripRun trip;
    private PendingReceiptFragment page;

    /** A job with one optional service, taken to its drop-off; returns the pending receipt, filled. */
    static PendingReceiptFragment pendingReceipt(TripRun trip) {
        // The one service is optional, inactive at first and worth 4.0; the surcharge test ticks
        // it and expects the subtotal to grow by exactly that fee.
        Map<String, Object> job = TripRun.job();
        Map<String, Object> service = new HashMap<>();
        service.put("name", "Child seat");
        service.put("fee", 4.0);
        service.put("type", "Optional");
        service.put("active", false);
        job.put("services", Collections.singletonList(service));
        job.put("serviceActive", true);
        trip.accept(trip.offer("rqJob", job));
        // Pick-up and drop-off each ask for confirmation; waitForPage returns once the next page
        // is showing.
        TripRun.click(trip.page().getView().findViewById(R.id.btnCustomerPickUp));
        TripRun.confirm();
        DropOffFragment dropOff = trip.waitForPage(DropOffFragment.class);
        TripRun.click(dropOff.getView().findViewById(R.id.btnDropOff));
        TripRun.confirm();
        PendingReceiptFragment page = trip.waitForPage(PendingReceiptFragment.class);
        // The receipt arrives after the page, so callers always get a page whose getReceipt is
        // set.
        AppRun.waitFor(() -> page.getReceipt() != null);
        return page;
    }

    /** Waits, running the main looper, for the next request of that name to reach the server. */
    static Object sent(TripRun trip, String action) {
        return AppRun.received(trip.run.server, action);
    }

    /** An amount as shown, e.g. "$12.34" gives 12.34 (the fleet's currency has two decimals). */
    static double amount(View view) {
        // Signs and separators are dropped along with the currency symbol, so a negative amount
        // reads as positive, and text without digits throws NumberFormatException.
        return Long.parseLong(((TextView) view).getText().toString().replaceAll("[^0-9]", "")) / 100.0;
    }

    private View view(int id) {
        return page.getView().findViewById(id);
    }

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
        page = pendingReceipt(trip);
    }

    @After
    public void tearDown() {
        trip.close();
    }

    @Test
    public void fareEditedInPlaceRecomputesTheTotal() {
        double subTotal = amount(view(R.id.tvSubTotal));
        double total = amount(view(R.id.tvTotalReceipt));
        double fare = amount(view(R.id.editBasicFare));
        ((EditText) view(R.id.editBasicFare)).setText("5000");
        AppRun.idle();
        assertEquals(50.0, amount(view(R.id.editBasicFare)), 0.001);
        assertEquals(subTotal + 50.0 - fare, amount(view(R.id.tvSubTotal)), 0.001);
        // 10 % tax on top of the subtotal, so the total moves by more than the fare did
        assertTrue(Math.abs(amount(view(R.id.tvTotalReceipt)) - total) > Math.abs(50.0 - fare));
    }

    @Test
    public void surchargesAndServicesChangeTheSubtotal() {
        double subTotal = amount(view(R.id.tvSubTotal));
        TripRun.click(view(R.id.imEdiSubTotal));
        AlertDialog surcharges = TripRun.dialog();
        ((EditText) surcharges.findViewById(R.id.edtOtherFee)).setText("250");
        TripRun.click(surcharges.findViewById(R.id.llAddlServices));
        AlertDialog services = TripRun.dialog();
        ListView list = services.findViewById(R.id.lvAddiFees);
        AppRun.idle();
        // The row is ticked through its checkbox, not through a click on the list row.
        list.getChildAt(0).findViewById(R.id.cbAction).performClick();
        // bound again, as when it scrolls back into view, the row keeps the tick that is counted
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        AppRun.idle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cbAction)).isChecked());
        // Closing the services dialog puts the 4.0 fee into the surcharge dialog, and closing that
        // one updates the page: the subtotal grows by 2.5 + 4.0 = 6.5.
        services.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(4.0, amount(surcharges.findViewById(R.id.tvAddlServicesFee)), 0.001);
        surcharges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(subTotal + 2.5 + 4.0, amount(view(R.id.tvSubTotal)), 0.001);
    }

    @Test
    public void stateIsSavedWhileTheReceiptIsStillAsked() {
        // A second page added through trip.add with 9999 under receipt; the saved Bundle must hand
        // back the same id.
        PendingReceiptFragment asking = trip.add(new PendingReceiptFragment(), "receipt", "9999");
        Bundle state = new Bundle();
        asking.onSaveInstanceState(state);
        assertEquals("9999", state.getString("receipt"));
    }

    @Test
    public void cashReachesTheClosedReceiptAndBackToMain() throws Exception {
        String bookId = page.getReceipt().getBookId();
        TripRun.click(view(R.id.btnCash));
        TripRun.confirm();
        Map<?, ?> sent = (Map<?, ?>) sent(trip, "complete");
        // Cash is sent as paymentType 0, and the book must be gone from the store once the closed
        // receipt has started.
        assertEquals(0, ((Number) sent.get("paymentType")).intValue());
        Intent closed = trip.run.waitForStarted(ClosedReceiptActivity.class);
        assertFalse(SqlPersistentStore.getInstance(trip.main).hasBook(bookId));
        ClosedReceiptActivity receipt = Robolectric.buildActivity(ClosedReceiptActivity.class, closed).setup().get();
        // Back from the closed receipt must start the main activity and finish the receipt.
        receipt.onBackPressed();
        assertNotNull(trip.run.waitForStarted(QUpMainActivity.class));
        assertTrue(receipt.isFinishing());
    }

    @Test
    public void refusedPaymentShowsItsMessage() throws Exception {
        Map<String, Object> house = new HashMap<>();
        house.put("type", "fleetCard");
        house.put("gateway", "");
        house.put("isActive", false);
        // One inactive fleetCard house with an empty gateway; the test expects the server to
        // refuse the complete request and the page to show error_406 text.
        trip.run.server.configure("micab", Collections.singletonMap("paymentClearanceHouses",
                Collections.singletonList(house)));
        TripRun.click(view(R.id.btnFleetCard));
        TripRun.confirm();
        assertNotNull(sent(trip, "complete"));
        String expected = page.getString(R.string.error_406);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message().startsWith(expected));
        // After the refusal the fleet-card button must be clickable again.
        assertTrue(view(R.id.btnFleetCard).isClickable());
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns empty when the latest dialog has no standard message view, so the wait keeps
        // polling rather than throwing.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void qrCodeDialogShowsTheCodeAndClosingEnablesTheButton() {
        // enableQRcode prepares the button, but the test still sets it visible itself before
        // tapping.
        page.enableQRcode();
        View button = view(R.id.btnQRcode);
        button.setVisibility(View.VISIBLE);
        TripRun.click(button);
        // The button stays disabled while the QR dialog is open, and the negative button makes it
        // clickable again.
        assertFalse(button.isClickable());
        AlertDialog qr = TripRun.dialog();
        assertNotNull(((android.widget.ImageView) qr.findViewById(R.id.ivQRCode)).getDrawable());
        qr.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(button.isClickable());
    }
}

/*
 * Checks the driver report and the screens it opens against a fake server. setUp gives fleet micab
 * two currencies, USD then EUR, signs driver drv-1 in, builds the main activity and records now as
 * the reference time for ticket dates. openReport reaches the report fragment through the
 * navigation drawer, and ticket seeds completed trips. The tests cover totals per period and
 * currency, paging and refresh of the settlement history, the booking list dialog and the e-mailed
 * report.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.mivitra.taxidriver.AppRun.idle;
import static com.mivitra.taxidriver.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. The last factor is long, so the product is computed in
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private AppRun run;
    private QUpMainActivity main;
    /**
     * Taken after sign-in. It is used both as the completion time of current tickets and as the
     * expected startDate of the mailed report.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Map<String, Object> changes = new HashMap<>();
        // The order of this list fixes the spinner positions: USD at 0, EUR at 1.
        changes.put("currencies", Arrays.asList(currency("USD", "$"), currency("EUR", "€")));
        run.server.configure("micab", changes);
        Intent intent = run.signIn("2025550101", "drive123", QUpMainActivity.class);
        main = Robolectric.buildActivity(QUpMainActivity.class, intent).setup().get();
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        run.close();
    }

    private ReportFragment openReport() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer's report item is handed straight to onNavigationItemSelected. The idle that
        // follows lets the fragment transaction commit before findFragmentById reads main_frame.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_report));
        idle();
        return (ReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** A completed trip of the signed-in driver, paid by paymentType (0 cash). */
    private void ticket(String bookId, String currencyIso, double total, int paymentType, long completedAt) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("bookId", bookId);
        ticket.put("currencyISO", currencyIso);
        ticket.put("total", total);
        // Every seeded ticket carries a tip of 1.0.
        ticket.put("tip", 1.0);
        ticket.put("paymentType", paymentType);
        ticket.put("completedAt", completedAt);
        run.server.addTicket("drv-1", ticket);
    }

    private static Map<String, Object> currency(String iso, String symbol) {
        Map<String, Object> currency = new HashMap<>();
        currency.put("iso", iso);
        currency.put("symbol", symbol);
        return currency;
    }

    @Test
    public void totalsForThePeriodAndTheCurrency() {
        // Three tickets fall in the current period: USD 20 cash, USD 30 non-cash and EUR 15. The
        // USD 50 ticket is dated the 2nd of last month.
        ticket("1001", "USD", 20, 0, now);
        ticket("1002", "USD", 30, 1, now);
        ticket("1003", "EUR", 15, 1, now);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 2 always exists, so the date stays inside the previous month whatever today's day
        // is.
        lastMonth.set(Calendar.DAY_OF_MONTH, 2);
        ticket("1004", "USD", 50, 1, lastMonth.getTimeInMillis());
        ReportFragment report = openReport();
        // In USD for the default period, 2 rides total 20 + 30 = 50, and cash received counts only
        // the paymentType 0 ticket, 20. The last-month ticket is left out.
        waitFor(() -> "2".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("USD", 50), report.tvTotalRidesPayment.getText().toString());
        assertEquals(NumberUtils.roundNumber("USD", 20), report.tvCashReceived.getText().toString());
        assertEquals(report.tvTotalNetEarnings.getText().toString(), report.tvNetEarningsBottom.getText().toString());

        report.spnCurrencies.setSelection(1);
        // setSelection alone does not deliver the callback here, so the listener is called with
        // position 1 (EUR): 1 ride, 15.
        report.spnCurrencies.getOnItemSelectedListener().onItemSelected(report.spnCurrencies, null, 1, 1);
        waitFor(() -> "1".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("EUR", 15), report.tvTotalRidesPayment.getText().toString());

        report.tvWhatDate.performClick();
        idle();
        ListView periods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks row 3 of the period dialog. By the counts that follow, that period holds the
        // last-month ticket and none of today's: 0 rides in EUR, then 1 ride of 50 in USD.
        periods.performItemClick(null, 3, 3);
        waitFor(() -> "0".equals(report.tvTotalRides.getText().toString()));
        report.spnCurrencies.setSelection(0);
        report.spnCurrencies.getOnItemSelectedListener().onItemSelected(report.spnCurrencies, null, 0, 0);
        waitFor(() -> "1".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("USD", 50), report.tvTotalRidesPayment.getText().toString());
    }

    @Test
    public void settlementHistoryIsPagedAndRefreshed() throws Exception {
        // 25 USD tickets of 10 each, one per day going back from now.
        for (int i = 0; i < 25; i++) {
            ticket(String.valueOf(2000 + i), "USD", 10, 1, now - i * DAY);
        }
        SettlementActivity settlement = openSettlement();
        assertEquals(20, settlement.adapter.getCount());
        // The settled total is 25 × 10 = 250 even though only 20 rows are loaded, so it covers the
        // whole history, not just the first page.
        assertEquals(NumberUtils.roundNumber("USD", 250), settlement.tvTotalSettlePaid.getText().toString());

        // First visible 0, 20 visible and 20 in total means the last row is on screen. That asks
        // for the next page, which adds the remaining 5.
        settlement.onScroll(settlement.lvAllSettlement, 0, 20, 20);
        waitFor(() -> settlement.adapter.getCount() == 25);

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(settlement.swipe_refresh_list, "mListener")).onRefresh();
        // The refresh called above through the private mListener field empties the adapter at
        // once, then reloads only the first page of 20.
        assertEquals(0, settlement.adapter.getCount());
        waitFor(() -> settlement.adapter.getCount() == 20);
    }

    @Test
    public void anEmptyNextSettlementPageEndsTheProgress() {
        // Exactly one full page of 20, so the page requested by scrolling comes back empty.
        for (int i = 0; i < 20; i++) {
            ticket(String.valueOf(2000 + i), "USD", 10, 1, now - i * DAY);
        }
        SettlementActivity settlement = openSettlement();
        settlement.onScroll(settlement.lvAllSettlement, 0, 20, 20);
        // The progress bar shows as soon as the scroll reaches the end and must be hidden once the
        // empty page arrives, with the 20 rows kept.
        assertEquals(View.VISIBLE, settlement.pbSettlement.getVisibility());
        waitFor(() -> settlement.pbSettlement.getVisibility() == View.GONE);
        assertEquals(20, settlement.adapter.getCount());
    }

    private SettlementActivity openSettlement() {
        ReportFragment report = openReport();
        report.tvSettlement.performClick();
        // The settlement link in the report starts the activity. The Intent it started is used to
        // build it.
        return Robolectric.buildActivity(SettlementActivity.class, run.waitForStarted(SettlementActivity.class)).setup().get();
    }

    @Test
    public void bookingDetailsListThePeriodsBookings() {
        ticket("3001", "USD", 12, 0, now);
        ticket("3002", "USD", 18, 1, now);
        // The 40-day-old ticket lies outside the default period, so the booking dialog lists only
        // the two current ones.
        ticket("3003", "USD", 40, 1, now - 40 * DAY);
        ReportFragment report = openReport();
        report.onBookingDetailsClick();
        // The list arrives after a request, so the test waits until the newest dialog is an
        // AlertDialog with a list view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, rows.getAdapter().getCount());
        // Rows begin with the bookId and include the formatted total.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("3001"));
        assertTrue(rows.getAdapter().getItem(1).toString().contains(NumberUtils.roundNumber("USD", 18)));
    }

    @Test
    public void reportEmailRefusesAnInvalidAddress() throws Exception {
        ReportFragment report = openReport();
        // A domain without a dot is refused locally: a toast and no sendMailApp request within 300
        // ms.
        sendTo(report, "ann@mail");
        assertEquals(report.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertNull(run.server.await("sendMailApp", 300));

        sendTo(report, "ann@mail.example");
        @SuppressWarnings("unchecked")
        Map<String, Object> mail = (Map<String, Object>) run.server.await("sendMailApp", 5000);
        // The request carries type 3, the address, and a startDate equal to now formatted as
        // yyyy-MM-dd in the US locale.
        assertEquals(3, ((Number) mail.get("type")).intValue());
        assertEquals("ann@mail.example", mail.get("email"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), mail.get("startDate"));
        waitFor(() -> report.getString(R.string.send_report_ok, "ann@mail.example").equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the e-mail dialog through onReceiptClick, fills edtEmailTo and presses the positive
     * button. Both idles let the dialog appear and let work posted by the click run before callers
     * check toasts.
     */
    private static void sendTo(ReportFragment report, String email) {
        report.onReceiptClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText(email);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}

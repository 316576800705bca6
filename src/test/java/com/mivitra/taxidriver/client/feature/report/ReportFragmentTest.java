package com.mivitra.taxidriver.client.feature.report;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.lang.reflect.Field;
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

import static com.mivitra.taxidriver.client.feature.report.SignedInApp.idle;
import static com.mivitra.taxidriver.client.feature.report.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private SignedInApp app;
    private long now;

    @Before
    public void setUp() throws Exception {
        Map<String, Object> changes = new HashMap<>();
        changes.put("currencies", Arrays.asList(currency("USD", "$"), currency("EUR", "€")));
        app = new SignedInApp(changes);
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static Map<String, Object> currency(String iso, String symbol) {
        Map<String, Object> currency = new HashMap<>();
        currency.put("iso", iso);
        currency.put("symbol", symbol);
        return currency;
    }

    @Test
    public void totalsForThePeriodAndTheCurrency() throws Exception {
        app.ticket("1001", "USD", 20, 0, now);
        app.ticket("1002", "USD", 30, 1, now);
        app.ticket("1003", "EUR", 15, 1, now);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 2);
        app.ticket("1004", "USD", 50, 1, lastMonth.getTimeInMillis());
        ReportFragment report = app.open(R.id.nav_report);
        waitFor(() -> "2".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("USD", 50), report.tvTotalRidesPayment.getText().toString());
        assertEquals(NumberUtils.roundNumber("USD", 20), report.tvCashReceived.getText().toString());
        assertEquals(report.tvTotalNetEarnings.getText().toString(), report.tvNetEarningsBottom.getText().toString());

        report.spnCurrencies.setSelection(1);
        report.spnCurrencies.getOnItemSelectedListener().onItemSelected(report.spnCurrencies, null, 1, 1);
        waitFor(() -> "1".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("EUR", 15), report.tvTotalRidesPayment.getText().toString());

        report.tvWhatDate.performClick();
        idle();
        ListView periods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        periods.performItemClick(null, 3, 3);
        waitFor(() -> "0".equals(report.tvTotalRides.getText().toString()));
        report.spnCurrencies.setSelection(0);
        report.spnCurrencies.getOnItemSelectedListener().onItemSelected(report.spnCurrencies, null, 0, 0);
        waitFor(() -> "1".equals(report.tvTotalRides.getText().toString()));
        assertEquals(NumberUtils.roundNumber("USD", 50), report.tvTotalRidesPayment.getText().toString());
    }

    @Test
    public void settlementHistoryIsPagedAndRefreshed() throws Exception {
        for (int i = 0; i < 25; i++) {
            app.ticket(String.valueOf(2000 + i), "USD", 10, 1, now - i * DAY);
        }
        ReportFragment report = app.open(R.id.nav_report);
        while (shadowOf(app.main).getNextStartedActivity() != null) {
            // only what the tap starts is looked at
        }
        report.tvSettlement.performClick();
        waitFor(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app.main).getNextStartedActivity();
        SettlementActivity settlement = Robolectric.buildActivity(SettlementActivity.class, intent).setup().get();
        assertEquals(20, settlement.adapter.getCount());
        assertEquals(NumberUtils.roundNumber("USD", 250), settlement.tvTotalSettlePaid.getText().toString());

        settlement.onScroll(settlement.lvAllSettlement, 0, 20, 20);
        waitFor(() -> settlement.adapter.getCount() == 25);

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(settlement.swipe_refresh_list)).onRefresh();
        assertEquals(0, settlement.adapter.getCount());
        waitFor(() -> settlement.adapter.getCount() == 20);
    }

    @Test
    public void bookingDetailsListThePeriodsBookings() throws Exception {
        app.ticket("3001", "USD", 12, 0, now);
        app.ticket("3002", "USD", 18, 1, now);
        app.ticket("3003", "USD", 40, 1, now - 40 * DAY);
        ReportFragment report = app.open(R.id.nav_report);
        report.onBookingDetailsClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("3001"));
        assertTrue(rows.getAdapter().getItem(1).toString().contains(NumberUtils.roundNumber("USD", 18)));
    }

    @Test
    public void reportEmailRefusesAnInvalidAddress() throws Exception {
        ReportFragment report = app.open(R.id.nav_report);
        sendTo(report, "ann@mail");
        assertEquals(report.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertNull(app.server.await("sendMailApp", 300));

        sendTo(report, "ann@mail.example");
        @SuppressWarnings("unchecked")
        Map<String, Object> mail = (Map<String, Object>) app.server.await("sendMailApp", 5000);
        assertEquals(3, ((Number) mail.get("type")).intValue());
        assertEquals("ann@mail.example", mail.get("email"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), mail.get("startDate"));
        waitFor(() -> report.getString(R.string.send_report_ok, "ann@mail.example").equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void sendTo(ReportFragment report, String email) {
        report.onReceiptClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText(email);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}

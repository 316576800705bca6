/*
 * Shows the driver's earnings report. onViewCreated hides the sections the fleet settings turn
 * off, fills the currency spinner, picks today's period and requests the totals. Currency changes,
 * pull-to-refresh and the period dialog all go through setPeriod and loadReport, which share the
 * date and currency fields. Settlement history, the booking list and the report e-mail are
 * separate socket requests. onSocketResponse handles every answer by matching the action string
 * its request was sent with, then updates the totals, opens SettlementActivity, lists the bookings
 * or shows a toast.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Currency;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.ReportTotal;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.ListReportResponse;
import com.mivitra.taxidriver.client.core.network.response.ListSettlementResponse;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's earnings for a period and a currency, with the settlement history, the period's
 * bookings and the report e-mail. Dates go to the server as yyyy-MM-dd, both ends inclusive.
 */
public class ReportFragment extends DriverFragment {

    /** Rows per settlement page; SettlementActivity pages by the same size. */
    private static final int SETTLEMENT_PAGE = 20;
    /**
     * Bookings listed per request; the list is fetched once from offset 0, so only the first 100
     * are shown.
     */
    private static final int BOOKING_ROWS = 100;
    /** Payment type filter of the booking list and the e-mail: -1 means every payment type. */
    private static final int ALL_PAYMENT_TYPES = -1;

    SwipeRefreshLayout swipe_refresh_list;
    TextView tvWhatDate;
    TextView tvTotalNetEarnings;
    TextView tvTotalRides;
    TextView tvTotalRidesPayment;
    TextView tvTotalTips;
    TextView tvGrossEarnings;
    TextView tvCashReceived;
    TextView tvTransactionFee;
    TextView tvDriverDeduc;
    TextView tvNetEarningsBottom;
    View viewAboveSettlement;
    TextView tvSettlement;
    LinearLayout llTransactionFee;
    LinearLayout llDriverDeduc;
    LinearLayout llCashReceive;
    LinearLayout llHidePrice;
    Spinner spnCurrencies;

    /**
     * Set together by setPeriod and read by every request, so a reload always uses the last chosen
     * period.
     */
    private String mStartDate;
    private String mEndDate;
    /**
     * Null when the fleet has no currencies, in which case requests and amount formatting receive
     * null.
     */
    private String mCurrencyIso;
    /**
     * Kept from sendReport so that the success toast can name the address once the reply arrives.
     */
    private String mEmailSent;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.nav_report);
        SqlPersistentStore store = SqlPersistentStore.getInstance(getActivity());
        FleetInfo fleetInfo = store.getFleetInfo();
        // Missing fleet info counts as no settlement and no transaction fee, which hides those
        // rows.
        boolean settlement = fleetInfo != null && fleetInfo.isDriverSettlement();
        boolean transactionFee = fleetInfo != null && fleetInfo.isEnableTransactionFee();
        tvSettlement.setVisibility(settlement ? View.VISIBLE : View.GONE);
        viewAboveSettlement.setVisibility(settlement ? View.VISIBLE : View.GONE);
        llCashReceive.setVisibility(settlement ? View.VISIBLE : View.GONE);
        llTransactionFee.setVisibility(transactionFee ? View.VISIBLE : View.GONE);
        llDriverDeduc.setVisibility(transactionFee ? View.VISIBLE : View.GONE);
        // This block depends only on the store flag, not on fleet info, so it still shows when
        // fleet info is missing.
        llHidePrice.setVisibility(store.isHidePrice() ? View.GONE : View.VISIBLE);

        // Spinner positions index straight into this list, so it must keep the fleet's currency
        // order.
        List<String> isos = new ArrayList<>();
        if (fleetInfo != null && fleetInfo.getCurrency() != null) {
            for (Currency currency : fleetInfo.getCurrency()) {
                isos.add(currency.getIso());
            }
        }
        ArrayAdapter<String> currencyAdapter = new CustomReportAdapter(getActivity(), R.layout.item_spinner_cab, isos.toArray(new String[0]));
        currencyAdapter.setDropDownViewResource(R.layout.item_spinner_cab);
        spnCurrencies.setAdapter(currencyAdapter);
        // Matches the spinner's initial position 0, so the first selection callback finds the same
        // ISO and does not reload; with no currencies the ISO starts as null.
        mCurrencyIso = isos.isEmpty() ? null : isos.get(0);
        spnCurrencies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner also reports its first selection; only a change reloads.
                String iso = isos.get(position);
                if (!iso.equals(mCurrencyIso)) {
                    mCurrencyIso = iso;
                    loadReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvWhatDate.setOnClickListener(v -> Messages.getBuilder(getActivity())
                .setItems(R.array.report_periods, (dialog, which) -> {
                    // The dialog's index is used as the period number, so R.array.report_periods
                    // must list the periods in setPeriod's order.
                    setPeriod(which);
                    loadReport();
                })
                .show());
        // A refresh reuses the dates from the last setPeriod call and the current currency.
        swipe_refresh_list.setOnRefreshListener(this::loadReport);
        // Today is the default period, loaded once when the view is created.
        setPeriod(0);
        loadReport();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.report_fragment;
    }

    /**
     * 0 today, 1 this week, 2 this month, 3 last month (the order of R.array.report_periods).
     */
    private void setPeriod(int period) {
        // Both ends start at now; period 0 matches no case and keeps today for both, giving a
        // today-to-today range.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        switch (period) {
            case 1:
                // Moves back to the locale's first day of the current week; with Sunday first, a
                // Wednesday gives the Sunday three days earlier, while end stays today.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                break;
            case 2:
                start.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case 3:
                // Stepping back a month and then setting day 1 means even a 31st ends up on the
                // previous month's 1st.
                start.add(Calendar.MONTH, -1);
                start.set(Calendar.DAY_OF_MONTH, 1);
                end.setTime(start.getTime());
                // End copies start and takes that month's last day, e.g. 30 for a 30-day month or
                // 28 or 29 for February, so the whole of last month is covered.
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
        }
        // Locale.US keeps the digits ASCII whatever the device language, matching the yyyy-MM-dd
        // form sent to the server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mStartDate = format.format(start.getTime());
        mEndDate = format.format(end.getTime());
        // The label is looked up with the same number that chose the dates.
        tvWhatDate.setText(getResources().getStringArray(R.array.report_periods)[period]);
    }

    private void loadReport() {
        // The spinner stays on until onSocketResponse handles the reportSettlement action.
        swipe_refresh_list.setRefreshing(true);
        JSONObject object = ServiceUtils.getJSONGetReport(mStartDate, mEndDate, mCurrencyIso);
        callSocket(new RequestEvent(object, "reportSettlement", this));
    }

    /**
     * Every amount is formatted for the selected currency, and net earnings fill both the top
     * figure and the bottom line.
     */
    private void showReport(ReportTotal total) {
        tvTotalRides.setText(String.valueOf(total.getTotalReceipts()));
        tvTotalRidesPayment.setText(NumberUtils.roundNumber(mCurrencyIso, total.getRidePayment()));
        tvTotalTips.setText(NumberUtils.roundNumber(mCurrencyIso, total.getTip()));
        tvGrossEarnings.setText(NumberUtils.roundNumber(mCurrencyIso, total.getGrossEarning()));
        tvCashReceived.setText(NumberUtils.roundNumber(mCurrencyIso, total.getCashReceived()));
        tvTransactionFee.setText(NumberUtils.roundNumber(mCurrencyIso, total.getTransactionFee()));
        tvDriverDeduc.setText(NumberUtils.roundNumber(mCurrencyIso, total.getDriveDeduction()));
        String net = NumberUtils.roundNumber(mCurrencyIso, total.getNetEarning());
        tvTotalNetEarnings.setText(net);
        tvNetEarningsBottom.setText(net);
    }

    void onSettlementClick() {
        Messages.showProgress(getActivity());
        // Fetches only the first page here (offset 0, SETTLEMENT_PAGE rows); SettlementActivity
        // receives it together with the currency.
        JSONObject object = ServiceUtils.getJSONGetListSettlement(0, SETTLEMENT_PAGE, mCurrencyIso);
        callSocket(new RequestEvent(object, "settlementHistory", this));
    }

    void onBookingDetailsClick() {
        Messages.showProgress(getActivity());
        // User and fleet ids come from the local store under the keys fleetId and userId.
        HashMap<String, String> map = SqlPersistentStore.getInstance(getActivity()).getUserIdAndFleetId();
        JSONObject object = ServiceUtils.getJSONGetListReport(map.get("fleetId"), map.get("userId"), mStartDate, mEndDate,
                ALL_PAYMENT_TYPES, 0, BOOKING_ROWS, mCurrencyIso);
        callSocket(new RequestEvent(object, "listTicketsReport", this));
    }

    void onReceiptClick() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        EditText edtEmailTo = dialogView.findViewById(R.id.edtEmailTo);
        // The send button runs sendReport with the field from this inflated view; cancel sends
        // nothing.
        Messages.showMessageConfirm(getActivity(), dialogView, R.string.cancel, R.string.send, () -> sendReport(edtEmailTo));
    }

    void sendReport(EditText edtEmailTo) {
        // Trimmed, so an entry of only spaces counts as empty.
        mEmailSent = edtEmailTo.getText().toString().trim();
        // Empty and invalid entries only show a toast; neither sends a request nor opens a
        // progress, so nothing needs closing.
        if (TextUtils.isEmpty(mEmailSent)) {
            Messages.showToast(getActivity(), getString(R.string.null_email), false);
        } else if (!EmailValidator.validate(mEmailSent)) {
            Messages.showToast(getActivity(), getString(R.string.invalidate_email), false);
        } else {
            Messages.showProgress(getActivity());
            JSONObject object = ServiceUtils.getJSONSendReport(mEmailSent, mStartDate, mEndDate, ALL_PAYMENT_TYPES, mCurrencyIso);
            callSocket(new RequestEvent(object, "sendMailApp", this));
        }
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        // Answers that arrive after the fragment's views are gone, detected by this field being
        // null, are dropped before any view is touched.
        if (swipe_refresh_list == null) {
            return;
        }
        // The totals load under the pull-to-refresh spinner; the other requests under a progress.
        if ("reportSettlement".equals(action)) {
            swipe_refresh_list.setRefreshing(false);
        } else {
            Messages.closeMessage();
        }
        // A transport failure shows the connection error; the spinner or progress was already
        // closed above.
        if (!response.isSuccess()) {
            Messages.showToast(getActivity(), getString(R.string.error_connection), false);
            return;
        }
        JSONObject model = (JSONObject) response.getModel();
        try {
            // A missing returnCode throws and ends in the connection-error toast below, as does
            // any other missing JSON value.
            int returnCode = model.getInt("returnCode");
            switch (action) {
                case "reportSettlement":
                    if (returnCode == 200) {
                        showReport(new Gson().fromJson(model.getJSONObject("response").toString(), ReportTotal.class));
                    } else {
                        Messages.showToast(getActivity(), getString(R.string.error_connection), false);
                    }
                    break;
                case "settlementHistory":
                    // Parsed before the code is checked; 405 is shown as no result, and any other
                    // non-200 code as a connection error.
                    ListSettlementResponse settlements = ListSettlementResponse.get(model);
                    if (returnCode == 200) {
                        Intent intent = new Intent(getActivity(), SettlementActivity.class);
                        intent.putExtra(SettlementActivity.MODEL, settlements);
                        intent.putExtra(SettlementActivity.CURRENCY, mCurrencyIso);
                        startActivity(intent);
                    } else {
                        Messages.showToast(getActivity(), getString(returnCode == 405 ? R.string.no_result_found : R.string.error_connection), false);
                    }
                    break;
                case "listTicketsReport":
                    // This case ignores returnCode and decides on the list alone: a null or empty
                    // list shows no result.
                    List<Report> reports = ListReportResponse.get(model).getTicket();
                    if (reports == null || reports.isEmpty()) {
                        Messages.showToast(getActivity(), getString(R.string.no_result_found), false);
                    } else {
                        showBookings(reports);
                    }
                    break;
                case "sendMailApp":
                    if (returnCode == 200) {
                        // The toast names the address kept in mEmailSent.
                        Messages.showToast(getActivity(), getString(R.string.send_report_ok, mEmailSent), false);
                    } else {
                        Messages.showToast(getActivity(), getString(R.string.send_report_error), false);
                    }
                    break;
            }
        } catch (JSONException e) {
            // Covers JSON errors from every case above, including a reportSettlement body that has
            // no response object.
            Messages.showToast(getActivity(), getString(R.string.error_connection), false);
        }
    }

    private void showBookings(List<Report> reports) {
        String[] rows = new String[reports.size()];
        for (int i = 0; i < rows.length; i++) {
            Report report = reports.get(i);
            // Each row joins the booking id, completion date and total with three spaces; the list
            // has no click handler, so it is read-only.
            rows[i] = report.getBookId() + "   " + DateUtils.formatDate(report.getCompletedTime(), getActivity())
                    + "   " + NumberUtils.roundNumber(mCurrencyIso, report.getTotal());
        }
        Messages.getBuilder(getActivity())
                .setTitle(R.string.booking_details)
                .setItems(rows, null)
                .show();
    }
}

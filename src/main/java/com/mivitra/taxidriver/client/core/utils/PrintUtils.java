package com.mivitra.taxidriver.client.core.utils;

import android.app.Activity;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.squareup.otto.Bus;

/**
 * Prints a receipt on the meter's printer: the slip is sent as the meter's print command "|PR"
 * followed by its lines, through the service's hardware request (mode 15). Rows the receipt does
 * not use (tech fee, booking fee, tax, tip) are left out.
 */
public class PrintUtils {

    static final String PRINT_COMMAND = "|PR";
    private static final String NEW_LINE = "\r\n";

    /**
     * @param title first line of the slip; the app name when null
     * @param bus   accepted for the callers' sake; the request goes to the service directly
     */
    public PrintUtils(Activity activity, String title, Receipt receipt, Bus bus) {
        String slip = buildSlip(activity, title, receipt);
        QUPService service = QUPService.getInstance();
        if (service == null) {
            Messages.showToast(activity, activity.getString(R.string.print_failed), false);
            return;
        }
        RequestEvent event = new RequestEvent(PRINT_COMMAND + slip, "print", null);
        event.setMode(15);
        service.callSocketAbstract(event);
        Messages.showToast(activity, activity.getString(R.string.print_sent), false);
    }

    static String buildSlip(Activity activity, String title, Receipt receipt) {
        String cur = receipt.getCurrencyISO();
        StringBuilder slip = new StringBuilder();
        slip.append(title != null ? title : activity.getString(R.string.app_name)).append(NEW_LINE);
        slip.append(activity.getString(R.string.bookID)).append(": ").append(receipt.getBookId()).append(NEW_LINE);
        slip.append(receipt.getPickup()).append(NEW_LINE);
        slip.append(receipt.getDestination()).append(NEW_LINE);
        line(slip, activity.getString(R.string.basic_fare), NumberUtils.roundNumber(cur, receipt.getFare()));
        line(slip, activity.getString(R.string.sub_total), NumberUtils.roundNumber(cur, receipt.getSubTotal()));
        if (receipt.isTechFeeActive()) {
            line(slip, activity.getString(R.string.tech_fee), NumberUtils.roundNumber(cur, receipt.getTechFee()));
        }
        if (receipt.isBookingFeeActive()) {
            line(slip, activity.getString(R.string.booking_fee), NumberUtils.roundNumber(cur, receipt.getPartnerCommission()));
        }
        if (receipt.isTaxActive()) {
            line(slip, activity.getString(R.string.tax), NumberUtils.roundNumber(cur, receipt.getTax()));
        }
        if (receipt.isTipActive()) {
            line(slip, activity.getString(R.string.tip), NumberUtils.roundNumber(cur, receipt.getTip()));
        }
        line(slip, activity.getString(R.string.promotion), NumberUtils.roundNumber(cur, receipt.getPromoAmount()));
        line(slip, activity.getString(R.string.total), NumberUtils.roundNumber(cur, receipt.getTotal()));
        line(slip, activity.getString(R.string.paid_by), receipt.getPaiByString());
        return slip.toString();
    }

    private static void line(StringBuilder slip, String label, String value) {
        slip.append(label).append(": ").append(value).append(NEW_LINE);
    }
}

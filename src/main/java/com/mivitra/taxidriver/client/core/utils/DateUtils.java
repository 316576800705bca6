package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the server writes them (UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") and as the screens show
 * them.
 */
public class DateUtils {
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The server's time form, in UTC.
     */
    public static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The time in the server's form.
     */
    public static String formatDatePickUpTime(Date date) {
        return serverFormat().format(date);
    }

    public static String formatDate(String time, Context context) {
        return formatDate(time, null, context);
    }

    /**
     * A server time shown in the given time zone (the device's when null), in the device's 12 or
     * 24 hour style, e.g. "3:05 PM, Dec 17 2026". A time that does not parse is returned as it is.
     */
    public static String formatDate(String time, String timezone, Context context) {
        if (time == null) {
            return "";
        }
        try {
            Date date = serverFormat().parse(time);
            String pattern = DateFormat.is24HourFormat(context) ? "HH:mm, MMM dd yyyy" : "h:mm a, MMM dd yyyy";
            SimpleDateFormat shown = new SimpleDateFormat(pattern, Locale.getDefault());
            shown.setTimeZone(timezone == null || timezone.isEmpty()
                    ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
            return shown.format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * A duration in milliseconds as whole minutes, e.g. 1530500 gives "25 min".
     */
    public static String getMin(long duration) {
        return TimeUnit.MILLISECONDS.toMinutes(Math.max(0, duration)) + " min";
    }
}

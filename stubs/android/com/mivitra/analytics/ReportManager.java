package com.mivitra.analytics;

import android.util.Log;

/**
 * Stand-in for the maker's analytics library, which can't be had: its event reports are written
 * to the log instead of being uploaded.
 */
public class ReportManager {
    private static final String TAG = "ReportManager";

    public static void writeEventReport(String event, Object data) {
        Log.i(TAG, event + ": " + data);
    }

    public static void writeEventReport(String phone, String ime, String bookId, String function, Throwable error) {
        Log.i(TAG, function + " phone=" + phone + " ime=" + ime + " bookId=" + bookId + ": " + error);
    }

    public static void writeEventReport(String event, String phone, String userId, String fleetId, String ime, String status) {
        Log.i(TAG, event + " phone=" + phone + " userId=" + userId + " fleetId=" + fleetId + " ime=" + ime + ": " + status);
    }
}

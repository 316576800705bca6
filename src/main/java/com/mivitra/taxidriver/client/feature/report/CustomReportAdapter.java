package com.mivitra.taxidriver.client.feature.report;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of plain labels; the item layout is a single TextView.
 */
public class CustomReportAdapter extends ArrayAdapter<String> {

    public CustomReportAdapter(Context context, @LayoutRes int layoutRes, String[] items) {
        super(context, layoutRes, items);
    }
}

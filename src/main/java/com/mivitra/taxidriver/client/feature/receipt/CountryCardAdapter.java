package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Country suggestions for the card's billing address. The picked name is sent as "country".
 */
public class CountryCardAdapter extends ArrayAdapter<String> {

    public CountryCardAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }
}

/*
 * Shows a list of settlements, one row each with the date and the total amount formatted in the
 * currency code given at construction. Rows are recycled: a row's TextViews are found once when it
 * is inflated and then kept in a ViewHolder tag.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Settlement;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.util.List;

/**
 * One row a settlement: its date and the amount paid, in the history's currency.
 */
public class SettlementDetailAdapter extends ArrayAdapter<Settlement> {
    private String mCurrencyIso;

    public SettlementDetailAdapter(Context context, List<Settlement> settlements, String currencyIso) {
        // Resource 0 is enough here because getView inflates settlement_item itself.
        super(context, 0, settlements);
        this.mCurrencyIso = currencyIso;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated and searched for its TextViews; a recycled row gets them
        // back from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.settlement_item, parent, false);
            viewHolder.mDate = convertView.findViewById(R.id.tvSettlementDate);
            viewHolder.mAmount = convertView.findViewById(R.id.tvSettlementAmount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Settlement item = getItem(position);
        viewHolder.mDate.setText(item.getDate());
        // Formatting is left to NumberUtils.roundNumber with the shared currency code.
        viewHolder.mAmount.setText(NumberUtils.roundNumber(mCurrencyIso, item.getTotalAmount()));
        return convertView;
    }

    private class ViewHolder {
        private TextView mDate;
        private TextView mAmount;
    }
}

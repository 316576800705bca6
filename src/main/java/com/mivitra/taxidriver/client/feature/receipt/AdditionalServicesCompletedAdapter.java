/*
 * Shows completed additional services and their fees as read-only rows. The rows reuse the
 * dialog's fee layout with the checkbox hidden, and a "Compulsory" service's name gets a leading
 * asterisk. Fees are formatted with the currency code set through setCurrencyISO at the time each
 * row is drawn.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.AddiServicesCompletedModel;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

public class AdditionalServicesCompletedAdapter extends ArrayAdapter<AddiServicesCompletedModel> {

    /**
     * Cast to Activity in getView to inflate rows, so it must be one.
     */
    private Context mContext;
    private String currencyISO;

    public AdditionalServicesCompletedAdapter(@NonNull Context context) {
        super(context, 0);
        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View item = convertView;
        ViewHolder holder;

        if (item == null) {
            holder = new ViewHolder();
            item = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_addl_fee_in_dialog, parent, false);

            holder.swCheck = item.findViewById(R.id.cbAction);
            // Hidden only when the row is inflated; recycled rows keep GONE because nothing else
            // changes the box's visibility.
            holder.swCheck.setVisibility(View.GONE);
            holder.tvServiceName = item.findViewById(R.id.tvServiceName);
            holder.tvServiceFee = item.findViewById(R.id.tvServiceFee);

            item.setTag(holder);
        } else {
            holder = (ViewHolder) item.getTag();
        }

        AddiServicesCompletedModel feeObject = getItem(position);

        if (feeObject != null) {
            // The plain name is set on every bind, so a recycled row never keeps an asterisk from
            // an earlier compulsory item.
            holder.tvServiceName.setText(feeObject.getName());
            holder.tvServiceFee.setText(NumberUtils.roundNumber(currencyISO, feeObject.getFee()));

            // getType must be non-null for this comparison.
            if (feeObject.getType().equals("Compulsory")) {
                holder.tvServiceName.setText("*" + feeObject.getName());
            }
        }

        return item;
    }

    public void setCurrencyISO(String currencyISO) {
        this.currencyISO = currencyISO;
    }

    /**
     * Holds the row's views found once at inflation; the checkbox is kept only so it can be
     * hidden.
     */
    private final class ViewHolder {
        CheckBox swCheck;
        TextView tvServiceName, tvServiceFee;
    }
}

/*
 * ArrayAdapter that turns Receipt items into list rows, reusing recycled rows through a tag-stored
 * ViewHolder. Each call to getView fills the booking id, an optional trailing icon, a ride-sharing
 * marker, the completion time, the total and the paid-by text. It inflates through the context's
 * Activity, so the context passed in must be an Activity.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

public class ReceiptAdapter extends ArrayAdapter<Receipt> {
    private Context mContext;

    public ReceiptAdapter(Context context) {
        // A resource id of 0 is passed because getView inflates receipt_item itself instead of
        // using ArrayAdapter's default row layout.
        super(context, 0);
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Casting to Activity throws ClassCastException if the adapter was built with a
            // non-Activity context, such as the application context.
            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.receipt_item, parent, false);
            viewHolder.mBookId = convertView.findViewById(R.id.tvBookIdReceipt);
            viewHolder.mTimeComplete = convertView.findViewById(R.id.tvTimeReceipt);
            viewHolder.mTotal = convertView.findViewById(R.id.tvTotalReceipt);
            viewHolder.mStatus = convertView.findViewById(R.id.tvStatusReceipt);
            viewHolder.draw_ride_sharing = convertView.findViewById(R.id.draw_ride_sharing);
            // The holder is stored as the row's tag so a recycled row skips its five findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Receipt item =  getItem(position);
        assert item != null;
        viewHolder.mBookId.setText(item.getBookId());
        // Every branch sets the drawable and padding explicitly because recycled rows keep their
        // earlier state. A pricing type of 1 puts ic_affiliate at the text's end with 8 px
        // padding, and any other value clears both.
        if (item.getPricingType() == 1) {
            viewHolder.mBookId.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_affiliate, 0);
            viewHolder.mBookId.setCompoundDrawablePadding(8);
        } else {
            viewHolder.mBookId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.mBookId.setCompoundDrawablePadding(0);
        }

        // Visibility is set in both branches for the same reason, so a reused row cannot keep a
        // marker from a different receipt.
        if (item.isRideSharing()) {
            viewHolder.draw_ride_sharing.setVisibility(View.VISIBLE);
        } else {
            viewHolder.draw_ride_sharing.setVisibility(View.GONE);
        }
        // The completion time is formatted using the destination time zone, and the total using
        // the receipt's currency code.
        viewHolder.mTimeComplete.setText(DateUtils.formatDate(item.getCompletedTime(),item.getTimeZoneDestination(), mContext));
        viewHolder.mTotal.setText(NumberUtils.roundNumber(item.getCurrencyISO(),item.getTotal()));
        String paidBy = item.getPaiByString();
        viewHolder.mStatus.setText(paidBy);
        return convertView;
    }

    private class ViewHolder {
        private TextView mBookId;
        private TextView mTimeComplete;
        private TextView mTotal;
        private TextView mStatus;
        private ImageView draw_ride_sharing;
    }
}

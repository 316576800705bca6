/*
 * Builds the popup's vertical list of buttons in code and forwards each tap to a single Listener.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivitra.taxidriver.R;

/**
 * Content of the no-show popup: no-show, offered only once the trip has started, and cancel.
 */
public class QuickActionView extends LinearLayout {

    public interface Listener {
        void onNoShow();

        void onCancel();
    }

    private Listener mListener;

    public QuickActionView(Context context, boolean isStartTrip) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.trip_popup);
        // No-show is added only for a started trip, and it comes first, so the popup holds either
        // one button or two with no-show on top.
        if (isStartTrip) {
            addItem(context, R.id.btnNoShow, R.string.no_show, v -> {
                // Taps that arrive before setListener, or while the listener is null, do nothing.
                if (mListener != null) mListener.onNoShow();
            });
        }
        addItem(context, R.id.btnCancelJob, R.string.cancel, v -> {
            if (mListener != null) mListener.onCancel();
        });
    }

    private void addItem(Context context, int id, int text, View.OnClickListener listener) {
        Button item = new Button(context);
        item.setId(id);
        item.setText(text);
        item.setOnClickListener(listener);
        // Each button spans the full width and stacks in the order it was added.
        addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}

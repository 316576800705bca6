package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.widget.FrameLayout;

import com.mivitra.taxidriver.R;

/**
 * Content of the track-log popup: one entry that opens the trip's route. The listener runs when
 * the entry is tapped.
 */
public class TrackLogView extends FrameLayout {

    public interface Listener {
        void onTrackLogClick();
    }

    private Listener mListener;

    public TrackLogView(Context context) {
        super(context);
        inflate(context, R.layout.track_log_view, this);
        findViewById(R.id.tvTrackLog).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onTrackLogClick();
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}

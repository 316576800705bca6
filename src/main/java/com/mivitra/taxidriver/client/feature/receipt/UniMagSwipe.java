package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;

import com.bluefin.models.SwipedCard;
import com.bluefin.models.Tender;
import com.mivitra.taxidriver.R;
import com.unimag.reader.UniMagReader;

/**
 * Drives the audio-jack card reader for one screen: connects when the reader is plugged in or the
 * screen resumes, reports the reader's state, and hands a read swipe on as a Bluefin Tender.
 * Callbacks arrive on the main thread.
 */
class UniMagSwipe implements UniMagReader.Listener {

    interface Callbacks {
        void onStatusChange(Status status);

        void onDownloading(int percent);

        void onTimeOut(String message);

        void onCardData(Tender card);
    }

    enum Status {
        DISCONNECTED, CONNECTING, CONNECTED, READY_FOR_CARD, PROCESSING, COMPLETED, DOWNLOAD, ERROR
    }

    private final Activity mActivity;
    private final UniMagReader mReader = UniMagReader.getInstance();
    private Callbacks mCallbacks;

    private UniMagSwipe(Activity activity) {
        mActivity = activity;
    }

    static UniMagSwipe with(Activity activity) {
        return new UniMagSwipe(activity);
    }

    void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    void onCreate() {
        mReader.setListener(this);
    }

    void onResume() {
        if (mReader.isAttached()) {
            onReaderAttached();
        }
    }

    void onPause() {
        mReader.disconnect();
        setStatus(Status.DISCONNECTED);
    }

    void onDestroy() {
        mReader.setListener(null);
        mReader.disconnect();
    }

    void beginSwipe() {
        mReader.startSwipe();
    }

    private void setStatus(Status status) {
        if (mCallbacks != null) {
            mCallbacks.onStatusChange(status);
        }
    }

    @Override
    public void onReaderAttached() {
        setStatus(Status.CONNECTING);
        mReader.connect();
    }

    @Override
    public void onReaderConnected() {
        setStatus(Status.CONNECTED);
    }

    @Override
    public void onReaderDetached() {
        setStatus(Status.DISCONNECTED);
    }

    @Override
    public void onReaderReady() {
        setStatus(Status.READY_FOR_CARD);
    }

    @Override
    public void onSwipeData(String tracks) {
        setStatus(Status.PROCESSING);
        if (mCallbacks != null) {
            mCallbacks.onCardData(new SwipedCard(tracks));
        }
    }

    /**
     * Reported as PROCESSING then ERROR, so the screen knows the failure came from a swipe; the
     * reader then waits for the next card.
     */
    @Override
    public void onSwipeError() {
        setStatus(Status.PROCESSING);
        setStatus(Status.ERROR);
        mReader.startSwipe();
    }

    @Override
    public void onSwipeTimeout() {
        if (mCallbacks != null) {
            mCallbacks.onTimeOut(mActivity.getString(R.string.swipe_timeout));
        }
    }

    @Override
    public void onConfigProgress(int percent) {
        if (mCallbacks != null) {
            mCallbacks.onDownloading(percent);
        }
    }

    @Override
    public void onConfigDone() {
        setStatus(Status.COMPLETED);
    }
}

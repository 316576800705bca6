package com.unimag.reader;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the audio-jack magnetic stripe card reader (a device; no such hardware under
 * Robolectric). A run or test plays the device side: attach() plugs the reader in, swipe(tracks)
 * passes a card through it, configure() runs its auto-configuration, detach() unplugs it. The
 * app side connects, waits for a swipe and gets the raw track data. A swipe counts as read when
 * it holds a track 1 ("%B...?") or a track 2 (";digits=digits?"). Events arrive on the main thread.
 */
public final class UniMagReader {

    public interface Listener {
        void onReaderAttached();

        void onReaderConnected();

        void onReaderDetached();

        void onReaderReady();

        void onSwipeData(String tracks);

        void onSwipeError();

        void onSwipeTimeout();

        void onConfigProgress(int percent);

        void onConfigDone();
    }

    /** How long the reader waits for a card after startSwipe(). */
    public static final long SWIPE_TIMEOUT_MS = 30000L;

    private static final UniMagReader INSTANCE = new UniMagReader();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private boolean mAttached;
    private boolean mConnected;
    private boolean mWaiting;
    private final Runnable mTimeout = () -> {
        mWaiting = false;
        if (mListener != null) mListener.onSwipeTimeout();
    };

    private UniMagReader() {
    }

    public static UniMagReader getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isAttached() {
        return mAttached;
    }

    public void connect() {
        if (mAttached && !mConnected) {
            mConnected = true;
            post(() -> mListener.onReaderConnected());
        }
    }

    public void disconnect() {
        mConnected = false;
        mWaiting = false;
        mHandler.removeCallbacks(mTimeout);
    }

    public void startSwipe() {
        if (mConnected) {
            mWaiting = true;
            mHandler.removeCallbacks(mTimeout);
            mHandler.postDelayed(mTimeout, SWIPE_TIMEOUT_MS);
            post(() -> mListener.onReaderReady());
        }
    }

    // The device side.

    public void attach() {
        mAttached = true;
        post(() -> mListener.onReaderAttached());
    }

    public void detach() {
        mAttached = false;
        disconnect();
        post(() -> mListener.onReaderDetached());
    }

    /**
     * A card passes through the reader; ignored unless the reader waits for one.
     */
    public void swipe(String tracks) {
        if (!mWaiting) {
            return;
        }
        mWaiting = false;
        mHandler.removeCallbacks(mTimeout);
        boolean read = tracks != null && tracks.matches("(?s).*(%B[^?]+\\?|;[0-9]+=[0-9]+\\?).*");
        post(() -> {
            if (read) {
                mListener.onSwipeData(tracks);
            } else {
                mListener.onSwipeError();
            }
        });
    }

    /**
     * The reader's auto-configuration: progress 0, 25, 50, 75, 100, then done.
     */
    public void configure() {
        for (int percent = 0; percent <= 100; percent += 25) {
            final int value = percent;
            post(() -> mListener.onConfigProgress(value));
        }
        post(() -> mListener.onConfigDone());
    }

    private void post(Runnable event) {
        mHandler.post(() -> {
            if (mListener != null) event.run();
        });
    }
}

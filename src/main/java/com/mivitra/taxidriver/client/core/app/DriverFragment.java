package com.mivitra.taxidriver.client.core.app;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.squareup.otto.Bus;

import butterknife.ButterKnife;

/**
 * Base of the app's fragments, hosted by a DriverActivity: inflates getLayoutResource() and binds
 * its views, and stays on the app's bus from onCreate to onDestroy, so it hears events while
 * another activity is on top. The service's replies reach onSocketResponse on the main thread.
 */
public abstract class DriverFragment extends Fragment implements QUpListener {
    protected Bus mBus;

    protected abstract int getLayoutResource();

    protected abstract void onSocketResponse(String action, AppResponse response);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = ((DriverApplication) getActivity().getApplication()).getBus();
        mBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }

    /**
     * A failed request (an error or a timeout) also closes the progress that waited for it; a
     * reply with no action only does that.
     */
    @Override
    public void onSocketAbstractResponse(String action, AppResponse response) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!response.isSuccess()) {
                Messages.closeProgress();
            }
            if (action != null && isAdded()) {
                onSocketResponse(action, response);
            }
        });
    }

    protected void callSocket(RequestEvent event) {
        DriverActivity.callService(event);
    }

    /**
     * Asks the host to show another page. The event is posted on the bus once the current work of
     * the main thread is done.
     */
    protected void addQueueEvent(FragmentEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> mBus.post(event));
    }

    protected View findViewByIdInActivity(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * The service's last location, or null.
     */
    protected Location getCurrentLocation() {
        QUPService service = QUPService.getInstance();
        return service != null ? service.getCurrentLocation() : null;
    }

    protected int getHardwareConnectionState() {
        return ((DriverActivity) getActivity()).getHardwareConnectionState();
    }

    /**
     * Tells the service that the passenger is on board, so it tracks the trip.
     */
    protected void wakeUpServicePickUp(String bookId) {
        QUPService service = QUPService.getInstance();
        if (service != null) {
            service.onPickUp(bookId);
        }
    }

    protected void setTitle(int title) {
        setTitle(getString(title));
    }

    protected void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    protected int getColor(int color) {
        return ContextCompat.getColor(getActivity(), color);
    }
}

package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: shows getLayoutResource(), binds its views, injects it, keeps it on
 * the bus from onCreate to onDestroy, and hands the service's replies to onSocketResponse on the
 * main thread.
 */
public abstract class DriverActivity extends AppCompatActivity implements QUpListener {
    /**
     * The extra under which startActivity(Class, FragmentEvent) hands the event on.
     */
    public static final String FRAGMENT_EVENT = "fragmentEvent";

    /** The hardware meter's state as last sent to the server. */
    public static boolean currentHWStatus;
    /** A drop-off is being turned into a receipt. */
    public static boolean isProcessingReceipt;
    /** A pickup or drop-off request is on its way. */
    public static boolean isProcessingDropOff;
    /** The meter's reading for the trip in progress. */
    public static CarInfo carInfoTrip;

    @Inject
    protected Bus mBus;

    protected abstract int getLayoutResource();

    protected abstract void onSocketResponse(String action, AppResponse response);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        ButterKnife.bind(this);
        ((DriverApplication) getApplication()).getAppGraph().plus(new ActivityModule(this)).inject(this);
        mBus.register(this);
    }

    @Override
    protected void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Called from the service's threads. A failed request (an error or a timeout) also closes the
     * progress that waited for it.
     */
    @Override
    public void onSocketAbstractResponse(String action, AppResponse response) {
        runOnUiThread(() -> {
            if (!response.isSuccess()) {
                Messages.closeProgress();
            }
            onSocketResponse(action, response);
        });
    }

    /**
     * Hands the request to the service, which sends it as its mode says.
     */
    public void callSocket(RequestEvent event) {
        callService(event);
    }

    static void callService(RequestEvent event) {
        QUPService service = QUPService.getInstance();
        if (service != null) {
            service.callSocketAbstract(event);
        } else if (event.getListener() != null) {
            event.getListener().onSocketAbstractResponse(event.getAction(),
                    AppResponse.error(event.getAction(), "Service not running"));
        }
    }

    public <T extends View> T findById(int id) {
        return findViewById(id);
    }

    /**
     * Hides the keyboard using the window token of the given view.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Starts cls (the main screen) as the only screen of the task, with the event to show.
     */
    public void startActivity(Class<?> cls, FragmentEvent event) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(FRAGMENT_EVENT, event);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The meter's connection state; 3 is connected.
     */
    public int getHardwareConnectionState() {
        QUPService service = QUPService.getInstance();
        return service != null ? service.getHardwareConnectionState() : 0;
    }

    /**
     * Asks the server for a new map token. The answer comes as the "getTokenMapProvider" push,
     * which the service stores, so the request goes out without a reply listener.
     */
    public void getMapToken() {
        RequestEvent event = new RequestEvent(ServiceUtils.getTokenMap(FirebaseInstanceId.getInstance().getToken()),
                QUPService.ACTION_GET_TOKEN, null);
        event.setMode(1);
        callSocket(event);
    }
}

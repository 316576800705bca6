package ca.centrodyne.meter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ca.centrodyne.meter.enums.MeterState;

/**
 * Stand-in for the Centrodyne Bluetooth taximeter SDK's BtMeterApplication (a device; its meter
 * service is not rebuilt). It keeps the stored meter's address and name in SharedPreferences
 * ("centrodyne_meter"), and its "service" answers on the app's LocalBroadcastManager:
 * - "centrodyne.connect" (extra android.bluetooth.device.extra.DEVICE) and startMeterService()
 *   with a stored address connect: "centrodyne.connectionChanged" with CONNECTION_STATE 1
 *   (connecting), then 2 (connected) when the Bluetooth adapter is on, else 3 (failed);
 * - BtMessageFactory's enable, disable and status requests (see there);
 * - a run feeds the meter: simulateMeterState(...) sends "centrodyne.receivedMeterState"
 *   (ACTIVE_STATE, TOTAL_FARE, RATE, FARE, EXTRAS, amounts in hundredths) while the meter is
 *   connected and enabled, and simulateConnectionLost() sends CONNECTION_STATE 0.
 * One instance per running Application (found as Firebase finds it: ActivityThread).
 */
public class BtMeterApplication {
    static final String ACTION_CONNECT = "centrodyne.connect";
    static final String ACTION_CONNECTION_CHANGED = "centrodyne.connectionChanged";
    static final String ACTION_METER_STATE = "centrodyne.receivedMeterState";
    static final String ACTION_METER_STATUS = "centrodyne.receivedMeterStatus";
    private static final String PREFS = "centrodyne_meter";
    private static BtMeterApplication sInstance;

    private final Context mContext;
    private boolean mServiceStarted;
    private boolean mConnected;
    private boolean mEnabled;
    private MeterState mState = MeterState.VACANT;
    private int mTotalFare, mRate, mFare, mExtras;

    private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && !(mConnected && device.getAddress().equals(getStoredMeterAddress()))) {
                setStoredMeterAddress(device.getAddress());
                connect();
            }
        }
    };

    private BtMeterApplication(Context context) {
        mContext = context;
    }

    public static synchronized BtMeterApplication getAppInstance() {
        Context application = currentApplication();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new BtMeterApplication(application);
        }
        return sInstance;
    }

    public boolean isMeterConnected() {
        return mConnected;
    }

    public String getStoredMeterAddress() {
        return prefs().getString("address", null);
    }

    public void setStoredMeterAddress(String address) {
        prefs().edit().putString("address", address).apply();
    }

    public void setStoredDeviceName(String name) {
        prefs().edit().putString("name", name).apply();
    }

    /** Starts listening for connect requests and connects to the stored meter, if any. */
    public void startMeterService() {
        if (!mServiceStarted) {
            mServiceStarted = true;
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mConnectReceiver, new IntentFilter(ACTION_CONNECT));
        }
        String address = getStoredMeterAddress();
        if (!mConnected && address != null && !address.isEmpty()) {
            connect();
        }
    }

    /** The meter's panel changes: its mode and amounts (in hundredths). */
    public void simulateMeterState(MeterState state, int totalFare, int rate, int fare, int extras) {
        mState = state;
        mTotalFare = totalFare;
        mRate = rate;
        mFare = fare;
        mExtras = extras;
        if (mConnected && mEnabled) {
            sendMeterState();
        }
    }

    /** The Bluetooth link to the meter drops. */
    public void simulateConnectionLost() {
        mConnected = false;
        sendConnectionState(0);
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
        Intent intent = new Intent(ACTION_METER_STATUS);
        intent.putExtra("ENABLED", enabled);
        broadcast(intent);
    }

    void sendMeterState() {
        Intent intent = new Intent(ACTION_METER_STATE);
        intent.putExtra("ACTIVE_STATE", mState.getValue());
        intent.putExtra("TOTAL_FARE", mTotalFare);
        intent.putExtra("RATE", mRate);
        intent.putExtra("FARE", mFare);
        intent.putExtra("EXTRAS", mExtras);
        broadcast(intent);
    }

    /** The link comes up after the caller returns, as a Bluetooth connection takes time. */
    private void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            sendConnectionState(1);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mConnected = adapter != null && adapter.isEnabled();
            sendConnectionState(mConnected ? 2 : 3);
        });
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent(ACTION_CONNECTION_CHANGED);
        intent.putExtra("CONNECTION_STATE", state);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalStateException("BtMeterApplication: no application is running");
    }
}

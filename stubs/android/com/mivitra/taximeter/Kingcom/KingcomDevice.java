package com.mivitra.taximeter.Kingcom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kingcom taximeter library's KingcomDevice (a device; its link is not
 * rebuilt). An open device (startConnection, until destroyConnection) hands the meter's reports
 * to its listener on the main looper. A run plays the meter with the static simulateCar and
 * simulateRide; resumeConnection repeats the last car state, or reports "txghw_not_c" (not
 * connected) when the meter has sent none.
 */
public class KingcomDevice {
    public static final String CODE_NOT_CONNECTED = "txghw_not_c";
    private static final List<KingcomDevice> sOpen = new ArrayList<>();
    private static CarInfo sLastCar;
    private static String sLastCode;

    private final IKingcomListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public KingcomDevice(Context context, IKingcomListener listener) {
        mListener = listener;
    }

    public void startConnection() {
        synchronized (sOpen) {
            if (!sOpen.contains(this)) {
                sOpen.add(this);
            }
        }
    }

    public void resumeConnection() {
        synchronized (sOpen) {
            if (sOpen.contains(this)) {
                CarInfo car = sLastCar != null ? sLastCar : new CarInfo();
                String code = sLastCar != null ? sLastCode : CODE_NOT_CONNECTED;
                mHandler.post(() -> mListener.onCarChanged(car, code));
            }
        }
    }

    public void destroyConnection() {
        synchronized (sOpen) {
            sOpen.remove(this);
        }
    }

    /** The meter reports its state; code is CODE_NOT_CONNECTED when the link is down, else any other text. */
    public static void simulateCar(CarInfo carInfo, String code) {
        synchronized (sOpen) {
            sLastCar = carInfo;
            sLastCode = code;
            for (KingcomDevice device : sOpen) {
                device.mHandler.post(() -> device.mListener.onCarChanged(carInfo, code));
            }
        }
    }

    /** The meter reports a finished ride. */
    public static void simulateRide(RideInfo rideInfo) {
        synchronized (sOpen) {
            for (KingcomDevice device : sOpen) {
                device.mHandler.post(() -> device.mListener.onRideChanged(rideInfo));
            }
        }
    }
}

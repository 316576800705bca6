package ca.centrodyne.meter;

import android.content.Context;

/**
 * Stand-in for the Centrodyne Bluetooth taximeter SDK's BtMessageFactory: the requests sent to
 * the connected meter. enableMeter() and disableMeter() are answered with
 * "centrodyne.receivedMeterStatus" (boolean extra ENABLED), getMeterStatus() with
 * "centrodyne.receivedMeterState" carrying the meter's current reading. Each throws
 * IllegalStateException before init(Context) or when no meter is connected.
 */
public class BtMessageFactory {
    private static boolean sInitialised;

    public static void init(Context context) {
        sInitialised = true;
    }

    public static void enableMeter() {
        meter().setEnabled(true);
    }

    public static void disableMeter() {
        meter().setEnabled(false);
    }

    public static void getMeterStatus() {
        meter().sendMeterState();
    }

    private static BtMeterApplication meter() {
        if (!sInitialised) {
            throw new IllegalStateException("BtMessageFactory.init(Context) was not called");
        }
        BtMeterApplication meter = BtMeterApplication.getAppInstance();
        if (!meter.isMeterConnected()) {
            throw new IllegalStateException("No meter is connected");
        }
        return meter;
    }
}

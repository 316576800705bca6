package ca.centrodyne.meter.enums;

/**
 * Stand-in for the Centrodyne meter SDK's MeterState: the meter's mode, sent as the int extra
 * ACTIVE_STATE of the "centrodyne.receivedMeterState" broadcast.
 */
public enum MeterState {
    VACANT(0),
    HIRED(1),
    TIME_OFF(2);

    private final int mValue;

    MeterState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}

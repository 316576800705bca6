package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * The link to the meter was lost: true for the Pulsar meter, false for the Centrodyne one.
 */
public class HardwareConnectionErrorEvent {
    private final boolean isPulsar;

    public HardwareConnectionErrorEvent(boolean isPulsar) {
        this.isPulsar = isPulsar;
    }

    public boolean isPulsar() {
        return isPulsar;
    }
}

package com.mivitra.taxidriver.client.feature.pickup.event;

/**
 * The server's answer to a cancel request; the object is the returnCode.
 */
public class CancelResultEvent {
    private final Integer returnCode;

    public CancelResultEvent(int returnCode) {
        this.returnCode = returnCode;
    }

    public Object getObject() {
        return returnCode;
    }
}

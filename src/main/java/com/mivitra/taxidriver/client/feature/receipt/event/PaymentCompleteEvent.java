package com.mivitra.taxidriver.client.feature.receipt.event;

/**
 * A payment result. Action 1: the server's reply for InputCCActivity; 2: the reply for
 * PendingReceiptFragment; 3: InputCCActivity finished a payment.
 */
public class PaymentCompleteEvent {
    private final Object object;
    private final int action;

    public PaymentCompleteEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Object getObject() {
        return object;
    }
}

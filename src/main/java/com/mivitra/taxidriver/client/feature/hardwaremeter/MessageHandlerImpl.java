package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.os.Handler;

/**
 * Hands the meter link's news to a Handler as Messages, with the codes QUPService handles:
 * 11 connecting and 12 connected (obj: the meter's name), 13 connect failed, 14 connection lost,
 * 21 a text received (obj: String), 22 bytes sent (obj: byte[]), 23 anything else (obj: posted on
 * the bus as it is).
 */
public class MessageHandlerImpl {
    public static final int MESSAGE_CONNECTING = 11;
    public static final int MESSAGE_CONNECTED = 12;
    public static final int MESSAGE_CONNECT_FAILED = 13;
    public static final int MESSAGE_CONNECTION_LOST = 14;
    public static final int MESSAGE_RECEIVED = 21;
    public static final int MESSAGE_SENT = 22;
    public static final int MESSAGE_OTHER = 23;

    private final Handler mHandler;

    public MessageHandlerImpl(Handler handler) {
        mHandler = handler;
    }

    public void onConnecting(String name) {
        send(MESSAGE_CONNECTING, name);
    }

    public void onConnected(String name) {
        send(MESSAGE_CONNECTED, name);
    }

    public void onConnectFailed() {
        send(MESSAGE_CONNECT_FAILED, null);
    }

    public void onConnectionLost() {
        send(MESSAGE_CONNECTION_LOST, null);
    }

    public void onReceived(String text) {
        send(MESSAGE_RECEIVED, text);
    }

    public void onSent(byte[] bytes) {
        send(MESSAGE_SENT, bytes);
    }

    public void onOther(Object event) {
        send(MESSAGE_OTHER, event);
    }

    private void send(int what, Object obj) {
        mHandler.obtainMessage(what, obj).sendToTarget();
    }
}

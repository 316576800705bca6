package com.mivitra.taxidriver.client.core.service.event;

/**
 * Connection and session state posted by QUPService: "reconnecting", "disconnect", "reconnect",
 * "duplicatedAccount", "doAnything", "serverMsg", "txghw_not_c". data carries the server's
 * message or kick-out code, code the reply's returnCode (7: forced update).
 */
public class SocketEvent {
    public String status;
    public String data;
    public int code;

    public SocketEvent(String status) {
        this.status = status;
    }

    public SocketEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public SocketEvent(String status, int code) {
        this.status = status;
        this.code = code;
    }
}

package com.mivitra.taxidriver.client.core.app.event;

import com.mivitra.taxidriver.client.core.service.QUpListener;

import org.json.JSONObject;

import io.socket.client.Ack;

/**
 * One request to QUPService: the action, its data, who gets the reply and how it is sent (the
 * mode, 0 by default: a request with a reply and a timeout). A request that times out is sent
 * again MAX_RETRY times, then fails to its listener. It is also the socket's ack callback, which
 * has nothing to do: the server answers with an event named after the action.
 * Two requests are equal when action and data are equal, whatever their mode or retries, so a
 * newer one replaces an older one in the service's queue.
 */
public class RequestEvent implements Ack {
    private static final int MAX_RETRY = 2;

    private final Object object;
    private final String action;
    private final QUpListener listener;
    private int mode;
    private int retry;
    private long timeRetry;

    public RequestEvent(Object object, String action, QUpListener listener) {
        this.object = object;
        this.action = action;
        this.listener = listener;
    }

    public RequestEvent(String action, QUpListener listener) {
        this(new JSONObject(), action, listener);
    }

    public RequestEvent(String action, int mode, QUpListener listener) {
        this(action, listener);
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public Object getObject() {
        return object;
    }

    public QUpListener getListener() {
        return listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True when the request has its own delay before a retry, instead of the service's timeout.
     */
    public boolean hasRetry() {
        return timeRetry > 0;
    }

    public long getTimeRetry() {
        return timeRetry;
    }

    public boolean isOverRetry() {
        return retry >= MAX_RETRY;
    }

    public void setRetry() {
        retry++;
    }

    @Override
    public void call(Object... args) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestEvent)) return false;
        RequestEvent other = (RequestEvent) o;
        return String.valueOf(action).equals(String.valueOf(other.action))
                && String.valueOf(object).equals(String.valueOf(other.object));
    }

    @Override
    public int hashCode() {
        return 31 * String.valueOf(action).hashCode() + String.valueOf(object).hashCode();
    }
}

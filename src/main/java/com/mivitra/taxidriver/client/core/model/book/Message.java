/*
 * Immutable chat message of a booking. The constructor sets all five fields once and only getters
 * follow, so a change of delivery status means building a new Message with the same id.
 */
package com.mivitra.taxidriver.client.core.model.book;

import java.io.Serializable;

/**
 * A chat message of a booking. status: 1 delivered, 0 failed.
 */
public class Message implements Serializable {
    private String id;
    private boolean mine;
    private String body;
    private String time;
    private int status;

    public Message(String id, boolean mine, String body, String time, int status) {
        this.id = id;
        this.mine = mine;
        this.body = body;
        this.time = time;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    /**
     * True for a message the driver sent.
     */
    public boolean isMine() {
        return mine;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Read-only, serializable record of one booking in a report: its id, completion time and total,
 * each exposed only through a getter.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One booking of the report's booking list.
 */
public class Report implements Serializable {
    private String bookId;
    private String completedTime;
    private double total;

    public String getBookId() {
        return bookId;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public double getTotal() {
        return total;
    }
}

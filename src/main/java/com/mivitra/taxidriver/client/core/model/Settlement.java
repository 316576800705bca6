/*
 * Read-only, serializable settlement history row: a date string and the settled total amount,
 * exposed only through getters.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One row of the settlement history.
 */
public class Settlement implements Serializable {
    private String date;
    private double totalAmount;

    public String getDate() {
        return date;
    }

    public double getTotalAmount() {
        return totalAmount;
    }
}

package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * The total of the settlement history.
 */
public class SettlementTotal implements Serializable {
    private double totalAmount;

    public double getTotalAmount() {
        return totalAmount;
    }
}

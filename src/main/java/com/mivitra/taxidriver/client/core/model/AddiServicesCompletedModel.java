/*
 * Holds one service's name, type and fee as read into the object, with getters only and no derived
 * values.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * An additional service charged on a completed receipt.
 */
public class AddiServicesCompletedModel implements Serializable {
    private String name;
    private double fee;
    private String type;

    public String getName() {
        return name;
    }

    public double getFee() {
        return fee;
    }

    public String getType() {
        return type;
    }
}

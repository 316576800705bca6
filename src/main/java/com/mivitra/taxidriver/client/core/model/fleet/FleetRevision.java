/*
 * Serializable record of one fleet's setting revisions, keyed by fleetId, with one int counter per
 * setting group: fleet info, flat, location and normal fares, fleet fare and vehicle type.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import java.io.Serializable;

/**
 * Revision numbers of one fleet's settings, as listed in "rvsSetting.fleetInfo".
 */
public class FleetRevision implements Serializable {
    private String fleetId;
    /**
     * An int field that is never set stays at Java's default of 0.
     */
    private int fleetInfo;
    private int fareFlat;
    private int fareLocation;
    private int fareNormal;
    private int fleetFare;
    private int vehicleType;

    public String getFleetId() {
        return fleetId;
    }

    public int getFleetInfo() {
        return fleetInfo;
    }

    public int getFareFlat() {
        return fareFlat;
    }

    public int getFareLocation() {
        return fareLocation;
    }

    public int getFareNormal() {
        return fareNormal;
    }

    public int getFleetFare() {
        return fleetFare;
    }

    public int getVehicleType() {
        return vehicleType;
    }
}

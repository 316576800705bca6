package com.mivitra.taxidriver.client.core.model;

/**
 * A fleet the driver can pick on the fleet-code screen: the name shown and its code.
 */
public class AvisFleetCode {
    private String showName;
    private String fleetId;

    public AvisFleetCode(String showName, String fleetId) {
        this.showName = showName;
        this.fleetId = fleetId;
    }

    public String getShowName() {
        return showName;
    }

    public String getFleetId() {
        return fleetId;
    }
}

package com.mivitra.taximeter.Kingcom;

/**
 * Stand-in for the Kingcom taximeter library's RideInfo: a finished ride as the meter reports
 * it: distance, amount, where it ended and the meter's raw record (hwData).
 */
public class RideInfo {
    private final double distance;
    private final double amount;
    private final double endLatitude;
    private final double endLongitude;
    private final String hwData;

    public RideInfo(double distance, double amount, double endLatitude, double endLongitude, String hwData) {
        this.distance = distance;
        this.amount = amount;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.hwData = hwData;
    }

    public double getDistance() {
        return distance;
    }

    public double getAmount() {
        return amount;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public String get_hwData() {
        return hwData;
    }
}

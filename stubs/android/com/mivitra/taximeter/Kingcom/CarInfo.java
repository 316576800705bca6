package com.mivitra.taximeter.Kingcom;

/**
 * Stand-in for the Kingcom taximeter library's CarInfo: the meter's current state (status 3
 * hired, 4 time off, 5 vacant), the fare so far and its extras, the distance, the position and
 * the meter's raw record (hwData). The Centrodyne readings are handed on in the same form.
 */
public class CarInfo {
    private double money;
    private double extra;
    private double distance;
    private double latitude;
    private double longitude;
    private int carStatus;
    private String hwData;

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getExtra() {
        return extra;
    }

    public void setExtra(double extra) {
        this.extra = extra;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }

    public String get_hwData() {
        return hwData;
    }

    public void set_hwData(String hwData) {
        this.hwData = hwData;
    }
}

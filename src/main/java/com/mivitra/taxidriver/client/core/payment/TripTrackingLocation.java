package com.mivitra.taxidriver.client.core.payment;

/**
 * The track of a trip as the store holds it: the driven distance in metres and the points as
 * text, one "lat,lng" a line.
 */
public class TripTrackingLocation {
    private final double distance;
    private final String tripLocation;

    public TripTrackingLocation(double distance, String tripLocation) {
        this.distance = distance;
        this.tripLocation = tripLocation;
    }

    public double getDistance() {
        return distance;
    }

    public String getTripLocation() {
        return tripLocation;
    }
}

package com.mivitra.mapprovider.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Stand-in for the maker's map-provider library, which can't be had: a booking's address with
 * its coordinates and time zone, as the server sends it ({address, lat, lng, timezone}).
 */
public class BookingLocation implements Serializable {
    private String address;
    private double lat;
    private double lng;
    private String timezone;
    private double distanceTour;

    /**
     * Parses an org.json or Gson value (or its text) through its JSON text.
     */
    public static BookingLocation get(Object data) {
        return new Gson().fromJson(data.toString(), BookingLocation.class);
    }

    public String getAddress() {
        return address;
    }

    /**
     * "lat,lng", as map links and direction requests take it.
     */
    public String getLatLngString() {
        return lat + "," + lng;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }
}

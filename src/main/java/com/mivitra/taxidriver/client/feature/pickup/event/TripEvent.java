package com.mivitra.taxidriver.client.feature.pickup.event;

/**
 * A change to a trip: 2 the destination changed (a BookingLocation), 4 the booking changed (a
 * Book), 6 the bookings were cleared.
 */
public class TripEvent {
    private final Object object;
    private final int action;

    public TripEvent(int action) {
        this(null, action);
    }

    public TripEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Object getObject() {
        return object;
    }
}

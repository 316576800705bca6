package com.bluefin.models;

/**
 * Stand-in for the Bluefin payment SDK's SwipedCard: a card read from its magnetic stripe, with
 * the raw track data as the reader gave it (the reader code builds it from what it read).
 */
public class SwipedCard extends Tender {
    private final String mTrackData;

    public SwipedCard(String trackData) {
        mTrackData = trackData;
    }

    public String getTrackData() {
        return mTrackData;
    }
}

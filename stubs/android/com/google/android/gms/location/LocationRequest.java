package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: how often and after what move a fix is
 * wanted. The stand-in's FusedLocationProviderApi hands the shorter interval and the displacement
 * to the platform LocationManager's GPS provider.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    /** Every request is served by the platform's GPS provider, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The platform provider takes one interval: the shorter of the two. */
    public long getMinTime() {
        return Math.min(mInterval, mFastestInterval);
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}

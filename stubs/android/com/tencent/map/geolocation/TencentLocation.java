package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's TencentLocation: one fix. The stand-in's
 * TencentLocationManager makes them from the platform LocationManager's fixes.
 */
public interface TencentLocation {
    int ERROR_OK = 0;

    String getProvider();

    float getAccuracy();

    double getLatitude();

    double getLongitude();

    float getBearing();

    double getAltitude();

    /** Elapsed realtime of the fix, in milliseconds since boot. */
    long getElapsedRealtime();
}

package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi. Fixes come from the platform
 * LocationManager's GPS provider (under Robolectric a run feeds them with ShadowLocationManager's
 * simulateLocation and setLastKnownLocation) and reach the listener on the main looper. A second
 * request with the same listener replaces the first, as the fused provider does.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        try {
            return getManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        LocationManager manager = getManager(client);
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            manager.removeUpdates(platformListener);
        }
        platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Play services treats the interval as the wanted rate and the fastest interval as a cap
        // on delivery, and calls the listener on the caller's looper. This stub instead asks GPS
        // for updates at the shorter of the two intervals, drops the priority and always uses the
        // main looper.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinTime(),
                request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
        mListeners.put(listener, platformListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            getManager(client).removeUpdates(platformListener);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

/*
 * Fixes come only from the platform GPS provider, at the request's interval. The Tencent SDK also
 * locates by network (Wi-Fi and cell), so where it would still find a position, this stub returns
 * 1 when no GPS provider exists.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Stand-in for the Tencent location SDK's TencentLocationManager (a location service with native
 * code). Like the Google stand-in it is fed by the platform LocationManager's GPS provider
 * (under Robolectric: ShadowLocationManager.simulateLocation), delivering on the main looper.
 * requestLocationUpdates returns 0 when started, 1 when there is no GPS provider and 2 when the
 * location permission is missing.
 */
public class TencentLocationManager {
    private static TencentLocationManager sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private android.location.LocationListener mPlatformListener;
    private TencentLocationListener mListener;

    private TencentLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One manager per application. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new TencentLocationManager(application);
        }
        return sInstance;
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        if (mLocationManager == null || !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return 1;
        }
        if (mPlatformListener != null) {
            mLocationManager.removeUpdates(mPlatformListener);
        }
        mListener = listener;
        mPlatformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Every fix is passed on with ERROR_OK and "OK". The Tencent SDK can also deliver
                // failed fixes with other error codes; this stub never does.
                listener.onLocationChanged(new Fix(location), TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onStatusUpdate(provider, 1, "enabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onStatusUpdate(provider, 0, "disabled");
            }
        };
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                    mPlatformListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            mPlatformListener = null;
            // In the Tencent SDK, code 2 reports a wrong key in the manifest. Here it means the
            // platform refused the request for lack of location permission.
            return 2;
        }
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        if (mPlatformListener != null && listener == mListener) {
            mLocationManager.removeUpdates(mPlatformListener);
            mPlatformListener = null;
        }
    }

    /** A platform fix seen as a TencentLocation. */
    private static class Fix implements TencentLocation {
        private final Location mLocation;

        Fix(Location location) {
            mLocation = location;
        }

        @Override
        public String getProvider() {
            return mLocation.getProvider();
        }

        @Override
        public float getAccuracy() {
            return mLocation.getAccuracy();
        }

        @Override
        public double getLatitude() {
            return mLocation.getLatitude();
        }

        @Override
        public double getLongitude() {
            return mLocation.getLongitude();
        }

        @Override
        public float getBearing() {
            return mLocation.getBearing();
        }

        @Override
        public double getAltitude() {
            return mLocation.getAltitude();
        }

        @Override
        public long getElapsedRealtime() {
            return mLocation.getElapsedRealtimeNanos() / 1000000L;
        }
    }
}

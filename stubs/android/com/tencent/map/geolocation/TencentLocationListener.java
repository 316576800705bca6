package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's TencentLocationListener: receives fixes (with an
 * error code, TencentLocation.ERROR_OK for a good one) and provider status changes.
 */
public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}

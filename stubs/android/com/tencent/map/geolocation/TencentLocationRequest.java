package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's TencentLocationRequest: the update interval and how
 * much of the place is wanted (only the coordinates are given here, whatever the level).
 */
public class TencentLocationRequest {
    public static final int REQUEST_LEVEL_GEO = 0;

    private long mInterval = 10000L;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}

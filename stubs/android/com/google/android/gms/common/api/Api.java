package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names an API added to a GoogleApiClient
 * (LocationServices.API).
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

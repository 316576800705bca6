package com.mivitra.mapprovider.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Stand-in for the maker's map-provider library (which can't be had): its LocationDB keeps the
 * map settings in SharedPreferences ("location_db"): whether the device is in China (which picks
 * the map hosts) and the last known location, kept for the next start.
 */
public class LocationDB {
    private static final String PREFS = "location_db";
    private final SharedPreferences mPreferences;

    private LocationDB(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LocationDB getInstance(Context context) {
        return new LocationDB(context);
    }

    public boolean isInChina() {
        return mPreferences.getBoolean("isInChina", false);
    }

    public void setIsInChina(boolean isInChina) {
        mPreferences.edit().putBoolean("isInChina", isInChina).apply();
    }

    public void addLastKnowLocation(Location location) {
        mPreferences.edit()
                .putString("lastProvider", location.getProvider())
                .putLong("lastLat", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("lastLng", Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat("lastAccuracy", location.getAccuracy())
                .putLong("lastTime", location.getTime())
                .apply();
    }

    /** The location saved by addLastKnowLocation, or null when none was saved. */
    public Location getLastKnowLocation() {
        if (!mPreferences.contains("lastLat")) {
            return null;
        }
        Location location = new Location(mPreferences.getString("lastProvider", "stored"));
        location.setLatitude(Double.longBitsToDouble(mPreferences.getLong("lastLat", 0)));
        location.setLongitude(Double.longBitsToDouble(mPreferences.getLong("lastLng", 0)));
        location.setAccuracy(mPreferences.getFloat("lastAccuracy", 0));
        location.setTime(mPreferences.getLong("lastTime", 0));
        return location;
    }
}

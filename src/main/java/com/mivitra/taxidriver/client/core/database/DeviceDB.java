package com.mivitra.taxidriver.client.core.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of this device, kept in SharedPreferences across sign-outs: the dispatch server, the
 * fleet code with its password setting, the map token with its expiry and the meter's Bluetooth
 * address. SqlPersistentStore.reset does not touch them.
 */
public class DeviceDB {
    /** The address written in the code; runs and tests point setServer at their own server. */
    public static final String DEFAULT_SERVER = "https://dispatch.example:443";
    /** A map token is asked for again once it is this old. */
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000;

    private static final String PREFS = "device";
    private static final String KEY_SERVER = "server";
    private static final String KEY_FLEET_ID = "fleetId";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_IMAGES_URL = "imagesUrl";
    private static final String KEY_TOKEN_MAP = "tokenMap";
    private static final String KEY_TOKEN_TIME = "tokenMapTime";
    private static final String KEY_HW_ADDRESS = "hwAddress";
    private static final String KEY_HW_PULSAR = "hwPulsar";
    private static final String KEY_SWITCH = "switchStt";

    private static DeviceDB instance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private DeviceDB(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application; a new application (a test's) gets its own.
     */
    public static synchronized DeviceDB getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new DeviceDB(app);
        }
        return instance;
    }

    public String getServer() {
        return mPrefs.getString(KEY_SERVER, DEFAULT_SERVER);
    }

    public void setServer(String server) {
        mPrefs.edit().putString(KEY_SERVER, server).commit();
    }

    /**
     * The map provider is reached on the dispatch server.
     */
    public String getServerLocation() {
        return getServer();
    }

    public String getFleetId() {
        return mPrefs.getString(KEY_FLEET_ID, null);
    }

    /**
     * The fleet code is kept without a password setting when the code could not be checked.
     */
    public void addFleetCode(String fleetId) {
        mPrefs.edit().putString(KEY_FLEET_ID, fleetId).commit();
    }

    public void addFleetCodeAndPasswordSetting(String fleetId, boolean isPassword) {
        mPrefs.edit().putString(KEY_FLEET_ID, fleetId).putBoolean(KEY_PASSWORD, isPassword).commit();
    }

    /**
     * True when the fleet's drivers sign in with a password.
     */
    public boolean isPassword() {
        return mPrefs.getBoolean(KEY_PASSWORD, false);
    }

    public void addPasswordSettingAndImageUrl(String imagesUrl, boolean isPassword, String tokenMapProvider) {
        mPrefs.edit().putString(KEY_IMAGES_URL, imagesUrl).putBoolean(KEY_PASSWORD, isPassword).commit();
        if (tokenMapProvider != null) {
            addMapToken(tokenMapProvider);
        }
    }

    /**
     * A kick-out without a code means the fleet changed its password setting.
     */
    public void addPasswordToggleSetting() {
        mPrefs.edit().putBoolean(KEY_PASSWORD, !isPassword()).commit();
    }

    /**
     * Index 0 is the server, index 1 the stored fleet code (empty when none).
     */
    public String[] getTestingInfo() {
        String fleetId = getFleetId();
        return new String[]{getServer(), fleetId == null ? "" : fleetId};
    }

    public String getTokenMap() {
        return mPrefs.getString(KEY_TOKEN_MAP, null);
    }

    public void addMapToken(String token) {
        mPrefs.edit().putString(KEY_TOKEN_MAP, token).putLong(KEY_TOKEN_TIME, System.currentTimeMillis()).commit();
    }

    public boolean isTokenExpired() {
        return getTokenMap() == null
                || System.currentTimeMillis() - mPrefs.getLong(KEY_TOKEN_TIME, 0) >= TOKEN_LIFETIME;
    }

    public void addHWAddress(String address, boolean isPulsar) {
        mPrefs.edit().putString(KEY_HW_ADDRESS, address).putBoolean(KEY_HW_PULSAR, isPulsar).commit();
    }

    public String getHWAddress() {
        return mPrefs.getString(KEY_HW_ADDRESS, null);
    }

    public boolean isHWPulsar() {
        return mPrefs.getBoolean(KEY_HW_PULSAR, false);
    }

    /**
     * 1 shows the GPS distance on the pending receipt.
     */
    public int getSwitchStt() {
        return mPrefs.getInt(KEY_SWITCH, 0);
    }
}

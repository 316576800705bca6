package com.mivitra.taxidriver.client.core.model.user;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Driver identity: the "info" of the sign-in reply and the "userInfo" of the driver-info reply.
 */
public class UserInfo implements Serializable {
    private String userId;
    private String fleetId;
    private String deviceToken;
    private String password;
    private PhoneFormat phoneFormat;
    private boolean agreement;

    public static UserInfo get(String data) {
        return new Gson().fromJson(data, UserInfo.class);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public PhoneFormat getPhoneFormat() {
        return phoneFormat;
    }

    public void setPhoneFormat(PhoneFormat phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    /**
     * True once the driver has accepted the licence agreement.
     */
    public boolean isAgreement() {
        return agreement;
    }

    /**
     * The phone as the server keeps it: the dial code and the number apart.
     */
    public static class PhoneFormat implements Serializable {
        private String country;
        private String number;

        public PhoneFormat(String country, String number) {
            this.country = country;
            this.number = number;
        }

        public String getCountry() {
            return country;
        }

        public String getNumber() {
            return number;
        }
    }
}

/*
 * Maps the sign-in JSON text into user info, settings, revision, image URL, map token,
 * login-password rule and operation data. Unlike the other replies it does not extend
 * AbstractResponse and keeps its own returnCode. Operation is read through its
 * OperationTypeAdapter, and the rest is bound by Gson using the @SerializedName keys.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;

public class SignInResponse {

    @SerializedName("returnCode")
    private int returnCode;
    @SerializedName("info")
    private UserInfo userInfo;
    @SerializedName("rvsSetting")
    private RVSSetting rvsSetting;
    @SerializedName("currentRev")
    private String currentRev;
    @SerializedName("imagesUrl")
    private String imagesUrl;
    @SerializedName("tokenMapProvider")
    private String tokenMapProvider;
    @SerializedName("loginPw")
    private UsingPassword password;
    @SerializedName("operation")
    private Operation operation;

    private class UsingPassword {
        @SerializedName("driver")
        private boolean driver;

        public boolean isDriver() {
            return driver;
        }
    }

    /**
     * Takes the raw JSON string rather than an Object whose toString() is parsed.
     */
    public static SignInResponse get(String data) {
        return new GsonBuilder()
                .registerTypeAdapter(Operation.class, new Operation.OperationTypeAdapter())
                .create()
                .fromJson(data, SignInResponse.class);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public RVSSetting getRvsSetting() {
        return rvsSetting;
    }

    public String getCurrentRev() {
        return currentRev;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public String getTokenMapProvider() {
        return tokenMapProvider;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Returns false both when loginPw is missing and when its driver key is false or absent.
     */
    public boolean isDriver() {
        return password != null && password.isDriver();
    }

    public Operation getOperation() {
        return operation;
    }
}

package com.mivitra.taxidriver.client.core.model.book;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One of the fleet's additional services on a booking. The field names are the server's keys:
 * the active ones are sent back with the payment.
 */
public class AddiServicesModel implements Serializable {
    private String name;
    private double fee;
    private String type;
    private boolean active;

    public static ArrayList<AddiServicesModel> get(JsonElement data) {
        return new Gson().fromJson(data, new TypeToken<ArrayList<AddiServicesModel>>(){}.getType());
    }

    public String getName() {
        return name;
    }

    public double getFee() {
        return fee;
    }

    /**
     * "Compulsory" for a service the driver cannot switch off.
     */
    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

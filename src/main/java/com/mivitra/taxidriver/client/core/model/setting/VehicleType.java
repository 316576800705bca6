/*
 * Maps vehicle type JSON to fields by name with Gson, either one object from a string or a list
 * from a parsed element.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class VehicleType implements Serializable{
    private String ty;
    private boolean hp;
    private boolean ea;
    private boolean eb;
    private boolean hideDesRV;
    private boolean hideDesOD;
    private boolean ch;
    public VehicleType(){
    }
    /**
     * Both parsers are instance methods, so a caller needs an instance such as new VehicleType()
     * first; the TypeToken keeps the List element type, which List.class alone would lose to
     * erasure.
     */
    public List<VehicleType> get(JsonElement data){
        Gson gson = new Gson();
        Type vehicleTypeListType = new TypeToken<List<VehicleType>>(){}.getType();
        return gson.fromJson(data, vehicleTypeListType);
    }

    public VehicleType get(String data){
        Gson gson = new Gson();
        return gson.fromJson(data, VehicleType.class);
    }

    public boolean isHp() {
        return hp;
    }

    public boolean isEa() {
        return ea;
    }

    public boolean isEb() {
        return eb;
    }

    public String getTy() {
        return ty;
    }

    public boolean isHideDesRV() {
        return hideDesRV;
    }

    public boolean isHideDesOD() {
        return hideDesOD;
    }

    public boolean isCh() {
        return ch;
    }
}

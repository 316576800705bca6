/*
 * Builds a user-info reply by hand from a JSON object: user info, fleet info, operation and
 * optional vehicle-type configs. The adapter parses fleetInfo with FleetInfo.get. It then calls
 * setters on that result with values from nested keys (fleetDeduction, generalSetting, stripe) and
 * from top-level keys (driverDeposit, maskedPhoneNumber). The four fields are assigned only at the
 * end, after all of that has run.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.VehicleType;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;

public class UserInfoResponse extends AbstractResponse {
    private UserInfo userInfo;
    private FleetInfo fleetInfo;
    private Operation operation;
    private List<VehicleType> vehicleTypes;

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public Operation getOperation() {
        return operation;
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }


    /**
     * A new Gson with UserInfoAdapter is built on each call, and data's toString() must be the
     * JSON text.
     */
    public static UserInfoResponse get(Object data) {
        Gson gson = new GsonBuilder().registerTypeAdapter(UserInfoResponse.class, new UserInfoAdapter()).create();
        return gson.fromJson(data.toString(), UserInfoResponse.class);
    }


    private static class UserInfoAdapter implements JsonDeserializer<UserInfoResponse> {
        @Override
        public UserInfoResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            UserInfoResponse response = new UserInfoResponse();
            JsonObject object = json.getAsJsonObject();
            // operation, fleetInfo and userInfo are required. If any of these keys is missing, the
            // lookup returns null and the following toString() throws a NullPointerException,
            // which aborts the whole parse.
            Operation operation = Operation.get(object.get("operation").toString());

            JsonObject obFleetInfo = object.getAsJsonObject("fleetInfo");
            FleetInfo fleetInfo = FleetInfo.get(obFleetInfo.toString());
            // A JSONException from setTransactionFee is printed and skipped, and the rest of
            // fleetInfo is kept.
            if (obFleetInfo.has("fleetDeduction")) {
                try {
                    fleetInfo.setTransactionFee(obFleetInfo.getAsJsonObject("fleetDeduction"));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (obFleetInfo.has("generalSetting")) {
                JsonObject generalSetting = obFleetInfo.getAsJsonObject("generalSetting");
                // A missing flag becomes false. A generalSetting object without either key
                // therefore sets both to false, while an absent generalSetting calls neither
                // setter.
                fleetInfo.setSwitchMap(generalSetting.has("switchMapProvider") && generalSetting.get("switchMapProvider").getAsBoolean());
                fleetInfo.setShowPromo(generalSetting.has("showPromo") && generalSetting.get("showPromo").getAsBoolean());
            }

            if (obFleetInfo.has("stripe")) {
                JsonObject stripe = obFleetInfo.getAsJsonObject("stripe");
                String publicKey;
                // The same local is reused for both keys and reset to null when a key is absent. A
                // stripe object with publicKey but no publicKeyQUp therefore passes null to
                // setPublicKeyQUp.
                if (stripe.has("publicKey")) {
                    publicKey = stripe.get("publicKey").getAsString();
                } else {
                    publicKey = null;
                }
                fleetInfo.setPublicKey(publicKey);

                if (stripe.has("publicKeyQUp")) {
                    publicKey = stripe.get("publicKeyQUp").getAsString();
                } else {
                    publicKey = null;
                }
                fleetInfo.setPublicKeyQUp(publicKey);
            }

            // Read from the top level of the reply, not from fleetInfo, but stored on fleetInfo.
            if (object.has("driverDeposit")) {
                JsonObject obDriverDeposit = object.getAsJsonObject("driverDeposit");
                try {
                    fleetInfo.setDriverDeposit(obDriverDeposit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (object.has("maskedPhoneNumber")) {
                JsonElement jsonElement = object.get("maskedPhoneNumber");
                // Only the first element is kept, so ["a","b"] stores "a". An empty array or a
                // non-array value leaves the number unset.
                if (jsonElement instanceof JsonArray && ((JsonArray) jsonElement).size() > 0) {
                    fleetInfo.setMaskedPhoneNumber(((JsonArray) jsonElement).get(0).getAsString());
                }
            }

            if (object.has("listVTConfig")) {
                // Without listVTConfig, vehicleTypes stays null rather than an empty list. get is
                // an instance method, hence the new VehicleType used only to call it.
                response.vehicleTypes = new VehicleType().get(object.get("listVTConfig"));
            }

            response.userInfo = UserInfo.get(object.get("userInfo").toString());
            response.fleetInfo = fleetInfo;
            response.operation = operation;
            return response;
        }
    }
}

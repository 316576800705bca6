/*
 * Reads fleet flags by hand through the nested adapter instead of Gson's field binding. It reads
 * the return code, the driver password flag and the isActive flag.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FleetResponse  extends AbstractResponse{
    private boolean password;
    private boolean isActive;

    public boolean isPassword() {
        return password;
    }

    public boolean isActive() {
        return isActive;
    }

    public static class FleetResponseTypeAdapter implements JsonDeserializer<FleetResponse> {

        @Override
        public FleetResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            FleetResponse fleetResponse = new FleetResponse();
            // A missing key or a wrong type throws inside this block and is only printed. The
            // result keeps the fields set before the failure and false or 0 for the rest. For
            // example, with no response key, returnCode is set but both flags stay false.
            try {
                JsonObject fleetObject = json.getAsJsonObject();
                fleetResponse.returnCode = fleetObject.getAsJsonPrimitive("returnCode").getAsInt();
                // Expects the path response.password.driver, and the next line expects
                // response.isActive.
                fleetResponse.password = fleetObject.getAsJsonObject("response").getAsJsonObject("password").getAsJsonPrimitive("driver").getAsBoolean();
                fleetResponse.isActive = fleetObject.getAsJsonObject("response").getAsJsonPrimitive("isActive").getAsBoolean();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return fleetResponse;
        }
    }
}

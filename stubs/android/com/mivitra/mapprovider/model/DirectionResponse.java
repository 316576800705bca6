package com.mivitra.mapprovider.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Stand-in for the maker's map-provider library: a route between two points, by its length in
 * metres. Its adapter reads a maps directions reply: the sum of the first route's legs'
 * distance.value.
 */
public class DirectionResponse extends MapProviderResponse {
    private final double distance;

    public DirectionResponse(double distance) {
        this.distance = distance;
    }

    /** Metres. */
    public double getDistance() {
        return distance;
    }

    public static class DirectionResponseTypeAdapter implements JsonDeserializer<DirectionResponse> {

        @Override
        public DirectionResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject reply = json.getAsJsonObject();
            JsonArray routes = reply.has("routes") ? reply.getAsJsonArray("routes") : new JsonArray();
            if (routes.size() == 0) {
                throw new JsonParseException("No route: " + (reply.has("status") ? reply.get("status").getAsString() : "no status"));
            }
            double distance = 0;
            for (JsonElement leg : routes.get(0).getAsJsonObject().getAsJsonArray("legs")) {
                distance += leg.getAsJsonObject().getAsJsonObject("distance").get("value").getAsDouble();
            }
            return new DirectionResponse(distance);
        }
    }
}

package com.mivitra.mapprovider.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Stand-in for the maker's map-provider library: the travel distance (metres) and time (seconds)
 * from one origin to one destination. Its adapter reads a maps distance-matrix reply: the first
 * element of the first row ({status, distance.value, duration.value}).
 */
public class DistanceMatrixResponse extends MapProviderResponse {
    private final double distance;
    private final long duration;

    public DistanceMatrixResponse(double distance, long duration) {
        this.distance = distance;
        this.duration = duration;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public static class DistanceMatrixResponseTypeAdapter implements JsonDeserializer<DistanceMatrixResponse> {

        @Override
        public DistanceMatrixResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject reply = json.getAsJsonObject();
            JsonArray rows = reply.has("rows") ? reply.getAsJsonArray("rows") : new JsonArray();
            if (rows.size() == 0 || rows.get(0).getAsJsonObject().getAsJsonArray("elements").size() == 0) {
                throw new JsonParseException("No element: " + (reply.has("status") ? reply.get("status").getAsString() : "no status"));
            }
            JsonObject element = rows.get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
            if (!element.has("distance")) {
                throw new JsonParseException("No route: " + (element.has("status") ? element.get("status").getAsString() : "no status"));
            }
            return new DistanceMatrixResponse(element.getAsJsonObject("distance").get("value").getAsDouble(),
                    element.getAsJsonObject("duration").get("value").getAsLong());
        }
    }
}

package com.mivitra.mapprovider.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Stand-in for the maker's map-provider library: a place found for a query (MapProvider's
 * geocoding answer), as a BookingLocation. Its adapter reads a maps web service reply: a place
 * ("result") or the first geocoding hit ("results"), each {formatted_address, geometry.location
 * {lat, lng}}.
 */
public class PlaceDetailResponse extends MapProviderResponse {
    private final BookingLocation searchDetail;

    public PlaceDetailResponse(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    /** Builds a BookingLocation ({address, lat, lng}) from one place of a maps reply. */
    private static BookingLocation toBookingLocation(JsonObject place) {
        JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
        JsonObject booking = new JsonObject();
        if (place.has("formatted_address")) {
            booking.add("address", place.get("formatted_address"));
        }
        booking.add("lat", location.get("lat"));
        booking.add("lng", location.get("lng"));
        return BookingLocation.get(booking);
    }

    public static class PlaceDetailResponseTypeAdapter implements JsonDeserializer<PlaceDetailResponse> {

        @Override
        public PlaceDetailResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject reply = json.getAsJsonObject();
            JsonObject place = null;
            if (reply.has("result") && reply.get("result").isJsonObject()) {
                place = reply.getAsJsonObject("result");
            } else if (reply.has("results")) {
                JsonArray results = reply.getAsJsonArray("results");
                if (results.size() > 0) {
                    place = results.get(0).getAsJsonObject();
                }
            }
            if (place == null || !place.has("geometry")) {
                throw new JsonParseException("No place: " + (reply.has("status") ? reply.get("status").getAsString() : "no status"));
            }
            return new PlaceDetailResponse(toBookingLocation(place));
        }
    }
}

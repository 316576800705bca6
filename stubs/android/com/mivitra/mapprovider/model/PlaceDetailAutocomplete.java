package com.mivitra.mapprovider.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's map-provider library: the suggestions for a typed address. Its
 * adapter reads a maps autocomplete reply: "predictions", each {description, place_id}; an
 * empty list when there are none.
 */
public class PlaceDetailAutocomplete extends MapProviderResponse {
    private final List<Prediction> predictions;

    public PlaceDetailAutocomplete(List<Prediction> predictions) {
        this.predictions = predictions;
    }

    public List<Prediction> getPredictions() {
        return predictions;
    }

    public static class Prediction implements Serializable {
        private final String description;
        private final String placeId;

        public Prediction(String description, String placeId) {
            this.description = description;
            this.placeId = placeId;
        }

        public String getDescription() {
            return description;
        }

        public String getPlaceId() {
            return placeId;
        }
    }

    public static class PlaceDetailAutocompleteTypeAdapter implements JsonDeserializer<PlaceDetailAutocomplete> {

        @Override
        public PlaceDetailAutocomplete deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject reply = json.getAsJsonObject();
            List<Prediction> predictions = new ArrayList<>();
            JsonArray items = reply.has("predictions") ? reply.getAsJsonArray("predictions") : new JsonArray();
            for (JsonElement item : items) {
                JsonObject prediction = item.getAsJsonObject();
                predictions.add(new Prediction(
                        prediction.has("description") ? prediction.get("description").getAsString() : null,
                        prediction.has("place_id") ? prediction.get("place_id").getAsString() : null));
            }
            return new PlaceDetailAutocomplete(predictions);
        }
    }
}

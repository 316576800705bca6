/*
 * Parses a top-up reply through a custom adapter. The adapter always reads returnCode and binds
 * the response key with plain Gson only when it holds an object. The only value exposed beyond
 * AbstractResponse is the message inside that object.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

public class TopUpResponse extends AbstractResponse {
    private Response response;

    /**
     * Each call builds a new Gson with TopUpResponseAdapter registered for this class.
     */
    public static TopUpResponse get(Object object) {
        return new GsonBuilder()
                .registerTypeAdapter(TopUpResponse.class, new TopUpResponseAdapter())
                .create()
                .fromJson(object.toString(), TopUpResponse.class);

    }

    public String getMessage() {
        // Null both when response was not an object and when it lacked a message.
        return response != null ? response.getMessage() : null;
    }


    private static class Response implements Serializable {
        private String message;

        public static Response get(Object object) {
            return new Gson().fromJson(object.toString(), Response.class);
        }

        public String getMessage() {
            return message;
        }
    }

    private static class TopUpResponseAdapter implements JsonDeserializer<TopUpResponse> {
        @Override
        public TopUpResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            TopUpResponse response = new TopUpResponse();
            JsonObject object = json.getAsJsonObject();
            JsonElement element = object.get("response");
            // A response key holding a string, array or null is ignored instead of failing the
            // whole parse.
            if (element instanceof JsonObject) {
                response.response = Response.get(element);
            }
            // A missing returnCode makes get return null, so getAsInt throws a
            // NullPointerException here.
            response.returnCode = object.get("returnCode").getAsInt();
            return response;
        }
    }

}

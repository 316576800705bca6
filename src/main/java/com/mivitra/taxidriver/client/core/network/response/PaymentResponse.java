/*
 * Parses a payment reply through a custom adapter. The adapter reads returnCode and, only when the
 * response key holds an object, binds that object with plain Gson into a private Response. The
 * public getters reach into it for the message, the URL bound from 3ds_url, the on-shift flag and
 * the ticket's book id. Each getter falls back when the object is absent.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;

public class PaymentResponse extends AbstractResponse {
    private Response response;

    public static PaymentResponse get(Object object) {
        // A new Gson is built on each call with PaymentResponseAdapter registered, so
        // PaymentResponse itself is not bound field by field.
        return new GsonBuilder()
                .registerTypeAdapter(PaymentResponse.class, new PaymentResponseAdapter())
                .create()
                .fromJson(object.toString(), PaymentResponse.class);

    }

    public String getMessage() {
        return response != null ? response.getMessage() : null;
    }

    public String getUrl() {
        return response != null ? response.getUrl() : null;
    }

    /**
     * The two defaults differ: with no response object this gives false, but with a response that
     * lacks onShift it gives true.
     */
    public boolean isOnShift() {
        return response != null && response.isOnShift();
    }

    public String getBookId() {
        return response != null ? response.getBookId() : null;
    }


    private static class Response implements Serializable {
        private String message;
        @SerializedName("3ds_url")
        private String url;
        private Boolean onShift;
        private Ticket ticket;

        public static Response get(Object object) {
            return new Gson().fromJson(object.toString(), Response.class);
        }

        private String getMessage() {
            return message;
        }

        private String getUrl() {
            return url;
        }

        private boolean isOnShift() {
            return onShift != null ? onShift : true;
        }

        private String getBookId() {
            return ticket != null ? ticket.getBookId() : null;
        }
    }

    private static class Ticket implements Serializable {
        private String bookId;

        private String getBookId() {return bookId;
        }
    }

    private static class PaymentResponseAdapter implements JsonDeserializer<PaymentResponse> {
        @Override
        public PaymentResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            PaymentResponse response = new PaymentResponse();
            JsonObject object = json.getAsJsonObject();
            JsonElement element = object.get("response");
            // A string, array or null under response is skipped, which leaves response null so the
            // getters return their fallbacks.
            if (element instanceof JsonObject) {
                response.response = Response.get(element);
            }
            // returnCode must be present, because a missing key makes get return null and getAsInt
            // throw a NullPointerException.
            response.returnCode = object.get("returnCode").getAsInt();
            return response;
        }
    }

}

/*
 * Parses a card-list reply with plain Gson. The JSON key data becomes the card list,
 * paymentClearanceHouses becomes PaymentMethod entries, and stripe stays a raw JsonObject.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivitra.taxidriver.client.core.model.user.CreditCard;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.util.List;

public class ListCardResponse extends AbstractResponse {
    private List<CreditCard> data;
    private boolean isCrossZone;
    private List<PaymentMethod> paymentClearanceHouses;
    private JsonObject stripe;

    public static ListCardResponse get(Object object) {
        return new Gson().fromJson(object.toString(), ListCardResponse.class);
    }

    /**
     * Returns null, not an empty list, when the JSON had no data key.
     */
    public List<CreditCard> getCards() {
        return data;
    }

    public List<PaymentMethod> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }

    public boolean isCrossZone() {
        return isCrossZone;
    }

    public JsonObject getStripe() {
        return stripe;
    }
}

/*
 * Parses a drop-off reply from its toString() JSON, binding the JSON key response to a Receipt
 * next to the AbstractResponse fields.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.Receipt;

public class DropOffResponse extends AbstractResponse {

    private Receipt response;

    public static DropOffResponse get(Object object) {
        return new Gson().fromJson(object.toString(), DropOffResponse.class);
    }

    public Receipt getResponse() {
        return response;
    }

}

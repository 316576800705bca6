/*
 * Parses a fare-info reply from its toString() JSON, binding the JSON key data to a Receipt next
 * to the AbstractResponse fields.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.Receipt;

public class GetFareInfoResponse extends AbstractResponse {

    private Receipt data;

    public static GetFareInfoResponse get(Object object) {
        return new Gson().fromJson(object.toString(), GetFareInfoResponse.class);
    }

    public Receipt getData() {
        return data;
    }


}

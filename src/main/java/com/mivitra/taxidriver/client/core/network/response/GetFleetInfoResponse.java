/*
 * Parses fleet settings from its toString() JSON into two flags, editDestination and pobTimer. A
 * key absent from the JSON leaves its flag false.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;

public class GetFleetInfoResponse extends AbstractResponse {

    private boolean editDestination;
    private boolean pobTimer;

    public static GetFleetInfoResponse get(Object object) {
        return new Gson().fromJson(object.toString(), GetFleetInfoResponse.class);
    }

    public boolean isEditDestination() {
        return editDestination;
    }

    public boolean isPobTimer() {
        return pobTimer;
    }
}

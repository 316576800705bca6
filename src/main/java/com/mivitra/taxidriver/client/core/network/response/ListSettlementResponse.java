/*
 * Parses a settlement reply whose response object holds a total and a settlement list, and exposes
 * both through null-checked getters.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.Settlement;
import com.mivitra.taxidriver.client.core.model.SettlementTotal;

import java.io.Serializable;
import java.util.List;

public class ListSettlementResponse extends AbstractResponse {

    private Response response;

    public static ListSettlementResponse get(Object object) {
        return new Gson().fromJson(object.toString(), ListSettlementResponse.class);
    }

    public SettlementTotal getTotal() {
        return response != null ? response.getTotal(): null;
    }

    /**
     * Returns the list bound from the JSON key settlement, not a ticket key. It is null when the
     * response object is absent.
     */
    public List<Settlement> getTicket() {
        return response != null ? response.getTicket(): null;
    }

    private class Response implements Serializable {
        private SettlementTotal total;
        private List<Settlement> settlement;

        private List<Settlement> getTicket() {
            return settlement;
        }

        public SettlementTotal getTotal() {
            return total;
        }
    }

}

/*
 * Parses a report list nested as response.ticket in the JSON and lifts it out through getTicket.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.Report;

import java.io.Serializable;
import java.util.List;

public class ListReportResponse extends AbstractResponse {

    private Response response;

    public static ListReportResponse get(Object object) {
        return new Gson().fromJson(object.toString(), ListReportResponse.class);
    }

    public List<Report> getTicket() {
        // Null when the reply lacks a response object; an empty ticket array gives an empty list.
        return response != null ? response.getTicket(): null;
    }

    private class Response implements Serializable {
        private List<Report> ticket;

        private List<Report> getTicket() {
            return ticket;
        }
    }

}

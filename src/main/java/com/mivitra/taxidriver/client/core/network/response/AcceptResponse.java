/*
 * Parses an accept reply from the object's toString() JSON into a book id and a start flag, on top
 * of the shared AbstractResponse fields.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;

public class AcceptResponse extends AbstractResponse {
    private String bookId;
    private boolean start;


    public static AcceptResponse get(Object object) {
        return new Gson().fromJson(object.toString(), AcceptResponse.class);
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isStart() {
        return start;
    }
}

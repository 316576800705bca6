/*
 * Parses a pick-up reply from its toString() JSON into the book id plus the AbstractResponse
 * fields.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;

public class PickUpResponse extends AbstractResponse {

    private String bookId;

    public static PickUpResponse get(Object object) {
        return new Gson().fromJson(object.toString(), PickUpResponse.class);
    }

    public String getBookId() {
        return bookId;
    }

}

/*
 * Parses a no-show reply into a book id and an optional on-shift flag.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.google.gson.Gson;

public class NoShowResponse extends AbstractResponse {
    private String bookId;
    private Boolean onShift;

    public static NoShowResponse get(Object object) {
        return new Gson().fromJson(object.toString(), NoShowResponse.class);
    }

    public boolean isOnShift() {
        // A missing onShift key counts as on shift, because null yields true.
        return onShift != null ? onShift : true;
    }

    public String getBookId() {
        return bookId;
    }
}

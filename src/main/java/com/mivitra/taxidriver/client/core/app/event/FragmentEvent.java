package com.mivitra.taxidriver.client.core.app.event;

import com.mivitra.taxidriver.client.core.model.book.Book;

import java.io.Serializable;

/**
 * Asks the main screen for a page: 1 the current jobs (at the booking, when one is given), 4 the
 * driver's trips.
 */
public class FragmentEvent implements Serializable {
    private final int code;
    private final Book book;

    public FragmentEvent(int code) {
        this(code, null);
    }

    public FragmentEvent(int code, Book book) {
        this.code = code;
        this.book = book;
    }

    public int getCode() {
        return code;
    }

    public Book getBook() {
        return book;
    }
}

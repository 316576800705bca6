package com.mivitra.taxidriver.client.feature.pickup.event;

import com.mivitra.taxidriver.client.core.model.book.Book;

/**
 * A booking was added or changed by the server; isContinue tells why (4: the note was edited).
 */
public class UpdateBookEvent {
    private final Book book;
    private int isContinue;

    public UpdateBookEvent(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public int getIsContinue() {
        return isContinue;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }
}

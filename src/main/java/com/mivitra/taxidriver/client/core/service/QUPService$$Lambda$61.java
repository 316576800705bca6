package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.model.book.Book;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;

/**
 * Consumer for onLocationChanged that passes each Book to QUPService along with the JSONArray
 * captured at creation, so all calls share that array.
 */
final class QUPService$$Lambda$61 implements Consumer {
    private final JSONArray arg$1;

    private QUPService$$Lambda$61(JSONArray jSONArray) {
        this.arg$1 = jSONArray;
    }

    public static Consumer lambdaFactory$(JSONArray jSONArray) {
        return new QUPService$$Lambda$61(jSONArray);
    }

    @Override
    public void accept(Object obj) {
        QUPService._lambda$onLocationChanged$59(this.arg$1, (Book) obj);
    }
}

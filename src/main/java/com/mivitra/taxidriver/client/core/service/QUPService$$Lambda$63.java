package com.mivitra.taxidriver.client.core.service;

import android.location.Location;

import com.mivitra.taxidriver.client.core.model.book.Book;

import io.reactivex.functions.Consumer;

/**
 * Consumer for onLocationChanged that hands each Book to QUPService with the service and the
 * Location captured when the factory was called.
 */
final class QUPService$$Lambda$63 implements Consumer {
    private final QUPService arg$1;
    private final Location arg$2;

    private QUPService$$Lambda$63(QUPService qUPService, Location location) {
        this.arg$1 = qUPService;
        this.arg$2 = location;
    }

    public static Consumer lambdaFactory$(QUPService qUPService, Location location) {
        return new QUPService$$Lambda$63(qUPService, location);
    }

    @Override
    public void accept(Object obj) {
        QUPService._lambda$onLocationChanged$61(this.arg$1, this.arg$2, (Book) obj);
    }
}

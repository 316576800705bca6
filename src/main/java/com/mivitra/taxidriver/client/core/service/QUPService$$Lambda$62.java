package com.mivitra.taxidriver.client.core.service;

import android.location.Location;

import com.mivitra.taxidriver.client.core.model.book.Book;

import io.reactivex.functions.Predicate;

/**
 * Book filter for onLocationChanged bound to one service and the Location captured at creation.
 * Every test uses that same location, not later fixes.
 */
final class QUPService$$Lambda$62 implements Predicate {
    private final QUPService arg$1;
    private final Location arg$2;

    private QUPService$$Lambda$62(QUPService qUPService, Location location) {
        this.arg$1 = qUPService;
        this.arg$2 = location;
    }

    public static Predicate lambdaFactory$(QUPService qUPService, Location location) {
        return new QUPService$$Lambda$62(qUPService, location);
    }

    @Override
    public boolean test(Object obj) {
        return QUPService._lambda$onLocationChanged$60(this.arg$1, this.arg$2, (Book) obj);
    }
}

package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.model.book.Book;

import io.reactivex.functions.Predicate;

/**
 * Stateless Book filter for onLocationChanged. Every lambdaFactory$ call returns the one shared
 * instance.
 */
final class QUPService$$Lambda$60 implements Predicate {
    private static final QUPService$$Lambda$60 instance = new QUPService$$Lambda$60();

    private QUPService$$Lambda$60() {
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }

    @Override
    public boolean test(Object obj) {
        // Stream items must be Book instances; anything else fails the cast.
        return QUPService._lambda$onLocationChanged$58((Book) obj);
    }
}

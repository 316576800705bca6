package com.mivitra.taxidriver.client.core.service;

import io.reactivex.functions.Consumer;

/**
 * Shared stateless error consumer. It only prints the stack trace, so the error is logged rather
 * than rethrown.
 */
final class QUPService$$Lambda$71 implements Consumer {
    private static final QUPService$$Lambda$71 instance = new QUPService$$Lambda$71();

    private QUPService$$Lambda$71() {
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    @Override
    public void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}

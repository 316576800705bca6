package com.mivitra.taxidriver.client.core.service;

import io.reactivex.functions.Consumer;

/**
 * Consumer that forwards each emitted Long to QUPService along with the captured service instance.
 */
final class QUPService$$Lambda$70 implements Consumer {
    private final QUPService arg$1;

    private QUPService$$Lambda$70(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static Consumer lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$70(qUPService);
    }

    @Override
    public void accept(Object obj) {
        QUPService._lambda$null$63(this.arg$1, (Long) obj);
    }
}

package com.mivitra.taxidriver.client.core.service;

import io.reactivex.functions.Consumer;

/**
 * Tick consumer for reTry; forwards each emitted Long to QUPService with the captured service.
 */
final class QUPService$$Lambda$66 implements Consumer {
    private final QUPService arg$1;

    private QUPService$$Lambda$66(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static Consumer lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$66(qUPService);
    }

    @Override
    public void accept(Object obj) {
        QUPService._lambda$reTry$65(this.arg$1, (Long) obj);
    }
}

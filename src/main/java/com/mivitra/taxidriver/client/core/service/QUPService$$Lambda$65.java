package com.mivitra.taxidriver.client.core.service;

import io.reactivex.functions.Consumer;

/**
 * Tick consumer for startPing; each emitted Long goes to QUPService for the captured service.
 */
final class QUPService$$Lambda$65 implements Consumer {
    private final QUPService arg$1;

    private QUPService$$Lambda$65(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static Consumer lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$65(qUPService);
    }

    @Override
    public void accept(Object obj) {
        QUPService._lambda$startPing$64(this.arg$1, (Long) obj);
    }
}

package com.mivitra.taxidriver.client.core.service;

import io.socket.client.Ack;

/**
 * Socket.IO acknowledgement callback for doBuzz. It forwards the server's ack arguments to
 * QUPService with the captured service.
 */
final class QUPService$$Lambda$69 implements Ack {
    private final QUPService arg$1;

    private QUPService$$Lambda$69(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static Ack lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$69(qUPService);
    }

    @Override
    public void call(Object[] objArr) {
        QUPService._lambda$doBuzz$67(this.arg$1, objArr);
    }
}

package com.mivitra.taxidriver.client.core.service;

import io.socket.emitter.Emitter;

/**
 * Socket.IO event listener for doBuzz. It passes the captured string and the raw event arguments
 * to QUPService unchanged.
 */
final class QUPService$$Lambda$68 implements Emitter.Listener {
    private final QUPService arg$1;
    private final String arg$2;

    private QUPService$$Lambda$68(QUPService qUPService, String str) {
        this.arg$1 = qUPService;
        this.arg$2 = str;
    }

    public static Emitter.Listener lambdaFactory$(QUPService qUPService, String str) {
        return new QUPService$$Lambda$68(qUPService, str);
    }

    @Override
    public void call(Object... objArr) {
        QUPService._lambda$doBuzz$66(this.arg$1, this.arg$2, objArr);
    }
}

package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Socket response listener for logOut. It forwards each event name and response to QUPService
 * together with the captured service and the caller's listener.
 */
final class QUPService$$Lambda$43 implements QUpListener {
    private final QUPService arg$1;
    private final QUpListener arg$2;

    private QUPService$$Lambda$43(QUPService qUPService, QUpListener qUpListener) {
        this.arg$1 = qUPService;
        this.arg$2 = qUpListener;
    }

    public static QUpListener lambdaFactory$(QUPService qUPService, QUpListener qUpListener) {
        return new QUPService$$Lambda$43(qUPService, qUpListener);
    }

    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$logOut$42(this.arg$1, this.arg$2, eventName, response);
    }
}

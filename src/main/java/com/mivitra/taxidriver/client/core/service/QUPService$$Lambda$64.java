package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Socket response listener for updateHardwareStatus. It forwards each event name and response to
 * QUPService for the captured service.
 */
final class QUPService$$Lambda$64 implements QUpListener {
    private final QUPService arg$1;

    private QUPService$$Lambda$64(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static QUpListener lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$64(qUPService);
    }

    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$updateHardwareStatus$62(this.arg$1, eventName, response);
    }
}

package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * QUpListener that hands each socket event name and response to QUPService's getListMyTrips
 * handler for the captured service.
 */
final class QUPService$$Lambda$2 implements QUpListener {
    private final QUPService arg$1;

    private QUPService$$Lambda$2(QUPService qUPService) {
        this.arg$1 = qUPService;
    }

    public static QUpListener lambdaFactory$(QUPService qUPService) {
        return new QUPService$$Lambda$2(qUPService);
    }

    /**
     * Runs on whatever thread delivers the socket response; no thread switch happens here.
     */
    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$getListMyTrips$1(this.arg$1, eventName, response);
    }
}

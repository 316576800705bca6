package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Stateless socket response listener with one shared instance. It captures nothing and passes on
 * only the event name and response.
 */
final class QUPService$$Lambda$72 implements QUpListener {
    private static final QUPService$$Lambda$72 instance = new QUPService$$Lambda$72();

    private QUPService$$Lambda$72() {
    }

    public static QUpListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$null$43(eventName, response);
    }
}

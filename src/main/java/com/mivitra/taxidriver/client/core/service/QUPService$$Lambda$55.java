package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Forwards acceptLicence socket responses to QUPService. Only the caller's listener is captured,
 * so no service instance is passed.
 */
final class QUPService$$Lambda$55 implements QUpListener {
    private final QUpListener arg$1;

    private QUPService$$Lambda$55(QUpListener qUpListener) {
        this.arg$1 = qUpListener;
    }

    public static QUpListener lambdaFactory$(QUpListener qUpListener) {
        return new QUPService$$Lambda$55(qUpListener);
    }

    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$acceptLicence$53(this.arg$1, eventName, response);
    }
}

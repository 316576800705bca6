package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Socket response listener for getAllUserInfo. It captures the service, the caller's listener, the
 * user info and the RVSSetting once, at creation. Every response is passed on with those same four
 * values.
 */
final class QUPService$$Lambda$56 implements QUpListener {
    private final QUPService arg$1;
    private final QUpListener arg$2;
    private final UserInfo arg$3;
    private final RVSSetting arg$4;

    private QUPService$$Lambda$56(QUPService qUPService, QUpListener qUpListener, UserInfo userInfo, RVSSetting rVSSetting) {
        this.arg$1 = qUPService;
        this.arg$2 = qUpListener;
        this.arg$3 = userInfo;
        this.arg$4 = rVSSetting;
    }

    public static QUpListener lambdaFactory$(QUPService qUPService, QUpListener qUpListener, UserInfo userInfo, RVSSetting rVSSetting) {
        return new QUPService$$Lambda$56(qUPService, qUpListener, userInfo, rVSSetting);
    }

    @Override
    public void onSocketAbstractResponse(String eventName, AppResponse response) {
        QUPService._lambda$getAllUserInfo$54(this.arg$1, this.arg$2, this.arg$3, this.arg$4, eventName, response);
    }
}

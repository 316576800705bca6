package com.mivitra.taxidriver.client.core.service;

import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Receives the reply to a socket request. QUPService calls it from the socket or timer thread.
 */
public interface QUpListener {
    void onSocketAbstractResponse(String eventName, AppResponse response);
}

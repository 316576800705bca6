package com.mivitra.taxidriver.client.core.network.response;

import java.io.Serializable;

/**
 * Base of the server replies. Gson fills returnCode from the key "returnCode"; the type adapters
 * in this package write it directly.
 */
public class AbstractResponse implements Serializable {
    int returnCode;

    public int getReturnCode() {
        return returnCode;
    }
}

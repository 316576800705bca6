/*
 * Holds a currency's ISO code and symbol as read into the object; nothing is computed.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One of the fleet's currencies.
 */
public class Currency implements Serializable {
    private String iso;
    private String symbol;

    public String getIso() {
        return iso;
    }

    public String getSymbol() {
        return symbol;
    }
}

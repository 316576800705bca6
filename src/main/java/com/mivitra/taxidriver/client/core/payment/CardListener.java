package com.mivitra.taxidriver.client.core.payment;

/**
 * Told when a card field is complete: 0 the card number, 1 the expiry, 2 the security code.
 */
public interface CardListener {
    void onFullTextChange(int pos);
}

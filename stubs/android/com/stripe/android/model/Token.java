package com.stripe.android.model;

import java.util.UUID;

/**
 * Stand-in for stripe-android's Token: a one-time token for a checked card, made locally by the
 * stand-in Stripe client. Gson writes it as {id, type, created, livemode, used, card} where card
 * holds only the brand, the last four digits, the expiry, the name and the address.
 */
public class Token {
    private final String id;
    private final String type = "card";
    private final long created;
    private final boolean livemode;
    private final boolean used = false;
    private final Card card;

    public Token(Card card, boolean livemode) {
        this.id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        this.created = System.currentTimeMillis() / 1000L;
        this.livemode = livemode;
        this.card = card;
    }
}

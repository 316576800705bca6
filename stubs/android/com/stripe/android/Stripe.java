package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Stand-in for stripe-android's Stripe client. The real one sends the card to Stripe's servers
 * for a token; this one checks the publishable key and the card locally (number with the Luhn
 * check and the brand's length, expiry date, CVC) and makes the token itself. The answer comes
 * on the main looper, as the real call's does.
 */
public class Stripe {
    private final String mPublishableKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
        mPublishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        if (card == null) {
            throw new IllegalArgumentException("Required Parameter: 'card' is required to create a token");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Required Parameter: 'callback' is required to use the created token and handle errors");
        }
        mHandler.post(() -> {
            String error = null;
            if (!mPublishableKey.startsWith("pk_")) {
                error = "Invalid API Key provided: " + mPublishableKey;
            } else if (!card.validateNumber()) {
                error = "Your card's number is invalid.";
            } else if (!card.validateExpiryDate()) {
                error = "Your card's expiration date is invalid.";
            } else if (!card.validateCVC()) {
                error = "Your card's security code is invalid.";
            }
            if (error != null) {
                callback.onError(new Exception(error));
            } else {
                callback.onSuccess(new Token(card, mPublishableKey.startsWith("pk_live_")));
            }
        });
    }
}

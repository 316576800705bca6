package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Stand-in for stripe-android's TokenCallback: the answer to Stripe.createToken, on the main
 * thread.
 */
public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}

package com.mivitra.taxidriver.client.core.network.response;

/**
 * Reply to checkUnion: response is true when the card number is a UnionPay card.
 */
public class UnionCheckResponse extends AbstractResponse {
    private boolean response;

    public boolean isResponse() {
        return response;
    }
}

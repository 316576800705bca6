package com.mivitra.taxidriver.client.core.network.response;

/**
 * Reply to forgotPassword: returnCode 200 when the reset was sent, and the server's message.
 */
public class ForgotPasswordResponse extends AbstractResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}

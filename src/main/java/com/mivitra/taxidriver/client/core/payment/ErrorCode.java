package com.mivitra.taxidriver.client.core.payment;

import android.support.annotation.StringRes;

import com.mivitra.taxidriver.R;

/**
 * Maps a payment return code from the server to the text shown to the driver. Codes without a
 * text of their own get the general payment error.
 */
public class ErrorCode {

    @StringRes
    public static int getErrorCode(int returnCode) {
        switch (returnCode) {
            case 400:
                return R.string.error_400;
            case 404:
                return R.string.error_404;
            case 406:
                return R.string.error_406;
            case 415:
                return R.string.error_415;
            case 437:
                return R.string.error_437;
            case 460:
                return R.string.error_460;
            case 500:
                return R.string.error_500;
            default:
                return R.string.error_payment_general;
        }
    }
}

/*
 * Builds an alert dialog showing a QR image that holds the receipt's booking id, rounded total and
 * currency as a JSON string. The image is drawn pixel by pixel from the ZXing bit matrix.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the booking's payment as a QR code for the passenger to scan: booking id, total and
 * currency. The result arrives as the usual completeResult push. Closing the dialog re-enables
 * the QR button.
 */
class QRCodeDialog extends AlertDialog.Builder {

    /**
     * Side of the square image in pixels; the pixel buffer holds 512 × 512 = 262,144 colours.
     */
    private static final int SIZE = 512;

    QRCodeDialog(PendingReceiptFragment fragment) {
        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);
        View layout = fragment.getActivity().getLayoutInflater().inflate(R.layout.qr_code_dialog, null, false);
        ImageView ivQRCode = layout.findViewById(R.id.ivQRCode);
        Receipt receipt = fragment.getReceipt();
        try {
            JSONObject content = new JSONObject();
            content.put("bookId", receipt.getBookId());
            // getTotal takes the subtotal, and the result is rounded to two decimals before it is
            // encoded.
            content.put("total", NumberUtils.round(receipt.getTotal(receipt.getSubTotal()), 2));
            content.put("currencyISO", receipt.getCurrencyISO());
            ivQRCode.setImageBitmap(encode(content.toString()));
        } catch (JSONException | WriterException e) {
            // On either failure the trace is printed and the dialog still opens, with the image
            // left empty.
            e.printStackTrace();
        }
        setView(layout);
        setNegativeButton(R.string.close, null);
        // Runs however the dialog closes, including the Close button, which has no handler of its
        // own.
        setOnDismissListener(dialog -> fragment.enableQRcode());
    }

    static Bitmap encode(String content) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Pixels are stored row by row: the module at x=3, y=2 lands at index 2*512+3 =
                // 1027. Set modules are black and the rest white.
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}

/*
 * Shows a web page for card entry inside a dialog that only its Cancel button or a return URL can
 * close. The WebView watches navigation: when a URL containing the return marker starts loading,
 * the load is stopped, the URL goes to the listener and the dialog is cancelled. show opens a
 * progress message. The first finished page closes it, whatever its URL, and after that only
 * finished pages without the marker close it.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.Messages;

class CardDialog extends AlertDialog.Builder {

    /**
     * Receives the intercepted return URL as a String passed as Object.
     */
    interface Listener {
        void onCardResponse(Object code);
    }

    /**
     * Null until show runs; the Cancel handler and the page callbacks read it.
     */
    private AlertDialog dialog;
    private Activity activity;
    /**
     * True only until the first page finishes, so that first load always closes the progress
     * message.
     */
    private boolean mIgnoreIteration;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    CardDialog(@NonNull Activity context, String url, Listener listener) {
        super(context, R.style.AppCompat_AlertDialog);

        View dialogContainer = LayoutInflater.from(context).inflate(R.layout.card_dialog, null, false);
        setView(dialogContainer);

        // The button exists only once the dialog is shown, and show sets this field first.
        setNegativeButton(context.getString(R.string.cancel), (dialogInterface, which) -> dialog.cancel());

        activity = context;
        // Back and outside taps do not close it.
        setCancelable(false);

        WebView wvCardDialog = dialogContainer.findViewById(R.id.wvCardDialog);
        wvCardDialog.getSettings().setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String newUrl) {
                super.onPageFinished(view, newUrl);

                if (mIgnoreIteration || !newUrl.contains("card-return.example")) {
                    Messages.closeMessage();
                    mIgnoreIteration = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, final String newUrl, Bitmap favicon) {
                // Intercepting at start rather than finish keeps the return page from loading in
                // the WebView.
                if (newUrl.contains("card-return.example")) {
                    view.stopLoading();
                    listener.onCardResponse(newUrl);

                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                } else {
                    super.onPageStarted(view, newUrl, favicon);
                }
            }
        };
        wvCardDialog.setWebViewClient(webViewClient);

        // Set before loadUrl so the first onPageFinished sees it.
        mIgnoreIteration = true;
        wvCardDialog.loadUrl(url);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();

        if (dialog.getWindow() != null) {
            // Lets the soft keyboard open for the page's input fields and resizes the window
            // around it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Closed again by onPageFinished once a page finishes loading.
        if (activity != null) {
            Messages.showProgress(activity);
        }

        return dialog;
    }
}

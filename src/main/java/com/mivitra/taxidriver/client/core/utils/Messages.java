/*
 * Keeps one static reference to the current dialog, and every dialog goes through show(), which
 * dismisses the previous one before storing and showing the new one. sIsProgress records whether
 * the stored dialog is the spinner, so closeProgress can leave an ordinary message open. Toasts
 * skip show() but call closeProgress, so a spinner disappears when an operation's result is
 * toasted. Dialogs are created and shown directly, so callers must be on the main thread.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.taxidriver.R;

/**
 * Dialogs and toasts. One dialog is current at a time: showing another closes it, and a toast or
 * a message also closes a progress that is showing. Callbacks run on the button that names them.
 */
public class Messages {
    /**
     * Set only by show() and cleared by closeMessage(). It is shared across all contexts, so it
     * may hold a dialog that belongs to an activity other than the caller's.
     */
    private static Dialog sDialog;
    /**
     * True only from the end of showProgress until the next closeMessage().
     */
    private static boolean sIsProgress;

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showProgress(Context context) {
        showProgress(context, R.string.please_wait);
    }

    /**
     * A spinner with the message, which the user cannot dismiss.
     */
    public static void showProgress(Context context, @StringRes int message) {
        // Converts 24 dp to pixels: on a screen with density 2.0 the padding is 48 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        // Because the dialog is not cancelable, back and outside touches leave it open. Only
        // closeMessage, closeProgress or the next dialog shown removes it.
        show(context, getBuilder(context).setView(layout).setCancelable(false).create());
        // The flag must be set after show(), because show() calls closeMessage(), which resets it
        // to false. If the activity is finishing, nothing is shown but the flag is still set, and
        // closeProgress then only clears it.
        sIsProgress = true;
    }

    public static boolean isShowing() {
        return sDialog != null && sDialog.isShowing();
    }

    public static void closeMessage() {
        if (sDialog != null) {
            try {
                // Dismissing a dialog whose window is gone can throw. The reference is cleared
                // either way, so the next show() starts fresh.
                sDialog.dismiss();
            } catch (Exception ignored) {
                // its window is already gone
            }
            sDialog = null;
        }
        // The flag is reset even when no dialog was stored, so a progress that was skipped for a
        // finishing activity does not stay marked.
        sIsProgress = false;
    }

    /**
     * Closes the current dialog only when it is a progress.
     */
    public static void closeProgress() {
        // This lets a toast close a spinner without closing a message the user still has to read.
        if (sIsProgress) {
            closeMessage();
        }
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, @StringRes int message) {
        showMessage(context, context.getString(message), null);
    }

    public static void showMessage(Context context, @StringRes int message, Runnable onClose) {
        showMessage(context, context.getString(message), onClose);
    }

    /**
     * onClose runs when the message is dismissed, by its button or otherwise.
     */
    public static void showMessage(Context context, String message, Runnable onClose) {
        AlertDialog dialog = getBuilder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (onClose != null) {
            // The listener also fires when show() dismisses this message to make room for another
            // dialog, so onClose can run without any user action.
            dialog.setOnDismissListener(d -> onClose.run());
        }
        show(context, dialog);
    }

    /**
     * onOk runs only on the positive click and must not be null. Cancel, back or an outside touch
     * only dismiss the dialog.
     */
    public static void showMessageConfirm(Context context, @StringRes int message, Runnable onOk) {
        show(context, getBuilder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> onOk.run())
                .create());
    }

    public static void showMessageConfirm(Context context, View content, @StringRes int negative,
                                          @StringRes int positive, Runnable onPositive) {
        show(context, getBuilder(context)
                .setView(content)
                .setNegativeButton(negative, null)
                .setPositiveButton(positive, (d, which) -> onPositive.run())
                .create());
    }

    /**
     * first and second label the positive and the negative button.
     */
    public static void showMessageConfirm(Context context, @StringRes int message, @StringRes int first,
                                          @StringRes int second, Runnable onFirst, Runnable onSecond) {
        // Both callbacks must be non-null. Dismissing by back or an outside touch clicks no
        // button, so neither of them runs.
        show(context, getBuilder(context)
                .setMessage(message)
                .setPositiveButton(first, (d, which) -> onFirst.run())
                .setNegativeButton(second, (d, which) -> onSecond.run())
                .create());
    }

    /**
     * The title is the only text; the dialog has no message body.
     */
    public static void showMessageTitleConfirm(Context context, String title, @StringRes int negative,
                                               @StringRes int positive, Runnable onPositive) {
        show(context, getBuilder(context)
                .setTitle(title)
                .setNegativeButton(negative, null)
                .setPositiveButton(positive, (d, which) -> onPositive.run())
                .create());
    }

    public static void showToast(Context context, @StringRes int message, boolean isLong) {
        showToast(context, context.getString(message), isLong);
    }

    public static void showToast(Context context, String message, boolean isLong) {
        // A message dialog stays open under the toast; only a progress is closed.
        closeProgress();
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static void show(Context context, Dialog dialog) {
        // The previous dialog is closed before the finishing check, so it goes away even when the
        // new one is never shown.
        closeMessage();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Stored only once the dialog is about to be shown, so a finishing activity leaves sDialog
        // null.
        sDialog = dialog;
        dialog.show();
    }
}

package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.content.Intent;

/**
 * A mail with a subject, handed to the platform's mail app (ACTION_SEND), which sends it; the app
 * itself talks to no mail server.
 */
public class Mail {
    private final String mSubject;

    public Mail(String subject) {
        mSubject = subject;
    }

    /**
     * Throws ActivityNotFoundException when the device has no mail app.
     */
    public void sendEmail(String body, String recipient, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{recipient})
                .putExtra(Intent.EXTRA_SUBJECT, mSubject)
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, mSubject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}

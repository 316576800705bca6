/*
 * Builds every notification through one builder on a single channel; each notification opens the
 * app's launch activity when tapped and dismisses itself. Slots are told apart by tag and id. The
 * connection notice uses a fixed id. Bookings and messages use the booking id under separate tags,
 * so each booking keeps one of each and a new post replaces the old one. Grouped lines use the
 * caller's id.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Book;

import java.util.List;

/**
 * The notifications the service posts: the lost connection, a booking's changes, a passenger's
 * message and the grouped lines of HandleServerAction. A tap opens the app.
 */
public class QUpNotificationManager {
    /** Tag of a booking's notification, whose id is the booking id as a number. */
    public static final String TAG_BOOK = "direct_tag";
    private static final String TAG_MESSAGE = "message_tag";
    private static final int ID_CONNECTION = 1;
    /**
     * On Android 8 and later, a notification must name a created channel; creating a channel that
     * already exists again does no harm.
     */
    private static final String CHANNEL = "driver";

    private final Context mContext;
    private final NotificationManager mManager;

    public QUpNotificationManager(Context context) {
        // Keeps the application context, so the manager does not hold on to the activity or
        // service that created it.
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    mContext.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * The id of a booking's notifications: the booking id when it is a number.
     */
    public static int getBookNotificationId(String bookId) {
        try {
            // A numeric id is used as it is, e.g. "1234" gives 1234. Anything else, including a
            // number beyond int range, falls back to the string's hash code.
            return Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            return bookId.hashCode();
        }
    }

    private NotificationCompat.Builder builder(String title, String body) {
        // Falls back to an empty Intent when the package has no launch activity.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent,
        // and each post refreshes its intent; recent Android versions require FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        PendingIntent open = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle lets a long body expand; pushNotificationLines replaces it with an inbox
        // style.
        return new NotificationCompat.Builder(mContext, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true);
    }

    public void pushNotificationConnection(String body) {
        // The fixed id makes each new connection notice replace the previous one, and
        // cancelConnection removes it.
        mManager.notify(ID_CONNECTION, builder(mContext.getString(R.string.app_name), body).build());
    }

    public void cancelConnection() {
        mManager.cancel(ID_CONNECTION);
    }

    public void pushNotificationBook(String body, Book book) {
        String title = mContext.getString(R.string.notification_book_title, book.getBookId());
        // A message for the same booking gets the same id, but the different tag keeps the two
        // notifications apart.
        mManager.notify(TAG_BOOK, getBookNotificationId(book.getBookId()), builder(title, body).build());
    }

    public void pushNotificationMessage(String body, String bookId) {
        String title = mContext.getString(R.string.notification_message_title, bookId);
        mManager.notify(TAG_MESSAGE, getBookNotificationId(bookId), builder(title, body).build());
    }

    /**
     * One notification holding several lines, the newest last.
     */
    public void pushNotificationLines(int id, String title, List<String> lines) {
        // lines must hold at least one entry. The collapsed text is the last line and the number
        // is the count, so three lines show the third with the number 3.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : lines) {
            style.addLine(line);
        }
        mManager.notify(id, builder(title, lines.get(lines.size() - 1)).setStyle(style).setNumber(lines.size()).build());
    }
}

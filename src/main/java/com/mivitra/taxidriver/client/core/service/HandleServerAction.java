package com.mivitra.taxidriver.client.core.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the server's pushes that QUPService hands on into a change of the store plus a
 * notification or a bus event, and keeps the reservation reminders: addRemind sets an alarm
 * before the pickup time, whose broadcast comes back to onReceive and shows the reminder.
 */
public class HandleServerAction extends BroadcastReceiver {
    /** The notification listing the bookings the dispatcher ended; the receipt list clears it. */
    public static final int NOTIFICATION_COMPLETED = 8721;
    private static final int NOTIFICATION_INBOX = 8722;
    private static final long REMIND_BEFORE = 30 * 60 * 1000;
    private static final String ACTION_REMIND = "com.mivitra.taxidriver.REMIND";
    private static final String EXTRA_BOOK_ID = "bookId";

    /** Lines of the grouped notifications, by notification id, until clear. */
    private static final Map<Integer, List<String>> sLines = new HashMap<>();

    /** A push's fields: under "info", or at the top when it has none. */
    private static JSONObject info(JSONObject data) {
        JSONObject info = data.optJSONObject("info");
        return info != null ? info : data;
    }

    private static String getBookId(JSONObject data) {
        return info(data).optString("bookId", null);
    }

    private static void pushLine(Context context, QUpNotificationManager notificationManager, int id, int titleRes, String line) {
        List<String> lines;
        synchronized (sLines) {
            lines = sLines.get(id);
            if (lines == null) {
                lines = new ArrayList<>();
                sLines.put(id, lines);
            }
            lines.add(line);
            lines = new ArrayList<>(lines);
        }
        notificationManager.pushNotificationLines(id, context.getString(titleRes), lines);
    }

    /**
     * Forgets the lines of a grouped notification, so the next one starts afresh.
     */
    public static void clear(int notificationId) {
        synchronized (sLines) {
            sLines.remove(notificationId);
        }
    }

    /**
     * The passenger or the dispatcher cancelled the booking: it leaves the store. An offer's screen
     * closes (TripEvent 6); a job's page tells the driver (CancelResultEvent 2).
     */
    public static void onCancelJob(JSONObject info, QUPService service, QUpNotificationManager notificationManager) {
        String bookId = getBookId(info);
        Book book = bookId == null ? null : SqlPersistentStore.getInstance(service).getBooking(bookId);
        if (book != null) {
            SqlPersistentStore.getInstance(service).deleteBook(bookId);
            deleteRemind(service, bookId);
            notificationManager.pushNotificationBook(service.getString(R.string.notification_canceled), book);
            boolean isOffer = book.getStatus() == Book.NONE || book.getStatus() == Book.OFFERED;
            service.mBus.post(isOffer ? new TripEvent(6) : new CancelResultEvent(2));
        }
    }

    /**
     * The dispatcher completed the booking: it and its receipt leave the store.
     */
    public static void onCompleteCC(JSONObject info, QUPService service, QUpNotificationManager notificationManager) {
        endBook(getBookId(info), R.string.notification_completed, service, notificationManager);
    }

    /**
     * The dispatcher ended the booking as an incident.
     */
    public static void onIncident(JSONObject info, QUPService service, QUpNotificationManager notificationManager) {
        endBook(getBookId(info), R.string.notification_incident, service, notificationManager);
    }

    private static void endBook(String bookId, int textRes, QUPService service, QUpNotificationManager notificationManager) {
        if (bookId != null && SqlPersistentStore.getInstance(service).hasBook(bookId)) {
            SqlPersistentStore.getInstance(service).deleteBook(bookId);
            SqlPersistentStore.getInstance(service).deleteReceipt(bookId);
            deleteRemind(service, bookId);
            pushLine(service, notificationManager, NOTIFICATION_COMPLETED, R.string.notification_completed_title,
                    service.getString(textRes, bookId));
            service.mBus.post(new TripEvent(6));
        }
    }

    /**
     * A message of the fleet's inbox: {id, info: {body}}, or body at the top.
     */
    public static void handelPushNewInbox(Object whole, QUPService service, QUpNotificationManager notificationManager) {
        JSONObject data = (JSONObject) whole;
        JSONObject info = info(data);
        String body = info.optString("body", "");
        if (body.isEmpty()) {
            body = service.getString(R.string.notification_new_inbox);
        }
        pushLine(service, notificationManager, NOTIFICATION_INBOX, R.string.notification_inbox_title, body);
    }

    /**
     * The passenger goes on with the booking the driver asked to end.
     */
    public static void onContinueBook(JSONObject whole, QUPService service, QUpNotificationManager notificationManager) {
        String bookId = getBookId(whole);
        Book book = SqlPersistentStore.getInstance(service).getBooking(bookId);
        if (book != null) {
            book.setCanceled(0);
            SqlPersistentStore.getInstance(service).updateBook(book);
            service.mBus.post(new TripEvent(book, 4));
            notificationManager.pushNotificationBook(service.getString(R.string.notification_continue), book);
        }
    }

    /**
     * The passenger reports that the driver picked up someone else.
     */
    public static void onWrongPax(JSONObject info, QUPService service, QUpNotificationManager notificationManager) {
        Book book = SqlPersistentStore.getInstance(service).getBooking(getBookId(info));
        if (book != null) {
            notificationManager.pushNotificationBook(service.getString(R.string.notification_wrong_pax), book);
        }
    }

    /**
     * The booking's flight changed: {id, info: {bookId, flightNumber, airline, departureTime,
     * arrivalTime, message}}, each key optional but bookId.
     */
    public static void onNotificationFlight(JSONObject whole, QUPService service, QUpNotificationManager notificationManager) {
        JSONObject info = info(whole);
        Book book = SqlPersistentStore.getInstance(service).getBooking(getBookId(whole));
        if (book != null) {
            if (info.has("flightNumber")) book.setFlightNumber(info.optString("flightNumber"));
            if (info.has("airline")) book.setAirline(info.optString("airline"));
            if (info.has("departureTime")) book.setDepartureTime(info.optLong("departureTime"));
            if (info.has("arrivalTime")) book.setArrivalTime(info.optLong("arrivalTime"));
            SqlPersistentStore.getInstance(service).updateBook(book);
            service.mBus.post(new TripEvent(book, 4));
            String body = info.optString("message", "");
            notificationManager.pushNotificationBook(body.isEmpty() ? service.getString(R.string.notification_flight) : body, book);
        }
    }

    /**
     * The booking was accepted elsewhere: an offer still waiting here leaves the store and its
     * screen closes (TripEvent 6).
     */
    public static void onAccepted(JSONObject data, QUPService service, QUpNotificationManager notificationManager) {
        String bookId = data.optString("bookId", null);
        Book book = bookId == null ? null : SqlPersistentStore.getInstance(service).getBooking(bookId);
        if (book != null && (book.getStatus() == Book.NONE || book.getStatus() == Book.OFFERED)) {
            SqlPersistentStore.getInstance(service).deleteBook(bookId);
            deleteRemind(service, bookId);
            service.mBus.post(new TripEvent(6));
            notificationManager.pushNotificationBook(service.getString(R.string.notification_accepted), book);
        }
    }

    private static PendingIntent remindIntent(Context context, String bookId) {
        Intent intent = new Intent(context, HandleServerAction.class).setAction(ACTION_REMIND)
                .putExtra(EXTRA_BOOK_ID, bookId);
        return PendingIntent.getBroadcast(context, QUpNotificationManager.getBookNotificationId(bookId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Date parsePickUpTime(String pickUpTime) {
        try {
            return DateUtils.serverFormat().parse(pickUpTime);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the reminder of a reservation REMIND_BEFORE its pickup time; none for a booking without
     * a pickup time or one already past.
     */
    public static void addRemind(Context context, Book book) {
        Date pickUp = book.getPickUpTime() == null ? null : parsePickUpTime(book.getPickUpTime());
        if (pickUp != null && pickUp.getTime() > System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, pickUp.getTime() - REMIND_BEFORE,
                    remindIntent(context, book.getBookId()));
        }
    }

    /**
     * Cancels the reminder of the booking and takes down its notification.
     */
    public static void deleteRemind(Context context, String bookId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(remindIntent(context, bookId));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(QUpNotificationManager.TAG_BOOK, QUpNotificationManager.getBookNotificationId(bookId));
    }

    /**
     * The reminder's alarm: shown while the reservation is still stored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REMIND.equals(intent.getAction())) {
            Book book = SqlPersistentStore.getInstance(context).getBooking(intent.getStringExtra(EXTRA_BOOK_ID));
            Date pickUp = book == null || book.getPickUpTime() == null ? null : parsePickUpTime(book.getPickUpTime());
            if (pickUp != null) {
                String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(pickUp);
                new QUpNotificationManager(context).pushNotificationBook(
                        context.getString(R.string.notification_remind, time), book);
            }
        }
    }
}

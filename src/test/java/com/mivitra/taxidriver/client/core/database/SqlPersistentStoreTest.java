/*
 * Runs SqlPersistentStore, the app's local database, on a plain Application. setUp stores booking
 * 1001 parsed from BOOKING. Each test changes that booking through the store's update methods and
 * reads it back, checking that one change does not wipe fields written by another. Messages,
 * tracking points, durations and receipts are keyed by the same booking id, and reset clears the
 * signed-in user's data while DeviceDB settings remain.
 */
package com.mivitra.taxidriver.client.core.database;

import android.app.Application;

import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqlPersistentStoreTest {
    /**
     * JSON with unquoted keys and single quotes; its pickUpTime 'Now' is read as no pickup time,
     * and first and last name are joined into "Ann Lee".
     */
    private static final String BOOKING = "{bookId:'1001', status:'booked', fleetId:'fleet1', "
            + "request:{note:'Gate 3', tip:2.5, pickUpTime:'Now', vehicleType:['Sedan'], "
            + "pickup:{address:'1 Main St', lat:10.0, lng:20.0}, destination:{address:'Airport', lat:10.1, lng:20.1}}, "
            + "psgInfo:{firstName:'Ann', lastName:'Lee', phone:'+15550001'}}";

    private Application app;
    private SqlPersistentStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = SqlPersistentStore.getInstance(app);
        store.addBook(Book.get(BOOKING));
    }

    @Test
    public void bookingKeepsItsFieldsThroughStatusDestinationAndNoteChanges() {
        // The boolean form of updateStatus sets the arrived flag that isArrived reads;
        // updateStatus(int, String) below sets the status code.
        store.updateStatus("1001", true);
        store.updateStatusAndStartTrip("1001", Book.BOOKED);
        store.updateNote("1001", "Back door");
        store.updateDestination("1001", BookingLocation.get("{address:'Station', lat:10.2, lng:20.2}"));
        store.updateStatus(Book.ENGAGED, "1001");

        Book book = store.getBooking("1001");
        assertEquals(Book.ENGAGED, book.getStatus());
        assertTrue(book.isArrived());
        assertTrue(book.isStartTrip());
        assertEquals("Back door", book.getNote());
        assertEquals("Station", book.getDestination().getAddress());
        assertEquals("1 Main St", book.getPickup().getAddress());
        assertEquals("Ann Lee", book.getPsgName());
        assertEquals("Sedan", book.getVehicleType());
        assertNull(book.getPickUpTime());
        assertEquals(2.5f, store.getTip("1001"), 0);
        // While the booking is ENGAGED no booking waits for payment; after DROPPED_OFF this one is
        // returned.
        assertNull(store.getBookingForPayment());

        store.updateStatus(Book.DROPPED_OFF, "1001");
        assertEquals("1001", store.getBookingForPayment().getBookId());
        store.updateStatusAndCancel("1001", Book.NONE, 1);
        assertEquals(1, store.getBooking("1001").getCanceled());
        // Cancelling marks the row but keeps it, so the store still holds exactly one booking.
        assertEquals(1, store.getBook().size());
    }

    @Test
    public void messagesTrackAndDurationBelongToTheirBooking() {
        store.addMessageReceiver(new Message("chat-1", true, "On my way", "10:00", 0), "1001");
        store.addMessageReceiver(new Message("m2", false, "Thanks", "10:01", 1), "1001");
        // Status is updated by message id, so only chat-1 changes; messages come back in the order
        // they were added.
        store.updateMessageStatus("chat-1", 1);
        List<Message> messages = store.getMessages("1001");
        assertEquals(2, messages.size());
        assertEquals("On my way", messages.get(0).getBody());
        assertEquals(1, messages.get(0).getStatus());

        store.updateStatus(Book.ENGAGED, "1001");
        // The pickup point plus one tracked point make a single leg: 0.01 degree of longitude at
        // latitude 10 is about 111,320 m × 0.01 × cos 10° ≈ 1096 m, within the 10 m tolerance of
        // 1095.
        store.updatePickUpLocation(10.0, 20.0);
        store.addTrackingLocation(10.0, 20.01, "1001");
        TripTrackingLocation track = store.getListWayPoints1("1001");
        assertEquals(1095, track.getDistance(), 10);
        assertEquals("10.0,20.0\n10.0,20.01\n", track.getTripLocation());

        // With 120000 and 500000, getDuration returns the first value and getLastTimeDuration
        // returns 380000, which is 500000 minus 120000.
        store.updateDuration(120000, 500000, "1001");
        assertEquals(120000, store.getDuration("1001"));
        assertEquals(380000, store.getLastTimeDuration("1001"));
        // replacing the booking keeps its stored duration
        store.updateBook(store.getBooking("1001"));
        assertEquals(120000, store.getDuration("1001"));

        // Clears both the tracking points and the messages of the booking, so the distance drops
        // to zero.
        store.cleanTrackingAndMessage("1001");
        assertEquals(0, store.getListWayPoints1("1001").getDistance(), 0);
        assertTrue(store.getMessages("1001").isEmpty());
    }

    @Test
    public void receiptIsStoredUntilDeleted() {
        Receipt receipt = new com.google.gson.Gson().fromJson("{bookId:'1001', fare:12.5, total:15.0}", Receipt.class);
        store.addReceipt(receipt);
        assertEquals(12.5, store.getReceipt("1001").getFare(), 0);
        assertEquals(15.0, store.getReceipt("1001").getTotal(), 0);
        store.deleteReceipt("1001");
        assertNull(store.getReceipt("1001"));
    }

    @Test
    public void signedInUserIsKeptUntilResetWhichLeavesDeviceSettings() {
        UserInfo user = UserInfo.get("{userId:'d1', fleetId:'fleet1', phoneFormat:{country:'+1', number:'5550100'}}");
        store.addDriverInfo(user);
        store.addReceipt(new com.google.gson.Gson().fromJson("{bookId:'1001'}", Receipt.class));
        DeviceDB.getInstance(app).addFleetCode("fleet1");
        assertEquals("d1", store.getUserId());
        // The full phone joins phoneFormat's country and number: +1 and 5550100 give +15550100.
        assertEquals("+15550100", store.getFullPhone());
        assertEquals("fleet1", store.getUserIdAndFleetId().get("fleetId"));
        assertTrue(store.isNotEmpty());

        // reset clears the user and the receipt and makes isNotEmpty false, while the fleet code
        // kept in DeviceDB survives.
        store.reset(app);
        assertNull(store.getUserInfo());
        assertFalse(store.isNotEmpty());
        assertNull(store.getReceipt("1001"));
        assertEquals("fleet1", DeviceDB.getInstance(app).getFleetId());
    }
}

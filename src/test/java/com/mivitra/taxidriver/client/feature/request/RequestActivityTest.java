/*
 * Checks how the app handles job offers pushed by the server as rqJob events. TripRun.offer
 * dispatches an offer and yields its RequestActivity. The tests accept it, deny it, let it run
 * out, and queue a second offer behind a first. stored reads the booking from SqlPersistentStore
 * by the bookId in the activity's rq extra, so a null result means the offer was never saved.
 */
package com.mivitra.taxidriver.client.feature.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    private Book stored(RequestActivity offer) {
        Book book = (Book) offer.getIntent().getSerializableExtra("rq");
        return SqlPersistentStore.getInstance(offer).getBooking(book.getBookId());
    }

    @Test
    public void acceptedOfferOpensItsPickupPage() throws Exception {
        RequestActivity offer = trip.offer("rqJob", TripRun.job());
        assertEquals("Pat Rider", TripRun.text(offer, R.id.tvOfferPassenger));
        assertEquals("1600 Pennsylvania Ave NW", TripRun.text(offer, R.id.tvOfferPickup));

        // Accepting must show a PickUpFragment, send an accept message, store the booking as
        // BOOKED and finish the offer screen.
        assertTrue(trip.accept(offer) instanceof PickUpFragment);
        assertNotNull(trip.await("accept"));
        assertEquals(Book.BOOKED, stored(offer).getStatus());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void deniedOrExpiredOfferIsDropped() throws Exception {
        RequestActivity denied = trip.offer("rqJob", TripRun.job());
        TripRun.click(denied.findViewById(R.id.btnDeny));
        assertNotNull(trip.await("deny"));
        assertTrue(denied.isFinishing());
        // A denied offer leaves no booking behind.
        assertNull(stored(denied));

        Map<String, Object> fields = TripRun.job();
        // With offerInterval set to 5000, running 6 seconds of main-looper time must close the
        // offer unanswered and, again, store nothing.
        fields.put("offerInterval", 5000);
        RequestActivity expired = trip.offer("rqJob", fields);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(expired.isFinishing());
        assertNull(stored(expired));
    }

    @Test
    public void nextQueuedOfferFollows() {
        RequestActivity first = trip.offer("rqJob", TripRun.job());
        Map<String, Object> second = TripRun.job();
        second.put("firstName", "Sam");
        // The second offer is dispatched directly so its bookId can be matched in the log and its
        // changed first name recognised later.
        String secondId = (String) trip.run.server.dispatch("rqJob", second).get("bookId");
        // The app has taken the second offer (its rqJob event report is written) and queued it.
        AppRun.waitFor(() -> ShadowLog.getLogsForTag("ReportManager").stream()
                .anyMatch(log -> log.msg.contains("$data: " + secondId + " ")));
        // While the first offer is open, no second RequestActivity may be started.
        assertNull(shadowOf(trip.run.app).peekNextStartedActivity());

        TripRun.click(first.findViewById(R.id.btnDeny));
        // Denying the first offer starts a RequestActivity for the queued one, whose passenger
        // text shows the second offer's first name.
        Intent next = trip.run.waitForStarted(RequestActivity.class);
        RequestActivity shown = Robolectric.buildActivity(RequestActivity.class, next).setup().get();
        assertEquals("Sam Rider", TripRun.text(shown, R.id.tvOfferPassenger));
    }
}

/*
 * Takes an accepted job to its drop-off page and exercises how the trip can end or change there:
 * the drop-off tap, a failed route distance, the meter turning vacant, and a new destination
 * chosen on screen or pushed by the server. Each test checks the socket actions sent, the stored
 * booking and receipt, and the page the main screen ends on.
 */
package com.mivitra.taxidriver.client.feature.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taximeter.Kingcom.CarInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DropOffFragmentTest {
    private TripRun trip;
    private DropOffFragment page;
    private String bookId;

    @Before
    public void setUp() throws Exception {
        // Offers a now job, accepts it, taps pick-up and confirms its dialog. The current-job
        // screen then moves on to the drop-off page.
        trip = new TripRun();
        trip.accept(trip.offer("rqJob", TripRun.job()));
        TripRun.click(trip.page().getView().findViewById(R.id.btnCustomerPickUp));
        TripRun.confirm();
        page = trip.waitForPage(DropOffFragment.class);
        bookId = SqlPersistentStore.getInstance(trip.main).getBook().get(0).getBookId();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    @Test
    public void dropOffStoresTheReceiptAndShowsIt() throws Exception {
        TripRun.click(page.getView().findViewById(R.id.btnDropOff));
        TripRun.confirm();
        // Awaits the drop action the app sends and keeps its payload to read the distances from.
        Map<?, ?> drop = (Map<?, ?>) trip.await("drop");
        PendingReceiptFragment receipt = trip.waitForPage(PendingReceiptFragment.class);
        assertEquals(Book.DROPPED_OFF, SqlPersistentStore.getInstance(trip.main).getBooking(bookId).getStatus());
        // the distances go out in metres; the fare is the fleet's: $3 + $1.50 a km, $7 at the least
        Number metres = (Number) drop.get(((Number) drop.get("distanceTour")).doubleValue() > 0 ? "distanceTour" : "distanceGG");
        assertEquals(Math.max(7.0, 3.0 + 1.5 * metres.doubleValue() / 1000),
                SqlPersistentStore.getInstance(trip.main).getReceipt(bookId).getFare(), 0.3);
        // the job has no services; its cash payment goes out all the same
        AppRun.waitFor(() -> receipt.getReceipt() != null);
        // The cash button is pressed only once the receipt has loaded, and its confirmation sends
        // complete.
        TripRun.click(receipt.getView().findViewById(R.id.btnCash));
        TripRun.confirm();
        assertNotNull(trip.await("complete"));
    }

    @Test
    public void refusedRouteEndsTheDropOffInProgress() throws Exception {
        // the map token is refused, so the route distance fails
        DeviceDB.getInstance(trip.main).addMapToken("");
        TripRun.click(page.getView().findViewById(R.id.btnDropOff));
        TripRun.confirm();
        // The failed distance makes the app ask for a map token, and by then the
        // receipt-in-progress flag must be cleared.
        assertNotNull(trip.await("getTokenMapProvider"));
        assertFalse(DriverActivity.isProcessingReceipt);
    }

    @Test
    public void pageOfAnUnknownBookingStops() {
        // No booking 9999 is stored, yet the page must attach and then detach without failing.
        DropOffFragment unknown = trip.add(new DropOffFragment(), "bookId", "9999");
        trip.main.getSupportFragmentManager().beginTransaction().remove(unknown).commitNow();
        assertNull(unknown.getActivity());
    }

    @Test
    public void meterEndsTheTrip() throws Exception {
        // The meter turns vacant at the end of the ride: the main screen ends the trip with its fare.
        CarInfo vacant = new CarInfo();
        // The vacant meter's money of 25 is what the main screen ends the trip with, so the stored
        // fare must be 25 within 0.001.
        vacant.setCarStatus(5);
        vacant.setMoney(25.0);
        vacant.setDistance(9.5);
        vacant.setPosition(38.8899, -77.0091);
        QUPService.getInstance().onCarChanged(vacant, "ok");
        AppRun.idle();
        // Ending by meter asks the server for the fleet's fare before the receipt page appears.
        assertNotNull(trip.await("getFleetFareForHW"));
        trip.waitForPage(PendingReceiptFragment.class);
        assertEquals(25.0, SqlPersistentStore.getInstance(trip.main).getReceipt(bookId).getFare(), 0.001);
    }

    @Test
    public void changedDestinationIsShownAndSent() throws Exception {
        AppRun.waitFor(() -> page.getView().findViewById(R.id.tvEditToDrop).isShown());
        TripRun.click(page.getView().findViewById(R.id.tvEditToDrop));
        Intent request = trip.run.waitForStarted(SearchLocationActivity.class);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.edtSearchAddress)).setText("38.9,-77.03");
        TripRun.click(search.findViewById(R.id.btnSearchAddress));
        AppRun.waitFor(search::isFinishing);

        // The search result is handed back to the main screen, which started the search, and the
        // page then sends updateBDestination.
        shadowOf(trip.main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        AppRun.idle();
        assertNotNull(trip.await("updateBDestination"));
        // The label holds the typed coordinates to six decimals: 38.9 and -77.03 become 38.900000,
        // -77.030000.
        assertEquals("38.900000, -77.030000", TripRun.text(page, R.id.tvAddressToPickUp));
    }

    @Test
    public void destinationPushRelabelsThePage() {
        Map<String, Object> push = new HashMap<>();
        push.put("bookId", bookId);
        push.put("destination", TripRun.place("Union Station", 38.8973, -77.0063));
        // A server push with the booking id and a named destination relabels the page without any
        // tap.
        trip.run.server.push("updateDestinationMD", push);
        AppRun.waitFor(() -> "Union Station".equals(TripRun.text(page, R.id.tvAddressToPickUp)));
    }
}

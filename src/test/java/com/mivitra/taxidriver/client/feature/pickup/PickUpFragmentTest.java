/*
 * Drives the pick-up page of an accepted job through its actions against trip.run.server. These
 * are arrive, starting a reservation, pick-up leading to drop-off, no-show and cancel leading
 * home, choosing navigation without a location, calling the masked number, flight status, and a
 * cancel pushed by the server. open() offers and accepts a job and keeps the page, while view()
 * and stored() read that page's views and the first book in SqlPersistentStore. Requests are
 * checked with trip.await and app state with AppRun.waitFor, because replies are handled
 * asynchronously.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PickUpFragmentTest {
    private TripRun trip;
    /**
     * Set by open() and replaced by waitForPage when the page is built again; view() reads
     * whichever page is current.
     */
    private PickUpFragment page;

    @Before
    public void setUp() throws Exception {
        TripRun.grantLocation();
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    private PickUpFragment open(String event, Map<String, Object> fields) {
        page = (PickUpFragment) trip.accept(trip.offer(event, fields));
        return page;
    }

    private View view(int id) {
        return page.getView().findViewById(id);
    }

    private Book stored() {
        // Reads the first stored book, which is the accepted job in tests that open only one.
        return SqlPersistentStore.getInstance(trip.run.app).getBook().get(0);
    }

    private static Map<String, Object> reservation() {
        // The standard job with a pickUpTime added; tests send it with rqJobPre, and the page then
        // shows startTrip in place of the pick-up controls.
        Map<String, Object> fields = TripRun.job();
        fields.put("pickUpTime", "2030-01-01T10:00:00.000Z");
        return fields;
    }

    @Test
    public void arriveIsSentOnce() throws Exception {
        open("rqJob", TripRun.job());
        // A single tap must produce an arrive request, and the stored book must then be marked
        // arrived.
        TripRun.click(view(R.id.btnArrived));
        assertNotNull(trip.await("arrive"));
        AppRun.waitFor(() -> stored().isArrived());
        // No arrive limit: the button stays off once the driver has arrived.
        assertFalse(view(R.id.btnArrived).isClickable());
    }

    @Test
    public void startTripOfAReservation() throws Exception {
        // Books the driver in directly through the service, and waits until the server has the
        // bookIn request before the reservation is offered.
        QUPService.getInstance().callSocketAbstract(new RequestEvent(QUPService.ACTION_BOOK_IN, (a, r) -> {}));
        assertNotNull(trip.await("bookIn"));
        open("rqJobPre", reservation());
        assertEquals(View.VISIBLE, view(R.id.startTrip).getVisibility());
        assertEquals(View.GONE, view(R.id.containPickUp).getVisibility());

        TripRun.click(view(R.id.startTrip));
        TripRun.confirm();
        assertNotNull(trip.await("startTrip"));
        // After start trip the book stays at BOOKED, and the page is rebuilt, so page is refreshed
        // before its views are read.
        AppRun.waitFor(() -> stored().isStartTrip() && stored().getStatus() == Book.BOOKED);
        page = trip.waitForPage(PickUpFragment.class);
        AppRun.waitFor(() -> view(R.id.containPickUp).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pickUpOpensTheDropOffPage() throws Exception {
        open("rqJob", TripRun.job());
        TripRun.click(view(R.id.btnCustomerPickUp));
        TripRun.confirm();
        assertNotNull(trip.await("pickup"));
        // Pick-up replaces the page with the drop-off page and moves the stored book to ENGAGED.
        trip.waitForPage(DropOffFragment.class);
        assertEquals(Book.ENGAGED, stored().getStatus());
    }

    @Test
    public void noShowEndsTheJob() throws Exception {
        open("rqJob", TripRun.job());
        // The job menu opens as a popup; idling lets it show before its content view is read from
        // the shadow application.
        page.onNoShowMenuClick();
        AppRun.idle();
        View popup = shadowOf(trip.run.app).getLatestPopupWindow().getContentView();
        TripRun.click(popup.findViewById(R.id.btnNoShow));
        TripRun.confirm();
        assertNotNull(trip.await("noShow"));
        trip.waitForPage(HomeFragment.class);
        // No-show removes the book, so the store is empty once the home page is back.
        assertTrue(SqlPersistentStore.getInstance(trip.main).getBook().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wazeForAReservationWithoutALocationFixTellsTheDriver() {
        // Turns on multipleOptions in the server settings and pushes them as a changeConfigDrv
        // event. It then waits until the store reports multi-navigation as 1, so the navigation
        // tap offers a list.
        Map<String, Object> settings = (Map<String, Object>) trip.run.server.configure("micab", Collections.singletonMap(
                "settings", Collections.singletonMap("multipleOptions", 1))).get("settings");
        trip.run.server.push("changeConfigDrv", new HashMap<>(settings));
        AppRun.waitFor(() -> SqlPersistentStore.getInstance(trip.run.app).checkMultiNavigation() == 1);
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        // With this package installed, the navigation tap shows a list dialog and item 2 is
        // picked. No location has been simulated, so the page answers with the waiting_location
        // toast.
        shadowOf(trip.run.app.getPackageManager()).installPackage(waze);
        open("rqJobPre", reservation());
        TripRun.click(view(R.id.imbNavigation));
        TripRun.dialog().getListView().performItemClick(null, 2, 2);
        assertEquals(page.getString(R.string.waiting_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOfAReservationWithItsResult() throws Exception {
        open("rqJobPre", reservation());
        page.onNoShowMenuClick();
        AppRun.idle();
        View popup = shadowOf(trip.run.app).getLatestPopupWindow().getContentView();
        // Before the trip starts only cancel is offered.
        assertNull(popup.findViewById(R.id.btnNoShow));
        TripRun.click(popup.findViewById(R.id.btnCancelJob));
        TripRun.confirm();
        assertNotNull(trip.await("cancel"));
        // The cancel result comes back as a dialog showing inform_job_cancel_as_customer; it must
        // be confirmed before the home page appears.
        AppRun.waitFor(() -> TripRun.dialog() != null && TripRun.dialog().isShowing()
                && page.getString(R.string.inform_job_cancel_as_customer).equals(
                ((TextView) TripRun.dialog().findViewById(android.R.id.message)).getText().toString()));
        TripRun.confirm();
        trip.waitForPage(HomeFragment.class);
    }

    @Test
    public void callUsesTheMaskedNumberOrTellsThereIsNone() {
        open("rqJob", TripRun.job());
        // the masked number comes in its own reply
        AppRun.waitFor(() -> "+12025550199".equals(ReflectionHelpers.<Book>getField(page, "book").getPsgPhone()));
        TripRun.click(view(R.id.imbCall));
        // The call dialog's title is the masked number. Confirming starts ACTION_CALL, whose data
        // is "tel: " followed by that number.
        assertEquals("+12025550199", ((TextView) TripRun.dialog().findViewById(R.id.alertTitle)).getText().toString());
        TripRun.confirm();
        Intent call = shadowOf(trip.run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +12025550199", call.getDataString());

        // Second case: the server no longer supplies a masked number and the new job's phone is
        // empty, so the call tap only shows the none_phone toast.
        trip.run.server.configure("micab", Collections.singletonMap("maskedPhoneNumber", null));
        Map<String, Object> fields = TripRun.job();
        fields.put("phone", "");
        open("rqJob", fields);
        TripRun.click(view(R.id.imbCall));
        assertEquals(page.getString(R.string.none_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flightInfoShowsTheFlightStatus() throws Exception {
        Map<String, Object> flight = new HashMap<>();
        flight.put("ident", "MC100");
        flight.put("airline", "Mivitra Air");
        flight.put("flightNumber", "100");
        flight.put("type", 1);
        // Departure is in epoch seconds, one hour ahead; the dialog is expected to report
        // SCHEDULED.
        flight.put("departuretime", System.currentTimeMillis() / 1000 + 3600);
        Map<String, Object> fields = TripRun.job();
        fields.put("flightInfo", flight);
        open("rqJob", fields);

        TripRun.click(view(R.id.llFlightInfo));
        // Tapping the flight block sends getFlightInfo, and the status view exists only once the
        // reply has filled the dialog, hence the wait.
        assertNotNull(trip.await("getFlightInfo"));
        AppRun.waitFor(() -> TripRun.dialog() != null && TripRun.dialog().findViewById(R.id.tv_status) != null);
        assertEquals("SCHEDULED", ((TextView) TripRun.dialog().findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void cancelPushLeavesTheOpenPage() {
        open("rqJob", TripRun.job());
        // The push carries the stored bookId inside info, so it targets the job that is open.
        Map<String, Object> info = Collections.singletonMap("bookId", stored().getBookId());
        trip.run.server.push("cancel", Collections.singletonMap("info", info));
        AppRun.waitFor(() -> TripRun.dialog() != null && TripRun.dialog().isShowing()
                && page.getString(R.string.inform_job_cancel_as_customer).equals(
                ((TextView) TripRun.dialog().findViewById(android.R.id.message)).getText().toString()));
        TripRun.confirm();
        trip.waitForPage(HomeFragment.class);
    }
}

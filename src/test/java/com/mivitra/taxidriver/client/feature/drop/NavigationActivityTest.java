/*
 * Checks that the navigation screen opened from an accepted job shows the pickup address, and that
 * its distance label follows simulated GPS locations. Each test grants location, builds a TripRun
 * and closes it afterwards. fix() moves the main looper clock forward one second, hands a location
 * to Robolectric's LocationManager shadow, and then idles the app so the location is handled
 * before the test reads the screen.
 */
package com.mivitra.taxidriver.client.feature.drop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    /**
     * Built fresh in setUp and closed in tearDown; trip.run gives the test the application and the
     * started intents.
     */
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        TripRun.grantLocation();
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    /** A GPS fix, a second after the last (fixes closer than the requested interval are not delivered). */
    private void fix(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Both timestamps come from the current shadowed clocks, which the one-second idle above
        // has just moved forward.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) trip.run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs pending work so the app has processed this location before the caller checks the
        // label.
        AppRun.idle();
    }

    @Test
    public void showsThePickupAndTheDistanceToIt() {
        // Offers a job, accepts it and taps the navigation button on the resulting page; the
        // intent that tap starts is used to build the activity.
        TripRun.click(trip.accept(trip.offer("rqJob", TripRun.job())).getView().findViewById(R.id.imbNavigation));
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class,
                trip.run.waitForStarted(NavigationActivity.class)).setup().get();
        assertEquals("1600 Pennsylvania Ave NW", TripRun.text(navigation, R.id.tvNavigationAddress));

        // Half a kilometre south of the pickup, then at it (a move under the service's 700 m jump filter).
        fix(38.8932, -77.0365);
        // Worked number: the two locations differ by 0.0045 degrees of latitude, about 0.50 km, so
        // the label starts with 0.50 and then with 0.00. The label updates asynchronously, hence
        // waitFor rather than a direct assert.
        AppRun.waitFor(() -> TripRun.text(navigation, R.id.tvNavigationDistance).startsWith("0.50"));
        fix(38.8977, -77.0365);
        AppRun.waitFor(() -> TripRun.text(navigation, R.id.tvNavigationDistance).startsWith("0.00"));
    }
}

package com.mivitra.taxidriver.client.feature;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.currentjob.CurrentJobFragment;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in driver (drv-1 of the fleet "micab") on the main screen, with jobs dispatched by the
 * stand-in server and taken through the app's own screens.
 */
public class TripRun implements AutoCloseable {
    public final AppRun run;
    public QUpMainActivity main;

    public TripRun() throws Exception {
        run = new AppRun();
        main = Robolectric.buildActivity(QUpMainActivity.class,
                run.signIn("2025550101", "drive123", QUpMainActivity.class)).setup().get();
        AppRun.idle();
    }

    public static Map<String, Object> place(String address, double lat, double lng) {
        Map<String, Object> place = new HashMap<>();
        place.put("address", address);
        place.put("lat", lat);
        place.put("lng", lng);
        place.put("timezone", "America/New_York");
        return place;
    }

    /** A now job from the White House to the Capitol; the caller may add to the fields. */
    public static Map<String, Object> job() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("pickup", place("1600 Pennsylvania Ave NW", 38.8977, -77.0365));
        fields.put("destination", place("First St SE", 38.8899, -77.0091));
        return fields;
    }

    /** Dispatches the job with that push (rqJob, rqJobPre) and opens the offer the app starts. */
    public RequestActivity offer(String event, Map<String, Object> fields) {
        run.server.dispatch(event, fields);
        Intent intent = run.waitForStarted(RequestActivity.class);
        RequestActivity offer = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        AppRun.idle();
        return offer;
    }

    /** Accepts the offer and returns the page the main screen then shows. */
    public Fragment accept(RequestActivity offer) {
        offer.findViewById(R.id.btnAccept).performClick();
        main = Robolectric.buildActivity(QUpMainActivity.class, run.waitForStarted(QUpMainActivity.class)).setup().get();
        AppRun.idle();
        return page();
    }

    /** The booking's page on the current-job screen, or the main screen's fragment. */
    public Fragment page() {
        AppRun.idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        return fragment instanceof CurrentJobFragment ? ((CurrentJobFragment) fragment).getCurrentFrag() : fragment;
    }

    /** Adds the page with the booking id under that key in its arguments, as the pager opens one. */
    public <T extends Fragment> T add(T page, String key, String bookId) {
        Bundle args = new Bundle();
        args.putString(key, bookId);
        page.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(page, null).commitNow();
        return page;
    }

    public static AlertDialog dialog() {
        AppRun.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the open dialog's positive button. */
    public static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    public static void click(android.view.View view) {
        AppRun.idle();
        view.performClick();
        AppRun.idle();
    }

    /** Waits for the page shown after a socket reply to be of that class. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T waitForPage(Class<T> cls) {
        AppRun.waitFor(() -> cls.isInstance(page()));
        return (T) page();
    }

    public Object await(String action) throws InterruptedException {
        return run.server.await(action, 20000);
    }

    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Fragment fragment, int id) {
        return ((android.widget.TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Grants location and calls; before the service starts, so that it asks for location updates. */
    public static void grantLocation() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CALL_PHONE);
    }

    @Override
    public void close() {
        run.close();
    }
}

/*
 * Reads the booking from the local store by the id passed through getIntent, and picks its pickup
 * or destination. It shows that place's address, parses its coordinates once, and then recomputes
 * the distance text in onLocation.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * In-app navigation for a booking: the target address (the pickup, or the destination) and the
 * straight-line distance to it from the current fix, renewed with each fix QUPService posts. No
 * map is drawn.
 */
public class NavigationActivity extends DriverActivity {

    private static final String BOOK_ID = "bookId";
    private static final String TO_DESTINATION = "toDestination";

    /**
     * Latitude and longitude of the target. It stays null when the coordinate string does not
     * parse, and onLocation then shows only the waiting text.
     */
    private double[] mTarget;
    private TextView mDistanceView;

    public static Intent getIntent(Context context, String bookId, boolean toDestination) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(BOOK_ID, bookId);
        intent.putExtra(TO_DESTINATION, toDestination);
        return intent;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.navigation_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The booking must already be in the local store. A missing booking or location closes the
        // screen.
        Book book = SqlPersistentStore.getInstance(this).getBooking(getIntent().getStringExtra(BOOK_ID));
        BookingLocation target = null;
        if (book != null) {
            target = getIntent().getBooleanExtra(TO_DESTINATION, false) ? book.getDestination() : book.getPickup();
        }
        if (target == null) {
            finish();
            // Returns before mDistanceView is set, so onLocation must not run for this activity.
            return;
        }
        ((TextView) findViewById(R.id.tvNavigationAddress)).setText(target.getAddress());
        mDistanceView = findViewById(R.id.tvNavigationDistance);
        try {
            // Expects "lat,lng": "10.5, 106.7" gives {10.5, 106.7} after trimming.
            String[] latLng = target.getLatLngString().split(",");
            mTarget = new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
        } catch (Exception e) {
            e.printStackTrace();
        }
        QUPService service = QUPService.getInstance();
        // Uses the service's last fix, if any, so the distance shows at once instead of after the
        // next post.
        onLocation(service != null ? service.getCurrentLocation() : null);
    }

    @Subscribe
    public void onLocation(Location location) {
        // A missing fix or unparsed target shows the waiting text in place of a distance.
        if (location == null || mTarget == null) {
            mDistanceView.setText(R.string.waiting_location);
            return;
        }
        float[] result = new float[1];
        // result[0] is the distance in metres.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), mTarget[0], mTarget[1], result);
        // Converted to kilometres, so 2350 m is passed to the distance_km format as 2.35.
        mDistanceView.setText(String.format(Locale.getDefault(), getString(R.string.distance_km), result[0] / 1000f));
    }

    /**
     * Socket replies do not change this screen.
     */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {
    }
}

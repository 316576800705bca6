/*
 * Signs a driver in, opens the main activity and checks that its main frame holds the home page.
 * It then checks that the book-in button toggles the shown status from booked-off to booked-in and
 * back. Each change is awaited with AppRun.waitFor, because the label changes only after the app's
 * work completes.
 */
package com.mivitra.taxidriver.client.feature.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void bookInAndOff() {
        // signIn is given the activity class it expects to start and returns that intent, so the
        // activity is built with the same extras.
        Intent intent = run.signIn("2025550101", "drive123", QUpMainActivity.class);
        QUpMainActivity main = Robolectric.buildActivity(QUpMainActivity.class, intent).setup().get();
        AppRun.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        String bookedIn = main.getString(R.string.status_book_in);
        String bookedOff = main.getString(R.string.status_book_off);
        assertTrue(bookedOff.equals(home.tvDriverStatus.getText().toString()));

        // The same button works both ways: the first click books in and the second books off.
        home.btnBookIn.performClick();
        AppRun.waitFor(() -> bookedIn.equals(home.tvDriverStatus.getText().toString()));
        home.btnBookIn.performClick();
        AppRun.waitFor(() -> bookedOff.equals(home.tvDriverStatus.getText().toString()));
    }
}

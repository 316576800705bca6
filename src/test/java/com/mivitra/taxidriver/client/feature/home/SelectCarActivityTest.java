/*
 * Signs in a driver who has no car, so sign-in leads to car selection. The test waits for the car
 * list to load, picks its first row, and checks that the main activity starts and that
 * SqlPersistentStore then holds the chosen car's plate and vehicle type.
 */
package com.mivitra.taxidriver.client.feature.home;

import static org.junit.Assert.assertEquals;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectCarActivityTest {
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
    public void driverWithoutCarChoosesOneThenReachesMain() {
        run.signIn("2025550102", "drive456", SelectCarActivity.class);
        SelectCarActivity activity = Robolectric.buildActivity(SelectCarActivity.class).setup().get();
        // The adapter is set and filled asynchronously, so the wait covers both a null adapter and
        // an empty one before row 0 is clicked.
        AppRun.waitFor(() -> activity.lvCars.getAdapter() != null && activity.lvCars.getAdapter().getCount() > 0);
        // A null view with position 0 and id 0 is enough to reach the list's item-click listener.
        activity.lvCars.performItemClick(null, 0, 0);
        run.waitForStarted(QUpMainActivity.class);
        // the chosen car (car-2, the fleet's only free one) is kept on the stored operation
        assertEquals("MC 202", SqlPersistentStore.getInstance(activity).getPlateNumber());
        assertEquals("Van", SqlPersistentStore.getInstance(activity).getVehicleType());
    }
}

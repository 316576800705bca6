/*
 * Checks where the splash screen sends the user at launch: to the fleet-code screen with nothing
 * stored, to sign-in with a stored fleet code, and to the main screen for a user who signed in
 * before. Each test builds SplashActivity first and starts the service after it.
 */
package com.mivitra.taxidriver.client.feature.splash;

import static org.junit.Assert.assertNotNull;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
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
    public void launchWithNoUserOpensFleetCode() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        run.startService();
        assertNotNull(run.waitForStarted(FleetCodeActivity.class));
    }

    @Test
    public void launchWithStoredFleetCodeOpensSignIn() {
        // Only the fleet code is stored, with no user, so launch stops at sign-in.
        DeviceDB.getInstance(run.app).addFleetCode("micab");
        Robolectric.buildActivity(SplashActivity.class).setup();
        run.startService();
        assertNotNull(run.waitForStarted(SignInActivity.class));
    }

    @Test
    public void storedUserIsSignedInAgainAtLaunch() {
        run.signIn("2025550101", "drive123", QUpMainActivity.class);
        // The services started by the first sign-in are stopped, so this launch goes through
        // startService afresh with only the stored user.
        run.stopServices();

        Robolectric.buildActivity(SplashActivity.class).setup();
        run.startService();
        assertNotNull(run.waitForStarted(QUpMainActivity.class));
    }
}

/*
 * Each test signs the driver in through AppRun and opens the main screen with the intent that
 * sign-in produced. It then checks how the screen is left: by the logout menu item, or by a push
 * the in-process server sends. Closing the AppRun after each test stops the service and the
 * server.
 */
package com.mivitra.taxidriver.client.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QUpMainActivityTest {
    private AppRun run;
    private QUpMainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Intent intent = run.signIn("2025550101", "drive123", QUpMainActivity.class);
        // Uses the intent that sign-in started, so the main screen gets the extras the app passed
        // to it.
        main = Robolectric.buildActivity(QUpMainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void logOutReturnsToSignIn() {
        main.onNavigationItemSelected(main.mNavigationView.getMenu().findItem(R.id.nav_logout));
        run.waitForStarted(SignInActivity.class);
        assertNull(SqlPersistentStore.getInstance(run.app).getUserInfo());
    }

    @Test
    public void forcedLogOutPushReturnsToSignInWithMessage() {
        // A duplicatedAccount push with empty data must close the main screen and open sign-in
        // carrying the duplicated_account text as its message extra.
        run.server.push("duplicatedAccount", new HashMap<String, Object>());
        Intent signIn = run.waitForStarted(SignInActivity.class);
        assertEquals(main.getString(R.string.duplicated_account), signIn.getStringExtra(SignInActivity.EXTRA_MESSAGE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedUpdatePushOpensUpdate() {
        HashMap<String, Object> data = new HashMap<>();
        // The required revision goes in minRevSupport; the test checks only that UpdateActivity
        // opens with its force flag set.
        data.put("minRevSupport", "4.7.0");
        run.server.push("forceUpdate", data);
        assertTrue(run.waitForStarted(UpdateActivity.class).getBooleanExtra(UpdateActivity.EXTRA_FORCE, false));
    }
}

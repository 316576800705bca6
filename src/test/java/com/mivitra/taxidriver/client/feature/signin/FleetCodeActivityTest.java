/*
 * Checks the fleet-code screen. check types a code and presses continue. A valid code must be
 * stored and open sign-in, inactive and unknown codes must get their own toasts and leave nothing
 * stored, and an empty code must be refused before any request.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FleetCodeActivityTest {
    private AppRun run;
    private FleetCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        activity = Robolectric.buildActivity(FleetCodeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        run.close();
    }

    private void check(String code) {
        activity.edtFleetCode.setText(code);
        activity.findViewById(R.id.btnContinueFleet).performClick();
    }

    @Test
    public void validCodeIsStoredAndOpensSignIn() {
        check("micab");
        run.waitForStarted(SignInActivity.class);
        assertEquals("micab", DeviceDB.getInstance(run.app).getFleetId());
        // Besides the fleet id, the fleet's password setting is saved and reads back as true.
        assertTrue(DeviceDB.getInstance(run.app).isPassword());
    }

    @Test
    public void inactiveOrUnknownCodeIsRefused() {
        check("oldcab");
        // The server answers oldcab as inactive and nosuchfleet as invalid. Each answer gets its
        // own message.
        AppRun.waitFor(() -> activity.getString(R.string.fleet_inactive).equals(ShadowToast.getTextOfLatestToast()));
        check("nosuchfleet");
        AppRun.waitFor(() -> activity.getString(R.string.error_input_fleet_code_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After both refusals the screen stays open and no fleet id has been saved.
        assertEquals(null, DeviceDB.getInstance(run.app).getFleetId());
    }

    @Test
    public void emptyCodeIsRefusedWithoutRequest() {
        check("");
        assertEquals(activity.getString(R.string.input_fleet_code_error), ShadowToast.getTextOfLatestToast());
        // The empty inbox shows the empty code was stopped in the app before any server request.
        assertTrue(run.server.inbox().isEmpty());
    }
}

/*
 * Checks DeviceDB, the per-device settings, on a plain Application. The server address keeps its
 * built-in default until setServer changes it. The fleet code, the password flag and the token
 * state follow the order in which their setters are called.
 */
package com.mivitra.taxidriver.client.core.database;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceDBTest {

    @Test
    public void serverDefaultsToTheCodesAddressUntilSet() {
        DeviceDB db = DeviceDB.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("https://dispatch.example:443", db.getServer());
        db.setServer("http://127.0.0.1:8090");
        // Read back through getInstance, the way other code reaches the setting.
        assertEquals("http://127.0.0.1:8090", DeviceDB.getInstance(RuntimeEnvironment.getApplication()).getServer());
    }

    @Test
    public void fleetCodeAndPasswordSetting() {
        DeviceDB db = DeviceDB.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("", db.getTestingInfo()[1]);
        db.addFleetCodeAndPasswordSetting("fleet1", true);
        assertEquals("fleet1", db.getTestingInfo()[1]);
        assertTrue(db.isPassword());
        // an unchecked code keeps the last password setting
        db.addFleetCode("fleet2");
        assertEquals("fleet2", db.getFleetId());
        assertTrue(db.isPassword());
        // Toggling flips the flag that addFleetCodeAndPasswordSetting set to true;
        // addPasswordSettingAndImageUrl then sets it back and leaves the token not expired.
        db.addPasswordToggleSetting();
        assertFalse(db.isPassword());
        db.addPasswordSettingAndImageUrl("http://images", true, "token");
        assertTrue(db.isPassword());
        assertFalse(db.isTokenExpired());
    }
}

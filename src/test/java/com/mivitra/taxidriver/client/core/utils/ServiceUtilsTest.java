/*
 * Builds the JSON request bodies for sign-in, the receipt list and settlement history, and checks
 * the keys each one carries. Robolectric supplies the application context that the sign-in body is
 * given.
 */
package com.mivitra.taxidriver.client.core.utils;

import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {

    @Test
    public void signInBodyNestsThePhone() throws Exception {
        UserInfo user = new UserInfo();
        user.setPhoneFormat(new UserInfo.PhoneFormat("+1", "5550101"));
        user.setPassword("secret");
        user.setFleetId("micab");
        user.setDeviceToken("token-1");
        // The phone goes in as a nested object with country and number. Password, fleet, device
        // token, app type and the revision string sit beside it as flat keys.
        JSONObject body = ServiceUtils.getJSONAuthorise(user, RuntimeEnvironment.getApplication());
        assertEquals("+1", body.getJSONObject("phone").getString("country"));
        assertEquals("5550101", body.getJSONObject("phone").getString("number"));
        assertEquals("secret", body.getString("password"));
        assertEquals("micab", body.getString("fleetId"));
        assertEquals("token-1", body.getString("deviceToken"));
        assertEquals("driver", body.getString("appType"));
        assertEquals("4.6.1800", body.getString("rv"));
    }

    @Test
    public void receiptListAndSettlementHistoryBodies() throws Exception {
        // The arguments map to start (20), userId and status (1), and the body also carries
        // isDriver set to true.
        JSONObject receipts = ServiceUtils.getJSONGetListReceipt(20, "d1", "micab", 1, 20);
        assertEquals(20, receipts.getInt("start"));
        assertEquals("d1", receipts.getString("userId"));
        assertEquals(1, receipts.getInt("status"));
        assertTrue(receipts.getBoolean("isDriver"));

        // The settlement body takes its zone from the default time zone. The zone id arrives
        // encoded twice: the slash becomes %2F and then %252F.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        JSONObject settlement = ServiceUtils.getJSONGetListSettlement(0, 20, "USD");
        assertEquals(20, settlement.getInt("num"));
        assertEquals("America%252FNew_York", settlement.getString("timezone"));
        assertEquals("USD", settlement.getString("currencyISO"));
    }
}

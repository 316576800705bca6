/*
 * Parses the sign-in and driver-info replies and checks the parts the app uses. These are the
 * return code, driver flag, user and phone format, operation, fleet info and vehicle types. It
 * also checks the revision set that decides whether stored settings are out of date.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {

    /**
     * Builds an rvsSetting block in which only the fleet's fleetInfo revision varies, so two
     * blocks can differ in that one number alone.
     */
    private static String rvs(int fleetInfoRevision) {
        return "{userInfo:1,operation:2,inbox:3,version:'4.6.1800',maskedPhoneNumber:0,"
                + "fleetInfo:[{fleetId:'micab',fleetInfo:" + fleetInfoRevision + ",fareFlat:1,fareLocation:1,fareNormal:1,fleetFare:1,vehicleType:1}]}";
    }

    @Test
    public void signInReplyGivesUserAndSettings() {
        SignInResponse response = SignInResponse.get("{returnCode:1,currentRev:'4.6.1900',loginPw:{driver:true},"
                + "info:{userId:'d1',fleetId:'micab',agreement:true,phoneFormat:{country:'+1',number:'5550101'}},"
                + "rvsSetting:" + rvs(7) + ",operation:{status:'bookOff'}}");
        assertEquals(1, response.getReturnCode());
        assertTrue(response.isDriver());
        assertEquals("d1", response.getUserInfo().getUserId());
        assertEquals("+1", response.getUserInfo().getPhoneFormat().getCountry());
        assertEquals("5550101", response.getUserInfo().getPhoneFormat().getNumber());
        assertTrue(response.getUserInfo().isAgreement());
        assertEquals(Operation.BOOK_OFF, response.getOperation().getStatus());

        RVSSetting local = response.getRvsSetting();
        // Equal revisions report no change, while revision 7 against 8 for fleet micab is enough
        // to report one.
        assertFalse(local.isChanged(SignInResponse.get("{rvsSetting:" + rvs(7) + "}").getRvsSetting()));
        assertTrue("a fleet revision differs", local.isChanged(SignInResponse.get("{rvsSetting:" + rvs(8) + "}").getRvsSetting()));
    }

    @Test
    public void driverInfoReplyGivesOperationFleetAndVehicleTypes() {
        // maskedPhoneNumber is sent as a one-item array yet read back as one string, and the
        // deposit flag comes from the top-level driverDeposit.enable.
        UserInfoResponse response = UserInfoResponse.get("{operation:{status:'bookIn',currentBook:{bookId:'5',status:'booked'}},"
                + "fleetInfo:{fleetId:'micab',name:'MiCab',currencies:[{iso:'USD',symbol:'$'}],"
                + "generalSetting:{switchMapProvider:true},stripe:{publicKey:'pk'}},"
                + "driverDeposit:{enable:true},maskedPhoneNumber:['+15550199'],"
                + "listVTConfig:[{ty:'Sedan',hp:true}],userInfo:{userId:'d1',fleetId:'micab'}}");
        assertEquals("5", response.getOperation().getCurrentBook().get(0).getBookId());
        assertEquals("MiCab", response.getFleetInfo().getName());
        assertEquals("USD", response.getFleetInfo().getCurrency().get(0).getIso());
        assertTrue(response.getFleetInfo().isSwitchMap());
        // Fields absent from the reply read as false for flags and null for keys.
        assertFalse(response.getFleetInfo().isShowPromo());
        assertEquals("pk", response.getFleetInfo().getPublicKey());
        assertNull(response.getFleetInfo().getPublicKeyQUp());
        assertTrue(response.getFleetInfo().isDriverDeposit());
        assertEquals("+15550199", response.getFleetInfo().getMaskedPhoneNumber());
        // listVTConfig holds the vehicle types; hp true becomes isHp.
        assertTrue(response.getVehicleTypes().get(0).isHp());
        assertEquals("d1", response.getUserInfo().getUserId());
    }
}

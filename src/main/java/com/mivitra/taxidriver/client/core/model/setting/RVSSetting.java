package com.mivitra.taxidriver.client.core.model.setting;

import com.mivitra.taxidriver.client.core.model.fleet.FleetRevision;

import java.io.Serializable;
import java.util.List;

/**
 * Load Ride Setting information get from "rvsSetting" key of load Setting response.
 */
public class RVSSetting implements Serializable {

    private int userInfo;
    private int operation;
    private int inbox;
    /**
     * Initial value. isChanged compares version strings with equals, so any textual difference
     * counts as a change, and a null version on the server side throws.
     */
    private String version = "4.6.1800";
    private List<FleetRevision> fleetInfo;
    private int maskedPhoneNumber;

    /**
     * Get Version app
     * @return version
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Get revision user info data. This data is revision from server.
     * @return revision user info
     */
    public int getUserInfo() {
        return userInfo;
    }

    /**
     * Set User info revision
     *
     * @param userInfo revision of user info
     */
    public void setUserInfo(int userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Get revision of operation
     * @return revision of operation
     */
    public int getOperation() {
        return operation;
    }

    /**
     * Set revision of operation
     * @param operation revision data from server
     */
    public void setOperation(int operation) {
        this.operation = operation;
    }

    /**
     * Get revision of inbox
     * @return revision of inbox data
     */
    public int getInbox() {
        return inbox;
    }

    /**
     * Set revision of inbox data
     * @param inbox revision of inbox from server
     */
    public void setInbox(int inbox) {
        this.inbox = inbox;
    }

    /**
     * Get revision of fleet info
     * @return revision of fleet as list
     */
    public List<FleetRevision> getFleetInfo() {
        return fleetInfo;
    }

    /**
     * Set revision fleet info
     * @param fleetInfo revision of fleet from server
     */
    public void setFleetInfo(List<FleetRevision> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }
    /**
     * Get revision of masked phone number
     * @return revision of masked phone number
     */
    public int getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    /**
     * Set revision of masked phone number
     * @param maskedPhoneNumber revision of masked phone number from server
     */
    public void setMaskedPhoneNumber(int maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    /**
     * Check whether any revision of a fleet present in both lists differs
     * @param serverFleet list of fleet revisions to compare with
     * @return true if any matching fleet has a different revision
     */
    private boolean isFleetInfoChanged(List<FleetRevision> serverFleet){
        boolean isChangeFleet = false;
        // Only fleets whose id appears in both lists are compared, so a fleet that was only added
        // or removed is not reported. Either list being null throws NullPointerException. The
        // break leaves just the inner loop, and the result stays true.
        for(FleetRevision fleetRevision : fleetInfo){
            for(FleetRevision item : serverFleet){
                if(fleetRevision.getFleetId().equals(item.getFleetId())){
                    if(fleetRevision.getFleetInfo() != item.getFleetInfo() || fleetRevision.getFareFlat() != item.getFareFlat()||
                            fleetRevision.getFareLocation() != item.getFareLocation() || fleetRevision.getFareNormal() != item.getFareNormal() ||
                            fleetRevision.getFleetFare() != item.getFleetFare() || fleetRevision.getVehicleType() != item.getVehicleType()) {
                        isChangeFleet = true;
                        break;
                    }
                }
            }
        }
        return isChangeFleet;
    }
    /**
     * Check duplication Setting
     * @param serverSetting: setting get from server
     * @return true mean change
     */
    public boolean isChanged(RVSSetting serverSetting){
        // Any differing revision or version means changed. The inbox revision is not compared, so
        // a change only to the inbox returns false.
        boolean isChangeUser = (serverSetting.userInfo != this.userInfo);
        boolean isChangeVersion = !serverSetting.version.equals(this.version);
        // Called on the server object with the local list, so the outer loop in isFleetInfoChanged
        // walks the server's fleets.
        boolean isChangeFleet = serverSetting.isFleetInfoChanged(this.fleetInfo);
        boolean isChangeOperation = (serverSetting.operation!= this.operation);
        boolean isChangeMaskedPhone = (serverSetting.maskedPhoneNumber != this.maskedPhoneNumber);
        return isChangeUser || isChangeVersion || isChangeOperation
                || isChangeFleet || isChangeMaskedPhone;
    }
}

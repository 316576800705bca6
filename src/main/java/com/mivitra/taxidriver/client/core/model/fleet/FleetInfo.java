package com.mivitra.taxidriver.client.core.model.fleet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivitra.taxidriver.client.core.model.Currency;
import com.mivitra.taxidriver.client.core.model.user.Arrive;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;

/**
 * Infomation for fleet company.
 *
 */
public class FleetInfo implements Serializable{

    private String fleetId;
    private String name;
    private String phone;
    private int googleAddress ;
    private boolean licensePlate;
    private String publicKey;
    private String publicKeyQUp;
    private double driverAppAlert;
    private Arrive arrive;
    private List<Currency> currencies;
    private String unitDistance;
    private String maskedPhoneNumber;
    /**
     * These three flags start true and all other fields start false, 0 or null. Gson builds the
     * object through the implicit no-arg constructor, so a key missing from the fleet JSON keeps
     * that initial value.
     */
    private boolean carHailing = true;
    private boolean editAvatar = true;
    private boolean driverSettlement;
    private boolean driverDeposit;
    private boolean showEnterCard;
    private boolean hardwareMeter;
    private boolean forceMeter;
    private boolean showPromo;
    private boolean standInQueue = true;
    private int multipleOptions;
    private List<PaymentMethod> paymentClearanceHouses;
    private boolean enableTransactionFee;
    private boolean switchMap;
    private boolean format24Hour;

    /**
     * Parses the fleet JSON. Unknown keys are ignored and malformed JSON throws
     * JsonSyntaxException. Fields the JSON lacks keep their initial values, so lists such as
     * currencies and paymentClearanceHouses can come back null.
     */
    public static FleetInfo get(String data){
        Gson gson = new Gson();
        return gson.fromJson(data, FleetInfo.class);
    }

    public boolean isShowPromo() {
        return showPromo;
    }

    public void setShowPromo(boolean showPromo) {
        this.showPromo = showPromo;
    }

    public boolean isDriverDeposit() {
        return driverDeposit;
    }

    /**
     * Reads only the "enable" member of the given object. If it is missing, get returns null and
     * this throws NullPointerException, keeping the old value.
     */
    public void setDriverDeposit(JsonObject driverDeposit) throws JSONException {
        this.driverDeposit = driverDeposit.get("enable").getAsBoolean();
    }

    public boolean isEnableTransactionFee() {
        return enableTransactionFee;
    }

    public boolean isDriverSettlement() {
        return driverSettlement;
    }

    /**
     * Get payment methods for fleet company
     * @return List of payment methods
     */
    public List<PaymentMethod> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }

    /**
     * Get number of google address for auto complete
     * @return Number of google address
     */
    public int getGoogleAddress() {
        return googleAddress;
    }

    /**
     * Frequency which the fleet notifies the driver that has reached the
     * pick-up Location of the booking.
     * @return Data of arrive
     */
    public Arrive getArrive() {
        return arrive;
    }

    /**
     * Get status enable auto get license plate
     * @return True if using auto
     */
    public boolean isLicensePlate() {
        return licensePlate;
    }

    /**
     * Get the list of currency
     * @return list of currency
     */
    public List<Currency> getCurrency() {
        // Returns the stored list itself, so changes made by the caller alter this object.
        return currencies;
    }

    /**
     * Get the name of fleet company
     * @return Fleet name
     */
    public String getName() {
        return name;
    }

    public void setName(String name){this.name = name;}

    /**
     * Get the unit of distance: km or mi
     * @return The unit of distance
     */
    public String getUnitDistance() {
        return unitDistance;
    }

    /**
     * Get the fleet id of fleet company
     *
     * @return Fleet id
     */
    public String getFleetId() {
        return fleetId;
    }

    /**
     * Set the fleet id of fleet company
     *
     * @param fleetId: fleet id
     */
    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    /**
     * Set fleet phone
     * @param phone fleet phone
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Get fleet phone
     * @return Fleet phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Duration which the the driver shift alert the driver when, if he has started his shift
     * but has not yet completed a booking. Duration is in hour. 0 for no shift alert
     * @return Alert duration in hours
     */
    public double getDriverAppAlert() {
        return driverAppAlert;
    }

    /**
     * Get fake phone number of fleet company
     * This phone using for communications between drivers and customers.
     * @return Fake phone
     */
    public String getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    /**
     * Set fake phone number
     * @param maskedPhoneNumber fleet fake phone
     */
    public void setMaskedPhoneNumber(String maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    /**
     * Get the status carHailing enable or disable
     * @return carHailing true if fleet having car hailing
     */
    public boolean isCarHailing(){return this.carHailing;}

    public boolean isStandInQueue(){return this.standInQueue;}

    /**
     * Get the status hardwareMeter enable or disable
     * @return hardwareMeter true if fleet having hardwareMeter
     */
    public boolean isHardwareMeter(){return this.hardwareMeter;}
    /**
     * Get the status editAvatar enable or disable
     * @return editAvatar true if fleet having editAvatar
     */
    public boolean isEditAvatar(){return this.editAvatar;}

    public int getMultipleOptions() {
        return multipleOptions;
    }

    public boolean isFormat24Hour() {
        return format24Hour;
    }

    public boolean isShowEnterCard() {
        return showEnterCard;
    }

    public void setTransactionFee(JsonObject transactionFee) throws JSONException {
        // Takes the enclosing object, not the transactionFee object itself. With no
        // "transactionFee" key the flag becomes false. With the key but no "enable" inside, this
        // throws NullPointerException.
        enableTransactionFee = transactionFee.has("transactionFee") && transactionFee.getAsJsonObject("transactionFee").get("enable").getAsBoolean();
    }

    public boolean isSwitchMap() {
        return switchMap;
    }
    public void setSwitchMap(boolean switchMap) {
        this.switchMap = switchMap;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKeyQUp() {
        return publicKeyQUp;
    }

    public void setPublicKeyQUp(String publicKeyQUp) {
        this.publicKeyQUp = publicKeyQUp;
    }
}

/*
 * Holds one payment option as a type, a gateway and an active flag. It also keeps the string
 * constants that such type and gateway values can be compared with. ListCardResponse fills
 * instances from JSON through Gson's field binding.
 */
package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class PaymentMethod implements Serializable {
    /**
     * Arrays.asList gives a fixed-size list: set and contains work, but add or remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> FLEET_BINCHECK = Arrays.asList("avisbudget", "avisyepay", "avispayment");

    public static final String CARD = "credit";
    public static final String CASH = "cash";
    public static final String MERCURY = "mercury";
    public static final String FLEET_CARD = "fleetCard";
    public static final String PRE_PAID = "prepaid";
    public static final String DIRECT_BILLING = "directBilling";

    public static final String PAY_FORT = "Payfort";
    public static final String BRAIN_TREE = "Braintree";
    public static final String STRIPE = "Stripe";
    public static final String BLUE_FIN = "Bluefin";
    public static final String PAYCORP = "PayCorp";
    public static final String EXPRESSPAY = "Expresspay";
    public static final String QR_CODE = "QRCode";
    public static final String B2B_TERMINAL = "B2BTerminal";


    private String type;
    private String gateway;
    /**
     * Gson binds the JSON key isActive to this field by its name, so renaming the field changes
     * which key is read.
     */
    private boolean isActive;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}

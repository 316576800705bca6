/*
 * Holds a trip's fare fields as Gson reads them, with getters and a few setters the pending
 * receipt uses while the driver edits. The pending total is worked out in steps: getSubTotal adds
 * the chosen fees to the fare, the caller stores that with setSubTotal, and getTotal adds tip,
 * tax, tech fee and commission and takes off the promotion. The percentage amounts are all based
 * on that stored subtotal. Once tipEdit or taxEdit is set, the typed amount replaces the
 * percentage.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * The fare of a trip: the pending receipt of the drop-off ("response" of "drop", "data" of the
 * meter fare, "ticketDetail") and the completed receipts of the receipt list. On a pending receipt
 * tip, tax and commission are percentages of the subtotal and promoValue is the promotion's amount;
 * on a completed one tip, tax, techFee, partnerCommission and promoAmount are what was charged.
 */
public class Receipt implements Serializable {
    private String bookId;
    private String currencyISO;
    private String bookFrom;
    private String customerName;
    private String pickup;
    private String destination;
    private String completedTime;
    private String timeZoneDestination;
    private String token;
    private String promoCode;
    private String paidBy;
    private double fare;
    private double subTotal;
    private double total;
    private double tax;
    private double tip;
    private double techFee;
    private double partnerCommission;
    private double commission;
    private double promoAmount;
    private double promoValue;
    private double serviceFee;
    private double airportSurcharge;
    private double heavyTraffic;
    private double rushHour;
    private double otherFees;
    private double tollFee;
    private double meetDriverFee;
    private double minimum;
    private double distanceTour;
    private int isMinimum;
    private int paymentType;
    private int pricingType;
    private boolean addNote;
    private boolean airportActive;
    private boolean bookingFeeActive;
    private boolean editBasicFare;
    private boolean editOtherFees;
    private boolean editTax;
    private boolean editTip;
    private boolean heavyTrafficActive;
    private boolean meetDriverActive;
    private boolean otherFeeActive;
    private boolean rideSharing;
    private boolean rushHourActive;
    private boolean serviceActive;
    private boolean taxActive;
    private boolean techFeeActive;
    private boolean tipActive;
    private boolean tollFeeActive;
    private boolean trackingLog;
    /**
     * The additional services charged; getSubTotal takes their sum as a parameter rather than
     * reading this list.
     */
    private List<AddiServicesCompletedModel> services;
    /**
     * Tip and tax typed by the driver; null while the percentage applies.
     */
    private Double tipEdit;
    /**
     * Null until setTaxEdit, then used by getTaxValueBaseOnSubTotal instead of the tax percentage.
     */
    private Double taxEdit;

    public String getBookId() {
        return bookId;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPickup() {
        return pickup;
    }

    public String getDestination() {
        return destination;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getTimeZoneDestination() {
        return timeZoneDestination;
    }

    public String getToken() {
        return token;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getPaiByString() {
        return paidBy;
    }

    public double getFare() {
        return fare;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTotal() {
        return total;
    }

    public double getTax() {
        return tax;
    }

    public double getTip() {
        return tip;
    }

    public double getTechFee() {
        return techFee;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public double getRushHour() {
        return rushHour;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public double getTollFee() {
        return tollFee;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public double getMinimum() {
        return minimum;
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public int getIsMinimum() {
        return isMinimum;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getPricingType() {
        return pricingType;
    }

    public boolean isAddNote() {
        return addNote;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public boolean isBookingFeeActive() {
        return bookingFeeActive;
    }

    public boolean isEditBasicFare() {
        return editBasicFare;
    }

    public boolean isEditOtherFees() {
        return editOtherFees;
    }

    public boolean isEditTax() {
        return editTax;
    }

    public boolean isEditTip() {
        return editTip;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public boolean isMeetDriverActive() {
        return meetDriverActive;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public boolean isRideSharing() {
        return rideSharing;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public boolean isTechFeeActive() {
        return techFeeActive;
    }

    public boolean isTipActive() {
        return tipActive;
    }

    public boolean isTollFeeActive() {
        return tollFeeActive;
    }

    public boolean isTrackingLog() {
        return trackingLog;
    }

    public List<AddiServicesCompletedModel> getServices() {
        return services;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public void setOtherFees(double otherFees) {
        this.otherFees = otherFees;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    /**
     * getTipValue, getTaxValueBaseOnSubTotal, getPromoValueBaseOnSubTotal and getCommissionValue
     * all use this stored value, so it must be set before getTotal.
     */
    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    /**
     * Once set, getTipValue returns this amount instead of the percentage; no setter shown makes
     * it null again.
     */
    public void setTipEdit(double tipEdit) {
        this.tipEdit = tipEdit;
    }

    public void setTaxEdit(double taxEdit) {
        this.taxEdit = taxEdit;
    }

    /**
     * The subtotal before the minimum: the fare, the active rush hour and meet-driver fees, the
     * airport surcharge and heavy traffic when chosen, and the other fees, toll and services given.
     * ReceiptPendingDialog.resetSubTotal adds up the same amounts.
     */
    public double getSubTotal(boolean airportActive, boolean heavyTraffic, double other, double toll, double services) {
        // The airportActive and heavyTraffic parameters are the driver's choices and shadow the
        // fields, so this.heavyTraffic is the amount. Example: fare 20, other 2, toll 3, services
        // 0 and an active rush hour of 5 give 30; choosing the airport with a surcharge of 4 makes
        // 34.
        double subTotal = fare + other + toll + services;
        if (rushHourActive) {
            subTotal += rushHour;
        }
        if (meetDriverActive) {
            subTotal += meetDriverFee;
        }
        if (airportActive) {
            subTotal += airportSurcharge;
        }
        if (heavyTraffic) {
            subTotal += this.heavyTraffic;
        }
        return subTotal;
    }

    public double getTipValue() {
        // tip is a percentage here: subTotal 50 and tip 10 give 5 unless a typed tip is set.
        return tipEdit != null ? tipEdit : subTotal * tip / 100;
    }

    public double getTaxValueBaseOnSubTotal() {
        // Same rule as the tip: subTotal 50 and tax 8 give 4 unless a typed tax is set.
        return taxEdit != null ? taxEdit : subTotal * tax / 100;
    }

    /**
     * The promotion never takes more than the subtotal.
     */
    public double getPromoValueBaseOnSubTotal() {
        // Example: promoValue 15 on a subTotal of 10 takes off only 10.
        return Math.min(promoValue, subTotal);
    }

    public double getTechFeeValue() {
        // The tech fee is a fixed amount, counted only when active.
        return techFeeActive ? techFee : 0;
    }

    public double getCommissionValue() {
        // Added by getTotal with no active flag: subTotal 50 and commission 2 give 1.
        return subTotal * commission / 100;
    }

    /**
     * The total of a pending receipt: the subtotal with the active tip, tax and tech fee and the
     * booking fee, less the promotion.
     */
    public double getTotal(double subTotal) {
        // The subTotal parameter is the base, while the percentages come from the stored field.
        // Example with both at 50: tech fee 1, commission 2 percent (1), promotion 3, active tip
        // 10 percent (5) and active tax 8 percent (4) give 58.
        double total = subTotal + getTechFeeValue() + getCommissionValue() - getPromoValueBaseOnSubTotal();
        if (tipActive) {
            total += getTipValue();
        }
        if (taxActive) {
            total += getTaxValueBaseOnSubTotal();
        }
        return total;
    }
}

/*
 * Serializable holder for a set of money totals, one receipt count and ten on/off flags. It does
 * no arithmetic, so every value is exactly what was stored in it. Getters expose all of the
 * values, but only nine have setters here: the driver deduction, toll fee and its flag,
 * transaction fee, gross earning, ride payment, the tip flag, and the meet-driver fee and its
 * flag.
 */
package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * Every field is primitive, so default Java serialization writes the whole state with no custom
 * logic.
 */
public class ReportTotal implements Serializable {
    /**
     * Amounts are plain doubles with no currency field and no rounding here, so display code has
     * to format them. Each one starts at 0.0.
     */
    private double fare;
    private double comm;
    private double total;
    private double tip;
    private double techFee;
    private double deductions;
    private double partnerCommission;
    private double promoAmount;
    private double otherFees;
    private double heavyTraffic;
    private double rushHour;
    private double tax;
    /**
     * The only integer field. As a count it starts at 0, and since it has no setter here it can
     * only be read through getTotalReceipts.
     */
    private int totalReceipts;
    private double subTotal;
    private double totalFare;
    private double distanceTour;
    private double airportSurcharge;
    private double serviceFee;
    private double driverDeduction;
    private double tollFee;
    private double grossEarning;
    private double transactionFee;
    private double netEarning;
    private double meetDriverFee;
    private double ridePayment;
    private double cashReceived;

    /**
     * Each flag is stored independently of the amount it is named after. Nothing here links
     * tollFeeActive to tollFee, for example, so a false flag can sit beside a non-zero amount. All
     * flags start false.
     */
    private boolean tollFeeActive;
    private boolean tipActive;
    private boolean meetDriverActive;
    private boolean techFeeActive;
    private boolean taxActive;
    private boolean airportActive;
    private boolean otherFeeActive;
    private boolean rushHourActive;
    private boolean heavyTrafficActive;
    private boolean serviceActive;

    /**
     * serviceActive and serviceFee can only be read: neither has a setter in this class.
     */
    public boolean isServiceActive() {
        return serviceActive;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    /**
     * The accessor pair is named DriveDeduction, but it reads and writes the driverDeduction
     * field. Lookups by accessor name and by field name must therefore use the two different
     * spellings.
     */
    public double getDriveDeduction() {
        return driverDeduction;
    }

    public void setDriveDeduction(double driveDeduction) {
        this.driverDeduction = driveDeduction;
    }

    public double getTollFee() {
        return tollFee;
    }

    public void setTollFee(double tollFee) {
        this.tollFee = tollFee;
    }

    public boolean isTollFeeActive() {
        return tollFeeActive;
    }

    public void setTollFeeActive(boolean tollFeeActive) {
        this.tollFeeActive = tollFeeActive;
    }

    public double getTransactionFee() {
        return transactionFee;
    }

    public void setTransactionFee(double transactionFee) {
        this.transactionFee = transactionFee;
    }

    public double getGrossEarning() {
        return grossEarning;
    }

    public void setGrossEarning(double grossEarning) {
        this.grossEarning = grossEarning;
    }

    public double getRidePayment() {
        return ridePayment;
    }

    public void setRidePayment(double ridePayment) {
        this.ridePayment = ridePayment;
    }

    public boolean isTipActive() {
        return tipActive;
    }

    public void setTipActive(boolean tipActive) {
        this.tipActive = tipActive;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public void setMeetDriverFee(double meetDriverFee) {
        this.meetDriverFee = meetDriverFee;
    }

    public boolean isMeetDriverActive() {
        return meetDriverActive;
    }

    public void setMeetDriverActive(boolean meetDriverActive) {
        this.meetDriverActive = meetDriverActive;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    /**
     * Unlike the other flags, this one uses a get prefix rather than is, so bean-style lookups
     * must ask for getTechFeeActive.
     */
    public boolean getTechFeeActive() {
        return techFeeActive;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public int getTotalReceipts() {
        return totalReceipts;
    }

    public double getTotal() {
        return total;
    }

    public double getComm() {
        return comm;
    }

    public double getTechFee() {
        return techFee;
    }

    public double getRushHour() {
        return rushHour;
    }

    public double getDeductions() {
        return deductions;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public double getFare() {
        return fare;
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public double getTip() {
        return tip;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public double getTotalFare() {
        return totalFare;
    }

    public double getTax() {
        return tax;
    }

    public double getNetEarning() {
        return netEarning;
    }

    public double getCashReceived() {
        return cashReceived;
    }
}

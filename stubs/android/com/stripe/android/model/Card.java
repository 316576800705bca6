package com.stripe.android.model;

import java.util.Calendar;

/**
 * Stand-in for stripe-android's Card: the card that Stripe.createToken checks and turns into a
 * token. The number and the CVC are transient, so a Token written by Gson carries only the
 * brand and the last four digits.
 */
public class Card {
    private static final String AMERICAN_EXPRESS = "American Express";
    private static final String DINERS_CLUB = "Diners Club";
    private static final String DISCOVER = "Discover";
    private static final String JCB = "JCB";
    private static final String MASTERCARD = "MasterCard";
    private static final String UNIONPAY = "UnionPay";
    private static final String VISA = "Visa";
    private static final String UNKNOWN = "Unknown";

    private final transient String number;
    private final transient String cvc;
    private final Integer expMonth;
    private final Integer expYear;
    private final String brand;
    private final String last4;
    private final String name;
    private final String addressLine1;
    private final String addressCity;
    private final String addressState;
    private final String addressZip;
    private final String addressCountry;

    public static class Builder {
        private final String number;
        private final Integer expMonth;
        private final Integer expYear;
        private final String cvc;
        private String name;
        private String addressLine1;
        private String addressCity;
        private String addressState;
        private String addressZip;
        private String addressCountry;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addressLine1(String address) {
            this.addressLine1 = address;
            return this;
        }

        public Builder addressCity(String city) {
            this.addressCity = city;
            return this;
        }

        public Builder addressState(String state) {
            this.addressState = state;
            return this;
        }

        public Builder addressZip(String zip) {
            this.addressZip = zip;
            return this;
        }

        public Builder addressCountry(String country) {
            this.addressCountry = country;
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }

    private Card(Builder builder) {
        number = builder.number == null ? null : builder.number.replaceAll("[\\s-]", "");
        cvc = builder.cvc == null ? null : builder.cvc.trim();
        expMonth = builder.expMonth;
        expYear = builder.expYear;
        brand = brandOf(number);
        last4 = number != null && number.length() >= 4 ? number.substring(number.length() - 4) : null;
        name = builder.name;
        addressLine1 = builder.addressLine1;
        addressCity = builder.addressCity;
        addressState = builder.addressState;
        addressZip = builder.addressZip;
        addressCountry = builder.addressCountry;
    }

    /** Digits only, a length that fits the brand, and the Luhn checksum. */
    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        int length = number.length();
        boolean lengthFits;
        switch (brand) {
            case AMERICAN_EXPRESS:
                lengthFits = length == 15;
                break;
            case DINERS_CLUB:
                lengthFits = length == 14;
                break;
            case UNIONPAY:
                lengthFits = length >= 16 && length <= 19;
                break;
            case VISA:
                lengthFits = length == 13 || length == 16 || length == 19;
                break;
            default:
                lengthFits = length == 16;
                break;
        }
        return lengthFits && passesLuhn(number);
    }

    /** A month 1-12 and a year (two or four digits) not before this month. */
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && expMonth >= thisMonth);
    }

    /** Four digits for American Express, three for the others. */
    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d+")) {
            return false;
        }
        return cvc.length() == (AMERICAN_EXPRESS.equals(brand) ? 4 : 3);
    }

    private static String brandOf(String number) {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMERICAN_EXPRESS;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        if (number.startsWith("62")) {
            return UNIONPAY;
        }
        // Stripe's own Card counts every number starting 60, 64 or 65 as Discover. This stub takes
        // only 6011, 644-649 and 65, so a number such as 6000… is Unknown here and is then checked
        // as a 16-digit card.
        if (number.startsWith("6011") || number.startsWith("65") || inPrefixRange(number, 644, 649, 3)) {
            return DISCOVER;
        }
        if (number.startsWith("35")) {
            return JCB;
        }
        // Stripe's own Card also counts the prefix 309 as Diners Club. This stub does not, so a
        // 309… number ends as Unknown.
        if (inPrefixRange(number, 300, 305, 3) || number.startsWith("36") || number.startsWith("38") || number.startsWith("39")) {
            return DINERS_CLUB;
        }
        if (inPrefixRange(number, 51, 55, 2) || inPrefixRange(number, 2221, 2720, 4)) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    private static boolean inPrefixRange(String number, int from, int to, int digits) {
        if (number.length() < digits || !number.substring(0, digits).matches("\\d+")) {
            return false;
        }
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= from && prefix <= to;
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}

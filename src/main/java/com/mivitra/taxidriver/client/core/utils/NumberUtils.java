package com.mivitra.taxidriver.client.core.utils;

import com.mivitra.taxidriver.client.core.constants.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Amounts and version numbers.
 */
public class NumberUtils {

    /**
     * The amount as currency text with the ISO code's symbol and fraction digits, rounded half up,
     * e.g. ("USD", 12.345) gives "$12.35". An unknown code keeps the support locale's currency.
     */
    public static String roundNumber(String currencyISO, double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
        try {
            format.setCurrency(Currency.getInstance(currencyISO));
        } catch (RuntimeException ignored) {
            // not an ISO 4217 code
        }
        int fractionDigits = Math.max(0, format.getCurrency().getDefaultFractionDigits());
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount);
    }

    /**
     * Rounds half up to the given number of decimal places: round(12.455, 2) is 12.46.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Turns Arabic-Indic and Eastern Arabic-Indic digits, and the Arabic decimal and thousands
     * separators, into their ASCII forms.
     */
    public static String replaceSaudi(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + c - '\u06F0');
            } else if (c == '\u066B') {
                c = '.';
            } else if (c == '\u066C') {
                c = ',';
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Formats a count of minor units, as typed into an amount field, as currency text: with two
     * fraction digits "1234" gives "$12.34", and "" gives "$0.00". The fraction digits are the
     * support locale's currency's, the same the screens divide the typed count by; the symbol is
     * the ISO code's.
     *
     * @throws IllegalArgumentException when digits holds anything but digits or the code is unknown
     */
    public static String formatText(String digits, String currencyISO) throws IllegalArgumentException {
        NumberFormat format = NumberFormat.getCurrencyInstance(Constants.getSupportLocale());
        int fractionDigits = Math.max(0, format.getCurrency().getDefaultFractionDigits());
        if (currencyISO == null) {
            throw new IllegalArgumentException("no currency");
        }
        format.setCurrency(Currency.getInstance(currencyISO));
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        BigDecimal value = digits.isEmpty() ? BigDecimal.ZERO : new BigDecimal(digits);
        return format.format(value.movePointLeft(fractionDigits));
    }

    /**
     * The cursor position in a formatted amount: just after its last digit, so that it stays in
     * front of a trailing symbol ("12,34 €" gives 5). A text with no digit gives 0.
     */
    public static int indexOfDigit(String text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (Character.isDigit(text.charAt(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    public static Currency getCurrency(String currencyISO) {
        return Currency.getInstance(currencyISO);
    }

    /**
     * True when the app's revision is older than the server's, comparing the dotted numbers in
     * turn: ("4.6.1900", "4.6.1800") is true, ("4.6.1800", "4.6.1800") and ("4.5", "4.6.1800")
     * are false. An empty server revision is never newer.
     */
    public static boolean isOlderVersion(String serverRevision, String appRevision) {
        if (serverRevision == null || serverRevision.trim().isEmpty()) {
            return false;
        }
        String[] server = serverRevision.trim().split("\\.");
        String[] app = appRevision.trim().split("\\.");
        for (int i = 0; i < Math.max(server.length, app.length); i++) {
            long s = i < server.length ? leadingNumber(server[i]) : 0;
            long a = i < app.length ? leadingNumber(app[i]) : 0;
            if (s != a) {
                return a < s;
            }
        }
        return false;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}

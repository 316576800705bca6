/*
 * Checks the amount helpers under a fixed US default locale, which tearDown restores. Typed digits
 * are read as cents and formatted in the given currency. Amounts round half up to the currency's
 * own number of fraction digits. The revision check compares dotted numbers one segment at a time.
 */
package com.mivitra.taxidriver.client.core.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.*;

/**
 * Amount entry, rounding and the version check, as the receipt screens and sign-in use them.
 */
public class NumberUtilsTest {
    private Locale mLocale;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void typedDigitsBecomeAnAmount() {
        String typed = NumberUtils.replaceSaudi("\u0661\u0662\u0663\u0664").replaceAll("[^0-9]", "");
        assertEquals("1234", typed);
        // The last two digits are the cents: 1234 becomes 12.34, and a lone 5 becomes 0.05.
        assertEquals("$12.34", NumberUtils.formatText(typed, "USD"));
        assertEquals("$0.05", NumberUtils.formatText("5", "USD"));
        assertEquals("an emptied field shows nothing owed", "$0.00", NumberUtils.formatText("", "USD"));
        assertEquals("€12.34", NumberUtils.formatText("1234", "EUR"));
        try {
            NumberUtils.formatText("1234", "XYZ1");
            fail("an unknown currency is refused, so the screen keeps the last good text");
        } catch (IllegalArgumentException expected) {
        }
        // The index returned is just past the last digit. In $12.34 the final 4 sits at 5, so the
        // result is 6; in 12,34 € it is 5, where the space begins.
        assertEquals(6, NumberUtils.indexOfDigit("$12.34"));
        assertEquals("before a trailing symbol", 5, NumberUtils.indexOfDigit("12,34 €"));
    }

    @Test
    public void amountsRoundHalfUp() {
        assertEquals(12.46, NumberUtils.round(12.455, 2), 0);
        assertEquals(8.45, NumberUtils.round(8.454, 2), 0);
        assertEquals("$12.35", NumberUtils.roundNumber("USD", 12.345));
        assertEquals("$1,000.00", NumberUtils.roundNumber("USD", 1000));
        assertEquals("¥1,235", NumberUtils.roundNumber("JPY", 1234.5));
    }

    @Test
    public void olderAppRevisionNeedsUpdate() {
        // True when the first revision is newer than the second. Segments compare as numbers, so
        // 4.10 beats 4.6, 900 loses to 1800, and a lone 5 beats 4.6.1800.
        assertTrue(NumberUtils.isOlderVersion("4.6.1900", "4.6.1800"));
        assertTrue(NumberUtils.isOlderVersion("4.10", "4.6.1800"));
        assertTrue(NumberUtils.isOlderVersion("5", "4.6.1800"));
        assertFalse(NumberUtils.isOlderVersion("4.6.1800", "4.6.1800"));
        assertFalse(NumberUtils.isOlderVersion("4.6.900", "4.6.1800"));
        assertFalse(NumberUtils.isOlderVersion("4.5.2000", "4.6.1800"));
        assertFalse(NumberUtils.isOlderVersion("", "4.6.1800"));
        assertFalse(NumberUtils.isOlderVersion(null, "4.6.1800"));
    }
}

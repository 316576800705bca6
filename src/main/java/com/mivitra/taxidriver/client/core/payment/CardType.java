package com.mivitra.taxidriver.client.core.payment;

import java.util.regex.Pattern;

/**
 * Card brands told apart by the leading digits of the number, with the lengths the number may
 * have and the length of the security code.
 */
public enum CardType {
    VISA("^4", 4, new int[]{13, 16, 19}, 3),
    MASTERCARD("^(5[1-5]|2[2-7])", 4, new int[]{16}, 3),
    AMEX("^3[47]", 6, new int[]{15}, 4),
    DINERS_CLUB("^3(0[0-5]|[689])", 4, new int[]{14, 16}, 3),
    DISCOVER("^6(011|4[4-9]|5)", 4, new int[]{16, 19}, 3),
    JCB("^35", 4, new int[]{16, 19}, 3),
    UNION_PAY("", 4, new int[]{16, 17, 18, 19}, 3),
    UNKNOWN("", 4, new int[]{12, 13, 14, 15, 16, 17, 18, 19}, 3);

    private final Pattern mPrefix;
    /** Length of the second group: 6 gives "3782 822463 10005", 4 gives "4242 4242 4242 4242". */
    private final int mSecondGroup;
    private final int[] mLengths;
    private final int mCvvLength;

    CardType(String prefix, int secondGroup, int[] lengths, int cvvLength) {
        mPrefix = Pattern.compile(prefix);
        mSecondGroup = secondGroup;
        mLengths = lengths;
        mCvvLength = cvvLength;
    }

    /**
     * The brand of a number (digits only); UNKNOWN when no prefix matches. UNION_PAY is never
     * told from the digits: only the fleet's Union Pay check sets it (CardEditText.updateCardType),
     * and that check also shows the Union Pay fields.
     */
    public static CardType forNumber(String digits) {
        for (CardType type : values()) {
            if (type != UNKNOWN && type != UNION_PAY && type.mPrefix.matcher(digits).find()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getMaxLength() {
        return mLengths[mLengths.length - 1];
    }

    public boolean isLengthValid(int length) {
        for (int l : mLengths) {
            if (l == length) {
                return true;
            }
        }
        return false;
    }

    public int getCvvLength() {
        return mCvvLength;
    }

    /**
     * Whether a space goes before the digit at this index: groups of 4 ("4242 4242 4242 4242"),
     * or 4-6-rest for a longer second group (Amex "3782 822463 10005").
     */
    boolean isGroupStart(int index) {
        if (mSecondGroup != 4) {
            return index == 4 || index == 4 + mSecondGroup;
        }
        return index > 0 && index % 4 == 0;
    }
}

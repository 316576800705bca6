/*
 * Builds each card entry field on the Robolectric application and drives it with setText, as
 * typing would. The fields share two recorder lists. mCompleted gets the index a field reports
 * once its entry is complete: card number 0, expiry 1, security code 2. mTypes gets each brand the
 * card field reports.
 */
package com.mivitra.taxidriver.client.core.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivitra.taxidriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The card fields' rules that the card payment rests on: grouping, brand, Luhn, expiry and
 * security code length, and the completion callbacks that move the focus and start the Union Pay
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFieldsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<Integer> mCompleted = new ArrayList<>();
    private final List<CardType> mTypes = new ArrayList<>();

    private CardEditText cardField() {
        CardEditText field = new CardEditText(mContext, null);
        // Completion indices go to mCompleted, and each brand the field settles on goes to mTypes.
        field.setFullTextListener(mCompleted::add, mTypes::add, "Stripe");
        return field;
    }

    @Test
    public void numberIsGroupedTypedAndCheckedByLuhn() {
        CardEditText field = cardField();
        // Fails the Luhn check, as asserted, so the field stays invalid and reports no completion
        // even though all sixteen digits are grouped 4-4-4-4.
        field.setText("4242424242424241");
        assertEquals("4242 4242 4242 4241", field.getText().toString());
        assertEquals(CardType.VISA, field.getCardType());
        assertFalse(field.isValid());
        assertTrue(mCompleted.isEmpty());

        // Fifteen digits starting 37 are typed AMEX and grouped 4-6-5; getCardNumber strips the
        // spaces, and the valid number fires completion with index 0.
        field.setText("378282246310005");
        assertEquals("3782 822463 10005", field.getText().toString());
        assertEquals("378282246310005", field.getCardNumber());
        assertEquals(CardType.AMEX, field.getCardType());
        assertTrue(field.isValid());
        assertEquals(0, (int) mCompleted.get(0));
        assertEquals(CardType.AMEX, mTypes.get(mTypes.size() - 1));
    }

    @Test
    public void unionPayComesOnlyFromTheCheck() {
        CardEditText field = cardField();
        // A 62 prefix stays UNKNOWN locally; only updateCardType, fed by the separate check, sets
        // UNION_PAY and reports it to mTypes.
        field.setText("6212345678901232");
        assertEquals(CardType.UNKNOWN, field.getCardType());
        field.updateCardType(CardType.UNION_PAY);
        assertEquals(CardType.UNION_PAY, field.getCardType());
        assertEquals(CardType.UNION_PAY, mTypes.get(mTypes.size() - 1));
    }

    @Test
    public void expiryIsFormattedAndRefusedOncePast() {
        MonthYearEditText field = new MonthYearEditText(mContext, null);
        field.setFullTextListener(mCompleted::add);
        assertEquals("", field.getExpDateYear());
        // Four digits MMYY gain a slash, and the year 30 becomes 2030 in both getExpDateYear and
        // getExpDate.
        field.setText("0730");
        assertEquals("07/30", field.getText().toString());
        assertEquals("07/2030", field.getExpDateYear());
        assertEquals(7, field.getExpDate()[0]);
        assertEquals(2030, field.getExpDate()[1]);
        assertTrue(field.isValid());
        assertEquals(1, (int) mCompleted.get(0));

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Builds last month as MMYY from the calendar, so the value is in the past whenever the
        // test runs; month 13 below is refused as well.
        field.setText(String.format("%02d%02d", lastMonth.get(Calendar.MONTH) + 1, lastMonth.get(Calendar.YEAR) % 100));
        assertFalse(field.isValid());
        field.setText("1330");
        assertFalse(field.isValid());
    }

    @Test
    public void securityCodeLengthFollowsTheBrand() {
        CvvEditText field = new CvvEditText(mContext, null);
        field.setFullTextListener(mCompleted::add);
        // AMEX needs four digits: three leave the field invalid, and four complete it with index
        // 2.
        field.setCardType(CardType.AMEX);
        field.setText("123");
        assertFalse(field.isValid());
        field.setText("1234");
        assertTrue(field.isValid());
        assertEquals(2, (int) mCompleted.get(0));
        field.setCardType(CardType.VISA);
        // Under VISA the length cap is three, so the fourth digit is dropped.
        field.setText("1234");
        assertEquals("123", field.getText().toString());
    }

    @Test
    public void everyCodeHasAText() {
        assertEquals(R.string.error_406, ErrorCode.getErrorCode(406));
        // A code with no text of its own, 999 here, falls back to error_payment_general.
        assertEquals(R.string.error_payment_general, ErrorCode.getErrorCode(999));
    }
}

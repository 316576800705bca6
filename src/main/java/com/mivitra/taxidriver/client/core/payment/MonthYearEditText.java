package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * Expiry field typed as "MMYY" and shown as "MM/YY". A complete expiry is reported to the
 * CardListener with position 1.
 */
public class MonthYearEditText extends EditText implements TextWatcher {

    private CardListener mCardListener;
    private boolean mFormatting;

    public MonthYearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The date class keeps the "/" that the number class would filter out.
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        addTextChangedListener(this);
    }

    public void setFullTextListener(CardListener cardListener) {
        mCardListener = cardListener;
    }

    /**
     * Month at index 0 (1-12) and the four-digit year at index 1; null until four digits are in.
     */
    public int[] getExpDate() {
        String digits = getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() != 4) {
            return null;
        }
        return new int[]{Integer.parseInt(digits.substring(0, 2)),
                2000 + Integer.parseInt(digits.substring(2))};
    }

    /**
     * The expiry as sent to the server, "MM/YYYY" (e.g. "07/2029"), or "" while incomplete.
     */
    public String getExpDateYear() {
        int[] date = getExpDate();
        return date == null ? "" : String.format(Locale.US, "%02d/%d", date[0], date[1]);
    }

    /**
     * A month from 1 to 12 and a card that has not expired by the end of that month.
     */
    public boolean isValid() {
        int[] date = getExpDate();
        if (date == null || date[0] < 1 || date[0] > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return date[1] > year || (date[1] == year && date[0] >= month);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!formatted.equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
        if (digits.length() == 4 && mCardListener != null) {
            mCardListener.onFullTextChange(1);
        }
    }
}

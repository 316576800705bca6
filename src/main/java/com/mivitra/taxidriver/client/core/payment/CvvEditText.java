/*
 * Security code field that caps typing at the card brand's code length and tells its CardListener
 * whenever the text is a full-length run of digits. setCardType changes the length filter and the
 * length isValid expects together, and afterTextChanged rechecks on every edit, so the listener
 * may fire more than once.
 */
package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Security code field whose length follows the card brand (4 for Amex, else 3). A complete code
 * is reported to the CardListener with position 2.
 */
public class CvvEditText extends EditText implements TextWatcher {

    private CardType mCardType = CardType.UNKNOWN;
    private CardListener mCardListener;

    public CvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Gives the field the UNKNOWN brand's 3-digit limit from the start.
        setCardType(CardType.UNKNOWN);
        addTextChangedListener(this);
    }

    public void setFullTextListener(CardListener cardListener) {
        mCardListener = cardListener;
    }

    public void setCardType(CardType cardType) {
        mCardType = cardType;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(cardType.getCvvLength())});
    }

    public boolean isValid() {
        String cvv = getText().toString();
        // Both checks must hold: with Amex's length of 4, "123" fails on length and "12a4" fails
        // on the digits pattern.
        return cvv.length() == mCardType.getCvvLength() && cvv.matches("[0-9]+");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isValid() && mCardListener != null) {
            mCardListener.onFullTextChange(2);
        }
    }
}

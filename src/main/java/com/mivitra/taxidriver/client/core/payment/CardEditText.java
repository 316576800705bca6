package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field. It keeps the digits in groups ("4242 4242 4242 4242"), tells the brand from
 * the leading digits, and reports a complete number to the CardListener with position 0.
 */
public class CardEditText extends EditText implements TextWatcher {

    public interface OnCardTypeChangedListener {
        void onCardTypeChanged(CardType cardType);
    }

    private CardType mCardType = CardType.UNKNOWN;
    private CardListener mCardListener;
    private OnCardTypeChangedListener mTypeListener;
    private boolean mFormatting;

    public CardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(this);
    }

    /**
     * The gateway is accepted for the callers' sake; every gateway takes the same number format.
     */
    public void setFullTextListener(CardListener cardListener,
            OnCardTypeChangedListener typeListener, String gateway) {
        mCardListener = cardListener;
        mTypeListener = typeListener;
    }

    /**
     * The number as digits only, e.g. "4242424242424242".
     */
    public String getCardNumber() {
        return getText().toString().replaceAll("[^0-9]", "");
    }

    public CardType getCardType() {
        return mCardType;
    }

    /**
     * Sets the brand from outside (the Union Pay check) and tells the type listener.
     */
    public void updateCardType(CardType cardType) {
        mCardType = cardType;
        if (mTypeListener != null) {
            mTypeListener.onCardTypeChanged(cardType);
        }
    }

    /**
     * A length the brand allows and, except for Union Pay, a correct Luhn check digit.
     */
    public boolean isValid() {
        String number = getCardNumber();
        if (!mCardType.isLengthValid(number.length())) {
            return false;
        }
        return mCardType == CardType.UNION_PAY || isLuhnValid(number);
    }

    static boolean isLuhnValid(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return number.length() > 0 && sum % 10 == 0;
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
        // An edit sets the brand from the digits again, replacing one set by the Union Pay check.
        CardType type = CardType.forNumber(digits);
        if (digits.length() > type.getMaxLength()) {
            digits = digits.substring(0, type.getMaxLength());
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (type.isGroupStart(i)) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
        if (type != mCardType) {
            updateCardType(type);
        }
        // A valid number counts as complete, e.g. a 16-digit Visa though Visa allows 19.
        if (isValid() && mCardListener != null) {
            mCardListener.onFullTextChange(0);
        }
    }
}

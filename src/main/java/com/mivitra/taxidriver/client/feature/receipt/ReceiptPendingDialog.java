/*
 * Builds and shows a confirmation dialog in which a driver reviews and edits the fare parts of a
 * pending receipt before they are applied. The constructor reads the receipt from the owning
 * PendingReceiptFragment and the booking from SqlPersistentStore. It then hides or shows each fee
 * row by the receipt's flags and fills the fields with currency-formatted values. While the dialog
 * is open, edits to the fare, other fee and toll fields are reformatted in place, and each edit,
 * like a change to the heavy traffic checkbox, recomputes the displayed subtotal. Pressing yes
 * strips the fields to digits, scales them by the currency's minor units and passes the amounts
 * back to the fragment.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.AddiServicesModel;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Extends AlertDialog.Builder, so one object configures the view and buttons and later holds the
 * single dialog it builds. The view fields are filled by ButterKnife.bind in the constructor and
 * cannot be used before that call.
 */
public class ReceiptPendingDialog extends AlertDialog.Builder {
    @BindView(R.id.llAirportSurcharge)
    LinearLayout llAirportSurcharge;
    @BindView(R.id.llRushHour)
    LinearLayout llRushHour;
    @BindView(R.id.llHeavyTraffic)
    LinearLayout llHeavyTraffic;
    @BindView(R.id.llOthersFee)
    LinearLayout llOthersFee;
    @BindView(R.id.llMeetDriver)
    LinearLayout llMeetDriver;
    @BindView(R.id.edtFare)
    EditText edtFare;
    @BindView(R.id.tvRushHour)
    TextView tvRushHour;
    @BindView(R.id.tvSubTotal)
    TextView tvSubTotal;
    @BindView(R.id.chbHeavyTraffic)
    CheckBox chbHeavyTraffic;
    @BindView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;
    @BindView(R.id.edtOtherFee)
    EditText edtOtherFee;
    @BindView(R.id.edtOtherFeeDetail)
    EditText edtOtherFeeDetail;
    @BindView(R.id.tvMeetDriver)
    TextView tvMeetDriver;
    @BindView(R.id.tvAirport)
    TextView tvAirport;
    /**
     * Divider views that pair with the rows: view1 airport, view2 meet driver, view3 rush hour,
     * view4 heavy traffic, view5 other fee, view6 fee note, view7 toll fee and view8 additional
     * services. The constructor shows or hides each divider together with its row.
     */
    @BindView(R.id.view1)
    View view1;
    @BindView(R.id.view2)
    View view2;
    @BindView(R.id.view3)
    View view3;
    @BindView(R.id.view4)
    View view4;
    @BindView(R.id.view5)
    View view5;
    @BindView(R.id.view6)
    View view6;
    @BindView(R.id.view7)
    View view7;

    @BindView(R.id.llAddlServices)
    LinearLayout llAddlServices;
    @BindView(R.id.view8)
    View view8;
    @BindView(R.id.llTollFee)
    LinearLayout llTollFee;
    @BindView(R.id.edtTollFee)
    EditText edtTollFee;
    @BindView(R.id.tvAddlServicesFee)
    TextView tvAddlServicesFee;

    /**
     * Owning screen: it supplies the receipt and the current fee values, and it receives the
     * confirmed amounts, the fee note and the service-detail request.
     */
    private PendingReceiptFragment fragment;

    /**
     * Currency code of the receipt, used when the constructor and onServicesOK format each
     * displayed amount.
     */
    String symbolISO;
    Receipt receipt;
    /**
     * Booking loaded by the receipt's book id; read for whether services are active and for the
     * service list passed on click.
     */
    Book book;
    /**
     * Created on the first show() and reused on later calls, so the entered values survive hiding
     * and reshowing. It is null until show() runs.
     */
    private AlertDialog dialog;

    /**
     * Last formatted text accepted for each field; restored when NumberUtils.formatText throws
     * IllegalArgumentException on new input.
     */
    private String mFareGoodInput;
    private String mOtherGoodInput;
    private String mTollGoodInput;
    /**
     * Re-entry guard shared by all three text handlers. Each handler calls setText on its own
     * field, which fires the handler again. Trace: typing finds the flag false, sets it true and
     * proceeds; the nested call from setText finds it true, resets it to false and returns; then
     * the outer call continues.
     */
    private boolean mIgnoreIteration;


    public ReceiptPendingDialog(PendingReceiptFragment fragment) {
        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View body = inflater.inflate(R.layout.receipt_pending_dialog, null, false);
        // Binding comes first because every later step uses the views. From here on the text
        // handlers are attached, so the setText calls below already run them.
        ButterKnife.bind(this, body);
        setView(body);
        this.fragment = fragment;
        // Must be set before any setText on the fee fields, because those calls fire handlers that
        // reach resetSubTotal, which reads receipt.
        receipt = fragment.getReceipt();
        book = SqlPersistentStore.getInstance(this.fragment.getActivity()).getBooking(receipt.getBookId());
        symbolISO = receipt.getCurrencyISO();

        // The services row and its divider are only ever made visible here. When the booking has
        // no active services, the fee text is not set here, and both parsers fall back to zero for
        // empty digits.
        if(book.isServiceActive()) {
            llAddlServices.setVisibility(View.VISIBLE);
            view8.setVisibility(View.VISIBLE);
            tvAddlServicesFee.setText(NumberUtils.roundNumber(symbolISO, fragment.getServiceFee()));
        }

        // The airport, heavy traffic, rush hour, other fee and meet driver rows are hidden
        // together with their dividers when inactive. The toll and note rows are instead made
        // visible when active.
        if (receipt.isAirportActive()) {
            tvAirport.setText(NumberUtils.roundNumber(symbolISO, receipt.getAirportSurcharge()));
        } else {
            llAirportSurcharge.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
        }

        if(receipt.isHeavyTrafficActive()) {
            // The initial check state comes from the fragment. If this changes the state,
            // onHeavyTrafficChecked fires and recomputes the subtotal.
            chbHeavyTraffic.setChecked(fragment.isHeavyTraffic());
        } else {
            llHeavyTraffic.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
        }

        if(receipt.isRushHourActive()) {
            tvRushHour.setText(NumberUtils.roundNumber(symbolISO, receipt.getRushHour()));
        } else {
            llRushHour.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
        }

        if(receipt.isOtherFeeActive()) {
            edtOtherFee.setText(NumberUtils.roundNumber(symbolISO, fragment.getOther()));
        } else {
            llOthersFee.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
        }

        if(receipt.isMeetDriverActive()) {
            tvMeetDriver.setText(NumberUtils.roundNumber(symbolISO, receipt.getMeetDriverFee()));
        } else {
            llMeetDriver.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }

        // Setting the fare fires onFareTextChanged, which reformats the text and recomputes the
        // subtotal.
        edtFare.setText(NumberUtils.roundNumber(symbolISO, receipt.getFare()));
        // A read-only fare loses both focus modes so it cannot be edited; an editable fare takes
        // focus instead.
        if(!receipt.isEditBasicFare()) {
            edtFare.setFocusable(false);
            edtFare.setFocusableInTouchMode(false);
        } else {
            edtFare.requestFocus();
        }
        if(!receipt.isEditOtherFees()) {
            edtOtherFee.setFocusable(false);
            edtOtherFee.setFocusableInTouchMode(false);
        }

        // The note field is shown only when notes are allowed, and it is prefilled only with a
        // non-empty stored note.
        if(receipt.isAddNote()) {
            edtOtherFeeDetail.setVisibility(View.VISIBLE);
            view6.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(fragment.getOtherFeeDetail())) {
                edtOtherFeeDetail.setText(fragment.getOtherFeeDetail());
            }
        }

        if (receipt.isTollFeeActive()) {
            llTollFee.setVisibility(View.VISIBLE);
            view7.setVisibility(View.VISIBLE);
            edtTollFee.setText(NumberUtils.roundNumber(symbolISO, fragment.getTollFee()));
        }

        // On yes, the display text of each field is reduced to digits and scaled back to an
        // amount, which drops currency symbols and separators. The other fee and toll values keep
        // "0" when their rows are inactive.
        setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            String fare = "0", otherFee = "0", tollFee = "0", servicesFee;
            // Scale for minor currency units, taken from the support locale's currency. With 2
            // default fraction digits it is 100, so the text "12.50" becomes the digits "1250" and
            // the value 12.5; with 0 digits it is 1.
            double denomination = (int)Math.pow(
                    10,
                    NumberFormat
                            .getCurrencyInstance(Constants.getSupportLocale())
                            .getCurrency()
                            .getDefaultFractionDigits()
            );

            fare = NumberUtils.replaceSaudi(edtFare.getText().toString()).replaceAll("[^0-9]", "");
            // other
            if(receipt.isOtherFeeActive()) {
                otherFee = NumberUtils.replaceSaudi(edtOtherFee.getText().toString()).replaceAll("[^0-9]", "");
            }
            if(receipt.isTollFeeActive()) {
                tollFee = NumberUtils.replaceSaudi(edtTollFee.getText().toString()).replaceAll("[^0-9]", "");
            }
            //services
            servicesFee = NumberUtils.replaceSaudi(tvAddlServicesFee.getText().toString()).replaceAll("[^0-9]", "");
            if(TextUtils.isEmpty(servicesFee)) {
                servicesFee = "0";
            }
            double fareValue = Double.parseDouble(fare)/denomination;
            double otherValue = Double.parseDouble(otherFee)/denomination;
            double tollFeeValue = Double.parseDouble(tollFee)/denomination;
            double servicesValue = Double.parseDouble(servicesFee)/denomination;
            // Heavy traffic is passed as the checkbox state, not as an amount. Rush hour, airport
            // and meet driver fees are not passed here.
            this.fragment.setSubFare(chbHeavyTraffic.isChecked(), fareValue, otherValue, tollFeeValue, servicesValue);
            // The note text is stored even when its field is hidden.
            fragment.setOtherFeeDetail(edtOtherFeeDetail.getText().toString());
        });
        // Cancel adds no action beyond the dialog's default dismissal.
        setNegativeButton(R.string.cancel, (dialog1, which) -> {});
    }


    /**
     * Adds the fee of each service model; an empty list gives 0.
     */
    private double getServicesFee(ArrayList<AddiServicesModel> models) {
        double sum = 0;
        for(AddiServicesModel model : models) {
            sum += model.getFee();
        }
        return sum;
    }

    /**
     * The first call lets the builder create and show the dialog; later calls reshow the same
     * instance, so the typed values persist.
     */
    public AlertDialog show() {
        if(dialog == null) {
            dialog = super.show();
        } else {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Cancels only a dialog that exists and is showing, so it does nothing before show() or after
     * dismissal.
     */
    void cancel() {
        if(dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Shows the new services total and recomputes the subtotal with it.
     */
    public void onServicesOK(double sumFee) {
        tvAddlServicesFee.setText(NumberUtils.roundNumber(symbolISO, sumFee));
        resetSubTotal();
    }

    /**
     * Recomputes the subtotal from the current field texts plus fixed receipt fees. Fare, other,
     * toll, rush and services are parsed as digits divided by the minor-unit scale. Airport, heavy
     * traffic and meet driver amounts come from the receipt as stored. Any exception is printed
     * and leaves the previous subtotal text in place.
     */
    private void resetSubTotal() {
        try {
            String fare = "0";
            String other = "0";
            String tollFee = "0";
            String rush = "0";
            String services = "0";
            double deno = ((int)Math.pow(
                    10,
                    NumberFormat
                            .getCurrencyInstance(Constants.getSupportLocale())
                            .getCurrency()
                            .getDefaultFractionDigits()
            ));
            fare = NumberUtils.replaceSaudi(edtFare.getText().toString()).replaceAll("[^0-9]", "");
            // These empty checks make a field cleared by the user count as zero instead of failing
            // the parse.
            if(TextUtils.isEmpty(fare)) {
                fare = "0";
            }
            if(receipt.isOtherFeeActive()) {
                other = NumberUtils.replaceSaudi(edtOtherFee.getText().toString()).replaceAll("[^0-9]", "");
            }
            if(TextUtils.isEmpty(other)) {
                other = "0";
            }
            if(receipt.isTollFeeActive()) {
                tollFee = NumberUtils.replaceSaudi(edtTollFee.getText().toString()).replaceAll("[^0-9]", "");
            }
            if(TextUtils.isEmpty(tollFee)) {
                tollFee = "0";
            }
            if(receipt.isRushHourActive()) {
                rush = NumberUtils.replaceSaudi(tvRushHour.getText().toString()).replaceAll("[^0-9]", "");
            }
            //services
            services = NumberUtils.replaceSaudi(tvAddlServicesFee.getText().toString()).replaceAll("[^0-9]", "");
            if(TextUtils.isEmpty(services)) {
                services = "0";
            }

            double fareValue = Double.parseDouble(fare)/deno;
            double otherValue = Double.parseDouble(other)/deno;
            double tollFeeValue = Double.parseDouble(tollFee)/deno;
            double rushValue = Double.parseDouble(rush)/deno;
            double servicesValue = Double.parseDouble(services)/deno;
            double airport = 0;
            if(receipt.isAirportActive()) {
                airport = receipt.getAirportSurcharge();
            }
            double heavy = 0;
            // Heavy traffic counts only while the box is checked.
            if(chbHeavyTraffic.isChecked()) {
                heavy = receipt.getHeavyTraffic();
            }
            double meetDriver = 0;
            if(receipt.isMeetDriverActive()) {
                meetDriver = receipt.getMeetDriverFee();
            }

            double subTotal = fareValue + rushValue + otherValue + airport + heavy + meetDriver + tollFeeValue + servicesValue;
            // Minimum fare floor: with a minimum of 10 and a sum of 7.5, the subtotal shows 10
            // along with the minimum notice. A sum exactly equal to the minimum also shows the
            // notice.
            if(subTotal <= receipt.getMinimum()) {
                subTotal = receipt.getMinimum();
                tvSubTotalMinimum.setVisibility(View.VISIBLE);
            } else {
                tvSubTotalMinimum.setVisibility(View.GONE);
            }
            tvSubTotal.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), subTotal));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Any change to the check state recomputes the subtotal.
     */
    @OnCheckedChanged(R.id.chbHeavyTraffic)
    void onHeavyTrafficChecked() {
        resetSubTotal();
    }

    /**
     * Hands the booking's services to the fragment for a detail dialog, then cancels this dialog.
     */
    @OnClick(R.id.llAddlServices)
    void onAdditionalClick() {
        fragment.showDialogServiceDetail(book.getServices());
        dialog.cancel();
    }

    /**
     * Reformats the fare as the user types: it keeps only the digits, formats them for the receipt
     * currency, writes them back, places the cursor and recomputes the subtotal.
     */
    @OnTextChanged(R.id.edtFare)
    void onFareTextChanged(CharSequence text) {
        if (!mIgnoreIteration) {
            mIgnoreIteration = true;
        }
        else { mIgnoreIteration = false; return; }

        String editableText = NumberUtils.replaceSaudi(text.toString());
        String iso = receipt.getCurrencyISO();
        String fareGoodInput;
        int cursorPositionFareGoodInput;

        try {
            fareGoodInput = editableText.replaceAll("[^0-9]", "");
            // If formatting fails, the field keeps the last accepted text, so invalid input
            // reverts the field.
            fareGoodInput = NumberUtils.formatText(fareGoodInput, iso);
        } catch (IllegalArgumentException ex) {
            fareGoodInput = mFareGoodInput;
        }

        // This setText re-enters the handler; mIgnoreIteration makes that nested call return at
        // once.
        edtFare.setText(fareGoodInput);
        mFareGoodInput = fareGoodInput;

        // Record position of cursor for edtFare
        // I. Process trailing zeroes
        cursorPositionFareGoodInput = edtFare.getText().length();

        // The cursor defaults to the end. When the formatted text starts with a digit, the cursor
        // goes instead to the position NumberUtils.indexOfDigit returns for that text.
        if (fareGoodInput.length() > 0 && Character.isDigit(fareGoodInput.charAt(0))) {
            // II. Process special cases (inc. sign, currency and start of digit zero)
            cursorPositionFareGoodInput = NumberUtils.indexOfDigit(fareGoodInput);
        }
        edtFare.setSelection(cursorPositionFareGoodInput);

        resetSubTotal();
    }

    /**
     * Same reformat, cursor and subtotal steps as onFareTextChanged, applied to the other fee
     * field with its own last accepted text.
     */
    @OnTextChanged(R.id.edtOtherFee)
    void onOtherTextChanged(CharSequence text) {
        if (!mIgnoreIteration) {
            mIgnoreIteration = true;
        }
        else { mIgnoreIteration = false; return; }

        String editableText = NumberUtils.replaceSaudi(text.toString());
        String iso = receipt.getCurrencyISO();
        String otherGoodInput;
        int cursorPositionOtherGoodInput;

        try {
            otherGoodInput = editableText.replaceAll("[^0-9]", "");
            otherGoodInput = NumberUtils.formatText(otherGoodInput, iso);
        }  catch (IllegalArgumentException ex) {
            otherGoodInput = mOtherGoodInput;
        }
        edtOtherFee.setText(otherGoodInput);
        mOtherGoodInput = otherGoodInput;

        // Record position of cursor for edtOtherFee
        // I. Process trailing zeroes
        cursorPositionOtherGoodInput = edtOtherFee.getText().length();

        if (otherGoodInput.length() > 0 && Character.isDigit(otherGoodInput.charAt(0))) {
            // II. Process special cases (inc. sign, currency and start of digit zero)
            cursorPositionOtherGoodInput = NumberUtils.indexOfDigit(otherGoodInput);
        }

        edtOtherFee.setSelection(cursorPositionOtherGoodInput);
        resetSubTotal();
    }

    /**
     * Same steps for the toll fee field. Because the guard flag is shared, each handler skips only
     * the nested call caused by its own setText.
     */
    @OnTextChanged(R.id.edtTollFee)
    void onTollFeeChange(CharSequence text) {
        if (!mIgnoreIteration) {
            mIgnoreIteration = true;
        }
        else {
            mIgnoreIteration = false;
            return;
        }

        String editableText = NumberUtils.replaceSaudi(text.toString());
        String iso = receipt.getCurrencyISO();
        String tollFeeInput;
        int cursorTollFeeInput;

        try {
            tollFeeInput = editableText.replaceAll("[^0-9]", "");
            tollFeeInput = NumberUtils.formatText(tollFeeInput, iso);
        }  catch (IllegalArgumentException ex) {
            tollFeeInput = mTollGoodInput;
        }
        edtTollFee.setText(tollFeeInput);
        mTollGoodInput = tollFeeInput;

        // Record position of cursor for edtTollFee
        // I. Process trailing zeroes
        cursorTollFeeInput = edtTollFee.getText().length();

        if (tollFeeInput.length() > 0 && Character.isDigit(tollFeeInput.charAt(0))) {
            // II. Process special cases (inc. sign, currency and start of digit zero)
            cursorTollFeeInput = NumberUtils.indexOfDigit(tollFeeInput);
        }

        edtTollFee.setSelection(cursorTollFeeInput);
        resetSubTotal();
    }

}

/*
 * Shows the pending receipt for a finished booking, lets the driver adjust the fare, tip, tax and
 * extra fees, and sends the chosen payment over the socket. onViewCreated loads the receipt from
 * SqlPersistentStore by booking id, or asks the server with "ticketDetail" when it is not stored.
 * initReceipt then sets the fee fields, the layout and the payment buttons. Each text listener
 * reformats its input, writes the amount into the Receipt and calls resetTotalReceipt, which
 * stores the subtotal that getPaymentObject later reads. Payment results arrive on the bus as
 * PaymentCompleteEvent; on success the stored booking and receipt are deleted and
 * ClosedReceiptActivity is opened.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.AddiServicesModel;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.DropOffResponse;
import com.mivitra.taxidriver.client.core.network.response.PaymentResponse;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.currentjob.EventSetTitle;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.library.ui.PopupWindow;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReceiptFragment extends DriverFragment {

    @BindView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;
    @BindView(R.id.editTip)
    EditText editTip;
    @BindView(R.id.editBasicFare)
    EditText editBasicFare;
    @BindView(R.id.tvDestinationDO)
    TextView tvDestinationDO;
    @BindView(R.id.tvPickupDO)
    TextView tvPickupDO;
    @BindView(R.id.tvNoteDO)
    TextView tvNoteDO;
    @BindView(R.id.tvDurationDO)
    TextView tvDurationDO;
    @BindView(R.id.btnFleetCard)
    Button btnFleetCard;
    @BindView(R.id.btnDirectBilling)
    Button btnDirectBilling;
    @BindView(R.id.btnB2B)
    Button mButtonB2BTerminal;
    @BindView(R.id.btnQRcode)
    Button mButtonQRCode;
    @BindView(R.id.btnCash)
    Button mButtonPayCash;
    @BindView(R.id.btnCustomerPay)
    Button mButtonCustomerPay;
    @BindView(R.id.btnInput)
    Button mButtonPayInput;
    @BindView(R.id.tvSubTotal)
    TextView tvSubTotal;
    @BindView(R.id.tvTotalReceipt)
    TextView tvTotalReceipt;
    @BindView(R.id.tvBookingFee)
    TextView tvBookingFee;
    @BindView(R.id.tvTechFee)
    TextView tvTechFee;
    /**
     * The view with id tvTax is an EditText here; its text listener is onTaxTextChanged, and
     * onBasicFareTextChanged also rewrites it.
     */
    @BindView(R.id.tvTax)
    EditText edtTax;
    @BindView(R.id.tvPromotion)
    TextView tvPromotion;
    @BindView(R.id.viewBF)
    View viewBF;
    @BindView(R.id.viewBelowTF)
    View viewBelowTF;
    @BindView(R.id.viewTax)
    View viewTax;
    @BindView(R.id.viewTip)
    View viewTip;
    @BindView(R.id.rlBookingFee)
    LinearLayout rlBookingFee;
    @BindView(R.id.rlTechFee)
    LinearLayout rlTechFee;
    @BindView(R.id.rlTax)
    LinearLayout rlTax;
    @BindView(R.id.rlTip)
    LinearLayout rlTip;
    @BindView(R.id.llTwoButtonAbove)
    LinearLayout llTwoButtonAbove;
    @BindView(R.id.llTwoButtonBelow)
    LinearLayout llTwoButtonBelow;
    @BindView(R.id.llPaymentDetail)
    LinearLayout llPaymentDetail;
    @BindView(R.id.llBookDetail)
    LinearLayout llBookDetail;
    @BindView(R.id.imEdiTip)
    View imEdiTip;
    @BindView(R.id.imvEditTax)
    View imvEditTax;
    @BindView(R.id.btnPrePaid)
    Button btnPrePaid;
    /**
     * Key under which both the fragment arguments and the saved state hold the booking id, not a
     * serialized receipt.
     */
    public static final String RECEIPT = "receipt";
    /**
     * Almost every handler, the text listeners included, dereferences this receipt, so it must be
     * loaded from the store or from the ticketDetail response before those handlers run.
     */
    private Receipt receipt;
    /**
     * Subtotal dialog created by onSubTotalClick; showDialogServiceDetail, addlDetailOK and
     * addlDetailCancel hide and reshow it, so it must already exist when the services dialog is
     * used.
     */
    ReceiptPendingDialog dialog;
    AdditionalServicesFeeDialog dialogAddlDetail;
    /**
     * Extra amount added into the subtotal by resetTotalReceipt and sent as otherFees; set from
     * the receipt when other fees are active, restored from saved state, or given by setSubFare.
     */
    private double other;
    private double tollFee;
    private double serviceFee;
    /**
     * True when resetTotalReceipt raised the subtotal to the receipt minimum; sent as isMinimum 1
     * or 0.
     */
    private boolean isMinimum;
    /**
     * Kept so onDestroyView can dismiss a popup that is still open.
     */
    private PopupWindow pw;
    /**
     * Sent as otherFeesDetails; stays empty until setOtherFeeDetail is called.
     */
    private String otherFeeDetail = "";
    /**
     * Services the payment reports. initReceipt points this at the booking's list and addlDetailOK
     * swaps in the edited copy. addlDetailCancel sets it to null, so getAddServicesActiveOnly
     * falls back to the stored booking.
     */
    List<AddiServicesModel> localServices;



    public double getOther() {
        return other;
    }

    public void setOther(double other) {
        this.other = other;
    }

    public double getTollFee() {
        return tollFee;
    }

    public void setTollFee(double tollFee) {
        this.tollFee = tollFee;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * Restored from saved state, but initReceipt then sets it again from receipt.isAirportActive,
     * so the receipt's value wins.
     */
    private boolean isAirportSurcharge;

    private boolean isAirportSurcharge() {
        return isAirportSurcharge;
    }

    private void setIsAirportSurcharge(boolean airportSurcharge) {
        isAirportSurcharge = airportSurcharge;
    }

    /**
     * Only setSubFare and saved state set this; while it is false, getPaymentObject sends
     * heavyTraffic as 0.
     */
    private boolean isHeavyTraffic;

    boolean isHeavyTraffic() {
        return isHeavyTraffic;
    }

    private void setIsHeavyTraffic(boolean isHeavyTraffic) {
        this.isHeavyTraffic = isHeavyTraffic;
    }

    /**
     * Loads the receipt for the booking id, from the saved state after recreation or from the
     * arguments on first creation. If the store has no receipt for that id, it asks the server,
     * and onGetTicketDetailResponse continues the setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String bookId;
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString(RECEIPT);
            receipt = SqlPersistentStore.getInstance(getActivity()).getReceipt(bookId);
            isAirportSurcharge = savedInstanceState.getBoolean("isAirportSurcharge");
            isHeavyTraffic = savedInstanceState.getBoolean("isHeavyTraffic");
            other = savedInstanceState.getDouble("other", 0);
        }else {
            bookId = getArguments().getString(RECEIPT);
            receipt = SqlPersistentStore.getInstance(getActivity()).getReceipt(bookId);
        }
        if (receipt != null) {
            initReceipt();
        } else {
            // The request carries only the booking id; onSocketResponse routes the "ticketDetail"
            // answer back to this fragment.
            JSONObject objData = new JSONObject();
            try {
                objData.put("bookId", bookId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestEvent event = new RequestEvent(objData, "ticketDetail", this);
            callSocket(event);
        }
    }

    /**
     * Must run after receipt is set. It sums the active booking services into serviceFee, fills
     * the fee rows, picks the price or booking-detail layout, and decides which payment buttons
     * are visible.
     */
    private void initReceipt() {
        mBus.post(new EventSetTitle());
        double feeActive = 0;
        Activity mActivity = getActivity();
        Book book = SqlPersistentStore.getInstance(mActivity).getBooking(receipt.getBookId());
        // Only active services count: fees of 2.00 (active), 1.50 (inactive) and 3.00 (active)
        // give a serviceFee of 5.00. When the booking has no services list, serviceFee keeps its
        // earlier value.
        if (book.getServices() != null) {
            for (AddiServicesModel ele : book.getServices()) {
                if (ele.isActive()) {
                    feeActive += ele.getFee();
                }
            }
            setServiceFee(feeActive);
        }
        localServices = book.getServices();
        if (receipt != null) {
            setIsAirportSurcharge(receipt.isAirportActive());
        }
        initReceiptInfo();
        // When prices are hidden by configuration or the booking's pricing type is 1, the amounts
        // panel is replaced by pickup, destination, note and duration.
        if(SqlPersistentStore.getInstance(mActivity).isHidePrice()
                || book.getPricingType() == 1){
            llBookDetail.setVisibility(View.VISIBLE);
            llPaymentDetail.setVisibility(View.GONE);
            initHidePrice(book);
        }else {
            llPaymentDetail.setVisibility(View.VISIBLE);
            llBookDetail.setVisibility(View.GONE);
        }
        // Hiding every button first means only the buttons chosen below end up visible, so this
        // method can run again safely.
        goneButton();
        try {
            // Receipt payment type 5 shows only direct billing and 7 shows only prepaid. Any other
            // type lets the pricing type and the configured payment methods decide.
            switch (receipt.getPaymentType()) {
                case 5:
                    btnDirectBilling.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    btnPrePaid.setVisibility(View.VISIBLE);
                    break;
                default:
                    if (receipt.getPricingType() == 1) {
                        mButtonCustomerPay.setVisibility(View.VISIBLE);
                        mButtonPayInput.setVisibility(View.VISIBLE);
                        // Storing the card through customer pay needs a token on the receipt;
                        // without one, only manual card entry stays.
                        if (TextUtils.isEmpty(receipt.getToken()))
                            mButtonCustomerPay.setVisibility(View.GONE);
                    } else {
                        initPaymentMethod();
                    }
                    break;
            }
            // When the device switch status is 1, the GPS distance of the trip is shown as a
            // message.
            if(DeviceDB.getInstance(mActivity).getSwitchStt() == 1){
                Messages.showMessage(mActivity, "Distance by GPS: "+receipt.getDistanceTour());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the booking-detail panel; an empty note still shows the notes label followed by
     * nothing.
     */
    private void initHidePrice(Book book) {
        tvPickupDO.setText(book.getPickup().getAddress());
        tvDestinationDO.setText(book.getDestination().getAddress());
        String noteData = "";
        if (!TextUtils.isEmpty(book.getNote())) {
            noteData = book.getNote();
        }
        tvNoteDO.setText(getString(R.string.notes) + ": " + noteData);
        String time = DateUtils.getMin(SqlPersistentStore.getInstance(getActivity()).getDuration(book.getBookId()));
        tvDurationDO.setText(time);
    }

    /**
     * Opens a popup anchored to the activity's no-show action. Its listener closes the popup and
     * opens NavigationActivity for this booking, passing true; the activity null check covers a
     * fragment that was detached meanwhile.
     */
    public void onNoShowMenuClick() {
        final View view = findViewByIdInActivity(R.id.actionNoShow);
        pw = new PopupWindow(view);
        final Activity activity = getActivity();

        final TrackLogView trackLogView = new TrackLogView(activity);
        trackLogView.setListener(() -> {
            pw.dismiss();
            if (activity != null) {
                Intent intent = NavigationActivity.getIntent(activity, receipt.getBookId(), true);
                startActivity(intent);
            }
        });
        pw.setContentView(trackLogView);
        pw.showLikePopDownMenu();
    }

    /**
     * Also used by showMessagePrePaidFailed before it chooses the replacement buttons.
     */
    private void goneButton() {
        mButtonQRCode.setVisibility(View.GONE);
        mButtonPayCash.setVisibility(View.GONE);
        mButtonCustomerPay.setVisibility(View.GONE);
        mButtonPayInput.setVisibility(View.GONE);
        btnFleetCard.setVisibility(View.GONE);
        btnDirectBilling.setVisibility(View.GONE);
        mButtonB2BTerminal.setVisibility(View.GONE);
        btnPrePaid.setVisibility(View.GONE);
    }

    /**
     * Shows one button per configured payment method, matched by type string; types not listed in
     * the switch show nothing. num starts as the size of the whole list and is used only to choose
     * the row orientation.
     */
    private void initPaymentMethod() {
        List<PaymentMethod> paymentMethodList = SqlPersistentStore.getInstance(getActivity()).getListPaymentMethod();
        int num = 0;
        if (paymentMethodList != null) {
            num = paymentMethodList.size();
            for (PaymentMethod method : paymentMethodList) {
                switch (method.getType()) {
                    case "cash":
                        mButtonPayCash.setVisibility(View.VISIBLE);
                        break;
                    case "credit":
                        mButtonCustomerPay.setVisibility(View.VISIBLE);
                        // Manual card entry appears next to customer pay only when the store's
                        // enter-card setting is on.
                        if(SqlPersistentStore.getInstance(getActivity()).getConfigEnterCard()){
                            mButtonPayInput.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "fleetCard":
                        btnFleetCard.setVisibility(View.VISIBLE);
                        break;
                    case "B2BTerminal":
                        mButtonB2BTerminal.setVisibility(View.VISIBLE);
                        break;
                    case "QRCode":
                        mButtonQRCode.setVisibility(View.VISIBLE);
                        break;

                }
            }
        }
        // With no stored token, customer pay is hidden even when a credit method is configured,
        // and num drops by one.
        if (TextUtils.isEmpty(receipt.getToken())){
            num--;
            mButtonCustomerPay.setVisibility(View.GONE);
        }
        // Example: cash, credit and fleetCard with a token give 3, so both button rows turn
        // horizontal; without a token num is 2 and the rows keep their layout orientation.
        if (num >= 3) {
            llTwoButtonAbove.setOrientation(LinearLayout.HORIZONTAL);
            llTwoButtonBelow.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.receipt_pending_activity;
    }

    /**
     * Only the booking id is saved, and the receipt is re-read from the local store. Toll and
     * service fees are not saved; initReceipt rebuilds them from the receipt and booking. While
     * the receipt is still asked of the server, the id comes from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(RECEIPT, receipt != null ? receipt.getBookId() : getArguments().getString(RECEIPT));
        outState.putBoolean("isAirportSurcharge", isAirportSurcharge);
        outState.putBoolean("isHeavyTraffic", isHeavyTraffic);
        outState.putDouble("other", other);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the active extra fees into the fields and sets visibility and editability for each
     * row. An exception stops the rest of these steps, and it is only printed.
     */
    private void initReceiptInfo() {
        try {
            if (receipt.isOtherFeeActive()) {
                setOther(receipt.getOtherFees());
            }
            if (receipt.isTollFeeActive()) {
                setTollFee(receipt.getTollFee());
            }

            String iso = receipt.getCurrencyISO();
            // The booking fee row also shows for bookings from "Partner" or "mDispatcher",
            // compared without case, even when the booking fee flag is off.
            if (receipt.isBookingFeeActive() || receipt.getBookFrom().equalsIgnoreCase("Partner")
                    || receipt.getBookFrom().equalsIgnoreCase("mDispatcher") ) {
                tvBookingFee.setText(NumberUtils.roundNumber(iso, receipt.getCommissionValue()));
            } else {
                rlBookingFee.setVisibility(View.GONE);
                viewBF.setVisibility(View.GONE);
            }

            if (receipt.isTechFeeActive()) {
                tvTechFee.setText(NumberUtils.roundNumber(iso, receipt.getTechFeeValue()));
            } else {
                rlTechFee.setVisibility(View.GONE);
                viewBelowTF.setVisibility(View.GONE);
            }

            // Setting this text goes through onBasicFareTextChanged, which fills the tip, tax, fee
            // and promotion views and computes the first subtotal and total.
            editBasicFare.setText(NumberUtils.roundNumber(iso, receipt.getFare()));
            // A fare the driver may not edit loses focus and focusability, but it is still
            // displayed.
            if (!receipt.isEditBasicFare()) {
                editBasicFare.clearFocus();
                editBasicFare.setFocusable(false);
                editBasicFare.setFocusableInTouchMode(false);
            } else {
                editBasicFare.requestFocus();
            }


            // A tip the driver may not edit hides its edit icon and loses its field background and
            // focus, so it reads as plain text.
            if (!receipt.isEditTip()) {
                imEdiTip.setVisibility(View.GONE);
                editTip.clearFocus();
                editTip.setFocusable(false);
                editTip.setBackgroundColor(Color.TRANSPARENT);
                editTip.setFocusableInTouchMode(false);
            }

            if (!receipt.isTipActive()) {
                rlTip.setVisibility(View.GONE);
                viewTip.setVisibility(View.GONE);
            }

            if (!receipt.isEditTax()) {
                imvEditTax.setVisibility(View.GONE);
                edtTax.clearFocus();
                edtTax.setFocusable(false);
                edtTax.setBackgroundColor(Color.TRANSPARENT);
                edtTax.setFocusableInTouchMode(false);
            }

            if (!receipt.isTaxActive()) {
                rlTax.setVisibility(View.GONE);
                viewTax.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the values from the subtotal editing before writing the fare text. The order matters:
     * the fare text change triggers resetTotalReceipt, which has to read the new heavy-traffic
     * flag and fees. The three fees pass through NumberUtils.round with 2.
     */
    void setSubFare(boolean isHeavyTraffic, double fare, double othersFee, double toll, double services) {
        String iso = receipt.getCurrencyISO();
        setIsHeavyTraffic(isHeavyTraffic);
        setOther(NumberUtils.round(othersFee, 2));
        setTollFee(NumberUtils.round(toll, 2));
        setServiceFee(NumberUtils.round(services, 2));
        editBasicFare.setText(NumberUtils.roundNumber(iso, fare));
    }

    String getOtherFeeDetail() {
        return otherFeeDetail;
    }

    void setOtherFeeDetail(String otherFeeDetail) {
        this.otherFeeDetail = otherFeeDetail;
    }

    /**
     * Re-entry guards for the three text listeners. Calling setText inside a listener fires that
     * listener again; the guard makes the nested call skip its work and clear the flag.
     */
    private boolean mIgnoreIteration;
    private boolean mIgnoreIterationTip;
    private boolean mIgnoreIterationTax;
    /**
     * Last text that NumberUtils.formatText accepted, shown again when formatting throws
     * IllegalArgumentException.
     */
    private String mLastGoodInput;
    private String mLastGoodInputTip;
    private String mLastGoodInputTax;
    /**
     * Written only by onBasicFareTextChanged and sent to the server as "divider"; the tip and tax
     * listeners use a local value of the same name.
     */
    private double divider;

    /**
     * Turns whatever was typed into a formatted amount. All non-digits are stripped and the digits
     * are read as minor units: "12.50" becomes "1250", and with 2 fraction digits the divider is
     * 100, so the fare is 12.5. The tip, tax, fee and promotion views are then refreshed from the
     * new fare.
     */
    @OnTextChanged(R.id.editBasicFare)
    void onBasicFareTextChanged(CharSequence sequence) {
        if (!mIgnoreIteration) {
            mIgnoreIteration = true;
            String ch = sequence.toString();
            // NumberUtils.replaceSaudi runs before the non-digit filter, so any characters it maps
            // to digits are kept.
            ch = NumberUtils.replaceSaudi(ch);
            String iso = receipt.getCurrencyISO();
            ch = ch.replaceAll("[^0-9]", "");
            String fare;
            try {
                fare = NumberUtils.formatText(ch, iso);
            } catch (IllegalArgumentException ex) {
                fare = mLastGoodInput;
            }
            editBasicFare.setText(fare);
            mLastGoodInput = fare;

            // The cursor goes to the end unless the formatted text begins with a digit, in which
            // case NumberUtils.indexOfDigit picks the position.
            int pos = editBasicFare.getText().length();
            if (fare.length() > 0 && Character.isDigit(fare.charAt(0))) {
                pos = NumberUtils.indexOfDigit(fare);
            }
            editBasicFare.setSelection(pos);

            // The fraction digits come from the currency of Constants.getSupportLocale(), not from
            // the receipt's ISO code; a currency with 0 fraction digits gives a divider of 1.
            divider = (int) Math.pow(10, NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency().getDefaultFractionDigits());
            // An empty field counts as 0, which avoids a NumberFormatException from parseDouble.
            ch = ch.isEmpty() ? "0" : ch;
            receipt.setFare(Double.parseDouble(ch) / divider);
            resetTotalReceipt();

            // Setting both guards first makes the tip and tax listeners skip the programmatic
            // writes below. Without them, those writes would be read back as driver input via
            // setTipEdit and setTaxEdit.
            mIgnoreIterationTip = true;
            mIgnoreIterationTax = true;
            editTip.setText(NumberUtils.roundNumber(iso, receipt.getTipValue()));
            tvTechFee.setText(NumberUtils.roundNumber(iso, receipt.getTechFeeValue()));
            tvBookingFee.setText(NumberUtils.roundNumber(iso, receipt.getCommissionValue()));
            edtTax.setText(NumberUtils.roundNumber(iso, receipt.getTaxValueBaseOnSubTotal()));
            tvPromotion.setText(NumberUtils.roundNumber(iso, receipt.getPromoValueBaseOnSubTotal()));
        } else {
            mIgnoreIteration = false;
        }
    }

    /**
     * Same parsing as the basic fare. The amount goes to receipt.setTipEdit and the totals are
     * recomputed; other views are left alone.
     */
    @OnTextChanged(R.id.editTip)
    void onTipTextChanged(CharSequence sequence) {
        if (!mIgnoreIterationTip) {
            mIgnoreIterationTip = true;
            String ch = sequence.toString();
            ch = NumberUtils.replaceSaudi(ch);
            String iso = receipt.getCurrencyISO();
            ch = ch.replaceAll("[^0-9]", "");
            String fare;
            try {
                fare = NumberUtils.formatText(ch, iso);
            } catch (IllegalArgumentException ex) {
                fare = mLastGoodInputTip;
            }
            editTip.setText(fare);
            mLastGoodInputTip = fare;

            int pos = editTip.getText().length();
            if (fare.length() > 0 && Character.isDigit(fare.charAt(0))) {
                pos = NumberUtils.indexOfDigit(fare);
            }
            editTip.setSelection(pos);

            double divider = (int) Math.pow(10, NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency().getDefaultFractionDigits());
            ch = ch.isEmpty() ? "0" : ch;
            receipt.setTipEdit(Double.parseDouble(ch) / divider);
            resetTotalReceipt();
        } else {
            mIgnoreIterationTip = false;
        }
    }


    /**
     * Same parsing as the basic fare. The amount goes to receipt.setTaxEdit and the totals are
     * recomputed.
     */
    @OnTextChanged(R.id.tvTax)
    void onTaxTextChanged(CharSequence sequence) {
        if (!mIgnoreIterationTax) {
            mIgnoreIterationTax = true;
            String ch = sequence.toString();
            ch = NumberUtils.replaceSaudi(ch);
            String iso = receipt.getCurrencyISO();
            ch = ch.replaceAll("[^0-9]", "");
            String fare;
            try {
                fare = NumberUtils.formatText(ch, iso);
            } catch (IllegalArgumentException ex) {
                fare = mLastGoodInputTax;
            }
            edtTax.setText(fare);
            mLastGoodInputTax = fare;

            int pos = edtTax.getText().length();
            if (fare.length() > 0 && Character.isDigit(fare.charAt(0))) {
                pos = NumberUtils.indexOfDigit(fare);
            }
            edtTax.setSelection(pos);

            double divider = (int) Math.pow(10, NumberFormat.getCurrencyInstance(Constants.getSupportLocale()).getCurrency().getDefaultFractionDigits());
            ch = ch.isEmpty() ? "0" : ch;
            receipt.setTaxEdit(Double.parseDouble(ch) / divider);
            resetTotalReceipt();
        } else {
            mIgnoreIterationTax = false;
        }
    }

    /**
     * Computes the subtotal from the receipt and the extra fees, lifts it to the receipt minimum
     * when needed, and stores it back with setSubTotal. getPaymentObject later reads that stored
     * value.
     */
    private void resetTotalReceipt() {
        double subFare = receipt.getSubTotal(isAirportSurcharge(), isHeavyTraffic(), other, tollFee, serviceFee);
        // The comparison includes equality. Example: a computed 4.20 with a minimum of 5.00 shows
        // 5.00 with the minimum label and sets isMinimum; a computed 5.00 also shows the label.
        if (subFare <= receipt.getMinimum()) {
            subFare = receipt.getMinimum();
            subFare = NumberUtils.round(subFare, 2);
            tvSubTotalMinimum.setVisibility(View.VISIBLE);
            isMinimum = true;
        } else {
            subFare = NumberUtils.round(subFare, 2);
            tvSubTotalMinimum.setVisibility(View.GONE);
            isMinimum = false;
        }
        tvSubTotal.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), subFare));
        receipt.setSubTotal(subFare);
        // The total is derived from the subtotal after the minimum rule is applied.
        double totalReceipt = receipt.getTotal(subFare);
        tvTotalReceipt.setText(NumberUtils.roundNumber(receipt.getCurrencyISO(), totalReceipt));
    }

    /**
     * The button stays unclickable until enableQRcode or setButtonClickable turns it back on.
     */
    @OnClick(R.id.btnQRcode)
    void onQRCodeClick() {
        mButtonQRCode.setClickable(false);
        QRCodeDialog dialog = new QRCodeDialog(this);
        dialog.show();
    }

    protected void enableQRcode() {
        mButtonQRCode.setClickable(true);
    }

    /**
     * Each payment button follows the same pattern: confirm, show progress, block a second tap,
     * then call payment with a fixed type. This one sends type 1.
     */
    @OnClick(R.id.btnCustomerPay)
    void onCustomerPay() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_store_card,
                () -> {
                    Messages.showProgress(getActivity());
                    mButtonCustomerPay.setClickable(false);
                    payment(1);
                }
        );

    }

    @OnClick(R.id.btnDirectBilling)
    void onDirectBillingPay() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_direct,
                () -> {
                    Messages.showProgress(getActivity());
                    btnDirectBilling.setClickable(false);
                    payment(6);
                }
        );

    }

    @OnClick(R.id.btnFleetCard)
    void onFleetCardPay() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_fleet_card,
                () -> {
                    Messages.showProgress(getActivity());
                    btnFleetCard.setClickable(false);
                    payment(3);
                }
        );

    }

    @OnClick(R.id.btnCash)
    void onCashClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_cash,
                () -> {
                    Messages.showProgress(getActivity());
                    mButtonPayCash.setClickable(false);
                    payment(0);
                }
        );
    }

    /**
     * Manual card entry has no confirmation. It passes a payment object built with type 2 as a
     * string to InputCCActivity, along with whether the pricing type differs from 1.
     */
    @OnClick(R.id.btnInput)
    void onInputClick() {
        try {
            startActivity(InputCCActivity.getIntent(getActivity(), receipt.getBookId(),
                    receipt.getPricingType() != 1, receipt.getPricingType(), getPaymentObject(2).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the terminal progress text instead of the default progress.
     */
    @OnClick(R.id.btnB2B)
    void onB2BClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_b2b_terminal,
                () -> {
                    Messages.showProgress(getActivity(), R.string.process_terminal);
                    mButtonB2BTerminal.setClickable(false);
                    payment(7);
                }
        );

    }

    @OnClick(R.id.btnPrePaid)
    void onPrePaidClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_pre_paid,
                () -> {
                    Messages.showProgress(getActivity());
                    btnPrePaid.setClickable(false);
                    payment(8);
                }
        );

    }

    /**
     * requestFocus runs at once; the keyboard request is posted to the view's queue so it runs
     * after the current event.
     */
    private void showKeyboard(View view) {
        view.requestFocus();
        // show the soft keyboard for the view that was just focused
        view.post(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        });
    }

    /**
     * Puts the cursor after the last character so typed digits append to the amount.
     */
    @OnClick(R.id.imEdiTip)
    void onEditTipClick() {
        editTip.requestFocus();
        editTip.setSelection(editTip.length());
        showKeyboard(editTip);
    }

    @OnClick(R.id.imvEditTax)
    void onEditTaxClick() {
        edtTax.requestFocus();
        edtTax.setSelection(edtTax.length());
        showKeyboard(edtTax);
    }

    /**
     * Keeps the dialog in the field so the service-detail callbacks can hide and reshow it.
     */
    @OnClick(R.id.imEdiSubTotal)
    void onSubTotalClick() {
        dialog = new ReceiptPendingDialog(this);
        dialog.show();
    }

    /**
     * Hides the subtotal dialog while the services dialog is open. The services dialog gets the
     * booking's list together with the current local copy.
     */
    protected void showDialogServiceDetail(List<AddiServicesModel> services) {
        dialogAddlDetail = new AdditionalServicesFeeDialog(this, services, localServices, receipt.getCurrencyISO());
        dialogAddlDetail.show();
        dialog.cancel();
    }

    /**
     * Keeps the edited copy for the payment and hands the active fee sum back to the reopened
     * subtotal dialog.
     */
    protected void addlDetailOK(double sumFeeActive, List<AddiServicesModel> copy) {
        localServices = copy;
        dialog.show();
        dialog.onServicesOK(sumFeeActive);
        dialogAddlDetail.cancel();
    }


    /**
     * Dropping the local copy means the next payment reads services from the stored booking again.
     */
    protected void addlDetailCancel() {
        dialogAddlDetail.cancel();
        dialog.show();
        localServices = null;
    }

    /**
     * Sends the payment of the given type over the socket. Results come back as
     * PaymentCompleteEvent and not through onSocketResponse's switch.
     */
    protected void payment(int paymentType) {
        try {
            Messages.showProgress(getActivity());
            JSONObject objData = getPaymentObject(paymentType);
            String action;
            // getPaymentObject adds "destination" only for a stopped booking; that case goes to
            // "payForHardWare", and every other case goes to "complete".
            if(objData.has("destination"))
                action = "payForHardWare";
            else
                action = "complete";
            RequestEvent event = new RequestEvent(objData ,action, this);
            event.setMode(1);
            callSocket(event);
        } catch (NumberFormatException e) {
            Messages.showToast(getActivity(), getString(R.string.input_correct_fare), false);
            setButtonClickable();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after every socket response, on a bad amount and on a payment error, so that a second
     * attempt is possible.
     */
    private void setButtonClickable() {
        mButtonCustomerPay.setClickable(true);
        mButtonQRCode.setClickable(true);
        btnDirectBilling.setClickable(true);
        mButtonPayCash.setClickable(true);
        mButtonB2BTerminal.setClickable(true);
        btnFleetCard.setClickable(true);
        btnPrePaid.setClickable(true);
    }

    /**
     * Builds the payment body from the receipt's stored subtotal, which resetTotalReceipt must
     * have set, plus the fee fields and the active services. The divider and fare text are
     * optional; if reading them throws, they are left out.
     */
    private JSONObject getPaymentObject(int paymentType) throws JSONException, NumberFormatException{
        double total = receipt.getTotal(receipt.getSubTotal());
        total = NumberUtils.round(total, 2);
        JSONObject objectData = new JSONObject();
        objectData.put("paymentType", paymentType);
        objectData.put("total", total);
        objectData.put("fare", receipt.getFare());
        try {
            objectData.put("divider", divider);
            objectData.put("fareText", editBasicFare.getText().toString());
        } catch (Exception e){
            e.printStackTrace();
        }

        // Heavy traffic is sent only when the flag is set, and tax only when it is active;
        // otherwise each is sent as 0.
        objectData.put("heavyTraffic", isHeavyTraffic?receipt.getHeavyTraffic():0);
        objectData.put("airportSurcharge", receipt.getAirportSurcharge());
        objectData.put("promoCode", receipt.getPromoCode());
        objectData.put("promoAmount", NumberUtils.round(receipt.getPromoValueBaseOnSubTotal(), 2));
        objectData.put("tip", NumberUtils.round(receipt.getTipValue(), 2));
        objectData.put("techFee", NumberUtils.round(receipt.getTechFeeValue(), 2));
        objectData.put("rushHour", receipt.getRushHour());
        objectData.put("partnerCommission", NumberUtils.round(receipt.getCommissionValue(), 2));
        objectData.put("tax", receipt.isTaxActive()?NumberUtils.round(receipt.getTaxValueBaseOnSubTotal(), 2):0);
        objectData.put("otherFees", other);
        objectData.put("subTotal", NumberUtils.round(receipt.getSubTotal(), 2));
        objectData.put("isMinimum", isMinimum?1:0);

        objectData.put("otherFeesDetails", otherFeeDetail);
        objectData.put("tollFee", tollFee);
        objectData.put("serviceFee", serviceFee);
        objectData.put("services", getAddServicesActiveOnly());
        objectData.put("pricingType", receipt.getPricingType());
        //Post missing destination
        Book book = SqlPersistentStore.getInstance(getActivity()).getBookingForPayment();
        // The booking id comes from getBookingForPayment. For a stopped booking its destination,
        // serialized with Gson, is sent with its own booking id; otherwise the receipt's booking
        // id is used.
        if(book.getStatus() != Book.STOPPED)
            objectData.put("bookId", receipt.getBookId());
        else {
            objectData.put("destination", new JSONObject(new Gson().toJson(book.getDestination())));
            objectData.put("bookId", book.getBookId());
        }
        return objectData;
    }

    /**
     * Returns only the active services as JSON objects, each serialized with Gson.
     */
    public JSONArray getAddServicesActiveOnly() throws JSONException {
        Book book = SqlPersistentStore.getInstance(getActivity()).getBooking(receipt.getBookId());
        // Source order: the edited local copy, then the stored booking's list, then an empty list.
        // Each is copied into a new ArrayList before filtering.
        List<AddiServicesModel> services = localServices != null?
            new ArrayList<>(localServices):
            book.getServices() != null ? new ArrayList<>(book.getServices()) : new ArrayList<>();
        JSONArray arrayJson = new JSONArray();
        // Observable.fromIterable with forEach and no scheduler runs on the calling thread, so
        // arrayJson is full when it is returned.
        Observable.fromIterable(services).filter(AddiServicesModel::isActive).forEach((AddiServicesModel ele) ->{
            JSONObject objJson = new JSONObject(new Gson().toJson(ele));
            arrayJson.put(objJson);
        });
        return arrayJson;
    }

    /**
     * Acts on a socket disconnect only while a Messages dialog is showing. It then passes a
     * "disconnect" error to onSocketAbstractResponse and sends a "cancel" request with 17.
     */
    @Subscribe
    public void onSocket(SocketEvent socketEvent) {
        switch (socketEvent.status){
            case "disconnect":
                if(Messages.isShowing()){
                    onSocketAbstractResponse(null, AppResponse.error("disconnect", null));
                    RequestEvent eventRequest = new RequestEvent("cancel", 17, null);
                    callSocket(eventRequest);
                }
                break;
        }

    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        // Runs for every socket response, before the action is checked.
        setButtonClickable();
        switch (action) {
            case "ticketDetail":
                onGetTicketDetailResponse(response.getModel());
                break;
        }
    }

    /**
     * Return code 200 stores the received receipt and runs initReceipt. 404 and 500 delete the
     * stored booking for the argument's id and queue FragmentEvent(1). Any other code does
     * nothing.
     */
    private void onGetTicketDetailResponse(Object model) {
        DropOffResponse response = DropOffResponse.get(model);
        int returnCode = response.getReturnCode();
        switch (returnCode) {
            case 200:
                receipt = response.getResponse();
                SqlPersistentStore.getInstance(getActivity()).addReceipt(receipt);
                initReceipt();
                break;
            case 404:
            case 500:
                try {
                    String bookId = getArguments().getString(RECEIPT);
                    SqlPersistentStore.getInstance(getActivity()).deleteBook(bookId);
                    addQueueEvent(new FragmentEvent(1));
                } catch (Throwable ex){
                    // the fragment may already be detached; nothing left to clean up
                }
                break;
        }
    }

    /**
     * Action 2 carries a PaymentResponse JSON and is checked by return code; action 3 goes
     * straight to the closed receipt screen with the event's object.
     */
    @Subscribe
    public void paymentComplete(PaymentCompleteEvent completeEvent) {
        String mess = null;
        switch (completeEvent.getAction()) {
            case 2:
                Messages.closeMessage();
                JSONObject responseCall = (JSONObject) completeEvent.getObject();
                PaymentResponse response = PaymentResponse.get(responseCall);
                int returnCode = response.getReturnCode();
                switch (returnCode) {
                    // 450 and 451 offer a different payment after the driver confirms: direct
                    // billing for 450, and the configured methods for 451.
                    case 450:
                        showMessagePrePaidFailed(true);
                        break;
                    case 451:
                        showMessagePrePaidFailed(false);
                        break;
                    case 200:
                    case 425:
                        // A response for a different booking is ignored, so a late answer cannot
                        // clear the current receipt.
                        if (receipt.getBookId().equals(response.getBookId())) {
                            Activity activity = getActivity();
                            // When the driver is no longer on shift, the book-off status is stored
                            // and also posted on the bus.
                            if (!response.isOnShift()) {
                                SqlPersistentStore.getInstance(activity).updateStatusDriver(Operation.BOOK_OFF);
                                mBus.post(new Operation(Operation.BOOK_OFF));
                            }
                            SqlPersistentStore.getInstance(activity).deleteBook(receipt.getBookId());
                            SqlPersistentStore.getInstance(activity).deleteReceipt(receipt.getBookId());
                            goToPaymentComplete(completeEvent.getObject());
                        }
                        break;
                    // Other codes map to a message resource through ErrorCode; a server message is
                    // appended in parentheses, as in "<error text> (<server text>)".
                    default:
                        mess = getString(ErrorCode.getErrorCode(returnCode));
                        break;
                }

                // Only the default branch sets mess, so only errors turn the buttons back on and
                // show a message.
                if (!TextUtils.isEmpty(mess)) {
                    setButtonClickable();
                    if(!TextUtils.isEmpty(response.getMessage()))
                        mess = String.format(Locale.getDefault(),"%s (%s)", mess, response.getMessage());
                    Messages.showMessage(getActivity(), mess);
                }
                break;
            case 3:
                goToPaymentComplete(completeEvent.getObject());
                break;

        }
    }

    /**
     * Hides all buttons and shows either direct billing alone or the configured methods, once the
     * driver confirms.
     */
    private void showMessagePrePaidFailed(boolean isBadge) {
        Messages.showMessageConfirm(getActivity(), R.string.pre_paid_not_enough,
                () -> {
                    goneButton();
                    if (isBadge) {
                        btnDirectBilling.setVisibility(View.VISIBLE);
                    } else {
                        initPaymentMethod();
                    }
                });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP is set, and the payment response travels as its toString under
     * "receipt_payment".
     */
    private void goToPaymentComplete(Object object){
        Intent intent = new Intent(getActivity(), ClosedReceiptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("receipt_payment", object.toString());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        if (pw != null)
            pw.dismiss();
        super.onDestroyView();
    }

    public String getTitle() {
        return getString(R.string.dropped_off);
    }

}

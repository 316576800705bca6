/*
 * Collects card details for a payment and sends them over the app socket as a JSON payment
 * request; the card can be typed in, scanned with card.io or read by the UniMagSwipe reader. The
 * caller passes a JSON payment object in the intent. onSubmitClick checks the form, copies the
 * card and address fields into that object (adding a Stripe token when that gateway is stored),
 * and callSocketPay picks the socket action. Socket replies and bus events both lead to
 * paymentComplete, which either finishes the screen or opens a PIN, OTP, SMS or web verification
 * dialog. The text from that dialog goes back into onSubmitClick as the data3ds value. The stored
 * credit payment method's gateway decides whether the swipe reader starts, whether card checks are
 * relaxed, or whether the form is skipped.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bluefin.models.SwipedCard;
import com.bluefin.models.Tender;
import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.network.QUpWebServiceApi;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.PaymentResponse;
import com.mivitra.taxidriver.client.core.payment.CardEditText;
import com.mivitra.taxidriver.client.core.payment.CardHolderEditText;
import com.mivitra.taxidriver.client.core.payment.CardListener;
import com.mivitra.taxidriver.client.core.payment.CardType;
import com.mivitra.taxidriver.client.core.payment.CvvEditText;
import com.mivitra.taxidriver.client.core.payment.ErrorCode;
import com.mivitra.taxidriver.client.core.payment.MonthYearEditText;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.Observables;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.client.feature.report.CustomReportAdapter;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.squareup.otto.Subscribe;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InputCCActivity extends DriverActivity implements CardListener,
        CardEditText.OnCardTypeChangedListener, UniMagSwipe.Callbacks {
    /**
     * Request code for the card.io scan; onActivityResult reacts only to this code.
     */
    public static final int SCAN_CARD = 100;
    public static final String PAYMENT_OBJECT = "paymentObject";
    /**
     * A value of 1 under this key marks a cross-zone booking, which selects which Stripe public
     * key is read from the store.
     */
    public static final String PRICING_TYPE = "pricingType";
    public static final String BOOK_ID = "bookId";
    /**
     * The zip and address section is shown only when this extra is true and the server's
     * isShowZipCode reply is also true.
     */
    public static final String IS_SHOW_ZIP = "isShowZip";
    /**
     * A value of 1 switches the screen into the top-up flow, which sends topupDriverBalance and
     * finishes with RESULT_OK instead of deleting a booking.
     */
    public static final String TYPE = "type";

    @BindView(R.id.edtCardNumber)
    CardEditText mCardEt;
    @BindView(R.id.edtExpDate)
    MonthYearEditText mMonthYearEt;
    @BindView(R.id.edtCVV)
    CvvEditText mCvvEt;
    @BindView(R.id.edtCardHolder)
    CardHolderEditText mHolderEt;
    @BindView(R.id.edtAddress)
    EditText mAddressEt;
    @BindView(R.id.editCity)
    EditText mCityEt;
    @BindView(R.id.editState)
    EditText mStateEt;
    @BindView(R.id.edtPostalCode)
    EditText mZipEt;
    @BindView(R.id.tvStatus)
    TextView tvStatus;
    @BindView(R.id.spnCountry)
    AutoCompleteTextView mCountrySpin;
    @Inject
    ActionBar mActionBar;
    @BindView(R.id.containZipCode)
    View mContainZipCode;

    //For Union Pay
    @BindView(R.id.llForUnion)
    LinearLayout llForUnion;
    @BindView(R.id.spnCreditType)
    Spinner spnCreditType;
    @BindView(R.id.edtCreditCode)
    EditText edtCreditCode;

    /**
     * Payment request built from the intent JSON; every submit path adds keys to it and sends the
     * whole object, so values from earlier attempts stay in it on retries.
     */
    private JSONObject paymentObject;
    private PaymentMethod methods;
    private boolean isShowZip = true;
    /**
     * Labels for the credit type spinner; a spinner position indexes this array when the Union Pay
     * credit type is sent, so the two must keep the same order.
     */
    private String[] items;
    private boolean isCrossZone;
    private int type = 0;
    /**
     * The PIN, OTP or SMS dialog currently open, if any; paymentComplete and cancelDialog close it
     * through this field.
     */
    private AlertDialog dialog;
    /**
     * Stays null unless the stored gateway is Bluefin and the record-audio permission is granted,
     * so every lifecycle call checks it first.
     */
    private UniMagSwipe mSwipe;

    /**
     * Builds the intent for paying a booking; bookId becomes the action bar title and is later
     * used to delete the stored booking and receipt.
     */
    public static Intent getIntent(
            Context context, String bookId, boolean isShowZip, int pricingType, String object) {
        Intent intent = new Intent(context,
                InputCCActivity.class);
        intent.putExtra(PAYMENT_OBJECT, object);
        intent.putExtra(BOOK_ID, bookId);
        intent.putExtra(PRICING_TYPE, pricingType);
        intent.putExtra(IS_SHOW_ZIP, isShowZip);
        return intent;
    }

    /**
     * Builds the intent for a flow picked by type, such as top-up when type is 1; it always asks
     * for the zip section and sends no booking id, so the title falls back to the credit card
     * label.
     */
    public static Intent getIntent(Context context, int type, String object) {
        Intent intent = new Intent(context, InputCCActivity.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(IS_SHOW_ZIP, true);
        intent.putExtra(PAYMENT_OBJECT, object);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reader status starts as disconnected until onStatusChange reports otherwise.
        tvStatus.setText(R.string.disconnect);
        ((TextView) findById(R.id.tvTitleSwipe)).setText(Html.fromHtml(getString(R.string.card_swiping)));
        // If the payment JSON cannot be parsed, the exception is only printed and paymentObject
        // stays null.
        try {
            Intent intent = getIntent();
            paymentObject = new JSONObject(intent.getStringExtra(PAYMENT_OBJECT));
            isCrossZone = intent.getIntExtra(PRICING_TYPE, 0) == 1;
            type = intent.getIntExtra(TYPE, 0);
            String bookId = intent.getStringExtra(InputCCActivity.BOOK_ID);
            if (!TextUtils.isEmpty(bookId)) {
                mActionBar.setTitle(getString(R.string.bookID) + ": " + bookId);
            } else {
                mActionBar.setTitle(R.string.credit_card);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored credit payment method supplies the gateway name that changes the rest of the
        // setup.
        methods = SqlPersistentStore.getInstance(this).getPaymentMethods("credit");
        if (methods != null) {
            if ("Bluefin".equalsIgnoreCase(methods.getGateway())) {
                initSwipe();
            }
            String gateWay = methods.getGateway();
            // For these two gateways, no card form is needed: the request is sent at once with
            // null data3ds, and the return skips the listeners, the zip lookup and the spinner
            // setup below.
            if (gateWay.equalsIgnoreCase("Expresspay") || gateWay.equalsIgnoreCase("PayCorp")) {
                onSubmitClick(null);
                return;
            }
        }
        initListener();
        // The intent value defaults to false here, although both getIntent builders set it; the
        // socket reply below can only turn it off, never on.
        isShowZip = getIntent().getBooleanExtra(IS_SHOW_ZIP, false);
        callSocket(new RequestEvent("isShowZipCode", this));
        CountryCardAdapter adapter = new CountryCardAdapter(this);
        adapter.addAll(Constants.getCountries());
        mCountrySpin.setAdapter(adapter);
        // Opens the country suggestions as soon as the field gains focus, so the list shows before
        // anything is typed.
        mCountrySpin.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                mCountrySpin.showDropDown();
            }
        });
        items = new String[]{
            getResources().getString(R.string.id_card),
            getResources().getString(R.string.passport),
            getResources().getString(R.string.officer_pass),
            getResources().getString(R.string.hm_visiter_pass),
            getResources().getString(R.string.t_visiter_pass),
            getResources().getString(R.string.other)
        };
        ArrayAdapter<String> creditAdapter =
            new CustomReportAdapter(this, R.layout.item_spinner_cab, items);
        creditAdapter.setDropDownViewResource(R.layout.item_spinner_cab);
        spnCreditType.setAdapter(creditAdapter);
        creditAdapter.notifyDataSetChanged();
    }

    private void initSwipe() {
        // The reader needs record-audio permission; without it the permission is requested and the
        // reader is created later in onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.RECORD_AUDIO}, 105);
        } else {
            mSwipe = UniMagSwipe.with(this);
            mSwipe.setCallbacks(this);
            mSwipe.onCreate();
        }
    }

    public void onResume() {
        super.onResume();
        if (mSwipe != null) {
            mSwipe.onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 105 must match the one used in initSwipe; the length check guards the read
        // of the first grant result.
        if(requestCode == 105 && permissions.length >0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mSwipe = UniMagSwipe.with(this);
            mSwipe.setCallbacks(this);
            mSwipe.onCreate();
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onPause() {
        super.onPause();
        if (mSwipe != null) {
            mSwipe.onPause();
        }
    }

    public void onDestroy() {
        // The reader is released before the activity's own teardown.
        if (mSwipe != null) {
            mSwipe.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.input_cc_activity;
    }

    private void initListener() {
        // The card field is given the gateway name, or a default gateway string when no payment
        // method is stored, along with this activity as the full-text and card-type listener.
        mCardEt.setFullTextListener(this, this, methods != null ? methods.getGateway() : "Braintree");
        mMonthYearEt.setFullTextListener(this);
        mCvvEt.setFullTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionDone:
                // The toolbar done action is the first submit, so no verification data is passed.
                onSubmitClick(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }

    @OnClick(R.id.btnScanCard)
    public void onScanCardClick() {
        Intent intent = new Intent(this, CardIOActivity.class);
        // Expiry, CVV and postal code are not requested from the scanner because only the card
        // number is taken from its result.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        // To scan card only, set the boolean EXTRA_SUPPRESS_MANUAL_ENTRY to true.
        intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
        intent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        startActivityForResult(intent, SCAN_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_CARD:
                // A cancelled scan returns no scan result extra, so the form is left unchanged.
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    mCardEt.setText(scanResult.cardNumber);
                }
                break;
        }
    }

    /**
     * Runs for the first submit (data3ds null) and again for each verification retry, where
     * data3ds carries the PIN, OTP, SMS code or web dialog result; the value is stored on the
     * payment object before anything else, so even the no-form gateways send it.
     */
    private void onSubmitClick(String data3ds) {
        // A default gateway string is used when no payment method is stored, which means the full
        // form checks below apply.
        String gateWay = "mercury";
        if(methods != null){
            gateWay = methods.getGateway();
        }
        try {
            paymentObject.put("data3ds", data3ds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike onCreate, this comparison is case-sensitive, so only these exact spellings skip
        // the form.
        if ("Expresspay".equals(gateWay) || "PayCorp".equals(gateWay)) {
            Messages.showProgress(this);
            callSocketPay();
        } else {
            String cardHolder = mHolderEt.getText().toString();
            String expiredDate = mMonthYearEt.getExpDateYear();
            String cvv = mCvvEt.getText().toString();
            String address = mAddressEt.getText().toString();
            String city = mCityEt.getText().toString();
            String state = mStateEt.getText().toString();
            String postalCode = mZipEt.getText().toString();
            String cardNumber = mCardEt.getCardNumber();
            String country = mCountrySpin.getText().toString();
            String creditCode = edtCreditCode.getText().toString().trim();

            // For Payfort the card number and CVV format checks are skipped, and only the
            // emptiness checks apply.
            boolean isPayFort = gateWay.equalsIgnoreCase("Payfort");
            // Checks run in screen order and stop at the first failure, which shows a toast and
            // moves focus to that field.
            if(TextUtils.isEmpty(cardHolder)) {
                Messages.showToast(this, R.string.error_input_cardholder, false);
                mHolderEt.requestFocus();
            }
            else if(TextUtils.isEmpty(cardNumber)) {
                Messages.showToast(this, R.string.error_input_card_number, false);
                mCardEt.requestFocus();
            }
            else if(!isPayFort && !mCardEt.isValid()) {
                Messages.showToast(this, R.string.error_card_number_invalid, false);
                mCardEt.requestFocus();
            }
            else if(TextUtils.isEmpty(expiredDate)) {
                Messages.showToast(this, R.string.error_input_exp_date, false);
                mMonthYearEt.requestFocus();
            }
            else if(!mMonthYearEt.isValid()) {
                Messages.showToast(this, R.string.error_exp_date_invalid_format, true);
                mMonthYearEt.requestFocus();
            }
            else if(TextUtils.isEmpty(cvv)) {
                Messages.showToast(this, R.string.error_input_security_code, false);
                mCvvEt.requestFocus();
            }
            else if(!isPayFort && !mCvvEt.isValid()) {
                Messages.showToast(this, R.string.cvv_invalid, false);
                mCvvEt.requestFocus();
            }
            else {
                // When the zip section is shown, address, city, postal code and country are
                // required; state is sent but may be empty.
                if(isShowZip) {
                    if(TextUtils.isEmpty(address)) {
                        Messages.showToast(this, R.string.error_input_address, false);
                        mAddressEt.requestFocus();
                        return;
                    }
                    if(TextUtils.isEmpty(city)) {
                        Messages.showToast(this, R.string.error_input_city, false);
                        mCityEt.requestFocus();
                        return;
                    }
                    if(TextUtils.isEmpty(postalCode)) {
                        Messages.showToast(this, R.string.postal_code_input_error, false);
                        mZipEt.requestFocus();
                        return;
                    }
                    if(TextUtils.isEmpty(country)) {
                        Messages.showToast(this, R.string.error_input_country, false);
                        mCountrySpin.requestFocus();
                        return;
                    }
                }
                // Union Pay cards need a credit code; other card types skip this check and never
                // send creditType or creditCode.
                if (TextUtils.isEmpty(creditCode) && this.mCardEt.getCardType() == CardType.UNION_PAY) {
                    Messages.showToast(this, R.string.null_credit_code, false);
                    edtCreditCode.requestFocus();
                } else {
                    try {
                        paymentObject.put("cardNumber", cardNumber);
                        paymentObject.put("expiredDate", expiredDate);
                        paymentObject.put("cvv", cvv);
                        paymentObject.put("cardHolder", cardHolder);
                        if (this.mCardEt.getCardType() == CardType.UNION_PAY) {
                            // The spinner's selected position indexes items, so the label text,
                            // not the position, is sent.
                            paymentObject.put("creditType", items[spnCreditType.getSelectedItemPosition()]);
                            paymentObject.put("creditCode", creditCode);
                        }
                        if (isShowZip) {
                            paymentObject.put("postalCode", postalCode);
                            paymentObject.put("street", address);
                            paymentObject.put("city", city);
                            paymentObject.put("state", state);
                            paymentObject.put("country", country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For Stripe, the raw card fields already put on the payment object are kept,
                    // and a token created on the device is added before sending.
                    if (gateWay.equalsIgnoreCase("Stripe")) {
                        try {
                            // The public key is chosen by whether the booking is cross-zone; an
                            // empty key stops the payment with an error toast.
                            String publicKey = SqlPersistentStore.getInstance(this).getPublicKey(isCrossZone);
                            if (TextUtils.isEmpty(publicKey)) {
                                Messages.showToast(this, R.string.error_415, false);
                            } else {
                                Messages.showProgress(this);
                                // The two parsed expiry parts are passed in the order the Stripe
                                // Card.Builder expects, month first and then year.
                                int[] expDate = mMonthYearEt.getExpDate();
                                Card.Builder builder = new Card.Builder(cardNumber,
                                        expDate[0], expDate[1], cvv).name(cardHolder);
                                if (isShowZip) {
                                    builder.addressZip(postalCode).addressLine1(address).addressCity(city).addressState(state).addressCountry(country);
                                }
                                Card card = builder.build();
                                Stripe stripe = new Stripe(this, publicKey);
                                // The socket request is sent only after the token callback
                                // succeeds, so on a token error nothing is sent and the error text
                                // is shown instead.
                                stripe.createToken(card, new TokenCallback() {
                                    public void onError(Exception error) {
                                        Messages.showMessage(InputCCActivity.this, error.getLocalizedMessage());
                                    }

                                    public void onSuccess(Token token) {
                                        try {
                                            // The whole token object is serialized with Gson into
                                            // a string under the token key.
                                            paymentObject.put("token", new Gson().toJson(token));
                                            callSocketPay();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Messages.closeMessage();
                        }
                    } else {
                        Messages.showProgress(this);
                        callSocketPay();
                    }
                }
            }
        }
    }

    /**
     * Chooses the socket action from the flow: type 1 sends topupDriverBalance with mode 0; a
     * payment object that has a destination key sends payForHardWare; anything else sends
     * complete. The last two use mode 1.
     */
    private void callSocketPay() {
        String action;
        int mode = 1;
        if (type == 1) {
            action = "topupDriverBalance";
            mode = 0;
        } else if (paymentObject.has("destination")) {
            action = "payForHardWare";
        } else {
            action = "complete";
        }
        RequestEvent event = new RequestEvent(paymentObject, action, this);
        event.setMode(mode);
        callSocket(event);
    }

    /**
     * Used for a swiped card: the track data and payment type 4 are added to the same payment
     * object, and the action is chosen as in callSocketPay but without the top-up branch, so a
     * swipe is always sent with mode 1.
     */
    private void onSubmitSwipeCard(String card) {
        try {
            paymentObject.put("paymentType", 4);
            paymentObject.put("cardTracks", card);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String action;
        if (paymentObject.has("destination")) {
            action = "payForHardWare";
        } else {
            action = "complete";
        }
        RequestEvent event = new RequestEvent(paymentObject, action, this);
        event.setMode(1);
        callSocket(event);
    }

    @Override
    public void onSocketResponse(String action, AppResponse response) {
        if(response.isSuccess()) {
            switch (action) {
                case "isShowZipCode":
                    // The zip section stays visible only if both the intent flag and the server
                    // model are true; for example, an intent value of true with a server value of
                    // false hides it and drops the address checks.
                    isShowZip = isShowZip && (boolean) response.getModel();
                    mContainZipCode.setVisibility(isShowZip ? View.VISIBLE : View.GONE);
                    break;
                case "complete":
                    try {
                        // The reply's nested response object may report the driver as no longer on
                        // shift; if so, the status is stored as book-off and posted on the bus
                        // before the receipt is handled.
                        JSONObject responses = ((JSONObject)response.getModel()).getJSONObject("response");
                        if (responses.has("onShift") && !responses.getBoolean("onShift")) {
                            SqlPersistentStore.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
                            mBus.post(new Operation(Operation.BOOK_OFF));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Messages.closeMessage();
                    paymentComplete(action, (JSONObject) response.getModel());
                    break;
                case "topupDriverBalance":
                    Messages.closeMessage();
                    paymentComplete(action, (JSONObject) response.getModel());
                    break;
            }
        }
    }

    @Subscribe
    public void onPaymentComplete(PaymentCompleteEvent event) {
        switch (event.getAction()) {
            case 1:
                Messages.closeMessage();
                paymentComplete("complete", (JSONObject) event.getObject());
                break;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, asking for a PIN (true) or an OTP (false). The
     * entered code is trimmed and prefixed, so " 1234 " becomes "PIN1234", then sent back through
     * onSubmitClick as data3ds.
     */
    private void showDialogPIN(boolean isEnterPIN) {
        AlertDialog.Builder alertDialog = Messages.getBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.sms_verify_dialog, null, false);
        EditText smsCode = dialogView.findViewById(R.id.edtSMSCode);
        TextView tvPIN = dialogView.findViewById(R.id.tvPIN);
        alertDialog.setCancelable(false);
        if(isEnterPIN) {
            tvPIN.setText(R.string.pin);
            smsCode.setHint(R.string.enter_pin);
        } else {
            tvPIN.setText(R.string.otp);
            smsCode.setHint(R.string.enter_otp);
        }
        String okBtn = isEnterPIN ? getString(R.string.next):getString(R.string.done);
        alertDialog.setView(dialogView).setPositiveButton(okBtn, null)
                .setNegativeButton(getString(R.string.cancel), null);
        dialog = alertDialog.create();
        // The positive button's listener is set after the dialog is shown, replacing the builder's
        // null listener, so an empty entry shows a toast instead of closing the dialog.
        dialog.setOnShowListener(di -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                if(!TextUtils.isEmpty(smsCode.getText().toString().trim())) {
                    String data;
                    if(isEnterPIN) {
                        data = "PIN" + smsCode.getText().toString().trim();
                    } else {
                        data = "OTP" + smsCode.getText().toString().trim();
                    }
                    onSubmitClick(data);
                    smsCode.setText("");
                    // The button is disabled for 20 seconds after a submit to block repeated
                    // sends; the re-enable runs on the main thread.
                    b.setClickable(false);
                    Observable.timer(20000L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aLong -> b.setClickable(true));
                    dialog.cancel();
                } else {
                    if(isEnterPIN) {
                        Messages.showToast(this, R.string.please_enter_pin, false);
                    } else {
                        Messages.showToast(this, R.string.please_enter_otp, false);
                    }
                }
            });
        });
        dialog.show();
    }

    /**
     * Handles the server's return code. Codes 200 and 425 finish the payment unless a URL is
     * returned, in which case the web verification dialog opens. Codes 457, 468 and 469 open the
     * SMS, PIN or OTP dialogs. The other listed codes pick a message string and close any open
     * dialog. Unlisted codes look up their text through ErrorCode and leave the dialog open.
     */
    private void paymentComplete(String action, JSONObject object) {
        PaymentResponse response = PaymentResponse.get(object);
        String message = null;
        switch (response.getReturnCode()) {
            case 200:
            case 425:
                // A non-empty URL means the payment needs another step in the web card dialog, so
                // nothing is finished yet.
                if (!TextUtils.isEmpty(response.getUrl())) {
                    showCardDialog(response.getUrl());
                    return;
                }
                if ("topupDriverBalance".equals(action)) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    // For a booking payment, the driver is booked off if not on shift, the stored
                    // booking and receipt for the intent's bookId are deleted, and the result is
                    // posted on the bus with action 3 before closing.
                    if (!response.isOnShift()) {
                        SqlPersistentStore.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
                        mBus.post(new Operation(Operation.BOOK_OFF));
                    }
                    String bookId = getIntent().getStringExtra(InputCCActivity.BOOK_ID);
                    SqlPersistentStore.getInstance(this).deleteBook(bookId);
                    SqlPersistentStore.getInstance(this).deleteReceipt(bookId);
                    mBus.post(new PaymentCompleteEvent(object, 3));
                    cancelDialog();
                    finish();
                }
                break;
            case 457:
                showDialogSMSCode();
                break;
            case 458:
                message = getString(R.string.author_failed);
                cancelDialog();
                break;
            case 459:
                message = getString(R.string.bank_unsupport);
                cancelDialog();
                break;
            case 461:
                message=getString(R.string.card_unsupport);
                cancelDialog();
                break;
            case 462:
                message=getString(R.string.card_name_invalid);
                cancelDialog();
                break;
            case 464:
                message=getString(R.string.bank_unsupport_code);
                cancelDialog();
                break;
            case 468:
                showDialogPIN(true);
                break;
            case 469:
                // The OTP dialog replaces any PIN dialog still on screen, whether or not it is
                // showing.
                if(dialog != null) {
                    dialog.cancel();
                }
                showDialogPIN(false);
                break;
            case 470:
                message = getString(R.string.email_required);
                cancelDialog();
                break;
            case 471:
                message = getString(R.string.invalid_pin);
                cancelDialog();
                break;
            case 472:
                message = getString(R.string.invalid_otp);
                cancelDialog();
                break;
            default:
                message=getString(ErrorCode.getErrorCode(response.getReturnCode()));
                break;
        }
        // Success and dialog codes leave message null, so only failures show a message. The server
        // text is added in brackets, for example "Invalid PIN (expired)" from a message "Invalid
        // PIN" and server text "expired".
        if (!TextUtils.isEmpty(message)){
            if (!TextUtils.isEmpty(response.getMessage())) {
                message = String.format(Locale.getDefault(), "%s (%s)", message, response.getMessage());
            }
            Messages.showMessage(this, message, () -> {
                // Only the top-up flow closes the screen after an error; a booking payment stays
                // open for another try.
                if (type == 1) {
                    finish();
                }
            });
        }
    }

    private void cancelDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Unlike the PIN dialog, the SMS code is sent without a prefix and without an empty check. The
     * dialog stays open after a submit, and only the button is disabled for 20 seconds.
     */
    private void showDialogSMSCode() {
        AlertDialog.Builder alertDialog = Messages.getBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.sms_verify_dialog, null, false);
        EditText smsCode = dialogView.findViewById(R.id.edtSMSCode);
        alertDialog.setView(dialogView).setPositiveButton(getString(R.string.done), null)
                .setNegativeButton(getString(R.string.cancel), null);
        dialog = alertDialog.create();
        dialog.setOnShowListener(di -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                onSubmitClick(smsCode.getText().toString().trim());
                smsCode.setText("");
                b.setClickable(false);
                Observable.timer(20000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> b.setClickable(true));
            });
        });
        dialog.show();
    }

    /**
     * The value returned by the card dialog's callback is cast to a string and sent as data3ds on
     * the next submit.
     */
    private void showCardDialog(String url) {
        CardDialog cardDialog = new CardDialog(this,
                url,
                o -> onSubmitClick((String) o));
        cardDialog.show();
    }

    @Override
    public void onFullTextChange(int pos) {
        if (pos == 0) { //card number
            checkUnion();
            mMonthYearEt.requestFocus();
        } else if (pos == 1) {
            mCvvEt.requestFocus();
        } else {
            // Focus moves to the address only when the zip section is visible, because otherwise
            // that field is hidden.
            if(isShowZip) {
                mAddressEt.requestFocus();
            }
        }
    }

    //Check Union Pay
    private void checkUnion() {
        // The Union Pay section is hidden first and is only shown again by a positive server
        // check. This means a card whose type already reads as Union Pay, or a fleet that is not
        // listed, leaves it hidden.
        llForUnion.setVisibility(View.GONE);
        //Check fleetId should have binCheck or not
        if (this.mCardEt.getCardType() != CardType.UNION_PAY){
            String fleetId = DeviceDB.getInstance(this).getFleetId();
            // Only fleets listed in FLEET_BINCHECK ask the server whether the card number is Union
            // Pay.
            if (PaymentMethod.FLEET_BINCHECK.contains(fleetId)) {
                Map<String, Object> params = new HashMap<>();
                params.put("fleetId", fleetId);
                params.put("cardNumber", this.mCardEt.getCardNumber());
                QUpRestAdapter.createApi(this, QUpWebServiceApi.class)
                        .checkUnion(params)
                        .compose(Observables.apply())
                        .subscribe(unionCheckResponse -> {
                            // A 200 code with a true response forces the card type to Union Pay
                            // and shows the credit type and code fields; any other reply or a
                            // network error keeps them hidden.
                            if(unionCheckResponse.getReturnCode()==200 && unionCheckResponse.isResponse()){
                                this.mCardEt.updateCardType(CardType.UNION_PAY);
                                llForUnion.setVisibility(View.VISIBLE);
                            } else {
                                llForUnion.setVisibility(View.GONE);
                            }
                        }, throwable -> {
                            AppResponse.error("error", throwable);
                            llForUnion.setVisibility(View.GONE);
                        });
            }
        }
    }

    @Override
    public void onCardTypeChanged(CardType cardType) {
        // Passes the detected card type on to the CVV field.
        mCvvEt.setCardType(cardType);
    }

    /**
     * Last status seen from the reader; an ERROR is reported based on the status that came before
     * it.
     */
    private UniMagSwipe.Status mStatus;
    @Override
    public void onStatusChange(UniMagSwipe.Status status) {
        switch (status) {
            case PROCESSING:
                tvStatus.setText(R.string.processing);
                break;
            case CONNECTING:
                tvStatus.setText(R.string.connecting);
                break;
            case CONNECTED:
                tvStatus.setText(R.string.connected);
                // Swiping starts as soon as the reader connects, without any action from the user.
                mSwipe.beginSwipe();
                break;
            case ERROR:
                // A failure during card processing gives a swipe-failed toast, and a failure
                // during the configuration download gives the auto-detect error; errors from any
                // other prior status show nothing.
                if(mStatus != null) {
                    switch (mStatus) {
                        case PROCESSING:
                            Messages.showToast(this, R.string.swipe_card_failed, false);
                            break;
                        case DOWNLOAD:
                            Messages.showToast(this, R.string.error_auto_detect_unimag, false);
                            break;
                    }
                }
                break;
            case READY_FOR_CARD:
                tvStatus.setText(R.string.ready_for_card);
                break;
            case COMPLETED:
                // Completion closes the configuration progress dialog that onDownloading opened.
                if(mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.cancel();
                }
                break;
            default:
                tvStatus.setText(R.string.disconnect);
                break;
        }
        mStatus = status;
    }

    private TextView mProgressValue;
    AlertDialog mAlertDialog;
    @Override
    public void onDownloading(int value) {
        // Setting the status to DOWNLOAD makes a following ERROR report a configuration failure.
        mStatus = UniMagSwipe.Status.DOWNLOAD;
        // On the first call the text view does not exist yet, so this value is skipped and the
        // dialog below starts at 0.
        if(mProgressValue != null) {
            mProgressValue.setText(getString(R.string.auto_config_unimag,String.valueOf(value)));
        }
        runOnUiThread(() -> {
            // The progress dialog is created only once, on the UI thread; later calls just update
            // its text.
            if(mAlertDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.progress_bar, null, false);
                mProgressValue = view.findViewById(R.id.tvMess);
                mProgressValue.setText(getString(R.string.auto_config_unimag,"0"));
                AlertDialog.Builder alertDialog = Messages.getBuilder(InputCCActivity.this).setView(view);
                mAlertDialog = alertDialog.show();
            }
        });
    }

    @Override
    public void onTimeOut(String message) {
        Messages.showToast(this, message, true);
    }

    @Override
    public void onCardData(Tender card) {
        // Only a SwipedCard carries track data to send; any other Tender shows the swipe-failed
        // message.
        if(card instanceof SwipedCard) {
            SwipedCard swipedCard = (SwipedCard) card;
            Messages.showProgress(this);
            onSubmitSwipeCard(swipedCard.getTrackData());
        } else {
            Messages.showMessage(this, R.string.swipe_card_failed);
        }
    }
}

/*
 * Runs the sign-in form: a country picker over the sign_in_countries array, the phone, an optional
 * password and verify code, and a terms checkbox, all packed into an authorise payload. One
 * ListView serves both the sign-in and forgot-password panels: isPickingForgot chooses which index
 * a pick updates, and showCountries redraws both labels. The register reply comes back through
 * onSocketResponse, where returnCode picks the next screen. onBackPressed peels off the country
 * list, then the forgot panel, before leaving.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.network.QUpWebServiceApi;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.Observables;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in by phone, with the password when the fleet asks for one. The request goes through the
 * service ("register"); a reply with returnCode 1 leads on to the update prompt, the car choice or
 * the main screen. The forgot-password panel sends a reset request to the server over REST.
 */
public class SignInActivity extends DriverActivity {

    /** A message to show on arrival, e.g. the server's reason for a forced log-out. */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Must be injected by the time onCreate runs, which uses it without a null check.
     */
    @Inject
    ActionBar mActionBar;

    @BindView(R.id.tvCountryFlag)
    TextView tvCountryFlag;
    @BindView(R.id.tvCountryCode)
    TextView tvCountryCode;
    @BindView(R.id.phone)
    EditText mPhoneEdit;
    @BindView(R.id.edtVerifyCode)
    EditText mCodeVerify;
    @BindView(R.id.listCountryView)
    ListView listCountryView;
    @BindView(R.id.btn_send)
    Button btnSignIn;
    @BindView(R.id.tvCountryFlagForgot)
    TextView tvCountryFlagForgot;
    @BindView(R.id.tvCountryCodeForgot)
    TextView tvCountryCodeForgot;
    @BindView(R.id.edtPhoneForgot)
    EditText edtPhoneForgot;
    @BindView(R.id.edtPassword)
    EditText edtPassword;
    @BindView(R.id.tvForgotPass)
    TextView tvForgotPass;
    @BindView(R.id.cbTerm)
    CheckBox cbTerm;

    /** Each entry is "ISO code|dial code". */
    String[] countries;
    /**
     * Index into countries for the sign-in panel; it stays 0 when no entry matches the device
     * locale's country.
     */
    int countryIndex;
    /**
     * Index for the forgot panel; it starts as a copy of countryIndex and is copied again each
     * time that panel opens.
     */
    int countryIndexForgot;
    /** True while the country list picks for the forgot-password panel. */
    boolean isPickingForgot;

    @Override
    protected int getLayoutResource() {
        return R.layout.sign_in_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.sign_in);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        countries = getResources().getStringArray(R.array.sign_in_countries);
        String[] rows = new String[countries.length];
        // Builds one display row per entry: "US|1" becomes the US flag, "  +1  " and the country
        // name in the device language. The entry matching the default locale's country sets
        // countryIndex, and with duplicate ISO codes the last match wins.
        for (int i = 0; i < countries.length; i++) {
            String iso = getIso(i);
            rows[i] = getFlag(iso) + "  +" + getDialCode(i) + "  " + new Locale("", iso).getDisplayCountry();
            if (iso.equals(Locale.getDefault().getCountry())) {
                countryIndex = i;
            }
        }
        countryIndexForgot = countryIndex;
        listCountryView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // One listener serves both panels: isPickingForgot, set by whichever country label opened
        // the list, decides which index changes. The list then hides and both labels redraw.
        listCountryView.setOnItemClickListener((parent, view, position, id) -> {
            if (isPickingForgot) {
                countryIndexForgot = position;
            } else {
                countryIndex = position;
            }
            listCountryView.setVisibility(View.GONE);
            showCountries();
        });
        showCountries();
        // The password field's visibility doubles as the flag onClickSend reads to decide whether
        // to send a password, so the field and the forgot link both follow DeviceDB here.
        boolean isPassword = DeviceDB.getInstance(this).isPassword();
        edtPassword.setVisibility(isPassword ? View.VISIBLE : View.GONE);
        tvForgotPass.setVisibility(isPassword ? View.VISIBLE : View.GONE);
        // The arrival message is shown as a toast only when it is non-empty.
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            Messages.showToast(this, message, true);
        }
    }

    /**
     * Redraws each panel's flag and dial code from its index; call this after any index change.
     */
    private void showCountries() {
        tvCountryFlag.setText(getFlag(getIso(countryIndex)));
        tvCountryCode.setText("+" + getDialCode(countryIndex));
        tvCountryFlagForgot.setText(getFlag(getIso(countryIndexForgot)));
        tvCountryCodeForgot.setText("+" + getDialCode(countryIndexForgot));
    }

    private String getIso(int index) {
        // split takes a regex, so the bar is escaped. "US|1" gives "US" here and "1" in
        // getDialCode; an entry without a bar makes getDialCode throw
        // ArrayIndexOutOfBoundsException.
        return countries[index].split("\\|")[0];
    }

    private String getDialCode(int index) {
        return countries[index].split("\\|")[1];
    }

    /** The flag emoji: each letter of the ISO code as a regional indicator symbol. */
    private static String getFlag(String iso) {
        // Offsets from 'A' map A-Z onto U+1F1E6..U+1F1FF. For "US", 'U' (0x55) gives 0x1F1FA and
        // 'S' (0x53) gives 0x1F1F8, which render as one flag. Two uppercase letters are expected,
        // and a code shorter than two characters throws.
        int first = Character.codePointAt(iso, 0) - 'A' + 0x1F1E6;
        int second = Character.codePointAt(iso, 1) - 'A' + 0x1F1E6;
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    @OnClick({R.id.tvCountryFlag, R.id.tvCountryCode})
    void onClickCountry() {
        isPickingForgot = false;
        listCountryView.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.tvCountryFlagForgot, R.id.tvCountryCodeForgot})
    void onCountryCodeClickForgot() {
        isPickingForgot = true;
        listCountryView.setVisibility(View.VISIBLE);
    }

    @OnEditorAction(R.id.phone)
    boolean onEditorActionPhone(int actionId) {
        // Done, Go and Send on the phone keyboard all submit; returning true consumes the action,
        // and any other action is left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND) {
            onClickSend();
            return true;
        }
        return false;
    }

    /** The code is read when the request is sent; typing only clears an earlier error. */
    @OnTextChanged(R.id.edtVerifyCode)
    void onTextChangeVerifyCode(CharSequence s) {
        mCodeVerify.setError(null);
    }

    @OnClick(R.id.btn_send)
    void onClickSend() {
        String phone = mPhoneEdit.getText().toString().trim();
        // Checks run in order, empty phone then unchecked terms, and each stops with a toast
        // before anything is sent.
        if (TextUtils.isEmpty(phone)) {
            Messages.showToast(this, R.string.input_phone_error, false);
            return;
        }
        if (!cbTerm.isChecked()) {
            Messages.showToast(this, R.string.accept_term_error, false);
            return;
        }
        hideKeyboard(mPhoneEdit);
        UserInfo userInfo = new UserInfo();
        userInfo.setPhoneFormat(new UserInfo.PhoneFormat(getIso(countryIndex), phone));
        // Visibility, set in onCreate from DeviceDB, is the only test for including the password.
        if (edtPassword.getVisibility() == View.VISIBLE) {
            userInfo.setPassword(edtPassword.getText().toString());
        }
        userInfo.setFleetId(DeviceDB.getInstance(this).getFleetId());
        // The Firebase instance token goes along as the device token.
        userInfo.setDeviceToken(FirebaseInstanceId.getInstance().getToken());
        JSONObject param = ServiceUtils.getJSONAuthorise(userInfo, this);
        String verifyCode = mCodeVerify.getText().toString().trim();
        // verifyCode is added only when something was typed; if the put fails, the error is
        // printed and the request still goes without it.
        if (!TextUtils.isEmpty(verifyCode)) {
            try {
                param.put("verifyCode", verifyCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The progress shown here is closed at the top of onSocketResponse.
        Messages.showProgress(this);
        RequestEvent requestEvent = new RequestEvent(param, QUPService.ACTION_REGISTER, this);
        // Mode 6 registers on the open socket; mode 4 connects first and registers on connect.
        requestEvent.setMode(QUPService.getInstance() != null && QUPService.getInstance().isConnectToServer() ? 6 : 4);
        callSocket(requestEvent);
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        // action is not read, so every reply delivered to this screen goes through the returnCode
        // switch.
        Messages.closeMessage();
        // A failed response, or a model that is not a JSONObject, counts as a connection error.
        if (!response.isSuccess() || !(response.getModel() instanceof JSONObject)) {
            Messages.showToast(this, R.string.error_connection, false);
            return;
        }
        JSONObject data = (JSONObject) response.getModel();
        // optInt turns a missing returnCode into 0, which falls to default.
        switch (data.optInt("returnCode")) {
            case 1:
                // Order matters: the update prompt wins over the car choice, and the car choice
                // comes up only when no plate number is stored. Each path finishes this screen, so
                // back does not return to it.
                if (NumberUtils.isOlderVersion(data.optString("currentRev"), "4.6.1800")) {
                    startActivity(UpdateActivity.class);
                } else if (TextUtils.isEmpty(SqlPersistentStore.getInstance(this).getPlateNumber())) {
                    startActivity(SelectCarActivity.class);
                } else {
                    startActivity(QUpMainActivity.class, new FragmentEvent(1));
                }
                finish();
                break;
            // 19 sends the driver to the agreement screen instead of signing straight in.
            case 19:
                startActivity(AgreementActivity.class);
                finish();
                break;
            // -1 keeps the form open with the generic connection error.
            case -1:
                Messages.showToast(this, R.string.error_connection, false);
                break;
            default:
                // Any other code shows the server's msg, or the local sign-in error when msg is
                // empty.
                String message = data.optString("msg");
                Messages.showToast(this, TextUtils.isEmpty(message) ? getString(R.string.sign_in_error) : message, true);
                break;
        }
    }

    @OnClick(R.id.tvForgotPass)
    void onForgotClick() {
        // Swaps panels and carries over the typed phone and country, so the driver need not enter
        // them again.
        findViewById(R.id.llSignIn).setVisibility(View.GONE);
        findViewById(R.id.llForgot).setVisibility(View.VISIBLE);
        edtPhoneForgot.setText(mPhoneEdit.getText());
        countryIndexForgot = countryIndex;
        showCountries();
    }

    @OnClick(R.id.btnSubmitForgot)
    void onSubmitForgotClick() {
        hideKeyboard(edtPhoneForgot);
    }

    /** Sends the reset request for the phone in the forgot panel and shows the server's answer. */
    @OnClick(R.id.btnSubmitForgot)
    void onResetPassword() {
        String phone = edtPhoneForgot.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Messages.showToast(this, R.string.input_phone_error, false);
            return;
        }
        Messages.showProgress(this);
        // The request body is {"phone": {"country": ISO, "number": phone}, "fleetId": ...}.
        HashMap<String, Object> phoneFormat = new HashMap<>();
        phoneFormat.put("country", getIso(countryIndexForgot));
        phoneFormat.put("number", phone);
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phoneFormat);
        params.put("fleetId", DeviceDB.getInstance(this).getFleetId());
        QUpRestAdapter.<QUpWebServiceApi>createApi(this, QUpWebServiceApi.class)
                .forgotPassword(params)
                .compose(Observables.apply())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(forgotResponse -> {
                    String message = forgotResponse.getMessage();
                    // Only returnCode 200 counts as sent. The server's message is preferred, with
                    // a local text for each outcome when it is empty.
                    boolean isSent = forgotResponse.getReturnCode() == 200;
                    if (TextUtils.isEmpty(message)) {
                        message = getString(isSent ? R.string.reset_password_sent : R.string.reset_password_error);
                    }
                    Messages.showToast(this, message, true);
                    if (isSent) {
                        // On success, back leaves the forgot panel for the sign-in panel.
                        onBackPressed();
                    }
                }, throwable -> Messages.showToast(this, R.string.error_connection, false));
    }

    @OnClick(R.id.tvTermOfUseSignup)
    void onClickTermOfUse() {
        Intent intent = new Intent(this, TermOfUseActivity.class);
        // The terms and privacy links open the same screen and differ only in fromAction: 1 here,
        // 2 below.
        intent.putExtra("fromAction", 1);
        startActivity(intent);
    }

    @OnClick(R.id.tvPrivacy)
    void onClickPrivacy() {
        Intent intent = new Intent(this, TermOfUseActivity.class);
        intent.putExtra("fromAction", 2);
        startActivity(intent);
    }

    @OnClick(R.id.llTOU)
    void onCheckBox() {
        // Tapping anywhere on the terms row toggles the checkbox.
        cbTerm.setChecked(!cbTerm.isChecked());
    }

    @Override
    public void onBackPressed() {
        // Back closes layers innermost first: the country list, then the forgot panel, and only
        // then the screen.
        if (listCountryView.getVisibility() == View.VISIBLE) {
            listCountryView.setVisibility(View.GONE);
        } else if (findViewById(R.id.llForgot).getVisibility() == View.VISIBLE) {
            findViewById(R.id.llForgot).setVisibility(View.GONE);
            findViewById(R.id.llSignIn).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}

package com.mivitra.taxidriver.client.feature.agreement;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends DriverActivity {

    @Inject ActionBar mActionBar;
    String emailSent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgreementWebView webView = findById(R.id.wvAgreement);
        TextView textView = findById(R.id.tvSendEmail);
        textView.setText(Html.fromHtml(getString(R.string.agreement_send_mail)));
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setTag(findViewById(R.id.layoutAgreement));
        webView.loadUrl("file:///android_asset/Android_MOTOZONE_Licensing_Agreement.html");
        mActionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.agreement_activity;
    }

    @OnClick(R.id.btnAgree)
    void onAgreeClick() {
        Messages.showProgress(this);
        RequestEvent requestEvent = new RequestEvent("agree", 10, this);
        callSocket(requestEvent);
    }

    private void disconnect() {
        RequestEvent requestEvent = new RequestEvent("disconnect", 5, this);
        callSocket(requestEvent);
    }

    @OnClick(R.id.tvSendEmail)
    void onSendMail() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        EditText edtEmailTo = dialogView.findViewById(R.id.edtEmailTo);
        Messages.showMessageConfirm(this, dialogView, R.string.cancel, R.string.send, () -> sendAgreementEmail(edtEmailTo));
    }

    void sendAgreementEmail(EditText edtEmailTo) {
        emailSent = edtEmailTo.getText().toString().trim();
        if (!TextUtils.isEmpty(emailSent)) {
            if (EmailValidator.validate(emailSent)) {
                Messages.showProgress(this);
                JSONObject requestObject = ServiceUtils.getJSONSendAgree(emailSent);
                RequestEvent requestEvent = new RequestEvent(requestObject, "sendMailApp", this);
                requestEvent.setMode(2);
                callSocket(requestEvent);
            } else {
                Messages.showToast(this, getString(R.string.invalidate_email), false);
            }
        } else {
            Messages.showToast(this, getString(R.string.null_email), false);
        }
    }

    @Override
    public void onSocketResponse(String action, AppResponse response) {
        if (response.isSuccess()) {
            switch (action) {
                case "getDriverInfo":
                    RequestEvent requestEvent = new RequestEvent("bookIn", this);
                    callSocket(requestEvent);
                    break;

                case "bookIn":
                    Messages.closeMessage();
                    if(Integer.parseInt(response.getModel().toString()) == Operation.BOOK_IN) {
                        SqlPersistentStore.getInstance(this).updateStatusDriver(Operation.BOOK_IN);
                    }
                    if(TextUtils.isEmpty(SqlPersistentStore.getInstance(this).getPlateNumber())) {
                        startActivity(SelectCarActivity.class);
                        finish();
                    }else {
                        startActivity(QUpMainActivity.class, new FragmentEvent(1));
                    }
                    break;

                case "sendMailApp":
                    Messages.closeMessage();
                    try {
                        String returnCode = ((JSONObject) response.getModel()).getString("returnCode");
                        if ("200".equals(returnCode)) {
                            Messages.showToast(this, String.format(getString(R.string.send_agree_ok), emailSent), false);
                        }else {
                            Messages.showToast(this, getString(R.string.send_agree_error), false);
                        }
                    } catch (JSONException e) {
                        Messages.showToast(this, getString(R.string.send_agree_error), false);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @OnClick(R.id.btnDecline)
    void onDeclineClick() {
        disconnect();
        QUPService.clearAllUserInfo(this);
        startActivity(SignInActivity.class);
        finish();
    }

    @Override
    public void onBackPressed() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}

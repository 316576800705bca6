package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.utils.JustifiedTextView;

public class AboutFragment extends DriverFragment{

    @BindView(R.id.txtWebsite)
    TextView txtWebsite;

    @BindView(R.id.txtTermsOfUsea)
    TextView txtTermsOfUse;

    @BindView(R.id.app_version)
    TextView mAppVersion;

    @BindView(R.id.tvEmailSupport)
    TextView tvEmailSupport;

    @BindView(R.id.tvIfYou)
    TextView tvIfYou;

    @BindView(R.id.firstText)
    JustifiedTextView textView;

    int linkColor;
    String emailSub;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.about);
        // Extract the support address from the formatted support string
        String emailSupport = getString(R.string.email_support_santa);
        int startIndex = 21;
        int endIndex = emailSupport.length() - 15;
        emailSub = emailSupport.substring(startIndex, endIndex);
        String version = getString(R.string.app_version);
        version = version + " 4.6.1800 (R28050)";
        mAppVersion.setText(version);

        linkColor = getColor(R.color.link_color);
        tvEmailSupport.setText(Html.fromHtml(getString(R.string.email_support_santa, String.valueOf(linkColor))));
        textView.setText(getString(R.string.app_textRule));
        if(!"micabdriver".equalsIgnoreCase("taxigroupdriver") || !"micabdriver".equalsIgnoreCase("taxigroupdrivermobile")) {
            txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if(TextUtils.isEmpty(emailSub)) {
            tvIfYou.setVisibility(View.GONE);
        }
        customTextView(txtTermsOfUse);
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {

    }

    private void customTextView(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.app_textRule1));
        spanTxt.append(getString(R.string.term_under));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onTermClick();
            }
        }, spanTxt.length() - getString(R.string.term_under).length(), spanTxt.length(), 0);

        spanTxt.append(getString(R.string.and_text));
        spanTxt.setSpan(new ForegroundColorSpan(Color.WHITE), getString(R.string.term_under).length() + getString(R.string.app_textRule1).length(), spanTxt.length(), 0);

        spanTxt.append(getString(R.string.privacy));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onPrivacyClick();
            }
        }, spanTxt.length() - getString(R.string.privacy).length(), spanTxt.length(), 0);

        spanTxt.append(getString(R.string.app_textRule2));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.about_activity;
    }

    protected void onTermClick() {
        if(!TextUtils.isEmpty(getString(R.string.link_term))) {
            Intent i = new Intent(getActivity(), TermOfUseActivity.class);
            i.putExtra("fromAction", 1);
            startActivity(i);
        }
    }

    protected void onPrivacyClick() {
        if(!TextUtils.isEmpty(getString(R.string.link_privacy))) {
            Intent i = new Intent(getActivity(), TermOfUseActivity.class);
            i.putExtra("fromAction", 2);
            startActivity(i);
        }
    }

    @OnClick(R.id.tvEmailSupport)
    protected void onEmailSupportClick() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailSub});
        // the mail subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }
}

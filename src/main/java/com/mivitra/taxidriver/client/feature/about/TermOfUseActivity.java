package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.utils.Messages;

public class TermOfUseActivity extends DriverActivity {

    @BindView(R.id.wvTermOfUse)
    WebView wvTerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvTerm.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Messages.closeMessage();
            }
        });
        Messages.showProgress(this);
        wvTerm.getSettings().setJavaScriptEnabled(true);
        Intent intent = getIntent();
        if (intent != null) {
            if(intent.getIntExtra("fromAction", 0) == 1) {
                if("micabdriver".equalsIgnoreCase("choferdriver")) {
                    wvTerm.loadUrl("http://docs.google.com/gview?embedded=true&url="+getString(R.string.link_term));
                }else {
                    wvTerm.loadUrl(getString(R.string.link_term));
                }

            }else {
                setTitle(getString(R.string.privacy));
                wvTerm.loadUrl(getString(R.string.link_privacy));
            }
        }
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.term_of_use_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }
}

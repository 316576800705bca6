/*
 * Chooses the prompt text from EXTRA_FORCE and, when forced, hides the two buttons that lead on,
 * leaving only the store link. Both of those buttons finish this screen after opening the main
 * screen.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;

/**
 * Asks the driver to update the app. Remind later and no thanks go on to the main screen; a forced
 * update (EXTRA_FORCE) hides both.
 */
public class UpdateActivity extends DriverActivity {

    public static final String EXTRA_FORCE = "forceUpdate";

    @BindView(R.id.btn_remind)
    Button btnRemind;
    @BindView(R.id.btn_no)
    Button btnNo;
    @BindView(R.id.txtUpdate)
    TextView txtUpdate;

    @Override
    protected int getLayoutResource() {
        return R.layout.update_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means not forced, so callers that start it plainly, as SignInActivity
        // does, get the optional prompt.
        boolean isForce = getIntent().getBooleanExtra(EXTRA_FORCE, false);
        txtUpdate.setText(isForce ? R.string.update_force_message : R.string.update_message);
        if (isForce) {
            btnRemind.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_update_now)
    void onUpdateClick() {
        try {
            // The market: scheme needs a store app; without one, ActivityNotFoundException falls
            // back to the web store page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @OnClick(R.id.btn_remind)
    void onRemindClick() {
        goToMain();
    }

    @OnClick(R.id.btn_no)
    void onNoThanksClick() {
        goToMain();
    }

    private void goToMain() {
        // Finishing after the start keeps back from returning to the prompt.
        startActivity(QUpMainActivity.class, new FragmentEvent(1));
        finish();
    }

    /**
     * A required override; this screen ignores socket replies.
     */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {

    }
}

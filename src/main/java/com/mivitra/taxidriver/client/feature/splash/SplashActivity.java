package com.mivitra.taxidriver.client.feature.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.json.JSONObject;

/**
 * Launcher. Starts QUPService, which signs a stored user in again (mode 4) and answers here. With
 * no stored user the service answers returnCode 2, and the driver goes to the fleet code screen,
 * or straight to sign-in when a fleet code is already stored.
 */
public class SplashActivity extends DriverActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.splash_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, QUPService.class));
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        if (!response.isSuccess() || !(response.getModel() instanceof JSONObject)) {
            return;
        }
        int returnCode = ((JSONObject) response.getModel()).optInt("returnCode");
        switch (returnCode) {
            case 1:
                startActivity(QUpMainActivity.class, new FragmentEvent(1));
                break;
            case 2:
                if (TextUtils.isEmpty(DeviceDB.getInstance(this).getFleetId())) {
                    startActivity(FleetCodeActivity.class);
                } else {
                    startActivity(SignInActivity.class);
                }
                break;
            default:
                // The stored user was refused: sign in again by hand.
                startActivity(SignInActivity.class);
                break;
        }
        finish();
    }
}

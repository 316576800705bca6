/*
 * Gives each screen its own child of the application graph. DriverActivity.onCreate builds it with
 * plus(new ActivityModule(this)) and then injects itself, so the action bar provided here belongs
 * to that activity. Because addsTo names AppModule, the bus and the other app-wide bindings are
 * resolved in the parent graph. library = true lets Dagger's compile-time check accept bindings
 * that the listed classes do not use.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.receipt.ClosedReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxidriver.client.feature.report.SettlementActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import dagger.Module;
import dagger.Provides;

/**
 * One screen's additions to the application graph: its action bar. Every class with injected
 * fields is listed: each DriverActivity (the base injects the bus) and QUPService.
 */
@Module(
        addsTo = DriverApplication.AppModule.class,
        injects = {
                QUPService.class,
                SplashActivity.class,
                FleetCodeActivity.class,
                SignInActivity.class,
                TermOfUseActivity.class,
                AgreementActivity.class,
                UpdateActivity.class,
                SelectCarActivity.class,
                QUpMainActivity.class,
                RequestActivity.class,
                MessagesActivity.class,
                NavigationActivity.class,
                InputCCActivity.class,
                ReceiptActivity.class,
                ReceiptDetailActivity.class,
                ClosedReceiptActivity.class,
                SettlementActivity.class
        },
        library = true)
public class ActivityModule {
    // The screen this child graph was built for; it lives only as long as that one injection's
    // graph.
    private final DriverActivity mActivity;

    public ActivityModule(DriverActivity activity) {
        mActivity = activity;
    }

    // Not scoped, so every injection asks the activity again.
    @Provides
    ActionBar provideActionBar() {
        // Runs during DriverActivity.onCreate, after setContentView. AppCompat returns null here
        // when the activity has no action bar.
        return mActivity.getSupportActionBar();
    }
}

/*
 * Screen shown for a closed receipt, whose only action is to go back to the main screen. The Done
 * menu item and the back key do the same thing: start QUpMainActivity with FragmentEvent(1),
 * finish this activity, and play the from_right_to_left enter animation with no exit animation.
 * Socket responses that arrive while it is open are ignored.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;

public class ClosedReceiptActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.closed_receipt_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is handled here; any other item goes to the base class.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.actionDone:
                startActivity(QUpMainActivity.class, new FragmentEvent(1));
                finish();
                // Called after finish so the transition applies to the switch back to the main
                // screen.
                overridePendingTransition(R.anim.from_right_to_left, 0);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Empty on purpose: no socket action changes this screen.
     */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {

    }

    @Override
    public void onBackPressed() {
        // Back returns to the main screen instead of the previous one
        startActivity(QUpMainActivity.class, new FragmentEvent(1));
        // Finishing keeps this screen off the back stack, so it is not shown again.
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }
}

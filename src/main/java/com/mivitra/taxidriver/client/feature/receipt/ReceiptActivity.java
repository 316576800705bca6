/*
 * Screen that shows the receipt list: on creation it places a new ReceiptFragment into the
 * receipt_frame container and sets the menu's receipts title. It ignores socket responses.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;

public class ReceiptActivity extends DriverActivity {
    @Override
    protected void onSocketResponse(String action, AppResponse response) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.receipt_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        ReceiptFragment fragment = new ReceiptFragment();
        // Uses replace rather than add, so the frame holds exactly one receipt fragment when the
        // transaction runs.
        fragmentManager.beginTransaction().replace(R.id.receipt_frame, fragment).commit();
        setTitle(R.string.menuReceipts);
    }
}

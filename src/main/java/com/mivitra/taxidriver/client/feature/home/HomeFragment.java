/*
 * Shows whether the driver is booked in or off and switches it. The state is read from the stored
 * Operation, and a tap sends the opposite action over the socket. The server's answer is stored
 * first and then shown. Bus events from the service, either a new Operation or a config change,
 * refresh the label and the button text.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.home.event.ChangeConfigEvent;
import com.squareup.otto.Subscribe;

/**
 * The main screen without a current job: the driver's state, booked in or off, and the button
 * that books in or off.
 */
public class HomeFragment extends DriverFragment {

    TextView tvDriverStatus;
    Button btnBookIn;

    @Override
    protected int getLayoutResource() {
        return R.layout.home_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvDriverStatus = view.findViewById(R.id.tvDriverStatus);
        btnBookIn = view.findViewById(R.id.btnBookIn);
        btnBookIn.setOnClickListener(v -> onBookInClick());
        setTitle(R.string.home);
        showStatus(getStatusDriver());
    }

    /**
     * A missing stored Operation counts as booked off, so the button then offers booking in.
     */
    private int getStatusDriver() {
        Operation operation = SqlPersistentStore.getInstance(getActivity()).getOperation();
        return operation == null ? Operation.BOOK_OFF : operation.getStatus();
    }

    private void showStatus(int status) {
        // Bus events can arrive before onViewCreated has bound the views.
        if (tvDriverStatus == null) {
            return;
        }
        // Any status other than BOOK_IN shows as booked off, and the button always offers the
        // opposite action.
        boolean isBookIn = status == Operation.BOOK_IN;
        tvDriverStatus.setText(isBookIn ? R.string.status_book_in : R.string.status_book_off);
        btnBookIn.setText(isBookIn ? R.string.book_off : R.string.book_in);
    }

    void onBookInClick() {
        // The action comes from the stored state, not from the button text: a stored BOOK_IN sends
        // ACTION_BOOK_OFF.
        boolean isBookIn = getStatusDriver() == Operation.BOOK_IN;
        Messages.showProgress(getActivity());
        callSocket(new RequestEvent(isBookIn ? QUPService.ACTION_BOOK_OFF : QUPService.ACTION_BOOK_IN, this));
    }

    /** The server answers "bookIn" and "bookOff" with the driver's new state: 1 booked in, 2 off. */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        Messages.closeMessage();
        if (!response.isSuccess() || response.getModel() == null) {
            Messages.showToast(getActivity(), R.string.error_connection, false);
            return;
        }
        // The model's text is parsed as the status number, e.g. "1" becomes booked in. The store
        // is written before the view, so the next tap's getStatusDriver() agrees with the screen.
        int status = Integer.parseInt(response.getModel().toString());
        SqlPersistentStore.getInstance(getActivity()).updateStatusDriver(status);
        showStatus(status);
    }

    /** Posted by the service when the server books the driver off (unavailable, end of shift). */
    @Subscribe
    public void onOperation(Operation operation) {
        // Only the shown status changes here; the store is not written.
        showStatus(operation.getStatus());
    }

    @Subscribe
    public void onChangeConfig(ChangeConfigEvent event) {
        // Skipped once the fragment is detached, since the store lookup needs the activity as
        // context.
        if (getActivity() != null) {
            showStatus(getStatusDriver());
        }
    }
}

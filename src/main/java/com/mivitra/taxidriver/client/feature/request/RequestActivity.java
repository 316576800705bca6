package com.mivitra.taxidriver.client.feature.request;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.network.response.AcceptResponse;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job offer (rqJob), a reservation offer (rqJobPre) or an assigned job, as QUPService hands it
 * on with the Book extra "rq". The service has already stored the booking. Accept keeps it and
 * opens the main screen on it; deny, a refused accept or the end of the offer's countdown drop it.
 * An assigned job needs no answer: it can only be acknowledged.
 * Every way out asks the service (mode 12) for the next queued offer.
 */
public class RequestActivity extends DriverActivity {

    private Book book;
    private CountDownTimer mTimer;
    private boolean isClosed;

    @Override
    protected int getLayoutResource() {
        return R.layout.request_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("rq");
        if (book == null) {
            finish();
            return;
        }
        TextView passenger = findViewById(R.id.tvOfferPassenger);
        TextView time = findViewById(R.id.tvOfferTime);
        TextView pickup = findViewById(R.id.tvOfferPickup);
        TextView destination = findViewById(R.id.tvOfferDestination);
        TextView estimate = findViewById(R.id.tvOfferEstimate);
        passenger.setText(book.getPsgName());
        // A pickup time marks a reservation; a now offer has none.
        String vehicle = book.getVehicleType() != null ? book.getVehicleType() + " - " : "";
        if (!TextUtils.isEmpty(book.getPickUpTime())) {
            time.setText(vehicle + DateUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), this));
        } else {
            time.setText(vehicle + getString(R.string.now));
        }
        if (book.getPickup() != null) {
            pickup.setText(book.getPickup().getAddress());
        }
        if (book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
            destination.setText(String.format("%s %s", getString(R.string.to), book.getDestination().getAddress()));
        } else {
            destination.setVisibility(View.GONE);
        }
        if (book.getFare() > 0) {
            estimate.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.estimate), NumberUtils.roundNumber(book.getCurrencyISO(), book.getFare())));
        } else {
            estimate.setVisibility(View.GONE);
        }
        findViewById(R.id.btnAccept).setOnClickListener(v -> onAcceptClick());
        findViewById(R.id.btnDeny).setOnClickListener(v -> onDenyClick());
        // An assigned job is the driver's already: it is only acknowledged.
        if (book.isAssignedJob()) {
            findViewById(R.id.btnDeny).setVisibility(View.GONE);
        }
        startCountdown();
    }

    /**
     * offerInterval is the time left for the offer, in milliseconds.
     */
    private void startCountdown() {
        if (TextUtils.isEmpty(book.getOfferInterval())) {
            return;
        }
        TextView countdown = findViewById(R.id.tvOfferCountdown);
        mTimer = new CountDownTimer(Long.parseLong(book.getOfferInterval()), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown.setText(getString(R.string.offer_expires, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                if (book.isAssignedJob()) {
                    closeOffer();
                } else {
                    dropOffer();
                }
            }
        }.start();
    }

    void onAcceptClick() {
        stopCountdown();
        if (book.isAssignedJob()) {
            startActivity(QUpMainActivity.class, new FragmentEvent(1, book));
            closeOffer();
            return;
        }
        try {
            Messages.showProgress(this);
            callSocket(new RequestEvent(new JSONObject().put("bookId", book.getBookId()), QUPService.ACTION_ACCEPT_JOB, this));
        } catch (JSONException e) {
            Messages.closeMessage();
            e.printStackTrace();
        }
    }

    void onDenyClick() {
        try {
            RequestEvent deny = new RequestEvent(new JSONObject().put("bookId", book.getBookId()), QUPService.ACTION_DENY_JOB, null);
            deny.setMode(1);
            callSocket(deny);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dropOffer();
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        if (!QUPService.ACTION_ACCEPT_JOB.equals(action)) {
            return;
        }
        Messages.closeMessage();
        AcceptResponse accept = response.isSuccess() ? AcceptResponse.get(response.getModel()) : null;
        if (accept != null && accept.getReturnCode() == 1) {
            // A started job goes straight to pickup; a reservation waits as confirmed.
            SqlPersistentStore store = SqlPersistentStore.getInstance(this);
            if (accept.isStart()) {
                book.setStatus(Book.BOOKED);
                book.setIsStartTrip(true);
                store.updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
            } else {
                book.setStatus(Book.CONFIRM);
                store.updateStatus(Book.CONFIRM, book.getBookId());
            }
            startActivity(QUpMainActivity.class, new FragmentEvent(1, book));
            closeOffer();
        } else {
            Messages.showToast(this, R.string.offer_taken, false);
            dropOffer();
        }
    }

    /**
     * Closes when the event lists this screen. The FinishEvent the service posts as it opens an
     * offer lists only MessagesActivity, so the offer it opens stays.
     */
    @Subscribe
    public void onFinishEvent(FinishEvent event) {
        if (!event.getClasses().contains(RequestActivity.class)) {
            return;
        }
        stopCountdown();
        isClosed = true;
        finish();
    }

    /**
     * A cancel push or a reconnect without a current booking takes the offer out of the store.
     */
    @Subscribe
    public void onTripEvent(TripEvent event) {
        if (event.getAction() == 6 && SqlPersistentStore.getInstance(this).getBooking(book.getBookId()) == null) {
            closeOffer();
        }
    }

    private void dropOffer() {
        if (isClosed) {
            return;
        }
        SqlPersistentStore.getInstance(this).deleteBook(book.getBookId());
        closeOffer();
    }

    private void closeOffer() {
        if (isClosed) {
            return;
        }
        isClosed = true;
        stopCountdown();
        finish();
        RequestEvent next = new RequestEvent(book, "removeQueue", null);
        next.setMode(12);
        callSocket(next);
    }

    private void stopCountdown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopCountdown();
        super.onDestroy();
    }
}

/*
 * Shows one booking's chat from the store and sends new messages. onCreate loads the booking named
 * by the "bookId" extra and closes at once if the store lacks it. onSendClick stores the outgoing
 * message as sending, then asks the service to deliver it. The list is rebuilt from the store
 * after each send and on each Message bus event, so it shows the stored delivered or failed
 * states. A FinishEvent that names this class closes the screen.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Chat of one booking (extra "bookId") with its passenger or dispatcher. Messages live in the
 * store; QUPService stores incoming ones and the delivered or failed state of sent ones, then
 * posts the Message on the bus, so each post reloads the list.
 */
public class MessagesActivity extends DriverActivity {

    /** A sent message waiting for the server's ack; 1 is delivered and 0 failed. */
    private static final int STATUS_SENDING = -1;

    /**
     * Loaded once in onCreate; later steps read the booking id and the passenger's and origin
     * fields from it.
     */
    private Book book;
    private EditText mMessageEdit;
    private MessageAdapter mAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.messages_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = SqlPersistentStore.getInstance(this).getBooking(getIntent().getStringExtra("bookId"));
        // A booking missing from the store closes the screen before any view is bound.
        if (book == null) {
            finish();
            return;
        }
        setTitle(book.getPsgName());
        mMessageEdit = findViewById(R.id.edtMessage);
        mAdapter = new MessageAdapter(this);
        ListView list = findViewById(R.id.lvMessages);
        list.setAdapter(mAdapter);
        findViewById(R.id.btnSendMessage).setOnClickListener(v -> onSendClick());
        loadMessages();
    }

    private void loadMessages() {
        // Replaces the whole list with the store's messages for this booking, in the order the
        // store returns them.
        mAdapter.clear();
        mAdapter.addAll(SqlPersistentStore.getInstance(this).getMessages(book.getBookId()));
    }

    void onSendClick() {
        String body = mMessageEdit.getText().toString().trim();
        // Whitespace-only text is ignored and left in the field.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        // The service waits for an ack with this id; acks are matched by the "chat-" prefix.
        String id = QUPService.ACTION_SEND_MESSAGE + "-" + UUID.randomUUID();
        // The send time is formatted for display and stored with the message.
        String time = DateUtils.formatDate(DateUtils.formatDatePickUpTime(new Date()), this);
        // Saved before the request goes out, so the row shows as sending at once; the service
        // later sets its status, found by this id, to 1 or 0.
        SqlPersistentStore.getInstance(this).addMessageReceiver(new Message(id, true, body, time, STATUS_SENDING), book.getBookId());
        RequestEvent event = new RequestEvent(ServiceUtils.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(),
                book.getBookId(), book.getPsgPhone(), body, id, book.getBookFrom()), QUPService.ACTION_SEND_MESSAGE, this);
        event.setMode(1);
        callSocket(event);
        // The field is cleared and the list reloaded so the new sending row appears.
        mMessageEdit.setText("");
        loadMessages();
    }

    @Subscribe
    public void onMessage(Message message) {
        // The posted Message itself is not read; the service has already stored the change, so a
        // reload shows it.
        loadMessages();
    }

    @Subscribe
    public void onFinishEvent(FinishEvent event) {
        // Only FinishEvents that list this class close it.
        if (event.getClasses().contains(MessagesActivity.class)) {
            finish();
        }
    }

    /**
     * Left empty because the send's outcome arrives as a stored status followed by a Message
     * event.
     */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {
    }

    /**
     * Each row is drawn from its Message alone: body, time, the delivery state for own messages,
     * and the side it aligns to.
     */
    private static class MessageAdapter extends ArrayAdapter<Message> {

        MessageAdapter(Context context) {
            super(context, R.layout.item_message, new ArrayList<>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given. The cast further down requires item_message's
            // root view to be a LinearLayout.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
            Message message = getItem(position);
            TextView body = view.findViewById(R.id.tvMessageBody);
            TextView info = view.findViewById(R.id.tvMessageInfo);
            body.setText(message.getBody());
            body.setBackgroundResource(message.isMine() ? R.color.trip_message_mine : R.color.trip_message_other);
            String time = message.getTime() != null ? message.getTime() : "";
            if (message.isMine()) {
                // Own messages show their state: 1 delivered, 0 failed, and any other value, such
                // as STATUS_SENDING's -1, as sending.
                int state = message.getStatus() == 1 ? R.string.message_delivered
                        : message.getStatus() == 0 ? R.string.message_failed : R.string.message_sending;
                // trim() drops the leading space when there is no time, so an empty time with the
                // delivered text shows just that text.
                info.setText(String.format("%s %s", time, getContext().getString(state)).trim());
            } else {
                info.setText(time);
            }
            // Own messages align to the end side and the other party's to the start.
            int gravity = message.isMine() ? Gravity.END : Gravity.START;
            ((LinearLayout) view).setGravity(gravity);
            return view;
        }
    }
}

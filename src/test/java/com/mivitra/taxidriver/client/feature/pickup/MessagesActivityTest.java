/*
 * Opens the chat screen from the pick-up page of an accepted job and checks both directions. A
 * typed message is sent to the server as a chat request and is listed with status 1. A chat push
 * from the server, carrying the same bookId, is then appended as the second row. item() reads
 * Message objects straight from the list adapter.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.core.model.book.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    private static Message item(ListView list, int position) {
        // Positions follow arrival order here: the sent message is at 0 and the pushed one is at
        // 1.
        return (Message) list.getAdapter().getItem(position);
    }

    @Test
    public void chatSentAndReceived() throws Exception {
        PickUpFragment page = (PickUpFragment) trip.accept(trip.offer("rqJob", TripRun.job()));
        TripRun.click(page.getView().findViewById(R.id.containMsg));
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                trip.run.waitForStarted(MessagesActivity.class)).setup().get();
        ListView list = chat.findViewById(R.id.lvMessages);

        ((EditText) chat.findViewById(R.id.edtMessage)).setText("On my way");
        TripRun.click(chat.findViewById(R.id.btnSendMessage));
        // The outgoing text must reach the server as a chat request before the list is checked.
        assertNotNull(trip.await("chat"));
        // Waits for both the row appearing and its status reaching 1, since both happen after the
        // send completes.
        AppRun.waitFor(() -> list.getCount() == 1 && item(list, 0).getStatus() == 1);
        assertEquals("On my way", item(list, 0).getBody());

        Map<String, Object> push = new HashMap<>();
        // The push reuses the bookId the chat was opened with, so it belongs to this conversation
        // and lands in the same list.
        push.put("bookId", chat.getIntent().getStringExtra("bookId"));
        push.put("body", "I am at the door");
        push.put("id", "chat-psg-1");
        trip.run.server.push("chat", push);
        AppRun.waitFor(() -> list.getCount() == 2);
        assertEquals("I am at the door", item(list, 1).getBody());
    }
}

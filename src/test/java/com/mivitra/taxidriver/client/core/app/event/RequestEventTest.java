/*
 * Plain JUnit checks of RequestEvent. A request built from an action and a listener starts in mode
 * 0 and can be resent only a bounded number of times. Equality, which the HashSet relies on,
 * depends on action and data but not on listener, mode or retry count.
 */
package com.mivitra.taxidriver.client.core.app.event;

import com.mivitra.taxidriver.client.core.service.QUpListener;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * The rules QUPService's queue and timeouts rest on.
 */
public class RequestEventTest {

    @Test
    public void aTimedOutRequestIsResentAFewTimesThenFails() {
        RequestEvent event = new RequestEvent("getMyTrips", (a, r) -> { });
        assertEquals("a plain request is sent with a reply and a timeout", 0, event.getMode());
        assertFalse("the service's own timeout applies", event.hasRetry());
        int resent = 0;
        // Counts setRetry calls until isOverRetry; the bound of ten stops a retry rule that never
        // ends from looping forever.
        while (!event.isOverRetry()) {
            event.setRetry();
            resent++;
            assertTrue("retries must end", resent < 10);
        }
        assertTrue(resent >= 1);
    }

    @Test
    public void theQueueKeepsOneRequestPerActionAndData() throws Exception {
        Set<RequestEvent> queue = new HashSet<>();
        QUpListener first = (a, r) -> { };
        QUpListener second = (a, r) -> { };
        RequestEvent parked = new RequestEvent(new JSONObject().put("bookId", "b1"), "pickup", first);
        queue.add(parked);

        // callSocketWithoutOn changes the mode and a timeout the retries of a parked request
        parked.setMode(1);
        parked.setRetry();
        // Still found after the mode and retry changes, so neither may enter hashCode or equals,
        // or the parked entry would be lost in the set.
        assertTrue(queue.contains(parked));

        // a newer equal request replaces the parked one (remove, then add)
        RequestEvent newer = new RequestEvent(new JSONObject().put("bookId", "b1"), "pickup", second);
        // remove succeeds although the listener differs, which shows the listener is left out of
        // equality.
        assertTrue(queue.remove(newer));
        queue.add(newer);
        assertEquals(1, queue.size());
        assertSame(second, queue.iterator().next().getListener());

        assertNotEquals(newer, new RequestEvent(new JSONObject().put("bookId", "b2"), "pickup", second));
        assertNotEquals(newer, new RequestEvent(new JSONObject().put("bookId", "b1"), "drop", second));
    }
}

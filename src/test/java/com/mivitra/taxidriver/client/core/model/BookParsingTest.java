/*
 * Parses server JSON into Book and Operation under Robolectric. It covers an offer with passenger,
 * places, services and flight info, and status words turned into Book codes, with a driver
 * confirmation taking over. It also covers explicit null driver objects, and currentBook given
 * either as an array or as a single object.
 */
package com.mivitra.taxidriver.client.core.model;

import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BookParsingTest {

    /**
     * An offered booking; pickUpTime 'Now' means no set time, and the destination's lat and lng
     * are joined as "lat,lng".
     */
    private static final String OFFER = "{bookId:'1042',status:'offered',offerInterval:'15000',bookFrom:'mDispatcher',"
            + "currencyISO:'USD',request:{pickUpTime:'Now',tip:10,pickup:{address:'1 Main St',lat:10.5,lng:106.25},"
            + "destination:{address:'Airport',lat:10.8,lng:106.65},"
            + "services:[{name:'Child seat',fee:2.5,type:'Optional',active:true}],"
            + "moreInfo:{flightInfo:{flightNumber:'123',airline:'XY'}}},"
            + "psgInfo:{firstName:'Ann',lastName:'Lee',phone:'+15550100'}}";

    @Test
    public void offerReadsPassengerPlacesServicesAndFlight() {
        Book book = Book.get(OFFER);
        assertEquals("1042", book.getBookId());
        assertEquals(Book.OFFERED, book.getStatus());
        assertNull("a \"Now\" pickup has no time", book.getPickUpTime());
        assertEquals("1 Main St", book.getPickup().getAddress());
        assertEquals("10.8,106.65", book.getDestination().getLatLngString());
        assertEquals(1, book.getServices().size());
        assertEquals(2.5, book.getServices().get(0).getFee(), 0);
        assertTrue(book.getServices().get(0).isActive());
        // Airline and flight number are joined with a spaced dash: XY and 123 give "XY - 123".
        assertEquals("XY - 123", book.getAirlineAndFlight());
    }

    @Test
    public void statusWordsBecomeCodes() {
        // The word 'arrived' maps to BOOKED, not to a code of its own, and an unknown word gives
        // NONE.
        assertEquals(Book.BOOKED, Book.get("{bookId:'1',status:'arrived'}").getStatus());
        assertEquals(Book.ENGAGED, Book.get("{bookId:'1',status:'engaged'}").getStatus());
        assertEquals(Book.CONFIRM, Book.get("{bookId:'1',status:'confirmed'}").getStatus());
        assertEquals(Book.NONE, Book.get("{bookId:'1',status:'whatever'}").getStatus());
        // the driver's confirmation overrides the top-level status
        assertEquals(Book.ENGAGED, Book.get("{bookId:'1',status:'booked',drvConfirm:{status:'engaged'}}").getStatus());
    }

    @Test
    public void nullDriverCancelOrConfirmIsRead() {
        // A key present with a null value must not stop parsing; the top-level status still
        // decides.
        assertEquals(Book.BOOKED, Book.get("{bookId:'1',status:'booked',drvCancel:null}").getStatus());
        assertEquals(Book.BOOKED, Book.get("{bookId:'1',status:'booked',drvConfirm:null}").getStatus());
    }

    @Test
    public void currentBookAsArrayOrObject() {
        // currentBook is read as a list whether the server sends an array, a single object (a
        // one-item list) or null (no list).
        Operation asArray = Operation.get("{status:'bookIn',currentBook:[{bookId:'1'},{bookId:'2'}]}");
        assertEquals(2, asArray.getCurrentBook().size());
        Operation asObject = Operation.get("{status:'bookOff',currentBook:{bookId:'3'}}");
        assertEquals("3", asObject.getCurrentBook().get(0).getBookId());
        assertEquals(Operation.BOOK_OFF, asObject.getStatus());
        assertNull(Operation.get("{status:'bookIn',currentBook:null}").getCurrentBook());
    }
}

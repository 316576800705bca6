/*
 * Exercises the card-entry activity. Cases are a typed card that is refused and then paid through
 * a one-time-code dialog, a camera scan filling the number, a card swiped on the reader and paid
 * with its raw tracks, Union Pay detection, and a driver balance top-up. Trip tests reach the
 * screen from a pending receipt through cardEntryForTrip; the others open it directly with
 * InputCCActivity.getIntent. fill() and type() write the fields, submit() fires the done menu
 * item, and sent requests are read from trip.run.server through PendingReceiptFragmentTest.sent.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.payment.CardType;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.unimag.reader.UniMagReader;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Card entry against the stand-in server: typed card (refused when invalid, paid after the
 * server's OTP step), camera scan, swipe on the reader, the Union Pay check and top-up.
 */
@RunWith(RobolectricTestRunner.class)
public class InputCCActivityTest {
    private TripRun trip;

    @Before
    public void setUp() throws Exception {
        trip = new TripRun();
    }

    @After
    public void tearDown() {
        trip.close();
    }

    /** The card entry that the pending receipt's "enter card" button opens. */
    private InputCCActivity cardEntryForTrip() {
        // Reuses the receipt test's helper to take a job to its pending receipt, then builds the
        // activity from the intent the enter-card button started.
        PendingReceiptFragment page = PendingReceiptFragmentTest.pendingReceipt(trip);
        TripRun.click(page.getView().findViewById(R.id.btnInput));
        Intent intent = trip.run.waitForStarted(InputCCActivity.class);
        return open(intent);
    }

    private static InputCCActivity open(Intent intent) {
        InputCCActivity activity = Robolectric.buildActivity(InputCCActivity.class, intent).setup().get();
        // Lets work queued during setup finish before the test touches the fields.
        AppRun.idle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fill(Activity activity, String number) {
        type(activity, R.id.edtCardHolder, "Ann Lee");
        type(activity, R.id.edtCardNumber, number);
        // Expiry is typed as four digits; the first test expects it sent as 12/2030.
        type(activity, R.id.edtExpDate, "1230");
        type(activity, R.id.edtCVV, "123");
    }

    private static void submit(InputCCActivity activity) {
        // Calls onOptionsItemSelected with a fake menu item, as a tap on done in the action bar
        // would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionDone));
        AppRun.idle();
    }

    @Test
    public void invalidCardIsRefusedValidOnePaidAfterTheOtpStep() throws Exception {
        // Makes the server ask for a one-time code, so payment produces a token plus an sms
        // request whose code the dialog needs.
        trip.run.server.configure("micab", Collections.singletonMap("cardVerification", "otp"));
        InputCCActivity activity = cardEntryForTrip();
        // This number differs from the accepted one only in its last digit. It is refused with a
        // toast, and no complete request reaches the server within 500 ms.
        fill(activity, "4242424242424241");
        submit(activity);
        assertEquals(activity.getString(R.string.error_card_number_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(trip.run.server.await("complete", 500));

        type(activity, R.id.edtCardNumber, "4242424242424242");
        submit(activity);
        // The first complete request carries the card number, the expiry and a token; the code
        // typed into the dialog is taken from the sms request that follows.
        Map<?, ?> sent = (Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "complete");
        assertEquals("4242424242424242", sent.get("cardNumber"));
        assertEquals("12/2030", sent.get("expiredDate"));
        assertNotNull(sent.get("token"));
        Map<?, ?> sms = (Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "sms");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.edtSMSCode) != null);
        AlertDialog otp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.otp), ((TextView) otp.findViewById(R.id.tvPIN)).getText().toString());
        ((EditText) otp.findViewById(R.id.edtSMSCode)).setText(String.valueOf(sms.get("code")));
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("OTP" + sms.get("code"), ((Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "complete")).get("data3ds"));
        assertNotNull(trip.run.waitForStarted(ClosedReceiptActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanResultFillsTheNumber() {
        InputCCActivity activity = open(InputCCActivity.getIntent(trip.main, 1, "{\"amount\":20}"));
        TripRun.click(activity.findViewById(R.id.btnScanCard));
        // The scan button starts the scanner for a result, and the test answers it directly with a
        // CreditCard in EXTRA_SCAN_RESULT.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4242424242424242", 12, 2030, null, null, null));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        // The number field shows the scanned digits in groups of four.
        assertEquals("4242 4242 4242 4242", ((TextView) activity.findViewById(R.id.edtCardNumber)).getText().toString());
    }

    @Test
    public void swipedCardIsPaidWithItsTracks() throws Exception {
        Map<String, Object> credit = new HashMap<>();
        credit.put("type", "credit");
        credit.put("gateway", "Bluefin");
        credit.put("isActive", true);
        // Pushes one active credit clearance house with a gateway set, then waits until the store
        // returns that gateway for credit.
        trip.run.server.push("changeSettingPayment",
                Collections.singletonMap("paymentClearanceHouses", Collections.singletonList(credit)));
        AppRun.waitFor(() -> SqlPersistentStore.getInstance(trip.main).getPaymentMethods("credit") != null
                && "Bluefin".equals(SqlPersistentStore.getInstance(trip.main).getPaymentMethods("credit").getGateway()));
        // Granted before the activity is created.
        shadowOf(trip.run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InputCCActivity activity = cardEntryForTrip();
        // attach() simulates connecting the reader; the status text must then become
        // ready_for_card before any swipe.
        UniMagReader.getInstance().attach();
        String ready = activity.getString(R.string.ready_for_card);
        AppRun.waitFor(() -> ready.equals(((TextView) activity.findViewById(R.id.tvStatus)).getText().toString()));

        // Data without card tracks is answered with the swipe_card_failed toast.
        UniMagReader.getInstance().swipe("no stripe");
        AppRun.idle();
        assertEquals(activity.getString(R.string.swipe_card_failed), ShadowToast.getTextOfLatestToast());

        String tracks = "%B4242424242424242^LEE/ANN^3012101?;4242424242424242=3012101?";
        UniMagReader.getInstance().swipe(tracks);
        Map<?, ?> sent = (Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "complete");
        // A swiped card is sent as paymentType 4, with the track string passed through unchanged.
        assertEquals(4, ((Number) sent.get("paymentType")).intValue());
        assertEquals(tracks, sent.get("cardTracks"));
        assertNotNull(trip.run.waitForStarted(ClosedReceiptActivity.class));
        // Detached at the end so the reader singleton is not left attached.
        UniMagReader.getInstance().detach();
    }

    @Test
    public void unionPayCardIsDetectedByTheFleetsCheck() {
        // Stores a fleet code setting, which the test expects to turn on the Union Pay check.
        DeviceDB.getInstance(trip.main).addFleetCodeAndPasswordSetting("avisbudget", false);
        InputCCActivity activity = open(InputCCActivity.getIntent(trip.main, 1, "{\"amount\":20}"));
        type(activity, R.id.edtCardNumber, "6212345678901232");
        View union = activity.findViewById(R.id.llForUnion);
        // The Union Pay section appears asynchronously after the number is typed, so the test
        // waits before reading the card type.
        AppRun.waitFor(() -> union.getVisibility() == View.VISIBLE);
        assertEquals(CardType.UNION_PAY, activity.mCardEt.getCardType());
    }

    @Test
    public void topUpChargesTheCardAndCloses() throws Exception {
        InputCCActivity activity = open(InputCCActivity.getIntent(trip.main, 1, "{\"amount\":20}"));
        fill(activity, "4242424242424242");
        // Top-up also fills the billing address fields, including country.
        type(activity, R.id.edtAddress, "1 Main St");
        type(activity, R.id.editCity, "Washington");
        type(activity, R.id.edtPostalCode, "20001");
        type(activity, R.id.spnCountry, "United States");
        submit(activity);
        Map<?, ?> sent = (Map<?, ?>) PendingReceiptFragmentTest.sent(trip, "topupDriverBalance");
        // The amount from the intent's JSON, 20, is what the topupDriverBalance request carries.
        assertEquals(20, ((Number) sent.get("amount")).intValue());
        AppRun.waitFor(activity::isFinishing);
        // Success finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

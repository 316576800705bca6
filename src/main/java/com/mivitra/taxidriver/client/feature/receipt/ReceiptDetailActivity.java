/*
 * Shows one receipt taken from the launching intent as a fare summary. Optional rows such as tech
 * fee, booking fee, tax, tip and the minimum label are shown or hidden by the receipt's flags.
 * Tapping the subtotal opens a breakdown dialog, which can open an additional-services list whose
 * Back button returns to it, so the two dialogs share the receipt and the stored breakdown dialog.
 * The options menu either sends an email request over the socket, handled on reply in
 * onSocketResponse, or hands the receipt to the print helper. A scroll toggle keeps its expanded
 * state in isSlidedInfo.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.utils.AnimationUtils;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.PrintUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDetailActivity extends DriverActivity{
    /**
     * Injected action bar whose title initReceipt sets to the booking ID.
     */
    @Inject
    ActionBar mActionBar;
    /**
     * Breakdown dialog kept in a field so the services list's Back button can show it again after
     * it was cancelled; each subtotal tap replaces it with a new dialog.
     */
    AlertDialog mAlertDialog;
    /**
     * Starts false and is inverted by every scroll tap; the scroll animation receives it as the
     * state before the tap, and tapping the email field also inverts it.
     */
    private boolean isSlidedInfo = false;

    @BindView(R.id.tbScrollReceipt)
    TableLayout tbScrollReceipt;
    @BindView(R.id.ivScrollReceiptDetail)
    ImageView ivScrollReceiptDetail;
    @BindView(R.id.llSrc)
    LinearLayout llSrc;
    /**
     * Trimmed address read when Send is tapped, kept so the success toast can name it once the
     * socket reply arrives.
     */
    private String emailSent;

    /**
     * Every view and dialog reads from this receipt, so it must be set before initReceipt runs.
     */
    private Receipt receipt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSlidedInfo = false;
        // If the extra is missing, receipt stays null and the first getter in initReceipt fails.
        receipt = (Receipt) getIntent().getSerializableExtra("receipt");
        initReceipt();
    }
    @Override
    protected int getLayoutResource() {
        return R.layout.receipt_detail_activity;
    }
    /**
     * Fills the fixed rows, formatting all amounts with the receipt's currency code, then hides
     * each optional row whose flag is off; rows left untouched keep their layout text.
     */
    private void initReceipt(){
        String cur = receipt.getCurrencyISO();
        mActionBar.setTitle(getString(R.string.bookID)+": "+receipt.getBookId());
        ((TextView) findById(R.id.tvAddressFromReceiptDetail)).setText(receipt.getPickup());
        ((TextView) findById(R.id.tvAddressToReceiptDetail)).setText(receipt.getDestination());
        // For the placeholder name "--- ---" the customer field keeps its layout text; a booking
        // from "Car-hailing" (exact case) shows the fixed cab-hailing label in place of the name.
        if (!receipt.getCustomerName().equals("--- ---")){
            ((TextView) findById(R.id.tvCustomer)).setText(receipt.getCustomerName());
            if ("Car-hailing".equals(receipt.getBookFrom())){
                ((TextView) findById(R.id.tvCustomer)).setText(R.string.cab_hailing);
            }
        }
        ((TextView) findById(R.id.tvStatus)).setText(receipt.getPaiByString());
        ((TextView) findById(R.id.tvSubtotal)).setText(NumberUtils.roundNumber(cur, receipt.getSubTotal()));
        ((TextView) findById(R.id.tvTaxReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getTax()));
        ((TextView) findById(R.id.tvFareReceiptDetail)).setText(NumberUtils.roundNumber(cur, receipt.getFare()));
        ((TextView) findById(R.id.tvPromotionReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getPromoAmount()));
        ((TextView) findById(R.id.tvTotalCloseReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getTotal()));
        if (receipt.isTechFeeActive()){
            ((TextView) findById(R.id.tvTechFeeReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getTechFee()));
        } else {
            findById(R.id.rlTF).setVisibility(View.GONE);
        }
        // The booking fee row shows the partner commission when its flag is on or the source is
        // Partner or mDispatcher, compared without case; for example a "partner" booking with the
        // flag off still shows the row.
        if ((receipt.isBookingFeeActive()) || ("Partner".equalsIgnoreCase(receipt.getBookFrom())) || ("mDispatcher".equalsIgnoreCase(receipt.getBookFrom()))){
            ((TextView) findById(R.id.tvBookingFee)).setText(NumberUtils.roundNumber(cur,receipt.getPartnerCommission()));
        } else {
            findById(R.id.rlBookingFee).setVisibility(View.GONE);
        }
        if (receipt.isTaxActive()) {
            ((TextView) findById(R.id.tvTaxReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getTax()));
        } else {
            findById(R.id.rlTax).setVisibility(View.GONE);
        }
        // Only the value 1 shows the minimum label; 0 or any other value hides it.
        if (receipt.getIsMinimum()==1) {
            findById(R.id.tvMinimum).setVisibility(View.VISIBLE);
        }else {
            findById(R.id.tvMinimum).setVisibility(View.GONE);
        }
        if (receipt.isTipActive()) {
            ((TextView) findById(R.id.tvTipReceipt)).setText(NumberUtils.roundNumber(cur, receipt.getTip()));
        } else {
            findById(R.id.rlTipRCDT).setVisibility(View.GONE);
        }
    }
    @OnClick({ R.id.trStatus, R.id.trCustomer, R.id.view1 })
    void onStatusClick() {
    }
    @OnClick({ R.id.llSrc, R.id.ivScrollReceiptDetail})
    protected void onScrollClick() {
        AnimationUtils.scrollView(tbScrollReceipt,llSrc,ivScrollReceiptDetail,isSlidedInfo);
        isSlidedInfo=getImageScroll();
    }
    /**
     * Picks the icon from the current flag without changing it; the caller stores the returned
     * inverse.
     */
    boolean getImageScroll() {
        if (isSlidedInfo) {
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.up_scr);
        } else {
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.down_src);
        }
        return !isSlidedInfo;
    }
    /**
     * Builds a fresh breakdown on every tap. Each inactive charge is hidden together with its
     * paired view, and the service row is set visible or gone in both branches because it also
     * acts as the entry to the services list.
     */
    @OnClick(R.id.llSubtotal)
    void onSubTotalClick() {
        AlertDialog.Builder dialogBuilder = Messages.getBuilder(this);
        View customView = getLayoutInflater().inflate(R.layout.receipt_detail_dialog, null, false);
        dialogBuilder.setView(customView);
        String symbol = receipt.getCurrencyISO();
        ((TextView) customView.findViewById(R.id.tvBasicFare)).setText(NumberUtils.roundNumber(symbol, receipt.getFare()));
        ((TextView) customView.findViewById(R.id.tvSubTotal)).setText(NumberUtils.roundNumber(symbol, receipt.getSubTotal()));
        if (receipt.isServiceActive()){
            customView.findViewById(R.id.llAddlFee).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.viewADLF).setVisibility(View.VISIBLE);
            ((TextView) customView.findViewById(R.id.tvAddlFee)).setText(NumberUtils.roundNumber(symbol, receipt.getServiceFee()));
        } else  {
            customView.findViewById(R.id.llAddlFee).setVisibility(View.GONE);
            customView.findViewById(R.id.viewADLF).setVisibility(View.GONE);
        }
        if (receipt.getIsMinimum()==1) {
            customView.findViewById(R.id.tvMinimumDialog).setVisibility(View.VISIBLE);
        }else {
            customView.findViewById(R.id.tvMinimumDialog).setVisibility(View.GONE);
        }
        if (receipt.isAirportActive()) {
            ((TextView) customView.findViewById(R.id.tvAirportSurchg)).setText(NumberUtils.roundNumber(symbol, receipt.getAirportSurcharge()));
        } else {
            customView.findViewById(R.id.llAirportSurcharge).setVisibility(View.GONE);
            customView.findViewById(R.id.viewAF).setVisibility(View.GONE);
        }
        if (receipt.isHeavyTrafficActive()) {
            ((TextView) customView.findViewById(R.id.tvSurchg)).setText(NumberUtils.roundNumber(symbol,receipt.getHeavyTraffic()));
        } else {
            customView.findViewById(R.id.llSurcharge).setVisibility(View.GONE);
            customView.findViewById(R.id.viewHT).setVisibility(View.GONE);
        }
        if (receipt.isOtherFeeActive()) {
            ((TextView) customView.findViewById(R.id.tvOtherFee)).setText(NumberUtils.roundNumber(symbol, receipt.getOtherFees()));
        } else  {
            customView.findViewById(R.id.llOthersFee).setVisibility(View.GONE);
            customView.findViewById(R.id.viewOF).setVisibility(View.GONE);
        }
        if (receipt.isRushHourActive()){
            ((TextView) customView.findViewById(R.id.tvRushHour)).setText(NumberUtils.roundNumber(symbol, receipt.getRushHour()));
        } else  {
            customView.findViewById(R.id.llRushHour).setVisibility(View.GONE);
            customView.findViewById(R.id.viewRH).setVisibility(View.GONE);
        }
        if (receipt.isMeetDriverActive()){
            ((TextView) customView.findViewById(R.id.tvMeetDriver)).setText(NumberUtils.roundNumber(symbol, receipt.getMeetDriverFee()));
        } else  {
            customView.findViewById(R.id.llMeetDriver).setVisibility(View.GONE);
            customView.findViewById(R.id.viewMeet).setVisibility(View.GONE);
        }
        if (receipt.isTollFeeActive()){
            ((TextView) customView.findViewById(R.id.tvTollFee)).setText(NumberUtils.roundNumber(symbol, receipt.getTollFee()));
        } else  {
            customView.findViewById(R.id.llTollFee).setVisibility(View.GONE);
            customView.findViewById(R.id.viewTollFee).setVisibility(View.GONE);
        }
        // The null and empty check guards against opening an empty services list. Tapping the row
        // opens the services list and closes this dialog.
        customView.findViewById(R.id.llAddlFee).setOnClickListener(v -> {
            if ((receipt.getServices() != null) && (receipt.getServices().size()>0)) {
                onAdditionalServicesClick();
                // The dialog is cancelled, not dropped: the field still holds it, so the services
                // list can show it again.
                mAlertDialog.cancel();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.close), null);
        mAlertDialog = dialogBuilder.create();
        // getButton returns null until the dialog is shown, so the Close click is rewired in the
        // show listener and simply cancels the dialog.
        mAlertDialog.setOnShowListener(dialog -> {
            Button b = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setOnClickListener(v -> dialog.cancel());
        });
        mAlertDialog.show();
    }
    /**
     * Lists the receipt's services with an adapter given the receipt's currency code; it is only
     * reached from the service row, and only when that list is non-empty.
     */
    void onAdditionalServicesClick() {
        AlertDialog.Builder dialogBuilder = Messages.getBuilder(this);
        View customView = getLayoutInflater().inflate(R.layout.dialog_addl_services_fee, null, false);
        dialogBuilder.setView(customView);
        ListView listView = customView.findViewById(R.id.lvAddiFees);
        AdditionalServicesCompletedAdapter adapter = new AdditionalServicesCompletedAdapter(this);
        adapter.setCurrencyISO(receipt.getCurrencyISO());
        adapter.addAll(receipt.getServices());
        listView.setAdapter(adapter);
        dialogBuilder.setNegativeButton(getString(R.string.back), null);
        AlertDialog servicesDialog = dialogBuilder.create();
        servicesDialog.setOnShowListener(dialog -> {
            Button b = servicesDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Back closes the list and re-shows the stored breakdown dialog it was opened from.
            b.setOnClickListener(v -> {
                servicesDialog.cancel();
                mAlertDialog.show();
            });
        });
        servicesDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_email_receipt) {
            onEmailClick();
        } else if (item.getItemId() == R.id.action_printer) {
            onPrinterClick();
        } else {
            // Any other item, including the home button, closes the screen with the same slide
            // used by Back; every item is reported as handled.
            finish();
            overridePendingTransition(R.anim.from_right_to_left, 0);
        }
        return true;
    }
    private void onPrinterClick() {
        // The helper gets this activity, the receipt and the event bus and is not kept, so any
        // printing it does starts from its constructor.
        new PrintUtils(ReceiptDetailActivity.this, null, receipt, mBus);
    }
    /**
     * Shows a confirm dialog with an address field. The Send callback checks the trimmed input and
     * sends the request only when it is non-empty and valid; otherwise it only shows a toast.
     */
    private void onEmailClick() {
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        EditText edtEmailTo = view.findViewById(R.id.edtEmailTo);
        // Tapping the field sets the up icon and inverts isSlidedInfo without running the scroll
        // animation.
        edtEmailTo.setOnClickListener(v -> {
            ivScrollReceiptDetail.setBackgroundResource(R.drawable.up_scr);
            isSlidedInfo = !isSlidedInfo;
        });
        Messages.showMessageConfirm(ReceiptDetailActivity.this, view, R.string.cancel, R.string.send, () -> {
            emailSent = edtEmailTo.getText().toString().trim();
            if (!TextUtils.isEmpty(emailSent)) {
                if (EmailValidator.validate(emailSent)) {
                    // The progress shown here is closed in onSocketResponse when a successful
                    // response arrives.
                    Messages.showProgress(ReceiptDetailActivity.this);
                    // The body carries the address and book ID and is sent with the action name
                    // sendMailApp.
                    JSONObject object = ServiceUtils.getJSONSendReceipt(emailSent, receipt.getBookId(),true);
                    callSocket(new RequestEvent(object, "sendMailApp", ReceiptDetailActivity.this));
                } else {
                    Messages.showToast(ReceiptDetailActivity.this, getString(R.string.invalidate_email),false);
                }
            } else {
                Messages.showToast(ReceiptDetailActivity.this, getString(R.string.email_first),false);
            }
        });
    }
    @Override
    public void onSocketResponse(String action, AppResponse response) {
        // The action argument is not read; only a successful response is handled, by closing the
        // progress and checking returnCode.
        if (response.isSuccess()) {
            Messages.closeMessage();
            JSONObject model = (JSONObject) response.getModel();
            try {
                // returnCode is compared as the string "200" and any other value shows the error
                // toast; a model without returnCode goes to the catch, which prints the trace and
                // shows no toast.
                String code = model.getString("returnCode");
                if ("200".equals(code)) {
                    Messages.showToast(ReceiptDetailActivity.this, getString(R.string.send_receipt_ok,emailSent),true);
                } else {
                    Messages.showToast(ReceiptDetailActivity.this, getString(R.string.send_receipt_error),true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_email_print, menu);
        // Visibility is decided when the menu is built, so a meter that connects later does not
        // show the item until the menu is rebuilt.
        if ( !(getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED || BtMeterApplication.getAppInstance().isMeterConnected()) || !SqlPersistentStore.getInstance(this).isRequireHardwareMeter()) {
            // The printer item stays only when a meter is connected (the meter link or the
            // Bluetooth meter) and the store requires a hardware meter.
            menu.findItem(R.id.action_printer).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly with the slide animation instead of the default back handling,
        // matching the exit from the options menu.
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }
}

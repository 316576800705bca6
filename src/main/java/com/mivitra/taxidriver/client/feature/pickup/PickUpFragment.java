/*
 * Shows one booking before pickup and lets the driver act on it: start the trip, report arrival,
 * pick up, report a no-show or cancel, call the passenger, open messages, navigate and view flight
 * details. onViewCreated loads the booking from SqlPersistentStore by id, and initBook draws it.
 * Each action sends a socket request under an action key, and onSocketResponse passes successful
 * replies to a handler for that key. The handlers update the store and queue FragmentEvents. Otto
 * subscriptions redraw or leave the page when other parts of the app post booking, toolbar or
 * cancel events. The static pressArriveTime map keeps the arrive-button cooldown when the page is
 * rebuilt for the same booking.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.NoShowResponse;
import com.mivitra.taxidriver.client.core.network.response.PickUpResponse;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.currentjob.EventSetTitle;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.library.ui.PopupWindow;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every click handler and response handler dereferences book, so they assume onViewCreated
 * found the booking.
 */
public class PickUpFragment extends DriverFragment {

    @BindView(R.id.tvFlightInfo)
    TextView mFlightView;

    @BindView(R.id.tvTimePickUp)
    TextView mTimePickUpView;

    @BindView(R.id.tvCustomerName)
    TextView mCustomerNameView;

    @BindView(R.id.drawable_affiliate)
    ImageView draw_affiliate;

    @BindView(R.id.drawable_ride_sharing)
    ImageView drawable_ride_sharing;

    @BindView(R.id.tvAddressFrom)
    TextView mAddressFromView;

    @BindView(R.id.tvMeetGreet)
    TextView mMeetGreetView;

    @BindView(R.id.tvNote)
    TextView mNoteView;

    @BindView(R.id.tvHourly)
    TextView mHourlyView;

    @BindView(R.id.startTrip)
    Button startTrip;

    @BindView(R.id.containMsg)
    View mButtonMessage;

    @BindView(R.id.llFlightInfo)
    LinearLayout llFlightInfo;

    @BindView(R.id.tvEstimatePickUp)
    TextView tvEstimatePickUp;

    @BindView(R.id.btnArrived)
    Button mButtonArrived;

    @BindView(R.id.containPickUp)
    LinearLayout mContainPickUpView;

    @BindView(R.id.imvInfo)
    View imvInfo;

    /**
     * Found by hand rather than bound, so it is null when the layout has no containMeet view;
     * initBook checks for that.
     */
    private View imbMeetGreat;

    /**
     * The booking shown on the page. A matching TripEvent or UpdateBookEvent replaces it, and
     * onSaveInstanceState saves its id.
     */
    private Book book;

    /**
     * Keeps the number while the CALL_PHONE permission request is pending, so
     * onRequestPermissionsResult can dial it afterwards.
     */
    private String phone;

    /**
     * Request code that onRequestPermissionsResult compares against to recognise the
     * call-permission reply.
     */
    private final int REQUEST_CALL_PHONE = 105;

    /**
     * Static, so it is shared by every instance of this fragment. Key "time" holds the last arrive
     * press in epoch milliseconds as a string, and key "bookId" holds the booking it was for.
     * initBook creates the map and must run before onArrivedClick writes to it.
     */
    public static HashMap<String,String> pressArriveTime;

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // This view and the meet-greet button are optional in the layout, so they are looked up
        // without ButterKnife binding.
        imbMeetGreat = ButterKnife.findById(view, R.id.containMeet);

        View meetGreet = ButterKnife.findById(view,R.id.btnMeetGreat);
        if(meetGreet != null){
            meetGreet.setOnClickListener(v -> onMeetGreatClick());
        }
        Activity activity = getActivity();
        String bookId = null;
        // Saved state takes priority over the arguments because it holds the booking last shown,
        // which an event may have changed.
        if(savedInstanceState != null){
            bookId = savedInstanceState.getString("bookId");
        }else{
            if(getArguments() != null)
                bookId = getArguments().getString("bookId");
        }
        if(bookId != null)
            book = SqlPersistentStore.getInstance(activity).getBooking(bookId);
        // The id was missing or the store has no such booking, so the page goes back to the trips
        // list and draws nothing.
        if(book == null){
            goMyTrips();
        }else{
            // The stored arrive value is multiplied by 1000 to get milliseconds; for example, 30
            // becomes 30000. It must be set before initBook, which uses it for the cooldown.
            ARRIVE_INTERVAL = SqlPersistentStore.getInstance(activity).getArriveValue()*1000;
            try {
                // Clears the notification tagged "direct_tag" whose id is the booking id parsed as
                // an int. A non-numeric id throws, and the catch lets the page still draw.
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel("direct_tag", Integer.parseInt(book.getBookId()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            initBook();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the no-show menu item is handled here; every other item goes to the superclass.
        boolean result;
        switch (item.getItemId()){
            case R.id.actionNoShow :
                onNoShowMenuClick();
                result = true;
                break;
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Kept as a field so onDestroyView can dismiss a popup that is still open.
     */
    private PopupWindow pw;
    public void onNoShowMenuClick(){
        // The popup hangs below the toolbar's no-show item view. QuickActionView gets isStartTrip
        // so it can show choices that suit the trip state.
        View anchor = findViewByIdInActivity(R.id.actionNoShow);
        pw = new PopupWindow(anchor);
        QuickActionView view = new QuickActionView(getActivity(),book.isStartTrip());
        view.setListener(new QuickActionView.Listener() {
            @Override
            public void onNoShow() {
                // Each callback opens its confirm dialog first and then dismisses the popup.
                onNoShowClick();
                pw.dismiss();
            }

            @Override
            public void onCancel() {
                onCancelClick();
                pw.dismiss();
            }
        });
        pw.setContentView(view);
        pw.showLikePopDownMenu();
    }

    @Subscribe
    public void updateBook(TripEvent event){
        switch (event.getAction()){
            case 4:
                Book changedBook = (Book) event.getObject();
                // An edited booking is accepted when nothing is shown yet or when its id matches,
                // so edits to other bookings are ignored.
                if(book == null || book.getBookId().equals(changedBook.getBookId())){
                    book = changedBook;
                    initBook();
                }
                break;
            case 2:
                // QUPService stores a changed destination before posting it, so the page redraws
                // its booking from the store.
                Book stored = book == null ? null : SqlPersistentStore.getInstance(getActivity()).getBooking(book.getBookId());
                if(stored != null){
                    book = stored;
                    initBook();
                }
                break;
            case 6:
                // Closes any open progress dialog before queueing FragmentEvent 1.
                Messages.closeMessage();
                addQueueEvent(new FragmentEvent(1));
                break;
            default:break;
        }
    }

    /**
     * An edited note comes as UpdateBookEvent 4 and is shown like an edited booking.
     */
    @Subscribe
    public void updateNote(UpdateBookEvent event){
        if(event.getIsContinue() == 4){
            updateBook(new TripEvent(event.getBook(), 4));
        }
    }

    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent event){
        switch (event.getAction()){
            case 1:
                // Toolbar action 1 queues FragmentEvent 4, the same event goMyTrips queues.
                addQueueEvent(new FragmentEvent(4));
                break;
            default:break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.pickup_activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onViewCreated reads the full booking from the store again.
        if(book != null) outState.putString("bookId", book.getBookId());
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.imbNavigation)
    void onNavigationClick(){
        Activity activity = getActivity();
        // When checkMultiNavigation returns 0, the in-app NavigationActivity opens directly;
        // otherwise a chooser offers in-app, Google Maps and Waze, in the order of
        // R.array.navigation_option.
        if(SqlPersistentStore.getInstance(activity).checkMultiNavigation() == 0){
            Intent intent = NavigationActivity.getIntent(activity,book.getBookId(),false);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = Messages.getBuilder(activity);
            builder.setTitle(getString(R.string.select_navigation));
            builder.setItems(R.array.navigation_option, (dialog, which) -> {
                switch (which) {
                    case 0:
                        Intent intent = NavigationActivity.getIntent(activity,book.getBookId(),false);
                        startActivity(intent);
                        dialog.cancel();
                        break;
                    case 1:
                        try {
                            // A booking not in CONFIRM status gets a route from the current
                            // location to the pickup; a CONFIRM booking only marks the pickup
                            // point.
                            if (book.getStatus() != Book.CONFIRM) {
                                Location location = getCurrentLocation();
                                Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr="+ book.getPickup().getLatLngString() +"&output=classic&dg=brw");
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                // resolveActivity returns null when the Maps app is missing, so
                                // the same URI is opened without a package and any handler for it
                                // can take it.
                                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                } else {
                                    Intent nIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    startActivity(nIntent);
                                }
                            } else {
                                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + book.getPickup().getLatLngString());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                } else {
                                    Intent nIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    startActivity(nIntent);
                                }
                            }
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // getPackageInfo decides whether Waze is installed. If it is not, the
                        // store app is tried, and the web store page is used when no store app
                        // handles market links.
                        if (isPackageInstalled("com.waze", activity)) {
                            Location location = getCurrentLocation();
                            Uri navigation;
                            // Outside CONFIRM status, Waze navigates to the pickup. In CONFIRM
                            // status it centres on the current location at zoom 10. With no
                            // location it shows a toast, and the break leaves the chooser open.
                            if (book.getStatus() != Book.CONFIRM) {
                                navigation = Uri.parse("waze://?ll="+ book.getPickup().getLatLngString() +"&navigate=yes");
                            } else if (location != null) {
                                navigation = Uri.parse("waze://?ll=" + location.getLatitude() + "," + location.getLongitude() + "&z=10");
                            } else {
                                Messages.showToast(activity, R.string.waiting_location, false);
                                break;
                            }
                            // Reuses the intent variable declared under case 0. All cases of a
                            // switch share one scope, so this compiles even when case 0 did not
                            // run.
                            intent = new Intent(Intent.ACTION_VIEW, navigation);
                            startActivity(intent);
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
                            }
                        }
                        break;
                }
            }).setPositiveButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    void onMeetGreatClick() {
        // Passes the passenger name and the booking's status text, turned from its string resource
        // into a String.
        startActivity(MeetGreatActivity.getIntent(getActivity(), book.getPsgName(),getString(book.getStatusString())));
    }

    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that case is the false result.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @OnClick(R.id.imbCall)
    void onCallClick() {
        try {
            // This is the booking's passenger phone, which onGetPhoneResponse may already have
            // replaced with the masked number from the server.
            String phone = book.getPsgPhone();
            if (TextUtils.isEmpty(phone)) {
                Messages.showToast(getActivity(), R.string.none_phone, false);
            } else {
                // The confirm dialog uses the number as its title, and dialling happens only after
                // the driver taps call.
                Messages.showMessageTitleConfirm(getActivity(), phone, R.string.cancel, R.string.call, () -> callPhone(phone));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callPhone(String finalPhone) {
        // With the permission granted, ACTION_CALL dials at once. Otherwise the number is kept in
        // the phone field and the permission is requested; a granted reply calls this method
        // again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            String p = "tel: " + finalPhone;
            Intent call = new Intent( Intent.ACTION_CALL, Uri.parse( p ) );
            startActivity( call );
        } else {
            phone = finalPhone;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. A denial, or a different request code, goes to
        // the superclass.
        if(requestCode == REQUEST_CALL_PHONE && permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            callPhone(phone);
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void onNoShowClick() {
        Messages.showMessageConfirm(getActivity(),R.string.confirm_no_show, () -> {
            try {
                // The geo array is longitude first, then latitude, and the field is left out when
                // no location is known.
                JSONObject data = new JSONObject().put("bookId", book.getBookId());
                JSONArray geo = new JSONArray();
                Location location = getCurrentLocation();
                if(location != null){
                    geo.put(location.getLongitude());
                    geo.put(location.getLatitude());
                    data.put("geo",geo);
                }
                callSocket(data,"noShow");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @OnClick(R.id.startTrip)
    void onStartTripClick() {
        Activity activity = getActivity();
        Messages.showMessageConfirm(activity, R.string.confirm_start_trip, () -> {
            try{
                // The progress dialog opens before sending. It closes here on a JSON error, or in
                // onSocketResponse when a successful reply arrives.
                Messages.showProgress(activity);
                RequestEvent eventCall = new RequestEvent(new JSONObject()
                        .put("bookId", book.getBookId()), "startTrip",this);
                callSocket(eventCall);
            }catch (JSONException e) {
                Messages.closeMessage();
                e.printStackTrace();
            }
        });
    }

    void onCancelClick() {
        // The cancel request is sent only after the driver confirms.
        Messages.showMessageConfirm(getActivity(), R.string.comfirm_cancel,this::sendCancelRequest);
    }

    @OnClick(R.id.btnArrived)
    protected void onArrivedClick() {
        // The button is disabled and dimmed at once so repeated taps cannot send another arrive
        // before the cooldown ends.
        mButtonArrived.setClickable(false);
        mButtonArrived.setAlpha(0.3F);
        try {
            JSONObject data = new JSONObject().put("bookId", book.getBookId());

            // The second payload is latitude, longitude, then booking id, which is the reverse of
            // geo's coordinate order. Without a location the array stays empty.
            JSONArray pushLastLocation = new JSONArray();

            JSONArray geo = new JSONArray();
            Location location = getCurrentLocation();
            if (location != null) {
                geo.put(location.getLongitude());
                geo.put(location.getLatitude());
                pushLastLocation.put(location.getLatitude());
                pushLastLocation.put(location.getLongitude());
                data.put("geo", geo);
                pushLastLocation.put(book.getBookId());
            }
            callSocket(data,"arrive");
            // Sent as action "f1" in mode 1, with no fragment given as the receiver of the reply.
            RequestEvent requestEvent = new RequestEvent(pushLastLocation,"f1",null);
            requestEvent.setMode(1);
            callSocket(requestEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records when the arrive button was pressed and for which booking, so a rebuilt page can
        // work out how much cooldown remains.
        pressArriveTime.put("time",String.valueOf(System.currentTimeMillis()));
        pressArriveTime.put("bookId",book.getBookId());

        // The button is re-enabled only when the arrive limit is on; otherwise nothing here turns
        // it back on.
        if(SqlPersistentStore.getInstance(getActivity()).isArriveLimit()){
            mButtonArrived.postDelayed(enableArrived, ARRIVE_INTERVAL);
        }

    }

    // Delay in milliseconds before the arrived button is enabled again
    private int ARRIVE_INTERVAL = 0;

    /**
     * Restores full opacity and clickability. The null check covers a view that is no longer
     * bound, and onDestroyView removes any post still pending.
     */
    private Runnable enableArrived = new Runnable() {
        @Override
        public void run() {
            if(mButtonArrived != null) {
                mButtonArrived.setAlpha(1.0F);
                mButtonArrived.setClickable(true);
            }
        }
    };

    @OnClick(R.id.containMsg)
    protected void onMessagesClick() {
        Intent intent = new Intent(getActivity(),MessagesActivity.class);
        intent.putExtra("bookId",book.getBookId());
        // Opens the chat for this booking, with request code 1001.
        startActivityForResult(intent, 1001);
    }

    @OnClick(R.id.btnCustomerPickUp)
    protected void onPickUpClick() {
        Activity activity = getActivity();
        // Pickup from this button is refused only when both the hardware meter and force-meter
        // settings are on.
        boolean isForceMeter = SqlPersistentStore.getInstance(activity).getHardwareMeter() &&
                SqlPersistentStore.getInstance(activity).isForceMeter();
        // When the hardware meter is forced, a pickup from this button is refused. Only the
        // message differs, depending on whether either meter link shows a connection.
        // callSocketPickUpWithMeter is the path that does send "pickup" in that case.
        if(isForceMeter){
            // Counts as connected when either the Bluetooth connector state is STATE_CONNECTED or
            // the meter application reports a connected meter.
            boolean isConnectedPrinter = getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED ||
                    BtMeterApplication.getAppInstance().isMeterConnected();
            if(isConnectedPrinter){
                Messages.showMessage(activity, R.string.printer_connect_start_trip);
            } else {
                Messages.showMessage(activity, R.string.printer_not_connect_start_trip);
            }
            return;
        }

        Messages.showMessageConfirm(activity, R.string.confirm_pick_up, () -> {
            try {
                // The flag is set before sending. It is cleared on a JSON failure here, or at the
                // end of onPickupResponse.
                DriverActivity.isProcessingDropOff = true;
                JSONObject data = new JSONObject()
                        .put("bookId", book.getBookId());
                Location location = getCurrentLocation();
                if (location != null) {
                    JSONArray geo = new JSONArray();
                    geo.put(location.getLongitude());
                    geo.put(location.getLatitude());
                    data.put("geo", geo);
                }
                callSocket(data,"pickup");
            } catch (JSONException e) {
                DriverActivity.isProcessingDropOff = false;
                e.printStackTrace();
            }
        });
    }

    @OnClick(R.id.llFlightInfo)
    void onFlightInfoClick(){
        callSocketFlightInfo();
    }

    private void callSocketFlightInfo(){
        try {
            // Nothing is sent when the booking has no ident. The request carries the ident and
            // departure time and opens no progress dialog.
            if(!TextUtils.isEmpty(book.getIdent())) {
                JSONObject data = new JSONObject();
                data.put("ident", book.getIdent());
                data.put("departuretime", book.getDepartureTime());
                callSocket(new RequestEvent(data, "getFlightInfo", this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callSocketPickUpWithMeter(){
        try {
            // Unlike onPickUpClick, there is no confirm dialog and no geo field, and the flag and
            // progress are set before the payload is built.
            DriverActivity.isProcessingDropOff = true;
            Activity activity = getActivity();
            Messages.showProgress(activity);
            if(book == null)
                book = SqlPersistentStore.getInstance(activity).getBook().get(0);
            callSocket(new RequestEvent(new JSONObject()
                    .put("bookId", book.getBookId()), "pickup",this));
        } catch (JSONException e) {
            DriverActivity.isProcessingDropOff = false;
            e.printStackTrace();
        }
    }

    private void callSocket(Object data, String action){
        // Wraps the payload in a RequestEvent with this fragment as receiver, and opens the
        // progress dialog first so each response case can close it.
        Messages.showProgress(getActivity());
        callSocket(new RequestEvent(data,action,this));
    }

    @Override
    public void onSocketResponse(String key, AppResponse response) {
        // Only successful responses are handled; failures fall through with no action.
        if(response.isSuccess()){
            switch (key){
                case "arrive":
                    Messages.closeMessage();
                    // After a successful arrive, the flag is set both in memory and in the store,
                    // and EventSetTitle lets the title show the new state.
                    book.setIsArrived(true);
                    SqlPersistentStore
                            .getInstance(getActivity())
                            .updateStatus(book.getBookId(),true);
                    mBus.post(new EventSetTitle());
                    break;
                case "pickup":
                    Messages.closeMessage();
                    onPickupResponse(response.getModel());
                    break;
                case "noShow":
                    Messages.closeMessage();
                    onNoShowResponse(response.getModel());
                    break;
                case "startTrip":
                    Messages.closeMessage();
                    onStartTripResponse(response.getModel());
                    break;
                case "getMaskedPhoneNumber":
                    // These two requests opened no progress dialog, so these cases have none to
                    // close.
                    onGetPhoneResponse(response.getModel());
                    break;
                case "getFlightInfo":
                    onGetFlightInfo(response.getModel());
                    break;
                default:
                    break;
            }
        }
    }


    private void onGetFlightInfo(Object data){
        // The reply is cast to JSONObject, so any other model type throws ClassCastException.
        JSONObject object = (JSONObject) data;
        Activity activity = getActivity();
        // A detached fragment has no activity, and then no dialog is built.
        if(activity != null) {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_flight_info, null, false);
            TextView tv_air_name = ButterKnife.findById(view, R.id.tv_air_name);
            TextView tv_to_from = ButterKnife.findById(view, R.id.tv_to_from);
            TextView tv_status = ButterKnife.findById(view, R.id.tv_status);
            TextView tv_schedule_departure = ButterKnife.findById(view, R.id.tv_schedule_departure);
            TextView tv_schedule_arrival = ButterKnife.findById(view, R.id.tv_schedule_arrival);
            TextView tv_estimated_departure = ButterKnife.findById(view, R.id.tv_estimated_departure);
            TextView tv_estimated_arrival = ButterKnife.findById(view, R.id.tv_estimated_arrival);
            TextView tv_gate_departure = ButterKnife.findById(view, R.id.tv_gate_departure);
            TextView tv_gate_arrival = ButterKnife.findById(view, R.id.tv_gate_arrival);
            try {
                tv_air_name.setText(book.getAirlineAndFlight());
                // Each terminal and gate value falls back to "--" when missing or empty, so one
                // side shows, for example, "--  -  B4" text as terminal then gate.
                String terminal_orig = "--";
                if(object.has("terminal_orig") && !TextUtils.isEmpty(object.getString("terminal_orig"))){
                    terminal_orig = object.getString("terminal_orig");
                }
                String gate_orig = "--";
                if(object.has("gate_orig") && !TextUtils.isEmpty(object.getString("gate_orig"))){
                    gate_orig = object.getString("gate_orig");
                }
                tv_gate_departure.setText(terminal_orig + " - " + gate_orig);
                String terminal_dest = "--";
                if(object.has("terminal_dest") && !TextUtils.isEmpty(object.getString("terminal_dest"))){
                    terminal_dest = object.getString("terminal_dest");
                }
                String gate_dest = "--";
                if(object.has("gate_dest") && !TextUtils.isEmpty(object.getString("gate_dest"))){
                    gate_dest = object.getString("gate_dest");
                }
                tv_gate_arrival.setText(terminal_dest + " - " +gate_dest);

                // Times come in epoch seconds and are multiplied by 1000 for Date. For example, 90
                // becomes Date(90000). The pattern gives hour, minutes, AM/PM marker, short month,
                // day and year in the device locale.
                SimpleDateFormat formatter = new SimpleDateFormat( "h:mm aa, MMM dd yyyy", Locale.getDefault());
                // Scheduled departure and estimated arrival fall back to the booking's own times
                // when the field is missing or not positive; estimated departure has no fallback
                // and keeps the layout's text.
                if(object.has("filed_departuretime") && object.getLong("filed_departuretime") > 0){
                    tv_schedule_departure.setText(formatter.format(new Date(object.getLong("filed_departuretime")*1000L)));
                } else {
                    tv_schedule_departure.setText(formatter.format(new Date(book.getDepartureTime()*1000L)));
                }
                if(object.has("actualdeparturetime") && object.getLong("actualdeparturetime") > 0){
                    tv_estimated_departure.setText(formatter.format(new Date(object.getLong("actualdeparturetime")*1000L)));
                }
                if(object.has("estimatedarrivaltime") && object.getLong("estimatedarrivaltime") > 0){
                    tv_estimated_arrival.setText(formatter.format(new Date(object.getLong("estimatedarrivaltime")*1000L)));
                } else {
                    tv_estimated_arrival.setText(formatter.format(new Date(book.getArrivalTime()*1000L)));
                }

                if(object.has("histories")){
                    JSONArray histories = object.getJSONArray("histories");
                    if(histories != null && histories.length() >0){
                        // Only the last entry in histories is read. long_desc is optional, but a
                        // missing eventcode or flight throws, and the catch then leaves the later
                        // fields unset.
                        JSONObject notification = histories.getJSONObject(histories.length() - 1);
                        String longDesc = null;
                        if(notification.has("long_desc"))
                            longDesc = notification.getString("long_desc");
                        tv_to_from.setText(longDesc);

                        String eventCode = notification.getString("eventcode");
                        tv_status.setText(!TextUtils.isEmpty(eventCode) ? eventCode.toUpperCase() : "N/A");

                        JSONObject flight = notification.getJSONObject("flight");
                        if(flight.has("filed_arrivaltime") && flight.getLong("filed_arrivaltime") > 0){
                            tv_schedule_arrival.setText(formatter.format(new Date(flight.getLong("filed_arrivaltime")*1000L)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The dialog opens even after a parse error, showing whichever fields were filled.
            Messages.getBuilder(activity).setView(view)
                    .setPositiveButton(R.string.close, (dialog, which) -> dialog.cancel())
                    .show();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes a pending enableArrived post and closes the popup before the view is torn down.
        if(mButtonArrived != null)
            mButtonArrived.removeCallbacks(enableArrived);
        if(pw != null)
            pw.dismiss();
        super.onDestroyView();
    }

    private void onGetPhoneResponse(Object data){
        try {
            JSONArray array = (JSONArray) data;
            // The first array element is the masked number. A CONFIRM booking uses the store's
            // getPhone value instead, and any other status takes the masked number.
            if(array.length() > 0 && !TextUtils.isEmpty(array.getString(0))){
                if(book.getStatus() == Book.CONFIRM){
                    book.setPsgPhone( SqlPersistentStore.getInstance(getActivity()).getPhone());
                }else{
                    book.setPsgPhone(array.getString(0));
                }
            }else if(book.getStatus() == Book.BOOKED || book.getStatus() == Book.CONFIRM){
                // With no masked number, BOOKED and CONFIRM bookings show name and phone together;
                // for example, name A and phone B gives "A/ B".
                mCustomerNameView.setText(String.format("%s/ %s", book.getPsgName(), book.getPsgPhone()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStartTripResponse(Object data) {
        JSONObject object = (JSONObject) data;
        // A missing or unreadable code stays 0 and ends in the default error message.
        int code = 0;
        try {
            code = object.getInt( "code" );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            case 1:
                // Code 1 marks the booking BOOKED and started in memory and in the store, clears
                // the join-queue flag, deletes the reminder and queues FragmentEvent 1 with the
                // booking.
                book.setStatus(Book.BOOKED);
                book.setIsStartTrip(true);
                Activity activity = getActivity();
                SqlPersistentStore.getInstance(activity).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
                SqlPersistentStore.getInstance(activity).setJoinQueue(false);
                HandleServerAction.deleteRemind(activity, book.getBookId());
                addQueueEvent(new FragmentEvent(1,book));
                break;
            case 2:
                Messages.showMessage(getActivity(), R.string.has_other_job);
                break;
            case 3:
                Messages.showMessage(getActivity(), R.string.driver_is_book_off);
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    @Subscribe
    public void onCancelResponse(CancelResultEvent cancelEvent){
        // The event object is unboxed to int, so it must be an Integer.
        int code = (int) cancelEvent.getObject();
        switch (code){
            case 1:
                // Code 1 leaves the page only when the trip has not started; otherwise nothing
                // happens here.
                if(!book.isStartTrip()) {
                    Messages.closeMessage();
                    goMyTrips();
                }
                break;
            case 2:
                Messages.showMessage(getActivity(),R.string.inform_job_cancel_as_customer,
                        this::goMyTrips);
                break;
            case 3:
                Activity activity = getActivity();
                // Code 3 offers to call the phone from the store, or to continue, which does
                // nothing.
                Messages.showMessageConfirm(activity, R.string.inform_job_overtime_cancel,
                        R.string.call, R.string.continue_ride,() -> {
                            try {
                                String phone = SqlPersistentStore.getInstance(activity).getPhone();
                                callPhone(phone);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },() -> {});
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }

    }

    final void goMyTrips(){
        // FragmentEvent 4 is the event queued to reach the trips list.
        addQueueEvent(new FragmentEvent(4));
    }

    private void onPickupResponse(Object data) {
        PickUpResponse response = PickUpResponse.get(data);
        switch (response.getReturnCode()) {
            case 1:
                // A reply for another booking returns here, before the flag reset at the end, so
                // isProcessingDropOff stays set.
                if(!book.getBookId().equals(response.getBookId()))
                    return;
                // On success this clears carInfoTrip, removes the booking's tracking and messages,
                // stores ENGAGED status, queues FragmentEvent 1 with the booking and wakes the
                // pickup service.
                DriverActivity.carInfoTrip = null;
                Activity activity = getActivity();
                SqlPersistentStore.getInstance(activity).cleanTrackingAndMessage(book.getBookId());
                SqlPersistentStore.getInstance(activity).updateStatus(Book.ENGAGED,book.getBookId());
                addQueueEvent(new FragmentEvent(1,book));

                wakeUpServicePickUp(book.getBookId());

                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
        DriverActivity.isProcessingDropOff = false;
    }

    private void onNoShowResponse(Object data){
        NoShowResponse response = NoShowResponse.get(data);
        int result = response.getReturnCode();
        switch (result){
            case 1:
                Activity activity = getActivity();
                // A driver no longer on shift is set to BOOK_OFF in the store, and the same
                // Operation is posted on the bus.
                if(!response.isOnShift()){
                    SqlPersistentStore.getInstance(activity).updateStatusDriver(Operation.BOOK_OFF);
                    mBus.post(new Operation(Operation.BOOK_OFF));
                }
                // The booking is deleted from the store before FragmentEvent 1 is queued.
                SqlPersistentStore.getInstance(activity).deleteBook(book.getBookId());
                addQueueEvent(new FragmentEvent(1));
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    private void initBook(){
        // The map is created here on the first draw and is reused by every later instance.
        if(pressArriveTime == null){
            pressArriveTime = new HashMap<>();
        }

        // With no earlier press recorded for this booking, the delay equals the full interval, so
        // the check below leaves the button alone.
        long timeArriveDelay = ARRIVE_INTERVAL;
        if(!TextUtils.isEmpty(pressArriveTime.get("time")) && book.getBookId().equals(pressArriveTime.get("bookId"))){
            // The time since the last arrive press; for example, a press 10000 ms ago gives 10000.
            timeArriveDelay = System.currentTimeMillis() - Long.valueOf(pressArriveTime.get("time"));
        }
        Activity activity = getActivity();

        // The cooldown applies when the arrive limit is on or the driver has not yet arrived. An
        // arrived booking without the limit keeps the button disabled.
        if(SqlPersistentStore.getInstance(activity).isArriveLimit() || !book.isArrived()){
            // With a 30000 ms interval and a 10000 ms delay, 10000 < 29000, so the button is
            // disabled and enabled again after 20000 ms. Less than one second left is ignored.
            if(timeArriveDelay < (ARRIVE_INTERVAL - 1000)) {
                mButtonArrived.setClickable(false);
                mButtonArrived.setAlpha(0.3F);
                mButtonArrived.postDelayed(enableArrived, ARRIVE_INTERVAL - timeArriveDelay);
            }
        } else {
            mButtonArrived.setClickable(false);
            mButtonArrived.setAlpha(0.3F);
        }

        mBus.post(new EventSetTitle());
        mCustomerNameView.setText(book.getPsgName());
        // Rank 1 puts a star at the end of the name; any other rank clears the drawables.
        if(book.getRank() == 1){
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
        } else {
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Pricing type 1 shows the affiliate icon, and the ride-sharing icon follows
        // isDispatchRideSharing.
        if(book.getPricingType() == 1){
            draw_affiliate.setVisibility(View.VISIBLE);
        } else {
            draw_affiliate.setVisibility(View.GONE);
        }

        if(book.isDispatchRideSharing()){
            drawable_ride_sharing.setVisibility(View.VISIBLE);
        } else {
            drawable_ride_sharing.setVisibility(View.GONE);
        }

        String veh = book.getVehicleType();

        boolean isHideDes;
        // A booking with a pickup time uses the isHideDesRV setting and shows the formatted time;
        // one without uses isHideDesOD and shows the now string. Both are looked up by vehicle
        // type.
        if(!TextUtils.isEmpty(book.getPickUpTime())){
            isHideDes = SqlPersistentStore.getInstance(activity).isHideDesRV(book.getVehicleType());
            veh += " - " + DateUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), activity);
        }else {
            veh += " - " + getString(R.string.now);
            isHideDes =  SqlPersistentStore.getInstance(activity).isHideDesOD(book.getVehicleType());
        }
        mAddressFromView.setText(book.getPickup().getAddress());
        // Unless hidden, a destination with an address is added under the "to" label with blank
        // lines between the parts.
        if(!isHideDes){
            if(book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())){
                String addressTo = String.format("%s \n\n %s", getString(R.string.to), book.getDestination().getAddress());
                mAddressFromView.setText(String.format("%s \n\n %s ", book.getPickup().getAddress(), addressTo));
            }
        }

        boolean isShowETA = SqlPersistentStore.getInstance(activity).isEa(book.getVehicleType());
        // The estimate shows only when isEa is true for the vehicle type and the fare is positive;
        // its text is set either way.
        tvEstimatePickUp.setVisibility(isShowETA && book.getFare() > 0 ? View.VISIBLE : View.GONE);
        String fare = String.format(Locale.getDefault(), "%s %s", getString(R.string.estimate), NumberUtils.roundNumber(book.getCurrencyISO(), book.getFare()));
        tvEstimatePickUp.setText(fare);
        mTimePickUpView.setText(veh);

        String note = getString(R.string.notes)+ ": ";
        if(!TextUtils.isEmpty(book.getNote())){
            note = note + book.getNote();
        }
        mNoteView.setText(note);
        // Type 1 shows the layout's own text, type 0 shows the on-curb text, and any other type
        // hides the row.
        if (book.getType() == 1) {
            mMeetGreetView.setVisibility(View.VISIBLE);
        } else if(book.getType() == 0){
            mMeetGreetView.setVisibility(View.VISIBLE);
            mMeetGreetView.setText(R.string.on_curb);
        } else {
            mMeetGreetView.setVisibility(View.GONE);
        }

        if(book.hasFlightInfo()){
            mFlightView.setText(book.getAirlineAndFlight());
        }else{
            // Without flight info, the flight row is hidden. getView must be non-null here, which
            // holds when initBook runs from onViewCreated.
            llFlightInfo.setVisibility(View.GONE);
            // Hidden along with the flight row.
            getView().findViewById(R.id.viGone).setVisibility(View.GONE);
        }

        // A package rate name shows in the hourly row; it is hidden otherwise.
        if(!TextUtils.isEmpty(book.getPackageRateName())){
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(book.getPackageRateName());
        }else{
            mHourlyView.setVisibility(View.GONE);
        }

        // Round trip bookings
        if (book.getTypeMode() == 4) {
            // This runs after the package rate block, so round-trip text replaces any package
            // name.
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(R.string.round_trip);
        }

        // Before the trip starts, the options menu is on, the pickup controls are hidden and only
        // the start-trip button shows. Once started, the pickup container shows, and a booking
        // with canceled equal to 1 opens a pending progress dialog.
        if (!book.isStartTrip()){
            setHasOptionsMenu(true);
            if(imbMeetGreat != null)
                imbMeetGreat.setVisibility(View.GONE);
            mContainPickUpView.setVisibility(View.GONE);
            mButtonMessage.setVisibility(View.GONE);
            startTrip.setVisibility(View.VISIBLE);
            mBus.post(new ToolBarNavigationEvent(0));
            setTitle(getTitle());
        } else {
            if(book.getCanceled() == 1){
                Messages.showProgress(activity, R.string.pending);
            }

            // Bookings whose source is "mDispatcher" hide the message button.
            if ("mDispatcher".equals(book.getBookFrom())) {
                mButtonMessage.setVisibility(View.GONE);
            }
            mContainPickUpView.setVisibility(View.VISIBLE);
            startTrip.setVisibility(View.GONE);
        }

        // The info icon shows only for bookings with an ident, the same condition
        // callSocketFlightInfo checks.
        imvInfo.setVisibility(!TextUtils.isEmpty(book.getIdent()) ? View.VISIBLE : View.GONE);
        // Every redraw sends a new masked-phone request.
        callSocketGetPhone();
    }

    public String getTitle() {
        // WordUtils.capitalize upper-cases the first letter of each space-separated word of the
        // status text.
        return WordUtils.capitalize(getString(book.getStatusString()));
    }

    private void callSocketGetPhone(){
        // The request carries the booking's fleet id; its reply is handled by onGetPhoneResponse.
        RequestEvent request = new RequestEvent(book.getFleetId(),"getMaskedPhoneNumber",this);
        callSocket(request);
    }
    /**
     * Sent in mode 1 with a pending progress dialog. onSocketResponse has no "cancel" case;
     * onCancelResponse handles the codes that arrive as CancelResultEvent.
     */
    final void sendCancelRequest() {
        Messages.showProgress(getActivity(),R.string.pending);
        JSONObject data = new JSONObject();
        try {
            data.put("bookId", book.getBookId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestEvent eventCall = new RequestEvent(data,"cancel",this);
        eventCall.setMode(1);
        callSocket(eventCall);
    }
}

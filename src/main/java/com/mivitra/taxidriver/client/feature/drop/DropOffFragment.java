/*
 * Shows the passenger-on-board screen for one stored booking and carries out its drop-off. The
 * booking is loaded by id from saved state or arguments. The screen then fills in the addresses,
 * fare estimate and badges, asks the server for fleet settings, and runs a chronometer whose base
 * is saved in onStop and restored on the next start. Drop-off runs in sequence:
 * getAddressFromQUpLocation reverse-geocodes the end point, callDistanceForDropOff gets a route
 * distance, and callProcessDropOff sends either a "drop" or a "getFleetFareForHW" socket request.
 * onSocketResponse routes the replies to handlers that store a receipt and queue FragmentEvent(1).
 * The static DriverActivity.isProcessingReceipt flag is set when a drop-off starts and cleared by
 * the failure callbacks and the final response handlers.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.mivitra.analytics.ReportManager;
import com.mivitra.mapprovider.MapProvider;
import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.database.LocationDB;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.MapProviderResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.mapprovider.model.SearchDetailResponse;
import com.mivitra.taxidriver.BuildConfig;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.DropOffResponse;
import com.mivitra.taxidriver.client.core.network.response.GetFareInfoResponse;
import com.mivitra.taxidriver.client.core.network.response.GetFleetInfoResponse;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.currentjob.EventSetTitle;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.util.DeviceUtils;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DropOffFragment extends DriverFragment {

    /**
     * Request code for the destination search screen, matched again in onActivityResult.
     */
    public final static int SEARCH = 1;
    /**
     * Bundle key for the booking id, used both in the fragment arguments and in the saved instance
     * state.
     */
    private final static String BOOK_ID = "bookId";

    /**
     * Milliseconds the chronometer has counted, recomputed on every tick as elapsedRealtime minus
     * the chronometer base.
     */
    public long duration = 0;
    /**
     * Chronometer base in elapsedRealtime milliseconds, and 0 when no base is stored. onStop sets
     * it to now minus duration. Example: duration 60000 at elapsed time 1000000 gives 940000, so a
     * restart at 1030000 shows 90 seconds, including the time the fragment was stopped.
     */
    public long lastPause;
    private Book book;
    /**
     * Receipt built from the hardware fare reply and held until goToPaymentView stores it. If the
     * fragment is detached when the reply arrives, onAttach finishes the job later.
     */
    private Receipt receipt;

    /**
     * Static, so it is shared by every instance and reflects the last setUserVisibleHint call made
     * on any of them.
     */
    public static boolean isAmVisible;

    @BindView(R.id.tvAddressFromPickUp) TextView tvAddressFromPickUp;
    @BindView(R.id.tvAddressToPickUp) TextView tvAddressToPickUp;
    @BindView(R.id.tvEditToDrop) View mEditToDrop;
    @BindView(R.id.tvHourlyRate) TextView tvHourlyRate;
    @BindView(R.id.tvEstimateDrop) TextView tvEstimateDrop;
    @BindView(R.id.tvDurationNM) Chronometer tvDurationNM;
    @BindView(R.id.tvDiscount) TextView tvDiscount;
    @BindView(R.id.imvAffiliateBook) ImageView imvAffiliateBook;
    @BindView(R.id.imvRideSharing) ImageView imvRideSharing;

    /**
     * True only between onStop and the next onStart, so that a return from the background restarts
     * the chronometer while the first start leaves it to initBookInfo.
     */
    private boolean mIsStop;

    /**
     * Meter values captured at drop-off time. callProcessDropOff and onGetFareInfoResponse use
     * them after the asynchronous map calls return.
     */
    private double fare;
    private double extra;
    private double distance;

    /**
     * Selects the hardware-meter fare request instead of the normal "drop" request in
     * callProcessDropOff.
     */
    private boolean isAbleGetBack;
    /**
     * Raw meter payload. It is sent to the server only when it is non-empty.
     */
    private String hwData;

    private MapProvider mapProvider;

    private double latDropoff,lonDropoff;//drop-off coordinates sent to geocoding

    /**
     * Reads the phone number and device id only while an activity is attached; otherwise both go
     * to ReportManager as null, along with the booking id and function name.
     */
    private void reportDropOff(Throwable error, String bookId, String functionName){
        Activity activity = getActivity();
        String phone = null;
        String ime = null;
        if (activity != null) {
            phone = SqlPersistentStore.getInstance(activity).getFullPhone();
            ime = DeviceUtils.getDeviceId(activity);
        }
        ReportManager.writeEventReport (phone, ime, bookId, functionName, error);
    }

    /**
     * All map calls go through this accessor, so a provider set to null by an auth-error callback
     * is rebuilt with the current token on the next call.
     */
    private MapProvider getMapProvider() {
        // Built lazily and cached until an auth error or onDestroy.
        if (mapProvider == null) {
            mapProvider = newMapProvider(getActivity());
        }
        return mapProvider;
    }

    /**
     * A map provider for this fleet's server and token. The listed flavors use the constructor
     * that also takes the secret string.
     */
    public static MapProvider newMapProvider(Context activity) {
        // Both branches read the same DeviceDB values and send the client label "android_v3_"
        // followed by the flavor name, so a flavor named abc sends android_v3_abc.
        if(BuildConfig.FLAVOR.equals("namdodriver") || BuildConfig.FLAVOR.equals("motozone") || BuildConfig.FLAVOR.equals("javerdriver")
                || BuildConfig.FLAVOR.equals("taxistasatelital")) {
            return new MapProvider(
                    activity.getString(R.string.cryptographicSecret),
                    LocationDB.getInstance(activity).isInChina(),
                    DeviceDB.getInstance(activity).getServerLocation(),
                    DeviceDB.getInstance(activity).getFleetId(),
                    DeviceDB.getInstance(activity).getTokenMap(),
                    "android_v3_" + BuildConfig.FLAVOR,null);
        } else {
            return new MapProvider(
                    LocationDB.getInstance(activity).isInChina(),
                    DeviceDB.getInstance(activity).getServerLocation(),
                    DeviceDB.getInstance(activity).getFleetId(),
                    DeviceDB.getInstance(activity).getTokenMap(),
                    "android_v3_" + BuildConfig.FLAVOR, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String bookId = null;

        // Saved state takes priority over the arguments, so a recreated fragment reloads the
        // booking it was last showing.
        if (savedInstanceState != null){
            bookId = savedInstanceState.getString(BOOK_ID);
        }else {
            if (getArguments() != null) {
                bookId = getArguments().getString(BOOK_ID);
            }
        }

        if (bookId != null) {
            // The booking is always read fresh from SqlPersistentStore rather than carried in the
            // bundle.
            book = SqlPersistentStore.getInstance(getActivity()).getBooking(bookId);
        }

        // With no id or no stored booking, the screen is never filled in and FragmentEvent(1) is
        // queued instead.
        if (book == null){
            addQueueEvent(new FragmentEvent(1));
        }else {
            initBookInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onViewCreated looks the booking up again from the store.
        if (book != null) {
            outState.putString(BOOK_ID, book.getBookId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isAmVisible = isVisibleToUser;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.drop_off_activity;
    }

    @OnClick(R.id.tvEditToDrop)
    protected void onEditTo() {
        // The result comes back to onActivityResult under the SEARCH request code.
        Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
        intent.putExtra("searchType", SearchLocationActivity.SearchType.drop);
        startActivityForResult(intent, SEARCH);
    }

    @OnClick(R.id.btnNavigatorDropOff)
    protected void onNavigatorDropOffClick() {
        final Activity activity = getActivity();
        // A value of 0 goes straight to the in-app NavigationActivity; any other value shows a
        // chooser dialog.
        int index = SqlPersistentStore.getInstance(activity).checkMultiNavigation();
        Dialog dialog;
        if (index == 0){
            Intent intent = NavigationActivity.getIntent(activity, book.getBookId(), true);
            startActivity(intent);
        }else{
            final AlertDialog.Builder builder = Messages.getBuilder(activity);
            builder.setTitle(getString(R.string.select_navigation));
            builder.setItems(R.array.navigation_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    // Item positions follow R.array.navigation_option: 0 opens in-app navigation,
                    // 1 opens a Google Maps route URL, and 2 opens Waze.
                    switch (item) {
                        case 0:
                            Intent intent = NavigationActivity.getIntent(activity, book.getBookId(), true);
                            startActivity(intent);
                            dialog.cancel();
                            break;

                        case 1:
                            // Any exception here, such as neither a current nor a last-known
                            // location being available, is printed and the dialog stays open
                            // because cancel is not reached.
                            try {
                                Location location = getCurrentLocation();
                                if (location == null){
                                    location = LocationDB.getInstance(activity).getLastKnowLocation();
                                }

                                if (book.getDestination() != null) {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("https://maps.google.com/maps?saddr="+location.getLatitude()+","+location.getLongitude()+"&daddr="+book.getDestination().getLatLngString()+"&output=classic&dg=brw"));
                                } else {
                                    // Without a destination, the Maps activity is opened by class
                                    // name with no route.
                                    intent = new Intent();
                                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                }
                                startActivity(intent);
                                dialog.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;

                        case 2:
                            Uri uri;
                            // Waze navigates to the booking destination when there is one.
                            // Otherwise it centres on the driver's position at zoom 10. With
                            // neither available it shows a toast, and break leaves the dialog
                            // open.
                            if (isPackageInstalled("com.waze", activity)) {
                                Location location = getCurrentLocation();
                                if (location == null){
                                    location = LocationDB.getInstance(activity).getLastKnowLocation();
                                }
                                if (book.getDestination() != null) {
                                    uri = Uri.parse("waze://?ll=" + book.getDestination().getLatLngString()
                                            + "&navigate=yes");
                                } else if (location != null) {
                                    uri = Uri.parse("waze://?ll="+location.getLatitude()+","+location.getLongitude()+"&z=10" );
                                } else {
                                    Messages.showToast(activity, R.string.waiting_location, false);
                                    break;
                                }
                                intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                            } else {
                                // When Waze is not installed, its store page is opened. If no app
                                // handles the market link, the https store page is opened instead.
                                uri = Uri.parse("market://details?id=com.waze");
                                intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                            }
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                                startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
            })
                    .setPositiveButton(R.string.cancel, (dialog1, which) -> dialog1.cancel());
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The package manager throws NameNotFoundException for a package that is not installed, and
     * that case maps to false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void initBookInfo() {
        Activity activity = getActivity();
        mBus.post(new EventSetTitle());
        // A promo value such as "-10%" has its minus signs stripped and is shown as "10%" followed
        // by the discount label.
        boolean isShowPromo = SqlPersistentStore.getInstance(getActivity()).isShowPromo();
        if(isShowPromo && !TextUtils.isEmpty(book.getPromoValue())) {
            tvDiscount.setVisibility(View.VISIBLE);
            String strPromo = book.getPromoValue().replace("-","") + " " +getString(R.string.discount);
            tvDiscount.setText(strPromo);
        }
        if (book == null) {
            addQueueEvent(new FragmentEvent(1));
        } else {
            // The stored base is per booking, so reopening the same booking continues its timer. A
            // stored 0 makes calculateDuration start from now.
            lastPause = SqlPersistentStore.getInstance(getActivity()).getLastTimeDuration(book.getBookId());
            calculateDuration();
            tvHourlyRate.setText(book.getPackageRateName());
            // Round-trip bookings (type mode 4) replace the package rate name with the round-trip
            // label and force the view visible.
            if (book.getTypeMode() == 4){
                tvHourlyRate.setVisibility(View.VISIBLE);
                tvHourlyRate.setText(R.string.round_trip);
            }
            boolean showFare = SqlPersistentStore.getInstance(activity).isEa(book.getVehicleType());
            // The estimate is visible only when isEa holds for the vehicle type and the fare is
            // above 0. The text is set in either case.
            tvEstimateDrop.setVisibility(showFare && book.getFare() > 0 ? View.VISIBLE : View.GONE);
            String fare = String.format(Locale.getDefault(), "%s %s", getString(R.string.estimate), NumberUtils.roundNumber(book.getCurrencyISO(), book.getFare()));
            tvEstimateDrop.setText(fare);

            tvAddressFromPickUp.setText(book.getPickup().getAddress());
            updateDestination(book.getDestination());

            String vehicleTypeId = SqlPersistentStore.getInstance(activity).getVehicleType();
            // Uses the driver's stored vehicle type, not a value from the booking. The reply
            // toggles the edit-destination button and the timer in onGetFleetInfoResponse.
            getFleetInfo(book.getFleetId(), vehicleTypeId, book.getCorporateId());
            // Pricing type 1 shows the affiliate badge, and every other value hides it.
            if (book.getPricingType() == 1) {
                imvAffiliateBook.setVisibility(View.VISIBLE);
            } else {
                imvAffiliateBook.setVisibility(View.GONE);
            }
            if (book.isDispatchRideSharing()) {
                imvRideSharing.setVisibility(View.VISIBLE);
            } else {
                imvRideSharing.setVisibility(View.GONE);
            }
        }
    }

    private synchronized void getFleetInfo(String fleetId, String vehicleTypeId, String corporateId) {
        JSONObject objectSend = ServiceUtils.getJSONGetFleetInfo(fleetId, vehicleTypeId, corporateId);
        RequestEvent requestEvent = new RequestEvent(objectSend, "getFleetInfo", this);
        // The request is sent in mode 3 and answered in onSocketResponse under the "getFleetInfo"
        // action.
        requestEvent.setMode(3);
        callSocket(requestEvent);
    }

    @Subscribe
    public void updateBook(TripEvent event) {
        // Action 2 only updates the destination label, not the store. Action 6 closes any message
        // and leaves the screen. Action 4 replaces the booking and redraws the screen.
        switch (event.getAction()) {
            case 2:
                BookingLocation dropoff = (BookingLocation) event.getObject();
                updateDestination(dropoff);
                break;

            case 6:
                Messages.closeMessage();
                addQueueEvent(new FragmentEvent(1));
                break;
            case 4:
                Book changedBook = (Book) event.getObject();
                // only edit current book
                if(book != null && !book.getBookId().equals(changedBook.getBookId())) {
                    break;
                }
                book = changedBook;
                initBookInfo();
                break;
        }
    }

    private void calculateDuration() {
        // A non-zero lastPause resumes the count from the stored base; otherwise counting starts
        // at the current elapsed time.
        if (lastPause != 0) {
            tvDurationNM.setBase(lastPause);
        } else {
            tvDurationNM.setBase(SystemClock.elapsedRealtime());
        }
        tvDurationNM.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Because the listener fires on each tick, duration lags the real elapsed time by
                // up to one tick.
                duration = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
            }
        });
        tvDurationNM.start();
    }

    public String getTitle() {
        return WordUtils.capitalize(getString(R.string.psg_on_board));
    }

    @Override
    public void onStop() {
        tvDurationNM.stop();
        // Stores both the counted duration and the current elapsed time for the booking, so
        // getLastTimeDuration can restore the base later.
        if (book != null) SqlPersistentStore.getInstance(getActivity()).updateDuration(duration, SystemClock.elapsedRealtime(), book.getBookId());
        lastPause = SystemClock.elapsedRealtime() - duration;
        mIsStop = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first onStart after creation skips this, because onViewCreated has already started
        // the chronometer through initBookInfo.
        if (mIsStop) {
            calculateDuration();
        }
        mIsStop = false;
    }

    @Override
    public void onDestroy() {
        // Only a provider that was actually built is cleaned.
        if (mapProvider != null) {
            mapProvider.clean();
        }
        super.onDestroy();
    }

    @OnClick(R.id.btnDropOff)
    protected void onDropOffClick() {
        final Activity activity = getActivity();
        // When a hardware meter is enabled and forced, this button does not end the trip. It only
        // shows a message, which depends on whether the meter is connected.
        if(SqlPersistentStore.getInstance(activity).getHardwareMeter() &&
                SqlPersistentStore.getInstance(activity).isForceMeter()){
            if (getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED) {
                Messages.showMessage(activity, R.string.printer_connect_end_trip);
            } else {
                Messages.showMessage(activity, R.string.printer_not_connect_end_trip);
            }
        } else {
            // After confirmation, drop-off starts with zero distance, fare, extra and coordinates.
            // The location then comes from GPS and the distance from tracking.
            Messages.showMessageConfirm(activity, R.string.confirm_drop_off, () -> processDropOff(0, 0, 0, 0, 0));
        }
    }

    /**
     * The two overloads cover the two meter models. RideInfo has no extra charge, so 0 is passed.
     */
    public void processDropOffHardwareMeter(CarInfo carInfo, boolean isAbleGetBack) {
        DriverActivity.isProcessingReceipt = true;
        getAddressFromQUpLocation(carInfo.getDistance(), carInfo.getMoney(), carInfo.getExtra(), carInfo.getLatitude(), carInfo.getLongitude(), carInfo.get_hwData(), isAbleGetBack);
    }

    public void processDropOffHardwareMeter(RideInfo rideInfo, boolean isAbleGetBack) {
        DriverActivity.isProcessingReceipt = true;
        getAddressFromQUpLocation(rideInfo.getDistance(), rideInfo.getAmount(), 0, rideInfo.getEndLatitude(), rideInfo.getEndLongitude(), rideInfo.get_hwData(), isAbleGetBack);
    }

    public void processDropOff(double distance, double fare, double extra, double lat, double lon) {
        DriverActivity.isProcessingReceipt = true;
        getAddressFromQUpLocation(distance, fare, extra, lat, lon, null, false);
    }

    private void getAddressFromQUpLocation(double distance, double fare, double extra, double lat, double lon, String hwData, boolean isAbleGetBack) {
        final Activity activity = getActivity();
        // These values are kept in fields because the later steps run inside asynchronous
        // callbacks.
        this.fare = fare;
        this.extra = extra;
        this.distance = distance;
        this.isAbleGetBack = isAbleGetBack;
        this.hwData = hwData;
        // A zero latitude or longitude counts as missing and is replaced by the current location
        // when one is known.
        if (lat == 0 || lon == 0) {
            Location location = getCurrentLocation();
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
        }
        // The progress indicator stays up until a socket reply handler calls
        // Messages.closeMessage.
        Messages.showProgress(activity);

        // If the coordinates are still zero, geocoding is skipped and the booking's existing
        // destination is used for the distance step.
        if (lat != 0 && lon != 0) {
            latDropoff = lat;
            lonDropoff = lon;
            getMapProvider().geoCoding(latDropoff + "," + lonDropoff , new MapProviderCallBack() {
                @Override
                public void onResponse(MapProviderResponse response) {
                    // The geocoded place becomes the booking destination and is persisted before
                    // the route distance is requested.
                    PlaceDetailResponse placeDetail = (PlaceDetailResponse) response;
                    BookingLocation destination = placeDetail.getSearchDetail();
                    book.setDestination(destination);
                    SqlPersistentStore.getInstance(getActivity()).updateDestination(book.getBookId(), destination);
                    callDistanceForDropOff();
                }

                @Override
                public void onFailure(String error) {
                    DriverActivity.isProcessingReceipt = false;
                    reportDropOff(new Throwable("Place Detail Error Code: " + latDropoff + "," + lonDropoff + error), book.getBookId(), null);
                    Messages.showToast(getActivity(),getString(R.string.server_unavailable) + " Error Code: " + error, false);
                }

                @Override
                public void onAuthError() {
                    DriverActivity.isProcessingReceipt = false;
                    Messages.showToast(getActivity(), getString(R.string.server_unavailable), false);
                    ((DriverActivity) getActivity()).getMapToken();
                    // After asking the activity for a new map token, the provider is dropped so
                    // the next getMapProvider call builds one with the new token.
                    mapProvider = null;
                }

                @Override
                public void onNetworkError() {
                    DriverActivity.isProcessingReceipt = false;
                    Messages.showToast(getActivity(), R.string.error_connection, false);
                }
            });
        } else {
            callDistanceForDropOff();
        }
    }

    /**
     * Needs a destination. The route runs from the pickup point to the destination, and the
     * distance from the direction response is passed on as distanceGoogle.
     */
    private void callDistanceForDropOff() {
        Activity activity = getActivity();
        if (book.getDestination() != null) {
            //Route distance from pickup to destination
            String start = book.getPickup().getLatLngString();
            String end = book.getDestination().getLatLngString();

            getMapProvider().direction(start, end, true, new MapProviderCallBack() {
                @Override
                public void onResponse(MapProviderResponse response) {
                    final DirectionResponse directionResponse = (DirectionResponse) response;
                    double distanceGoogle = directionResponse.getDistance();
                    callProcessDropOff(distanceGoogle);
                }

                @Override
                public void onFailure(String error) {
                    DriverActivity.isProcessingReceipt = false;
                    reportDropOff(new Throwable("Direction Error Code: " + start + "; " + end + "; " + error), book.getBookId(), null );
                    Messages.showToast(getActivity(), getString(R.string.server_unavailable) + " Error Code: " + error, false);
                }

                @Override
                public void onAuthError() {
                    DriverActivity.isProcessingReceipt = false;
                    reportDropOff(new Throwable("onAuthError: " + start + "; " + end + "; "), book.getBookId(), null );
                    Messages.showToast(getActivity(), getString(R.string.server_unavailable), false);
                    ((DriverActivity) getActivity()).getMapToken();
                    mapProvider = null;
                }

                @Override
                public void onNetworkError() {
                    DriverActivity.isProcessingReceipt = false;
                    reportDropOff(new Throwable("onNetworkError: " + start + "; " + end + "; "), book.getBookId(), null );
                    Messages.showToast(getActivity(), R.string.error_connection, false);
                }
            });
        } else {
            // Without a destination the flow stops here and the receipt flag is cleared.
            DriverActivity.isProcessingReceipt = false;
            Messages.showMessage(activity, R.string.error_location_drop_off);
        }
    }

    private void callProcessDropOff(double distanceGoogle) {
        try {
            if (book.getDestination() != null) {
                Activity activity = getActivity();
                // The recorded waypoints supply the tracked distance and the trip path used in
                // both branches below.
                TripTrackingLocation trackingLocation = SqlPersistentStore.getInstance(activity).getListWayPoints1(book.getBookId());

                if (isAbleGetBack) {
                    // The meter distance is used when it is above 0; otherwise the tracked
                    // waypoint distance is used. For example, a meter distance of 0 falls back to
                    // the tracked value.
                    book.getDestination().setDistanceTour(distance > 0 ? distance : trackingLocation.getDistance());

                    SqlPersistentStore.getInstance(activity).updateDestinationAndDistanceHardware(book.getDestination());

                    try {

                        JSONObject json = new JSONObject();
                        json.put("fleetId", DeviceDB.getInstance(activity).getFleetId());
                        json.put("bookId", book.getBookId());

                        // The meter payload and the meter fare are added only when a payload
                        // exists. The server then prices the trip, and the reply arrives under
                        // "getFleetFareForHW".
                        if (!TextUtils.isEmpty(hwData)) {
                            json.put("hwData", hwData);
                            json.put("hwDFare", fare);
                        }
                        callSocket(new RequestEvent(json, "getFleetFareForHW", this));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    JSONObject json;
                    // The non-hardware path prefers the distance from DriverActivity.carInfoTrip
                    // when it is above 0. The destination is serialized with Gson, and the route
                    // distance and booking id are added as extra keys.
                    if(DriverActivity.carInfoTrip != null && DriverActivity.carInfoTrip.getDistance() > 0){
                        book.getDestination().setDistanceTour(DriverActivity.carInfoTrip.getDistance());
                        json = new JSONObject(new Gson().toJson(book.getDestination()));
                    }else {
                        book.getDestination().setDistanceTour(trackingLocation.getDistance());
                        json = new JSONObject(new Gson().toJson(book.getDestination()));
                    }
                    json.put("distanceGG", distanceGoogle);
                    json.put("bookId", book.getBookId());

                    callSocket(new RequestEvent(json, "drop", this));

                    try {
                        String trip = trackingLocation.getTripLocation();
                        // Trip logging runs after the "drop" request is already sent, and its own
                        // failure is only printed.
                        QUPService.getInstance().onDropOff(book.getPickup().getLatLngString(), book.getDestination().getLatLngString(), trip, "distance: " + trackingLocation.getDistance(), book.getBookId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Messages.showMessage(getActivity(), R.string.error_location_drop_off);
            }
         } catch (Exception ex) {
            try {
                String errMessage = " DropOff Error " + isAbleGetBack + ex.getMessage() + " - " + ex.getLocalizedMessage();
                QUPService.getInstance().onDropOff(book.getPickup().getLatLngString(), book.getDestination().getLatLngString(), null, errMessage, book.getBookId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            DriverActivity.isProcessingReceipt = false;
            Messages.showMessage(getActivity(), R.string.error_connection);
            reportDropOff(ex, book.getBookId(), null );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SEARCH:
                // A cancelled search leaves the destination unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    updateDestination(data);
                }
                break;

            default:
                break;
        }
    }

    private void updateDestination(Intent data) {
        // The search screen returns its result under the "searchResult" extra. The place is shown,
        // stored locally and sent to the server, and the reply closes the progress message.
        SearchDetailResponse placeDetail = (SearchDetailResponse) data.getSerializableExtra("searchResult");
        BookingLocation destination = placeDetail.getSearchDetail();
        updateDestination(destination);
        Activity activity = getActivity();
        SqlPersistentStore.getInstance(activity).updateDestination(book.getBookId(), destination);

        try {
            callSocket(new RequestEvent(new JSONObject(new Gson().toJson(destination)), "updateBDestination", this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null location or empty address leaves the previous label in place.
     */
    public void updateDestination(BookingLocation destination) {
        if (destination != null && !TextUtils.isEmpty(destination.getAddress())) {
            tvAddressToPickUp.setText(destination.getAddress());
        }
    }

    @Override
    public void onSocketResponse(String action, AppResponse response) {
        // Failed responses are not handled here, and actions not listed are ignored.
        if (response.isSuccess()) {
            switch (action) {
                case "drop":
                    Messages.closeMessage();
                    onDropOffResponse(response.getModel());
                    break;

                case "updateBDestination":
                    Messages.closeMessage();
                    break;

                case "getFleetInfo":
                    onGetFleetInfoResponse(response.getModel());
                    break;
                case "getFleetFareForHW":
                    onGetFareInfoResponse(response.getModel());
                    Messages.closeMessage();
                    break;
            }
        }
    }

    private void onGetFareInfoResponse(Object model) {
        GetFareInfoResponse response = GetFareInfoResponse.get(model);
        int returnCode = response.getReturnCode();
        switch (returnCode) {
            // Return code 1 takes the server receipt and overrides its fare and other fees with
            // the meter values when those are above 0. For example, fare 12.5 replaces the server
            // fare, while extra 0 keeps the server's fees.
            case 1:
                this.receipt = response.getData();
                if (fare > 0) {
                    receipt.setFare(fare);
                }

                if (extra > 0) {
                    receipt.setOtherFees(extra);
                }

                // When the fragment is not attached, the receipt stays in the field and onAttach
                // completes the step.
                if (isAdded()) {
                    goToPaymentView();
                }
                break;
            default:
                DriverActivity.isProcessingReceipt = false;
                reportDropOff(new Throwable("Get Fare Error Code: " + returnCode), book.getBookId(), null );
                break;
        }
    }

    /**
     * Adds the stored tip, marks the booking STOPPED and saves the receipt. It then clears the
     * field so onAttach cannot process the same receipt twice, and queues FragmentEvent(1) with
     * the booking.
     */
    private void goToPaymentView(){
        Activity activity = getActivity();
        float tip = SqlPersistentStore.getInstance(activity).getTip(receipt.getBookId());
        receipt.setTip(tip);

        SqlPersistentStore.getInstance(activity).updateStatus(Book.STOPPED, receipt.getBookId());
        SqlPersistentStore.getInstance(activity).addReceipt(receipt);

        receipt = null;
        DriverActivity.isProcessingReceipt = false;
        addQueueEvent(new FragmentEvent(1, book));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Finishes a hardware-meter receipt that arrived while the fragment was detached.
        if (receipt != null){
            goToPaymentView();
        }
    }

    private void onGetFleetInfoResponse(Object model) {
        GetFleetInfoResponse response = GetFleetInfoResponse.get(model);
        // The fleet settings decide whether the destination can be edited and whether the on-board
        // timer is shown.
        mEditToDrop.setVisibility(response.isEditDestination() ? View.VISIBLE : View.GONE);
        tvDurationNM.setVisibility(response.isPobTimer() ? View.VISIBLE : View.GONE);
        DriverActivity.isProcessingReceipt = false;
    }

    private void onDropOffResponse(Object model) {
        DropOffResponse response = DropOffResponse.get(model);
        int returnCode = response.getReturnCode();
        switch (returnCode) {
            // Code 200 stops the timer and applies the meter fare and distance, when above 0, to
            // the server receipt. carInfoTrip is then cleared so its values apply to only this
            // receipt. The booking is marked DROPPED_OFF and the receipt is saved.
            case 200:
                resetTime();
                Receipt _receipt = response.getResponse();
                if(DriverActivity.carInfoTrip != null){
                    if(DriverActivity.carInfoTrip.getMoney() > 0){
                        _receipt.setFare(DriverActivity.carInfoTrip.getMoney());
                    }
                    if(DriverActivity.carInfoTrip.getDistance() > 0){
                        _receipt.setDistanceTour(DriverActivity.carInfoTrip.getDistance());
                    }
                    DriverActivity.carInfoTrip = null;
                }
                Activity activity = getActivity();
                SqlPersistentStore.getInstance(activity).updateStatus(Book.DROPPED_OFF, _receipt.getBookId());
                SqlPersistentStore.getInstance(activity).addReceipt(_receipt);
                addQueueEvent(new FragmentEvent(1, book));
                break;

            default:
                Messages.showMessage(getActivity(), R.string.server_unavailable);
                reportDropOff(new Throwable("Internal server error " + returnCode), book.getBookId(), null );
                break;
        }
        // Runs after either branch, so the flag is cleared whether the drop succeeded or not.
        DriverActivity.isProcessingReceipt = false;
    }

    private void resetTime(){
        tvDurationNM.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen removes every notification the app has posted.
        nm.cancelAll();
        try {
            // An expired map token is refreshed through the host activity, and any error from the
            // cast or the token check is ignored.
            if (DeviceDB.getInstance(activity).isTokenExpired()) {
                ((QUpMainActivity) activity).getMapToken();
            }
        }catch (Throwable t){}
    }

}

/*
 * Runs the driver app's background link to the dispatch server over a Socket.IO socket, and turns
 * everything that arrives into database writes, Otto bus events, notifications and request
 * screens. connect builds the socket and binds every handler. The first connect event of a session
 * sends the register request through registration, later ones go through reAuthorize, and either
 * path sets isAuthenticate and flushes mQueueRequest. Outgoing calls enter callSocketAbstract,
 * whose mode picks a send style; callSocket and its variants park requests while the session is
 * down, and setupTimeout keeps one retry timer per action name in timers. Location fixes from the
 * fused provider or TencentLocationManager are filtered in onLocationChanged and sent to the
 * server, two Bluetooth meter paths report through mHandler and local broadcasts, and a buzz ping
 * started on each connect calls manualConnect when the server stops answering.
 */
package com.mivitra.taxidriver.client.core.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import ca.centrodyne.meter.BtMessageFactory;
import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.analytics.ReportManager;
import com.braintreepayments.api.internal.TLSSocketFactory;
import com.mivitra.mapprovider.database.LocationDB;
import com.mivitra.mapprovider.map.MathUtils;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxidriver.BuildConfig;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.LifecycleTracker;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.setting.VehicleType;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.NoShowResponse;
import com.mivitra.taxidriver.client.core.network.response.SignInResponse;
import com.mivitra.taxidriver.client.core.network.response.UserInfoResponse;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Mail;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.Observables;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.hardwaremeter.MessageHandlerImpl;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareActionEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareConnectionErrorEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;
import com.mivitra.taxidriver.client.feature.home.event.ChangeConfigEvent;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.library.util.DeviceUtils;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.IKingcomListener;
import com.mivitra.taximeter.Kingcom.KingcomDevice;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Bus;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import dagger.Module;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that is both started and bound: activities bind through LocalService or read the
 * static instance, and onStartCommand returns START_STICKY, so the system may restart it with a
 * null intent after a kill. The implemented interfaces make it the listener for the Google API
 * client (onConnected, onConnectionSuspended, onConnectionFailed), for fused and TencentLocation
 * fixes (the two onLocationChanged overloads) and for the KingcomDevice meter (onRideChanged,
 * onCarChanged).
 */
public class QUPService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, IKingcomListener, TencentLocationListener {
    /**
     * A fix farther than this many metres from the last accepted fix counts as a jump.
     * onLocationChanged accepts a jump only once numOfLargestLocation has counted three such fixes
     * with an accuracy of 20 m or better.
     */
    private static final int LARGEST_DISPLACEMENT = 700;
    public static final String CHANGE_SETTING_PAYMENT = "changeSettingPayment";
    /**
     * Milliseconds, so 100 s. After an error, onPacket arms a timer of this length that calls
     * onError() unless a connect event disposes it first. The same gap decides whether a
     * reconnecting event is posted to the bus.
     */
    private static final long mTimeToError = 100000L;
    /**
     * Upper bound in milliseconds on a fix's age, as measured by age_ms, for every fix after the
     * first to pass the onLocationChanged gate.
     */
    private static final int SMALLEST_AGE_LOCATION = 5000;
    /**
     * Socket.IO event names. Each request is emitted under its name, and callSocket, registration
     * and callSocketWithoutError wait for the reply under the same name with a one-shot listener.
     * The names bound in connect are pushes that the server may send at any time.
     */
    public static final String ACTION_ACK = "ack";
    public static final String ACTION_CHECK_BALANCE = "checkDriverBalance";
    public static final String ACTION_TOP_UP_DRIVER = "topupDriverBalance";
    public static final String ACTION_CAB_HAILING = "cabHailing";
    public static final String ACTION_COMPLETED_PAY_INPUT3DS = "completedPayInput3DS";
    public static final String ACTION_CHANGE_SETTING_VT = "changeSettingVT";
    public static final String ACTION_KICK_OUT_QUEUE = "kickOutQueue";
    /**
     * Shares its value with ACTION_COMPLETE, so the single complete handler bound in connect
     * serves both names, and callSocketWithoutOn picks its timeout by paymentType for either one.
     */
    public static final String ACTION_COMPLETE_CC = "complete";
    public static final String ACTION_EDIT_BOOK_CC = "editBooking";
    public static final String ACTION_FORCE_UPDATE = "forceUpdate";
    public static final String ACTION_EDIT_NOTE = "editNoteBooking";
    public static final String ACTION_END_SHIFT = "endShift";
    public static final String ACTION_NEW_INBOX = "newInbox";
    public static final String ACTION_GET_LIST_RECEIPT = "listTicketsByUserAndStatus";
    public static final String ACTION_GET_TICKET_DETAIL = "ticketDetail";
    public static final String ACTION_GET_REPORT_BY_CURRENCY = "listTicketsReport";
    public static final String ACTION_GET_NEW_REPORT = "reportSettlement";
    public static final String ACTION_GET_SETTLEMENT_HISTORY = "settlementHistory";
    public static final String ACTION_SEND_MESSAGE = "chat";
    public static final String ACTION_GET_INBOX = "getListInbox";
    public static final String ACTION_READ_INBOX = "readInbox";
    public static final String ACTION_DELETE_INBOX = "deleteListInbox";
    public static final String ACTION_NEW_INBOX_DRIVER = "newInboxDrv";
    public static final String ACTION_INCIDENT = "incident";
    public static final String ACTION_DELETE_CREDIT_TOKEN = "deleteListCreditToken";
    public static final String ACTION_DO_ANY_THING = "doAnything";
    public static final String ACTION_LOG_OUT = "logout";
    public static final String ACTION_NO_SHOW = "noShow";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_EDIT_PROFILE = "editProfile";
    public static final String ACTION_PICK_UP_JOB = "pickup";
    public static final String ACTION_DROP_OFF_JOB = "drop";
    public static final String ACTION_ACCEPT_PRE = "acceptPre";
    public static final String ACTION_ADD_SIGNATURE = "addSignature";
    public static final String ACTION_LEAVE_QUEUE = "leaveQueue";
    public static final String ACTION_DUPLICATED_ACCOUNT = "duplicatedAccount";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_RATING = "rating";
    public static final String ACTION_GET_FLIGHT_INFO = "getFlightInfo";
    public static final String ACTION_ARRIVE_JOB = "arrive";
    public static final String ACTION_AIRLINE_NOTIFICATION = "flightNotification";
    public static final String ACTION_COMPLETE = "complete";
    public static final String ACTION_COMPLETE_RESULT = "completeResult";
    public static final String ACTION_NOT_ME = "wrongPax";
    public static final String ACTION_UPDATE_DESTINATION = "updateBDestination";
    public static final String ACTION_DRIVER_INFO = "getDriverInfo";
    public static final String ACTION_GET_FARE_INFO = "getFleetFareForHW";
    public static final String ACTION_GET_ICON_MAP = "getIconMapAndFactor";
    public static final String ACTION_UPDATE_TOKEN = "updateDeviceToken";
    public static final String ACTION_DISABLE_METER = "disableMeter";
    public static final String ACTION_ACCEPT_JOB = "accept";
    public static final String ACTION_UPDATE_LOCATION = "f1";
    public static final String ACTION_DENY_JOB = "deny";
    public static final String ACTION_CANCEL_JOB = "cancel";
    public static final String ACTION_REQUEST_JOB = "rqJob";
    public static final String ACTION_REQUEST_JOB_PRE = "rqJobPre";
    public static final String ACTION_ASSIGNED_JOB = "assignedJob";
    public static final String ACTION_RECEIVED_JOB = "received";
    public static final String ACTION_BUSY = "busy";
    public static final String ACTION_ACCEPTED = "accepted";
    public static final String ACTION_AGREEMENT = "agreement";
    public static final String ACTION_UNAVAILABLE = "unavailable";
    public static final String ACTION_BOOK_OFF = "bookOff";
    public static final String ACTION_BOOK_IN = "bookIn";
    public static final String ACTION_JOIN_QUEUE = "joinQueue";
    public static final String ACTION_REPORT_DRIVER_DEPOSIT = "report_driver_deposit";
    public static final String ACTION_GET_BANNER_ADS = "getBannerAds";
    public static final String ACTION_GET_BALANCES = "getCreditDriverBalances";
    public static final String ACTION_GET_LIST_CARD = "getListCard";
    public static final String ACTION_GET_MY_TRIPS = "getMyTrips";
    public static final String ACTION_GET_LIST_QUEUE = "getListQueue";
    public static final String ACTION_UPDATE_DESTINATION_PSG = "updateDestinationPsg";
    public static final String ACTION_UPDATE_DESTINATION_MD = "updateDestinationMD";
    public static final String ACTION_GET_PHONE = "getMaskedPhoneNumber";
    public static final String ACTION_GET_POSITION = "getPosition";
    public static final String ACTION_PAY_HARDWARE = "payForHardWare";
    public static final String ACTION_HM_STATUS = "hwMeterStatus";
    public static final String ACTION_SEND_EMAIL = "sendMailApp";
    public static final String ACTION_GET_TOKEN = "getTokenMapProvider";
    public static final String ACTION_PLATE_BY_TYPE = "getCars";
    public static final String ACTION_UPDATE_PLATE_BY_ID = "setVehicle";
    public static final String ACTION_GET_ZIPCODE_VISIBILITY = "isShowZipCode";
    public static final String ACTION_CHANGE_PASSWORD = "changePassword";
    public static final String ACTION_GET_FLEET_INFO = "getFleetInfo";
    public static final String ACTION_CHANGE_CONFIG_DRV = "changeConfigDrv";
    public static final String ACTION_SERVER_MSG = "serverMsg";
    public static final String ACTION_CANCEL_RESULT = "cancelResult";
    public static final String ACTION_START_TRIP = "startTrip";
    /**
     * Binder handed out by onBind and onRebind; LocalService.getService returns this service to
     * the bound activity.
     */
    private final IBinder mIBinder = new LocalService();
    private final int SMALLEST_DISPLACEMENT = 3;
    private final long UPDATE_INTERVAL = 700L;

    private final long FASTEST_INTERVAL = 500L;
    /**
     * Fused-provider request: high accuracy, about every 700 ms, not faster than every 500 ms, and
     * only after a 3 m move. It is registered in onConnected and again in onConnectLocation, both
     * times only when ACCESS_FINE_LOCATION is granted.
     */
    private final LocationRequest mLocationRequest = LocationRequest.create()
            .setFastestInterval(FASTEST_INTERVAL)
            .setInterval(UPDATE_INTERVAL)
            .setSmallestDisplacement(SMALLEST_DISPLACEMENT)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Request for the fallback provider. It is used only when onConnectionFailed switches to
     * TencentLocationManager, and it shares UPDATE_INTERVAL with the fused request.
     */
    private final TencentLocationRequest tencentLocationRequest =
            TencentLocationRequest.create()
                    .setInterval(UPDATE_INTERVAL)
                    .setRequestLevel(
                            TencentLocationRequest.REQUEST_LEVEL_GEO);
    private final String TAG = QUPService.class.getSimpleName();
    /**
     * Reservation offers (books with a pickup time), each mapped to System.currentTimeMillis() at
     * the moment startRequestActivity showed it. onRequestJob subtracts that time from the offer
     * interval to find how long the shown offer has left.
     */
    private final HashMap<Book, Long> mQueuesRV = new HashMap<>();
    /**
     * Holds one pending timeout per action name; setupTimeout fills it and cancelTimer empties it.
     * Because the key is the action, a second request with the same action disposes the first
     * request's timer.
     */
    private final HashMap<String, Disposable> timers = new HashMap<>();
    /**
     * Maps each chat packet id to its ack state: 0 is waiting, 1 is acknowledged (set by
     * checkExistedPacketForChat) and -1 is timed out (set by checkPacketTimeoutForChat). The map
     * is read from both the socket thread and the chatTimer thread.
     */
    private final Map<String, Integer> requestChatStack = new ConcurrentHashMap<>();
    /**
     * Daemon timer that runs one RequestTimerTaskForChat for each chat packet sent. Because its
     * thread is a daemon, it does not keep the process alive.
     */
    private final Timer chatTimer = new Timer(true);
    /**
     * Immediate offers (no pickup time) that are showing or waiting behind the request screen.
     * callRemoveQueue shows the next one after an offer is answered.
     */
    private final Set<Book> mQueuesNow = new HashSet<>();
    /**
     * Requests parked while the socket is down or the session is not authenticated. The set is
     * concurrent because timeout callbacks, the socket thread and callQueueRequest add and remove
     * entries from different threads.
     */
    private final Set<RequestEvent> mQueueRequest = ConcurrentHashMap.newKeySet();
    /**
     * Each of the three receivers only forwards its broadcast to the matching method.
     * registerLocalReceiver registers them in onConnected or connectHardware, so they hear
     * LocalBroadcastManager broadcasts only, and onDestroy unregisters all three.
     */
    private final BroadcastReceiver meterStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReportMeterStatus(intent);
        }
    };

    private final BroadcastReceiver meterStateReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMeterStateChanged(intent);
        }
    };

    private final BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {
            onConnectionStateChanged(intent);
        }
    };
    /**
     * Filled once in onCreate from the application's object graph, extended with getModule().
     * Every bus post, notification and foreground-screen check in this class uses them, and they
     * are null until onCreate has run.
     */
    @Inject
    protected QUpNotificationManager mNotificationManager;
    @Inject
    protected Bus mBus;
    @Inject
    protected LifecycleTracker mAppLifecycleTracker;
    /**
     * Counts the accurate long jumps seen since the last accepted fix; it is reset to 0 each time
     * a fix is accepted.
     */
    private int numOfLargestLocation;
    /**
     * Meter SDK object that openHardware creates and onDestroy releases, only in the two flavours
     * that open it.
     */
    private KingcomDevice device;
    private boolean mInjected;
    private UserInfo loginInfo;
    /**
     * Three last-fix markers, each with its own threshold. previousLocation is the last fix to
     * pass the onLocationChanged gate (onPickUp also sets it). previousLocationXMPP is the last
     * fix sent to the server (20 m step). previousLocationCD is the last fix stored as trip
     * tracking (20 m step).
     */
    private Location previousLocation, previousLocationXMPP, previousLocationCD;
    private Socket socket;
    /**
     * Null until the first accepted fix, so the first result is always written to LocationDB;
     * after that, only changes are written.
     */
    private Boolean isInChina;
    /**
     * Set true when a register reply succeeds (registrationResponse, reAuthorize case 1) or the
     * licence is accepted. onError, onClose and the duplicated-account handler set it false.
     * callSocket and its variants park requests while it is false, and the ping buzzes only while
     * it is true.
     */
    public boolean isAuthenticate;
    /**
     * Last fix from TencentLocationManager, held as an android Location. Once it is set,
     * getCurrentLocation returns it instead of the fused provider's last location.
     */
    private Location lastLocationTencent;
    private RVSSetting rvsSetting;
    /**
     * Buzz payload that getBuzzObject builds once and every ping reuses. logOut clears it, so the
     * next user's phone and token are read again.
     */
    private JSONObject buzzObject;
    private GoogleApiClient mGoogleApiClient;
    private BluetoothDeviceConnector mDeviceConnector;
    /**
     * Tick counters for the disable and enable command timers. A timeDisableHardware value above 0
     * also tells mHandler that a disable is in progress and waiting for its acknowledgement.
     */
    private int timeDisableHardware;
    private Timer timerHardware;
    private int timeEnableHardware;
    /**
     * First three characters of the last command sent to the BluetoothDeviceConnector. mHandler
     * pairs each received reply with it in a HardwareActionEvent.
     */
    private String requestCommand;
    /**
     * True while a connection started by connectHardware is pending. onConnectionStateChanged then
     * reports a failed state as a failed attempt rather than as a lost connection. Only a
     * successful connection clears it.
     */
    private boolean isCallCentrodyneConenct;
    /**
     * buzz is the 12 s watchdog for one ping, and reTry is the 5 s timer before manualConnect. A
     * reply to a buzz disposes both.
     */
    private Disposable buzz, reTry;
    /**
     * mPingFuture is the 15 s ping interval. mTimeOutConnect is the error timer that onPacket arms
     * and the next connect disposes.
     */
    private Disposable mPingFuture, mTimeOutConnect;
    /**
     * True when the user started the connection, through the startByUser extra or mode 4. While it
     * is set, the first error or close disconnects and answers the connect request's listener with
     * returnCode -1. Both paths then clear it.
     */
    private boolean isForeConnect;
    /**
     * mLastTimeConnect stays 0 until the first connect event, and a user-started connect resets it
     * to 0; either way onPacket then sends a fresh registration instead of reAuthorize.
     * mLastTimeConnect and mLastTimeError also debounce repeated events to one per second.
     */
    private long mLastTimeConnect, mLastTimeError, mLastTimeDisconnect;
    /**
     * In-memory fix lists, one per booking id. onLocationChanged feeds them for engaged bookings,
     * onPickUp resets them and onDropOff mails them. They are lost when the service dies.
     */
    private HashMap<String, ArrayList<Location>> trackLocation = new HashMap<>();
    /**
     * Service creation and destruction times, copied into the timeout and metric report strings.
     */
    private Date timeCreate, timeDestroy;
    /**
     * Revision string returned to callers in the login reply; registrationResponse replaces it
     * with the server's current revision.
     */
    private String currentRev = "4.6.1800";
    /**
     * Set before the disconnect that follows a logout, duplicate account, kick-out or server
     * message, so onClose does not report that disconnect to pending callers. onClose clears it,
     * and a failed logOut resets it.
     */
    private boolean isLogout;
    /**
     * Hardware meter status that the server last confirmed. Null forces updateHardwareStatus to
     * send; connect resets it, so every new socket receives the status again.
     */
    private Boolean currentHWStatus;
    /**
     * Gives socket an initial object for DeviceDB.DEFAULT_SERVER, so socket.connected() can be
     * queried before connect runs. connect replaces it with a socket for the stored server.
     */
    public QUPService() {
        try {
            socket = IO.socket(DeviceDB.DEFAULT_SERVER);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onCreate, onBind and onRebind, so it is null until the service has been created.
     */
    private static QUPService instance;
    public static QUPService getInstance() {
        return instance;
    }

    /**
     * Wipes the whole persistent store. Every path that ends the session calls it: logout,
     * duplicate account, kick-out and a server message on reconnect.
     */
    public static void clearAllUserInfo(Context mContext) {
        SqlPersistentStore.getInstance(mContext).reset(mContext);
    }

    /**
     * Meter values arrive as integers in hundredths. Example: 1234 gives 12 + 34 * 0.01 = 12.34,
     * and -1234 gives -12 + -34 * 0.01 = -12.34, because Java's / and % keep the sign.
     */
    public static double convertDataFromCentrodyneMeter(int i) {
        int integer = i / 100;
        int real_number = i % 100;
        return integer + real_number * 0.01;
    }

    @Override
    public IBinder onBind(Intent intent) {
        instance = this;
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        instance = this;
        super.onRebind(intent);
    }

    /**
     * Sends the first register request of a socket. The reply listener is bound before
     * setupTimeout and emit, so a reply cannot arrive unheard. The listener unbinds itself,
     * cancels the 20 s timer and hands the first argument to registrationResponse. The request
     * object must be a JSONObject, because registrationResponse reads the device token and
     * password from it. If the socket is not connected, the caller gets an error at once and the
     * request is not parked.
     */
    public void registration(final RequestEvent inputObject) {
        final String action = inputObject.getAction();
        final Object objectData = inputObject.getObject();
        final QUpListener callBack = inputObject.getListener();
        if (socket.connected()) {
            socket.on(action, args -> {
                socket.off(action);
                Object object = null;
                if (args != null && args.length > 0){
                    object = args[0];
                }
                cancelTimer(action);
                registrationResponse(object,action,callBack,(JSONObject) objectData);
            });
            setupTimeout(inputObject, 20000);
            socket.emit(action, objectData, inputObject);
        } else {
            if (callBack != null){
                AppResponse response = AppResponse.error(action,new Throwable("Socket not connected"));
                callBack.onSocketAbstractResponse(action, response);
            }
        }
    }

    /**
     * Handles the register reply. returnCode 1 stores the session (the user with the sent device
     * token and password, the settings, the images URL, the map token and the operation) and then
     * takes one of three endings. Any other code goes to the listener unchanged.
     */
    private void registrationResponse(Object objectReceive, final String action, final QUpListener callBack, JSONObject objectSent) {
        JSONObject object = (JSONObject) objectReceive;
        try {
            if(object.getInt("returnCode") == 1){
                isForeConnect = false;
                SignInResponse response = SignInResponse.get(objectReceive.toString());
                loginInfo = response.getUserInfo();
                loginInfo.setDeviceToken(objectSent.getString("deviceToken"));
                if(objectSent.has("password")){
                    loginInfo.setPassword(objectSent.getString("password"));
                }
                rvsSetting = response.getRvsSetting();
                currentRev = response.getCurrentRev();
                String images_url = response.getImagesUrl();
                String tokenMapProvider = response.getTokenMapProvider();
                boolean isDriver = response.isDriver();
                DeviceDB.getInstance(this).addPasswordSettingAndImageUrl(images_url, isDriver,tokenMapProvider);
                Operation operation = response.getOperation();
                if(operation != null){
                    SqlPersistentStore.getInstance(this).addOperation(operation);
                }
                RVSSetting savedRvsSetting = SqlPersistentStore.getInstance(this).getRVSSetting();
                if(savedRvsSetting == null){
                    // No settings saved yet. In one build flavour, a driver who has not accepted
                    // the agreement gets returnCode 19 and stays unauthenticated until
                    // acceptLicence runs. Every other case authenticates and fetches the full
                    // driver info.
                    if(!loginInfo.isAgreement() && BuildConfig.FLAVOR.equalsIgnoreCase("motozone")) {
                        if (callBack != null) {
                            AppResponse appResponse = AppResponse.success(new JSONObject().put("returnCode", 19));
                            callBack.onSocketAbstractResponse(action, appResponse);
                        }
                    }else {
                        // isAuthenticate must be true before callQueueRequest and getAllUserInfo
                        // run, because callSocket parks requests while it is false.
                        isAuthenticate = true;
                        callQueueRequest();
                        getAllUserInfo(loginInfo,rvsSetting,callBack);
                    }
                }else {
                    isAuthenticate = true;
                    callQueueRequest();
                    // Saved settings exist. The full driver info is fetched again only when the
                    // server's settings differ from the saved ones or no payment methods are
                    // stored. Otherwise the saved settings are overwritten and the caller gets
                    // returnCode 1 with currentRev right away.
                    if (rvsSetting.isChanged(savedRvsSetting) || SqlPersistentStore.getInstance(this).getListPaymentMethod() == null) {
                        getAllUserInfo(loginInfo, rvsSetting, callBack);
                    }else {
                        SqlPersistentStore.getInstance(this).addRVSSetting(rvsSetting);
                        if(callBack != null){
                            AppResponse appResponse = AppResponse.success(new JSONObject().put("returnCode", 1).put("currentRev",currentRev));
                            callBack.onSocketAbstractResponse(action, appResponse);
                        }


                        //after login, send driver location and hardware status
                        sendDataAfterLogin();
                        // When a hardware meter is configured, a saved pulsar address reconnects
                        // the BluetoothDeviceConnector, while the other meter is only re-enabled
                        // if it is still connected. getAllUserInfo does the same after a fresh
                        // fetch.
                        boolean isHardwareMeter = SqlPersistentStore.getInstance(this).getHardwareMeter();
                        if(isHardwareMeter){
                            if(DeviceDB.getInstance(this).isHWPulsar()){
                                String device = DeviceDB.getInstance(this).getHWAddress();
                                if(!TextUtils.isEmpty(device)){
                                    connectHardware(true,device);
                                }
                            }else {
                                if(BtMeterApplication.getAppInstance().isMeterConnected()){
                                    BtMessageFactory.enableMeter();
                                }
                            }
                        }
                    }
                }
                // The first page of trips is loaded for a login started from SignInActivity, or
                // when the store already holds bookings. A plain start with an empty store skips
                // it.
                if((callBack != null && callBack instanceof SignInActivity) || SqlPersistentStore.getInstance(this).isNotEmpty()){
                    getListMyTrips();
                }
            } else {
                if(callBack != null){
                    callBack.onSocketAbstractResponse(action, AppResponse.success(object));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the trip list with the arguments 20 and 0 and stores the result through
     * addListBooking; a failed reply is dropped. The request goes through callSocket, so it waits
     * in the queue if the session is not authenticated yet.
     */
    private void getListMyTrips(){
        JSONObject param = ServiceUtils.getJSONGetListTrip(20, 0);
        callSocket(new RequestEvent(param, QUPService.ACTION_GET_MY_TRIPS, (action, qUpResponse) -> {
            if (qUpResponse.isSuccess()) {
                List<Book> myTrips = Book.getList(qUpResponse.getModel());
                SqlPersistentStore.getInstance(QUPService.this).addListBooking(myTrips);
            }
        }));
    }

    /**
     * Runs when the app's task is removed. It clears every notification, records the disconnect
     * metric (which also stops the ping) and stops the service, which leads to onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        onDisconnectedMetric();
        stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // A receiver registered again (the location client reconnects) is still handled once.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }
    public void unregisterLocalReceiver(BroadcastReceiver receiver)
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    protected void onReportMeterStatus(Intent intent){

    }

    /**
     * Turns a meter state broadcast into a CarInfo posted on the bus. Fare and extras arrive in
     * hundredths, so a TOTAL_FARE of 1550 becomes 15.5. States other than the three MeterState
     * values leave the car status unset.
     */
    private void onMeterStateChanged(Intent intent)
    {
        int meterState = intent.getIntExtra("ACTIVE_STATE", 0);
        int totalFare = intent.getIntExtra("TOTAL_FARE", 0);
        intent.getIntExtra("RATE", 0);
        intent.getIntExtra("FARE", 0);
        int extra = intent.getIntExtra("EXTRAS", 0);
        CarInfo carInfo = new CarInfo();
        carInfo.setMoney(convertDataFromCentrodyneMeter(totalFare));
        carInfo.setExtra(convertDataFromCentrodyneMeter(extra));
        if (meterState == MeterState.HIRED.getValue()) {
            carInfo.setCarStatus(3);
        } else if (meterState == MeterState.TIME_OFF.getValue()) {
            carInfo.setCarStatus(4);
        } else if (meterState == MeterState.VACANT.getValue()) {
            carInfo.setCarStatus(5);
        }
        mBus.post(carInfo);
    }
    /**
     * A missing CONNECTION_STATE arrives as -1 and, like any unknown value, is ignored.
     */
    protected void onConnectionStateChanged(Intent intent)
    {
        int connectionState = intent.getIntExtra("CONNECTION_STATE", -1);
        switch (connectionState) {
            default:
                break;
            case 1:
                mBus.post(new HardwareStateEvent(MessageHandlerImpl.MESSAGE_CONNECTING, getString(R.string.hw_centrodyne)));
                break;
            // Connected: clears the pending-attempt flag and stores the meter address with pulsar
            // set to false. After 500 ms it enables the meter and asks for its status. The Handler
            // binds to the thread that delivers the local broadcast.
            case 2:
                DriverActivity.currentHWStatus = true;
                isCallCentrodyneConenct = false;
                DeviceDB.getInstance(QUPService.this).addHWAddress(BtMeterApplication.getAppInstance().getStoredMeterAddress(), false);
                mBus.post(new HardwareStateEvent(MessageHandlerImpl.MESSAGE_CONNECTED, getString(R.string.hw_centrodyne)));
                new Handler().postDelayed(() -> {
                    BtMessageFactory.enableMeter();
                    BtMessageFactory.getMeterStatus();
                }, 500);
                break;
            // Failed or dropped. While an attempt started by connectHardware is pending, this is
            // reported as a failed attempt; otherwise it is reported as a lost connection and the
            // shared status is set to false.
            case 3:
            case 0:
                if (isCallCentrodyneConenct) {
                    mBus.post(new HardwareStateEvent(MessageHandlerImpl.MESSAGE_CONNECT_FAILED));
                } else {
                    DriverActivity.currentHWStatus = false;
                    mBus.post(new HardwareConnectionErrorEvent(false));
                }
                break;
        }
    }
    /**
     * Injection is guarded by mInjected, so a second onCreate on the same object does not inject
     * again. The Google API client connects asynchronously, and location updates start in
     * onConnected.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        timeCreate = new Date();
        if (!this.mInjected) {
            ((DriverApplication) getApplicationContext())
                    .getAppGraph().plus(getModule())
                    .inject(this);
            this.mInjected = true;
        }
        mBus.register(this);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        instance = this;
    }

    /**
     * Module that extends the activity graph for injection; returning a different object changes
     * what onCreate injects.
     */
    @NonNull
    protected Object getModule() {
        return new QUpServiceModule();
    }

    /**
     * Each start with a stored user reconnects from scratch through connect, which tears down any
     * existing socket. The foreground activity becomes the listener only if it is a
     * DriverActivity. Because START_STICKY restarts can pass a null intent, startByUser then
     * defaults to false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        UserInfo loginInfo = SqlPersistentStore.getInstance(this).getUserInfo();
        Context context = mAppLifecycleTracker.getContext();
        QUpListener callBack = null;
        JSONObject param;
        if(context != null && context instanceof DriverActivity){
            callBack = (QUpListener) context;
        }
        if(loginInfo != null)
        {
            // verifyCode is added to the stored credentials. Mode 4 makes a timeout retry of this
            // request go through connect again.
            param = ServiceUtils.getJSONAuthorise(loginInfo,this);
            try {
                param.put("verifyCode", "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean isForeConnect = false;
            if (intent != null) {
                isForeConnect = intent.getBooleanExtra("startByUser",false);
            }
            RequestEvent inputObject = new RequestEvent(param, QUPService.ACTION_REGISTER, callBack);
            inputObject.setMode(4);
            connect(inputObject, isForeConnect);
        }else {
            // Without a stored user, a splash screen in front gets returnCode 2. Any exception
            // raised there is swallowed.
            try {
                if(context instanceof SplashActivity) {
                    AppResponse appResponse = AppResponse.success(new JSONObject().put("returnCode", 2));
                    callBack.onSocketAbstractResponse(QUPService.ACTION_REGISTER, appResponse);
                }
            }catch (Exception ignored){}
        }
        animation();
        return START_STICKY;
    }

    /**
     * Releases any previous KingcomDevice before creating a new one with this service as context
     * and listener, so a repeated onConnected does not leave two meter connections open.
     */
    private void openHardware(){
        try {
            if(device != null){
                device.destroyConnection();
            }
            device = new KingcomDevice(this, this);
            device.startConnection();
            device.resumeConnection();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The last location is saved to LocationDB so the next start has a position. All three
     * receivers are unregistered whether or not they were registered. The socket, the ping and the
     * location updates and client are released with the service.
     */
    @Override
    public void onDestroy() {
        timeDestroy = new Date();
        mBus.unregister(this);
        Location lastLocation = getCurrentLocation();
        if(lastLocation != null){
            LocationDB.getInstance(this).addLastKnowLocation(lastLocation);
        }
        // Only these two flavours opened the KingcomDevice in onConnected, so only they release
        // it.
        if (BuildConfig.FLAVOR.equalsIgnoreCase("taxigroupdriver") ||
                BuildConfig.FLAVOR.equalsIgnoreCase("taxigroupdrivermobile")){
            try {
                device.destroyConnection();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        unregisterLocalReceiver(meterStatusReceiver);
        unregisterLocalReceiver(connectionChangedReceiver);
        unregisterLocalReceiver(meterStateReceiver);
        stopPing();
        disconnect();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        TencentLocationManager.getInstance(this).removeUpdates(this);
        super.onDestroy();
    }

    public boolean isConnectToServer() {
        return socket != null && socket.connected();
    }

    /**
     * Central handler for connection events. connect maps EVENT_RECONNECT to EVENT_CONNECT and the
     * three error events to EVENT_ERROR, and it passes in the request that connect was called
     * with.
     */
    private void onPacket(String type, RequestEvent event) {
        Log.d(TAG, "action: " + type);
        switch (type) {
            case Socket.EVENT_CONNECT: {
                final long now = System.currentTimeMillis();
                // Connect events less than 1000 ms apart count once: a connect at t = 5000 ms
                // followed by a reconnect at t = 5400 ms authenticates only once.
                if (now - mLastTimeConnect >= 1000) {
                    if (mTimeOutConnect != null && !mTimeOutConnect.isDisposed()) {
                        mTimeOutConnect.dispose();
                    }
                    // mLastTimeConnect is 0 for the first connect of a user-started session, which
                    // sends the original register request through registration. Every later
                    // connect re-authenticates from the stored user. Clearing mLastTimeError lets
                    // the next error pass the debounce at once.
                    if (mLastTimeConnect > 0) {
                        reAuthorize();
                    } else {
                        registration(event);
                    }
                    onConnectedMetric();
                    mLastTimeConnect = now;
                    mLastTimeError = 0;
                }
                break;
            }
            case Socket.EVENT_DISCONNECT: {
                onClose(event);
                break;
            }
            // Errors are debounced to one per second. The 100 s timer is armed only if none is
            // running, so a burst of errors keeps the first deadline, and a connect disposes it.
            case Socket.EVENT_ERROR: {
                final long now = System.currentTimeMillis();
                if (now - mLastTimeError >= 1000) {
                    mLastTimeError = now;
                    onError(event);
                    if (mTimeOutConnect == null || mTimeOutConnect.isDisposed()) {
                        mTimeOutConnect = Observable.timer(mTimeToError,
                                TimeUnit.MILLISECONDS).subscribe(tick -> onError());
                    }
                }
                break;
            }

            // A reconnecting event reaches the bus only when the last error came more than 100 s
            // after the last disconnect. Example: a disconnect at 0 and an error at 120000 ms give
            // 120000 > 100000, so the event is posted.
            default: {
                if ("reconnecting".equals(type)) {
                    if (mLastTimeError - mLastTimeDisconnect > mTimeToError) {
                        mBus.post(new SocketEvent("reconnecting"));
                    }
                }
            }
        }
    }

    /**
     * Error handling for the connect request. Only a user-started connection is torn down and
     * answered, with a success wrapper holding returnCode -1. Clearing isForeConnect afterwards
     * keeps later errors in the same session silent, apart from the 100 s timer.
     */
    public void onError(RequestEvent event) {
        isAuthenticate = false;
        if (isForeConnect) {
            disconnect();
            String action = event.getAction();
            cancelTimer(action);
            try {
                QUpListener callBack = event.getListener();
                if (callBack != null) {
                    AppResponse response = AppResponse.success(new JSONObject().put("returnCode", -1));
                    callBack.onSocketAbstractResponse(action, response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        isForeConnect = false;
    }

    /**
     * Runs when no connect follows an error within 100 s. A system notification appears only while
     * the app is not visible, and a disconnect SocketEvent is posted either way.
     */
    private void onError() {
        isAuthenticate = false;
        boolean isVisible = DeviceUtils.isAppVisible(this);
        if (!isVisible) {
            mNotificationManager.pushNotificationConnection(getString(R.string.no_connection));
        }
        mBus.post(new SocketEvent("disconnect"));
    }

    /**
     * Handles a socket close; onDisconnectedMetric also stops the ping. While any timeout is
     * pending and no logout is in progress, the timer for the connect request's action is
     * cancelled and its listener gets a Socket disconnect error. A user-started connection is also
     * disconnected and answered with returnCode -1.
     */
    private void onClose(RequestEvent event) {
        onDisconnectedMetric();
        isAuthenticate = false;
        QUpListener callBack = event.getListener();
        if (!isLogout && !timers.isEmpty()) {
            String action = event.getAction();
            cancelTimer(action);
            AppResponse response = AppResponse.error(action, "Socket disconnect");
            if (callBack != null) {
                callBack.onSocketAbstractResponse(action, response);
            }
        }

        if (isForeConnect) {
            disconnect();
            String action = event.getAction();
            cancelTimer(action);
            try {
                AppResponse response = AppResponse.success(new JSONObject().put("returnCode", -1));
                if (callBack != null) {
                    callBack.onSocketAbstractResponse(action, response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both flags last for one close only, so the next close is reported normally again.
        isLogout = false;
        isForeConnect = false;
    }

    /**
     * Always builds a new socket for the server stored in DeviceDB. The old socket's listeners are
     * removed before it is dropped, so its late events cannot reach this service. Setting
     * multiplex to false gives the new socket its own manager instead of a cached one for the same
     * URL.
     */
    public void connect(RequestEvent event,boolean isForeConnect) {
        this.isForeConnect = isForeConnect;
        // A user-started connect forgets the last connect time, so onPacket sends the given
        // register request instead of calling reAuthorize.
        if(this.isForeConnect){
            mLastTimeConnect = 0;
        }

        if(socket != null){
            socket.off();
            socket.disconnect();
            socket = null;
        }
        try {
            // Replaces the process-wide default SSL socket factory of HttpsURLConnection, not only
            // this socket's.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            IO.Options opt = new IO.Options();
            opt.rememberUpgrade = true;
            opt.multiplex = false;
            this.socket = IO.socket(DeviceDB.getInstance(this).getServer(),opt);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Cleared so that updateHardwareStatus resends the meter status after the new login.
        currentHWStatus = null;
        // Every handler is bound before socket.connect at the end, so no early event is missed.
        // The connection handlers capture event, which is how onPacket, onError and onClose reach
        // the listener of the request passed to connect.
        socket.on(Socket.EVENT_CONNECT, args -> onPacket(Socket.EVENT_CONNECT, event))
                .on(Socket.EVENT_RECONNECT, args -> onPacket(Socket.EVENT_CONNECT, event))
                .on(Socket.EVENT_DISCONNECT, args -> onPacket(Socket.EVENT_DISCONNECT, event))
                .on(Socket.EVENT_CONNECT_ERROR, args -> onPacket(Socket.EVENT_ERROR, event))
                .on(Socket.EVENT_ERROR, args -> onPacket(Socket.EVENT_ERROR, event))
                .on(Socket.EVENT_RECONNECT_ERROR, args -> onPacket(Socket.EVENT_ERROR, event))
                .on("reconnecting", args -> onPacket("reconnecting", event))
                .on(QUPService.ACTION_REQUEST_JOB, args -> {
                    onRequestJob(args[0], false);
                })
                .on(QUPService.ACTION_REQUEST_JOB_PRE, args -> onRequestJob(args[0], false))
                .on(QUPService.ACTION_ASSIGNED_JOB, args -> {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        sendAckToServer(data.getString("id"));
                        JSONObject object = data.getJSONObject("info");
                        onRequestJob(object,true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_CANCEL_JOB, args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        sendAckToServer(data.getString("id"));
                        JSONObject object = data.getJSONObject("info");
                        HandleServerAction.onCancelJob(object,QUPService.this,mNotificationManager);
                        removeBookCancelOnQueue(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_CANCEL_RESULT, args -> onCancelResult(args[0]))
                .on(QUPService.ACTION_SEND_MESSAGE, args -> {
                    //receive message from server(passenger)
                    onMessageReceiver(args[0]);
                })
                .on(QUPService.ACTION_UPDATE_DESTINATION_PSG, args -> {
                    onUpdateDestinationPsg(args[0],true);
                })
                .on(QUPService.ACTION_UPDATE_DESTINATION_MD, args -> {
                    onUpdateDestinationPsg(args[0],false);
                })

                .on(QUPService.ACTION_RATING, args -> {
                    onRating(args[0]);
                })
                .on(QUPService.ACTION_COMPLETE, args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        HandleServerAction.onCompleteCC(data.getJSONObject("info"),QUPService.this,mNotificationManager);
                        sendAckToServer(data.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_INCIDENT, args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        HandleServerAction.onIncident(data.getJSONObject("info"),QUPService.this,mNotificationManager);
                        sendAckToServer(data.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_EDIT_BOOK_CC, args -> {
                    onEditBookCC(args[0]);
                })
                .on(QUPService.ACTION_COMPLETE_RESULT, args -> {
                    cancelTimer(null);
                    Context context = mAppLifecycleTracker.getContext();
                    if(context instanceof InputCCActivity){
                        mBus.post(new PaymentCompleteEvent(args[0],1));
                    }else {
                        mBus.post(new PaymentCompleteEvent(args[0],2));
                    }
                })
                .on(QUPService.ACTION_COMPLETED_PAY_INPUT3DS, args -> {
                    cancelTimer(null);
                    Context context = mAppLifecycleTracker.getContext();
                    if(context instanceof InputCCActivity) {
                        mBus.post(new PaymentCompleteEvent(args[0],1));
                    }
                })
                .on(QUPService.ACTION_DUPLICATED_ACCOUNT, args -> {
                    isAuthenticate = false;
                    isLogout = true;
                    mBus.post(new SocketEvent("duplicatedAccount"));
                    QUPService.clearAllUserInfo(QUPService.this);
                    disconnect();
                })
                .on(QUPService.ACTION_ACK, args -> onAck(args[0]))
                .on(QUPService.ACTION_NEW_INBOX, args -> {
                    try {
                        sendAckToServer(((JSONObject)args[0]).getString("id"));
                        HandleServerAction.handelPushNewInbox(args[0],QUPService.this,mNotificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_END_SHIFT, args -> {
                    onEndShift();
                })
                .on(QUPService.ACTION_FORCE_UPDATE, args -> {
                    onForceUpdate(args[0]);
                })
                .on(QUPService.ACTION_CONTINUE, args -> {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        sendAckToServer(data.getString("id"));
                        HandleServerAction.onContinueBook(data,QUPService.this,mNotificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_ACCEPTED, args -> {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        sendAckToServer(data.getString("id"));
                        onAccepted(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_DO_ANY_THING, args -> {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String action = data.getString("action");
                        if (action.equals("kickOut")) {
                            isLogout = true;
                            if (data.has("code")) {
                                String key = data.getString("code");
                                if (key.equals("inActive")) {
                                    //need to disable hardware meter and logout
                                    disableHardwareMeter();
                                } else {
                                    inactiveDriver(key);
                                }
                            } else {
                                inactiveDriver(null);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_CHANGE_CONFIG_DRV, args -> handelChangeConfigDrv(args[0]))
                .on(QUPService.ACTION_KICK_OUT_QUEUE, args -> onKickOutQueue(args[0]))
                .on(QUPService.ACTION_EDIT_NOTE, args -> onEditNote(args[0]))
                .on(QUPService.ACTION_CHANGE_SETTING_VT, args -> onChangeSettingVT(args[0].toString()))
                .on(QUPService.ACTION_UNAVAILABLE, args -> changeDriverStatus(QUPService.ACTION_BOOK_OFF, true))
                .on(QUPService.ACTION_GET_TOKEN,args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        if(data.getInt("code") == 1){
                            DeviceDB.getInstance(QUPService.this).addMapToken(data.getString("tokenMapProvider"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                })
                .on(QUPService.CHANGE_SETTING_PAYMENT,args -> {
                    FleetInfo fleetInfo = new Gson().fromJson(args[0].toString(),FleetInfo.class);
                    SqlPersistentStore.getInstance(QUPService.this).addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
                })
                .on(QUPService.ACTION_NOT_ME, args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        sendAckToServer(data.getString("id"));
                        HandleServerAction.onWrongPax(data.getJSONObject("info"),QUPService.this,mNotificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on(QUPService.ACTION_AIRLINE_NOTIFICATION, args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        sendAckToServer(data.getString("id"));
                        HandleServerAction.onNotificationFlight(data,QUPService.this,mNotificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })

		;
        socket.connect();
    }

    /**
     * Ends the session after a kick-out. The key reaches the UI in the doAnything event, and an
     * empty or null key also sets the password toggle in DeviceDB. disconnect removes the
     * listeners first, so onClose does not run for this close.
     */
    private void inactiveDriver(String key) {
        mBus.post(new SocketEvent("doAnything",key));
        QUPService.clearAllUserInfo(QUPService.this);
        if(TextUtils.isEmpty(key)){
            DeviceDB.getInstance(QUPService.this).addPasswordToggleSetting();
        }
        disconnect();
    }

    /**
     * Every key is read before anything is written, so a payload missing any of them throws
     * JSONException and changes nothing.
     */
    private void handelChangeConfigDrv(Object object){
        JSONObject data = (JSONObject) object;
        try {
            boolean carHailing = data.getBoolean("carHailing");
            boolean licensePlate = data.getBoolean("licensePlate");
            boolean standInQueue = data.getBoolean("standInQueue");
            boolean hardwareMeter = data.getBoolean("hardwareMeter");
            boolean format24Hour = data.getBoolean("format24Hour");
            int multipleOptions = data.getInt("multipleOptions");
            int gAddress = data.getInt("googleAddress");
            JSONObject arrive = data.getJSONObject("arrive");
            int valueArrive = arrive.getInt("value");
            boolean isLimited = arrive.getBoolean("isLimited");
            boolean enterCard = data.getBoolean("showEnterCard");

            // Turning standInQueue off also drops the driver from any queue they had joined.
            if(!standInQueue){
                SqlPersistentStore.getInstance(QUPService.this).setJoinQueue(false);
            }
            SqlPersistentStore.getInstance(QUPService.this).updateConfigDrv(carHailing, licensePlate, standInQueue, hardwareMeter,
                    multipleOptions, valueArrive, isLimited,gAddress,format24Hour,enterCard);
            ChangeConfigEvent eventConfig = new ChangeConfigEvent();
            mBus.post(eventConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Compares the server's minimum supported revision with the app's fixed revision string
     * through NumberUtils.isOlderVersion. When that returns true, it posts a reconnect event
     * carrying 7. Any parse error is only printed.
     */
    private void onForceUpdate(Object object) {
        try {
            JSONObject data = (JSONObject) object;
            String minRevSupport = data.getString("minRevSupport");
            if(NumberUtils.isOlderVersion(minRevSupport, "4.6.1800")){
                mBus.post(new SocketEvent("reconnect",7));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * isLogout is set before the request, so a close during logout is not reported to pending
     * callers. On success, the parked requests, offer queues, timers and stored data are wiped and
     * the socket closes; on failure, the flag is cleared again. callBack is called in both cases
     * and must not be null.
     */
    public void logOut(final QUpListener callBack) {
        isLogout = true;
        callSocket(new RequestEvent(new JSONObject(), QUPService.ACTION_LOG_OUT, (action, response) -> {
            if (response.isSuccess()) {
                buzzObject = null;
                mQueueRequest.clear();
                mQueuesNow.clear();
                mQueuesRV.clear();
                cancelTimer(null);
                disconnect();
                QUPService.clearAllUserInfo(QUPService.this);
            } else {
                isLogout = false;
            }
            callBack.onSocketAbstractResponse(action, response);
        }));
    }

    /**
     * Re-authenticates after a reconnect with the stored credentials and a fresh x-request-id, and
     * the reply listener unbinds itself. A reply without a readable returnCode posts reconnect,
     * then takes the default branch with -1 and posts reconnect again.
     */
    private void reAuthorize() {
        try {
            UserInfo userInfo = SqlPersistentStore.getInstance(this).getUserInfo();
            if(userInfo != null){
                final JSONObject param = ServiceUtils.getJSONAuthorise(userInfo,this);
                param.put("verifyCode", "1");
                socket.on(QUPService.ACTION_REGISTER, args -> {
                    socket.off(QUPService.ACTION_REGISTER);
                    JSONObject data = (JSONObject) args[0];
                    int returnCode = -1;
                    try {
                        returnCode = data.getInt("returnCode");
                    } catch (Exception e) {
                        mBus.post(new SocketEvent("reconnect"));
                        e.printStackTrace();
                    }
                    switch (returnCode){
                        case 1://success
                            // Only a successful reply marks the session authenticated and
                            // releases the parked requests.
                            isAuthenticate = true;
                            callQueueRequest();
                            SignInResponse signInResponse = SignInResponse.get(data.toString());

                            Operation operation = signInResponse.getOperation();
                            if(operation != null){
                                SqlPersistentStore.getInstance(this).addOperation(operation);
                                // The server has no current book, so the local booking and receipt
                                // are cleared, the message screen is finished and TripEvent 6 is
                                // posted.
                                if(operation.getCurrentBook() == null){
                                    SqlPersistentStore.getInstance(this).clearBook();
                                    SqlPersistentStore.getInstance(this).clearReceipt();
                                    List<Class<? extends DriverActivity>> classes = new ArrayList<>();
                                    classes.add(MessagesActivity.class);
                                    mBus.post(new FinishEvent(classes));
                                    mBus.post(new TripEvent(6));
                                }
                            }

                            rvsSetting = signInResponse.getRvsSetting();
                            RVSSetting savedRvsSetting = SqlPersistentStore.getInstance(this).getRVSSetting();
                            // Refetches driver info using the loginInfo field from the last
                            // registrationResponse. The result is ignored here, because the
                            // listener does nothing.
                            if(savedRvsSetting == null || rvsSetting.isChanged(savedRvsSetting)
                                    || SqlPersistentStore.getInstance(this).getListPaymentMethod() == null){
                                try {
                                    getAllUserInfo(loginInfo, rvsSetting, (action, response) -> {});
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            mBus.post(new SocketEvent("reconnect"));
                            if(SqlPersistentStore.getInstance(this).isNotEmpty()){
                                getListMyTrips();
                            }
                            break;
                        // A server message ends the session: the message goes to the UI, the store
                        // is wiped and the socket closes.
                        case 10://server msg
                            isLogout = true;
                            try {
                                mBus.post(new SocketEvent("serverMsg", data.getString("msg")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            QUPService.clearAllUserInfo(QUPService.this);
                            disconnect();
                            break;
                        // Any other code is passed to the UI in the reconnect event.
                        default:
                            mBus.post(new SocketEvent("reconnect",returnCode));
                            break;
                    }

                });
                try {
                    param.put("x-request-id", UUID.randomUUID().toString());
                }catch (Throwable ignored){}
                socket.emit(QUPService.ACTION_REGISTER, new Object[]{param}, args -> {});
            }else {
                mBus.post(new SocketEvent("reconnect"));
            }

        } catch (Exception we) {we.printStackTrace();}
    }

    /**
     * Persists the new status and posts the same Operation, so bus listeners see the status that
     * was stored.
     */
    private void changeDriverStatus(String status, boolean isIgnoreJob) {
        Operation operation = new Operation();
        operation.setStatus(status);
        operation.setIsIgnoeJob(isIgnoreJob);
        SqlPersistentStore.getInstance(this).updateStatusDriver(operation.getStatus());
        mBus.post(operation);
    }

    /**
     * Arms the timeout for one request and replaces any timer of the same action. A request with
     * its own retry time uses that instead of timeOut. When the timer fires, a request with
     * retries left is marked and sent again through callSocketAbstract, which parks or sends it
     * according to its mode. A request with no retries left is removed from the queue, its
     * listener is unbound, and its callback gets an error carrying the payload and the socket
     * state.
     */
    private synchronized void setupTimeout(RequestEvent inputObject, long timeOut) {
        final QUpListener callBack = inputObject.getListener();
        final String action = inputObject.getAction();
        cancelTimer(action);
        long timeRetry = timeOut;
        if(inputObject.hasRetry()){
            timeRetry = inputObject.getTimeRetry();
        }
        Disposable future = Observable.timer(timeRetry, TimeUnit.MILLISECONDS)
                .compose(Observables.apply())
                .subscribe(aLong -> {
                    if (inputObject.isOverRetry()) {
                        mQueueRequest.remove(inputObject);
                        // Mode 1 requests never bound a reply listener, so there is nothing to
                        // unbind.
                        if (inputObject.getMode() != 1) {
                            socket.off(action);
                        }
                        String data = inputObject.getObject().toString();
                        String strCreate = null;
                        if(timeCreate != null){
                            strCreate = timeCreate.toString();
                        }
                        String strDestroy = null;
                        if(timeDestroy != null){
                            strDestroy = timeDestroy.toString();
                        }
                        AppResponse response = AppResponse.error(action, "Socket timeout $data: " + data + " $status " + socket.connected() + " $id " + socket.id() + " $create: " + strCreate + " $destroy: " + strDestroy);
                        if (callBack != null) {
                            callBack.onSocketAbstractResponse(action, response);
                        }
                    } else {
                        inputObject.setRetry();
                        callSocketAbstract(inputObject);
                    }
                },error -> {
                    AppResponse response = AppResponse.error(action,error);
                    if (callBack != null) {
                        callBack.onSocketAbstractResponse(action, response);
                    }
                });
        // Keyed by action, so cancelTimer(action) called from the reply listener ends this timer.
        timers.put(action, future);
    }

    /**
     * With an action, disposes and removes that action's timer. With null, and no timer stored
     * under a null key, disposes every timer and empties the map. An empty map or an unknown
     * action does nothing, and any exception is swallowed.
     */
    public synchronized void cancelTimer(final String action) {
        if (!timers.isEmpty()) {
            try {
                Disposable future = timers.get(action);
                if (future != null) {
                    future.dispose();
                    timers.remove(action);
                } else if (action == null) {
                    Observable.fromIterable(timers.values())
                            .forEachWhile(d -> {
                                d.dispose();
                                return true;
                            }, error -> {
                            });
                    timers.clear();
                }
            } catch (Throwable ignored) {

            }
        }
    }
    /**
     * A server end-of-shift books the driver off locally and posts the new status to the bus.
     */
    private void onEndShift(){
        SqlPersistentStore.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
        Operation operation = new Operation(Operation.BOOK_OFF);
        mBus.post(operation);
    }

    /**
     * Works like callSocket but needs only a connected socket, not an authenticated session, so it
     * can be used before the register reply. If the socket is down, the caller gets an error at
     * once instead of the request being parked.
     */
    public void callSocketWithOutAuthenticate(RequestEvent inputObject) {
        final QUpListener callBack = inputObject.getListener();
        final String action = inputObject.getAction();
        if (socket.connected()) {
            socket.on(action, args -> {
                socket.off(action);
                cancelTimer(action);
                try {
                    callBack.onSocketAbstractResponse(action, AppResponse.success(args != null && args.length > 0 ? args[0] : null));
                } catch (Throwable error) {
                    ReportManager.writeEventReport(action, error);
                }
            });
            setupTimeout(inputObject, 20000);
            Object objectSend = inputObject.getObject();
            socket.emit(action, objectSend, inputObject);
        } else {
            if (callBack != null) {
                AppResponse response = AppResponse.error(action, new Throwable("Socket not connected"));
                callBack.onSocketAbstractResponse(action, response);
            }
        }
    }
    /**
     * Dispatches a request by its mode. Modes 1, 2 and 3 and the default pick a send style: no
     * listener, no authentication, no timeout, or the full callSocket. Modes 4 to 7 connect,
     * disconnect, register or log out. Modes 10 to 17 accept the licence, answer a location ping,
     * drop a shown offer, drive the Bluetooth meter, restart location updates or clear all
     * timeouts. setupTimeout resends through this same entry, so a retry keeps the mode the
     * request was parked with.
     */
    public void callSocketAbstract(final RequestEvent inputObject) {
        switch (inputObject.getMode()) {
            case 2:
                callSocketWithOutAuthenticate(inputObject);
                break;
            case 3:
                callSocketWithoutError(inputObject);
                break;
            case 1:
                String action = inputObject.getAction();
                // A chat message is entered in requestChatStack before it is sent, so an ack that
                // arrives quickly already finds its entry. The payload must be a JSONObject with
                // an id.
                if(QUPService.ACTION_SEND_MESSAGE.equals(action)){
                    try {
                        JSONObject data = (JSONObject) inputObject.getObject();
                        saveWaitingAckForChat(data.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callSocketWithoutOn(inputObject);
                break;
            case 4:
                connect(inputObject,true);
                break;
            case 5:
                disconnect();
                break;
            case 6:
                registration(inputObject);
                break;
            case 7:
                logOut(inputObject.getListener());
                break;
            case 10:
                acceptLicence(inputObject.getListener());
                break;
            case 11:
                inputObject.getListener().onSocketAbstractResponse("location", AppResponse.success(null));
                break;
            case 12:
                if(inputObject.getObject() instanceof Book){
                    Book book = (Book) inputObject.getObject();
                    callRemoveQueue(book);
                }
                break;
            // Mode 13 carries the pulsar flag as the object and the device address as the action;
            // mode 15 carries the command string as the object.
            case 13:
                connectHardware((Boolean) inputObject.getObject(),inputObject.getAction());
                break;
            case 14:
                disconnectHardware();
                break;
            case 15:
                requestHardware((String) inputObject.getObject(), inputObject.getAction());
                break;
            case 16:
                onConnectLocation();
                break;
            case 17:
                cancelTimer(null);
                break;
            default:
                callSocket(inputObject);
                break;
        }
    }

    /**
     * Resends every request that waited for an authenticated socket. The set is copied first
     * because callSocketAbstract can remove and re-add entries in mQueueRequest during the loop.
     * The filter skips entries that were removed in the meantime. Each request leaves the queue as
     * it is sent; one that finds the socket down again is parked anew.
     */
    private synchronized void callQueueRequest() {
        if (!mQueueRequest.isEmpty()) {
            HashSet<RequestEvent> temp = new HashSet<>(mQueueRequest);
            Observable.fromIterable(temp)
                    .filter(mQueueRequest::contains).forEach(event -> {
                // The parking timer is cancelled first, so it cannot fire a retry of a request
                // that is being sent now.
                cancelTimer(event.getAction());
                mQueueRequest.remove(event);
                callSocketAbstract(event);
            });
        }
    }

    /**
     * Full request with a reply and a timeout. While the socket is down or unauthenticated, the
     * request is parked with a 5 s timer. Each expiry resends it through callSocketAbstract, which
     * parks it again, until authentication flushes the queue or the retries run out and the
     * listener gets a timeout error. When connected, it binds a one-shot reply listener and a 20 s
     * timeout before emitting.
     */
    public void callSocket(final RequestEvent inputObject) {
        final QUpListener callBack = inputObject.getListener();
        final String action = inputObject.getAction();
        final Object objectData = inputObject.getObject();
        if (!socket.connected() || !isAuthenticate) {
            // Removing and then adding keeps a single entry for the request when it is parked
            // again after a retry.
            mQueueRequest.remove(inputObject);
            mQueueRequest.add(inputObject);
            setupTimeout(inputObject, 5000);
        } else {
            socket.on(action, args -> {
                socket.off(action);
                cancelTimer(action);
                if (callBack != null) {
                    try {
                        callBack.onSocketAbstractResponse(action, AppResponse.success(args != null && args.length > 0 ? args[0] : null));
                    } catch (Throwable error) {
                        ReportManager.writeEventReport(action, error);
                    }
                }
                // Report lines are best effort; a payload without x-request-id is skipped
                // silently.
                try {
                    ReportManager.writeEventReport(action, "Socket receive $data " + ((JSONObject) objectData).getString("x-request-id"));
                    Log.i(TAG, "Receive $action: " + action);
                } catch (Throwable ignored) {

                }
            });
            setupTimeout(inputObject, 20000);
            socket.emit(action, objectData, inputObject);
            try {
                ReportManager.writeEventReport(action, "Socket sent $data " + objectData.toString());
                Log.i(TAG, "Sent $action: " + action);
            } catch (Throwable ignored) {

            }
        }
    }
    /**
     * Variant that waits for a reply but has no timeout. Parked requests are tagged mode 3, so
     * callQueueRequest sends them through this method again. With no timer, a parked request waits
     * for the next authentication, and a lost reply is not reported to anyone.
     */
    public void callSocketWithoutError(final RequestEvent inputObject) {
        final QUpListener callBack = inputObject.getListener();
        final String action = inputObject.getAction();
        final Object objectData = inputObject.getObject();
        if (!socket.connected() || !isAuthenticate) {
            inputObject.setMode(3);
            mQueueRequest.remove(inputObject);
            mQueueRequest.add(inputObject);
        } else {
            socket.on(action, args -> {
                socket.off(action);
                cancelTimer(action);
                if (callBack != null) {
                    try {
                        callBack.onSocketAbstractResponse(action, AppResponse.success(args != null && args.length > 0 ? args[0] : null));
                    } catch (Throwable error) {
                        ReportManager.writeEventReport(action, error);
                    }
                }
                Log.i(TAG, "Receive $action: " + action);
            });
            socket.emit(action, objectData, inputObject);
            try {
                ReportManager.writeEventReport(action, "Socket sent $data " + objectData.toString());
                Log.i(TAG, "Sent $action: " + action);
            } catch (Throwable ignored) {

            }
        }
    }
    /**
     * For calls whose answer comes back as a separate pushed event (completeResult, cancelResult,
     * ack) rather than as a reply under the same name, so no reply listener is bound. Parked
     * requests are tagged mode 1 and retried every 5 s, like callSocket.
     */
    public void callSocketWithoutOn(final RequestEvent inputObject) {
        final Object objectData = inputObject.getObject();
        final String action = inputObject.getAction();
        if (!socket.connected() || !isAuthenticate) {
            inputObject.setMode(1);
            mQueueRequest.remove(inputObject);
            mQueueRequest.add(inputObject);
            setupTimeout(inputObject, 5000);
        } else {
            // Only these actions get a timeout, and the pushed results cancel it: completeResult
            // clears all timers and cancelResult clears the cancel timer. A complete with
            // paymentType 2 waits 120 s, with 7 waits 600 s and with any other type 20 s. A
            // payload without paymentType gets no timeout but is still sent.
            switch (action) {
                case QUPService.ACTION_COMPLETE: {
                    try {
                        JSONObject data = (JSONObject) objectData;
                        switch (data.getInt("paymentType")) {
                            case 2:
                                setupTimeout(inputObject, 120000);
                                break;
                            case 7:
                                setupTimeout(inputObject, 600000);
                                break;
                            default:
                                setupTimeout(inputObject, 20000);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case QUPService.ACTION_PAY_HARDWARE:
                    setupTimeout(inputObject, 20000);
                    break;
                case QUPService.ACTION_CANCEL_JOB:
                    setupTimeout(inputObject, 20000);
                    break;

            }
            socket.emit(action, objectData, inputObject);
            try {
                ReportManager.writeEventReport(action, "Socket sent $data " + objectData.toString());
                Log.i(TAG, "Sent $action: " + action);
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Marks the session authenticated before sending the agreement, so the agreement and the
     * queued requests go out instead of being parked. The agreement reply reaches callBack only on
     * failure; the success result comes from getAllUserInfo.
     */
    public void acceptLicence(final QUpListener callBack) {
        isAuthenticate = true;
        callQueueRequest();
        RequestEvent inputObject = new RequestEvent(new Object(), QUPService.ACTION_AGREEMENT, (action, response) -> {
            if (!response.isSuccess()) {
                callBack.onSocketAbstractResponse(action, response);
            }
        });
        callSocket(inputObject);
        try {
            getAllUserInfo(loginInfo,rvsSetting,callBack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendDataAfterLogin(){
        updateDriverLocation();
        updateHardwareStatus();
    }

    /**
     * Sends the current position, without booking ids, through the no-timeout path. When no fix is
     * available, the null location throws and nothing is sent.
     */
    private void updateDriverLocation() {
        try {
            JSONArray object = new JSONArray();
            object.put(getCurrentLocation().getLatitude());
            object.put(getCurrentLocation().getLongitude());
            RequestEvent inputObject = new RequestEvent(object, QUPService.ACTION_UPDATE_LOCATION, null);
            callSocketWithoutError(inputObject);
        }catch (Exception ignored){}
    }

    /**
     * Fetches the full driver and fleet record after login, and a failed reply goes straight to
     * callBack. On success, the returned user keeps the id, device token, password, fleet id and
     * phone format of the login user. Everything is stored, and callBack gets returnCode 1, only
     * when the reply carries an operation. Location and meter status are sent in every successful
     * case.
     */
    private void getAllUserInfo(UserInfo loginInfo, RVSSetting rvsSetting, QUpListener callBack) throws JSONException {
        JSONObject objectSend = new JSONObject();
        objectSend.put("userId", loginInfo.getUserId());
        objectSend.put("fleetId", loginInfo.getFleetId());
        callSocket(new RequestEvent(objectSend, QUPService.ACTION_DRIVER_INFO, (action, response) -> {
            if (!response.isSuccess()) {
                callBack.onSocketAbstractResponse(action, response);
            } else {
                socket.off(action);
                UserInfoResponse userInfoResponse = UserInfoResponse.get(response.getModel());
                FleetInfo fleetInfo = userInfoResponse.getFleetInfo();
                // Reconnects the meter the same way registrationResponse does: a saved pulsar
                // address reconnects the BluetoothDeviceConnector, and the other meter is
                // re-enabled if it is still connected.
                if (fleetInfo.isHardwareMeter()) {

                    if(DeviceDB.getInstance(this).isHWPulsar())
                    {
                        String device = DeviceDB.getInstance(this).getHWAddress();
                        if(!TextUtils.isEmpty(device)){
                            connectHardware(true,device);
                        }
                    }else {
                        if(BtMeterApplication.getAppInstance().isMeterConnected()){
                            BtMessageFactory.enableMeter();
                        }
                    }
                }
                UserInfo newUserInfo = userInfoResponse.getUserInfo();
                newUserInfo.setUserId(loginInfo.getUserId());
                newUserInfo.setDeviceToken(loginInfo.getDeviceToken());
                newUserInfo.setPassword(loginInfo.getPassword());
                newUserInfo.setFleetId(loginInfo.getFleetId());
                newUserInfo.setPhoneFormat(loginInfo.getPhoneFormat());
                Operation operation = userInfoResponse.getOperation();
                if(operation != null){
                    SqlPersistentStore.getInstance(this).addOperation(operation);
                    List<VehicleType> vehicleTypes = userInfoResponse.getVehicleTypes();
                    if(vehicleTypes != null && !vehicleTypes.isEmpty()){
                        SqlPersistentStore.getInstance(this).addVehicleType(vehicleTypes);
                    }
                    SqlPersistentStore.getInstance(this).addFleetInfo(fleetInfo);
                    SqlPersistentStore.getInstance(this).addDriverInfo(newUserInfo);
                    SqlPersistentStore.getInstance(QUPService.this).addRVSSetting(rvsSetting);
                    if(callBack != null){
                        try {
                            AppResponse appResponse = AppResponse.success(new JSONObject().put("returnCode", 1).put("currentRev",currentRev));
                            callBack.onSocketAbstractResponse(action, appResponse);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }

                //after login, send driver location and hardware status
                sendDataAfterLogin();
            }
        }));
    }


    /**
     * Runs only when the stored server equals the literal below. When trackLocation holds no points
     * for this booking, the sorted route points are mailed instead.
     */
    public void onDropOff(String start, String end, String sortedResult, String email, String bookId) {
        String server = DeviceDB.getInstance(this).getServer();
        if(DeviceDB.DEFAULT_SERVER.equals(server)){
            try {
                Book book = SqlPersistentStore.getInstance(this).getBooking(bookId);
                StringBuilder trackingInfo = new StringBuilder();
                Location local = getCurrentLocation();
                // A missing current location throws here, and the catch below drops the whole
                // mail.
                String gpsTrack = "GPS Tracking : " + new Date().toGMTString() + " , CurrentLocation: " + local.getLatitude() + "," + local.getLongitude();
                String revisionCode = "Revision : 28050";
                String userInfo = "User: " + SqlPersistentStore.getInstance(this).getUserInfo().getUserId() + ", Book Id: " + book.getBookId() + "\nFrom :" + book.getPickup().getAddress() + ", Start: " + start + ", End: " + end;
                // Each tracked fix becomes one line with latitude, longitude, the age_ms_for_track
                // value and accuracy.
                if(trackLocation != null && trackLocation.get(bookId) != null){
                    for (Location location : trackLocation.get(bookId)) {
                        trackingInfo.append(location.getLatitude()).append(",").append(location.getLongitude()).append(" | Age :").append(age_ms_for_track(location)).append(" | Accuracy:").append(location.getAccuracy()).append(" \n");
                    }
                }else if(!TextUtils.isEmpty(sortedResult)){
                    trackingInfo.append(sortedResult);
                }
                Mail mail = new Mail("[QUpDriver 2.0] GPS Tracking BookId #" + book.getBookId() + " -" + email);
                String body = revisionCode + ";" + "\n" + userInfo + ";" + "\n" + gpsTrack + ";" + "\n" + trackingInfo;
                mail.sendEmail(body, "gps_report@mail.example", this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param objectData booking received from the socket
     * @param isAssignedJob true when the booking was assigned to the driver
     */
    private void onRequestJob(Object objectData, boolean isAssignedJob) {
        JSONObject object = (JSONObject) objectData;
        final Book book = Book.get(object);
        if(book != null){
            // The metric is written for every parsed offer, before any queue decision is made.
            onRqJobMetric(book.getBookId());
            book.setAssignedJob(isAssignedJob);
            // An assigned job also gets a reminder and is announced to the trip list as an added
            // booking.
            if (isAssignedJob) {
                HandleServerAction.addRemind(this,book);
                book.setUpdateStatus(Book.ADD);
                UpdateBookEvent eventAdd = new UpdateBookEvent(book);
                mBus.post(eventAdd);
            }
            Context context = mAppLifecycleTracker.getContext();
            // An empty pickup time marks an immediate offer; a non-empty one marks a reservation.
            if (TextUtils.isEmpty(book.getPickUpTime())) {
                // No reservation is showing. With nothing queued, the offer is shown. With
                // immediate offers queued, it replaces them unless the request screen is in front,
                // in which case it waits in mQueuesNow.
                if (mQueuesRV.isEmpty()) {
                    if(mQueuesNow.isEmpty()){
                        startRequestActivity(book,true);
                    }else {
                        //when driver is not on the request screen, drop the queued request and show the new one immediately
                        if(!(context instanceof RequestActivity)){
                            mQueuesNow.clear();
                            startRequestActivity(book,true);
                        }else {
                            mQueuesNow.add(book);
                        }
                    }
                } else {
                    if(!(context instanceof RequestActivity)){
                        mQueuesRV.clear();
                        startRequestActivity(book,true);
                    }else {
                        // A reservation is showing on the request screen. For each shown entry,
                        // timeValid is what is left of that offer, and the new offer keeps only
                        // the remainder. Example: a 30000 ms offer shown 12000 ms ago leaves
                        // 18000. A new 25000 ms offer then has 7000 ms, which is at most 10000, so
                        // busy is sent; a 40000 ms offer keeps 22000 and waits in mQueuesNow.
                        final long now = System.currentTimeMillis();
                        Observable.fromIterable(mQueuesRV.entrySet())
                                .filter(bookLongEntry -> bookLongEntry.getValue() != 0)
                                .forEachWhile(bookLongEntry -> {
                                    long timeValid = Long.parseLong(bookLongEntry.getKey().getOfferInterval())
                                            - (now - bookLongEntry.getValue());
                                    long timeValidNow = Long.parseLong(book.getOfferInterval()) - timeValid;
                                    if(timeValidNow <= 10000){
                                        callSocketWithoutOn(new RequestEvent(book.getBookId(), QUPService.ACTION_BUSY, null));
                                    }else {
                                        book.setOfferInterval(String.valueOf(timeValidNow));
                                        //show in Now
                                        mQueuesNow.add(book);
                                    }
                                    return true;
                                }, throwable -> {
                                    AppResponse.error(QUPService.ACTION_REQUEST_JOB, throwable);
                                });
                    }
                }
            } else {
                // A reservation already stored locally is ignored. Otherwise, rqJob with the book
                // id is sent without a reply listener. The offer is shown when no offer is
                // showing, or when the request screen is not in front, in which case both queues
                // are dropped first.
                if (!SqlPersistentStore.getInstance(this).hasBook(book.getBookId())) {
                    try {
                        callSocketWithoutOn(new RequestEvent(new JSONObject().put("bookId", book.getBookId()), QUPService.ACTION_REQUEST_JOB, null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mQueuesRV.isEmpty() && mQueuesNow.isEmpty()) {
                        startRequestActivity(book,false);
                    } else {
                        if (!(context instanceof RequestActivity)) {
                            mQueuesRV.clear();
                            mQueuesNow.clear();
                            startRequestActivity(book,false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the shown offer is answered. The book is removed from the queue that matches its
     * pickup time, and if it was not there, both queues are cleared. The next immediate offer is
     * shown before any reservation, and the pick within each queue follows hash iteration order.
     */
    public void callRemoveQueue(Book book) {
        boolean isRemove = false;
        if (TextUtils.isEmpty(book.getPickUpTime())) {
            isRemove = mQueuesNow.remove(book);
        } else {
            if (mQueuesRV.remove(book) != null){
                isRemove = true;
            }
        }
        if(!isRemove){
            mQueuesRV.clear();
            mQueuesNow.clear();
        }
        // startRequestActivity adds the book to mQueuesNow again, so the shown immediate offer
        // stays in the set.
        if (!mQueuesNow.isEmpty()) {
            Iterator<Book> iterator = mQueuesNow.iterator();
            if (iterator.hasNext()) {
                Book key = iterator.next();
                startRequestActivity(key,true);
            }
        } else if (!mQueuesRV.isEmpty()) {
            // The reservation is taken out and then put back by startRequestActivity with the
            // current time, which restarts its clock for the remainder check in onRequestJob.
            Set<Map.Entry<Book, Long>> entries = mQueuesRV.entrySet();
            Iterator<Map.Entry<Book, Long>> iterator = entries.iterator();
            if (iterator.hasNext()) {
                Map.Entry<Book, Long> next = iterator.next();
                mQueuesRV.remove(next.getKey());
                startRequestActivity(next.getKey(), false);
            }
        }
    }

    /**
     * Stores the book and records it as shown, with the display time for reservations. It then
     * closes the message screen and opens RequestActivity with the book in the rq extra.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    private void startRequestActivity(Book book,boolean isNow) {
        SqlPersistentStore.getInstance(this).addBook(book);
        if(isNow){
            mQueuesNow.add(book);
        }else {
            mQueuesRV.put(book, System.currentTimeMillis());
        }
        List<Class<? extends DriverActivity>> classes = new ArrayList<>();
        classes.add(MessagesActivity.class);
        mBus.post(new FinishEvent(classes));
        final Intent intentRequest = new Intent(this, RequestActivity.class);
        intentRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentRequest.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentRequest.putExtra("rq", book);
        startActivity(intentRequest);
    }
    /**
     * Reply to a cancel request, which callSocketWithoutOn sent without a listener; it ends the
     * cancel timeout. A driver no longer on shift is booked off. Code 1 marks the booking as NONE
     * with the cancel flag, and code 2 deletes it and its reminder. The code always goes to the
     * bus.
     */
    private void onCancelResult(Object objectSend) {
        cancelTimer(QUPService.ACTION_CANCEL_JOB);
        NoShowResponse response = NoShowResponse.get(objectSend);
        if (!response.isOnShift()) {
            SqlPersistentStore.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
            Operation operation = new Operation(Operation.BOOK_OFF);
            mBus.post(operation);
        }
        switch (response.getReturnCode()) {

            case 1:
                SqlPersistentStore.getInstance(this).updateStatusAndCancel(response.getBookId(), Book.NONE, 1);
                break;
            case 2:
                String bookId = response.getBookId();
                SqlPersistentStore.getInstance(this).deleteBook(bookId);
                HandleServerAction.deleteRemind(this,bookId);
                break;
            default:
                break;
        }
        CancelResultEvent result = new CancelResultEvent(response.getReturnCode());
        mBus.post(result);
    }
    /**
     * Stores the like flag from the rating push; no ack is sent.
     */
    private void onRating(Object objectReceive) {
        JSONObject data = (JSONObject) objectReceive;
        try {
            boolean like = data.getBoolean("like");
            SqlPersistentStore.getInstance(this).updateLike(like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the trip track. The current fix becomes both the stored pickup location and
     * previousLocation, and the booking's track list is replaced by an empty one. Without a fix,
     * the exception is printed and no list is created here.
     */
    public void onPickUp(String bookId) {
        try {
            previousLocation = getCurrentLocation();
            SqlPersistentStore.getInstance(this).updatePickUpLocation(previousLocation.getLatitude(), previousLocation.getLongitude());
            trackLocation.put(bookId, new ArrayList<>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ack is sent before the booking lookup, so an edit to a booking that is not stored here
     * is acknowledged and dropped. Only the fields present under dt.request are copied onto the
     * stored book, which is then saved, posted and notified.
     */
    private void onEditBookCC(Object objectReceive) {
        JSONObject data = (JSONObject) objectReceive;
        try {
            sendAckToServer(data.getString("id"));
            JSONObject object = data.getJSONObject("info");
            String bookId = object.getString("bookId");
            Book book = SqlPersistentStore.getInstance(this).getBooking(bookId);
            if (book != null) {
                JSONObject dt = object.getJSONObject("dt");
                if (dt.has("request")) {
                    JSONObject request = dt.getJSONObject("request");
                    if (request.has("destination")) {
                        Object des = request.get("destination");
                        BookingLocation destination = BookingLocation.get(des);
                        book.setDestination(destination);
                    }
                    if (request.has("pickup")) {
                        Object pic = request.get("pickup");
                        BookingLocation pickUp = BookingLocation.get(pic);
                        book.setPickup(pickUp);
                    }
                    if (request.has("pickUpTime")) {
                        String pickUpTime = request.getString("pickUpTime");
                        book.setPickUpTime(pickUpTime);
                    }
                    if (request.has("vehicleTypeRequest")) {
                        String vehicle = request.getString("vehicleTypeRequest");
                        book.setVehicleType(vehicle);
                    }
                    if (request.has("note")) {
                        String note = request.getString("note");
                        book.setNote(note);
                    }
                }
                String body = getString(R.string.edit_booking_by_cc, bookId);
                SqlPersistentStore.getInstance(this).updateBook(book);
                mBus.post(new TripEvent(book, 4));
                mNotificationManager.pushNotificationBook(body, book);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onEditNote(Object objectReceive) {
        //here don't need to send ack back to server
        JSONObject data = (JSONObject) objectReceive;
        try {
            final String bookId = data.getString("bookId");
            Book book = SqlPersistentStore.getInstance(this).getBooking(bookId);
            // The note is set on both the loaded book and the store, and the event carries
            // isContinue 4.
            if (book != null) {
                book.setNote(data.getString("note"));
                SqlPersistentStore.getInstance(this).updateNote(bookId, data.getString("note"));
                UpdateBookEvent eventEditNote = new UpdateBookEvent(book);
                eventEditNote.setIsContinue(4);
                mBus.post(eventEditNote);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets HandleServerAction process the acceptance, then removes the booking from the
     * reservation queue.
     */
    private void onAccepted(JSONObject data) throws JSONException {
        HandleServerAction.onAccepted(data,QUPService.this,mNotificationManager);
        removeBookCancelOnQueue(data);
    }

    /**
     * Scans a copy, so entries can be removed from mQueuesRV during the loop; every reservation
     * with the payload's bookId is removed. A payload without bookId throws to the caller.
     * Immediate offers in mQueuesNow are not touched.
     */
    private void removeBookCancelOnQueue(JSONObject data) throws JSONException {
        if (!mQueuesRV.isEmpty()) {
            //remove the booking with this id from the queue
            HashMap<Book,Long> tempQueue = new HashMap<>(mQueuesRV);
            for (Map.Entry<Book, Long> entry : tempQueue.entrySet()) {
                if(entry.getKey().getBookId().equals(data.getString("bookId"))){
                    mQueuesRV.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * The ack id's text before the first dash names the packet kind, so chat-abc is a chat ack.
     * Only chat acks are handled, and only the first ack of a packet that is still waiting.
     * checkExistedPacketForChat returns 0 after a timeout or for a repeat, so a late ack cannot
     * turn a failed message back into a delivered one.
     */
    private void onAck(Object objectSend) {
        JSONObject object = (JSONObject) objectSend;
        try {
            String ackId = object.getString("id");
            switch (ackId.split("-")[0]) {
                case QUPService.ACTION_SEND_MESSAGE:
                    int check = checkExistedPacketForChat(ackId);
                    if (check == 1) {
                        SqlPersistentStore.getInstance(this).updateMessageStatus(ackId, 1);
                        com.mivitra.taxidriver.client.core.model.book.Message receiver =
                                new com.mivitra.taxidriver.client.core.model.book.Message(ackId, true, null, null, 1);
                        mBus.post(receiver);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null without fine location permission. Once a TencentLocation fix exists, it is
     * returned; otherwise the fused provider's last location is returned while the client is
     * connected. A disconnected client is reconnected and this call returns null, as it also does
     * while the client is connecting.
     */
    public Location getCurrentLocation() {
        Location result = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            if(lastLocationTencent != null){
                result = lastLocationTencent;
            }else {
                if (!this.mGoogleApiClient.isConnecting()) {
                    if (this.mGoogleApiClient.isConnected()) {
                        result = LocationServices.FusedLocationApi.getLastLocation(
                                mGoogleApiClient);
                    } else {
                        this.mGoogleApiClient.connect();
                    }
                }
            }
        }
        return result;
    }

    /**
     * The flag only picks the notification text; both cases store the new destination and post
     * TripEvent 2. Unknown bookings are ignored, and no ack is sent.
     */
    private void onUpdateDestinationPsg(Object objectReceive, boolean isPsgChange) {
        JSONObject data = (JSONObject) objectReceive;
        try {
            String bookId = data.getString("bookId");
            Book book = SqlPersistentStore.getInstance(this).getBooking(bookId);
            if (book != null) {
                Object des = data.get("destination");
                BookingLocation destination = BookingLocation.get(des);
                SqlPersistentStore.getInstance(this).updateDestination(bookId, destination);
                mBus.post(new TripEvent(destination, 2));
                String body;
                if (isPsgChange) {
                    body = getString(R.string.destination_changed_by_customer);
                } else {
                    body = getString(R.string.destination_changed_by_dispatcher);
                }
                mNotificationManager.pushNotificationBook(body, book);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and posts an incoming chat line, then acknowledges it with the message id. When the
     * app is visible and the device is locked, the message screen opens unless it is already in
     * front; otherwise a notification is shown.
     */
    private void onMessageReceiver(Object objectReceive) {
        //here receive message from passenger
        JSONObject data = (JSONObject) objectReceive;
        try {
            String bookId = data.getString("bookId");
            Book book = SqlPersistentStore.getInstance(this).getBooking(bookId);
            if (book != null) {
                String body = data.getString("body");
                String id = data.getString("id");
                String message_time = DateUtils.formatDatePickUpTime(new Date());
                message_time = DateUtils.formatDate(message_time, this);
                com.mivitra.taxidriver.client.core.model.book.Message receiver =
                        new com.mivitra.taxidriver.client.core.model.book.Message(id, false, body, message_time, 1);
                SqlPersistentStore.getInstance(this).addMessageReceiver(receiver, bookId);
                mBus.post(receiver);
                boolean isVisible = DeviceUtils.isAppVisible(this);
                if (isVisible && DeviceUtils.isDeviceLocked(this)) {
                    if (!(mAppLifecycleTracker.getContext() instanceof MessagesActivity)) {
                        Intent messageActivity = new Intent(this, MessagesActivity.class);
                        messageActivity.putExtra("bookId", bookId);
                        messageActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        messageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(messageActivity);
                    }
                } else {
                    mNotificationManager.pushNotificationMessage(body, bookId);
                }
                //send ack back to server
                JSONObject param = ServiceUtils.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(), book.getBookId(), book.getPsgPhone(), null, id,book.getBookFrom());
                // The ack goes through the no-listener path and is parked if the session is not
                // authenticated.
                RequestEvent event = new RequestEvent(param, QUPService.ACTION_ACK, null);
                callSocketWithoutOn(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onKickOutQueue(Object object) {
        SqlPersistentStore.getInstance(this).setJoinQueue(false);
        ChangeConfigEvent eventConfig = new ChangeConfigEvent();
        mBus.post(eventConfig);
    }
    /**
     * The payload is a JSON array of vehicle types, parsed with Gson and stored as a whole.
     */
    private void onChangeSettingVT(String vehicleType) {
        final Gson gson = new Gson();
        Type type = new TypeToken<List<VehicleType>>() {
        }.getType();
        List<VehicleType> vehicleTypes = gson.fromJson(vehicleType, type);
        SqlPersistentStore.getInstance(this).addVehicleType(vehicleTypes);
        ChangeConfigEvent eventConfig = new ChangeConfigEvent();
        mBus.post(eventConfig);
    }

    /**
     * An ack carries only the pushed packet's id. It gets the 5 s retry of callSocketWithoutOn
     * while parked, and no timeout applies once it is sent.
     */
    private void sendAckToServer(String ackID) {
        RequestEvent event = new RequestEvent(ackID, QUPService.ACTION_ACK, null);
        callSocketWithoutOn(event);
    }

    /**
     * Location updates start only with fine location permission; if permission is granted later,
     * onConnectLocation (mode 16) is needed. In the two hardware flavours, the KingcomDevice is
     * opened again on every connect. With the hardware meter enabled, the meter service starts
     * when an address is stored, and the three meter receivers are registered.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,this);
        }
        //region setup HW sdk if needed
        if (BuildConfig.FLAVOR.equalsIgnoreCase("taxigroupdriver") ||
                BuildConfig.FLAVOR.equalsIgnoreCase("taxigroupdrivermobile")){
            openHardware();
        }
        //connect hardware if needed
        boolean isHardwareMeter = SqlPersistentStore.getInstance(this).getHardwareMeter();
        if(isHardwareMeter){
            if(BtMeterApplication.getAppInstance().getStoredMeterAddress() != null
                    && BtMeterApplication.getAppInstance().getStoredMeterAddress().length() > 0){
                BtMeterApplication.getAppInstance().startMeterService();
            }
            BtMessageFactory.init(this);
            registerLocalReceiver(meterStatusReceiver, new IntentFilter("centrodyne.receivedMeterStatus"));
            registerLocalReceiver(connectionChangedReceiver, new IntentFilter("centrodyne.connectionChanged"));
            registerLocalReceiver(meterStateReceiver, new IntentFilter("centrodyne.receivedMeterState"));
        }
        //endregion
    }

    /**
     * Restarts location updates on request: it registers with a connected client, or otherwise
     * connects the client and lets onConnected register.
     */
    public void onConnectLocation(){
        //API manual request
        //after connect check permission, location service
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            if(mGoogleApiClient.isConnected()){
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,this);
            }else {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Reconnects at once, and onConnected then requests updates again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Loaded on every fix, before any filtering; the same list feeds the in-memory track, the
        // server update and the stored tracking below.
        final List<Book> book = SqlPersistentStore.getInstance(this).getBook();
        // && binds tighter than ||, so the first fix is accepted whatever its age. After that a
        // fix must move more than SMALLEST_DISPLACEMENT (3 m) and be under SMALLEST_AGE_LOCATION
        // old.
        if (previousLocation == null || previousLocation.distanceTo(location) > SMALLEST_DISPLACEMENT && age_ms(location) < SMALLEST_AGE_LOCATION) {
            // Engaged bookings collect the fix in trackLocation here, before the jump check, so a
            // jump that is then rejected still ends up in the mailed track.
            for (Book b : book) {
                if(b != null){
                    if (b.getStatus() == Book.ENGAGED) {
                        ArrayList<Location> locations = trackLocation.get(b.getBookId());
                        if (locations == null) {
                            locations = new ArrayList<>();
                            trackLocation.put(b.getBookId(), locations);
                        }
                        locations.add(location);
                    }
                }
            }
            // previousLocation does not move while jumps are rejected, so each jump is measured
            // from the last accepted fix. Example: three fixes 900 m away with 10 m accuracy count
            // 1, 2 and 3; the first two return here and the third is accepted. A jump with
            // accuracy worse than 20 m is rejected without being counted.
            if (previousLocation != null && previousLocation.distanceTo(location) > LARGEST_DISPLACEMENT) {
                if (location.getAccuracy() <= 20) {
                    numOfLargestLocation++;
                }
                if (numOfLargestLocation < 3) return;
            }
            numOfLargestLocation = 0;
            previousLocation = location;
            try {
                //region send location to server via socket
                if (previousLocationXMPP == null || previousLocationXMPP.distanceTo(location) > 20) {
                    // Sent only after a move of more than 20 m since the last sent fix. The array
                    // holds latitude, longitude and then the ids of every engaged or booked
                    // booking.
                    try {
                        JSONArray param = new JSONArray();
                        param.put(location.getLatitude());
                        param.put(location.getLongitude());
                        Observable.fromIterable(book)
                                .filter(b -> b != null && (b.getStatus() == Book.ENGAGED || b.getStatus() == Book.BOOKED))
                                .forEach(b -> param.put(b.getBookId()));
                        callSocketWithoutError(new RequestEvent(param, QUPService.ACTION_UPDATE_LOCATION, null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The bus receives the fix only when it was sent to the server.
                    previousLocationXMPP = location;
                    mBus.post(location);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            //endregion
            //region store tracking locations for trips with status 3
            try {
                // Stored tracking needs an engaged booking, accuracy under 50 m and a move of more
                // than 20 m from previousLocationCD.
                Observable.fromIterable(book)
                        .filter(b -> {
                            final double distanceMove = 20;
                            return (previousLocationCD == null || (previousLocationCD.distanceTo(location) > distanceMove))
                                    && b != null && b.getStatus() == Book.ENGAGED
                                    && location.getAccuracy() < 50;
                        })
                        .forEach(b -> {
                            previousLocationCD = location;
                            SqlPersistentStore.getInstance(this).addTrackingLocation(location.getLatitude(), location.getLongitude(), b.getBookId());
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            //endregion
            boolean isInChina = MathUtils.contains(this, new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()));
            if (this.isInChina == null || this.isInChina != isInChina) {
                this.isInChina = isInChina;
                LocationDB.getInstance(this).setIsInChina(this.isInChina);
            }
        }
    }

    /**
     * Falls back to TencentLocationManager only when the switch-map setting is on and the error
     * cannot be resolved by the user. In any other case, location stays off until
     * onConnectLocation or getCurrentLocation reconnects the client.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        boolean isSwitchMap = SqlPersistentStore.getInstance(this).isSwitchMap();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (isSwitchMap && !googleAPI.isUserResolvableError(connectionResult.getErrorCode()))
        {
            //region switch to use TencentLocation instead of Google location
            TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
            locationManager.requestLocationUpdates(tencentLocationRequest, this);
            //endregion

        }
    }

    /**
     * Converts the fix's elapsed-realtime stamp from nanoseconds to milliseconds.
     */
    public long age_ms_for_track(Location last) {
        return last.getElapsedRealtimeNanos() / 1000000;
    }
    /**
     * Age of a fix on the elapsed-realtime clock, which does not jump when the wall clock changes.
     * Example: with the clock at 10,000,000,000 ns and the fix at 4,000,000,000 ns, the age is
     * 6000 ms, over the 5000 ms limit.
     */
    public long age_ms(Location last) {
        return age_ms_api_17(last);
    }

    @TargetApi(17)
    private long age_ms_api_17(Location last) {
        long diff = SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos();
        return diff / 1000000;
    }

    private long age_ms_api_pre_17(Location last) {
        long now = System.currentTimeMillis();
        return now - last.getTime();
    }

    /**
     * off() runs first, so the EVENT_DISCONNECT handler is gone and onClose does not run for a
     * close made here. Only connect binds the handlers again.
     */
    public void disconnect() {
        socket.off();
        socket.disconnect();
    }

    /**
     * Runs on the chatTimer thread 8000 ms after a chat packet is sent. The entry is removed
     * whether or not the packet timed out, so a later ack finds nothing. A packet still waiting is
     * marked failed, with status 0, in the store and on the bus.
     */
    private class RequestTimerTaskForChat extends TimerTask {

        String id;

        RequestTimerTaskForChat(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            boolean timeout = checkPacketTimeoutForChat(id);
            requestChatStack.remove(id);
            if (timeout) {
                SqlPersistentStore.getInstance(QUPService.this).updateMessageStatus(id, 0);
                com.mivitra.taxidriver.client.core.model.book.Message receiver =
                        new com.mivitra.taxidriver.client.core.model.book.Message(id, true, null, null, 0);
                mBus.post(receiver);
            }
        }
    }

    /**
     * Marks the chat packet as waiting (0) and checks it after 8000 ms. startTime is taken right
     * before the subtraction, so the delay is 8000 ms in practice. All chat packets share one
     * timer thread, and a packet's entry is dropped once its check has run.
     */
    public void saveWaitingAckForChat(String packetID) {

        requestChatStack.put(packetID, 0);

        long startTime = System.currentTimeMillis();
        long timeout = 8000 - (System.currentTimeMillis() - startTime);
        if (timeout < 0) {
            timeout = 0;
        }

        chatTimer.schedule(new RequestTimerTaskForChat(packetID), timeout);

    }

    /**
     * Returns 1 and marks the packet acknowledged only when it is still waiting; a missing,
     * acknowledged or timed-out packet gives 0. It is synchronized together with
     * checkPacketTimeoutForChat, so a packet ends up either acknowledged or timed out, not both.
     */
    public synchronized int checkExistedPacketForChat(String packetID) {
        try {
            for (Map.Entry<String, Integer> e : requestChatStack.entrySet()) {
                if (e.getKey().equals(packetID)) {
                    if (e.getValue() == 0) {
                        e.setValue(1);
                        return 1;

                    } else {
                        return 0;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return 0;
    }

    /**
     * Returns true and marks the packet timed out only when it is still waiting. It runs just
     * before the timer task removes the entry.
     */
    public synchronized boolean checkPacketTimeoutForChat(String packetID) {
        try {
            for (Map.Entry<String, Integer> e : requestChatStack.entrySet()) {
                if (e.getKey().equals(packetID)) {
                    if (e.getValue() == 0) {
                        e.setValue(-1);
                        return true;

                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Converts a TencentLocation fix into an android Location and runs it through the
     * fused-provider handler, so both providers share one gate. The error code and reason are not
     * checked. Elapsed realtime arrives in milliseconds and is multiplied by 1000000 to get the
     * nanoseconds that age_ms expects.
     */
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        lastLocationTencent = new Location(tencentLocation.getProvider());
        lastLocationTencent.setAccuracy(tencentLocation.getAccuracy());
        lastLocationTencent.setLatitude(tencentLocation.getLatitude());
        lastLocationTencent.setLongitude(tencentLocation.getLongitude());
        lastLocationTencent.setBearing(tencentLocation.getBearing());
        lastLocationTencent.setAltitude(tencentLocation.getAltitude());
        lastLocationTencent.setElapsedRealtimeNanos(tencentLocation.getElapsedRealtime()*1000000);
        onLocationChanged(lastLocationTencent);
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    /**
     * Switches the hardware meter off before a kick-out. If the meter setting is off, or no meter
     * is connected, the driver is deactivated at once.
     */
    private void disableHardwareMeter() {
        //if the hardware meter is not connected, deactivate the driver directly
        boolean isHardwareMeter = SqlPersistentStore.getInstance(this).getHardwareMeter();
        if (isHardwareMeter && (getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED ||
                BtMeterApplication.getAppInstance().isMeterConnected())) {
            if (getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED) {
                timeDisableHardware = 1;
                //pulsar
                timerHardware = new Timer();
                // Sends the disable command at 500 ms and then every 2000 ms. The counter starts
                // at 1: ticks one to three send and raise it to 4, and the fourth tick reports
                // status false and deactivates. An acknowledgement in mHandler reports true first
                // and cancels this timer.
                timerHardware.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public synchronized void run() {
                        try {
                            if (timeDisableHardware == 4) {
                                sendDisableMeterAndDeactive(false);
                                cancel();
                            } else {
                                requestHardware("|CD", null);
                                timeDisableHardware++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, 2000);
            } else {
                // The other meter is disabled directly, and an exception reports status false
                // instead of true.
                try {
                    BtMessageFactory.disableMeter();
                    sendDisableMeterAndDeactive(true);
                } catch (Exception ignored) {
                    sendDisableMeterAndDeactive(false);
                }
            }
        } else {
            inactiveDriver("inActive");
        }
    }
    /**
     * Reports the meter state through the no-timeout path, then deactivates. When the socket is
     * up, the report is emitted before inactiveDriver closes the socket.
     */
    private void sendDisableMeterAndDeactive(boolean status){
        //disabled hardware
        try {
            JSONObject param = new JSONObject();
            param.put("status",status);
            callSocketWithoutError(new RequestEvent(param, QUPService.ACTION_DISABLE_METER, null));
        }catch (Exception e){
            e.printStackTrace();
        }
        inactiveDriver("inActive");
    }

    /**
     * Sends the enable command three times, at 500 ms and then every 1000 ms, and the fourth tick
     * cancels the timer. Each call creates its own Timer, which is not kept.
     */
    private void enableHardwareMeter() {
        timeEnableHardware = 0;
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                if (timeEnableHardware == 3) {
                    cancel();
                } else {
                    requestHardware("|CE", null);
                    timeEnableHardware++;
                }
            }
        }, 500, 1000);
    }

    /**
     * Does nothing when there is no connector. The first three characters of the command are kept
     * so that the reply can be paired with it, and a command shorter than three characters throws.
     */
    public void requestHardware(String send,String action) {
        if (mDeviceConnector != null) {
            requestCommand = send.substring(0, 3);
            mDeviceConnector.sendAsciiMessage(send);
        }
    }
    
    /**
     * Receives BluetoothDeviceConnector events through MessageHandlerImpl. It is created along
     * with the service, so it runs on the thread that constructed the service.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                // A pulsar connection stores the address with the pulsar flag set, keeps the
                // device name and starts the enable sequence.
                case MessageHandlerImpl.MESSAGE_CONNECTED:
                    DriverActivity.currentHWStatus = true;
                    DeviceDB.getInstance(QUPService.this).addHWAddress(mDeviceConnector.getAddress(),true);
                    mDeviceConnector.setName((String) msg.obj);
                    mBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                    enableHardwareMeter();
                    break;
                case MessageHandlerImpl.MESSAGE_RECEIVED:
                    String previousReceiveCommand = (String) msg.obj;
                    // This reply, arriving while a disable is in progress (counter above 0),
                    // finishes the disable: it reports true, deactivates the driver and cancels
                    // the repeat timer.
                    if(previousReceiveCommand.equals("|AK")){
                        if(timeDisableHardware > 0){
                            //acknowledgement of the disable command
                            timeDisableHardware = 0;
                            sendDisableMeterAndDeactive(true);
                            timerHardware.cancel();
                        }
                    }
                    // Every reply is posted paired with requestCommand.
                    mBus.post(new HardwareActionEvent(previousReceiveCommand, requestCommand));
                    break;
                case MessageHandlerImpl.MESSAGE_SENT:
                    // The sent bytes are decoded with the default charset, and their first three
                    // characters are posted as the sent command.
                    String sent = new String((byte[]) msg.obj);
                    String sentCommand = sent.substring(0, 3);
                    mBus.post(new HardwareActionEvent("|WR",sentCommand));
                    break;
                case MessageHandlerImpl.MESSAGE_CONNECTING:
                    mDeviceConnector.setName((String) msg.obj);
                    mBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                    break;
                case MessageHandlerImpl.MESSAGE_CONNECT_FAILED:
                    mBus.post(new HardwareStateEvent(msg.what));
                    break;
                case MessageHandlerImpl.MESSAGE_CONNECTION_LOST:
                    DriverActivity.currentHWStatus = false;
                    mBus.post(new HardwareConnectionErrorEvent(true));
                    break;
                case MessageHandlerImpl.MESSAGE_OTHER:
                    mBus.post(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns 0 when no connector has been created.
     */
    public int getHardwareConnectionState() {
        return mDeviceConnector != null ? mDeviceConnector.getState() : 0;
    }

    public String getHardwareName() {
        return mDeviceConnector != null ? mDeviceConnector.getName() : null;
    }

    /**
     * Pulsar meter: a connector that is already connected only repeats the enable sequence;
     * otherwise a new connector replaces the old one and connects. Other meter: the address and
     * device name are stored, the meter service starts and the connect broadcast is sent with the
     * BluetoothDevice.
     */
    public void connectHardware(boolean isPulsar,String device) {
        if(isPulsar){
            if (mDeviceConnector != null && mDeviceConnector.getState() == BluetoothDeviceConnector.STATE_CONNECTED){
                enableHardwareMeter();
            } else {
                MessageHandlerImpl messageHandler = new MessageHandlerImpl(mHandler);
                mDeviceConnector = new BluetoothDeviceConnector(messageHandler, device);
                mDeviceConnector.connect();
            }
        }else {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice needs a valid Bluetooth address and throws IllegalArgumentException
            // for a malformed one.
            BluetoothDevice dev = btAdapter.getRemoteDevice(device);
            if (device != null) {
                isCallCentrodyneConenct = true;
                BtMeterApplication.getAppInstance().setStoredMeterAddress(device);
                BtMeterApplication.getAppInstance().setStoredDeviceName(dev.getName());
                BtMeterApplication.getAppInstance().startMeterService();
                // The meter receivers are registered here only while DeviceDB has no saved
                // address; registerLocalReceiver turns a repeat registration into a single one.
                if(TextUtils.isEmpty(DeviceDB.getInstance(this).getHWAddress())){
                    BtMessageFactory.init(this);
                    registerLocalReceiver(meterStatusReceiver, new IntentFilter("centrodyne.receivedMeterStatus"));
                    registerLocalReceiver(connectionChangedReceiver, new IntentFilter("centrodyne.connectionChanged"));
                    registerLocalReceiver(meterStateReceiver, new IntentFilter("centrodyne.receivedMeterState"));
                }
                Intent localIntent = new Intent("centrodyne.connect");
                localIntent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            }
        }
    }

    public void disconnectHardware() {
        if (mDeviceConnector != null) {
            mDeviceConnector.disconnect();
        }
    }

    @Override
    public void onRideChanged(RideInfo rideInfo) {
        mBus.post(rideInfo);
    }

    /**
     * The listed code marks the meter as not connected and reaches the UI as a SocketEvent; any
     * other code marks it connected and posts the car info. The status is then synced with the
     * server.
     */
    @Override
    public void onCarChanged(CarInfo carInfo,String code) {
        if(code.equals("txghw_not_c")){
            DriverActivity.currentHWStatus = false;
            mBus.post(new SocketEvent("txghw_not_c"));
        }else {
            DriverActivity.currentHWStatus = true;
            mBus.post(carInfo);
        }
        updateHardwareStatus();
    }

    /**
     * Sends the meter status only when the server has confirmed none yet or has confirmed a
     * different value. currentHWStatus changes only on a reply with code 1, so after a failed send
     * the next call sends again.
     */
    private void updateHardwareStatus() {
        if(currentHWStatus == null || currentHWStatus != DriverActivity.currentHWStatus){
            try {
                JSONObject param = new JSONObject();
                param.put("status",DriverActivity.currentHWStatus);
                callSocket(new RequestEvent(param, QUPService.ACTION_HM_STATUS, (action, response) -> {
                    if(response.isSuccess()){
                        JSONObject status = (JSONObject) response.getModel();
                        try {
                            if(status.getInt("code") == 1){
                                currentHWStatus = status.getBoolean("status");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binder returned to bound clients; getService gives them direct access to this service's
     * public methods.
     */
    public final class LocalService extends Binder {
        public QUPService getService() {
            return QUPService.this;
        }
    }

    @Module(
            addsTo = ActivityModule.class,
            injects = QUPService.class)
    public static class QUpServiceModule {}

    public void animation(){
    }

    /**
     * Disposes the ping interval, the buzz watchdog and the retry timer, and forgets all three.
     */
    private void stopPing(){
        if(mPingFuture != null && !mPingFuture.isDisposed()){
            mPingFuture.dispose();
            mPingFuture = null;
        }
        if(buzz != null && !buzz.isDisposed()){
            buzz.dispose();
            buzz = null;
        }
        if(reTry != null && !reTry.isDisposed()){
            reTry.dispose();
            reTry = null;
        }
    }

    /**
     * Restarts the keep-alive. The first tick comes after 100 ms, then every 15 s. Each tick with
     * an authenticated socket and no retry pending arms a 12 s watchdog and sends a buzz. Timeline
     * without replies: a buzz at 0.1 s; the watchdog at 12.1 s calls reTry, which buzzes again;
     * the 15.1 s tick is skipped because reTry is pending; and manualConnect runs at 17.1 s.
     */
    private void startPing(){
        stopPing();
        mPingFuture = Observable.interval(100, 15 * 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(tick -> {
                    if(socket.connected() && isAuthenticate){
                        //region buzz
                        if (reTry == null || reTry.isDisposed()) {
                            buzz = Observable.timer(12 * 1000, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.newThread())
                                    .subscribe(t -> reTry(), error ->{

                                    });
                            doBuzz();
                        }
                        //endregion
                    }
                });
    }

    /**
     * Last chance before reconnecting: a 5 s timer to manualConnect and a new buzz. A reply to
     * that buzz disposes the timer.
     */
    private void reTry(){
        if (reTry != null && !reTry.isDisposed()) {
            reTry.dispose();
        }
        reTry = Observable.timer(5 * 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(t -> manualConnect(), error ->{

                });
        doBuzz();
    }

    /**
     * Builds a fresh socket with the stored credentials. The disconnect time is stamped for the
     * reconnecting check. Passing false for isForeConnect keeps mLastTimeConnect, so the connect
     * event goes through reAuthorize rather than registration.
     */
    private void manualConnect(){
        Log.d(TAG,"manualConnect");
        UserInfo userInfo = SqlPersistentStore.getInstance(this).getUserInfo();
        if(userInfo != null){
            JSONObject param = ServiceUtils.getJSONAuthorise(userInfo,this);
            try {
                param.put("verifyCode", "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLastTimeDisconnect = System.currentTimeMillis();
            RequestEvent event = new RequestEvent(param, QUPService.ACTION_REGISTER, null);
            event.setMode(4);
            connect(event, false);
        }
    }

    /**
     * Each buzz binds a one-shot buzz listener and also passes an ack. Whichever answer comes
     * first disposes the watchdog and retry timers.
     */
    private void doBuzz(){
        //region buzz
        if(buzzObject == null){
            buzzObject = getBuzzObject();
        }
        socket.on("buzz", args -> {
            socket.off("buzz");
            if (buzz != null && !buzz.isDisposed()) {
                buzz.dispose();
            }
            if (reTry != null && !reTry.isDisposed()) {
                reTry.dispose();
            }
        });
        socket.emit("buzz", new Object[]{buzzObject}, ack -> {
            if (buzz != null && !buzz.isDisposed()) {
                buzz.dispose();
            }
            if (reTry != null && !reTry.isDisposed()) {
                reTry.dispose();
            }
        });
        //endregion
    }

    /**
     * Payload for the keep-alive: device id, the app's fixed revision, app name, push token and
     * phone. A null token leaves its key out, because JSONObject.put with a null value removes the
     * key. An exception leaves the object partly filled.
     */
    private JSONObject getBuzzObject(){
        JSONObject buzz = new JSONObject();
        try {
            buzz.put("ime", DeviceUtils.getDeviceId(this));
            buzz.put("rv", "4.6.1800");
            buzz.put("appName","micab_d");
            buzz.put("deviceToken", FirebaseInstanceId.getInstance().getToken());
            buzz.put("phone",SqlPersistentStore.getInstance(QUPService.this).getFullPhone());
        }catch (Throwable e){
            e.printStackTrace();
        }
        return buzz;
    }

    /**
     * Every connect restarts the ping and removes the no-connection notification before writing
     * the connected report.
     */
    private void onConnectedMetric(){
        startPing();
        //connect metric
        String fleetId = null,phone = null,userId = null,ime = null;
        try {
            fleetId = DeviceDB.getInstance(this).getFleetId();
            phone = SqlPersistentStore.getInstance(this).getFullPhone();
            userId = SqlPersistentStore.getInstance(this).getUserId();
            ime = DeviceUtils.getDeviceId(this);
        }catch (Throwable ignored){
        }
        mNotificationManager.cancelConnection();
        String strCreate = null;
        if(timeCreate != null){
            strCreate = timeCreate.toString();
        }
        String strDestroy = null;
        if(timeDestroy != null){
            strDestroy = timeDestroy.toString();
        }
        String status = "Socket disconnect $data:  $status " + socket.connected() + " $id " + socket.id() + " $create: " + strCreate + " $destroy: " + strDestroy;
        ReportManager.writeEventReport("connected", phone, userId, fleetId, ime,status);
    }

    /**
     * Stamps the disconnect time that onPacket compares errors against, stops the ping, then
     * writes the disconnected report.
     */
    private void onDisconnectedMetric() {
        mLastTimeDisconnect = System.currentTimeMillis();
        stopPing();
        //disconnect metric
        String fleetId = null,phone = null,userId = null,ime = null;
        try {
            fleetId = DeviceDB.getInstance(this).getFleetId();
            phone = SqlPersistentStore.getInstance(this).getFullPhone();
            userId = SqlPersistentStore.getInstance(this).getUserId();
            ime = DeviceUtils.getDeviceId(this);
        }catch (Throwable ignored){

        }
        String strCreate = null;
        if(timeCreate != null){
            strCreate = timeCreate.toString();
        }
        String strDestroy = null;
        if(timeDestroy != null){
            strDestroy = timeDestroy.toString();
        }
        String status = "Socket disconnect $data:  $status " + socket.connected() + " $id " + socket.id() + " $create: " + strCreate + " $destroy: " + strDestroy;
        ReportManager.writeEventReport("disconnected", phone, userId, fleetId, ime,status);
    }

    /**
     * Writes an rqJob report with the booking id and the socket state. Store and device lookups
     * may fail, which leaves their fields null.
     */
    private void onRqJobMetric(String bookId){
        //request job metric
        String fleetId = null,phone = null,userId = null,ime = null;
        try {
            fleetId = DeviceDB.getInstance(this).getFleetId();
            phone = SqlPersistentStore.getInstance(this).getFullPhone();
            userId = SqlPersistentStore.getInstance(this).getUserId();
            ime = DeviceUtils.getDeviceId(this);
        }catch (Throwable ignored){
        }
        String strCreate = null;
        if(timeCreate != null){
            strCreate = timeCreate.toString();
        }
        String strDestroy = null;
        if(timeDestroy != null){
            strDestroy = timeDestroy.toString();
        }
        String action = "Socket requestJob";
        String status = action + " $data: " + bookId + " $status " + socket.connected() + " $id " + socket.id() + " $create: " + strCreate + " $destroy: " + strDestroy;
        ReportManager.writeEventReport("rqJob", phone, userId, fleetId, ime,status);
    }
}

/*
 * Drives QUPService as the app starts it. Each test signs the driver in through AppRun against the
 * in-process DispatchServer and subscribes itself to the service's Otto bus, recording socket,
 * location, meter and fare events in mEvents. Tests restart the server on the same port to
 * exercise reconnects and parked requests, and replace the Rx computation scheduler to force the
 * no-connection notification. They also feed GPS fixes through the shadow LocationManager, check
 * reminder alarms and link Bluetooth meters through shadow sockets. Events arrive from other
 * threads while assertions run on the test thread, so mEvents is synchronized and scans work on a
 * copy.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mivitra.dispatch.DispatchServer;
import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.feature.TripRun;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareActionEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.squareup.otto.Subscribe;

import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The service's own jobs, as the app starts it, against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class QUPServiceTest {
    /**
     * Bluetooth address the meter tests connect to; after a connect it must be stored as the
     * device's hardware address.
     */
    private static final String METER = "00:11:22:33:44:55";

    private AppRun run;
    /**
     * Servers started by restartServer, closed in tearDown after AppRun has closed its own.
     */
    private final List<DispatchServer> mServers = new ArrayList<>();
    private final List<Object> mEvents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Granted before the service starts, because the location tests need fixes to reach it.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // The scheduler handler set by the no-connection test is global to RxJava, so it must be
        // reset before the next test.
        RxJavaPlugins.reset();
        run.close();
        for (DispatchServer server : mServers) {
            server.close();
        }
    }

    /** Signs drv-1 in and records what the service posts on the bus. */
    private QUPService signIn() {
        run.signIn("2025550101", "drive123", QUpMainActivity.class);
        QUPService service = QUPService.getInstance();
        // From here on this object's @Subscribe methods receive what the service posts; anything
        // posted during sign-in is not recorded.
        service.mBus.register(this);
        return service;
    }

    @Subscribe
    public void onSocket(SocketEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onLocation(Location location) {
        mEvents.add(location);
    }

    @Subscribe
    public void onState(HardwareStateEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onAction(HardwareActionEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onFare(CarInfo event) {
        mEvents.add(event);
    }

    private int count(String status) {
        int count = 0;
        // The copy is taken through the synchronized list in one step, so posts from other threads
        // cannot change the list mid-scan.
        for (Object event : new ArrayList<>(mEvents)) {
            if (event instanceof SocketEvent && status.equals(((SocketEvent) event).status)) {
                count++;
            }
        }
        return count;
    }

    /** Stops the server the app is on and starts a fresh one on the same port, once the app has seen it go. */
    private DispatchServer restartServer(DispatchServer old) throws Exception {
        // the service takes a connect within a second of the last one for the same connect
        Thread.sleep(1000);
        old.close();
        // Waiting until the app has seen the disconnect means the new server is never reached
        // before the app has noticed the old one go.
        AppRun.waitFor(() -> !QUPService.getInstance().isConnectToServer());
        // Same port, because the server setting that AppRun stored points at it.
        DispatchServer server = new DispatchServer(run.server.port);
        mServers.add(server);
        return server;
    }

    @Test
    public void reconnectSignsInAgainAndSendsParkedRequestOnce() throws Exception {
        QUPService service = signIn();
        // The request below is made after the app has seen the disconnect, so the service parks it
        // until it has signed in again.
        DispatchServer second = restartServer(run.server);
        List<AppResponse> replies = Collections.synchronizedList(new ArrayList<>());
        service.callSocketAbstract(new RequestEvent(new JSONObject(), "getCars", (action, response) -> replies.add(response)));

        // Order of the waits: register must reach the new server first, then the parked getCars,
        // whose reply must reach the listener exactly once.
        AppRun.received(second, "register");
        AppRun.received(second, "getCars");
        AppRun.waitFor(() -> count("reconnect") == 1 && replies.size() == 1);
        assertTrue(replies.get(0).isSuccess());

        // A second restart must sign in again but must not repeat getCars, which was already
        // answered.
        DispatchServer third = restartServer(second);
        AppRun.received(third, "register");
        AppRun.waitFor(() -> count("reconnect") == 2);
        for (DispatchServer.Received received : third.inbox()) {
            assertFalse("sent again: " + received, "getCars".equals(received.event));
        }
    }

    @Test
    public void reconnectRefusedKeepsParkedRequestUntilSignedIn() throws Exception {
        QUPService service = signIn();
        DispatchServer second = restartServer(run.server);
        // the driver's password was changed meanwhile, so the stored one is refused
        for (Map<String, Object> driver : ReflectionHelpers.<List<Map<String, Object>>>getField(second, "mDrivers")) {
            driver.put("password", "changed");
        }
        service.callSocketAbstract(new RequestEvent(new JSONObject(), "getCars", (action, response) -> { }));

        AppRun.received(second, "register");
        AppRun.waitFor(() -> count("reconnect") == 1);
        // A short pause lets any late send from the socket threads arrive before the inbox is
        // checked.
        Thread.sleep(500);
        AppRun.idle();
        assertFalse(service.isAuthenticate);
        for (DispatchServer.Received received : second.inbox()) {
            assertFalse("sent unauthenticated: " + received, "getCars".equals(received.event));
        }
    }

    @Test
    public void reconnectRefusedWithServerMessageSignsOut() throws Exception {
        signIn();
        Map<String, Object> inactive = new HashMap<>();
        inactive.put("isActive", false);
        DispatchServer second = restartServer(run.server);
        // Marks fleet micab inactive on the new server, so re-registering leads to a serverMsg
        // event instead of a sign-in.
        second.configure("micab", inactive);
        AppRun.received(second, "register");
        AppRun.waitFor(() -> count("serverMsg") == 1);
        // The refusal signs the driver out: the stored user is gone and the service leaves the
        // server.
        assertNull(SqlPersistentStore.getInstance(run.app).getUserInfo());
        AppRun.waitFor(() -> !QUPService.getInstance().isConnectToServer());
    }

    @Test
    public void serverThatStopsAnsweringGivesNoConnectionNotification() throws Exception {
        signIn();
        TestScheduler clock = new TestScheduler();
        // Every RxJava computation timer now runs on this TestScheduler, which moves only when
        // advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ActivityManager activityManager = (ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list leaves the app with no running process to find.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = run.app.getString(R.string.no_connection);

        run.server.close();
        AppRun.waitFor(() -> {
            // Each poll moves Rx time 100 seconds forward, so timeouts on the computation
            // scheduler fire without real waiting.
            clock.advanceTimeBy(100, TimeUnit.SECONDS);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return true;
                }
            }
            return false;
        });
        // The notification must have come together with a disconnect event on the bus.
        assertTrue(count("disconnect") > 0);
    }

    /** Feeds a fresh, accurate GPS fix to the platform LocationManager. */
    private Location simulateFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.8950);
        fix.setLongitude(-77.0300);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppRun.idle();
        return fix;
    }

    @Test
    public void destroyedServiceLeavesTheServerAndTakesNoFixes() throws Exception {
        QUPService service = signIn();
        run.stopServices();
        // Stopping destroys the service; once it has left the server, a new fix must not be posted
        // on the bus.
        AppRun.waitFor(() -> !service.isConnectToServer());
        assertFalse(mEvents.contains(simulateFix()));
    }

    @Test
    public void locationFixesGoToServerAndTrackEngagedBooking() throws Exception {
        Map<String, Object> fields = TripRun.job();
        fields.put("userId", "drv-1");
        fields.put("status", "engaged");
        // The engaged booking is dispatched before sign-in, so the app learns of it while signing
        // in.
        String bookId = (String) run.server.dispatch("assignedJob", fields).get("bookId");
        signIn();
        SqlPersistentStore store = SqlPersistentStore.getInstance(run.app);
        AppRun.waitFor(() -> store.getBooking(bookId) != null);

        Location fix = simulateFix();

        List<?> sent;
        // f1 payloads are taken in order; the loop skips those with fewer than three items until
        // one carries the booking id.
        do {
            sent = (List<?>) AppRun.received(run.server, "f1");
            assertNotNull(sent);
        } while (sent.size() < 3);
        // Index 0 holds the latitude and index 2 the booking id.
        assertEquals(38.8950, ((Number) sent.get(0)).doubleValue(), 1e-6);
        assertEquals(bookId, String.valueOf(sent.get(2)));
        assertTrue(mEvents.contains(fix));
        // The fix also lands in the booking's trip track in the store.
        assertTrue(store.getListWayPoints1(bookId).getTripLocation().contains("38.895"));
        Location current = QUPService.getInstance().getCurrentLocation();
        assertEquals(38.8950, current.getLatitude(), 1e-6);
    }

    @Test
    public void reservationReminderIsSetAndCancelled() throws Exception {
        signIn();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long pickUp = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        Map<String, Object> fields = TripRun.job();
        fields.put("pickUpTime", format.format(new Date(pickUp)));
        String bookId = (String) run.server.dispatch("assignedJob", fields).get("bookId");
        AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
        // The reminder is set 30 minutes before pickup: a pickup two hours from now gives a
        // trigger an hour and a half from now.
        AppRun.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(pickUp - TimeUnit.MINUTES.toMillis(30), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        Map<String, Object> result = new HashMap<>();
        // A cancelResult with returnCode 2 for this booking must remove the reminder alarm.
        result.put("returnCode", 2);
        result.put("bookId", bookId);
        result.put("onShift", true);
        run.server.push("cancelResult", result);
        AppRun.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);
    }

    /** Connects the Pulsar meter as the meter screen asks (mode 13) and returns the link's socket. */
    private BluetoothSocket connectPulsar(QUPService service) throws Exception {
        // Mode 13 asks for a meter connection to the address; TRUE here and FALSE in the
        // Centrodyne test select the two meter kinds.
        RequestEvent connect = new RequestEvent(Boolean.TRUE, METER, null);
        connect.setMode(13);
        service.callSocketAbstract(connect);
        AppRun.waitFor(() -> service.getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED);
        // Both fields are private, so reflection reaches the shadow socket the connector opened;
        // its output sink shows what the app wrote.
        Field connector = QUPService.class.getDeclaredField("mDeviceConnector");
        connector.setAccessible(true);
        Field socket = BluetoothDeviceConnector.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(connector.get(service));
    }

    /** Reads what the app wrote to the meter until that command comes. */
    private static void awaitCommand(BluetoothSocket socket, String command) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder written = new StringBuilder();
        long end = System.currentTimeMillis() + 20000;
        // Commands end with a carriage return, so the match waits for the whole command, not for a
        // prefix of a longer one.
        while (!written.toString().contains(command + "\r")) {
            assertTrue("meter got " + written, System.currentTimeMillis() < end);
            while (sink.available() > 0) {
                // Bytes are read one at a time as chars, which matches the ASCII command text.
                written.append((char) sink.read());
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void pulsarMeterConnectsAndReports() throws Exception {
        QUPService service = signIn();
        BluetoothSocket socket = connectPulsar(service);
        AppRun.waitFor(() -> {
            for (Object event : new ArrayList<>(mEvents)) {
                if (event instanceof HardwareStateEvent) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(METER, DeviceDB.getInstance(run.app).getHWAddress());
        // After connecting, the app must send this command to the meter.
        awaitCommand(socket, "|CE");

        // A line fed into the socket's input must reach the bus as a HardwareActionEvent without
        // its line ending.
        shadowOf(socket).getInputStreamFeeder().write("|FA001250\r\n".getBytes("US-ASCII"));
        AppRun.waitFor(() -> {
            for (Object event : new ArrayList<>(mEvents)) {
                if (event instanceof HardwareActionEvent && "|FA001250".equals(((HardwareActionEvent) event).getReceived())) {
                    return true;
                }
            }
            return false;
        });

        RequestEvent disconnect = new RequestEvent(null, "", null);
        disconnect.setMode(14);
        service.callSocketAbstract(disconnect);
        // Mode 14 disconnects at once: the state is NONE as soon as the call returns.
        assertEquals(BluetoothDeviceConnector.STATE_NONE, service.getHardwareConnectionState());
    }

    @Test
    public void centrodyneMeterConnectsAndPostsItsFare() throws Exception {
        // The Bluetooth adapter is switched on first for this meter path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        QUPService service = signIn();
        RequestEvent connect = new RequestEvent(Boolean.FALSE, METER, null);
        connect.setMode(13);
        service.callSocketAbstract(connect);
        AppRun.waitFor(() -> METER.equals(DeviceDB.getInstance(run.app).getHWAddress()));
        // the meter is enabled half a second after it connects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // 1250 and 150 are read as hundredths, giving money 12.50 and extra 1.50.
        BtMeterApplication.getAppInstance().simulateMeterState(MeterState.HIRED, 1250, 0, 1100, 150);
        AppRun.idle();
        List<CarInfo> fares = new ArrayList<>();
        for (Object event : new ArrayList<>(mEvents)) {
            if (event instanceof CarInfo) {
                fares.add((CarInfo) event);
            }
        }
        // the reading asked for on connecting, then the hired fare
        assertEquals(2, fares.size());
        assertEquals(0, fares.get(0).getMoney(), 1e-9);
        assertEquals(12.50, fares.get(1).getMoney(), 1e-9);
        assertEquals(1.50, fares.get(1).getExtra(), 1e-9);
    }

    @Test
    public void inActiveLogOutDisablesMeterFirst() throws Exception {
        Map<String, Object> meter = new HashMap<>();
        // Turns on the fleet's hardwareMeter setting on the server before sign-in.
        meter.put("hardwareMeter", true);
        Map<String, Object> settings = new HashMap<>();
        settings.put("settings", meter);
        run.server.configure("micab", settings);
        QUPService service = signIn();
        BluetoothSocket socket = connectPulsar(service);

        Map<String, Object> kick = new HashMap<>();
        kick.put("action", "kickOut");
        kick.put("code", "inActive");
        // An inActive kickOut must first disable the meter: the test waits for that command and
        // acknowledges it with a fed line.
        run.server.push("doAnything", kick);
        awaitCommand(socket, "|CD");
        shadowOf(socket).getInputStreamFeeder().write("|AK\r\n".getBytes("US-ASCII"));

        // The server then receives disableMeter with status true.
        Object disabled = AppRun.received(run.server, "disableMeter");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) disabled).get("status"));
        AppRun.waitFor(() -> count("doAnything") > 0);
        // The pause and idle give a duplicate doAnything event time to appear; exactly one is
        // expected, and the driver ends signed out.
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(1, count("doAnything"));
        assertNull(SqlPersistentStore.getInstance(run.app).getUserInfo());
    }
}

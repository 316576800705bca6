package com.mivitra.taxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivitra.dispatch.DispatchServer;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as it runs under Robolectric against the stand-in dispatch server (in-process, on a free
 * port, which the server setting points at). Starts the service the way the system would and
 * waits for the replies that come on the socket's threads.
 */
public class AppRun implements AutoCloseable {
    public final DispatchServer server;
    public final Application app;
    private final List<ServiceController<QUPService>> mServices = new ArrayList<>();

    public AppRun() throws Exception {
        // A click that ended an earlier test left ButterKnife's shared click guard shut (its reopening
        // was posted to that test's main looper).
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        server = new DispatchServer(0);
        app = RuntimeEnvironment.getApplication();
        DeviceDB.getInstance(app).setServer("http://127.0.0.1:" + server.port);
    }

    /** Creates the service and runs the start command that the app asked for (or a plain one). */
    public QUPService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<QUPService> controller = Robolectric.buildService(QUPService.class, intent).create();
        mServices.add(controller);
        return controller.startCommand(0, mServices.size()).get();
    }

    public void stopServices() {
        for (ServiceController<QUPService> controller : mServices) {
            controller.destroy();
        }
        mServices.clear();
    }

    /** Runs what the main thread has queued (this also lets ButterKnife take the next click). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until the server has received that event (not handed out before). */
    public static Object received(DispatchServer server, String event) {
        Object[] got = new Object[1];
        waitFor(() -> {
            try {
                got[0] = server.await(event, 1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return got[0] != null;
        });
        return got[0];
    }

    /** Waits until the app starts an activity of this class and returns its intent. */
    public Intent waitForStarted(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Signs a driver of the fleet "micab" in through the sign-in screen; returns the next screen's intent. */
    public Intent signIn(String number, String password, Class<?> next) {
        DeviceDB.getInstance(app).addFleetCodeAndPasswordSetting("micab", true);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        if (QUPService.getInstance() == null || mServices.isEmpty()) {
            startService();
        }
        ((EditText) activity.findViewById(R.id.phone)).setText(number);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cbTerm)).setChecked(true);
        idle();
        activity.findViewById(R.id.btn_send).performClick();
        return waitForStarted(next);
    }

    @Override
    public void close() {
        idle();
        stopServices();
        server.close();
    }
}

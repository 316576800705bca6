package com.mivitra.taxidriver.client.feature.report;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivitra.dispatch.DispatchServer;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app signed in through its sign-in screen as the stand-in server's driver drv-1 (fleet
 * micab), with its main window in front.
 */
public class SignedInApp implements AutoCloseable {
    public final DispatchServer server;
    public final QUpMainActivity main;
    private final ServiceController<QUPService> mService;
    private final ActivityController<QUpMainActivity> mMain;

    /** fleetChanges are applied to the fleet before the driver signs in (see DispatchServer.configure). */
    public SignedInApp(Map<String, Object> fleetChanges) throws Exception {
        server = new DispatchServer(0);
        if (fleetChanges != null) {
            server.configure("micab", fleetChanges);
        }
        Application app = RuntimeEnvironment.getApplication();
        DeviceDB.getInstance(app).setServer("http://127.0.0.1:" + server.port);
        DeviceDB.getInstance(app).addFleetCodeAndPasswordSetting("micab", true);
        mService = Robolectric.buildService(QUPService.class).create();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.phone)).setText("2025550101");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("drive123");
        ((CheckBox) signIn.findViewById(R.id.cbTerm)).setChecked(true);
        signIn.findViewById(R.id.btn_send).performClick();
        waitFor(signIn::isFinishing);
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(QUpMainActivity.class.getName(), next.getComponent().getClassName());
        waitFor(() -> SqlPersistentStore.getInstance(app).getFleetInfo() != null);
        mMain = Robolectric.buildActivity(QUpMainActivity.class, next).setup();
        main = mMain.get();
    }

    /** Opens a page of the navigation menu and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T open(int menuItem) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(menuItem));
        idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** A completed trip of drv-1 on the server, paid by paymentType (0 cash), completed at the given time. */
    public void ticket(String bookId, String currencyIso, double total, int paymentType, long completedAt) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("bookId", bookId);
        ticket.put("currencyISO", currencyIso);
        ticket.put("total", total);
        ticket.put("tip", 1.0);
        ticket.put("paymentType", paymentType);
        ticket.put("completedAt", completedAt);
        server.addTicket("drv-1", ticket);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the socket answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        mMain.pause().stop().destroy();
        mService.destroy();
        server.close();
    }
}

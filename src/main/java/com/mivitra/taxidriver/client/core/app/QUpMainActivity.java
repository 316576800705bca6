/*
 * Hosts the current page in R.id.main_frame. FragmentEvents come from the launch intent, the bus
 * and the menu, and all of them go through addQueueEvent. They are shown at once while the
 * activity is resumed, or held in mQueueEvents until onResumeFragments. Codes 1 and 4 both read
 * the stored bookings: with none the page is HomeFragment, otherwise it is CurrentJobFragment at
 * the booking's index. Meter readings from the bus are forwarded to the page inside
 * CurrentJobFragment, gated by DriverActivity's static isProcessingDropOff and isProcessingReceipt
 * flags.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.currentjob.CurrentJobFragment;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The main window. It shows the FragmentEvent it is started with, or one that a fragment queues
 * (1: the current jobs at the event's booking, or home when there is none; 4: the driver's trips),
 * and holds the navigation menu. Forced log-outs return to SignInActivity, a forced update opens
 * UpdateActivity.
 */
public class QUpMainActivity extends DriverActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the ActivityModule graph inside super.onCreate, so it is ready when onCreate calls
     * setDisplayHomeAsUpEnabled.
     */
    @Inject
    ActionBar mActionBar;

    /**
     * Looked up with findById in onCreate rather than bound by ButterKnife.
     */
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;

    /**
     * Created in onCreate and synced in onPostCreate. It also claims the home button in
     * onOptionsItemSelected.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /** Events wait here while the activity is paused; fragments are changed only when resumed. */
    private final List<FragmentEvent> mQueueEvents = new ArrayList<>();
    /**
     * True from onResumeFragments until onPause. Committing a transaction after the state is saved
     * throws IllegalStateException, so events that arrive while this is false are queued.
     */
    private boolean mIsResumed;

    @Override
    protected int getLayoutResource() {
        return R.layout.main_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injects, binds and registers on the bus. Bus events can arrive from here on, and they
        // are queued because mIsResumed is still false.
        super.onCreate(savedInstanceState);
        mDrawerLayout = findById(R.id.drawer_layout);
        mNavigationView = findById(R.id.nav_view);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_menu, R.string.close_menu);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mNavigationView.setNavigationItemSelectedListener(this);
        // After a recreate, the fragment manager restores the page itself; queueing an event here
        // would replace it.
        if (savedInstanceState == null) {
            FragmentEvent event = (FragmentEvent) getIntent().getSerializableExtra(FRAGMENT_EVENT);
            // Without an extra, code 1 is used, which opens the current jobs or home.
            addQueueEvent(event != null ? event : new FragmentEvent(1));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer state is restored, so the toggle icon matches whether the drawer
        // is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mIsResumed = true;
        // Drains the queue in arrival order. Each event commits a replace, so when several are
        // queued, the last one's page is the one left showing.
        while (!mQueueEvents.isEmpty()) {
            showFragmentEvent(mQueueEvents.remove(0));
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so events posted during the pause go to the queue.
        mIsResumed = false;
        super.onPause();
    }

    @Subscribe
    public void onFragmentEvent(FragmentEvent event) {
        // MainThreadBus delivers on the main thread, so mQueueEvents is only touched there.
        addQueueEvent(event);
    }

    public void addQueueEvent(FragmentEvent event) {
        if (mIsResumed) {
            showFragmentEvent(event);
        } else {
            mQueueEvents.add(event);
        }
    }

    private void showFragmentEvent(FragmentEvent event) {
        // Any code other than 1 or 4 shows nothing.
        switch (event.getCode()) {
            case 1:
            case 4:
                List<Book> books = SqlPersistentStore.getInstance(this).getBook();
                if (books == null || books.isEmpty()) {
                    showFragment(new HomeFragment());
                } else {
                    Book book = event.getBook();
                    // Uses Book.equals through indexOf. With bookings [A, B, C] and event booking
                    // B, the position is 1. A booking not in the list gives indexOf -1, which
                    // Math.max turns into 0. No booking also gives 0.
                    int position = book == null ? 0 : Math.max(0, books.indexOf(book));
                    showFragment(CurrentJobFragment.newInstance(position));
                }
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Replaces whatever page is in main_frame, with no back stack, so Back leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every item, including unknown ones.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_current_jobs:
                // Goes through the queue like bus events. The other pages are shown directly,
                // since a menu tap only happens while resumed.
                addQueueEvent(new FragmentEvent(1));
                break;
            case R.id.nav_receipts:
                startActivity(ReceiptActivity.class);
                break;
            case R.id.nav_report:
                showFragment(new ReportFragment());
                break;
            case R.id.nav_about:
                showFragment(new AboutFragment());
                break;
            case R.id.nav_logout:
                // The service replies to this activity with ACTION_LOG_OUT, which onSocketResponse
                // handles.
                Messages.showProgress(this);
                QUPService.getInstance().logOut(this);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; other items fall through
        // to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        // Only the log-out reply is handled here; other actions are ignored.
        if (QUPService.ACTION_LOG_OUT.equals(action)) {
            Messages.closeMessage();
            if (response.isSuccess()) {
                // A null message means the sign-in screen shows no extra text.
                goToSignIn(null);
            } else {
                Messages.showToast(this, R.string.error_connection, false);
            }
        }
    }

    /** Pushes that end the session or force an update. */
    @Subscribe
    public void onSocketEvent(SocketEvent event) {
        switch (event.status) {
            case "duplicatedAccount":
                goToSignIn(getString(R.string.duplicated_account));
                break;
            case "doAnything":
                goToSignIn(getString(R.string.kicked_out));
                break;
            case "serverMsg":
                // The server's own text becomes the sign-in message.
                goToSignIn(event.data);
                break;
            case "reconnect":
                // Only code 7 forces the update. UpdateActivity is started on top without clearing
                // the task, so this screen stays beneath it.
                if (event.code == 7) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra(UpdateActivity.EXTRA_FORCE, true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the task, so Back cannot return to this session's screens.
     */
    private void goToSignIn(String message) {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_MESSAGE, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Hardware meter: a hired reading on the pickup page picks the passenger up, and later ones keep
     * the trip's meter data; a vacant reading on the drop-off page ends the trip with the meter fare.
     */
    @Subscribe
    public void onCarInfo(CarInfo carInfo) {
        Fragment page = getCurrentPage();
        // A hired reading acts on the pickup page, where it picks the passenger up, and on the
        // drop-off page, where it stores the reading. A vacant reading acts only on the drop-off
        // page.
        if (carInfo.getCarStatus() == 3) {
            // While a pickup or drop-off request is on its way, repeated hired readings on the
            // pickup page do nothing.
            if (page instanceof PickUpFragment && !isProcessingDropOff) {
                ((PickUpFragment) page).callSocketPickUpWithMeter();
            } else if (page instanceof DropOffFragment) {
                // Stored in the static field shared by all screens; each new hired reading
                // replaces the last.
                carInfoTrip = carInfo;
            }
        } else if (carInfo.getCarStatus() == 5 && page instanceof DropOffFragment && !isProcessingReceipt) {
            ((DropOffFragment) page).processDropOffHardwareMeter(carInfo, true);
        }
    }

    /** A finished ride reported by the meter ends the trip on the drop-off page. */
    @Subscribe
    public void onRideInfo(RideInfo rideInfo) {
        Fragment page = getCurrentPage();
        // The same flag guards the vacant-CarInfo path. While it is set, neither a vacant reading
        // nor a RideInfo starts another drop-off.
        if (page instanceof DropOffFragment && !isProcessingReceipt) {
            ((DropOffFragment) page).processDropOffHardwareMeter(rideInfo, true);
        }
    }

    private Fragment getCurrentPage() {
        // Null when main_frame holds home, report or about, so meter events then do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        return fragment instanceof CurrentJobFragment ? ((CurrentJobFragment) fragment).getCurrentFrag() : null;
    }
}

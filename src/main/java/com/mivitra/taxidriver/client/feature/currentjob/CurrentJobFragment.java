/*
 * Shows the driver's active bookings as swipeable pages, one per stored booking, under a tab strip
 * labelled with passenger names that appears only when there is more than one booking. The nested
 * adapter picks a screen for each booking from its status, and records each created page's
 * fragment tag by position. getCurrentFrag uses those tags to reach the visible page. The
 * action-bar title and the no-show menu come from that page, so tab selection and page creation
 * both invalidate the options menu to rebuild it. Bookings are read in onViewCreated before
 * initTab attaches the adapter, because the page count is taken from that list.
 */
package com.mivitra.taxidriver.client.feature.currentjob;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CurrentJobFragment extends DriverFragment {

    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.pagerTabStrip)
    TabLayout mPagerTabStrip;

    /**
     * Argument key that carries the booking id to pick-up and drop-off pages; the pending receipt
     * page gets the same id under "receipt" instead.
     */
    public static final String BOOK_ID = "bookId";
    /**
     * Loaded once from the local store; page count, page titles and page content all index into
     * this list by pager position.
     */
    private List<Book> books;

    /**
     * The position is kept in the arguments and read back by initTab; for example, newInstance(1)
     * opens on the second booking's page.
     */
    public static CurrentJobFragment newInstance(int position) {
        CurrentJobFragment fragment = new CurrentJobFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Default title; setTitle(EventSetTitle) replaces it once the current page can supply its
        // own.
        setTitle(WordUtils.capitalize(getString(R.string.psg_on_board)));

        books = SqlPersistentStore.getInstance(getActivity()).getBook();
        // With zero or one booking there is nothing to switch between, so the strip is removed
        // from layout.
        mPagerTabStrip.setVisibility(books.size() > 1 ? View.VISIBLE : View.GONE);

        // Must follow loading books, because getCount and getItem read that list as soon as the
        // adapter is attached.
        initTab();
        // Menu items depend on which page is current; see onCreateOptionsMenu.
        setHasOptionsMenu(true);

    }

    /**
     * Bus handler that is also called directly after a tab change. It asks the current page for a
     * title. Only pick-up, pending receipt and drop-off pages provide one, so on a home page, or
     * before the page exists, the title stays as it was.
     */
    @Subscribe
    public void setTitle(EventSetTitle event){
        String title = null;
        Fragment bookFragment = getCurrentFrag();
        if (bookFragment instanceof PickUpFragment) {
            title = ((PickUpFragment) bookFragment).getTitle();
        } else if (bookFragment instanceof PendingReceiptFragment) {
            title = ((PendingReceiptFragment) bookFragment).getTitle();
        } else if (bookFragment instanceof DropOffFragment) {
            title = ((DropOffFragment) bookFragment).getTitle();
        }
        if (title != null)
            setTitle(title);
    }
    private void initTab() {
        final PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        mPagerTabStrip.setupWithViewPager(mViewPager);
        // A tapped tab moves the pager, then rebuilds the menu and the title for the newly current
        // page.
        mPagerTabStrip.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                /* to update title and noshow in action bar */
                getActivity().invalidateOptionsMenu();
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);
                setTitle(new EventSetTitle());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mViewPager.setAdapter(adapter);
        // Feeds swipes back to the tab strip, so the highlighted tab follows the page when the
        // user swipes instead of tapping.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mPagerTabStrip));

        // Without a "position" argument the pager stays on its first page.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("position")) {
            int position = bundle.getInt("position", 0);
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.currentjob_frag;
    }

    /**
     * This screen does not react to any socket event.
     */
    @Override
    protected void onSocketResponse(String event, AppResponse response) {

    }

    /**
     * A pick-up page always gets the no-show/cancel menu. A pending receipt page gets it only when
     * its receipt is loaded and isTrackingLog is true. Drop-off and home pages add nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Fragment bookFragment = getCurrentFrag();

        if (bookFragment instanceof PickUpFragment) {
            inflater.inflate(R.menu.noshow_cancel, menu);
        }
        else if (bookFragment instanceof PendingReceiptFragment) {
            Receipt receipt = ((PendingReceiptFragment) bookFragment).getReceipt();

            if (receipt != null && receipt.isTrackingLog()) {
                inflater.inflate(R.menu.noshow_cancel, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // actionNoShow is forwarded to the current page and counts as handled even when that page
        // is of neither type; all other ids fall through to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.actionNoShow:
                Fragment bookFragment = getCurrentFrag();
                if (bookFragment instanceof PickUpFragment) {
                    ((PickUpFragment) bookFragment).onNoShowMenuClick();
                }
                else if (bookFragment instanceof PendingReceiptFragment) {
                    ((PendingReceiptFragment) bookFragment).onNoShowMenuClick();
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns null when no adapter is set or when no tag has been recorded yet for the current
     * position. Callers only use the result through instanceof checks, which are false for null.
     */
    public Fragment getCurrentFrag() {
        Fragment fragment = null;
        PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();

        if (adapter != null) {
            int position = mViewPager.getCurrentItem();
            fragment = adapter.getFragment(position);
        }

        return fragment;
    }

    /**
     * FragmentPagerAdapter gives no lookup of its fragments by position, so this adapter records
     * each page's tag in instantiateItem and resolves it through the fragment manager.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private FragmentManager mFragmentManager;
        /**
         * Pager position to the tag of the fragment shown there.
         */
        private SparseArray<String> mFragmentTags;

        PagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
            mFragmentTags = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Reached only when the fragment manager holds no fragment for this position;
            // otherwise the existing page is reused.
            return createPage(books.get(position));
        }

        /**
         * Maps a booking status to its screen. Statuses 2 and 5 go to pick-up, 3 to drop-off, and
         * 4 and 6 to the pending receipt. Any other status gives pick-up only when canceled is 1
         * and the trip has started. Otherwise it gives the home
         * screen.
         */
        private Fragment createPage(Book book) {
            Fragment fragment = null;
            int status = book.getStatus();
            switch (status) {
                case Book.BOOKED:
                case Book.CONFIRM:
                    fragment = new PickUpFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(BOOK_ID, book.getBookId());
                    fragment.setArguments(bundle);
                    break;
                case Book.ENGAGED:
                    fragment = new DropOffFragment();
                    Bundle b = new Bundle();
                    b.putString(BOOK_ID, book.getBookId());
                    fragment.setArguments(b);
                    break;
                case Book.DROPPED_OFF:
                case Book.STOPPED:
                    // The receipt page reads the booking id from the "receipt" key, not BOOK_ID.
                    fragment = createPendingReceiptPage(book.getBookId());
                    break;
                default:
                    if (book.getCanceled() == 1 && book.isStartTrip()) {
                        fragment = new PickUpFragment();
                        Bundle args = new Bundle();
                        args.putString(BOOK_ID, book.getBookId());
                        fragment.setArguments(args);
                    }
                    else {
                        fragment = new HomeFragment();
                    }
                    break;
            }
            return fragment;
        }

        private Fragment createPendingReceiptPage(String bookId) {
            Fragment fragment = new PendingReceiptFragment();
            Bundle bundle = new Bundle();
            bundle.putString("receipt", bookId);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return books != null ? books.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either returns a fragment already in the manager or builds one through
            // getItem. The tag is recorded in both cases, so getFragment also works for pages
            // restored after recreation.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                mFragmentTags.put(position, tag);
            }
            // The current page may only become reachable now, so the menu is rebuilt to match it.
            getActivity().invalidateOptionsMenu();
            return obj;
        }

        Fragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            // A position that has not been instantiated has no tag and yields null.
            if (TextUtils.isEmpty(tag)) {
                return null;
            }
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the passenger's name of the booking at that position.
            Book book = books.get(position);
            return book.getPsgName();
        }
    }

}

/*
 * Shows a list of receipts that the driver's tickets request returns, fetched in pages of number
 * items starting at offset start. A request goes out through callSocket, and its result comes back
 * via onSocketResponse, then handleSocketResponse, then updateReceipt, which appends it to the
 * adapter. Each returned JSON page is also merged into data, so the whole list can be rebuilt from
 * the saved instance state without a network call. mIsLoadMore decides whether a failure is shown
 * on the full-screen retry text or on the bottom load-more row, and swipe-to-refresh resets start,
 * data and mIsLoadMore before fetching from zero.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment displaying the paged list of receipts
 */
public class ReceiptFragment extends DriverFragment implements AbsListView.OnScrollListener{

	/**
	 * Intent-extra key for the receipt passed to ReceiptDetailActivity; the next two are
	 * saved-state keys.
	 */
	public static final String RECEIPT = "receipt";
	public static final String RECEIPT_DATA = "data";
	public static final String RECEIPT_START = "start";

    @BindView(R.id.pbReceipt)
	View pbReceipt;
    @BindView(R.id.tvNoResult)
	TextView tvNoResult;
    @BindView(R.id.tvNoResultLM)
	TextView tvNoResultLM;
    @BindView(R.id.lvReceipts)
	ListView lvReceipts;
    @BindView(R.id.llProgress)
	LinearLayout llProgress;
    @BindView(R.id.pbReceiptLM)
	View pbReceiptLM;
    @BindView(R.id.swipe_refresh_list)
	SwipeRefreshLayout swipe_refresh_list;

	private ReceiptAdapter mReceiptAdapter;
	
	/**
	 * start is the offset of the last requested page and number is the page size; onScroll
	 * advances start by number.
	 */
	private int start = 0;
	private int number = 20;
	/**
	 * True from the moment onScroll requests the next page until a non-empty page is applied in
	 * updateReceipt.
	 */
	private boolean mIsLoadMore;
	/**
	 * JSON array text holding every receipt loaded so far, saved so the list survives recreation.
	 */
	private String data;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.menuReceipts);
		initAdapter();

		// On recreation the list is parsed back from the saved JSON, and start is restored so that
		// paging resumes at the right offset.
		if(savedInstanceState != null){
			pbReceipt.setVisibility(View.GONE);
			llProgress.setVisibility(View.GONE);

			data = savedInstanceState.getString(RECEIPT_DATA);
			start = savedInstanceState.getInt(RECEIPT_START);
			List<Receipt> mReceipts = new Gson().fromJson(data,
					new TypeToken<List<Receipt>>() {
					}.getType());
			if (mReceipts != null && !mReceipts.isEmpty()) {
				tvNoResult.setVisibility(View.GONE);
				updateReceipt(mReceipts);
			}
		}else{
			handleGetListView();
		}

		swipe_refresh_list.setOnRefreshListener(() -> {
            if (mReceiptAdapter != null) {
                mReceiptAdapter.clear();
            }
            start = 0;
            data = null;
            mIsLoadMore = false;
            swipe_refresh_list.setColorSchemeResources(R.color.red, R.color.green,
                    R.color.yellow);
			// Fetches from offset 0 with page size 20, matching the default value of number.
			getListReceipt(0, 20);
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Clears the stored completed-trip notification state and every notification this app
        // posted.
        HandleServerAction.clear(HandleServerAction.NOTIFICATION_COMPLETED);
		Activity activity = getActivity();
		if (activity != null) {
			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(RECEIPT_DATA, data);
		outState.putInt(RECEIPT_START, start);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.receipt_fragment;
	}

	/**
	 * Retry handler attached to the no-result texts after a failure; it repeats whichever kind of
	 * load failed.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mIsLoadMore) {
				handleGetListView();
			} else {
				handleGetMoreListView();
			}
		}
	};

	private void initAdapter() {
		mReceiptAdapter = new ReceiptAdapter(getActivity());
		lvReceipts.setOnScrollListener(this);
		lvReceipts.setOnItemClickListener((parent, view, position, id) -> OnItemClick(position));
		lvReceipts.setAdapter(mReceiptAdapter);
		mReceiptAdapter.notifyDataSetChanged();
	}

	public void getListReceipt(int page, int length) {
		// The user id and fleet id are read from the local store on every request.
		HashMap<String, String> map = SqlPersistentStore.getInstance(getActivity()).getUserIdAndFleetId();
		JSONObject object = ServiceUtils.getJSONGetListReceipt(page, map.get("userId"), map.get("fleetId"), 1, length);
		// The reply is delivered later to onSocketResponse under the same action name.
		callSocket(new RequestEvent(object, "listTicketsByUserAndStatus", this));
	}

	private void handleGetListView() {
		tvNoResult.setOnClickListener(null);
		tvNoResult.setVisibility(View.GONE);
		pbReceipt.setVisibility(View.VISIBLE);
		getListReceipt(start, number);
	}

	private void handleGetMoreListView() {
		llProgress.setVisibility(View.VISIBLE);
		tvNoResultLM.setOnClickListener(null);
		tvNoResultLM.setVisibility(View.GONE);
		pbReceiptLM.setVisibility(View.VISIBLE);
		getListReceipt(start, number);
	}

	private void handleNoConnectionReceipt(){
		pbReceipt.setVisibility(View.GONE);
		tvNoResult.setVisibility(View.VISIBLE);
		tvNoResult.setText(R.string.no_connection_try_again);
		tvNoResult.setOnClickListener(clickListener);
	}

	private void handleNoConnectionReceiptLM(){
		tvNoResultLM.setVisibility(View.VISIBLE);
		tvNoResultLM.setOnClickListener(clickListener);
		pbReceiptLM.setVisibility(View.GONE);

	}

	@Override
	public void onSocketResponse(String action, AppResponse response) {
        // A failed response stops the refresh spinner and shows the retry view that matches the
        // current load mode.
        if(!response.isSuccess()){
            swipe_refresh_list.setRefreshing(false);
            if (!mIsLoadMore) {
                handleNoConnectionReceipt();
            } else {
                handleNoConnectionReceiptLM();
            }
        } else {
            switch (action) {
                case "listTicketsByUserAndStatus":
                    handleSocketResponse(response.getModel());
                    break;
            }
        }
	}

	private void handleSocketResponse(Object data) {
		swipe_refresh_list.setRefreshing(false);
		// Assumes the model of this action is a JSONObject carrying returnCode and response.
		JSONObject object = (JSONObject) data;
		try {
			String code = object.getString("returnCode");
			if ("200".equals (code)) {
				JSONArray response = object.getJSONArray("response");
				pbReceipt.setVisibility(View.GONE);
				llProgress.setVisibility(View.GONE);

				if (response != null && response.length() > 0) {
					tvNoResult.setVisibility(View.GONE);
					String rspString = response.toString();
					List<Receipt> mReceipts = new Gson().fromJson(rspString,
							new TypeToken<List<Receipt>>() {
							}.getType());
					updateReceipt(mReceipts);
					// Appends the new page to the stored array text. For example, data "[a,b]" and
					// rspString "[c]" give "[a,b" + "," + "c]" = "[a,b,c]".
					if (this.data != null) {
						this.data = this.data.substring(0, this.data.length() - 1) + "," + rspString.substring(1, rspString.length());
					} else {
						this.data = rspString;
					}
				}else {
					// An empty page only shows the empty-list text when nothing has been loaded at
					// all, so an empty load-more leaves the existing rows in place.
					if (mReceiptAdapter == null || mReceiptAdapter.isEmpty()) {
						tvNoResult.setVisibility(View.VISIBLE);
						tvNoResult.setText(R.string.list_empty);
					}
				}
			}else {
				// Any code other than "200" uses the full-screen retry view, whatever the value of
				// mIsLoadMore.
				handleNoConnectionReceipt();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateReceipt(List<Receipt> mReceipts) {
		try {
			mReceiptAdapter.addAll(mReceipts);
			// Only the first page re-sets the adapter, because ListView.setAdapter resets the
			// scroll position.
			if (!mIsLoadMore) {
				lvReceipts.setAdapter(mReceiptAdapter);
			}
			// Clearing the flag lets onScroll request the next page.
			mIsLoadMore = false;
			mReceiptAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// when user clicks a receipt in the list
	public void OnItemClick(int position) {
		Receipt receipt = mReceiptAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);
		// CLEAR_TOP reuses an existing ReceiptDetailActivity on the back stack instead of stacking
		// another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(RECEIPT, receipt);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads more only when the last row is visible and the adapter holds exactly start +
		// number rows, meaning the last page came back full. For example, with start 0, number 20
		// and 20 rows, reaching row 20 sets start to 20 and requests rows 20 to 39, while a short
		// page of 15 rows stops further paging.
		int lastItem = firstVisibleItem + visibleItemCount;
		if (mReceiptAdapter != null && lastItem == totalItemCount && mReceiptAdapter.getCount() == (start + number)) {
			if (!mIsLoadMore) {
				start += number;
				mIsLoadMore = true;
				handleGetMoreListView();
			}
		}
	}
}

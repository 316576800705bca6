/*
 * Shows a paged settlement history for one currency and keeps the total amount paid up to date.
 * The first page comes in the launching intent as a ListSettlementResponse under MODEL, with the
 * currency code under CURRENCY. Later pages are requested over the socket, either by
 * pull-to-refresh or by scrolling to the end of a full page. onSocketResponse then passes each
 * reply to processGetSettlement, which appends the rows. The fields start, number and mIsLoadMore
 * hold the paging state, and the scroll handler, the refresh listener and the response handler all
 * share them.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.model.Settlement;
import com.mivitra.taxidriver.client.core.model.SettlementTotal;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.network.response.ListSettlementResponse;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettlementActivity extends DriverActivity
  implements AbsListView.OnScrollListener {

  /**
   * Offset of the page most recently requested; it moves forward before the request is sent and is
   * not moved back on failure.
   */
  private int start = 0;
  private int number = 20;
  public static final String MODEL = "model";
  public static final String CURRENCY = "currency";
  SettlementDetailAdapter adapter;
  /**
   * True while a next-page request is outstanding; the success path and the failure path both
   * reset it.
   */
  private boolean mIsLoadMore;
  String symbolISO;
  @BindView(R.id.tvNoResultSettlement)
  TextView tvNoResultSettlement;
  @BindView(R.id.lvAllSettlement)
  ListView lvAllSettlement;
  @BindView(R.id.pbSettlement)
  View pbSettlement;
  @BindView(R.id.swipe_refresh_list)
  SwipeRefreshLayout swipe_refresh_list;
  @BindView(R.id.tvTotalSettlePaid)
  TextView tvTotalSettlePaid;
  @BindView(R.id.tvTitleSettleAmount)
  TextView tvTitleSettleAmount;

  @Override
  protected int getLayoutResource() {
    return R.layout.settlement_activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intent must carry a ListSettlementResponse under MODEL; otherwise the next line
    // dereferences null.
    ListSettlementResponse response = (ListSettlementResponse) getIntent().getSerializableExtra(MODEL);
    List<Settlement> settlements = response.getTicket();
    SettlementTotal settlementTotal = response.getTotal();
    // An empty first page still gets the adapter, so a refresh can fill it.
    symbolISO = getIntent().getStringExtra(CURRENCY);
    adapter = new SettlementDetailAdapter(this, settlements != null ? settlements : new ArrayList<>(), symbolISO);
    lvAllSettlement.setAdapter(adapter);
    lvAllSettlement.setOnScrollListener(this);
    // The title and total are filled only when the first page has rows; an empty first page leaves
    // them at their layout values.
    if (settlements != null && !settlements.isEmpty()) {
      tvTitleSettleAmount.setText(String.format(getString(R.string.total_set_amount), NumberUtils.getCurrency(symbolISO).getSymbol()));

      if (settlementTotal != null) {
        tvTotalSettlePaid.setText(NumberUtils.roundNumber(symbolISO, settlementTotal.getTotalAmount()));
      }

    }

    // A refresh clears the list and requests the first page again; the total is replaced only if
    // that reply has rows.
    swipe_refresh_list.setOnRefreshListener(() -> {
      adapter.clear();
      start = 0;
      swipe_refresh_list.setColorSchemeResources(R.color.red, R.color.green, R.color.yellow);
      JSONObject object = ServiceUtils.getJSONGetListSettlement(start, number, symbolISO);
      callSocket(new RequestEvent(object, "settlementHistory", this));
    });
  }

  /**
   * Required by OnScrollListener; the scroll state is not used.
   */
  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Example with page size 20: once the adapter holds 20 rows and the last one is visible, 20 ==
    // 0 + 20, so start becomes 20 and the next page loads. After that, loading continues at 40. A
    // short page, such as 13 rows, leaves the count unequal to start + number, so paging stops.
    final int lastItem = firstVisibleItem + visibleItemCount;
    // Load the next page once the end of a full page is reached
    if (lastItem == totalItemCount && adapter.getCount() == (start + number)) {
      // onScroll fires repeatedly while the end is visible, so this flag keeps a single request
      // per page.
      if (!mIsLoadMore) {
        start = start + number;
        mIsLoadMore = true;
        handleGetMoreListView();
      }
    }
  }

  /**
   * Fetches the page at the current start, showing the progress view and hiding the retry label
   * while it loads.
   */
  private void handleGetMoreListView(){
    pbSettlement.setVisibility(View.VISIBLE);
    tvNoResultSettlement.setVisibility(View.GONE);
    JSONObject object = ServiceUtils.getJSONGetListSettlement(start, number, symbolISO);
    callSocket(new RequestEvent(object, "settlementHistory", this));
  }

  @Override public void onSocketResponse(String event, AppResponse response) {
    // On failure the indicators stop and tvNoResultSettlement appears, which also serves as the
    // retry button.
    if (!response.isSuccess()) {
      swipe_refresh_list.setRefreshing(false);
      mIsLoadMore = false;
      pbSettlement.setVisibility(View.GONE);
      tvNoResultSettlement.setVisibility(View.VISIBLE);
    } else {
      // Only settlementHistory replies are handled; successful replies to other events are
      // ignored.
      switch (event) {
        case "settlementHistory":
          processGetSettlement(response.getModel());
          break;
      }
    }
  }

  private void processGetSettlement(Object data) {
    swipe_refresh_list.setRefreshing(false);
    pbSettlement.setVisibility(View.GONE);
    mIsLoadMore = false;
    // The loading indicators are reset above, before the return code is examined, so they stop for
    // every outcome.
    ListSettlementResponse response = ListSettlementResponse.get(data);
    int returnCode = response.getReturnCode();
    switch (returnCode) {
      case 200:
        List<Settlement> settlements = response.getTicket();
        // An empty page appends nothing and leaves the shown total as it was.
        if (settlements != null && !settlements.isEmpty()) {
          adapter.addAll(settlements);
          adapter.notifyDataSetChanged();

          SettlementTotal settlementTotal = response.getTotal();
          if (settlementTotal != null) {
            tvTotalSettlePaid.setText(NumberUtils.roundNumber(symbolISO, settlementTotal.getTotalAmount()));
          }
        }
        break;
      // A 405 return code is reported as "no result found"; other codes other than 200 are
      // reported as a connection error.
      case 405:
        Messages.showToast(this, getString(R.string.no_result_found), false);
        break;
      default:
        Messages.showToast(this, getString(R.string.error_connection), false);
        break;
    }
  }

  @OnClick(R.id.tvNoResultSettlement)
  void onRetryLoad() {
    // Because start was already advanced before a failed request, a retry asks for that same
    // failed page again.
    handleGetMoreListView();
  }
}

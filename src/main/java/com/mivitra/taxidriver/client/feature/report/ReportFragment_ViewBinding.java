/*
 * Attaches ReportFragment's widgets from the fragment's inflated layout to its fields and routes
 * clicks on three views to its handler methods. The constructor does all lookups and listener
 * wiring at once and needs every id to be in the layout. unbind undoes that work and may run only
 * once per binding, because the target reference doubles as the "still bound" flag.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class ReportFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment while bound and is set to null in unbind, so a second unbind can be
   * detected and rejected.
   */
  private ReportFragment target;

  /**
   * Kept only so unbind can remove the click listener again; the fragment's own tvSettlement field
   * is nulled separately.
   */
  private View tvSettlementView;

  private View tvBookingDetailsView;

  private View tvReceiptView;

  /**
   * Any lookup here fails with an exception naming the field or method if the id is missing from
   * the layout or has the wrong widget type.
   */
  @UiThread
  public ReportFragment_ViewBinding(final ReportFragment target, View source) {
    this.target = target;

    View view;
    target.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
    target.tvWhatDate = Utils.findRequiredViewAsType(source, R.id.tvWhatDate, "field 'tvWhatDate'", TextView.class);
    target.tvTotalNetEarnings = Utils.findRequiredViewAsType(source, R.id.tvTotalNetEarnings, "field 'tvTotalNetEarnings'", TextView.class);
    target.tvTotalRides = Utils.findRequiredViewAsType(source, R.id.tvTotalRides, "field 'tvTotalRides'", TextView.class);
    target.tvTotalRidesPayment = Utils.findRequiredViewAsType(source, R.id.tvTotalRidesPayment, "field 'tvTotalRidesPayment'", TextView.class);
    target.tvTotalTips = Utils.findRequiredViewAsType(source, R.id.tvTotalTips, "field 'tvTotalTips'", TextView.class);
    target.tvGrossEarnings = Utils.findRequiredViewAsType(source, R.id.tvGrossEarnings, "field 'tvGrossEarnings'", TextView.class);
    target.tvCashReceived = Utils.findRequiredViewAsType(source, R.id.tvCashReceived, "field 'tvCashReceived'", TextView.class);
    target.tvTransactionFee = Utils.findRequiredViewAsType(source, R.id.tvTransactionFee, "field 'tvTransactionFee'", TextView.class);
    target.tvDriverDeduc = Utils.findRequiredViewAsType(source, R.id.tvDriverDeduc, "field 'tvDriverDeduc'", TextView.class);
    target.tvNetEarningsBottom = Utils.findRequiredViewAsType(source, R.id.tvNetEarningsBottom, "field 'tvNetEarningsBottom'", TextView.class);
    // A plain View is enough here, so no cast is done.
    target.viewAboveSettlement = Utils.findRequiredView(source, R.id.viewAboveSettlement, "field 'viewAboveSettlement'");
    // tvSettlement is both a field and a click target, so it is looked up once, cast for the
    // field, and kept untyped for the listener.
    view = Utils.findRequiredView(source, R.id.tvSettlement, "field 'tvSettlement' and method 'onSettlementClick'");
    target.tvSettlement = Utils.castView(view, R.id.tvSettlement, "field 'tvSettlement'", TextView.class);
    tvSettlementView = view;
    // ButterKnife's debouncing listener ignores repeated clicks that arrive before its posted
    // re-enable runs, so a quick double tap starts the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettlementClick();
      }
    });
    target.llTransactionFee = Utils.findRequiredViewAsType(source, R.id.llTransactionFee, "field 'llTransactionFee'", LinearLayout.class);
    target.llDriverDeduc = Utils.findRequiredViewAsType(source, R.id.llDriverDeduc, "field 'llDriverDeduc'", LinearLayout.class);
    target.llCashReceive = Utils.findRequiredViewAsType(source, R.id.llCashReceive, "field 'llCashReceive'", LinearLayout.class);
    target.llHidePrice = Utils.findRequiredViewAsType(source, R.id.llHidePrice, "field 'llHidePrice'", LinearLayout.class);
    target.spnCurrencies = Utils.findRequiredViewAsType(source, R.id.spnCurrencies, "field 'spnCurrencies'", Spinner.class);
    // tvBookingDetails is bound only for its click, so the fragment gets no field for it and only
    // this binding keeps the view.
    view = Utils.findRequiredView(source, R.id.tvBookingDetails, "method 'onBookingDetailsClick'");
    tvBookingDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBookingDetailsClick();
      }
    });
    // Same pattern as booking details: the view is kept only to attach and later remove the
    // listener.
    view = Utils.findRequiredView(source, R.id.tvReceipt, "method 'onReceiptClick'");
    tvReceiptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReceiptClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportFragment target = this.target;
    // Calling unbind twice throws instead of silently running on an already cleared fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding stops referencing the fragment even if a later line
    // throws.
    this.target = null;

    target.swipe_refresh_list = null;
    target.tvWhatDate = null;
    target.tvTotalNetEarnings = null;
    target.tvTotalRides = null;
    target.tvTotalRidesPayment = null;
    target.tvTotalTips = null;
    target.tvGrossEarnings = null;
    target.tvCashReceived = null;
    target.tvTransactionFee = null;
    target.tvDriverDeduc = null;
    target.tvNetEarningsBottom = null;
    target.viewAboveSettlement = null;
    target.tvSettlement = null;
    target.llTransactionFee = null;
    target.llDriverDeduc = null;
    target.llCashReceive = null;
    target.llHidePrice = null;
    target.spnCurrencies = null;

    // Each listener captures the fragment, so it is removed to stop the views from keeping the
    // fragment reachable after unbind.
    tvSettlementView.setOnClickListener(null);
    tvSettlementView = null;
    tvBookingDetailsView.setOnClickListener(null);
    tvBookingDetailsView = null;
    tvReceiptView.setOnClickListener(null);
    tvReceiptView = null;
  }
}

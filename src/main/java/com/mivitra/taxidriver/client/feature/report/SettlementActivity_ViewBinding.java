/*
 * Attaches SettlementActivity's widgets found under its window to its fields and makes a click on
 * the no-result label call onRetryLoad. unbind clears them all and may be called once.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class SettlementActivity_ViewBinding implements Unbinder {
  private SettlementActivity target;

  private View tvNoResultSettlementView;

  /**
   * Looks views up from the window's decor view, so the layout must already be set or the required
   * lookups fail.
   */
  @UiThread
  public SettlementActivity_ViewBinding(SettlementActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettlementActivity_ViewBinding(final SettlementActivity target, View source) {
    this.target = target;

    target.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
    target.tvTitleSettleAmount = Utils.findRequiredViewAsType(source, R.id.tvTitleSettleAmount, "field 'tvTitleSettleAmount'", TextView.class);
    target.lvAllSettlement = Utils.findRequiredViewAsType(source, R.id.lvAllSettlement, "field 'lvAllSettlement'", ListView.class);
    target.tvTotalSettlePaid = Utils.findRequiredViewAsType(source, R.id.tvTotalSettlePaid, "field 'tvTotalSettlePaid'", TextView.class);
    // One lookup serves both the field and the retry click, so the view is cast for the field and
    // kept untyped for the listener.
    View view = Utils.findRequiredView(source, R.id.tvNoResultSettlement, "field 'tvNoResultSettlement' and method 'onRetryLoad'");
    target.tvNoResultSettlement = Utils.castView(view, R.id.tvNoResultSettlement, "field 'tvNoResultSettlement'", TextView.class);
    tvNoResultSettlementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryLoad();
      }
    });
    target.pbSettlement = Utils.findRequiredView(source, R.id.pbSettlement, "field 'pbSettlement'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SettlementActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipe_refresh_list = null;
    target.tvTitleSettleAmount = null;
    target.lvAllSettlement = null;
    target.tvTotalSettlePaid = null;
    target.tvNoResultSettlement = null;
    target.pbSettlement = null;

    // The listener captures the activity, so it is removed to drop that reference.
    tvNoResultSettlementView.setOnClickListener(null);
    tvNoResultSettlementView = null;
  }
}

/*
 * Assigns seven of ReceiptFragment's fields from the inflated layout when constructed and sets
 * them back to null in unbind. No click listeners are attached, so unbind only drops references.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

/**
 * Binds the receipt list, its progress views and the pull-to-refresh layout into ReceiptFragment.
 */
public class ReceiptFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbound; a second unbind checks this and throws.
   */
  private ReceiptFragment target;

  @UiThread
  public ReceiptFragment_ViewBinding(ReceiptFragment target, View source) {
    this.target = target;

    // Each lookup throws if the fragment layout lacks the id.
    target.pbReceipt = Utils.findRequiredView(source, R.id.pbReceipt, "field 'pbReceipt'");
    target.tvNoResult = Utils.findRequiredViewAsType(source, R.id.tvNoResult, "field 'tvNoResult'", TextView.class);
    target.tvNoResultLM = Utils.findRequiredViewAsType(source, R.id.tvNoResultLM, "field 'tvNoResultLM'", TextView.class);
    target.lvReceipts = Utils.findRequiredViewAsType(source, R.id.lvReceipts, "field 'lvReceipts'", ListView.class);
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    // The progress views are kept as plain Views, so any view type works under these ids.
    target.pbReceiptLM = Utils.findRequiredView(source, R.id.pbReceiptLM, "field 'pbReceiptLM'");
    target.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the check above catches any
    // repeated call.
    this.target = null;

    // Nulling the fields stops the fragment from holding on to views of a destroyed layout.
    target.pbReceipt = null;
    target.tvNoResult = null;
    target.tvNoResultLM = null;
    target.lvReceipts = null;
    target.llProgress = null;
    target.pbReceiptLM = null;
    target.swipe_refresh_list = null;
  }
}

/*
 * Binds views from the receipt detail layout onto fields of ReceiptDetailActivity and routes their
 * clicks to the activity's handlers, following the Butter Knife generated-binder pattern. The
 * constructor looks up each required view, casts and assigns the three bound fields, and attaches
 * debouncing click listeners. It also keeps its own references to the six clickable views, so that
 * unbind() can detach their listeners and null out the activity fields.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class ReceiptDetailActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which is how a second unbind() call is detected.
   */
  private ReceiptDetailActivity target;

  /**
   * Kept only so that unbind() can remove the click listeners; the activity never sees these
   * references.
   */
  private View llSrcView;
  private View ivScrollReceiptDetailView;
  private View trStatusView;
  private View trCustomerView;
  private View view1View;
  private View llSubtotalView;

  @UiThread
  public ReceiptDetailActivity_ViewBinding(ReceiptDetailActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReceiptDetailActivity_ViewBinding(final ReceiptDetailActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an exception naming this description if the id is absent from
    // the layout. The same view feeds both the field and the click handler.
    view = Utils.findRequiredView(source, R.id.llSrc, "field 'llSrc' and method 'onScrollClick'");
    target.llSrc = Utils.castView(view, R.id.llSrc, "field 'llSrc'", LinearLayout.class);
    llSrcView = view;
    // A debouncing listener ignores a click that arrives while an earlier one is still being
    // dispatched, so onScrollClick cannot fire twice from one rapid double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onScrollClick();
      }
    });
    // Bound only as a field with no listener, so it needs no cached view for unbind().
    target.tbScrollReceipt = Utils.findRequiredViewAsType(source, R.id.tbScrollReceipt, "field 'tbScrollReceipt'", TableLayout.class);
    view = Utils.findRequiredView(source, R.id.ivScrollReceiptDetail, "field 'ivScrollReceiptDetail' and method 'onScrollClick'");
    target.ivScrollReceiptDetail = Utils.castView(view, R.id.ivScrollReceiptDetail, "field 'ivScrollReceiptDetail'", ImageView.class);
    ivScrollReceiptDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onScrollClick();
      }
    });
    // trStatus, trCustomer and view1 are only click targets, with no activity field, and all three
    // call the same onStatusClick.
    view = Utils.findRequiredView(source, R.id.trStatus, "method 'onStatusClick'");
    trStatusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStatusClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.trCustomer, "method 'onStatusClick'");
    trCustomerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStatusClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.view1, "method 'onStatusClick'");
    view1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStatusClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.llSubtotal, "method 'onSubTotalClick'");
    llSubtotalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSubTotalClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptDetailActivity target = this.target;
    // Calling unbind() twice fails here instead of hitting a null pointer further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llSrc = null;
    target.tbScrollReceipt = null;
    target.ivScrollReceiptDetail = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views stop
    // holding the activity.
    llSrcView.setOnClickListener(null);
    llSrcView = null;
    ivScrollReceiptDetailView.setOnClickListener(null);
    ivScrollReceiptDetailView = null;
    trStatusView.setOnClickListener(null);
    trStatusView = null;
    trCustomerView.setOnClickListener(null);
    trCustomerView = null;
    view1View.setOnClickListener(null);
    view1View = null;
    llSubtotalView.setOnClickListener(null);
    llSubtotalView = null;
  }
}

/*
 * Binds DropOffFragment's fields to views in its layout and routes clicks on the edit-destination,
 * navigator and drop-off views to the fragment's handlers. The constructor looks up every view as
 * required, so a layout lacking one of these ids fails when binding rather than later. It keeps
 * its own references to the three clickable views so that unbind can detach their listeners.
 * unbind clears the fragment's fields and works only once.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class DropOffFragment_ViewBinding implements Unbinder {
  private DropOffFragment target;

  private View editToDropView;
  private View navigatorDropOffView;
  private View dropOffView;

  @UiThread
  public DropOffFragment_ViewBinding(final DropOffFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.tvAddressFromPickUp = Utils.findRequiredViewAsType(source, R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'", TextView.class);
    target.tvAddressToPickUp = Utils.findRequiredViewAsType(source, R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'", TextView.class);
    target.tvHourlyRate = Utils.findRequiredViewAsType(source, R.id.tvHourlyRate, "field 'tvHourlyRate'", TextView.class);
    target.tvEstimateDrop = Utils.findRequiredViewAsType(source, R.id.tvEstimateDrop, "field 'tvEstimateDrop'", TextView.class);
    target.tvDurationNM = Utils.findRequiredViewAsType(source, R.id.tvDurationNM, "field 'tvDurationNM'", Chronometer.class);
    // This view is both a field and a click target, so it is stored on the fragment and kept here
    // for unbinding.
    view = Utils.findRequiredView(source, R.id.tvEditToDrop, "field 'mEditToDrop' and method 'onEditTo'");
    target.mEditToDrop = view;
    editToDropView = view;
    // The debouncing listener swallows repeated taps that arrive in quick succession, so a double
    // tap calls onEditTo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditTo();
      }
    });
    target.tvDiscount = Utils.findRequiredViewAsType(source, R.id.tvDiscount, "field 'tvDiscount'", TextView.class);
    target.imvAffiliateBook = Utils.findRequiredViewAsType(source, R.id.imvAffiliateBook, "field 'imvAffiliateBook'", ImageView.class);
    target.imvRideSharing = Utils.findRequiredViewAsType(source, R.id.imvRideSharing, "field 'imvRideSharing'", ImageView.class);
    // The two buttons bind only methods, with no fragment field, so the binding's own reference is
    // the only way to detach them later.
    view = Utils.findRequiredView(source, R.id.btnNavigatorDropOff, "method 'onNavigatorDropOffClick'");
    navigatorDropOffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigatorDropOffClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDropOff, "method 'onDropOffClick'");
    dropOffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDropOffClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DropOffFragment target = this.target;
    // A second unbind throws; target is cleared first so that this state is recorded.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAddressFromPickUp = null;
    target.tvAddressToPickUp = null;
    target.tvHourlyRate = null;
    target.tvEstimateDrop = null;
    target.tvDurationNM = null;
    target.mEditToDrop = null;
    target.tvDiscount = null;
    target.imvAffiliateBook = null;
    target.imvRideSharing = null;

    // Removing the listeners stops the views from holding the fragment through the anonymous
    // listener classes.
    editToDropView.setOnClickListener(null);
    editToDropView = null;
    navigatorDropOffView.setOnClickListener(null);
    navigatorDropOffView = null;
    dropOffView.setOnClickListener(null);
    dropOffView = null;
  }
}

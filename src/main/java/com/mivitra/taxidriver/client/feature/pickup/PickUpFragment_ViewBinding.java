/*
 * Wires PickUpFragment to its pick-up layout. The constructor looks up each view by id, stores it
 * in the matching fragment field, and hooks seven clickable views to the fragment's handler
 * methods; unbind undoes both. The binding keeps its own references to the clickable views so that
 * unbind can still remove their listeners after the fragment's fields are cleared. It must be
 * constructed once the layout exists, and unbind may run only once, because a second call finds
 * target null and throws.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

/**
 * Holds the fragment between construction and unbind, and the clickable views until their
 * listeners are removed.
 */
public class PickUpFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is what makes a second unbind throw.
   */
  private PickUpFragment target;

  /**
   * Kept apart from the fragment's fields because three of these views (navigation, call, customer
   * pick-up) have no field in the fragment, yet unbind still needs them to clear their listeners.
   */
  private View startTripView;
  private View containMsgView;
  private View llFlightInfoView;
  private View btnArrivedView;
  private View imbNavigationView;
  private View imbCallView;
  private View btnCustomerPickUpView;

  @UiThread
  public PickUpFragment_ViewBinding(final PickUpFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field in its message, if the layout lacks the id or
    // the view is not of the given class, so a broken layout fails here instead of leaving a null
    // field.
    target.mFlightView = Utils.findRequiredViewAsType(source, R.id.tvFlightInfo, "field 'mFlightView'", TextView.class);
    target.mTimePickUpView = Utils.findRequiredViewAsType(source, R.id.tvTimePickUp, "field 'mTimePickUpView'", TextView.class);
    target.mCustomerNameView = Utils.findRequiredViewAsType(source, R.id.tvCustomerName, "field 'mCustomerNameView'", TextView.class);
    target.draw_affiliate = Utils.findRequiredViewAsType(source, R.id.drawable_affiliate, "field 'draw_affiliate'", ImageView.class);
    target.drawable_ride_sharing = Utils.findRequiredViewAsType(source, R.id.drawable_ride_sharing, "field 'drawable_ride_sharing'", ImageView.class);
    target.mAddressFromView = Utils.findRequiredViewAsType(source, R.id.tvAddressFrom, "field 'mAddressFromView'", TextView.class);
    target.mMeetGreetView = Utils.findRequiredViewAsType(source, R.id.tvMeetGreet, "field 'mMeetGreetView'", TextView.class);
    target.mNoteView = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'mNoteView'", TextView.class);
    target.mHourlyView = Utils.findRequiredViewAsType(source, R.id.tvHourly, "field 'mHourlyView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.startTrip, "field 'startTrip' and method 'onStartTripClick'");
    target.startTrip = Utils.castView(view, R.id.startTrip, "field 'startTrip'", Button.class);
    startTripView = view;
    // The listener captures target, so the view holds the fragment until unbind removes it; the
    // debouncing base drops further taps that arrive before it re-enables itself after the first
    // one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartTripClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.containMsg, "field 'mButtonMessage' and method 'onMessagesClick'");
    // Stored as a plain View, so any view type under containMsg fits this field.
    target.mButtonMessage = view;
    containMsgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessagesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.llFlightInfo, "field 'llFlightInfo' and method 'onFlightInfoClick'");
    target.llFlightInfo = Utils.castView(view, R.id.llFlightInfo, "field 'llFlightInfo'", LinearLayout.class);
    llFlightInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlightInfoClick();
      }
    });
    target.tvEstimatePickUp = Utils.findRequiredViewAsType(source, R.id.tvEstimatePickUp, "field 'tvEstimatePickUp'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnArrived, "field 'mButtonArrived' and method 'onArrivedClick'");
    target.mButtonArrived = Utils.castView(view, R.id.btnArrived, "field 'mButtonArrived'", Button.class);
    btnArrivedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArrivedClick();
      }
    });
    target.mContainPickUpView = Utils.findRequiredViewAsType(source, R.id.containPickUp, "field 'mContainPickUpView'", LinearLayout.class);
    target.imvInfo = Utils.findRequiredView(source, R.id.imvInfo, "field 'imvInfo'");
    // Only the click handler is bound here; the fragment keeps no field for this view.
    view = Utils.findRequiredView(source, R.id.imbNavigation, "method 'onNavigationClick'");
    imbNavigationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.imbCall, "method 'onCallClick'");
    imbCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCustomerPickUp, "method 'onPickUpClick'");
    btnCustomerPickUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPickUpClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PickUpFragment target = this.target;
    // A second unbind finds target already null and throws instead of passing unnoticed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields below, so the binding no longer points at the fragment even if a
    // later step throws.
    this.target = null;

    target.mFlightView = null;
    target.mTimePickUpView = null;
    target.mCustomerNameView = null;
    target.draw_affiliate = null;
    target.drawable_ride_sharing = null;
    target.mAddressFromView = null;
    target.mMeetGreetView = null;
    target.mNoteView = null;
    target.mHourlyView = null;
    target.startTrip = null;
    target.mButtonMessage = null;
    target.llFlightInfo = null;
    target.tvEstimatePickUp = null;
    target.mButtonArrived = null;
    target.mContainPickUpView = null;
    target.imvInfo = null;

    // Listeners are removed before the views are dropped because each anonymous listener holds the
    // fragment, so a view that outlives it would keep it in memory and could still call its
    // handlers.
    startTripView.setOnClickListener(null);
    startTripView = null;
    containMsgView.setOnClickListener(null);
    containMsgView = null;
    llFlightInfoView.setOnClickListener(null);
    llFlightInfoView = null;
    btnArrivedView.setOnClickListener(null);
    btnArrivedView = null;
    imbNavigationView.setOnClickListener(null);
    imbNavigationView = null;
    imbCallView.setOnClickListener(null);
    imbCallView = null;
    btnCustomerPickUpView.setOnClickListener(null);
    btnCustomerPickUpView = null;
  }
}

/*
 * Connects a ReceiptPendingDialog to the views of its inflated layout with ButterKnife. The
 * constructor looks up each required view by id, casts it to the field's type and stores it on the
 * dialog. The fare, other fee and toll fields get text watchers that forward onTextChanged, the
 * heavy traffic checkbox gets a checked-change listener, and the services row gets a debounced
 * click listener. Each listened view and its listener are kept, so unbind can detach exactly those
 * listeners and clear every field; a second unbind throws.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

/**
 * One instance serves one dialog, and target stays non-null from construction until unbind.
 */
public class ReceiptPendingDialog_ViewBinding implements Unbinder {
  private ReceiptPendingDialog target;

  /**
   * Views that received listeners are also kept here, apart from the target's fields, because
   * unbind clears those fields before it removes the listeners.
   */
  private View edtFareView;
  private TextWatcher edtFareTextWatcher;
  private View chbHeavyTrafficView;
  private View edtOtherFeeView;
  private TextWatcher edtOtherFeeTextWatcher;
  private View llAddlServicesView;
  private View edtTollFeeView;
  private TextWatcher edtTollFeeTextWatcher;

  /**
   * Every lookup is required: a missing id or a wrong view type throws with the quoted field and
   * method description. The layout must therefore contain every view the dialog binds.
   */
  @UiThread
  public ReceiptPendingDialog_ViewBinding(final ReceiptPendingDialog target, View source) {
    this.target = target;

    View view;
    target.llAirportSurcharge = Utils.findRequiredViewAsType(source, R.id.llAirportSurcharge, "field 'llAirportSurcharge'", LinearLayout.class);
    target.llRushHour = Utils.findRequiredViewAsType(source, R.id.llRushHour, "field 'llRushHour'", LinearLayout.class);
    target.llHeavyTraffic = Utils.findRequiredViewAsType(source, R.id.llHeavyTraffic, "field 'llHeavyTraffic'", LinearLayout.class);
    target.llOthersFee = Utils.findRequiredViewAsType(source, R.id.llOthersFee, "field 'llOthersFee'", LinearLayout.class);
    target.llMeetDriver = Utils.findRequiredViewAsType(source, R.id.llMeetDriver, "field 'llMeetDriver'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.edtFare, "field 'edtFare' and method 'onFareTextChanged'");
    target.edtFare = Utils.castView(view, R.id.edtFare, "field 'edtFare'", EditText.class);
    edtFareView = view;
    // Only onTextChanged forwards, and it passes just the new text; the other two callbacks are
    // empty. Text set through setText also reaches the dialog through this watcher, which is why
    // the dialog needs its re-entry guard.
    edtFareTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onFareTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(edtFareTextWatcher);
    target.tvRushHour = Utils.findRequiredViewAsType(source, R.id.tvRushHour, "field 'tvRushHour'", TextView.class);
    target.tvSubTotal = Utils.findRequiredViewAsType(source, R.id.tvSubTotal, "field 'tvSubTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic' and method 'onHeavyTrafficChecked'");
    target.chbHeavyTraffic = Utils.castView(view, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic'", CheckBox.class);
    chbHeavyTrafficView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onHeavyTrafficChecked();
      }
    });
    target.tvSubTotalMinimum = Utils.findRequiredViewAsType(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edtOtherFee, "field 'edtOtherFee' and method 'onOtherTextChanged'");
    target.edtOtherFee = Utils.castView(view, R.id.edtOtherFee, "field 'edtOtherFee'", EditText.class);
    edtOtherFeeView = view;
    edtOtherFeeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onOtherTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(edtOtherFeeTextWatcher);
    target.edtOtherFeeDetail = Utils.findRequiredViewAsType(source, R.id.edtOtherFeeDetail, "field 'edtOtherFeeDetail'", EditText.class);
    target.tvMeetDriver = Utils.findRequiredViewAsType(source, R.id.tvMeetDriver, "field 'tvMeetDriver'", TextView.class);
    target.tvAirport = Utils.findRequiredViewAsType(source, R.id.tvAirport, "field 'tvAirport'", TextView.class);
    target.view1 = Utils.findRequiredView(source, R.id.view1, "field 'view1'");
    target.view2 = Utils.findRequiredView(source, R.id.view2, "field 'view2'");
    target.view3 = Utils.findRequiredView(source, R.id.view3, "field 'view3'");
    target.view4 = Utils.findRequiredView(source, R.id.view4, "field 'view4'");
    target.view5 = Utils.findRequiredView(source, R.id.view5, "field 'view5'");
    target.view6 = Utils.findRequiredView(source, R.id.view6, "field 'view6'");
    target.view7 = Utils.findRequiredView(source, R.id.view7, "field 'view7'");
    view = Utils.findRequiredView(source, R.id.llAddlServices, "field 'llAddlServices' and method 'onAdditionalClick'");
    target.llAddlServices = Utils.castView(view, R.id.llAddlServices, "field 'llAddlServices'", LinearLayout.class);
    llAddlServicesView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap opens the
    // service detail only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdditionalClick();
      }
    });
    target.view8 = Utils.findRequiredView(source, R.id.view8, "field 'view8'");
    target.llTollFee = Utils.findRequiredViewAsType(source, R.id.llTollFee, "field 'llTollFee'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.edtTollFee, "field 'edtTollFee' and method 'onTollFeeChange'");
    target.edtTollFee = Utils.castView(view, R.id.edtTollFee, "field 'edtTollFee'", EditText.class);
    edtTollFeeView = view;
    edtTollFeeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTollFeeChange(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(edtTollFeeTextWatcher);
    target.tvAddlServicesFee = Utils.findRequiredViewAsType(source, R.id.tvAddlServicesFee, "field 'tvAddlServicesFee'", TextView.class);
  }

  /**
   * Clears target first, so a repeated call throws. It then nulls the dialog's view fields and
   * detaches each listener through the saved views.
   */
  @Override
  @CallSuper
  public void unbind() {
    ReceiptPendingDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAirportSurcharge = null;
    target.llRushHour = null;
    target.llHeavyTraffic = null;
    target.llOthersFee = null;
    target.llMeetDriver = null;
    target.edtFare = null;
    target.tvRushHour = null;
    target.tvSubTotal = null;
    target.chbHeavyTraffic = null;
    target.tvSubTotalMinimum = null;
    target.edtOtherFee = null;
    target.edtOtherFeeDetail = null;
    target.tvMeetDriver = null;
    target.tvAirport = null;
    target.view1 = null;
    target.view2 = null;
    target.view3 = null;
    target.view4 = null;
    target.view5 = null;
    target.view6 = null;
    target.view7 = null;
    target.llAddlServices = null;
    target.view8 = null;
    target.llTollFee = null;
    target.edtTollFee = null;
    target.tvAddlServicesFee = null;

    ((TextView) edtFareView).removeTextChangedListener(edtFareTextWatcher);
    edtFareTextWatcher = null;
    edtFareView = null;
    ((CompoundButton) chbHeavyTrafficView).setOnCheckedChangeListener(null);
    chbHeavyTrafficView = null;
    ((TextView) edtOtherFeeView).removeTextChangedListener(edtOtherFeeTextWatcher);
    edtOtherFeeTextWatcher = null;
    edtOtherFeeView = null;
    llAddlServicesView.setOnClickListener(null);
    llAddlServicesView = null;
    ((TextView) edtTollFeeView).removeTextChangedListener(edtTollFeeTextWatcher);
    edtTollFeeTextWatcher = null;
    edtTollFeeView = null;
  }
}

/*
 * Connects PendingReceiptFragment's fields to views in an inflated receipt layout, and routes
 * their clicks and text edits to the fragment's handler methods. The constructor looks up each
 * required view by id and stores it on the fragment. For views that get a handler, it also keeps
 * its own reference and, for text fields, the watcher object, so that unbind can later detach
 * exactly what was attached. The expected order is one constructor call with the fragment and its
 * root view, then at most one unbind; a second unbind throws IllegalStateException.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class PendingReceiptFragment_ViewBinding implements Unbinder {
  /**
   * Bound fragment; set to null by unbind, which is also how a repeated unbind is detected.
   */
  private PendingReceiptFragment target;

  /**
   * Views that received a listener are held here, apart from the fragment's fields, so unbind can
   * still reach them to detach listeners after it has nulled the fragment's fields.
   */
  private View customerPayView;
  private View fleetCardView;
  private View cashView;
  private View directBillingView;
  private View prePaidView;
  private View inputView;
  private View b2bView;
  private View qrCodeView;
  private View editTipView;
  /**
   * Each watcher is stored because removeTextChangedListener must be given the same instance that
   * was added; a new, equal-looking watcher would not remove it.
   */
  private TextWatcher editTipWatcher;
  private View taxView;
  private TextWatcher taxWatcher;
  private View basicFareView;
  private TextWatcher basicFareWatcher;
  private View editTipIconView;
  private View editTaxIconView;
  private View subTotalIconView;

  @UiThread
  public PendingReceiptFragment_ViewBinding(final PendingReceiptFragment target, View source) {
    this.target = target;

    // Looks up the id under source and casts it to LinearLayout; the quoted description only feeds
    // the error raised when the view is missing or of the wrong type.
    target.rlTax = Utils.findRequiredViewAsType(source, R.id.rlTax, "field 'rlTax'", LinearLayout.class);
    target.rlBookingFee = Utils.findRequiredViewAsType(source, R.id.rlBookingFee, "field 'rlBookingFee'", LinearLayout.class);
    target.viewBF = Utils.findRequiredView(source, R.id.viewBF, "field 'viewBF'");
    target.viewTax = Utils.findRequiredView(source, R.id.viewTax, "field 'viewTax'");
    View view;
    // One lookup serves both the button field and its click handler, which is why the description
    // names both the field and onCustomerPay.
    view = Utils.findRequiredView(source, R.id.btnCustomerPay, "field 'mButtonCustomerPay' and method 'onCustomerPay'");
    target.mButtonCustomerPay = Utils.castView(view, R.id.btnCustomerPay, "field 'mButtonCustomerPay'", Button.class);
    customerPayView = view;
    // ButterKnife's debouncing listener drops further clicks that arrive before the current one
    // has been handled, so a quick double tap does not start onCustomerPay twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCustomerPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFleetCard, "field 'btnFleetCard' and method 'onFleetCardPay'");
    target.btnFleetCard = Utils.castView(view, R.id.btnFleetCard, "field 'btnFleetCard'", Button.class);
    fleetCardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFleetCardPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCash, "field 'mButtonPayCash' and method 'onCashClick'");
    target.mButtonPayCash = Utils.castView(view, R.id.btnCash, "field 'mButtonPayCash'", Button.class);
    cashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCashClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDirectBilling, "field 'btnDirectBilling' and method 'onDirectBillingPay'");
    target.btnDirectBilling = Utils.castView(view, R.id.btnDirectBilling, "field 'btnDirectBilling'", Button.class);
    directBillingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDirectBillingPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrePaid, "field 'btnPrePaid' and method 'onPrePaidClick'");
    target.btnPrePaid = Utils.castView(view, R.id.btnPrePaid, "field 'btnPrePaid'", Button.class);
    prePaidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrePaidClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnInput, "field 'mButtonPayInput' and method 'onInputClick'");
    target.mButtonPayInput = Utils.castView(view, R.id.btnInput, "field 'mButtonPayInput'", Button.class);
    inputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInputClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnB2B, "field 'mButtonB2BTerminal' and method 'onB2BClick'");
    target.mButtonB2BTerminal = Utils.castView(view, R.id.btnB2B, "field 'mButtonB2BTerminal'", Button.class);
    b2bView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onB2BClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnQRcode, "field 'mButtonQRCode' and method 'onQRCodeClick'");
    target.mButtonQRCode = Utils.castView(view, R.id.btnQRcode, "field 'mButtonQRCode'", Button.class);
    qrCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onQRCodeClick();
      }
    });
    target.tvPromotion = Utils.findRequiredViewAsType(source, R.id.tvPromotion, "field 'tvPromotion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editTip, "field 'editTip' and method 'onTipTextChanged'");
    target.editTip = Utils.castView(view, R.id.editTip, "field 'editTip'", EditText.class);
    editTipView = view;
    // Only onTextChanged forwards to the fragment, and it passes the field's full current text,
    // not just the change: typing "5" then "0" delivers "5" and then "50". A setText call from
    // code fires it as well.
    editTipWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTipTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(editTipWatcher);
    target.rlTip = Utils.findRequiredViewAsType(source, R.id.rlTip, "field 'rlTip'", LinearLayout.class);
    target.viewTip = Utils.findRequiredView(source, R.id.viewTip, "field 'viewTip'");
    target.tvBookingFee = Utils.findRequiredViewAsType(source, R.id.tvBookingFee, "field 'tvBookingFee'", TextView.class);
    target.tvTechFee = Utils.findRequiredViewAsType(source, R.id.tvTechFee, "field 'tvTechFee'", TextView.class);
    // The id tvTax is bound to the field edtTax and cast to EditText, so that view must be an
    // EditText in the layout or the cast fails here.
    view = Utils.findRequiredView(source, R.id.tvTax, "field 'edtTax' and method 'onTaxTextChanged'");
    target.edtTax = Utils.castView(view, R.id.tvTax, "field 'edtTax'", EditText.class);
    taxView = view;
    taxWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTaxTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(taxWatcher);
    target.tvTotalReceipt = Utils.findRequiredViewAsType(source, R.id.tvTotalReceipt, "field 'tvTotalReceipt'", TextView.class);
    target.tvSubTotal = Utils.findRequiredViewAsType(source, R.id.tvSubTotal, "field 'tvSubTotal'", TextView.class);
    // Basic fare edits reach onBasicFareTextChanged by the same whole-text callback as the tip and
    // tax fields.
    view = Utils.findRequiredView(source, R.id.editBasicFare, "field 'editBasicFare' and method 'onBasicFareTextChanged'");
    target.editBasicFare = Utils.castView(view, R.id.editBasicFare, "field 'editBasicFare'", EditText.class);
    basicFareView = view;
    basicFareWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onBasicFareTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(basicFareWatcher);
    target.rlTechFee = Utils.findRequiredViewAsType(source, R.id.rlTechFee, "field 'rlTechFee'", LinearLayout.class);
    target.viewBelowTF = Utils.findRequiredView(source, R.id.viewBelowTF, "field 'viewBelowTF'");
    // Stored as a plain View without a cast, so the layout may use any view type for this icon.
    view = Utils.findRequiredView(source, R.id.imEdiTip, "field 'imEdiTip' and method 'onEditTipClick'");
    target.imEdiTip = view;
    editTipIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditTipClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.imvEditTax, "field 'imvEditTax' and method 'onEditTaxClick'");
    target.imvEditTax = view;
    editTaxIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditTaxClick();
      }
    });
    target.tvSubTotalMinimum = Utils.findRequiredViewAsType(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'", TextView.class);
    target.llTwoButtonAbove = Utils.findRequiredViewAsType(source, R.id.llTwoButtonAbove, "field 'llTwoButtonAbove'", LinearLayout.class);
    target.llTwoButtonBelow = Utils.findRequiredViewAsType(source, R.id.llTwoButtonBelow, "field 'llTwoButtonBelow'", LinearLayout.class);
    target.llBookDetail = Utils.findRequiredViewAsType(source, R.id.llBookDetail, "field 'llBookDetail'", LinearLayout.class);
    target.llPaymentDetail = Utils.findRequiredViewAsType(source, R.id.llPaymentDetail, "field 'llPaymentDetail'", LinearLayout.class);
    target.tvPickupDO = Utils.findRequiredViewAsType(source, R.id.tvPickupDO, "field 'tvPickupDO'", TextView.class);
    target.tvDestinationDO = Utils.findRequiredViewAsType(source, R.id.tvDestinationDO, "field 'tvDestinationDO'", TextView.class);
    target.tvNoteDO = Utils.findRequiredViewAsType(source, R.id.tvNoteDO, "field 'tvNoteDO'", TextView.class);
    target.tvDurationDO = Utils.findRequiredViewAsType(source, R.id.tvDurationDO, "field 'tvDurationDO'", TextView.class);
    // Only the click handler is bound for this id; the fragment has no field for the subtotal
    // icon.
    view = Utils.findRequiredView(source, R.id.imEdiSubTotal, "method 'onSubTotalClick'");
    subTotalIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubTotalClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PendingReceiptFragment target = this.target;
    // Reading target into a local first lets the method clear the field at once and still null the
    // fragment's view fields through the local.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, fragment code that uses any of these fields before a new binding gets a
    // NullPointerException.
    target.rlTax = null;
    target.rlBookingFee = null;
    target.viewBF = null;
    target.viewTax = null;
    target.mButtonCustomerPay = null;
    target.btnFleetCard = null;
    target.mButtonPayCash = null;
    target.btnDirectBilling = null;
    target.btnPrePaid = null;
    target.mButtonPayInput = null;
    target.mButtonB2BTerminal = null;
    target.mButtonQRCode = null;
    target.tvPromotion = null;
    target.editTip = null;
    target.rlTip = null;
    target.viewTip = null;
    target.tvBookingFee = null;
    target.tvTechFee = null;
    target.edtTax = null;
    target.tvTotalReceipt = null;
    target.tvSubTotal = null;
    target.editBasicFare = null;
    target.rlTechFee = null;
    target.viewBelowTF = null;
    target.imEdiTip = null;
    target.imvEditTax = null;
    target.tvSubTotalMinimum = null;
    target.llTwoButtonAbove = null;
    target.llTwoButtonBelow = null;
    target.llBookDetail = null;
    target.llPaymentDetail = null;
    target.tvPickupDO = null;
    target.tvDestinationDO = null;
    target.tvNoteDO = null;
    target.tvDurationDO = null;

    // Each listener is an anonymous class that refers to the fragment, so clearing it stops the
    // view from keeping the fragment reachable or calling it after unbind.
    customerPayView.setOnClickListener(null);
    customerPayView = null;
    fleetCardView.setOnClickListener(null);
    fleetCardView = null;
    cashView.setOnClickListener(null);
    cashView = null;
    directBillingView.setOnClickListener(null);
    directBillingView = null;
    prePaidView.setOnClickListener(null);
    prePaidView = null;
    inputView.setOnClickListener(null);
    inputView = null;
    b2bView.setOnClickListener(null);
    b2bView = null;
    qrCodeView.setOnClickListener(null);
    qrCodeView = null;
    ((TextView) editTipView).removeTextChangedListener(editTipWatcher);
    editTipWatcher = null;
    editTipView = null;
    ((TextView) taxView).removeTextChangedListener(taxWatcher);
    taxWatcher = null;
    taxView = null;
    ((TextView) basicFareView).removeTextChangedListener(basicFareWatcher);
    basicFareWatcher = null;
    basicFareView = null;
    // The three icon views are cleared the same way as the payment buttons.
    editTipIconView.setOnClickListener(null);
    editTipIconView = null;
    editTaxIconView.setOnClickListener(null);
    editTaxIconView = null;
    subTotalIconView.setOnClickListener(null);
    subTotalIconView = null;
  }
}

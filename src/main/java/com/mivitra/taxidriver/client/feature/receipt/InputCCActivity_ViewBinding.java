/*
 * Binds the card entry form of InputCCActivity to its views and sends clicks on the scan button to
 * onScanCardClick. The one-argument constructor uses the window's decor view as the root to
 * search. Each lookup fails at once if its view is absent or of another type, and the quoted text
 * names the field or method in that error. unbind clears every field and detaches the click
 * listener, and it may run only once.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.payment.CardEditText;
import com.mivitra.taxidriver.client.core.payment.CardHolderEditText;
import com.mivitra.taxidriver.client.core.payment.CvvEditText;
import com.mivitra.taxidriver.client.core.payment.MonthYearEditText;

public class InputCCActivity_ViewBinding implements Unbinder {
  private InputCCActivity target;

  /**
   * Kept so unbind can remove the click listener it sets.
   */
  private View btnScanCardView;

  @UiThread
  public InputCCActivity_ViewBinding(InputCCActivity target) {
    // The decor view holds the whole content, so every id below is searched in the activity's full
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputCCActivity_ViewBinding(final InputCCActivity target, View source) {
    this.target = target;

    View view;
    // The card fields use the app's own EditText types from the payment package.
    target.mHolderEt = Utils.findRequiredViewAsType(source, R.id.edtCardHolder, "field 'mHolderEt'", CardHolderEditText.class);
    target.mCardEt = Utils.findRequiredViewAsType(source, R.id.edtCardNumber, "field 'mCardEt'", CardEditText.class);
    target.mMonthYearEt = Utils.findRequiredViewAsType(source, R.id.edtExpDate, "field 'mMonthYearEt'", MonthYearEditText.class);
    target.mCvvEt = Utils.findRequiredViewAsType(source, R.id.edtCVV, "field 'mCvvEt'", CvvEditText.class);
    target.mZipEt = Utils.findRequiredViewAsType(source, R.id.edtPostalCode, "field 'mZipEt'", EditText.class);
    // Any View type is accepted here, since only its presence is required.
    target.mContainZipCode = Utils.findRequiredView(source, R.id.containZipCode, "field 'mContainZipCode'");
    target.mAddressEt = Utils.findRequiredViewAsType(source, R.id.edtAddress, "field 'mAddressEt'", EditText.class);
    target.mCityEt = Utils.findRequiredViewAsType(source, R.id.editCity, "field 'mCityEt'", EditText.class);
    target.mStateEt = Utils.findRequiredViewAsType(source, R.id.editState, "field 'mStateEt'", EditText.class);
    // Typed as AutoCompleteTextView, matching the field's declared type.
    target.mCountrySpin = Utils.findRequiredViewAsType(source, R.id.spnCountry, "field 'mCountrySpin'", AutoCompleteTextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.spnCreditType = Utils.findRequiredViewAsType(source, R.id.spnCreditType, "field 'spnCreditType'", Spinner.class);
    target.llForUnion = Utils.findRequiredViewAsType(source, R.id.llForUnion, "field 'llForUnion'", LinearLayout.class);
    target.edtCreditCode = Utils.findRequiredViewAsType(source, R.id.edtCreditCode, "field 'edtCreditCode'", EditText.class);
    // Found without a type, since only a click listener is attached.
    view = Utils.findRequiredView(source, R.id.btnScanCard, "method 'onScanCardClick'");
    btnScanCardView = view;
    // Repeat clicks that arrive before the main thread enables it again are dropped, so a quick
    // double tap calls onScanCardClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanCardClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputCCActivity target = this.target;
    // A second call throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the activity's views be released after unbind.
    target.mHolderEt = null;
    target.mCardEt = null;
    target.mMonthYearEt = null;
    target.mCvvEt = null;
    target.mZipEt = null;
    target.mContainZipCode = null;
    target.mAddressEt = null;
    target.mCityEt = null;
    target.mStateEt = null;
    target.mCountrySpin = null;
    target.tvStatus = null;
    target.spnCreditType = null;
    target.llForUnion = null;
    target.edtCreditCode = null;

    // Detaches the listener so the button no longer holds the activity through the click callback.
    btnScanCardView.setOnClickListener(null);
    btnScanCardView = null;
  }
}

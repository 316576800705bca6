/*
 * Links SignInActivity's view fields and event handlers to its layout, and removes them again on
 * unbind. For each view the constructor finds it under the root and, where the activity has a
 * field, casts and stores it there. It then attaches a listener that forwards to the matching
 * handler: debounced clicks for buttons and labels, an editor-action listener for the phone field
 * and a text watcher for the verification code. The views and the watcher are also kept in private
 * fields, so unbind can detach exactly what was attached. unbind nulls the activity's fields first
 * and then removes the listeners.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  private View tvCountryFlagView;
  private View tvCountryCodeView;
  private View mPhoneEditView;
  private TextWatcher mCodeVerifyTextWatcher;
  private View mCodeVerifyView;
  private View btnSignInView;
  private View tvCountryFlagForgotView;
  private View tvCountryCodeForgotView;
  private View tvForgotPassView;
  private View btnSubmitForgotView;
  private View tvTermOfUseSignupView;
  private View tvPrivacyView;
  private View llTOUView;

  @UiThread
  public SignInActivity_ViewBinding(SignInActivity target) {
    // The decor view is the default root, so all ids below must exist in the content set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignInActivity_ViewBinding(final SignInActivity target, View source) {
    this.target = target;

    View view;
    // The flag and the code label are separate views that both call onClickCountry, so tapping
    // either one gives the same result.
    view = Utils.findRequiredView(source, R.id.tvCountryFlag, "field 'tvCountryFlag' and method 'onClickCountry'");
    target.tvCountryFlag = Utils.castView(view, R.id.tvCountryFlag, "field 'tvCountryFlag'", TextView.class);
    tvCountryFlagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCountry();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'onClickCountry'");
    target.tvCountryCode = Utils.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'", TextView.class);
    tvCountryCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCountry();
      }
    });
    view = Utils.findRequiredView(source, R.id.phone, "field 'mPhoneEdit' and method 'onEditorActionPhone'");
    target.mPhoneEdit = Utils.castView(view, R.id.phone, "field 'mPhoneEdit'", EditText.class);
    mPhoneEditView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEditorActionPhone(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.edtVerifyCode, "field 'mCodeVerify' and method 'onTextChangeVerifyCode'");
    target.mCodeVerify = Utils.castView(view, R.id.edtVerifyCode, "field 'mCodeVerify'", EditText.class);
    mCodeVerifyView = view;
    // Stored in a field because removeTextChangedListener needs this exact instance at unbind.
    // Only onTextChanged forwards, passing the whole current text on every edit, so the handler
    // sees each keystroke. The other two callbacks are left empty.
    mCodeVerifyTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChangeVerifyCode(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(mCodeVerifyTextWatcher);
    // The country list gets no listener here; the activity configures it directly.
    target.listCountryView = Utils.findRequiredViewAsType(source, R.id.listCountryView, "field 'listCountryView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSignIn' and method 'onClickSend'");
    target.btnSignIn = Utils.castView(view, R.id.btn_send, "field 'btnSignIn'", Button.class);
    btnSignInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
    // The forgot-password flag and code label mirror the sign-in pair: both views call
    // onCountryCodeClickForgot.
    view = Utils.findRequiredView(source, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot' and method 'onCountryCodeClickForgot'");
    target.tvCountryFlagForgot = Utils.castView(view, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot'", TextView.class);
    tvCountryFlagForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountryCodeClickForgot();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot' and method 'onCountryCodeClickForgot'");
    target.tvCountryCodeForgot = Utils.castView(view, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot'", TextView.class);
    tvCountryCodeForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountryCodeClickForgot();
      }
    });
    // These inputs are bound as fields only. The activity reads their text itself, since no
    // listener is attached.
    target.edtPhoneForgot = Utils.findRequiredViewAsType(source, R.id.edtPhoneForgot, "field 'edtPhoneForgot'", EditText.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'edtPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tvForgotPass, "field 'tvForgotPass' and method 'onForgotClick'");
    target.tvForgotPass = Utils.castView(view, R.id.tvForgotPass, "field 'tvForgotPass'", TextView.class);
    tvForgotPassView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotClick();
      }
    });
    target.cbTerm = Utils.findRequiredViewAsType(source, R.id.cbTerm, "field 'cbTerm'", CheckBox.class);
    // One debounced tap runs both handlers in order: first onSubmitForgotClick, then
    // onResetPassword. Reordering these two lines changes that sequence.
    view = Utils.findRequiredView(source, R.id.btnSubmitForgot, "method 'onSubmitForgotClick' and method 'onResetPassword'");
    btnSubmitForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitForgotClick();
        target.onResetPassword();
      }
    });
    // The terms and privacy links have no activity field. They are kept only here so their
    // listeners can be removed.
    view = Utils.findRequiredView(source, R.id.tvTermOfUseSignup, "method 'onClickTermOfUse'");
    tvTermOfUseSignupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTermOfUse();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvPrivacy, "method 'onClickPrivacy'");
    tvPrivacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPrivacy();
      }
    });
    // A tap anywhere on the terms row calls onCheckBox. The checkbox itself is bound only as a
    // field, with no listener of its own.
    view = Utils.findRequiredView(source, R.id.llTOU, "method 'onCheckBox'");
    llTOUView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCheckBox();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInActivity target = this.target;
    // A second call throws, because the first one has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCountryFlag = null;
    target.tvCountryCode = null;
    target.mPhoneEdit = null;
    target.mCodeVerify = null;
    target.listCountryView = null;
    target.btnSignIn = null;
    target.tvCountryFlagForgot = null;
    target.tvCountryCodeForgot = null;
    target.edtPhoneForgot = null;
    target.edtPassword = null;
    target.tvForgotPass = null;
    target.cbTerm = null;

    // Each click listener is cleared before its reference is dropped, so the views no longer call
    // into the unbound activity.
    tvCountryFlagView.setOnClickListener(null);
    tvCountryFlagView = null;
    tvCountryCodeView.setOnClickListener(null);
    tvCountryCodeView = null;
    ((TextView) mPhoneEditView).setOnEditorActionListener(null);
    mPhoneEditView = null;
    ((TextView) mCodeVerifyView).removeTextChangedListener(mCodeVerifyTextWatcher);
    mCodeVerifyTextWatcher = null;
    mCodeVerifyView = null;
    btnSignInView.setOnClickListener(null);
    btnSignInView = null;
    tvCountryFlagForgotView.setOnClickListener(null);
    tvCountryFlagForgotView = null;
    tvCountryCodeForgotView.setOnClickListener(null);
    tvCountryCodeForgotView = null;
    tvForgotPassView.setOnClickListener(null);
    tvForgotPassView = null;
    btnSubmitForgotView.setOnClickListener(null);
    btnSubmitForgotView = null;
    tvTermOfUseSignupView.setOnClickListener(null);
    tvTermOfUseSignupView = null;
    tvPrivacyView.setOnClickListener(null);
    tvPrivacyView = null;
    llTOUView.setOnClickListener(null);
    llTOUView = null;
  }
}

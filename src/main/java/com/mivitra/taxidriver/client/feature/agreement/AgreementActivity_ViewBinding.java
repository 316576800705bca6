package com.mivitra.taxidriver.client.feature.agreement;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class AgreementActivity_ViewBinding implements Unbinder {
  private AgreementActivity target;

  private View btnAgreeView;

  private View tvSendEmailView;

  private View btnDeclineView;

  @UiThread
  public AgreementActivity_ViewBinding(AgreementActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgreementActivity_ViewBinding(final AgreementActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnAgree, "method 'onAgreeClick'");
    btnAgreeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgreeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSendEmail, "method 'onSendMail'");
    tvSendEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMail();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDecline, "method 'onDeclineClick'");
    btnDeclineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeclineClick();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    btnAgreeView.setOnClickListener(null);
    btnAgreeView = null;
    tvSendEmailView.setOnClickListener(null);
    tvSendEmailView = null;
    btnDeclineView.setOnClickListener(null);
    btnDeclineView = null;
  }
}

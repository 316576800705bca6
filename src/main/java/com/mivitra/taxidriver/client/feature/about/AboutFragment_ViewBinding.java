package com.mivitra.taxidriver.client.feature.about;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.JustifiedTextView;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  private View tvEmailSupportView;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    target.mAppVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'mAppVersion'", TextView.class);
    target.tvIfYou = Utils.findRequiredViewAsType(source, R.id.tvIfYou, "field 'tvIfYou'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvEmailSupport, "field 'tvEmailSupport' and method 'onEmailSupportClick'");
    target.tvEmailSupport = Utils.castView(view, R.id.tvEmailSupport, "field 'tvEmailSupport'", TextView.class);
    tvEmailSupportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmailSupportClick();
      }
    });
    target.txtTermsOfUse = Utils.findRequiredViewAsType(source, R.id.txtTermsOfUsea, "field 'txtTermsOfUse'", TextView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.firstText, "field 'textView'", JustifiedTextView.class);
    target.txtWebsite = Utils.findRequiredViewAsType(source, R.id.txtWebsite, "field 'txtWebsite'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AboutFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppVersion = null;
    target.tvIfYou = null;
    target.tvEmailSupport = null;
    target.txtTermsOfUse = null;
    target.textView = null;
    target.txtWebsite = null;

    tvEmailSupportView.setOnClickListener(null);
    tvEmailSupportView = null;
  }
}

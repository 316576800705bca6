/*
 * Binds the current-job fragment's pager and tab-strip fields to views under the given root, and
 * sets them back to null on unbind so the fragment keeps no views once they are gone.
 */
package com.mivitra.taxidriver.client.feature.currentjob;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class CurrentJobFragment_ViewBinding implements Unbinder {
  private CurrentJobFragment target;

  @UiThread
  public CurrentJobFragment_ViewBinding(CurrentJobFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or has another view type, so both views must be in
    // the fragment's layout.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mPagerTabStrip = Utils.findRequiredViewAsType(source, R.id.pagerTabStrip, "field 'mPagerTabStrip'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CurrentJobFragment target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mPagerTabStrip = null;
  }
}

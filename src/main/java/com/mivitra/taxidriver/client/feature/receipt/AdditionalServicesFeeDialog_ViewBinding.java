/*
 * Links the dialog's list field to the ListView in its inflated layout and clears it on unbind.
 * findRequiredViewAsType fails at once if the view is absent or of another type. Unbinding a
 * second time throws, because the target is dropped on the first call.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class AdditionalServicesFeeDialog_ViewBinding implements Unbinder {
  private AdditionalServicesFeeDialog target;

  @UiThread
  public AdditionalServicesFeeDialog_ViewBinding(AdditionalServicesFeeDialog target, View source) {
    this.target = target;

    target.lvAddiFees = Utils.findRequiredViewAsType(source, R.id.lvAddiFees, "field 'lvAddiFees'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdditionalServicesFeeDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvAddiFees = null;
  }
}

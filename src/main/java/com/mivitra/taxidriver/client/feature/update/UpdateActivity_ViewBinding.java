/*
 * Binds the update screen's views to UpdateActivity. The constructor finds the remind, no-thanks
 * and update-now buttons and the update text in a view tree, stores them in the activity's fields,
 * and attaches click listeners that call the activity's handlers. unbind undoes this by nulling
 * those fields and detaching the listeners. The View references are kept here so unbind can still
 * reach the buttons after the activity fields are cleared.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.taxidriver.R;

public class UpdateActivity_ViewBinding implements Unbinder {
  private UpdateActivity target;

  private View btnRemindView;
  private View btnNoView;
  private View btnUpdateNowView;

  @UiThread
  public UpdateActivity_ViewBinding(UpdateActivity target) {
    // Searching from the window's decor view lets any view in the activity's layout be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpdateActivity_ViewBinding(final UpdateActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in the layout, so a missing button fails when
    // binding rather than later on a click.
    view = Utils.findRequiredView(source, R.id.btn_remind, "field 'btnRemind' and method 'onRemindClick'");
    target.btnRemind = Utils.castView(view, R.id.btn_remind, "field 'btnRemind'", Button.class);
    btnRemindView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, so a double
    // tap runs onRemindClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemindClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_no, "field 'btnNo' and method 'onNoThanksClick'");
    target.btnNo = Utils.castView(view, R.id.btn_no, "field 'btnNo'", Button.class);
    btnNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoThanksClick();
      }
    });
    target.txtUpdate = Utils.findRequiredViewAsType(source, R.id.txtUpdate, "field 'txtUpdate'", TextView.class);
    // This button is kept only to carry its listener; no activity field receives it.
    view = Utils.findRequiredView(source, R.id.btn_update_now, "method 'onUpdateClick'");
    btnUpdateNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateActivity target = this.target;
    // Clearing target first makes a second unbind fail here instead of dereferencing the view
    // fields that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRemind = null;
    target.btnNo = null;
    target.txtUpdate = null;

    // Each listener holds the activity, so removing them lets it be released.
    btnRemindView.setOnClickListener(null);
    btnRemindView = null;
    btnNoView.setOnClickListener(null);
    btnNoView = null;
    btnUpdateNowView.setOnClickListener(null);
    btnUpdateNowView = null;
  }
}

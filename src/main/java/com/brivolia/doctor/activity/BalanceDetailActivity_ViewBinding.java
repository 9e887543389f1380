/*
 * Binds the activity's filter view to onTriggerFilterEvent through a debouncing click listener,
 * and keeps that view so unbind can remove the listener again. The one-argument constructor
 * searches the window's decor view.
 */
package com.brivolia.doctor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BalanceDetailActivity_ViewBinding implements Unbinder {
  private BalanceDetailActivity target;

  private View view2131296639;

  @UiThread
  public BalanceDetailActivity_ViewBinding(BalanceDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BalanceDetailActivity_ViewBinding(final BalanceDetailActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source has no filter view; the text names the bound method for
    // that error message.
    view = Utils.findRequiredView(source, R.id.filter, "method 'onTriggerFilterEvent'");
    view2131296639 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTriggerFilterEvent();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws; clearing target and the stored view drops this object's references
    // to the activity and its view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296639.setOnClickListener(null);
    view2131296639 = null;
  }
}

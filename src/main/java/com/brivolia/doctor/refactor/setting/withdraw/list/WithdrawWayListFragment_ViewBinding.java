/*
 * Connects a WithdrawWayListFragment to its layout using ButterKnife. The constructor finds the
 * recycler view and the edit-mode text view and stores them on the fragment. It also attaches
 * debounced click handlers that call changeShowMode and handleGoBackEvent. unbind nulls those view
 * fields and detaches both listeners, and a second call throws IllegalStateException.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class WithdrawWayListFragment_ViewBinding implements Unbinder {
  private WithdrawWayListFragment target;

  private View view2131296597;

  private View view2131297353;

  @UiThread
  public WithdrawWayListFragment_ViewBinding(final WithdrawWayListFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    // findRequiredView throws when the id is missing, and the message names the field and method
    // that needed it.
    view = Utils.findRequiredView(source, R.id.edit_mode, "field 'editMode' and method 'changeShowMode'");
    target.editMode = Utils.castView(view, R.id.edit_mode, "field 'editMode'", TextView.class);
    // The view is kept so that unbind can remove its listener; view2131297353 holds the toback
    // view for the same purpose.
    view2131296597 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeShowMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.toback, "method 'handleGoBackEvent'");
    view2131297353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleGoBackEvent();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WithdrawWayListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the null check above.
    this.target = null;

    target.recyclerView = null;
    target.editMode = null;

    view2131296597.setOnClickListener(null);
    view2131296597 = null;
    view2131297353.setOnClickListener(null);
    view2131297353 = null;
  }
}

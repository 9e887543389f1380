/*
 * Binds the income summary fragment's views by resource id and wires up its click handlers. The
 * constructor looks up each required view in the inflated source and assigns typed fields on the
 * target. It also attaches a DebouncingOnClickListener that forwards each click to the matching
 * fragment method. Views with listeners are kept in fields so unbind can detach them. unbind then
 * nulls the target's fields and can run only once.
 */
package com.brivolia.doctor.refactor.income.summarize;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class IncomeSummarizeFragment_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind; a null value marks the binding as already released.
   */
  private IncomeSummarizeFragment target;

  /**
   * The clickable views are kept only so that unbind can remove their listeners.
   */
  private View view2131296396;

  private View view2131296555;

  private View view2131296730;

  private View view2131296731;

  private View view2131297353;

  /**
   * Each findRequired call fails when the id is missing or the view has the wrong type; its string
   * names the field or method for that error message.
   */
  @UiThread
  public IncomeSummarizeFragment_ViewBinding(final IncomeSummarizeFragment target, View source) {
    this.target = target;

    View view;
    target.mIncomeSummarizeItemsFirst = Utils.findRequiredView(source, R.id.income_summarize_first_items, "field 'mIncomeSummarizeItemsFirst'");
    target.mIncomeSummarizeItemsSecond = Utils.findRequiredView(source, R.id.income_summarize_second_items, "field 'mIncomeSummarizeItemsSecond'");
    target.mEncourageRuleContainer = Utils.findRequiredViewAsType(source, R.id.encourageRuleContainer, "field 'mEncourageRuleContainer'", RecyclerView.class);
    target.mTotalIncome = Utils.findRequiredViewAsType(source, R.id.tv_total_income, "field 'mTotalIncome'", TextView.class);
    target.mBalance = Utils.findRequiredViewAsType(source, R.id.balance_tv, "field 'mBalance'", TextView.class);
    // btnWithdraw is both a bound field and a click target, so the same view is cast to Button,
    // stored on the target, kept here and given a listener.
    view = Utils.findRequiredView(source, R.id.btnWithdraw, "field 'mWithdraw' and method 'goWithdraw'");
    target.mWithdraw = Utils.castView(view, R.id.btnWithdraw, "field 'mWithdraw'", Button.class);
    view2131296396 = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself, which guards
    // goWithdraw against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goWithdraw();
      }
    });
    target.incomeTipsView = Utils.findRequiredView(source, R.id.income_tips, "field 'incomeTipsView'");
    view = Utils.findRequiredView(source, R.id.income_password_set_btn, "field 'incomePasswordBtn' and method 'goSetIncomePassword'");
    target.incomePasswordBtn = view;
    view2131296730 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goSetIncomePassword();
      }
    });
    target.incomeTypeDesc = Utils.findRequiredViewAsType(source, R.id.income_type_desc, "field 'incomeTypeDesc'", TextView.class);
    // These three views are only click targets, not fields, so only the listener and the kept
    // reference are set.
    view = Utils.findRequiredView(source, R.id.toback, "method 'finish'");
    view2131297353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finish();
      }
    });
    view = Utils.findRequiredView(source, R.id.detail_tv, "method 'goDetail'");
    view2131296555 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goDetail();
      }
    });
    view = Utils.findRequiredView(source, R.id.income_select_btn, "method 'changeIncomeShowType'");
    view2131296731 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeIncomeShowType();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IncomeSummarizeFragment target = this.target;
    // A second unbind throws here instead of nulling everything again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIncomeSummarizeItemsFirst = null;
    target.mIncomeSummarizeItemsSecond = null;
    target.mEncourageRuleContainer = null;
    target.mTotalIncome = null;
    target.mBalance = null;
    target.mWithdraw = null;
    target.incomeTipsView = null;
    target.incomePasswordBtn = null;
    target.incomeTypeDesc = null;

    // Removing the listeners stops the views from holding the anonymous classes, and those classes
    // keep a reference to the fragment.
    view2131296396.setOnClickListener(null);
    view2131296396 = null;
    view2131296730.setOnClickListener(null);
    view2131296730 = null;
    view2131297353.setOnClickListener(null);
    view2131297353 = null;
    view2131296555.setOnClickListener(null);
    view2131296555 = null;
    view2131296731.setOnClickListener(null);
    view2131296731 = null;
  }
}

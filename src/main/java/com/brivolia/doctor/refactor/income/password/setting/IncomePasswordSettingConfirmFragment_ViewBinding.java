/*
 * Connects IncomePasswordSettingConfirmFragment to its layout. The constructor looks up each
 * required view in source, assigns it to the fragment's annotated fields and attaches debouncing
 * click listeners that call the fragment's resend and back handlers. It keeps the two clickable
 * views so that unbind can detach their listeners. unbind nulls the fragment's fields and these
 * references and may run only once per binding.
 */
package com.brivolia.doctor.refactor.income.password.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jyn.vcview.VerificationCodeView;
import com.brivolia.doctor.activity.R;

public class IncomePasswordSettingConfirmFragment_ViewBinding implements Unbinder {
  private IncomePasswordSettingConfirmFragment target;

  /**
   * Resend button, kept so unbind can remove its listener.
   */
  private View view2131296435;

  /**
   * Back view, kept so unbind can remove its listener.
   */
  private View view2131297353;

  @UiThread
  public IncomePasswordSettingConfirmFragment_ViewBinding(final IncomePasswordSettingConfirmFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws with the given description if the id is missing from source.
    target.tipsUI = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tipsUI'", TextView.class);
    target.verificationCodeView = Utils.findRequiredViewAsType(source, R.id.verification_code_view, "field 'verificationCodeView'", VerificationCodeView.class);
    view = Utils.findRequiredView(source, R.id.btn_resend_verify_code, "field 'resendView' and method 'onClickResendCodeBtn'");
    target.resendView = view;
    view2131296435 = view;
    // Debouncing drops rapid repeat clicks, so one tap triggers one resend request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickResendCodeBtn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.toback, "method 'onClickFinish'");
    view2131297353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IncomePasswordSettingConfirmFragment target = this.target;
    // A second unbind fails here because target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tipsUI = null;
    target.verificationCodeView = null;
    target.resendView = null;

    view2131296435.setOnClickListener(null);
    view2131296435 = null;
    view2131297353.setOnClickListener(null);
    view2131297353 = null;
  }
}

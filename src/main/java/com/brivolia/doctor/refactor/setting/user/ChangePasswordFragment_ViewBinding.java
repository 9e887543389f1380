/*
 * Generated view binding for ChangePasswordFragment: the constructor finds the three password
 * fields and the back and submit views under the given root, stores the fields in the fragment,
 * and wires clicks to goBack and onSubmit. It keeps the two clickable views in its own fields so
 * that unbind can detach their listeners. unbind clears the target and every reference it set.
 */
package com.brivolia.doctor.refactor.setting.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class ChangePasswordFragment_ViewBinding implements Unbinder {
  private ChangePasswordFragment target;

  private View view2131297353;

  private View view2131296445;

  @UiThread
  public ChangePasswordFragment_ViewBinding(final ChangePasswordFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field if the id is missing or holds
    // another view type, so the layout must contain all three EditTexts.
    target.mOldPassword = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'mOldPassword'", EditText.class);
    target.mNewPassword = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'mNewPassword'", EditText.class);
    target.mRepeatNewPassword = Utils.findRequiredViewAsType(source, R.id.et_repeat_new_password, "field 'mRepeatNewPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.toback, "method 'goBack'");
    view2131297353 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // quick repeated taps on either view collapse into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_submit_change_password, "method 'onSubmit'");
    view2131296445 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordFragment target = this.target;
    // A second unbind fails here, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOldPassword = null;
    target.mNewPassword = null;
    target.mRepeatNewPassword = null;

    view2131297353.setOnClickListener(null);
    view2131297353 = null;
    view2131296445.setOnClickListener(null);
    view2131296445 = null;
  }
}

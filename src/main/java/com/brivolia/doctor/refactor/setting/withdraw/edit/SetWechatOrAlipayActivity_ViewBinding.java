/*
 * Generated view binding for SetWechatOrAlipayActivity: it finds the toolbar title, the two labels
 * and the two input fields under a root view, assigns them to the activity, and hooks the back and
 * submit views to onClickFinish and onClickSubmit. unbind reverses each assignment and removes
 * both click listeners, and it can run only once.
 */
package com.brivolia.doctor.refactor.setting.withdraw.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class SetWechatOrAlipayActivity_ViewBinding implements Unbinder {
  private SetWechatOrAlipayActivity target;

  private View view2131297353;

  private View view2131296444;

  /**
   * Uses the window's decor view as the root, so it must run after setContentView, as onCreate
   * does through ButterKnife.bind.
   */
  @UiThread
  public SetWechatOrAlipayActivity_ViewBinding(SetWechatOrAlipayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetWechatOrAlipayActivity_ViewBinding(final SetWechatOrAlipayActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if its id is absent or holds another view type, so every id here must
    // exist in the activity's layout.
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toobar_title, "field 'toolbarTitle'", TextView.class);
    target.tvNumTitle = Utils.findRequiredViewAsType(source, R.id.account_title, "field 'tvNumTitle'", TextView.class);
    target.tvNum = Utils.findRequiredViewAsType(source, R.id.account_et, "field 'tvNum'", EditText.class);
    target.tvNameTitle = Utils.findRequiredViewAsType(source, R.id.name_hint, "field 'tvNameTitle'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.name_et, "field 'tvName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.toback, "method 'onClickFinish'");
    view2131297353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'onClickSubmit'");
    view2131296444 = view;
    // Clicks are debounced, so repeated fast taps on submit collapse into one onClickSubmit call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSubmit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SetWechatOrAlipayActivity target = this.target;
    // target is nulled next, so a second call ends here with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarTitle = null;
    target.tvNumTitle = null;
    target.tvNum = null;
    target.tvNameTitle = null;
    target.tvName = null;

    view2131297353.setOnClickListener(null);
    view2131297353 = null;
    view2131296444.setOnClickListener(null);
    view2131296444 = null;
  }
}

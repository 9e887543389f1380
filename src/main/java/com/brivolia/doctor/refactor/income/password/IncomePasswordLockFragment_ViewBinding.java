/*
 * Wires IncomePasswordLockFragment's annotated fields and click handlers to the views of a given
 * root, and undoes that wiring in unbind. The constructor looks up each required view, casting it
 * where a typed field needs that. It then attaches debouncing click listeners that call the
 * fragment's handler methods. The clickable views are kept in fields so their listeners can be
 * removed later, and unbind may run only once, after which the fragment's view fields are null.
 */
package com.brivolia.doctor.refactor.income.password;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wangnan.library.GestureLockView;
import com.brivolia.doctor.activity.R;

public class IncomePasswordLockFragment_ViewBinding implements Unbinder {
  private IncomePasswordLockFragment target;

  /**
   * Each of these holds a clickable view only so that unbind can clear its listener.
   */
  private View view2131296653;

  private View view2131297353;

  private View view2131297113;

  private View view2131297117;

  @UiThread
  public IncomePasswordLockFragment_ViewBinding(final IncomePasswordLockFragment target,
      View source) {
    this.target = target;

    View view;
    // A view that is missing or of the wrong type makes the lookup throw, and the quoted
    // description names the field in the message.
    target.lockView = Utils.findRequiredViewAsType(source, R.id.lock_view, "field 'lockView'", GestureLockView.class);
    target.accountUI = Utils.findRequiredViewAsType(source, R.id.account, "field 'accountUI'", TextView.class);
    target.tipsUI = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tipsUI'", TextView.class);
    // This view serves both as the gesturePathDescUI field and as the show-or-hide path click
    // target, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.gesture_path_desc, "field 'gesturePathDescUI' and method 'onClickShowOrHideGesturePath'");
    target.gesturePathDescUI = Utils.castView(view, R.id.gesture_path_desc, "field 'gesturePathDescUI'", TextView.class);
    view2131296653 = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so one tap runs the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShowOrHideGesturePath();
      }
    });
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.navTitleView = Utils.findRequiredViewAsType(source, R.id.nav_title, "field 'navTitleView'", TextView.class);
    target.removeAndResetMenu = Utils.findRequiredView(source, R.id.remove_and_reset_menu, "field 'removeAndResetMenu'");
    view = Utils.findRequiredView(source, R.id.toback, "method 'onClickFinish'");
    view2131297353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
    view = Utils.findRequiredView(source, R.id.remove_income_password, "method 'onClickRemovePassword'");
    view2131297113 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRemovePassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.reset_password, "method 'onClickResetPassword'");
    view2131297117 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickResetPassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IncomePasswordLockFragment target = this.target;
    // Clearing target first makes a second call fail fast instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lockView = null;
    target.accountUI = null;
    target.tipsUI = null;
    target.gesturePathDescUI = null;
    target.avatarView = null;
    target.navTitleView = null;
    target.removeAndResetMenu = null;

    view2131296653.setOnClickListener(null);
    view2131296653 = null;
    view2131297353.setOnClickListener(null);
    view2131297353 = null;
    view2131297113.setOnClickListener(null);
    view2131297113 = null;
    view2131297117.setOnClickListener(null);
    view2131297117 = null;
  }
}

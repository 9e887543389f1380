/*
 * Finds the header TextView in the given row view and stores it on the header holder; unbind
 * clears that field and the stored target, after which a further unbind throws.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class AbstractEditableSection$HeaderViewHolder_ViewBinding implements Unbinder {
  private AbstractEditableSection.HeaderViewHolder target;

  @UiThread
  public AbstractEditableSection$HeaderViewHolder_ViewBinding(AbstractEditableSection.HeaderViewHolder target,
      View source) {
    this.target = target;

    // Fails at bind time if the layout has no view with this id.
    target.header = Utils.findRequiredViewAsType(source, R.id.withdraw_way_list_section_header, "field 'header'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractEditableSection.HeaderViewHolder target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
  }
}

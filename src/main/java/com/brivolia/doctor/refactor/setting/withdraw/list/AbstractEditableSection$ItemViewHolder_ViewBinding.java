/*
 * Looks up the item row's info text, delete control and container in the row view and assigns them
 * to the item holder; unbind sets all three fields and the stored target back to null, and throws
 * if called twice.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class AbstractEditableSection$ItemViewHolder_ViewBinding implements Unbinder {
  private AbstractEditableSection.ItemViewHolder target;

  @UiThread
  public AbstractEditableSection$ItemViewHolder_ViewBinding(AbstractEditableSection.ItemViewHolder target,
      View source) {
    this.target = target;

    target.itemInfo = Utils.findRequiredViewAsType(source, R.id.withdraw_way_list_item_info, "field 'itemInfo'", TextView.class);
    // Fetched as a plain View with no cast, since the holder only changes visibility and click
    // listeners on these two.
    target.delete = Utils.findRequiredView(source, R.id.withdraw_way_list_item_delete, "field 'delete'");
    target.container = Utils.findRequiredView(source, R.id.withdraw_way_list_item_container, "field 'container'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractEditableSection.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemInfo = null;
    target.delete = null;
    target.container = null;
  }
}

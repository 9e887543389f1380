/*
 * Binds a footer holder to its row view: the constructor finds the add-button label and icon by id
 * and stores them on the holder. It then gives the add row a debounced click listener that calls
 * the holder's onClickWithdrawWayBtn. unbind undoes these steps once, and the findRequired lookups
 * fail when an id is absent from the layout.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class AbstractEditableSection$FooterViewHolder_ViewBinding implements Unbinder {
  private AbstractEditableSection.FooterViewHolder target;

  /**
   * Kept so that unbind can remove the listener from the same row after target has been cleared.
   */
  private View addItemView;

  @UiThread
  public AbstractEditableSection$FooterViewHolder_ViewBinding(final AbstractEditableSection.FooterViewHolder target,
      View source) {
    this.target = target;

    target.addBtn = Utils.findRequiredViewAsType(source, R.id.withdraw_way_list_add_btn_desc, "field 'addBtn'", TextView.class);
    target.addItemIcon = Utils.findRequiredViewAsType(source, R.id.withdraw_way_list_add_item_icon, "field 'addItemIcon'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.withdraw_way_list_add_item, "method 'onClickWithdrawWayBtn'");
    addItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickWithdrawWayBtn();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractEditableSection.FooterViewHolder target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addBtn = null;
    target.addItemIcon = null;

    addItemView.setOnClickListener(null);
    addItemView = null;
  }
}

/*
 * Wires the three view fields of UploadImageViewHolder and its two click handlers, and undoes all
 * of it in unbind. Clicks pass through DebouncingOnClickListener, which drops rapid repeat clicks,
 * so a quick double tap triggers one callback.
 */
package com.brivolia.doctor.refactor.prescription.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class UploadImageViewHolder_ViewBinding implements Unbinder {
    private UploadImageViewHolder target;

    private View view2131297192;

    private View view2131296779;

    @UiThread
    public UploadImageViewHolder_ViewBinding(final UploadImageViewHolder target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.rl_upload_pic, "field 'vgContainerView' and method 'onPictureClickEvent'");
        target.vgContainerView = view;
        // Kept in view2131297192 so that unbind can remove this listener later.
        view2131297192 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPictureClickEvent();
            }
        });
        target.ivUploadView = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivUploadView'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_del, "field 'ivDelBtn' and method 'onDeletePictureClickEvent'");
        // castView checks the type as a separate step because the untyped view is also needed for
        // the listener field below.
        target.ivDelBtn = Utils.castView(view, R.id.iv_del, "field 'ivDelBtn'", ImageView.class);
        view2131296779 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeletePictureClickEvent();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        UploadImageViewHolder target = this.target;
        // Calling unbind twice fails here, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vgContainerView = null;
        target.ivUploadView = null;
        target.ivDelBtn = null;

        // The listeners are removed so the views no longer hold the anonymous listener objects,
        // which reference the holder.
        view2131297192.setOnClickListener(null);
        view2131297192 = null;
        view2131296779.setOnClickListener(null);
        view2131296779 = null;
    }
}

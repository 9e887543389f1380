/*
 * Binds the upload-picture RecyclerView of MakePrescriptionByPictureActivity to its
 * mUploadPictureContainer field, and clears that field again on unbind. The activity's layout must
 * already be set when binding runs, because findRequiredViewAsType throws if the view is not
 * found.
 */
package com.brivolia.doctor.refactor.prescription;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivolia.doctor.activity.R;

public class MakePrescriptionByPictureActivity_ViewBinding implements Unbinder {
    private MakePrescriptionByPictureActivity target;

    @UiThread
    public MakePrescriptionByPictureActivity_ViewBinding(MakePrescriptionByPictureActivity target) {
        // Uses the window's decor view as the search root, so any view in the activity's layout
        // can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MakePrescriptionByPictureActivity_ViewBinding(MakePrescriptionByPictureActivity target, View source) {
        this.target = target;

        target.mUploadPictureContainer = Utils.findRequiredViewAsType(source, R.id.prescription_rv_upload_container, "field 'mUploadPictureContainer'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MakePrescriptionByPictureActivity target = this.target;
        // A second unbind call fails here because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mUploadPictureContainer = null;
    }
}

/*
 * Wires PatientInfoEditFragment's views and clicks. The constructor finds the title TextView and
 * the edit field in the source view, then attaches debounced click listeners that call goBack and
 * submitInfo. unbind reverses this, clearing the fragment's fields and both listeners, and may run
 * only once per binding.
 */
package com.brivolia.doctor.refactor.patient.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jyn.vcview.R;

public class PatientInfoEditFragment_ViewBinding implements Unbinder {
    private PatientInfoEditFragment target;

    /**
     * The two clickable views are kept so unbind can detach their listeners.
     */
    private View view2131297353;
    private View view2131297299;

    @UiThread
    public PatientInfoEditFragment_ViewBinding(PatientInfoEditFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is absent or the view has another type, naming
        // the field in the message.
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'toolbarTitle'", TextView.class);
        target.patientInfoEditText = Utils.findRequiredViewAsType(source, com.brivolia.doctor.activity.R.id.patient_info_edittext, "field 'patientInfoEditText'", EditText.class);
        view = Utils.findRequiredView(source, com.brivolia.doctor.activity.R.id.toback, "method 'goBack'");
        view2131297353 = view;
        // DebouncingOnClickListener ignores further clicks until a reset it posts to the main
        // thread has run. This keeps a fast double tap from calling the target method twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goBack();
            }
        });
        view = Utils.findRequiredView(source, com.brivolia.doctor.activity.R.id.submit, "method 'submitInfo'");
        view2131297299 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.submitInfo();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        PatientInfoEditFragment target = this.target;
        // The target is nulled on the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarTitle = null;
        target.patientInfoEditText = null;

        // Removing the listeners drops their references to the fragment, so the views cannot call
        // into it after unbinding.
        view2131297353.setOnClickListener(null);
        view2131297353 = null;
        view2131297299.setOnClickListener(null);
        view2131297299 = null;
    }
}

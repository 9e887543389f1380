/*
 * Hosts a PatientInfoEditFragment built from the patient and update type carried in the launching
 * Intent. Callers build that Intent with newIntent, so the extra keys match what createFragment
 * reads.
 */
package com.brivolia.doctor.refactor.patient.edit;

import android.content.Context;
import android.content.Intent;

import com.brivolia.doctor.refactor.core.activity.SingleFragmentActivity;
import com.brivolia.model.Patient;

public class PatientInfoEditActivity extends SingleFragmentActivity<PatientInfoEditFragment> {

    private static final String PATIENT_KEY = "patient_key";
    private static final String UPDATE_TYPE_KEY = "update_type_key";

    /**
     * The patient is read back with getSerializableExtra, so it must travel as a Serializable.
     */
    public static Intent newIntent(Context context, Patient patient, int updateType) {
        return new Intent(context, PatientInfoEditActivity.class)
                .putExtra(UPDATE_TYPE_KEY, updateType)
                .putExtra(PATIENT_KEY, patient);
    }

    @Override
    protected PatientInfoEditFragment createFragment() {
        // A missing update type falls back to -1, which the fragment treats as bad arguments,
        // closing the screen.
        return PatientInfoEditFragment.newInstance((Patient) getIntent().getSerializableExtra(PATIENT_KEY),
                getIntent().getIntExtra(UPDATE_TYPE_KEY, -1));
    }
}

/*
 * Lets the user edit one text field of a patient, either the memo or the disease history, chosen
 * by an update type in the arguments. onCreate reads the patient and type and picks the title and
 * starting text, and onViewCreated puts them on screen. Submitting writes the edited text into the
 * patient and sends it to the server. Only on success does it update the local database row,
 * broadcast the change and finish with RESULT_OK.
 */
package com.brivolia.doctor.refactor.patient.edit;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.model.IgnoreResponseBodyModel;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.model.Patient;

public class PatientInfoEditFragment extends BaseFragment {

    private static final String PATIENT_SERIALIZABLE = "patient_parcelable";

    private static final String UPDATE_TYPE = "update_type";

    /**
     * The values updateType may take. The activity passes -1 when its extra is missing.
     */
    public static final int UPDATE_MEMO = 0, UPDATE_DISEASE_HISTORY = 1;

    private Patient patient;

    private int updateType;

    @BindView(R.id.patient_info_edittext)
    EditText patientInfoEditText;
    @BindView(R.id.title)
    TextView toolbarTitle;

    /**
     * Both start empty, so onViewCreated sets non-null text even when onCreate rejected the
     * arguments.
     */
    private String title = "", content = "";

    public static PatientInfoEditFragment newInstance(Patient patient, int updateType) {
        PatientInfoEditFragment patientInfoEditFragment = new PatientInfoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PATIENT_SERIALIZABLE, patient);
        bundle.putInt(UPDATE_TYPE, updateType);
        patientInfoEditFragment.setArguments(bundle);
        return patientInfoEditFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // getInt returns 0 for an absent key, which reads as UPDATE_MEMO, so only an explicit -1
        // is caught here. Any other value besides 0 shows the disease history title and text, but
        // submit writes the text into neither field.
        if (bundle == null || bundle.getInt(UPDATE_TYPE) == -1) {
            //找不到参数，提示用户再试一次
            ToastUtil.showLong("参数错误,请重试");
            requireActivity().finish();
        } else {
            patient = (Patient) bundle.getSerializable(PATIENT_SERIALIZABLE);
            updateType = bundle.getInt(UPDATE_TYPE);
            title = updateType == UPDATE_MEMO ? "修改患者备注" : "修改患者病案";
            // A null patient in the arguments throws here.
            content = updateType == UPDATE_MEMO ? patient.getMemo() : patient.getDiseaseHistory();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.patient_info_edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbarTitle.setText(title);

        patientInfoEditText.setText(content);
    }

    @OnClick(R.id.toback)
    public void goBack() {
        requireActivity().finish();
    }

    @OnClick(R.id.submit)
    public void submitInfo() {
        updatePatientInfo();
    }

    private void updatePatientInfo() {
        // The patient object is changed before the request is sent, so a failed request leaves it
        // holding the unsaved text in memory.
        content = patientInfoEditText.getText().toString();
        if (updateType == UPDATE_MEMO) {
            patient.setMemo(content);
        } else if (updateType == UPDATE_DISEASE_HISTORY) {
            patient.setDiseaseHistory(content);
        }
        // requestCancelTag ties the request to this fragment. Only onSuccess is overridden here,
        // so a failure does not close the screen.
        netEngine.updatePatientInfo(patient, requestCancelTag, new SimpleResponseListener<IgnoreResponseBodyModel>() {
            @Override
            public void onSuccess(IgnoreResponseBodyModel response) {
                updateAndFinish();
            }
        });
    }

    private void updateAndFinish() {
        // The local row is matched on the patient's accountNo, escaped and quoted by
        // sqlEscapeString; for example account 123 gives the clause accountNo='123'. The database
        // is only touched after the server has accepted the change.
        MotherFuckerSqlTools.getDB().update(patient, "accountNo=" + DatabaseUtils.sqlEscapeString(String.valueOf(patient.getAccountNo())));
        Intent intent = new Intent();
        // Listeners for action.updatePatient get the changed patient's account number under the
        // "patient" key.
        intent.putExtra("patient", patient.getAccountNo());
        intent.setAction("action.updatePatient");
        requireActivity().sendBroadcast(intent);
        // The result carries no data, so a caller that started this screen for a result only
        // learns that a change was saved.
        requireActivity().setResult(Activity.RESULT_OK, null);
        requireActivity().finish();
    }
}

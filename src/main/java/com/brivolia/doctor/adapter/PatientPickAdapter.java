/*
 * Adds no behaviour of its own. Its constructor passes the activity, patients, header row count,
 * handler, doctor account and pick flag unchanged to DoctorListAdapter.
 */
package com.brivolia.doctor.adapter;

import android.app.Activity;
import android.os.Handler;

import com.brivolia.model.Patient;

import java.util.List;

/**
 * 患者列表（患者管理、选择患者共用）：第0行搜索，随后 moveDown 行固定入口
 * （非选择时为"患者分组"，选择时为"手动添加患者"、"从手机通讯录选择患者"），之后是患者，
 * 点"邀请"向 handler 发 0x37
 */
public class PatientPickAdapter extends DoctorListAdapter
{

	public PatientPickAdapter(Activity context, List<Patient> mplist, int moveDown, Handler handler, String doctorAccountNo, boolean pick)
	{
		super(context, mplist, moveDown, handler, doctorAccountNo, pick);
	}
}

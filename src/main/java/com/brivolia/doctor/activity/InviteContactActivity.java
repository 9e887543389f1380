/*
 * Lists the phone's contacts that have numbers, sorted by an initial-letter key, so the user can
 * pick one to add or invite. Once READ_CONTACTS is granted, the LoadContact task reads the
 * contacts provider off the main thread and marks each contact's guest status from the local
 * Patient table. It then sorts the list and installs the adapter. The opt extra picks what a
 * choice does: invite checks the local table and returns a new number as a Patient through the
 * handler; inviteDoctor opens the SMS app with a link; any other value returns the cleaned number
 * as a Patient. A denial shows a dialog whose confirm opens the app's settings and closes this
 * screen.
 */
package com.brivolia.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.brivolia.doctor.adapter.ContactAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.doctor.refactor.permission.DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener;
import com.brivolia.model.ContactBean;
import com.brivolia.model.Patient;
import com.brivolia.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class InviteContactActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView iv_toback;
	@ViewInject(id = R.id.title_tv)
	private TextView tv_title;
	@ViewInject(id = R.id.add_patient)
	private RelativeLayout iv_add_patient;
	@ViewInject(id = R.id.patient_list)
	private ListView lv_contacts;
	@ViewInject(id = R.id.selector_tv)
	private TextView tv_selector;
	@ViewInject(id = R.id.sideBar)
	private SideBar indexBar;
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout RLloading;

	private int position = -1;
	private String opt = "";

	// 手机号码
	private static final int PHONES_NUMBER_INDEX = 1;
	// 头像ID
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	// 联系人的ID
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	// 联系人名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;

	private ContactAdapter contactAdapter;
	/**
	 * getPhoneContacts fills and returns this same list, so the adapter shares it with this field.
	 * Each call appends without clearing, so calling it again would add every contact a second
	 * time.
	 */
	private ArrayList<ContactBean> mContactsList = new ArrayList<ContactBean>();
	private Activity context;
	/**
	 * The contact last tapped in invite mode; onActivityResult looks its row up through this
	 * reference.
	 */
	private ContactBean patient;

	private SharedPreferences sharedata;
	private String doctorAccountNo;

	private FinalDb finalDb;

	private int broadcastID;
	
	// 得到手机通讯录联系人信息
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME,
			Phone.NUMBER,
			Photo.PHOTO_ID,
			Phone.CONTACT_ID
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patientlist);
		context = this;
		finalDb = MotherFuckerSqlTools.getDB();
		// Without an opt extra, the screen behaves as the patient-invite picker.
		opt=getIntent().getStringExtra("opt");
		if(opt==null){
			opt="invite";
		}

		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		broadcastID = getIntent().getIntExtra("broadcastID", -1);
		init();
	}

	// 初始化UI等
	private void init() {

		tv_title.setText("手机联系人");
		iv_add_patient.setVisibility(View.GONE);
		// Contacts load only after the permission check grants access, so the list stays empty
		// until then.
		requestContactPermission();
	}

	private void requestContactPermission() {

		Dexter.withActivity(this)
				.withPermissions(
						Manifest.permission.READ_CONTACTS)
				.withListener(new CompositeMultiplePermissionsListener(
						DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.Builder
								.withContext(context)
								.withTitle("缺少访问通讯录权限")
								.withMessage("需要通过通讯录获取患者信息")
								.withButtonText(android.R.string.ok)
								.withIcon(R.drawable.brivolia_logo)
								.withConfirmClickListener(
										new DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener
												.OnConfirmClickListener() {
											@Override
											public void onConfirm() {
												Intent intent
														= new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
														Uri.parse("package:" + context.getPackageName()));
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent);
												finish();
											}
										}).build(),
						new BaseMultiplePermissionsListener() {
							@Override
							public void onPermissionsChecked(MultiplePermissionsReport report) {
								// Loading starts only when nothing was denied; the denied case is
								// left to the dialog listener composed alongside this one.
								if (report.getDeniedPermissionResponses().size() == 0) {
									//所有权限全部许可
									new LoadContact().execute();
								}
							}
						}
				)).check();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// For request code 56, a returned intent sets the remembered contact's guest value to 2
		// and broadcasts activity.invitePatient with the returned patient account. A null intent
		// sets it back to 1. The row is located with indexOf on the adapter's list.
		if (requestCode == 56) {
			int position = contactAdapter.getList().indexOf(patient);
			if (data != null) {
				((ContactBean) contactAdapter.getList().get(position))
						.setGuest(2);
				String patientAccountNo = data
						.getStringExtra("patientAccountNo");

				Intent intent = new Intent();
				intent.setAction("activity.invitePatient");
				intent.putExtra("account", patientAccountNo);
				sendBroadcast(intent);
			} else {
				((ContactBean) contactAdapter.getList().get(position))
						.setGuest(1);
			}

			contactAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用发短信程序
	 */
	private void sendSMS(String phoneNumber, String message) {
		Uri uri = Uri.parse("smsto:" + phoneNumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", message);
		startActivity(it);
	}

	/**
	 * 选中联系人邀请医生
	 */
	private void afterSelectedContactToSms(ContactBean patientBean) {
		if (patientBean == null) {
			return;
		} else {
			// Only spaces are stripped from the number; the message body ends with the doctor's
			// account number.
			String mobile = patientBean.getNumber().replaceAll(" ", "");
			String smsString = "我正在使用康源掌上互联网医院，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家开通地址：http://m.app.example/id/"
					+ doctorAccountNo;
			sendSMS(mobile, smsString);
		}
	}

	/**
	 * 选中联系人邀请患者
	 */
	private void afterSelectedContact(ContactBean patientBean) {
		if (patientBean == null) {
			return;
		} else {

			String mobile = patientBean.getNumber();

			// Example: "+86 138 0000 0000" loses its first three characters and becomes " 138 0000
			// 0000". The spaces are then stripped, leaving "13800000000". Dashes and parentheses
			// are stripped the same way.
			if (mobile.indexOf("+86") >= 0) { // 去掉+86
				mobile = mobile.substring(3);
			}
			mobile = mobile.replaceAll(" ", "").replaceAll("-", "")
					.replaceAll("\\(", "").replaceAll("\\)", "");

			String name = patientBean.getName();
			Patient patient = new Patient();
			patient.setFullName(name);
			patient.setMobile(mobile.trim());

			Intent i = new Intent();
			i.putExtra("contactPatient", patient);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private ArrayList<ContactBean> getPhoneContacts() {
		// 获取手机联系人
		ContentResolver resolver = this.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);

		// If the cursor is null, nothing is added and the list is returned as it is.
		if (phoneCursor != null) {
			// The phone table yields one row per number, so a contact with two numbers is listed
			// twice. Rows with a null or empty number are skipped.
			while (phoneCursor.moveToNext()) {
				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);

				// 得到联系人ID
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

				// 得到联系人头像ID
				Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

				ContactBean contactBean = new ContactBean();
				contactBean.setName(contactName);
				contactBean.setNumber(phoneNumber);
				// The pinyin key drives ContentComparator, and its 1 to 27 order number is stored
				// on the bean alongside it.
				contactBean.setPingyin(getPingYin(contactBean.getName()));
				contactBean.setPingyinOrderNo(getPingYinOrderNo(contactBean
						.getPingyin()));
				mContactsList.add(contactBean);
			}

			phoneCursor.close();
		}

		return mContactsList;
	}

	// 按钮监听点击
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
		}
	}

	/**
	 * Builds an uppercase key from the first pinyin letter of each Chinese character and keeps
	 * other characters unchanged. Example: two characters read as li and ming give "LM", and
	 * "anna" gives "ANNA". A key that does not start with A to Z becomes "{}", which sorts after
	 * every letter because '{' comes after 'Z'.
	 */
	private String getPingYin(String inputString) {
		String output = "";

		for (int i = 0; i < inputString.length(); i++) {
			char curchar = inputString.charAt(i);
			// 判断是否为汉字
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar);
			if (temp != null) {
				output += temp[0].charAt(0);
			} else {
				output += curchar;
			}
		}

		output = output.toUpperCase().trim();
		// 判断首字母是否是字母
		if (output.toCharArray().length > 0
				&& (output.toCharArray()[0] >= 'A' && output.toCharArray()[0] <= 'Z')) {
			return output;
		} else {
			return "{}";
		}
	}

	/**
	 * Maps the key's first letter to 1 for A up to 26 for Z; a null or empty key, or any other
	 * first character such as '{', gives 27. Example: "LM" gives 76 - 65 + 1 = 12.
	 */
	private int getPingYinOrderNo(String pingyin) {
		if (pingyin == null || pingyin.equals("")) {
			return 27;
		}

		char[] pingyins = pingyin.trim().toCharArray();
		Log.e("char", pingyins[0] + "");
		if (pingyins[0] >= 'A' && pingyins[0] <= 'Z') {
			return (pingyins[0] - 65) + 1;
		} else {
			return 27;
		}
	}

	/**
	 * Orders contacts by pinyin key using String.compareTo, and places a contact whose key is null
	 * after the other one.
	 */
	@SuppressWarnings("unchecked")
	private class ContentComparator implements Comparator {
		@SuppressWarnings({"unchecked", "rawtypes"})
		public int compare(Object lhs, Object rhs) {

			ContactBean patient0 = (ContactBean) lhs;
			ContactBean patient1 = (ContactBean) rhs;

			if ((((ContactBean) lhs).getPingyin()) == null) {
				return 1;
			}
			if ((((ContactBean) rhs).getPingyin()) == null) {
				return -1;
			}
			return (patient0.getPingyin()).compareTo(patient1.getPingyin());
		}
	}

	class LoadContact extends AsyncTask<Void, Void, List<ContactBean>> {

		protected void onPreExecute() {
			RLloading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		protected List<ContactBean> doInBackground(Void... params) {

			// Runs on a background thread: reads the contacts, then queries the local Patient
			// table once per number.
			ArrayList<ContactBean> phoneContacts = getPhoneContacts();
			List<Patient> thePatients;
			for (ContactBean contact : phoneContacts) {
				String mobile = contact.getNumber();
				// Single quotes are doubled so the number fits inside the quoted SQL literal. The
				// first matching patient's guest value is copied, and numbers not in the table get
				// 1.
				thePatients = finalDb.findAllByWhere(Patient.class, "mobile = '"
						+ mobile.replace("'", "''") + "'");
				if (thePatients.size() > 0) {

					contact.setGuest(thePatients.get(0).getGuest());
				} else {
					contact.setGuest(1);
				}
			}

			return phoneContacts;
		};

		protected void onPostExecute(List<ContactBean> result) {
			RLloading.setVisibility(View.GONE);
			// Sorting happens on the main thread, before the adapter is given the list.
			Collections.sort(result, new ContentComparator());
			contactAdapter = new ContactAdapter(InviteContactActivity.this,
					result, 1, handler, doctorAccountNo, opt);
			lv_contacts.setAdapter(contactAdapter);
			if (opt.equals("invite")) {
				// In invite mode, the tapped contact arrives as the view's tag. A number already
				// in the Patient table posts message 6, which the handler only uses to hide the
				// loading overlay. A new number is sent as a Patient in message 1.
				contactAdapter.setInviteClick(new ContactAdapter.InviteClick() {
					@Override
					public void invite(View v) {
						RLloading.setVisibility(View.VISIBLE);
						patient = (ContactBean) v.getTag();
						if (patient != null) {
							String mobile = patient.getNumber();
							List<Patient> thePatients = finalDb
									.findAllByWhere(Patient.class,
											"mobile = '" + mobile.replace("'", "''") + "'");
							if (thePatients.size() > 0) {
								handler.sendEmptyMessage(6);
							} else {
								Patient pt = new Patient();
								pt.setFullName(patient.getName());
								pt.setMobile(patient.getNumber());
								Message msg = handler.obtainMessage(1);
								msg.obj = pt;
								msg.sendToTarget();
							}
						}
					}
				});

			} else if (opt.equals("inviteDoctor")) {
				lv_contacts
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int pos, long id) {
								ContactBean p = (ContactBean) contactAdapter
										.getItem(pos);
								afterSelectedContactToSms(p);
							}
						});
			} else {
				lv_contacts
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int pos, long id) {
								ContactBean p = (ContactBean) contactAdapter
										.getItem(pos);
								afterSelectedContact(p);
							}
						});
			}

			// The side bar is bound only after the list view has its adapter.
			indexBar.setListView(lv_contacts);
			indexBar.setTextView(tv_selector);

			super.onPostExecute(result);
		};
	}

	/**
	 * Every message first hides the loading overlay. What 1 returns a Patient to the caller and
	 * finishes, but skips a missing or non-Patient obj. What 2 toasts a String, and what 5 toasts
	 * a fixed failure text. The adapter is also given this handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			RLloading.setVisibility(View.GONE);
			switch (msg.what) {
				case 5:
					// 添加患者失败
					Toast.makeText(InviteContactActivity.this, "添加患者失败",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					if(msg.obj == null || !(msg.obj instanceof Patient)) {
						break;
					}

					Patient contactPatient = (Patient) msg.obj;
					Intent i = new Intent();
					i.putExtra("contactPatient", contactPatient);
					setResult(RESULT_OK, i);
					finish();
					break;
				case 2:
					String toastStr = (String) msg.obj;
					Toast.makeText(InviteContactActivity.this, toastStr,
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}

/*
 * Shows a doctor's patient list with a search row at the top, then moveDown fixed entry rows, then
 * the patients grouped under letter headers. The constructor builds tempList, the rows shown, with
 * the support account first, and keeps list as the unfiltered copy that search filters from.
 * Typing in the search row refills tempList from list and rebuilds the two section maps. Those
 * maps drive both the letter headers in getView and the jumps in getPositionForSection. Tapping an
 * uninvited patient's invite button posts that patient to the handler.
 */
package com.brivolia.doctor.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivolia.doctor.activity.BaseActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.model.Patient;
import com.brivolia.util.AsyncProgressLoader;
import com.brivolia.util.ImageCache;
import com.brivolia.util.UtilDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoctorListAdapter extends BaseAdapter implements View.OnClickListener, SectionIndexer
{

	private LayoutInflater							inflater;
	private Activity								context;
	private List<Patient>							list;
	private List<Patient>							tempList;
	private DoctorListHolder						viewHolder;
	/**
	 * Number of fixed rows between the search row and the first patient; patient rows start at
	 * position moveDown + 1.
	 */
	private int										moveDown;
	private Handler									handler;
	private String									doctorAccountNo;
	private EditText								searchEditText;
	private LinearLayout							mSearchLL;
	/**
	 * When true, the search box losing focus leaves the soft keyboard open; the search click and
	 * non-empty search text set it, and clearing the text resets it.
	 */
	private boolean									softInputShow;
	private InputMethodManager						imm;

	/** 是否正在滚动 */
	private boolean									isScrolling	= false;

	/**
	 * Selects which fixed entry rows follow the search row: two entry rows when true, one when
	 * false.
	 */
	private boolean									pick;

	/**
	 * Keyed by pinyin order number, valued by the tempList index of the first patient with that
	 * number, so each letter maps to exactly one jump target.
	 */
	private HashMap<Integer, Integer>				selectorMap;																												// 首字母序号和对应的位置

	/**
	 * 存放首字母序号和字母(联系人)
	 */
	private HashMap<Integer, String>				catalogMap;

	/**
	 * 字母表
	 */
	private String[]								keys		= { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
																	"S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public DoctorListAdapter(Activity context, List<Patient> mplist, int moveDown, Handler handler, String doctorAccountNo, boolean pick)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Copied before handleSupportAccount reorders mplist, so list keeps the caller's order and
		// does not put the support account first.
		this.list = new ArrayList<Patient>(mplist);
		this.moveDown = moveDown;
		this.handler = handler;
		this.doctorAccountNo = doctorAccountNo;
		this.pick = pick;
		selectorMap = new HashMap<Integer, Integer>();
		catalogMap = new HashMap<Integer, String>();
		List<Patient> tempList1 = handleSupportAccount(mplist);

		tempList = new ArrayList<Patient>(tempList1);
		int len = tempList1.size();
		// With one patient or none, both maps stay empty and no letter header is shown.
		if (len > 1)
		{
			// 得到每个首字母和对应的位置的map
			for (int i = 0; i < len; i++)
			{
				Patient patient = tempList1.get(i);
				if (patient != null)
				{
					// Only the first patient of each order number is recorded, so with orders
					// 1,1,3 at indexes 0,1,2 the maps hold 1→0 and 3→2, and headers "A" and "C"
					// appear at indexes 0 and 2.
					if (!selectorMap.containsKey(patient.getPingyinOrderNo()))
					{
						selectorMap.put(tempList1.get(i).getPingyinOrderNo(), i);
						catalogMap.put(i, keys[patient.getPingyinOrderNo()]);
					}
				}
			}
		}

		// 设置默认缓存图片
		if (ImageCache.getInstance().getBitmap("patientreport") == null)
			ImageCache.getInstance().save("patientreport", BitmapFactory.decodeResource(context.getResources(), R.drawable.patient_report_icon));

		imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		softInputShow = false;
	}

	/**
	 * Takes the first patient whose full name contains the marker text and puts it first, with
	 * order number 1 and pinyin prefixed by "A" so it sorts under header "A". It removes that
	 * patient from the caller's list and changes the patient object in place. Breaking right after
	 * remove keeps the loop from reading the modified list.
	 */
	private ArrayList<Patient> handleSupportAccount(List<Patient> listP)
	{
		ArrayList<Patient> patients = new ArrayList<Patient>();
		// 拿出客服账号放在第一个
		Patient pt = null;
		for (Patient p : listP)
		{
			if (p.getFullName().contains("客服"))
			{
				pt = p;
				listP.remove(pt);
				pt.setPingyin("A" + pt.getPingyin());
				pt.setPingyinOrderNo(1);
				break;
			}
		}
		if (pt != null)
			patients.add(pt);
		patients.addAll(listP);
		return patients;
	}

	@Override
	public int getCount()
	{
		if (tempList != null)
		{
			// One extra row for the search row at position 0 plus the moveDown fixed rows.
			return tempList.size() + moveDown + 1;
		}
		else
			return moveDown + 1;
	}

	/**
	 * 设置是否在滚动过
	 * 
	 * @param isScrolling
	 */
	public void setScroll(boolean isScrolling)
	{
		boolean preScroll = this.isScrolling;
		this.isScrolling = isScrolling;
		// Refreshes only when scrolling stops after it was running, not on every call.
		if (!isScrolling && preScroll)
		{
			notifyDataSetChanged();
		}

	}

	/**
	 * 移除所全部
	 */
	public void removeAll()
	{
		// Changes only tempList; list is untouched, so clearing the search text later restores
		// every patient.
		tempList.clear();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		if (position < moveDown)
			return null;
		else
			return tempList.get(position - moveDown);
	}

	public void addItem(Patient patient)
	{
		tempList.add(patient);
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	public int getItemViewType(int position)
	{
		// Row 0 uses the search layout and every other row the patient layout, so a recycled
		// patient row is never handed to the search row.
		if (position == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0)
		{
			boolean newSearchRow = convertView == null;
			if (convertView == null)
				convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);

			// These fields are reassigned on each bind of row 0, so the listeners below always
			// refer to the current search box.
			searchEditText = (EditText) convertView.findViewById(R.id.search_edittext);
			mSearchLL = (LinearLayout) convertView.findViewById(R.id.search_ll);

			// Row 0 can be rebound many times; the TextWatcher is added only when the row is first
			// inflated, so one keystroke runs the filter once.
			mSearchLL.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Focuses the box and shows the keyboard. softInputShow is set so a later loss
					// of focus does not hide the keyboard again.
					if (!searchEditText.isFocused())
						searchEditText.requestFocus();

					softInputShow = true;
					imm.showSoftInput(searchEditText, 0);

				}
			});

			if (newSearchRow)
			searchEditText.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

					// A call with no change at all is ignored, so it neither refilters nor
					// redraws.
					if ((start == 0) && (before == 0) && (count == 0))
					{
						return;
					}

					if (s == null || s.toString().equals(""))
					{

						if (s.toString().equals(""))
						{
							softInputShow = false;
						}
						// Empty text restores the full list from list, not from the current
						// filtered result.
						tempList = new ArrayList<Patient>(list);
					}
					else
					{
						softInputShow = true;
						String searchText = s.toString();

						// Clears and refills the current tempList object in place. A patient is
						// added once, on the first match: full name, then pinyin against the
						// upper-cased text, then account number, then memo.
						tempList.clear();
						for (Patient patient : list)
						{
							if (patient.getFullName() != null && patient.getFullName().contains(searchText))
							{
								tempList.add(patient);
								continue;
							}
							if (patient.getPingyin().contains(searchText.toUpperCase()))
							{
								tempList.add(patient);
								continue;
							}
							if (patient.getAccountNo().contains(searchText))
							{
								tempList.add(patient);
								continue;
							}
							if (patient.getMemo() != null && patient.getMemo().contains(searchText))
								tempList.add(patient);
						}
					}

					// Fresh maps are built from the filtered result so headers and jumps match the
					// rows now shown.
					selectorMap = new HashMap<Integer, Integer>();
					catalogMap = new HashMap<Integer, String>();

					int tempLen = tempList.size();

					Log.e("tempList.size()", tempList.size() + "");
					if (tempLen > 1)
					{
						// 得到每个首字母和对应的位置的map
						for (int i = 0; i < tempLen; i++)
						{
							Patient patient = tempList.get(i);
							if (patient != null)
							{
								if (!selectorMap.containsKey(patient.getPingyinOrderNo()))
								{
									selectorMap.put(tempList.get(i).getPingyinOrderNo(), i);
									catalogMap.put(i, keys[patient.getPingyinOrderNo()]);
									Log.e("selectMap加入", tempList.get(i).getPingyinOrderNo() + "/" + i);
								}
							}
						}
					}

					// Redraws with the new count, which getCount derives from tempList.
					notifyDataSetChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{

				}
			});

			searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					Log.e("focusChange调用", hasFocus + "");
					if (hasFocus)
					{
						searchEditText.setHint("");
					}
					else
					{
						searchEditText.setHint("搜索");
						// Hides the keyboard only when no search was started by the click or by
						// typing.
						if (!softInputShow)

							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}

				}
			});

		}
		else
		{

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.adaptor_doctorlist, null);
			}

			// The holder is kept on the view's tag, so a recycled row skips the findViewById
			// lookups.
			viewHolder = (DoctorListHolder) convertView.getTag();
			if (viewHolder == null)
			{
				viewHolder = new DoctorListHolder();
				viewHolder.doctorIcon = (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
				viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
				viewHolder.doctorDetail = (TextView) convertView.findViewById(R.id.patientlist_tv_patient_info);
				viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
				viewHolder.inviteTV = (TextView) convertView.findViewById(R.id.invite_tv);
				convertView.setTag(viewHolder);
			}
			// The fixed rows share the patient layout, so each one hides the header and invite
			// views a recycled patient row may have left visible.
			if (pick)
			{
				if (position == 1)
				{
					viewHolder.doctorIcon.setImageResource(R.drawable.icon_shoudongtianjia);
					viewHolder.doctorName.setText("手动添加患者");
					viewHolder.tvCatalog.setVisibility(View.GONE);
					viewHolder.doctorDetail.setText("");
					viewHolder.divider.setVisibility(View.VISIBLE);
					viewHolder.inviteTV.setVisibility(View.GONE);
				}
				else if (position == 2)
				{
					viewHolder.doctorIcon.setImageResource(R.drawable.icon_tongxunlu_import);
					viewHolder.doctorName.setText("从手机通讯录选择患者");
					viewHolder.tvCatalog.setVisibility(View.GONE);
					viewHolder.doctorDetail.setText("");
					viewHolder.divider.setVisibility(View.VISIBLE);
					viewHolder.inviteTV.setVisibility(View.GONE);
				}
			}
			else
			{
				if (position == 1)
				{
					viewHolder.doctorIcon.setImageResource(R.drawable.icon_huanzhefenzu);
					viewHolder.doctorName.setText("患者分组");
					viewHolder.tvCatalog.setVisibility(View.GONE);
					viewHolder.doctorDetail.setText("");
					viewHolder.divider.setVisibility(View.VISIBLE);
					viewHolder.inviteTV.setVisibility(View.GONE);
				}
			}
			if (position > moveDown)
			{
				Patient patient;
				// Maps a list position to a tempList index past the search row and the fixed rows:
				// with moveDown 2, position 3 is index 0.
				int listpos = position - moveDown - 1;
				try
				{
					patient = tempList.get(listpos);

					// A divider is shown under the last patient and under the last patient before
					// a new letter header.
					if (listpos == tempList.size() - 1 || catalogMap.containsKey(listpos + 1))
						viewHolder.divider.setVisibility(View.VISIBLE);
					else
						viewHolder.divider.setVisibility(View.GONE);

					if (catalogMap.containsKey(listpos))
					{
						viewHolder.tvCatalog.setVisibility(View.VISIBLE);
						viewHolder.tvCatalog.setText(catalogMap.get(listpos));
					}
					else
						viewHolder.tvCatalog.setVisibility(View.GONE);

					if (patient != null)
					{
						String realName = patient.getFullName();
						String memo = patient.getMemo();
						if (patient.getFullName() != null)
						{
							String displayName;
							// A memo is shown after the name in brackets, for example "Li  ( note
							// )".
							if (!TextUtils.isEmpty(memo))
							{
								displayName = realName + "  ( " + memo + " )";
							}
							else
							{
								displayName = realName;
							}
							viewHolder.doctorName.setText(displayName);
						}
						// Guest 0 shows sex, marriage and age, where age comes from the birthday
						// parsed with the DATE_EN format. Any other value shows the invite label
						// instead.
						if (patient.getGuest() == 0)
						{
							String detail = patient.getSex() + " " + patient.getMarriage() + " "
									+ UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN)) + "岁";
							viewHolder.doctorDetail.setText(detail);
							viewHolder.doctorDetail.setVisibility(View.VISIBLE);
							viewHolder.inviteTV.setVisibility(View.GONE);

						}
						else
						{
							viewHolder.doctorDetail.setVisibility(View.GONE);
							viewHolder.inviteTV.setVisibility(View.VISIBLE);

							// Only guest 1 gets a click listener and a patient tag. onClick reads
							// that tag, so an invited row with a null tag sends nothing.
							if (patient.getGuest() == 1)
							{ // 未提醒
								viewHolder.inviteTV.setText("邀请");
								viewHolder.inviteTV.setBackgroundResource(R.drawable.button_green_border_white_bg_corner13);
								viewHolder.inviteTV.setTextColor(context.getResources().getColor(R.color.green_default));
								viewHolder.inviteTV.setOnClickListener(this);
								viewHolder.inviteTV.setTag(patient);
							}
							else
							{
								viewHolder.inviteTV.setText("已邀请");
								viewHolder.inviteTV.setBackgroundResource(R.drawable.button_gray_border_gray_bg_corner13);
								viewHolder.inviteTV.setTextColor(context.getResources().getColor(R.color.news_bottom_gray));
								viewHolder.inviteTV.setOnClickListener(null);
								viewHolder.inviteTV.setTag(null);
							}
						}
						String url = patient.getPic();

						// this url may be null

						if (TextUtils.isEmpty(url))
						{
							String gender = patient.getSex();
							if (TextUtils.isEmpty(gender))
								gender = "男";
							if (gender.equals("男"))
								url = "/media/account/icon_man.png";
							else if (gender.equals("女"))
								url = "/media/account/icon_women.png";
						}
						try
						{
							((BaseActivity) context).refreshImageView(viewHolder.doctorIcon, "https://image.clinic-app.example" + url);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return convertView;
	}

	class DoctorListHolder
	{

		ImageView	doctorIcon			= null;
		TextView	doctorName			= null;
		TextView	departmentName		= null;
		TextView	doctorDetail		= null;
		ProgressBar	progress			= null;
		ImageView	divider				= null;	// 分割线
		TextView	tvCatalog			= null;	// 首字母
		TextView	inviteTV			= null;	// 邀请或已邀请
	}

	class DoctorListGroupHolder
	{

		TextView	departmentName		= null;

	}

	class MyCallBack implements AsyncProgressLoader.Callback
	{

		@Override
		public void loaded(Integer fileMax, Integer valueProgress, ProgressBar progressBar, TextView textView)
		{
			if (progressBar != null && textView != null)
			{
				progressBar.setProgress(valueProgress);
				// Scales the progress against a maximum of 150 with integer division, so 75 shows
				// "50%".
				textView.setText((valueProgress * 100 / 150) + "%");
			}

		}

	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// Section 0 jumps to the search row. Other sections jump to the first patient of that
		// order number shifted by moveDown, for example index 4 with moveDown 2 gives 6. A letter
		// with no patients returns -1.
		int position;
		if (sectionIndex == 0)
		{
			position = 0;
		}
		else
		{
			if (selectorMap.containsKey(sectionIndex))
				position = selectorMap.get(sectionIndex) + moveDown;
			else
				position = -1;
		}
		return position;

	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// The tag is set to a patient only for uninvited guests.
		Patient patient = (Patient) v.getTag();
		if (patient != null)
		{
			// 发送邀请患者
			Message msg = handler.obtainMessage(55);
			msg.getData().putSerializable("patient", patient);
			msg.sendToTarget();
		}

	}
}

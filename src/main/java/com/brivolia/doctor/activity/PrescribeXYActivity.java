/*
 * Lets the user build a cart of medicines, each with a quantity, from three catalog tabs, and
 * hands the entries with a non-zero quantity back to the caller as result extras. Each tab has a
 * loaded list, filled by GetAllDrugsThread from a network call, and a display list that its
 * adapter shows. initListData copies the loaded list into the display list, while the search
 * watcher writes a filtered subset in its place. The cart starts from the launching intent's
 * "list" extra, and removeSelectedFromMap swaps each cart entry for the matching catalog row
 * object, so plus and minus on a row change the cart entry itself. Background loads, tab switches
 * over loaded data and typed quantities reach the main thread as MyHandler messages 2, 11 and 10,
 * and the total label is recomputed by summing cart quantities.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Drug;
import com.brivolia.model.Medicine;
import com.brivolia.model.MedicineList;
import com.brivolia.util.JsonUtil;
import com.brivolia.util.WebRequestUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class PrescribeXYActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private static final String TAG = PrescribeXYActivity.class.getSimpleName();

	// Intent extra holding the prescribe type. onCreate compares it with "ZCY" (which disables the
	// third tab) and "XY" (which disables the second tab).
	public static final String PRESCRIBE_TYPE_KEY = "PRESCRIBE_TYPE_KEY";

	@ViewInject(id = R.id.listview_xdf)
	private ListView xdfLV;
	@ViewInject(id = R.id.listview_xy)
	private ListView xyLV;
	@ViewInject(id = R.id.listview_zcy)
	private ListView zcyLV;

	// Each adapter holds a reference to one display list, so clearing and refilling that list and
	// then calling notifyDataSetChanged is enough to redraw its tab.
	private DrugBuyAdapter xdfAdapter, xyAdapter, zcyAdapter;
	// Full catalog per tab as last received from the server, with group header rows placed before
	// their drugs. These lists are the source that display lists are rebuilt from after a search
	// is cleared.
	private List<Medicine> mMedicineList_loaded_XDF, mMedicineList_loaded_XY,
			mMedicineList_loaded_ZCY;
	// Display lists the adapters read. They hold either a copy of the loaded list or the current
	// search result.
	private List<Medicine> mMedicineList_XDF, mMedicineList_XY,
			mMedicineList_ZCY;
	// Scratch list used by the search watcher to stage the current tab's rows before and after
	// filtering.
	private List<Medicine> mMedicineListShow;

	// Medicines with a chosen quantity. Plus adds a medicine to it, and minus removes it when its
	// quantity reaches zero.
	private List<Medicine> mMedicineCart;// 购物车

	private MyHandler handler;

	// Index of the visible tab: 0 for XDF, 1 for ZCY and 2 for XY. The same index selects entries
	// in radioList, radioLineList and listviewList.
	private int currentPage;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id = R.id.radio_1)
	private RadioButton radio1;
	@ViewInject(id = R.id.radio_2)
	private RadioButton radio2;
	@ViewInject(id = R.id.radio_3)
	private RadioButton radio3;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.buy_rl)
	private RelativeLayout mBuyRL;
	@ViewInject(click = "click", id = R.id.done_btn)
	private RelativeLayout mDoneBtn;

	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;// 已选数量

	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;// 搜索框

	private List<RadioButton> radioList;
	private List<View> radioLineList;
	private List<ListView> listviewList;
	private String dataJson;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	private Intent intent;
	private String drugType;
	private String prescribeType;

	private TextWatcher searchWatcher;

	// Maps drugId to a cart entry taken from the incoming list. removeSelectedFromMap deletes an
	// entry once a catalog row with that id has been matched, so each id is merged at most once.
	private Map<String, Medicine> selectedDrugMap;

	public static Intent newInstance(Context context, String prescribeType) {
		final Intent intent = new Intent(context, PrescribeXYActivity.class);
		intent.putExtra(PRESCRIBE_TYPE_KEY, prescribeType);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the prescribeType comparisons below. If the launching intent lacks
		// PRESCRIBE_TYPE_KEY, prescribeType is null and the equals call throws a
		// NullPointerException.
		initPrescriptType();
		// Android requires requestWindowFeature to be called before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_xy);
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		radio3.setOnCheckedChangeListener(this);
		if (prescribeType.equals("ZCY")) {
			radio3.setEnabled(false);
			radio3.setTextColor(getResources().getColor(
					R.color.disable_gray_color));
		} else if (prescribeType.equals("XY")) {
			radio2.setEnabled(false);
			radio2.setTextColor(getResources().getColor(
					R.color.disable_gray_color));
		}
		
		intent = getIntent();

		// The login name is sent as doctorAccountNo with every catalog request. It falls back to
		// an empty string when no login name is stored.
		doctorAccountNo = sharedata.getString("loginname", "");

		mMedicineList_XDF = new ArrayList<Medicine>();
		mMedicineList_ZCY = new ArrayList<Medicine>();
		mMedicineList_XY = new ArrayList<Medicine>();
		mMedicineListShow = new ArrayList<Medicine>();
		mMedicineList_loaded_XDF = new ArrayList<Medicine>();
		mMedicineList_loaded_ZCY = new ArrayList<Medicine>();
		mMedicineList_loaded_XY = new ArrayList<Medicine>();

		// Unchecked cast of the caller's cart. A missing extra yields null, which is replaced with
		// an empty list.
		mMedicineCart = (List<Medicine>) intent.getSerializableExtra("list");
		if (mMedicineCart == null) {
			mMedicineCart = new ArrayList<Medicine>();
		}

		// Shows the total of the incoming cart before any catalog has loaded.
		initCarNum();

		selectedDrugMap = new HashMap<String, Medicine>();
		// If two incoming entries share a drugId, the later one replaces the earlier one in the
		// map.
		for (Medicine medicine : mMedicineCart) {
			selectedDrugMap.put(medicine.getDrugId(), medicine);
		}

		xdfAdapter = new DrugBuyAdapter(this, mMedicineList_XDF);
		xdfLV.setAdapter(xdfAdapter);

		zcyAdapter = new DrugBuyAdapter(this, mMedicineList_ZCY);
		zcyLV.setAdapter(zcyAdapter);

		xyAdapter = new DrugBuyAdapter(this, mMedicineList_XY);
		xyLV.setAdapter(xyAdapter);

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's Done action is consumed. Any other action returns false and
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mSearchET.clearFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									mSearchET.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}

				return false;
			}
		});

		// Runs on every edit of the search box. It rebuilds the current tab's display list from
		// its loaded list, filters it when the text is non-blank, and otherwise restores the full
		// list.
		searchWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i(TAG, String.format(
						"onTextChanged s %s start %d before %d count %d", s,
						start, before, count));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i(TAG, String.format(
						"beforeTextChanged s %s start %d count %d after %d", s,
						start, count, after));
			}

			@Override
			public void afterTextChanged(Editable s) {

				Log.i(TAG, String.format("afterTextChanged s %s ", s.toString()));

				mMedicineListShow.clear();
				if (currentPage == 0) {
					mMedicineListShow.addAll(mMedicineList_loaded_XDF);
				} else if (currentPage == 1) {
					mMedicineListShow.addAll(mMedicineList_loaded_ZCY);
				} else if (currentPage == 2) {
					mMedicineListShow.addAll(mMedicineList_loaded_XY);
				}

				// The filter is trimmed and upper-cased, but contains is case-sensitive. For
				// example, typing " ab " gives "AB", which matches a name or code containing "ABC"
				// but not "abc".
				String filter = s.toString().trim().toUpperCase();

				if (filter != null && filter.length() > 0) {
					List<Medicine> temps = new ArrayList<Medicine>();
					for (Medicine medicine : mMedicineListShow) {
						// Group header rows are dropped from search results, so a filtered list
						// shows matching drugs without their catalog headings.
						if (medicine.isGroup()) {
							continue;
						} else if (medicine.getName().contains(filter)
								|| medicine.getPinYin().contains(filter)
								|| medicine.getFastCode().contains(filter)) {
							temps.add(medicine);
						}
					}

					mMedicineListShow.clear();
					mMedicineListShow.addAll(temps);

					// Only the display list is replaced. The loaded list is left intact, so
					// clearing the search can restore the full catalog.
					if (currentPage == 0) {
						mMedicineList_XDF.clear();
						mMedicineList_XDF.addAll(mMedicineListShow);
						xdfAdapter.notifyDataSetChanged();
					} else if (currentPage == 1) {
						mMedicineList_ZCY.clear();
						mMedicineList_ZCY.addAll(mMedicineListShow);
						zcyAdapter.notifyDataSetChanged();
					} else if (currentPage == 2) {
						mMedicineList_XY.clear();
						mMedicineList_XY.addAll(mMedicineListShow);
						xyAdapter.notifyDataSetChanged();
					}

				} else {
					// Blank text restores the current tab's full list, including headers, through
					// the same path a finished load uses.
					initListData();
				}
			}
		};

		mSearchET.addTextChangedListener(searchWatcher);

		// The order in which these three lists are filled must match currentPage: radio buttons 1
		// to 3, then XDF, ZCY and XY list views.
		radioList = new ArrayList<RadioButton>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);

		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);

		listviewList = new ArrayList<ListView>();
		listviewList.add(xdfLV);
		listviewList.add(zcyLV);
		listviewList.add(xyLV);

		// Starts on tab 0 and fetches its catalog. Tab colours and list visibility are only set
		// later, when onCheckedChanged runs.
		currentPage = 0;
		drugType = "XDF";
		// 获取默认分类的药品数据
		new GetAllDrugsThread(drugType).start();
	}

	private void initPrescriptType() {
		prescribeType = this.getIntent().getStringExtra(PRESCRIBE_TYPE_KEY);
	}

	// Bound through the click attribute of @ViewInject for the back image and the done button.
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.done_btn:
			// Sums the cart quantities. When the total is zero, a toast asks the user to choose
			// medicines and nothing is returned.
			int count = 0;
			for (Medicine medicine : mMedicineCart) {
				count += medicine.getQty();
			}

			if (count >= 1) {
				// 返回所选药品给处方
				List<Drug> list = new ArrayList<Drug>();
				for (Medicine medicine : mMedicineCart) {
					// Entries at quantity zero are left out of the returned list.
					if (medicine.getQty() <= 0) {
						continue;
					}
					Drug d = new Drug();
					d.setDrugName(medicine.getName());
					// The string drugId is converted to an int. A non-numeric id throws
					// NumberFormatException here.
					d.setDrugId(Integer.valueOf(medicine.getDrugId()));
					String unitPrice = medicine.getUnitPrice();
					// A missing or empty unit price is returned as 0.0 instead of failing in
					// Double.valueOf.
					if (TextUtils.isEmpty(unitPrice)) {
						unitPrice = "0.0";
					}
					d.setUnitPrice(Double.valueOf(unitPrice));
					// Null text fields are returned as empty strings.
					d.setSpec(medicine.getSpec() != null ? medicine.getSpec()
							: "");
					d.setSupplier(medicine.getSupplier() != null ? medicine
							.getSupplier() : "");
					d.setUsage(medicine.getUsage() != null ? medicine
							.getUsage() : "");
					d.setDosage(medicine.getDosage() != null ? medicine
							.getDosage() : "");
					d.setUnit(medicine.getUnit() != null ? medicine.getUnit()
							: "");
					d.setQty(medicine.getQty());

					list.add(d);
				}

				// Reuses the launching intent. Its "list" extra, which arrived as Medicine
				// objects, is overwritten with the Drug list, and the same selection is also added
				// as JSON under "dataJson".
				intent.putExtra("dataJson", JsonUtil.getDrugJson(list));
				intent.putExtra("list", (Serializable) list);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(this, "请选择药品", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	// Copies the current tab's loaded list into its display list, merges cart quantities into the
	// rows, and redraws. It acts on currentPage, not on which catalog just finished loading.
	private void initListData() {

		if (currentPage == 0) {
			mMedicineList_XDF.clear();
			mMedicineList_XDF.addAll(mMedicineList_loaded_XDF);
			removeSelectedFromMap(mMedicineList_XDF);
			xdfAdapter.notifyDataSetChanged();
		} else if (currentPage == 1) {
			mMedicineList_ZCY.clear();
			mMedicineList_ZCY.addAll(mMedicineList_loaded_ZCY);
			removeSelectedFromMap(mMedicineList_ZCY);
			zcyAdapter.notifyDataSetChanged();
		} else if (currentPage == 2) {
			mMedicineList_XY.clear();
			mMedicineList_XY.addAll(mMedicineList_loaded_XY);
			removeSelectedFromMap(mMedicineList_XY);
			xyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @Method: removeSelectedFromMap
	 * @Description: 从数据列表中移除已经在购物车中选择的数据项并同步选择项数量
	 * @param list
	 * @return void
	 */
	private void removeSelectedFromMap(List<Medicine> list) {

		// Nothing to merge if the list is empty or every incoming cart entry has already been
		// matched, so after the first merge of each id later refreshes skip this work.
		if (list == null || list.size() <= 0) {
			return;
		}

		if (selectedDrugMap == null || selectedDrugMap.size() <= 0) {
			return;
		}

		List<Medicine> oldList = new ArrayList<Medicine>();
		oldList.addAll(mMedicineCart);

		List<Medicine> selectList = new ArrayList<Medicine>();

		// Example: cart [A(id 5, qty 2), B(id 9, qty 1)], and the list contains a row with id 9.
		// The row gets qty 1, B is dropped from oldList, id 9 leaves the map, and the cart becomes
		// [A, row 9]. Unmatched entries keep their order first, and matched rows are appended
		// after them.
		for (Medicine medicine : list) {
			String drugId = medicine.getDrugId();
			if (selectedDrugMap.containsKey(drugId)) {
				Medicine prescribed = selectedDrugMap.get(drugId);
				// The catalog row takes the quantity and then replaces the incoming object in the
				// cart. This lets plus and minus, which work on the row object, find it with
				// contains and remove.
				medicine.setQty(prescribed.getQty());
				if (oldList.contains(prescribed)) {
					oldList.remove(prescribed);
				}
				selectedDrugMap.remove(drugId);
				selectList.add(medicine);
			}
		}
		mMedicineCart.clear();
		mMedicineCart.addAll(oldList);
		mMedicineCart.addAll(selectList);
	}

	// Called for message 10. The total is recounted only when the cart contains the medicine whose
	// quantity text changed.
	private void resetCar(Medicine medicine) {

		if (medicine == null) {
			return;
		}

		if (!mMedicineCart.contains(medicine)) {
			return;
		}

		initCarNum();
	}

	// Sums quantities over the whole cart, not just the visible tab.
	private void initCarNum() {
		int count = 0;
		for (Medicine mc : mMedicineCart) {
			count += mc.getQty();
		}

		updateChoosedMedicineCount(count);
	}

	private void updateChoosedMedicineCount(int count) {
		// A total of zero shows the prompt text in place of the count.
		String msg = count != 0 ? String.format("已选择: 共计%d件", count) : "请选择药品";
		mTotalTV.setText(msg);
	}

	// Fires both for the button being unchecked and for the one being checked. Only the checked
	// branch changes the page; the styling loops below run on every call and use the current
	// currentPage.
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int green = getResources().getColor(R.color.green_default);
		int gray = getResources().getColor(R.color.news_title_color);
		if (buttonView == radio1) {
			if (isChecked) {
				drugType = "XDF";
				currentPage = 0;
				// A tab is fetched lazily the first time it is shown. An empty loaded list,
				// whether the fetch failed or returned no catalogs, leads to a new fetch on the
				// next selection; otherwise message 11 only refreshes the display list.
				if (mMedicineList_loaded_XDF.size() == 0) {
					new GetAllDrugsThread(drugType).start();
				} else {
					handler.sendEmptyMessage(11);
				}
			}
		} else if (buttonView == radio2) {
			if (isChecked) {
				drugType = "ZCY";
				currentPage = 1;
				if (mMedicineList_loaded_ZCY.size() == 0) {
					new GetAllDrugsThread(drugType).start();
				} else {
					handler.sendEmptyMessage(11);
				}
			}
		} else if (buttonView == radio3) {
			if (isChecked) {
				drugType = "XY";
				currentPage = 2;
				if (mMedicineList_loaded_XY.size() == 0) {
					new GetAllDrugsThread(drugType).start();
				} else {
					handler.sendEmptyMessage(11);
				}
			}
		}
		for (int i = 0; i < radioList.size(); i++) {
			RadioButton radio = radioList.get(i);
			if (i == currentPage) {
				radio.setTextColor(green);
			} else {
				// Keeps the tab disabled in onCreate grey. For example, with prescribeType "XY" on
				// page 0, radio1 turns green, radio2 takes the disabled colour and radio3 turns
				// grey.
				if(prescribeType.equals("XY")&&i==1||prescribeType.equals("ZCY")&&i==2){
					radio.setTextColor(getResources().getColor(R.color.disable_gray_color));
				}else{
					radio.setTextColor(gray);
				}
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View view = radioLineList.get(i);
			if (i == currentPage) {
				view.setBackgroundColor(green);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// The list views share one area. Only the current page's list is visible; the others are
		// INVISIBLE, so they keep their layout space.
		for (int i = 0; i < listviewList.size(); i++) {
			View view = listviewList.get(i);
			if (i == currentPage) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	// Shows one tab's display list, with two row kinds: catalog headers and drug rows that have
	// plus, minus and an editable quantity.
	private class DrugBuyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;

		public DrugBuyAdapter(Context context, List<Medicine> list) {
			this.inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Medicine getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Header rows are type 0 and drug rows type 1, so a recycled view passed to getView always
		 * has the same kind as the row being bound.
		 */
		public int getItemViewType(int position) {
			if (mList.get(position).isGroup()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Medicine medicine = mList.get(position);
			if (medicine.isGroup()) {
				// Header rows reuse a recycled view because they carry no listeners.
				if (convertView == null) {
					convertView = inflater
							.inflate(
									R.layout.adapter_prescribe_right_drug_group,
									null);
				}
				TextView title = (TextView) convertView
						.findViewById(R.id.contactitem_catalog);
				title.setText(medicine.getName());
			} else {
				// Drug rows are always inflated fresh, even when a view is passed in. This way a
				// row never keeps the TextWatcher of a row it showed earlier, which would still
				// point at the old Medicine.
				convertView = inflater.inflate(
						R.layout.adapter_prescribe_right_drug_pick, null);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				// 单价
				TextView format = (TextView) convertView
						.findViewById(R.id.format);
				// 规格
				TextView spec = (TextView) convertView.findViewById(R.id.tv_spec);
				// 厂商
				TextView maker = (TextView) convertView
						.findViewById(R.id.tv_supplier);

				final ImageView ivMinus = (ImageView) convertView.findViewById(R.id.minus_iv);
				final ImageView ivPlus = (ImageView) convertView.findViewById(R.id.plus_iv);
               final TextView quantity = (TextView) convertView.findViewById(R.id.amount_tv);
               // Builds the tag chain that onClick follows: the button's plain tag is the quantity
               // view, whose tag is the Medicine. The keyed tags on both buttons point to plus and
               // minus, so either button can reach the minus view.
               quantity.setTag(medicine);
               ivMinus.setTag(quantity);
               ivMinus.setTag(R.id.plus_iv, ivPlus);
               ivMinus.setTag(R.id.minus_iv, ivMinus);
               ivPlus.setTag(quantity);
               ivPlus.setTag(R.id.plus_iv, ivPlus);
               ivPlus.setTag(R.id.minus_iv, ivMinus);
               convertView.setTag(quantity);
               
               ivMinus.setOnClickListener(PrescribeXYActivity.this);
               ivPlus.setOnClickListener(PrescribeXYActivity.this);

               quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {						
						quantity.clearFocus();
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(quantity.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}
					return false;					
				}
			});             
              quantity.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {					
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					// Parses the typed quantity, treating empty text as 0 and ignoring non-numeric
					// text. It sets the row's quantity and posts message 10 so the total is
					// recounted on the main thread.
					@Override
					public void afterTextChanged(Editable s) {

						String str = quantity.getText().toString();
						str = TextUtils.isEmpty(str) ? "0" : str;
						try {
							int qty = Integer.valueOf(str);
							medicine.setQty(qty);
							Message msg = handler.obtainMessage(10);
							msg.getData().putSerializable("updatedMedicine", medicine);
							handler.sendMessage(msg);
						} catch (NumberFormatException e) {							
							e.printStackTrace();
						}						
					}
				});

				if (medicine != null) {
					if (medicine.getName() != null) {
						name.setText(medicine.getName());
					}
					if (medicine.getSpec() != null) {
						spec.setText("规格：" + medicine.getSpec());
					}
					if (medicine.getSupplier() != null) {
						maker.setText("厂商：" + medicine.getSupplier());
					}
					if (medicine.getUnitPrice() != null) {
						format.setText("单价：" + medicine.getUnitPrice() + "元"
								+ "/" + medicine.getUnit());
					}					
					// The watcher is attached before this setText, so binding a row also posts a
					// message 10 for it.
					quantity.setText("" + medicine.getQty());
					// A positive quantity shows the green count and the minus button. At zero both
					// are hidden and only plus stays visible.
					if (medicine.getQty() > 0) {
						quantity.setVisibility(View.VISIBLE);
						ivMinus.setVisibility(View.VISIBLE);
						quantity.setTextColor(getResources().getColor(R.color.green_default));
					} else {
						quantity.setTextColor(getResources().getColor(R.color.news_title_color));
						quantity.setVisibility(View.INVISIBLE);
						ivMinus.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}
	}

	// Fetches one catalog type off the main thread. It keeps its own drugType, fixed at
	// construction, so the result goes into the right loaded list even if the user changes tab
	// before it arrives.
	private class GetAllDrugsThread extends Thread {

		public GetAllDrugsThread(String drugType) {
			this.drugType = drugType;
		}

		private String drugType;

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("drugType", drugType);
				params.put("doctorAccountNo", doctorAccountNo);

				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic-gateway.example/gateway/getCatalogDrugsByDrugType.action",
						params);

				// The catalog is read into a new list on this background thread; the loaded list
				// is replaced by it on the main thread, just before message 2 copies it to the UI.
				if (result != null && result.length() > 0) {
					JSONObject obj = new JSONObject(result);
					// Only a response whose errorCode is "ACK" is used. Any other response leaves
					// the lists unchanged and posts no message.
					if (obj.has("errorCode") && obj.getString("errorCode")!=null && obj.getString("errorCode").equals("ACK")) {
						JSONArray drugArray = obj.getJSONArray("catalogs");

						if (drugArray != null && drugArray.length() > 0) {
							int layerLength = drugArray.length();
							Gson gson = new Gson();
							final List<Medicine> loaded = new ArrayList<Medicine>();
							// Flattens the catalogs into one list. For example, catalogs [Cold:
							// d1, d2] and [Pain: d3] become [Cold header, d1, d2, Pain header,
							// d3]. A catalog with a null name is skipped along with its drugs.
							for (int i = 0; i < layerLength; i++) {
								String jsonStr = drugArray.getString(i);
								MedicineList medicinelist = gson.fromJson(
										jsonStr, MedicineList.class);
								if(medicinelist.getCatalogName()==null){
									continue;
								}
								loaded.add(new Medicine(medicinelist.getCatalogName()));
								loaded.addAll(medicinelist.getDrugs());
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (drugType.equals("ZCY")) {
										mMedicineList_loaded_ZCY.clear();
										mMedicineList_loaded_ZCY.addAll(loaded);
									} else if (drugType.equals("XY")) {
										mMedicineList_loaded_XY.clear();
										mMedicineList_loaded_XY.addAll(loaded);
									} else if (drugType.equals("XDF")) {
										mMedicineList_loaded_XDF.clear();
										mMedicineList_loaded_XDF.addAll(loaded);
									}
								}
							});
						}
						// Sent after any "ACK" response, including one with an empty catalog
						// array. In that case the current tab is refreshed from whatever its
						// loaded list already holds.
						handler.sendEmptyMessage(2);
					}
				}
			} catch (Exception e) {
				// Network, JSON and Gson failures all end up here. No message is sent, so the tab
				// stays empty until it is selected again.
				e.printStackTrace();
			}
			super.run();
		}
	}

	// Holds the activity only through a WeakReference, so queued messages do not keep a finished
	// activity alive.
	static class MyHandler extends Handler {

		WeakReference<PrescribeXYActivity> mActivity;

		MyHandler(PrescribeXYActivity activity) {
			mActivity = new WeakReference<PrescribeXYActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrescribeXYActivity theActivity = mActivity.get();
			switch (msg.what) {
			case 2:// 列表数据加载完成
				theActivity.initListData();
				break;
			case 10:
				Medicine med = (Medicine) msg.getData().getSerializable(
						"updatedMedicine");
				theActivity.resetCar(med);
				break;
			case 11:
				theActivity.initListData();
				break;
			}
		}
	}

	// Handles plus and minus on drug rows. Clicks on views whose tag chain does not lead through a
	// TextView to a Medicine are ignored.
	@Override
	public void onClick(View v) {
		if (v.getTag() == null || !(v.getTag() instanceof TextView)) {
			return;
		}
		TextView quantity = (TextView) v.getTag();
		if (quantity.getTag() == null || !(quantity.getTag() instanceof Medicine)) {
			return;
		}
		Medicine medicine = (Medicine) quantity.getTag();
		ImageView ivMinus = (ImageView) v.getTag(R.id.minus_iv);
		switch (v.getId()) {
		case R.id.minus_iv:
			// Minus never takes the quantity below zero. At zero the medicine leaves the cart and
			// its count and minus button are hidden.
			if (medicine.getQty() > 0) {
				medicine.setQty(medicine.getQty() - 1);
				quantity.setText("" + medicine.getQty());
			}
			if (medicine.getQty() > 0) {
				quantity.setTextColor(getResources().getColor(
						R.color.green_default));
			} else {
				quantity.setTextColor(getResources().getColor(
						R.color.news_title_color));
			}
			if (medicine.getQty() == 0) {
				mMedicineCart.remove(medicine);
				quantity.setVisibility(View.INVISIBLE);
				ivMinus.setVisibility(View.INVISIBLE);
			}

			int count1 = 0;
			for (Medicine mc : mMedicineCart) {
				count1 += mc.getQty();
			}

			// The total is recomputed here. The setText above also fires the row's watcher, which
			// posts message 10 and recounts again.
			updateChoosedMedicineCount(count1);

			break;
		case R.id.plus_iv:
			// Example: at qty 0, pressing plus adds the medicine to the cart (unless it is already
			// there), raises it to 1 and sets the total to "已选择: 共计1件" when the cart was otherwise
			// empty.
			if (medicine.getQty() == 0) {
				if (!mMedicineCart.contains(medicine)) {
					mMedicineCart.add(medicine);
				}
			}
			medicine.setQty(medicine.getQty() + 1);

			int count2 = 0;
			for (Medicine mc : mMedicineCart) {
				count2 += mc.getQty();
			}

			updateChoosedMedicineCount(count2);

			quantity.setText("" + medicine.getQty());

			if (medicine.getQty() > 0) {
				quantity.setTextColor(getResources().getColor(
						R.color.green_default));
			} else {
				quantity.setTextColor(getResources().getColor(
						R.color.news_title_color));
			}
			quantity.setVisibility(View.VISIBLE);
			ivMinus.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}

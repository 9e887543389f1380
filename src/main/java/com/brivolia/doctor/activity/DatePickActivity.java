/*
 * Dialog-style activity with three wheels for year, month and day that lets the user pick a date
 * no later than today and returns it as "yyyy-MM-dd" in the "birthday" result extra. onCreate
 * parses an optional "birthday" preset into Date-style fields. setUpData fills the lists through
 * initDatas, positions the wheels and calls updateDates. updateDates rebuilds the month and day
 * lists for the selected year and month. onChanged runs updateDates again whenever the year or
 * month wheel moves, so the day list always fits the selection, and onClick turns the wheel
 * indices back into a date string.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.brivolia.util.UtilDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DatePickActivity extends BaseActivity implements View.OnClickListener,OnWheelChangedListener {
    /**
     * Keeps all twelve month labels so mMonthList can be restored after it is cut short for the
     * current year.
     */
    private ArrayList<String> mTempMonthList = new ArrayList<String>();
    private ArrayList<String> mMonthList;
    private ArrayList<String> mYearList;
    private ArrayList<String> mDateList;
    /**
     * Day labels valid for the selected year and month; rebuilt on every updateDates call.
     */
    private ArrayList<String> tempDateList;
    private WheelView mViewYear;
    private WheelView mViewMonth;
    private WheelView mViewDate;
    private Button mBtnConfirm;
    private Calendar calendar;
    /**
     * Preset in java.util.Date form: years since 1900, month 0–11 and day 1–31; all are null
     * unless a birthday string parses.
     */
    private Integer year,month,day;
    private int firstYear;
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_pick);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); 
       
        Intent intent = getIntent();
        String birthday = intent.getStringExtra("birthday");
        // First selectable year is 100 years before now; wheel index i means year firstYear + i.
        firstYear =(new Date().getYear()+1900-100);
        Date d = null;
    	// Only a string containing "-" is parsed; anything else leaves the wheels at their
    	// defaults.
    	if(birthday!=null && birthday.contains("-")){
    		d = UtilDate.stringToDate(birthday,UtilDate.DATE_EN);
    		if(d!=null){
    			// getYear counts from 1900, so 1980 is stored as 80.
    			year = d.getYear();
    			month = d.getMonth();
    			day = d.getDate();
    		}
    	}
        
        setUpViews();
        setUpListener();
        // setUpData needs the views bound first, and initDatas inside it sets calendar, which the
        // later range checks read.
        setUpData();
    }

    private void setUpViews() {
        mViewYear = (WheelView) findViewById(R.id.id_year);
        mViewMonth = (WheelView) findViewById(R.id.id_month);
        mViewDate = (WheelView) findViewById(R.id.id_date);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void setUpListener() {
        mViewYear.addChangingListener(this);
        mViewMonth.addChangingListener(this);
        mViewDate.addChangingListener(this);
        // 设置监听
        mBtnConfirm.setOnClickListener(this);
    }

    private void setUpData() {
        initDatas();
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                this, mYearList);
        mViewYear.setViewAdapter(adapter);
        ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(this, mMonthList);
        mViewMonth.setViewAdapter(monthAdapter);
        mViewYear.setVisibleItems(5);
        mViewMonth.setVisibleItems(5);
        mViewDate.setVisibleItems(5);
        // Example: firstYear 1925 and birthday 1980 give year 80, so item 80 + 1900 - 1925 = 55.
        if(year!=null && year + 1900 >= firstYear && year<=(calendar.get(Calendar.YEAR)-1900)){
        	mViewYear.setCurrentItem(year + 1900 - firstYear);//年份相对1900，列表从firstYear开始
        }else{
        	mViewYear.setCurrentItem(30);//默认显示第30个位置
        }
        // Must run before the month and day are restored, because it creates tempDateList and may
        // shorten mMonthList.
        updateDates();//调用之后，tempDateList可用
        // The bound uses the possibly shortened mMonthList, so a month past the current one in the
        // current year is not restored.
        if(month!=null && month>=0 && month<=(mMonthList.size()-1)){
        	mViewMonth.setCurrentItem(month);
        }
        if(day!=null && day>0 && day <=tempDateList.size()){
        	mViewDate.setCurrentItem(day-1);//注意减一
        }
    }

    private void initDatas() {
    	// 获取当前系统时间
    	calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	// 初始化年Data
    	mYearList = new ArrayList<String>();
    	// Spans from firstYear to the current year inclusive, 101 entries.
    	for (int i = firstYear; i <= calendar.get(Calendar.YEAR); i++) {
    		mYearList.add(i + "年");
    	}
    	// 初始化月Data
    	mMonthList = new ArrayList<String>();
    	
    	for (int i = 1; i <= 12; i++) {
    		mMonthList.add(i + "月");
    	}
    	mTempMonthList.addAll(mMonthList);
    	// 初始化日Data
    	mDateList = new ArrayList<String>();
    	// The base holds 30 days; updateDates adds 31 or removes 30 and 29 as needed.
    	for (int i = 1; i <= 30; i++) {
    		mDateList.add(i + "日");
    	}
    }
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Only the year and month wheels change which days exist, so a move on the day wheel needs
		// no rebuild.
		if (wheel == mViewYear) {
			updateDates();
		}else if(wheel == mViewMonth){
			updateDates();
		}
		else if(wheel == mViewDate){
		}
	}
	
    /**
     * 更新日期
     */
    private void updateDates() {
    	//当前选中的年份
    	int year = mViewYear.getCurrentItem();
    	//当前选中的的月份
    	int month = mViewMonth.getCurrentItem();
    	// The old day index is read before the adapter is replaced, so it can be clamped at the
    	// end.
    	int date = mViewDate.getCurrentItem();
    	// Copies the list so mDateList stays the fixed 30-day base.
    	tempDateList = new ArrayList<String>(mDateList);
    	// 判断大小月及是否闰年,用来确定"日"的数据
    	if (   month == 0 							// 1月
    		 | month == 2							// 3月
    			       | month == 4  				// 5月
    	       	    	| month == 6 			//7月
    	      			    |  month == 7        //8月
    		  		          | month == 9 	   //10月
    	       		       | month == 11)  //12月
    	// 大月
	     { 
    	     tempDateList.add("31日");
      } else if (month == 1) // 2月
      {
    	  tempDateList.remove("30日");
    	  // Example: firstYear 1925 and index 75 give 2000, which keeps 29 days.
    	  if (((firstYear + year) % 4) != 0) // 非闰年
    	   { 
    		  tempDateList.remove("29日");
    	  } 
      }
      // 判断年份是否是当前年
    if (year == (calendar.get(Calendar.YEAR) - firstYear)) {
    	
    	ArrayList<String> list = new ArrayList<String>();
    	// In May, when Calendar.MONTH is 4, the list holds 1月 through 5月.
    	for (int i = 1; i <= calendar.get(Calendar.MONTH) + 1; i++) {
    		list.add(i + "月");
    	}
    	mMonthList.clear();
    	mMonthList.addAll(list);
    	
    	ArrayWheelAdapter<String> monthAdapter =
    		new ArrayWheelAdapter<String>(this, mMonthList);
    	mViewMonth.setViewAdapter(monthAdapter);
    	// 选中的月份超出今年已过的月份时退到当月
    	if (month >= mMonthList.size()) {
    		month = mMonthList.size() - 1;
    		mViewMonth.setCurrentItem(month);
    	}
    	
    	//判断月份是否为当月
    	if(month == calendar.get(Calendar.MONTH)){
    		tempDateList.clear();
    		for (int i = 1; i <= calendar.get(Calendar.DAY_OF_MONTH) ; i++) {
    			tempDateList.add(i + "日");
    		}
    	}
    }
    else
    {
    	// Other years get the full twelve months back if the list was shortened; the month adapter
    	// is reset either way.
    	if (mMonthList.size() < 12) {
    		mMonthList.clear();
    		mMonthList.addAll(mTempMonthList);
    	}
    	ArrayWheelAdapter<String> adapter =
    			new ArrayWheelAdapter<String>(this, mMonthList);
    	mViewMonth.setViewAdapter(adapter);
    }
      ArrayWheelAdapter<String> adapter =
      new ArrayWheelAdapter<String>(this, tempDateList);
      mViewDate.setViewAdapter(adapter);
      // Keeps the day in range: with 31日 selected (index 30), moving to a 28-day February selects
      // index 27.
      if (date >= tempDateList.size()) {
    	  mViewDate.setCurrentItem(tempDateList.size() - 1);
      }
  }

    @Override
    public void onClick(View v) {
    	if(v.getId()==R.id.btn_confirm){
    		// Turns indices back into a date with two-digit month and day, e.g. firstYear 1925 and
    		// indices 55, 2 and 4 give "1980-03-05".
    		int year = firstYear + mViewYear.getCurrentItem();
    		int month = mViewMonth.getCurrentItem() + 1;
    		String monthText = null;
    		if(month<10){
    			monthText = "0"+month;//月
    		}else{
    			monthText = ""+month;
    		}
    		int day = mViewDate.getCurrentItem()+1;
    		String dayText=null;
    		if(day<10){
    			dayText = "0"+day;//日
    		}else{
    			dayText=""+day;
    		}
    		String userBirthDay = year + "-" +monthText+"-"+dayText;
    		Intent intent = new Intent();
    		intent.putExtra("birthday", userBirthDay);
    		setResult(RESULT_OK,intent);
    		finish();
    	}
    }
}

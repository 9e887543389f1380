/*
 * Shows a province wheel and a city wheel and returns the chosen positions to the caller. When
 * started with the "isUpdate" extra set, it borrows the province list and the per-province city
 * lists from static fields of UpdatePatientInfoActivity. Each time the province wheel moves, the
 * city wheel gets a new adapter built from the city list at the same index. Confirm returns both
 * wheel indices, not the names, with RESULT_OK.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.brivolia.doctor.refactor.core.activity.AbstractPortraitActivity;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class LocationPickActivity extends AbstractPortraitActivity implements View.OnClickListener,
        OnWheelChangedListener {

    private WheelView mViewProvince;
    private WheelView mViewCity;

    /**
     * Names shown on the province wheel, in wheel order.
     */
    ArrayList<String> provinceList;
    /**
     * Parallel to provinceList: entry i holds the cities of province i, so it needs at least one
     * entry per province.
     */
    ArrayList<ArrayList<String>> cityLists;


    private Button mBtnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_pick);

        // Makes the window span the full screen width but only as tall as its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        boolean isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        if (isUpdate) {
            provinceList = UpdatePatientInfoActivity.provinceList;
            cityLists = UpdatePatientInfoActivity.cityLists;
        }


        // Order matters: the wheels must be found before listeners attach, and setUpData reads the
        // province wheel's position.
        setUpViews();
        setUpListener();
        setUpData();

    }

    /**
     * 初始化界面控件
     */
    private void setUpViews() {
        mViewProvince = (WheelView) findViewById(R.id.id_province);
        mViewCity = (WheelView) findViewById(R.id.id_city);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    /**
     * 添加监听器
     */
    private void setUpListener() {
        mViewProvince.addChangingListener(this);
        mViewCity.addChangingListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * 设置数据
     */
    private void setUpData() {
        mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, provinceList));

        mViewProvince.setVisibleItems(5);
        mViewCity.setVisibleItems(5);

        // Fills the city wheel for the province that starts selected.
        updateCities();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Only province moves rebuild the city wheel; moves of the city wheel itself need no
        // action.
        if (wheel == mViewProvince) {
            updateCities();
        }
    }

    /**
     * 根据当前的省，更新市WheelView的信息
     */
    private void updateCities() {
        int i = mViewProvince.getCurrentItem();
        // For example, province index 2 selects cityLists.get(2) as the new city wheel content.
        ArrayList<String> cityList = cityLists.get(i);
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cityList));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            Intent intent = new Intent();
            // Positions, not strings, are returned; the caller must map them back through the same
            // lists it supplied.
            intent.putExtra("province", mViewProvince.getCurrentItem());
            intent.putExtra("city", mViewCity.getCurrentItem());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}

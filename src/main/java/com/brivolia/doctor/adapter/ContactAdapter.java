/*
 * Backs a contact list whose row 0 is a search box and whose other rows show contacts grouped
 * under alphabet headers. The constructor copies the given contacts into a master list and a
 * displayed list, then indexes the displayed list by pinyin order number. Typing in the search box
 * refilters the master list into the displayed list, rebuilds that index and refreshes the list.
 * getView draws headers and dividers from the shared selectorMap and catalogMap, and
 * getPositionForSection uses them for index jumps. These maps are rebuilt only in the constructor
 * and the text watcher. Invite-button clicks go to an InviteClick listener that the caller sets.
 */
package com.brivolia.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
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

import com.brivolia.doctor.activity.R;
import com.brivolia.model.ContactBean;
import com.brivolia.util.AsyncProgressLoader;
import com.brivolia.view.MyRoundImageView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手机联系人
 */
public class ContactAdapter extends BaseAdapter implements View.OnClickListener, SectionIndexer {
    private LayoutInflater inflater = null;
    /**
     * Master copy of all contacts; search filtering always starts from it, so clearing the
     * displayed list never loses contacts.
     */
    private List<ContactBean> list = null;
    /**
     * Contacts currently shown, either all of list or a filtered subset; every index in
     * selectorMap and catalogMap refers to this list.
     */
    private List<ContactBean> tempList = null;
    /**
     * Holder of the row being bound; it is reassigned on every contact row in getView.
     */
    private DoctorListHolder viewHolder = null;
    private Activity context;
    private boolean isScrolling = false;// 当前拉动标识
    private String doctorAccountNo;
    private String opt = null;
    private Handler handler;
    /**
     * Number of rows placed before the first contact; getCount, getItem and getPositionForSection
     * all offset by it.
     */
    private int moveDown;
    /**
     * Indexed by a contact's pinyin order number: 0 is the up arrow, 1 to 26 are A to Z and 27 is
     * '#', so order numbers outside 0..27 would throw when building catalogMap.
     */
    private String[] keys = {"↑","A", "B", "C","D", "E","F","G","H", "I","J","K","L", "M",
    "N","O","P","Q", "R","S","T","U", "V","W","X","Y", "Z","#"};
    /**
     * Maps each pinyin order number to the index in tempList of the first contact that has it.
     */
    private HashMap<Integer, Integer> selectorMap;
    /**
     * Maps that first index to its letter from keys, so the header appears above only the first
     * contact of each letter.
     */
    private HashMap<Integer, String> catalogMap;
    private Bitmap  defaultIcon;
    private EditText searchEditText;
    private LinearLayout mSearchLL;
    private InputMethodManager imm;
    /**
     * Set when the keyboard was opened through the search row or by typing; losing focus hides the
     * keyboard only while this is false.
     */
    private boolean softInputShow;

    /**
     * Both lists are new ArrayList copies, so later filtering, addItem and removeAll leave the
     * caller's list untouched.
     */
    public ContactAdapter(Activity context, List<ContactBean> list,int moveDown,Handler handler,
                          String doctorAccountNo, final String opt) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);// 创建视图容器并设置上下文
        this.list = new ArrayList<>(list);
        this.tempList = new ArrayList<>(list);
        this.moveDown = moveDown;
        this.handler = handler;
        this.doctorAccountNo = doctorAccountNo;
        this.opt = opt;
        selectorMap = new HashMap<>();
        catalogMap = new HashMap<>();
        // 01:A 02:B ....26:z 27
        int count = list.size();
        ContactBean localContactItem;
        // With zero or one contact, no section indexes are built and no letter header is shown.
        if (count > 1 ) {
            for (int i = 0; i< count; i++){
                localContactItem = list.get(i);
                if(localContactItem != null){
                    // Only the first contact of each order number is recorded; for order numbers
                    // [1,1,2] selectorMap becomes {1:0, 2:2} and catalogMap becomes {0:"A",
                    // 2:"B"}.
                    if (!selectorMap.containsKey(list.get(i).getPingyinOrderNo())){
                        selectorMap.put(list.get(i).getPingyinOrderNo(),i);
                        catalogMap.put(i, keys[localContactItem.getPingyinOrderNo()]);
                        Log.e("selectMap加入", list.get(i).getPingyinOrderNo() + "/" + i);
                    }
                }
            }
        }
        defaultIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_man);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);// 获取输入法管理器

        softInputShow = false;
    }

    /**
     * Counts the header rows plus the displayed contacts; 3 contacts with moveDown 1 give 4 rows.
     */
    public int getCount() {

        
        if(tempList != null) {
            return tempList.size()+moveDown;
        } else {
            return moveDown;
        }
    }

    
    /**
     * Refreshes only when scrolling changes from true to false, not on every call.
     */
    public void setScroll(boolean isScrolling) {
        boolean tempScroll = this.isScrolling;
        this.isScrolling = isScrolling;
        if (!this.isScrolling && tempScroll) {
            notifyDataSetChanged();
        }
    }

    
    /**
     * Empties only the displayed list; list and the section maps keep their contents.
     */
    public void removeAll() {
        tempList.clear();
    }

    /**
     * Header rows before moveDown have no contact and return null; later rows map to tempList at
     * position minus moveDown.
     */
    public Object getItem(int position) {
        if(position < moveDown) {
            return null;
        } else {
            return tempList.get(position - moveDown);
        }
        
    }

    
    /**
     * Appends to the displayed list only, without touching list or the section maps.
     */
    public void addItem(ContactBean item) {
        tempList.add(item);
    }

    
    /**
     * Returns the master list, not the filtered one.
     */
    public List<ContactBean> getList() {
        return list;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Row 0 is the search header (type 0); every other row is a contact (type 1).
     */
    @Override
    public int getItemViewType(int position) {
        switch (position){
            case 0:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A contact row at position p shows tempList index p-1.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        switch(getItemViewType(position)){
            case 0:
                //搜索
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);// 装载XML布局文件
                }
                searchEditText = (EditText)convertView.findViewById(R.id.search_edittext);
                mSearchLL = (LinearLayout) convertView.findViewById(R.id.search_ll);
                // Tapping the search area focuses the field and opens the keyboard, marking it as
                // wanted so a later focus loss does not close it.
                mSearchLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("mSearchLL", "onClick调用");
                        if (!searchEditText.isFocused()) {
                            Log.e("获取焦点","获取焦点");
                            searchEditText.requestFocus();
                        }
                        softInputShow = true;
                        imm.showSoftInput(searchEditText,0);
                    }
                });
                // Each call attaches another watcher to the header's EditText; every watcher
                // refilters from list and rebuilds the section maps.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        Log.e("onTextChage调用", s.toString()+"/"+start+"/"+before+"/"+count);

                        // A change reported with start, before and count all zero is ignored.
                        if ((start == 0) && (before == 0) && (count == 0)) {
                            return;
                        }

                        // Empty text restores the full list and lets a later focus loss hide the
                        // keyboard.
                        if ((s == null) || (s.toString().equals("") )) {
                            tempList = new ArrayList<>(list);
                            if(s.toString().equals("")){
                                softInputShow = false;
                            }
                        } else {
                            softInputShow = true;

                            Log.e("list.size()",list.size()+"");
                            String string = s.toString();
                            Log.e("String",string);
                            // Clearing before refilling is safe because tempList is a separate
                            // list from list.
                            tempList.clear();
                            for(ContactBean bean:list){
                                // A contact matches if its name contains the query, its pinyin
                                // contains the upper-cased query, or its number contains the
                                // query; it is added once, at the first test that passes.
                                if(bean.getName() != null && bean.getName().contains(string)){
                                    tempList.add(bean);
                                }else if(bean.getPingyin().contains(string.toUpperCase())){
                                    tempList.add(bean);
                                }else if(bean.getNumber().contains(string)){
                                    tempList.add(bean);
                                }
                            }
                        }
                        // The section maps are rebuilt against the filtered indexes so headers and
                        // index jumps match the rows now shown.
                        selectorMap = new HashMap<>();
                        catalogMap = new HashMap<>();
                        int count1 = tempList.size();
                        Log.e("tempList.size()",count1+"");
                        if (count1 > 1 ) {
                            for (int i = 0; i< count1; i++){
                                ContactBean localContactItem = tempList.get(i);
                                if(localContactItem != null){
                                    if (!selectorMap.containsKey(tempList.get(i).getPingyinOrderNo())){
                                        selectorMap.put(tempList.get(i).getPingyinOrderNo(),i);
                                        catalogMap.put(i, keys[localContactItem.getPingyinOrderNo()]);
                                        Log.e("selectMap加入", tempList.get(i).getPingyinOrderNo() + "/" + i);
                                    }
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Focus clears the hint; losing focus restores "搜索" and hides the keyboard unless
                // it was opened on purpose.
                searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.e("focusChange调用", hasFocus + "");
                        if (hasFocus) {
                            searchEditText.setHint("");
                        } else {
                            searchEditText.setHint("搜索");
                            if(!softInputShow){
                                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);
                            }

                        }

                    };
                });
                return convertView;
            case 1:
                ContactBean localContactItem;
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_contactlist, null);// 装载XML布局文件
                }
                // Recycled contact rows carry their holder in the tag, so the findViewById lookups
                // run once per row view.
                viewHolder = (DoctorListHolder) convertView.getTag();
                if (viewHolder == null) {
                    viewHolder = new DoctorListHolder();
                    viewHolder.doctorIcon = (MyRoundImageView2) convertView
                            .findViewById(R.id.chat_list_iv_icon);
                    viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);

                    viewHolder.doctorDetail = (TextView) convertView
                            .findViewById(R.id.patientlist_tv_patient_info);
                    viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
                    viewHolder.divider = (ImageView)convertView.findViewById(R.id.divider_iv);
                    viewHolder.inviteTV = (TextView)convertView.findViewById(R.id.invite_tv);
                    convertView.setTag(viewHolder);
                }

                localContactItem = tempList.get(position-1);

                // The divider shows under the last contact and under any contact whose next index
                // starts a new letter; with catalogMap {0:"A", 2:"B"}, position 2 (index 1) shows
                // it because index 2 starts B.
                if((position-1) == tempList.size()-1){
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }else {
                    if(catalogMap.containsKey(position-1+1)){
                        viewHolder.divider.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.divider.setVisibility(View.GONE);
                    }
                }

                // The letter header shows only on the first contact of its letter, so position 3
                // (index 2) in that example shows "B".
                if(catalogMap.containsKey(position-1)){
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalogMap.get(position-1));
                }else {
                    viewHolder.tvCatalog.setVisibility(View.GONE);
                }

                if(localContactItem != null){

                    // Empty names display "联系人" and empty numbers display blank text, so recycled
                    // rows never keep the old contact's text.
                    if(!TextUtils.isEmpty(localContactItem.getName())){
                        viewHolder.doctorName.setText(localContactItem.getName());
                    }else {
                        viewHolder.doctorName.setText("联系人");
                    }

                    if(!TextUtils.isEmpty(localContactItem.getNumber())){
                        viewHolder.doctorDetail.setText(localContactItem.getNumber());
                    }else {
                        viewHolder.doctorDetail.setText("");
                    }
                    // The contact is stored in the button's tag so the click handler receives it
                    // through the view.
                    viewHolder.inviteTV.setOnClickListener(this);
                    viewHolder.inviteTV.setTag(localContactItem);
                    viewHolder.doctorIcon.setImageBitmap(defaultIcon);
                    // Invite buttons appear only when opt is "invite"; in any other mode they are
                    // hidden.
                    if(opt.equals("invite")){
                        if(localContactItem.getGuest() == 0){// 0 注册用户
                            viewHolder.inviteTV.setVisibility(View.GONE);
                        }else{
                            viewHolder.inviteTV.setVisibility(View.VISIBLE);
                            // Guest value 1 shows a clickable green "邀请" button; any other
                            // non-zero value shows a gray "已邀请" with its listener and tag removed.
                            if(localContactItem.getGuest() == 1){
                                viewHolder.inviteTV.setText("邀请");
                                viewHolder.inviteTV.setBackgroundResource(R.drawable.button_green_border_white_bg_corner13);
                                viewHolder.inviteTV.setOnClickListener(this);
                                viewHolder.inviteTV.setTag(localContactItem);
                            } else {
                                viewHolder.inviteTV.setText("已邀请");
                                viewHolder.inviteTV.setBackgroundResource(R.drawable.shape_gray);
                                viewHolder.inviteTV.setOnClickListener(null);
                                viewHolder.inviteTV.setTag(null);
                            }
                        }
                    }else{
                        viewHolder.inviteTV.setVisibility(View.GONE);
                    }
                }
                return convertView;
            default:
                return convertView;
        }
    }
    
    /**
     * Writes a loader's progress into a progress bar and a percentage label, skipping the work if
     * either view is null.
     */
    class MyCallBack implements AsyncProgressLoader.Callback{

        @Override
        public void loaded(Integer v, Integer progress, ProgressBar progressBar, TextView view) {
            if(progressBar != null && view != null){
                progressBar.setProgress(progress);
                // Integer scale where 150 reads as 100 percent: progress 75 gives 50 and progress
                // 149 gives 99.
                int progressDiv = progress * 100 / 150;
                view.setText(progressDiv + "%");
            }
        }
        
    }
    
    class DoctorListGroupHolder {

        TextView departmentName = null;
    }

    /**
     * Views of one contact row, cached in the row's tag.
     */
    class DoctorListHolder {
        MyRoundImageView2 doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        TextView doctorDetail = null;
        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;
        TextView inviteTV = null;


    }


    /**
     * Forwards the tapped invite button, whose tag holds its ContactBean, to the listener; with no
     * listener set the click does nothing.
     */
    @Override
    public void onClick(View v) {
        if(clickListener != null){
            clickListener.invite(v);
        }
    }
    private InviteClick clickListener ;

    public void setInviteClick(InviteClick clickListener){
        this.clickListener = clickListener;
    }
    /**
     * Callback the screen sets through setInviteClick to handle invite taps.
     */
    public interface InviteClick{
        public void invite(View v);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Section 0 jumps to the top row; other sections jump to their first contact shifted by
     * moveDown, or -1 when no shown contact has that letter.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section == 0) {
            return 0;
        }else {
            if (selectorMap.containsKey(section)){
                // For B first appearing at index 2 with moveDown 1, this returns row 3.
                return selectorMap.get(section)+moveDown;
            }else {
                return -1;
            }
        }
    }

    /**
     * Every position reports section 0; only the section-to-position direction is mapped.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}

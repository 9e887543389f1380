/*
 * Shows a doctor's chat conversation list and keeps a local cache of that doctor's patients, which
 * is handed to the list adapter with the conversations. The presenter drives the list through the
 * view callbacks. Those callbacks edit conversationList in place and then re-sort it and redraw,
 * usually through refresh. On every resume, patient changes since the last stored query time are
 * fetched from the server. A background thread then rewrites the patient table, filling pinyin
 * initials and order numbers, and posts back to the main thread to reload patientNameMap and
 * refresh. The list and map given to the adapter are mutated in place, never reassigned.
 */
package com.brivolia.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.qcloud.presentation.presenter.ConversationPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ConversationAdapter;
import com.tencent.qcloud.timchat.model.Conversation;
import com.tencent.qcloud.timchat.model.FriendshipConversation;
import com.tencent.qcloud.timchat.model.GroupManageConversation;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.utils.PushUtil;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;
import com.brivolia.model.PatientList;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;

public class ConversationFragment extends Fragment implements ConversationView,FriendshipMessageView,GroupManageMessageView{

    private final String TAG = "ConversationFragment";
    private ListView listView;
    private ConversationAdapter adapter;

    private ConversationPresenter presenter;
    /**
     * Rows of the adapter, in display order; click and context-menu positions index straight into
     * it, so any change must be followed by notifyDataSetChanged.
     */
    private List<Conversation> conversationList = new LinkedList<>();
    private View view;
    /**
     * Created on the first friendship callback and updated in place afterwards, so at most one
     * friendship row is added by this fragment.
     */
    private FriendshipConversation friendshipConversation;
    /**
     * Same single-row rule as friendshipConversation, for group-management notices.
     */
    private GroupManageConversation groupManageConversation;
    /**
     * Rebuilt by initView with the non-empty avatar URLs of C2C and group conversations.
     */
    private List<String> avatarUrlList = new ArrayList<>();

    private IMFriendProfileChangedReceiver frcReceiver;

    private SharedPreferences sharedata;

    private FinalDb finalDb;
    private Handler handler;
    private String doctorAccountNo;
    /**
     * Keyed by patient account number. loadPatientsFromLocal only puts into it, so a reload
     * overwrites entries with the same account but does not drop any.
     */
    private Map<String, Patient> patientNameMap = new HashMap<String, Patient>();
    /**
     * Read from preferences only in onCreate. A newer timestamp saved after a fetch takes effect
     * the next time the fragment is created.
     */
    private String latestQueryDate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        sharedata=requireContext().getSharedPreferences("data",
                Context.MODE_PRIVATE);

        doctorAccountNo = SPData.getAccountNo(requireContext());

        // With no stored value this defaults to the current time, so the first request only asks
        // for changes from now on.
        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", UtilDate.formateDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so the list, adapter and presenter
        // are built once per fragment instance and later calls reuse them.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_conversation, container, false);
            listView = (ListView) view.findViewById(R.id.list);

            // The database must be set before loadPatientsFromLocal, and the map filled before the
            // adapter is built, so the first rows can already find their patients.
            finalDb = MotherFuckerSqlTools.getDB();
            loadPatientsFromLocal();


            adapter = new ConversationAdapter(getActivity(), R.layout.item_conversation, conversationList,patientNameMap);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position is used as an index into conversationList, which relies
                    // on adapter rows matching the list order.
                    conversationList.get(position).navToDetail(getActivity());
                }
            });
            // Created only after the adapter exists, because the view callbacks it can trigger
            // dereference adapter.
            presenter = new ConversationPresenter(this);
            presenter.getConversation();
            registerForContextMenu(listView);
        }
        // Runs on every call, including when the cached view is reused.
        adapter.notifyDataSetChanged();
        //注册好友资料更新事件
        // A receiver left from an earlier view of this fragment goes first, so only one stays.
        if(frcReceiver != null){
            getActivity().getApplicationContext().unregisterReceiver(frcReceiver);
        }
        frcReceiver = new IMFriendProfileChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.im.friend.profile.changed");
        // Registered on the application context, so it is unregistered through that same context
        // both above and in onDestroy.
        getActivity().getApplicationContext().registerReceiver(frcReceiver,intentFilter);
        return view;
    }

    /**
     * 从本地数据库中加载所有患者
     */
    private void loadPatientsFromLocal() {
        // Loads every Patient row, not only those stamped with the current doctor's account.
        List<Patient> allPatient = finalDb.findAll(Patient.class);
        if(allPatient!=null&&allPatient.size()>0){
            for(Patient p:allPatient){

                patientNameMap.put(p.getAccountNo(), p);
            }
        }

    }

    @Override
    public void onDestroy() {
        if(frcReceiver != null){
            getActivity().getApplicationContext().unregisterReceiver(frcReceiver);
            frcReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is first redrawn from current data; the asynchronous patient fetch started
        // below redraws it again when it finishes.
        refresh();
        PushUtil.getInstance().reset();


        doUpdatePatientsJob();//更新最近的患者数据


    }

    private void doUpdatePatientsJob() {
        fetchPatientList(doctorAccountNo);//更新最近的患者数据

    }
    private void fetchPatientList(String accountNo) {
        // A null or empty account number sends no request.
        if ((accountNo == null) || "".equals(accountNo)) {

            return;
        }
        boolean isNetAvail = NetworkUtil.isNetworkAvail(MyApplication
                .getInstance());
        // Without a network the fetch is skipped and the stored timestamp is left as is, so a
        // later resume asks for the same range.
        if (!isNetAvail) {

            return;
        }
        String action = "https://m.app-server.example/gateway/getDoctorPatients.action";
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("doctorAccountNo", doctorAccountNo);
        // The server is asked only for changes since this timestamp.
        maps.put("latestQueryDate", latestQueryDate);
        WebRequestUtils.getInstance(requireContext()).asynPost(action, maps,
                new WebRequestUtils.CallBack<String>() {
                    @Override
                    public void onLoading(long count, long current) {
                    }

                    @Override
                    public void onFailure(String t) {
                    }

                    @Override
                    public void onSuccess(String url, String t) {
                        handleUpdatePatientList(url, t);
                    }
                });

    }
    private void handleUpdatePatientList(final String url, final String result) {
        // A null parse result, or any error code other than "ACK", returns before the database is
        // touched.
        final PatientList patientList = new Gson().fromJson(result,
                PatientList.class);

        if (patientList == null || patientList.getErrorCode() == null
                || !(patientList.getErrorCode().equals("ACK"))) {
            return;
        }



        // Database work runs off the main thread. Results reach the UI through handler, which
        // onCreate created on the main thread.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<Patient> deletedPatients = patientList
                        .getDeletedPatients();
                final ArrayList<Patient> patientContainer = patientList
                        .getPatients();

                // Patients the server reports as deleted are removed by account number.
                for (final Patient temp : deletedPatients) {
                    // 删除数据库中的患者
                    Log.e("被动删除患者1" , String.valueOf(temp.getFullName()));
                    try {
                        finalDb.deleteByWhere(Patient.class, "accountNo='"
                                + escapeSqlValue(temp.getAccountNo()) + "'");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Old rows of updated or new patients are deleted first. The query below then
                // returns only the untouched rows, and adding the fresh copies gives one entry per
                // account.
                for (final Patient temp : patientContainer) {
                    // 删除数据库中的患者
                    Log.e("被动删除患者2" , String.valueOf(temp.getFullName()));
                    try {
                        finalDb.deleteByWhere(Patient.class, "accountNo='"
                                + escapeSqlValue(temp.getAccountNo()) + "'");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                // 这里将该集合重新进行排序
                List<Patient> patientList = finalDb.findAllByWhere(
                        Patient.class, "doctorAccountNo='" + escapeSqlValue(doctorAccountNo)
                                + "'");
                // This local list shadows the parsed patientList: it holds the doctor's remaining
                // rows followed by the server's fresh copies.
                patientList.addAll(patientContainer);

                // 遍历所有的用户并初始化其pingyin
                for (int i = 0; i < patientList.size(); i++) {
                    Patient item = patientList.get(i);
                    if (item == null) {
                        continue;// 跳过
                    }
                    // Pinyin and order numbers must be filled before sorting, since the comparator
                    // reads the pinyin.
                    initPatientPinYing(item);
                }
                // 拼音初始化完成之后，就应该进行排序操作

                Collections.sort(patientList, new ContentComparator());
                // 将末尾pingyinOrderNo为0的项移到最前面
                int fcontainerLength = patientList.size();
                // The guard keeps an empty list from being indexed at -1.
                if (fcontainerLength > 0) {
                    while ((patientList.get(fcontainerLength - 1) != null)
                            && (patientList.get(fcontainerLength - 1)
                            .getPingyinOrderNo() == 0)
                            && (fcontainerLength > 0)) {

                        Patient tempItem = patientList.get(fcontainerLength - 1);
                        patientList.remove(tempItem);
                        patientList.add(0, tempItem);

                    }
                }
                // 排序完成后逐个保存到数据库
                for (Patient item : patientList) {

                    // 删除数据库中预先存在的患者
                    item.setDoctorAccountNo(doctorAccountNo);
                    // Each row is stamped with the current doctor's account so the query above
                    // finds it next time. Rows are saved in sorted order.
                    savePatient(item);
                }
                // 到这里进行数据的更新操作
                updateFetchPatientListTimestamp();// 更新最新查询的时间
                // The map reload and redraw must run on the main thread because they touch the
                // adapter.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        loadPatientsFromLocal();//更新列表数据
                        refresh();
                    }
                });

            }
        }.start();

    }
    /**
     * Called on the background thread only after every patient has been saved. If the thread stops
     * earlier, the next fetch repeats the same range. commit writes synchronously there.
     */
    private void updateFetchPatientListTimestamp() {
        String now = UtilDate.formateDateToString(new Date(),
                UtilDate.SOMEDATEANDTIME_EN);// 获取跟新的时间戳
        sharedata.edit().putString("lastdatetoupdatepatientlist", now)
                .commit();// 更新注册到共享文件中

    }//保存患者数据
    /**
     * Deleting by account number before saving keeps at most one row per account across all
     * doctors.
     */
    private void savePatient(Patient item) {
        // 删除重复的项

        finalDb.deleteByWhere(Patient.class,
                "accountNo='" + escapeSqlValue(item.getAccountNo()) + "'");
        finalDb.save(item);
    }

    // 转义单引号，防止拼接到SQL条件中时破坏语句
    private static String escapeSqlValue(String value) {
        // Doubles single quotes so a value stays inside its quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. A null passes through and, once concatenated, becomes the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private void initPatientPinYing(Patient temp) {
        // 如果传入的参数为空，则不做处理
        if (temp == null) {
            return;
        }
        // 如果该参数的拼音为空，则将名字变为最新的拼音
        String pingyin = temp.getPingyin();

        // A missing, empty or literal "null" pinyin is rebuilt from the full name. If the name is
        // also null, the patient gets "{}" and order 27.
        if ((pingyin == null)
                || ((pingyin != null) && pingyin.equals(""))
                || ((pingyin != null) && pingyin.equals("null"))) {
            if (temp.getFullName() != null) {
                String pingyinStr = getPingYin(temp.getFullName());
                Log.e("拼音调用",pingyinStr);
                temp.setPingyin(pingyinStr);
                temp.setPingyinOrderNo(getPingYinOrderNo(pingyinStr));
            } else {
                String specialPinYing = "{}";
                temp.setPingyin(specialPinYing);
                temp.setPingyinOrderNo(27);
            }

        } else {
            // 如果已经有拼音，则判断其拼音的形式是否正确,将错误的拼音“{}”修改为正确的拼音
            if ("{}".equals(pingyin.trim())) {
                pingyin = getPingYin(pingyin);
            }// 重新更新到pingyin
            // 再判断这个pingyin是否为字母开头，如果不是，则将pingyin改为{}:属于特例拼音
            String upperPingyin = pingyin.toUpperCase().trim();
            // An empty or all-space pinyin counts as '{', so it takes the special "{}" and 27
            // branch. For example " " trims to "" and ends as "{}".
            char firstChar = upperPingyin.length() > 0 ? upperPingyin.toCharArray()[0] : '{';
            if ((firstChar >= 'A') && (firstChar <= 'Z')) {
                // 进一步对temp的pingyinOrderNo进行赋值
                temp.setPingyinOrderNo(getPingYinOrderNo(pingyin));
            } else {
                String specialPinYing = "{}";
                temp.setPingyin(specialPinYing);

                temp.setPingyinOrderNo(27);
            }// pingyin判为字母开头if判断
        }// end pingyin存在的情况if判断
    }//生成患者拼音
    /**
     * Builds initials character by character. pinyin4j returns readings only for Chinese
     * characters, and the first letter of the first reading is kept, so "张三" gives "zs" and then
     * "ZS". Other characters are kept as they are. A result not starting with A-Z, e.g. "1号"
     * giving "1H", becomes "{}".
     */
    private String getPingYin(String inputString) {

        // 取每个汉字拼音的首字母，非汉字保持原样

        String tempPinying = "";

        for (int i = 0; i < inputString.length(); i++) {

            char currentchar = inputString.charAt(i);

            String[] pinyingStrArray = PinyinHelper
                    .toHanyuPinyinStringArray(currentchar);
            if (pinyingStrArray != null) {
                tempPinying += pinyingStrArray[0].charAt(0);
            } else {
                tempPinying += currentchar;
            }
        }
        String upper = tempPinying.toUpperCase().trim();
        if (upper.length() > 0) {
            char firstAlph = upper.toCharArray()[0];
            if (firstAlph >= 'A' && firstAlph <= 'Z') {
                return upper;
            }
        }

        return "{}";
    }

    /**
     * Patients with null pinyin sort last. Others compare as plain strings, case-sensitively, so
     * "{}" ('{' is 0x7B, after 'Z' at 0x5A) lands after every uppercase initial.
     */
    private class ContentComparator implements Comparator<Patient> {

        @Override
        public int compare(Patient lhs, Patient rhs) {

            if (lhs.getPingyin() == null) {

                return 1;
            } else if (rhs.getPingyin() == null) {

                return -1;
            } else {// 两者pingyin都不为空

                // 开始比较

                return lhs.getPingyin().compareTo(rhs.getPingyin());
            }

        }

    }

    /**
     * Maps the first non-space character A-Z to 1-26 and anything else to 27; only uppercase
     * letters match, so "ZS" gives 26 and "zs" gives 27.
     */
    private int getPingYinOrderNo(String pingyinStr) {
        if ((pingyinStr == null) || pingyinStr.equals("")) {// 设置为空
            return 27;
        } else {
            char alph = pingyinStr.trim().toCharArray()[0];
            switch (alph) {
                case 'A':
                    return 1;
                case 'B':
                    return 2;

                case 'C':
                    return 3;

                case 'D':
                    return 4;

                case 'E':
                    return 5;

                case 'F':
                    return 6;

                case 'G':
                    return 7;

                case 'H':
                    return 8;

                case 'I':
                    return 9;

                case 'J':
                    return 10;

                case 'K':
                    return 11;

                case 'L':
                    return 12;

                case 'M':
                    return 13;

                case 'N':
                    return 14;

                case 'O':
                    return 15;

                case 'P':
                    return 16;

                case 'Q':
                    return 17;

                case 'R':
                    return 18;

                case 'S':
                    return 19;
                case 'T':

                    return 20;

                case 'U':
                    return 21;
                case 'V':
                    return 22;
                case 'W':
                    return 23;
                case 'X':
                    return 24;
                case 'Y':
                    return 25;
                case 'Z':
                    return 26;
                default:// 其他的符号将其排名为27

                    return 27;

            }
        }
    }//获取拼音排序

    /**
     * Replaces the whole list with C2C and group conversations only; other types are dropped. It
     * does not notify the adapter itself.
     */
    @Override
    public void initView(List<TIMConversation> conversationList) {
        this.conversationList.clear();
        avatarUrlList.clear();
        for (TIMConversation item : conversationList){
            switch (item.getType()){
                case C2C:
                case Group:
                    NomalConversation conversation = new NomalConversation(item);
                    String url = conversation.getAvatarUrl();
                    if(!TextUtils.isEmpty(url)) {
                        avatarUrlList.add(url);
                    }
                    this.conversationList.add(conversation);

                    break;
                default:break;
            }
        }
    }

    @Override
    public void updateMessage(TIMMessage message) {
        // A null message only redraws the current rows.
        if(message == null){

            adapter.notifyDataSetChanged();
            return;
        }
        //如果会话类型为系统消息,过滤掉
        if(message.getConversation().getType() == TIMConversationType.System){
            return;
        }
        NomalConversation conversation = new NomalConversation(message.getConversation());
        Iterator<Conversation> it = this.conversationList.iterator();
        while (it.hasNext()){
            Conversation c = it.next();
            // An existing entry that equals the new wrapper is reused so its state is kept. It is
            // then taken out and re-added with the new last message before sorting.
            if (conversation.equals(c)){
                conversation = (NomalConversation) c;
                it.remove();
                break;
            }
        }

        Message last = MessageFactory.getMessage(message);

        Log.e("ConversationFragment",String.valueOf(last));

        conversation.setLastMessage(last);


        this.conversationList.add(conversation);
        Collections.sort(this.conversationList);
        refresh();
    }

    @Override
    public void removeConversation(String identify) {
        Iterator<Conversation> it = this.conversationList.iterator();
        while (it.hasNext()){
            Conversation c = it.next();
            // Only the first entry with a matching identify is removed.
            if (c.getIdentify() != null && c.getIdentify().equals(identify)){
                it.remove();
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void updateGroupInfo(TIMGroupCacheInfo info) {
        // Nothing changes here; the adapter is redrawn only when the group is in the list.
        for (Conversation conversation : conversationList){
            if(conversation.getIdentify() != null
                    && conversation.getIdentify().equals(info.getGroupInfo().getGroupId())){
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Sorts by the conversations' natural order and redraws. When hosted in IndexActivity, it also
     * has the activity recount its unread badge.
     */
    public void refresh(){

        Collections.sort(conversationList);
        adapter.notifyDataSetChanged();

        if(getActivity() instanceof IndexActivity){

            ((IndexActivity)getActivity()).refreshMsgUnread();

        }

    }

    @Override
    public void onGetFriendshipLastMessage(TIMFriendFutureItem timSNSSystemMessage, long unRead) {
        // The first call adds the row; later calls only update its last message and unread count.
        if(friendshipConversation == null){
            friendshipConversation = new FriendshipConversation(timSNSSystemMessage);
            conversationList.add(friendshipConversation);
        }else{
            friendshipConversation.setLastMessage(timSNSSystemMessage);
        }
        friendshipConversation.setUnreadCount(unRead);
        Collections.sort(conversationList);
        refresh();
    }

    @Override
    public void onGetGroupManageLastMessage(TIMGroupPendencyItem item, long unRead) {
        if (groupManageConversation == null){
            groupManageConversation = new GroupManageConversation(item);
            conversationList.add(groupManageConversation);
        }else{
            groupManageConversation.setLastMessage(item);
        }
        groupManageConversation.setUnreadCount(unRead);
        Collections.sort(conversationList);
        refresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Conversation conversation = conversationList.get(info.position);
        // The delete entry (item id 1) is offered only for normal conversations, matching the cast
        // in onContextItemSelected.
        if(conversation instanceof NomalConversation) {
            menu.add(0, 1, 0, getString(R.string.conversation_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        NomalConversation conversation = (NomalConversation) conversationList.get(info.position);
        if(item.getItemId() == 1){
            if(conversation != null) {
                // The row is removed locally only when the presenter reports the deletion
                // succeeded.
                if(presenter.delConversation(conversation.getType(), conversation.getIdentify())){
                    conversationList.remove(conversation);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sums getUnreadNum over all rows; an empty list gives 0.
     */
    private long getTotalUnreadNum(){
        long total = 0;
        for (Conversation item : conversationList){
            total += item.getUnreadNum();
        }
        return total;
    }

    /**
     * Left empty; the friendship row is updated only through onGetFriendshipLastMessage.
     */
    @Override
    public void updateFriendshipMessage() {
    }

    @Override
    public void onGetFriendshipMessage(List<TIMFriendFutureItem> messages) {
    }


    @Override
    public void onGetGroupManageMessage(List<TIMGroupPendencyItem> messages) {
    }


    /**
     * Broadcasts to a receiver registered without a handler are delivered on the main thread, so
     * refresh can touch the adapter directly.
     */
    private class IMFriendProfileChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //更新fragment的操作
            refresh();
        }
    }

}

/*
 * Shows the logged-in doctor's profile on the "mine" page and sends taps on each row to its
 * screen. onCreateView draws the view from doctor JSON cached in the "data" preferences under the
 * login name, and asks the server for fresh data when the cache is missing, cannot be parsed or
 * was not stamped today. onSuccess parses the reply and replaces the doctor. It then posts message
 * 2 so MyHandler calls initView, and writes the JSON and today's date back to the cache. A
 * receiver for "action_new_payAnswers" triggers the same reload and is unregistered in onDestroy.
 */
package com.brivolia.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.AccountEditActivity;
import com.brivolia.doctor.activity.AppointmentActivity;
import com.brivolia.doctor.activity.CommentsActivity;
import com.brivolia.doctor.activity.ConsultSetingActivity;
import com.brivolia.doctor.activity.InviteDoctorActivity;
import com.brivolia.doctor.activity.MessageGroupActivity;
import com.brivolia.doctor.activity.PrescriptionHistoryActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.SignatureActivity;
import com.brivolia.doctor.activity.WebViewActivity;
import com.brivolia.doctor.refactor.core.activity.FragmentContainerActivity;
import com.brivolia.model.Doctor;
import com.brivolia.util.BitmapUtil;
import com.brivolia.util.ImageDownLoader;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyRoundImageView2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AccountFragment extends Fragment implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 doctorIconIV;// 头像

    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;// 姓名

    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;// 职称

    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;// 医院

    @ViewInject(click = "click", id = R.id.account_rl)
    private LinearLayout mAccountRL;// 跳转个人资料

    @ViewInject(click = "click", id = R.id.yin_si_tip)
    private View yinsiTip;// 隐私提示

    @ViewInject(click = "click", id = R.id.appoint_rl)
    private RelativeLayout mAppointRL;// 预约

    @ViewInject(click = "click", id = R.id.consult_rl)
    private RelativeLayout rlConsult;// 咨询

    @ViewInject(click = "click", id = R.id.service_rl)
    private RelativeLayout mServiceRL;// 客服

    @ViewInject(click = "click", id = R.id.prescription_rl)
    private RelativeLayout mPrescriptionRL;// 处方

    @ViewInject(click = "click", id = R.id.comments_rl)
    private RelativeLayout commentsRL;// 评论

    @ViewInject(click = "click", id = R.id.signature_rl)
    private RelativeLayout signatureRL;// 签名

    @ViewInject(click = "click", id = R.id.change_password)
    private RelativeLayout changePassword; //修改密码

    @ViewInject(click = "click", id = R.id.quick_reply_rl)
    private RelativeLayout rlQuickReply; // 快捷回复

    @ViewInject(click = "click", id = R.id.share_rl)
    private RelativeLayout mShareRL; // 分享

    @ViewInject(id = R.id.share_text)
    private TextView shareTV;

    @ViewInject(id = R.id.iv_new_consult)
    private ImageView ivNewConsult;

    @ViewInject(id = R.id.version)
    TextView version;

    /**
     * Stays null until cached JSON or a server reply parses. The click cases that use it check for
     * null first.
     */
    private Doctor doctor = null;
    /**
     * Mirrors the "isFirstClickConsult" flag and controls whether the new-consult badge is shown.
     */
    private boolean isShowNewConsult;
    private Context context;
    private MyHandler handler;

    private String doctorAccountNo;
    private String iconFilePath;
    private SharedPreferences sharedata;
    /**
     * Set once per onCreateView as a date string. It is compared with the cached update stamp and
     * written back as the new stamp on success.
     */
    private String today;
    private String inviteDoctorPrice = "";

    private ImageDownLoader mImageDownLoader; // 头像

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity context is captured here for ImageDownLoader, BitmapUtil and the Intents
        // built in click.
        context = getActivity();
        super.onCreate(savedInstanceState);
        mImageDownLoader = new ImageDownLoader(context);
        // The handler is created in onCreate, so its messages run on the thread that ran onCreate.
        handler = new MyHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_new_payAnswers");
        receiver = new NewPayAnswers();
        // The receiver is registered on the application context, which is why onDestroy
        // unregisters it through that same context.
        getActivity().getApplicationContext().registerReceiver(receiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_mine, container,
                false);
        FinalActivity.initInjectedView(this, view);
        sharedata = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        isShowNewConsult = sharedata.getBoolean("isFirstClickConsult", false);
        // The badge is hidden unless the flag is true, and the flag defaults to false.
        if (!isShowNewConsult)
            ivNewConsult.setVisibility(View.GONE);
        doctorAccountNo = sharedata.getString("loginname", "");

        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            // If the JSON is malformed, doctor stays null, initView is skipped and the check below
            // forces a load.
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }
        String doctorupdatedate = sharedata.getString("doctorupdatedate" + doctorAccountNo,
                "");

        today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
        // The check compares whole day strings. For example, if the stamp holds yesterday's date
        // the strings differ and a fetch starts. A doctor that failed to parse forces a fetch
        // whatever the stamp says.
        if (!today.equals(doctorupdatedate) || doctor == null) {
            loadDoctor(doctorAccountNo);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Setting the receiver to null after unregistering keeps a second onDestroy from
        // unregistering it twice.
        if(receiver!=null){
            getActivity().getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Fills the name, title and hospital, creates the avatar directory on external storage if it
     * is absent, and refreshes the avatar only when the picture path contains a '.'. The version
     * label is set even when doctor is null.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName());
            doctor.getInviteDoctor();
            String iconFileDir = Environment.getExternalStorageDirectory()
                    + "/.brivolia/account/icon/";
            File iconFileDirFile = new File(iconFileDir);
            if (!iconFileDirFile.exists())
                iconFileDirFile.mkdirs();
            if (doctor.getPic() != null && doctor.getPic().contains(".")) {
                refreshDoctorIcon();
            }
        }
        String versionName = MyApplication.getInstance().getVersionName();
        int versionNo = MyApplication.getInstance().getVersionNumber();
        // With version name "2.1" and number 15 the label reads "版本 V2.1 \n Build 15", split over
        // two lines.
        version.setText(String.format("版本 V%s \n Build %d", versionName, versionNo));
    }

    private void loadDoctor(String doctorAccountNo) {
        // Without a network it returns quietly and the cached view stays as it is. onFailure also
        // does nothing.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("doctorAccountNo", doctorAccountNo);
        // 异步加载数据
        WebRequestUtils.getInstance(getActivity().getApplicationContext()).asynPost(
                "https://m.doctorapp.example/gateway/getDoctorInfo.action", map, this);
    }

    private void refreshDoctorIcon() {

        if (TextUtils.isEmpty(doctor.getPic())) {
            doctor.setPic("/media/account/icon_doctor.png");
        }

        // 医生头像
        String doctorPicUrl = "https://image.doctorapp.example" + doctor.getPic();
        // The cache key strips every character that is not a letter, digit or underscore. For
        // example, ".../media/a.png" loses its ':', '/' and '.' characters, giving
        // "httpsimagedoctorappexamplemediaapng".
        String doctorPicKey = doctorPicUrl.replaceAll("[^\\w]", "");

        Bitmap bitmap = mImageDownLoader.showCacheBitmap(doctorPicKey);
        // A cache hit is drawn at once. A miss starts a download that shows the default icon in
        // the meantime.
        if (bitmap == null) {
            Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(context, R.drawable.icon_doctor);
            final MyRoundImageView2 avatarView = doctorIconIV;
            // The view is tagged with the URL it wants, so a late callback for a different URL is
            // ignored.
            avatarView.setTag(doctorPicUrl);
            mImageDownLoader.downloadImage(doctorPicUrl, defaultBitmap,
                    new ImageDownLoader.onImageLoaderListener() {

                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (avatarView != null && bitmap != null) {
                                String mUrl = (String) avatarView.getTag();
                                if (mUrl.equals(url)) {
                                    avatarView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
        } else {
            doctorIconIV.setImageBitmap(bitmap);
        }

    }


    public void click(View view) {
        // A single Intent is prepared and each case fills in its own target class and extras.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.appoint_rl:// 调转医生预约页面
                intent.setClass(context, AppointmentActivity.class);
                startActivity(intent);
                break;
            case R.id.account_rl:// 跳转医生信息编辑
                intent.setClass(context, AccountEditActivity.class);
                intent.putExtra("fromActivity", "mine");
                startActivity(intent);
                break;
            case R.id.consult_rl:// 跳转咨询
                if (isShowNewConsult) {
                    // This clears only the stored flag. The field and the badge keep their state
                    // until the view is built again.
                    sharedata.edit().putBoolean("isFirstClickConsult", false)
                            .commit();
                }
                intent.setClass(context, ConsultSetingActivity.class);
                // 医生信息未取到时不带价格, 咨询设置页自己向服务器取
                if (doctor != null) {
                    // A negative answer price means consulting is closed. For example, -1 sends
                    // isOpen false, while 0 or more sends isOpen true.
                    if (doctor.getAnswerPrice() < 0) {
                        intent.putExtra("isOpen", false);
                    } else {
                        intent.putExtra("isOpen", true);
                    }
                    intent.putExtra("price", (int) doctor.getAnswerPrice());
                }
                startActivity(intent);
                break;
            case R.id.service_rl:
                // 跳转客服
                TIMConversation c2cConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "supportteamfordoctor");
                NomalConversation nomalConversation = new NomalConversation(c2cConversation);
                nomalConversation.navToDetail(getActivity());
                break;
            case R.id.prescription_rl:// 跳转处方
                intent.setClass(context, PrescriptionHistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.comments_rl:// 跳转评论
                intent.setClass(context, CommentsActivity.class);
                startActivity(intent);
                break;
            case R.id.signature_rl:// 跳转签名
                intent.setClass(context, SignatureActivity.class);
                // Sends null when the doctor has not been loaded yet.
                intent.putExtra("doctorSignPic", doctor == null ? null : doctor.getDoctorSignPic());
                startActivity(intent);
                break;
            case R.id.share_rl:// 跳转分享界面
                intent.setClass(context, InviteDoctorActivity.class);
                // The doctor object is passed whole and may be null.
                intent.putExtra("doctor", doctor);
                startActivity(intent);
                break;
            case R.id.quick_reply_rl:// 跳转快捷管理界面
                intent.setClass(context, MessageGroupActivity.class);
                startActivity(intent);
                break;

            case R.id.yin_si_tip:
                Intent intent2 = new Intent();
                // requireContext throws IllegalStateException if the fragment is not attached.
                intent2.setClass(requireContext(), WebViewActivity.class);
                intent2.putExtra("pageUrl", "https://www.doctorapp.example/privacy");
                startActivity(intent2);
                break;
            case R.id.change_password: // 修改密码
                FragmentContainerActivity.navigateToChangePassword(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * An inner class, so it reads the fragment's current doctorAccountNo. Every broadcast with
     * this action starts a new fetch.
     */
    class NewPayAnswers extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("医生信息", "刷新");
            loadDoctor(doctorAccountNo);
        }
    }

    private NewPayAnswers receiver;
    @Override
    public void onSuccess(String url, String content) {
        // Replies for other URLs are ignored.
        if (TextUtils.equals(url, "https://m.doctorapp.example/gateway/getDoctorInfo.action")) {
            Gson gson = new Gson();
            Log.e("获得医生信息",content);
            Doctor serverDoctor = null;
            try {
                serverDoctor = gson.fromJson(content, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // 应答为空或不是医生信息时保留缓存的医生信息
            if (serverDoctor == null) {
                return;
            }
            doctor = serverDoctor;
            // The redraw is only queued here. The cache write below runs first on this thread, and
            // initView runs later on the handler's thread.
            handler.sendEmptyMessage(2);
            // The raw reply is cached, not a re-serialized copy. It is stamped with today as
            // computed in onCreateView, so a fragment kept past midnight stores the earlier date.
            sharedata
                    .edit()
                    .putString("doctor" + doctorAccountNo, content)
                    .putString("doctorupdatedate" + doctorAccountNo,
                            today).putInt("isWenxinBinded", doctor.getWenxinBinded()).commit();
        }
    }


    @Override
    public void onFailure(String res) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment
     * reachable. Message 1 redraws the avatar and message 2 redraws the whole profile.
     */
    static class MyHandler extends Handler {

        WeakReference<AccountFragment> mFragment;

        MyHandler(AccountFragment fragment) {
            mFragment = new WeakReference<AccountFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountFragment theFrag = mFragment.get();
            // Returns when the fragment has already been collected, so nothing touches its views.
            if (theFrag == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 刷新头像
                    theFrag.refreshDoctorIcon();
                    break;
                case 2: // 刷新医生信息
                    theFrag.initView();
                    break;
                default:
                    break;
            }
        }
    }
}

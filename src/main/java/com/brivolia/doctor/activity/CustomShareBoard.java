/*
 * Full-screen share sheet that builds a share title, description, link and thumbnail, then sends
 * them to a chosen social platform through the share SDK or by SMS. onCreate takes the four share
 * strings either straight from intent extras or from a Doctor via initShareContent, then initView
 * hides platform rows according to inviteOption. Button taps reach click through the ViewInject
 * bindings, which route to callUM or performSms. shareListener shows a toast and closes the board
 * on success, error or cancel. onActivityResult hands platform results to UMShareAPI, and
 * onDestroy releases the SDK.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.brivolia.doctor.refactor.core.activity.AbstractPortraitActivity;
import com.brivolia.model.Doctor;
import com.brivolia.model.Patient;

import java.io.Serializable;

import net.tsz.afinal.annotation.view.ViewInject;

public class CustomShareBoard extends AbstractPortraitActivity{

	/**
	 * Every annotated view is bound by ViewInject, and its clicks are dispatched by name to
	 * click(View), so renaming that method breaks all of the buttons.
	 */
	@ViewInject(id = R.id.rl_sms, click = "click")
	private RelativeLayout smsRL;

	@ViewInject(id = R.id.rl_qq, click = "click")
	private RelativeLayout qqRL;

	@ViewInject(id = R.id.rl_qzone, click = "click")
	private RelativeLayout qzoneRL;

	@ViewInject(id = R.id.bottom_ll, click = "click")
	private LinearLayout bottomLL;

	@ViewInject(id = R.id.qq, click = "click")
	private ImageButton qqIB;

	@ViewInject(id = R.id.qzone, click = "click")
	private ImageButton qzoneIB;

	@ViewInject(id = R.id.wechat, click = "click")
	private ImageButton wechatIB;

	@ViewInject(id = R.id.wechat_circle, click = "click")
	private ImageButton wechatCircleIB;

	@ViewInject(id = R.id.sms, click = "click")
	private ImageButton smsIB;

	private Intent intent;

	private Context context;

	private LayoutInflater inflater;

	private Doctor doctor;
	
	private Patient patient;
	
	/**
	 * Chooses which platform rows initView hides; 0 when the extra is absent.
	 */
	private Integer inviteOption = 0;
	
	private String title, content, shareUrl, picUrl;
	
	/**
	 * -1 means the caller supplies the text, 1 builds a doctor invitation and 0 builds a follow
	 * message.
	 */
	private Integer inviteDoctor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_board);
		context = this;
		// Stretching the window to the full screen lets touches on the empty area above the panel
		// reach onTouchEvent.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		
		intent = this.getIntent();
		inviteOption = intent.getIntExtra("inviteOption", 0);
		
		doctor = (Doctor)intent.getSerializableExtra("doctor");
		
		inviteDoctor = intent.getIntExtra("inviteDoctor", -1);
		Serializable o = intent.getSerializableExtra("patient");
		if(o != null){
			patient = (Patient)o;
		}
		//inviteDoctor为-1时，分享内容直接由调用方传入
		if(inviteDoctor == -1){
			title = intent.getStringExtra("title");
			content = intent.getStringExtra("content");
			shareUrl = intent.getStringExtra("shareUrl");
			
			picUrl = intent.getStringExtra("picUrl");
			// A non-empty picUrl is a path appended to the image host; a missing or empty one
			// falls back to the app logo.
			if(!TextUtils.isEmpty(picUrl)){
				picUrl = "https://image.clinic.example" + picUrl;
			}else{
				picUrl = "https://image.clinic.example/media/account/app_logo.png";
			}
		}else{//根据doctor生成分享内容
			initShareContent(doctor);
		}
		initView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// A touch above the top edge of the bottom panel closes the board, so the empty area works
		// as a cancel zone.
		if(y < bottomLL.getY()){
			finish();
		}
		return super.onTouchEvent(event);
	}

	private void initShareContent(Doctor doctor){
		// Any inviteDoctor other than 0 or 1 leaves title, content and shareUrl null. In both
		// branches picUrl stays null when the doctor has no picture, because no logo fallback is
		// applied here.
		if (inviteDoctor == 1) {//邀请医生
			title = doctor.getName() + "医生邀请您开通我的掌上互联网医院";
			content = "我正在使用康和掌上互联网医院，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家";
			if (doctor != null
					&& doctor.getPic() != null
					&& !doctor.getPic().equals("")) {
				picUrl = "https://image.clinic.example" + doctor.getPic();
			}
			// The link is set only when doctorId is present, but the invitation link itself uses
			// the account number.
			if (doctor.getDoctorId() != null) {
				shareUrl = "https://m.clinic.example/id/" + doctor.getAccountNo();
			}
		}// 关注，分享
		else if(inviteDoctor == 0){
			title = "我是" + doctor.getName() + "医生，欢迎关注我的工作室!";
			content = "通过微信扫码关注康和，可以随时在线咨询、预约挂号、开方配药。";
			if (doctor != null
					&& doctor.getPic() != null
					&& !doctor.getPic().equals("")) {
				picUrl = "https://image.clinic.example" + doctor.getPic();
			}
			if (doctor.getDoctorId() != null) {
				shareUrl = "https://m.clinic.example/d/" + doctor.getDoctorId();
			}
		}
	}
	
	private void initView(){
		// Option 1 makes two rows INVISIBLE rather than GONE, so they keep their space and the
		// remaining buttons stay in place. Any value other than 0, 1 or 2 shows every row.
		if(inviteOption == 0){
			smsRL.setVisibility(View.GONE);
		}else if(inviteOption == 1){
			smsRL.setVisibility(View.GONE);
			qzoneRL.setVisibility(View.INVISIBLE);
			qqRL.setVisibility(View.INVISIBLE);
		}else if(inviteOption == 2){
			qzoneRL.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public so ViewInject can find it by name; ids not listed here are ignored.
	 */
	public void click(View view){
		switch (view.getId()) {
		case R.id.qq:
			callUM(SHARE_MEDIA.QQ);
			break;
		case R.id.qzone:
			callUM(SHARE_MEDIA.QZONE);
			break;
		case R.id.wechat:
			callUM(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.wechat_circle:
			callUM(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.sms:
			performSms();
			break;
		}
	}

	private void performSms() {
		// If the patient's mobile is known, an SMS is prefilled with title, content and link;
		// otherwise a contact picker opens with opt set to "inviteDoctor".
		if(patient != null && !TextUtils.isEmpty(patient.getMobile())){
			String body = title + content + "查看详情：" + shareUrl;
			sendSMS(patient.getMobile(), body);
		}else{
			Intent inSms = new Intent(context, InviteContactActivity.class);
			inSms.putExtra("opt", "inviteDoctor");
			startActivity(inSms);
		}
	}
	
	private void sendSMS(String mobile, String body) {
        // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the number, with
        // sms_body as the draft text; the user still sends it.
        Uri smsToUri = Uri.parse("smsto:" + mobile);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", body);
        startActivity(intent);
    }
	
	private void callUM(SHARE_MEDIA shareMedia){
		// The thumbnail is loaded from picUrl, and the share goes out as a web link card; the
		// title is also passed as plain text.
		UMImage umImage = new UMImage(context, picUrl);

		UMWeb web = new UMWeb(shareUrl);
		web.setTitle(title);//标题
		web.setThumb(umImage);  //缩略图
		web.setDescription(content);//描述
		
		new ShareAction(this).withText(title)
		.withMedia(web)
		.setPlatform(shareMedia).setCallback(shareListener).share();
	}
		/**
		 * Every outcome except onStart ends the board with a toast; the error toast appends the
		 * throwable's message.
		 */
		private UMShareListener shareListener = new UMShareListener() {
		    @Override
		    public void onStart(SHARE_MEDIA share_media) {
		    }
		    @Override
		    public void onResult(SHARE_MEDIA share_media) {
		        Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
		        finish();
		    }
		    @Override
		    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
		        Toast.makeText(context, "分享失败" + throwable.getMessage(), Toast.LENGTH_LONG).show();
		        finish();
		    }
		    @Override
		    public void onCancel(SHARE_MEDIA share_media) {
		        Toast.makeText(context, "分享取消", Toast.LENGTH_LONG).show();
		        finish();
		    }
		};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data);
	    // The share SDK gets the platform app's result only through this forwarding, and its
	    // completion callbacks depend on it.
	    UMShareAPI.get(this).onActivityResult( requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees what the SDK holds for this activity once the board closes.
		UMShareAPI.get(this).release();
	}
}

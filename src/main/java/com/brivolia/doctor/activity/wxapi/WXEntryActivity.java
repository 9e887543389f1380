package com.brivolia.doctor.activity.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/*微信分享入口，修改这个有可能影响到微信分享及回调的正常触发*/
public class WXEntryActivity extends WXCallbackActivity
{

}

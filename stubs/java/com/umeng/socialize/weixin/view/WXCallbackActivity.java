/* Stand-in for UMeng share's WXCallbackActivity (library not served by any registry): the
   WeChat callback screen; with no WeChat SDK there is no callback to handle, so it just closes. */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

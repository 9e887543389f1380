/*
 * Shows the page named by the "pageUrl" extra in a WebView, with a progress bar and a title that
 * follow the page. When each page finishes, injected JavaScript reads the page's shareTitle,
 * shareContent and sharePic element values and passes them to InJavaScriptLocalObj, which stores
 * them for the share button. isShow records whether the view has left the first URL, and it
 * decides whether the back icon steps back in history or closes the activity.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivolia.doctor.R;
import com.brivolia.view.MyWebChromeClient;

import net.tsz.afinal.annotation.view.ViewInject;

public class WebViewActivity extends BaseActivity {
    /**
     * 进入页面使用的url
     */
    private String firstLoadUrl = "";
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(click = "click", id = R.id.back_pre)
    private TextView backPre;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    @ViewInject(id = R.id.view_gray_line)
    private View grayLineView;
    /**
     * True once a page other than the entry page has finished loading.
     */
    private boolean isShow = false;
    /**
     * This and the three html fields stay empty until onPageFinished and the script bridge fill
     * them; the share click reads them.
     */
    private String shareUrl = "";
    private String htmlTitle = "";
    private String htmlContent = "";
    private String htmlPic = "";
    private Context context;
    @ViewInject(click = "click", id = R.id.share_iv)
    private ImageView shareIV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);
        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initView() {
        Intent intent = getIntent();
        String pageUrl = intent.getStringExtra("pageUrl");
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleTV.setText(title);
        }
        firstLoadUrl = pageUrl;
        webview.getSettings().setJavaScriptEnabled(true);// 激活javascript
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();// 获取焦点
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(pageUrl);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Exposes the bridge as window.local_obj, the name the script injected in onPageFinished
        // calls.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");//网页调用本地方法
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // An exact string match, so a redirected entry URL counts as a later page.
                if (TextUtils.equals(url, firstLoadUrl)) {
                    backPre.setVisibility(View.GONE);
                    // 如果未开启分享功能
                    if (!getIntent().getBooleanExtra("needShare", false)) {
                        shareIV.setVisibility(View.GONE);
                    } else {
                        shareIV.setVisibility(View.VISIBLE);
                        shareUrl = url;
                    }
                    isShow = false;
                } else {
                    backPre.setVisibility(View.VISIBLE);
                    shareIV.setVisibility(View.VISIBLE);
                    shareUrl = url;

                    isShow = true;
                }

                //在加载结束的时候，执行js代码，
                view.loadUrl("javascript:window.local_obj.showSource(" +
                        "document.getElementById('shareTitle').value," +
                        "document.getElementById('shareContent').value," +
                        "document.getElementById('sharePic').value)");
                // If any of the three ids is missing from the page, the script above throws before
                // reaching showSource, and the earlier share values stay in place.
                super.onPageFinished(view, url);
            }

        });
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar hides and the gray line shows; below that the bar reappears only
                // if it was hidden, then its progress is updated.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                    grayLineView.setVisibility(View.VISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                        grayLineView.setVisibility(View.INVISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e("文字标题", title);
                // The page's own title replaces the one passed in the intent.
                titleTV.setText(title);
            }
        });
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // After leaving the entry page the back icon steps back in history; on the entry
                // page it closes the activity.
                if (isShow) {
                    webview.goBack();// 返回上一页面
                } else {
                    finish();
                }
                break;
            // Shown only away from the entry page, this closes the activity at once, skipping the
            // history.
            case R.id.back_pre:
                finish();
                break;
            case R.id.share_iv:
                // Passes the stored share data to CustomShareBoard, which opens with a bottom-up
                // animation.
                Intent intent = new Intent();
                intent.setClass(context, CustomShareBoard.class);
                intent.putExtra("inviteOption", 0);
                intent.putExtra("title", htmlTitle);
                intent.putExtra("content", htmlContent);
                intent.putExtra("shareUrl", shareUrl);
                intent.putExtra("picUrl", htmlPic);
                startActivity(intent);//启动分享页面
                overridePendingTransition((R.anim.activity_open_from_bottom), (R.anim.activity_close_from_top));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //网页加载结束后通过 local_obj 回传分享标题、内容和图片
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String title, String content, String pic) {
            Log.e("加载网页内容", "加载网页内容");
            Log.e("html", "title=" + title + ",content=" + content + ",pic=" + pic);
            htmlTitle = title;
            htmlContent = content;
            htmlPic = pic;
        }
    }
}

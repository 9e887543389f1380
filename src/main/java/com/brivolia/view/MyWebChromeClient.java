package com.brivolia.view;

import android.webkit.WebChromeClient;

/**
 * 应用内网页的 WebChromeClient，调用方按需覆盖进度和标题回调
 */
public class MyWebChromeClient extends WebChromeClient {
}

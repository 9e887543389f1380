/* Stand-in for UMeng share's SHARE_MEDIA (library not served by any registry): the share
   platforms the app offers. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}

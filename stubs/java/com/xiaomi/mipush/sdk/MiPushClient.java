/* Stand-in for Xiaomi push's MiPushClient (library not served by any registry): no push service
   is connected, so this stand-in never posts push notifications and there are none to clear. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private MiPushClient() {
    }

    public static void clearNotification(Context context) {
    }
}

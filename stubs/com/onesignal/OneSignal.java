// Stand-in for the OneSignal push SDK (not served here): it keeps what it is told and sends
// nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Context context;
    private static String appId;
    private static boolean pushDisabled;

    public static void initWithContext(Context context) {
        OneSignal.context = context.getApplicationContext();
    }

    public static void setAppId(String appId) {
        OneSignal.appId = appId;
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }
}

// Stand-in for the older Umeng analytics MobclickAgent (com.mobclick.android). There is no analytics
// service here: every call does nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

/*
 * Small working replacement for the Tencent player SDK's preloader (the SDK is not served by a
 * registry): only the members the game calls.
 */
package com.tencent.liteav.base;

import android.content.Context;

public class ContextUtils {

    private static volatile Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}

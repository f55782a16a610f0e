package com.draviza.sdk;

import android.content.Context;

/**
 * Holds the application context that DraviZaSdk.initSdk keeps, for code that has no context of
 * its own (toasts in BaseFragment, the APK lookup in LogHelper). Null until initSdk has run.
 */
public class AppContext {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context of the given context, so no activity is held here.
     */
    public static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }
}

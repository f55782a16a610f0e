/*
 * Classifies the screen by size and orientation from the current resource Configuration, read at
 * each call.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        // Size classes are ordered constants, so >= LARGE matches large and xlarge.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}

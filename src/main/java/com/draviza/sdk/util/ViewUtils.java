package com.draviza.sdk.util;

import android.view.View;

public class ViewUtils {

    /**
     * The descendant of view (or view itself) with this id, or null; the caller casts it.
     */
    public static View findView(View view, int id) {
        return view.findViewById(id);
    }
}

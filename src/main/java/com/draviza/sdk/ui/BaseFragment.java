/*
 * Gives SDK fragments short and long toast helpers that use the context from AppContext instead of
 * the fragment's activity.
 */
package com.draviza.sdk.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.draviza.sdk.AppContext;

public class BaseFragment extends Fragment {

    protected void toastShort(String msg){
        Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void toastLong(String msg) {
        Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}

package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.draviza.sdk.log.LogHelper;

public class LoadingDialogManager {
    private ProgressDialog loadingDialog;

    public static LoadingDialogManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void showLoading(Activity activity) {
        showLoading(activity, null);
    }

    public void showLoading(Activity activity, String loadingString) {
        showLoading(activity, loadingString, false);
    }

    public void showLoading(final Activity activity, final String loadingString, final boolean cancelable) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadingDialog = new ProgressDialog(activity);
                        loadingDialog.setMessage(loadingString != null ? loadingString : "Loading...");
                        loadingDialog.setCancelable(cancelable);
                        loadingDialog.show();
                    }
                }
            });
        }
    }

    public void dismissLoading() {
        if (loadingDialog == null) {
            LogHelper.logWithCaller("mLoadingDialog is null in function dismissLoadingDialog");
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private static class SingletonHolder {
        private static LoadingDialogManager INSTANCE = new LoadingDialogManager();
    }
}

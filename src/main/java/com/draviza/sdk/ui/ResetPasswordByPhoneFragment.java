/*
 * Resets an account password using a phone number and an SMS verification code. The user picks a
 * region, and its index selects a country code from a parallel array; a code request posts that
 * country code with the phone number. On success, a `RegisterVerify` record is stored and a
 * one-second countdown disables the get-code button. Submitting validates the fields, then posts
 * the account, phone, MD5 hash of the new password and code, and leaves the screen on code 0. The
 * instance is retained across configuration changes, and the countdown is cancelled whenever the
 * view is destroyed.
 */
package com.draviza.sdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswordByPhoneFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ResetPasswordByPhoneFragment.class.getName();

    private LinearLayout backLayout;
    private Button sendRequestBtn, getCodeBtn;
    private TextView resetPwdByEmailBtn;
    private TextView regionSelector;
    private EditText accountEditText, phoneEditText,
            verificationCodeEditText, newPwdEditText, confirmPwdEditText;

    /**
     * Drives the get-code button countdown on the thread that created it, which is the one running
     * `onCreate`.
     */
    private VerifyTimeoutHandler verifyTimeoutHandler;
    /**
     * Last verification request, loaded from `AccountStore` so a countdown started earlier can
     * resume when this screen is shown again.
     */
    private RegisterVerify mRegisterVerify;

    /**
     * `regionList` and `countryCodeList` are parallel arrays indexed by `selectedRegion`, so their
     * entries must line up one to one.
     */
    private String[] regionList;
    private String[] countryCodeList;
    private int selectedRegion;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as `mRegisterVerify` across configuration changes; `onCreate` is not
        // re-run then, but `onCreateView` is.
        setRetainInstance(true);

        regionList = getResources().getStringArray(R.array.region_list);
        countryCodeList = getResources().getStringArray(R.array.country_code_list);

        mRegisterVerify = AccountStore.getRegisterVerify(getActivity());

        verifyTimeoutHandler = new VerifyTimeoutHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_reset_password_by_phone_layout, null, false);

        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
        sendRequestBtn = (Button) view.findViewById(R.id.button);
        accountEditText = (EditText) view.findViewById(R.id.account_edit_text);
        phoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);
        regionSelector = (TextView) view.findViewById(R.id.region_code_selector);
        getCodeBtn = (Button) view.findViewById(R.id.get_verification_code_btn);
        verificationCodeEditText = (EditText) view.findViewById(R.id.captcha_edit_text);
        newPwdEditText = (EditText) view.findViewById(R.id.new_pwd_edit_text);
        confirmPwdEditText = (EditText) view.findViewById(R.id.confirm_password_edit_text);
        resetPwdByEmailBtn = (TextView) view.findViewById(R.id.reset_pwd_by_email_button);
        regionSelector = (TextView) view.findViewById(R.id.region_code_selector);

        // `selectedRegion` is reset from the SDK's game region every time the view is created. One
        // code picks index 4; the other code and any unmatched region pick index 0. This needs
        // `region_list` to have at least five entries.
        if (DraviZaSdk.defaultSdk().getGameRegion().equals("886852")) {
            selectedRegion = 0;
        } else if (DraviZaSdk.defaultSdk().getGameRegion().equals("000082")) {
            selectedRegion = 4;
        } else {
            selectedRegion = 0;
        }

        regionSelector.setText(regionList[selectedRegion]);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backLayout.setOnClickListener(this);
        sendRequestBtn.setOnClickListener(this);
        resetPwdByEmailBtn.setOnClickListener(this);
        regionSelector.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);

        // Resumes the countdown only for a stored record whose `newVerify()` returns false.
        if (mRegisterVerify != null && !mRegisterVerify.newVerify()) {
            verifyTimeoutHandler.start(mRegisterVerify);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();

        } else if (id == R.id.button) {
            // The reset request is sent only after every check in `checkInput` passes.
            if (checkInput()) {
                resetPassword();
            }

        } else if (id == R.id.get_verification_code_btn) {
            getVerifyCode();

        } else if (id == R.id.reset_pwd_by_email_button) {
            ((MAPIAccountActivity) getActivity()).toForgetPasswordByEmailFragment();

        } else if (id == R.id.region_code_selector) {
            selectRegion();
        }
    }

    /**
     * Requests an SMS code. An empty phone number only shows a toast. Otherwise, the phone number
     * is appended to the mobile URL and the selected region's country code is posted as
     * `countryCode`.
     */
    private void getVerifyCode() {
        final String phoneNumber = phoneEditText.getText().toString();

        if (StringUtils.isEmpty(phoneNumber)) {
            toastShort(getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));

        } else {
            LoadingDialogManager.getInstance().showLoading(getActivity());

            Map<String, String> params = new HashMap<>();
            params.put("countryCode", countryCodeList[selectedRegion]);

            String url = ApiEndpoints.getInstance().getMobileUrl() + phoneNumber;
            HttpManager.getInstance().postJson(url, params, new JsonCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    toastShort(errorMsg);
                    LoadingDialogManager.getInstance().dismissLoading();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    LoadingDialogManager.getInstance().dismissLoading();

                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");

                    switch (code) {
                        case 0:
                            // The record is keyed by the phone number just used, and it replaces
                            // any earlier record.
                            mRegisterVerify = new RegisterVerify(phoneNumber);
                            // Kept even if the user has left; the countdown runs only on a shown view.
                            AccountStore.saveRegisterVerify(AppContext.getContext(), mRegisterVerify);
                            if (getView() != null) {
                                verifyTimeoutHandler.start(mRegisterVerify);
                            }
                            break;
                        default:
                            toastShort(desc);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shows `regionList` as a pick list. The chosen index updates both the label and
     * `selectedRegion`, which later selects the country code.
     */
    private void selectRegion() {
        new AlertDialog.Builder(getActivity())
                .setItems(regionList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        regionSelector.setText(regionList[position]);
                        selectedRegion = position;
                    }
                })
                .show();
    }

    /**
     * The password is sent as its MD5 hash, and the confirmation field is not sent at all.
     */
    private void resetPassword() {
        String phoneNumber = phoneEditText.getText().toString();
        String accountName = accountEditText.getText().toString();
        String password = newPwdEditText.getText().toString();
        String verifyCode = verificationCodeEditText.getText().toString();

        String url = ApiEndpoints.getInstance().getMobileRetrieveUrl();

        Map<String, String> params = new HashMap<>();
        params.put("account", accountName);
        params.put("mobile", phoneNumber);
        params.put("password", Md5Util.md5(password));
        params.put("verifyCode", verifyCode);

        LoadingDialogManager.getInstance().showLoading(getActivity());

        HttpManager.getInstance().postJson(url, params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                String desc = jsonObject.optString("desc");

                // Only code 0 leaves the screen, and only while the fragment is still attached,
                // since `getFragmentManager` needs an attached fragment.
                switch (code) {
                    case 0:
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                        }
                        break;
                }
                LoadingDialogManager.getInstance().dismissLoading();

                // The server's `desc` is toasted on success and on failure alike.
                toastShort(desc);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                toastShort(errorMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Runs the checks in order and stops at the first failure with its own toast. The account is
     * checked first, then emptiness of phone, password, confirmation and code, and finally whether
     * the two passwords match.
     */
    private boolean checkInput() {
        String phoneNumber = phoneEditText.getText().toString();
        String accountName = accountEditText.getText().toString();
        String password = newPwdEditText.getText().toString();
        String confirmPwd = confirmPwdEditText.getText().toString();
        String verifyCode = verificationCodeEditText.getText().toString();

        // The account must be a letter followed by 5 to 17 letters, digits or underscores.
        // `a12345` (6 characters) passes; `1abcde` and `abcde` fail.
        if (!Pattern.compile("^[a-zA-Z]\\w{5,17}$").matcher(accountName).matches()) {
            toastShort(getResources().getString(R.string.bbg_tips_account_format_error));
            return false;
        }

        if (StringUtils.isEmpty(phoneNumber)) {
            toastShort(getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return false;
        }

        if (StringUtils.isEmpty(password)) {
            toastShort(getResources().getString(R.string.bbg_tips_password_can_not_empty));
            return false;
        }

        if (StringUtils.isEmpty(confirmPwd)) {
            toastShort(getResources().getString(R.string.bbg_tips_password_can_not_empty));
            return false;
        }

        if (StringUtils.isEmpty(verifyCode)) {
            toastShort(getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return false;
        }

        if (!confirmPwd.equals(password)) {
            toastShort(getResources().getString(R.string.bbg_tips_confirm_password_different));
            return false;
        }

        return true;
    }

    /**
     * Between 1 and 60 seconds remaining, the button is disabled and shows a count such as `45s`.
     * Zero, negative or more than 60 seconds re-enables it with its normal label.
     */
    private void updateVerifyTimeout(DateUtils.Duration timeDuring) {
        int verifyTimeoutSecond = timeDuring.getTotalSeconds();
        if (verifyTimeoutSecond > 0 && verifyTimeoutSecond <= 60) {
            enableVerify(false);
            getCodeBtn.setText(verifyTimeoutSecond + "s");
        } else {
            enableVerify(true);
            getCodeBtn.setText(getActivity().getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void enableVerify(boolean enable) {
        if (enable) getCodeBtn.setEnabled(true);
        else getCodeBtn.setEnabled(false);
    }

    private class VerifyTimeoutHandler extends Handler {
        /**
         * Ticks fire every `STEP` ms, and the chain stops once less than `STOP_TIME` ms remain.
         */
        private static final long STEP = 1000;
        private static final long STOP_TIME = 1000;

        private DateUtils.Duration mTimeDuring;

        public void start(RegisterVerify record) {
            // Any pending tick is cancelled before the first update, so repeated `start` calls
            // never run two countdown chains at once.
            mTimeDuring = DateUtils.createDuration(record.getWaitTime());
            cancel();
            // Init time
            updateVerifyTimeout(mTimeDuring);
            clock();
        }

        private void clock() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With 3000 ms left, ticks take it to 2000, 1000 and 0 ms, updating the button
                    // each time. The tick after that sees less than `STOP_TIME` and stops the
                    // chain without touching the button.
                    if (mTimeDuring.getMillis() < STOP_TIME) {
                        cancel();
                    } else {
                        mTimeDuring.add(-STEP);
                        updateVerifyTimeout(mTimeDuring);
                        clock();
                    }
                }
            }, STEP);
        }

        public void cancel() {
            // Passing null removes every pending tick posted by this handler.
            removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ticks update `getCodeBtn`, which belongs to the destroyed view. The retained handler is
        // restarted from `onActivityCreated` when a new view exists.
        verifyTimeoutHandler.cancel();
    }
}

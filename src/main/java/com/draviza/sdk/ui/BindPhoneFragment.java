/*
 * Runs the screen that links a phone number to the signed-in account in two steps. The first step,
 * getVerifyCode, POSTs the phone number and the chosen region's country code and stores a
 * RegisterVerify record. The second step, bindPhone, PUTs the typed code to the same phone URL.
 * Both requests use the current user's token. VerifyTimeoutHandler drives a once-a-second
 * countdown that keeps the get-code button disabled. The countdown starts after a successful code
 * request, or in onActivityCreated when a stored record is found. It is cancelled in
 * onDestroyView. Retained fields carry the region index and the verify record across view
 * rebuilds.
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
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class BindPhoneFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = BindPhoneFragment.class.getName();

    private LinearLayout backLayout;
    private Button getCodeBtn, bindBtn;
    private EditText phoneEditText, codeEditText;
    private TextView regionSelector;
    /**
     * One handler per fragment instance. Its ticks write to getCodeBtn, so onDestroyView cancels
     * it before that view goes away.
     */
    private VerifyTimeoutHandler verifyTimeoutHandler;

    /**
     * Read from AccountStore in onCreate and replaced after each successful code request; the
     * countdown takes its wait time from this record.
     */
    private RegisterVerify mRegisterVerify;

    /**
     * regionList and countryCodeList are parallel arrays: the label the picker shows at index i is
     * sent as countryCodeList[i]. Both must keep the same order and length, and need at least five
     * entries because onCreateView can pick index 4.
     */
    private String[] regionList;
    private String[] countryCodeList;
    private int selectedRegion;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields across configuration changes, while onCreateView
        // and the lifecycle calls after it still run again for each new view.
        setRetainInstance(true);
        regionList = getResources().getStringArray(R.array.region_list);
        countryCodeList = getResources().getStringArray(R.array.country_code_list);
        mRegisterVerify = AccountStore.getRegisterVerify(getActivity());
        verifyTimeoutHandler = new VerifyTimeoutHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_bind_phone_layout, null ,false);

        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
        getCodeBtn = (Button) view.findViewById(R.id.get_phone_verify_code_btn);
        phoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);
        codeEditText = (EditText) view.findViewById(R.id.verify_code_edit_text);
        bindBtn = (Button) view.findViewById(R.id.bind_phone_button);
        regionSelector = (TextView) view.findViewById(R.id.region_code_selector);

        // Sets the default picker index from the game region: "886852" gives 0, "000082" gives 4,
        // and any other value gives 0. This runs on every view creation, so a region picked
        // earlier is reset when the view is rebuilt.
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
        getCodeBtn.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
        regionSelector.setOnClickListener(this);

        // Resumes a countdown left from an earlier visit. It runs only when a record was stored
        // and its newVerify() returns false.
        if (mRegisterVerify != null && !mRegisterVerify.newVerify()){
            verifyTimeoutHandler.start(mRegisterVerify);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        }

        else if (id == R.id.get_phone_verify_code_btn) {
            this.getVerifyCode();
        }

        else if (id == R.id.bind_phone_button) {
            if (checkInput()) {
                bindPhone();
            }
        }
        else
        if (id == R.id.region_code_selector){
            selectRegion();
        }
    }

    /**
     * Choosing an entry updates both the label and selectedRegion, which getVerifyCode reads.
     * Closing the dialog without choosing keeps the previous index.
     */
    private void selectRegion(){
        new AlertDialog.Builder(getActivity()).setItems(regionList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                regionSelector.setText(regionList[which]);
                selectedRegion = which;
            }
        }).show();
    }

    /**
     * Reaches here only after checkInput has passed. The phone number is appended to the mobile
     * URL, and the body carries just the typed code.
     */
    private void bindPhone() {
        String phoneNumber = phoneEditText.getText().toString();
        String verifyCode = codeEditText.getText().toString();

        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user == null) {
            toastShort(getString(R.string.bbg_tips_account_exception));
            return;
        }

        HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("verifyCode", verifyCode);
        LoadingDialogManager.getInstance().showLoading(getActivity());
        HttpManager.getInstance().putWithAccessToken(ApiEndpoints.getInstance().getMobileUrl() + phoneNumber,
                requestBody,
                user.getToken(), new JsonCallback() {

                    @Override
                    public void onError(final int code, final String errMsg) {
                        toastShort(errMsg);
                        LoadingDialogManager.getInstance().dismissLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        // A reply without "code" reads as -1 and takes the default branch. desc is
                        // toasted whatever the result, and only 0 leaves the screen. The pop is
                        // guarded by isAdded because the reply can arrive after the user has left.
                        int resultCode = object.optInt("code", -1);
                        String desc = object.optString("desc");
                        toastShort(desc);
                        switch (resultCode){
                            case 0:
                                //success.
                                if (isAdded()) {
                                    getFragmentManager().popBackStack();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * Checks only that a user exists and the phone field is non-empty; the code field is not
     * needed yet.
     */
    private void  getVerifyCode(){
        final MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user == null) {
            toastShort(getString(R.string.bbg_tips_account_exception));
            return;
        }
        final String phoneNumber = phoneEditText.getText().toString();
        if (StringUtils.isEmpty(phoneNumber)){
            final String tipsMsg = getResources().getString(R.string.bbg_tips_phone_num_can_not_empty);
            toastShort(tipsMsg);
            return;
        }
        LoadingDialogManager.getInstance().showLoading(getActivity());
        HashMap<String, String> requestBody = new HashMap<>();
        // selectedRegion indexes the country-code array in step with the label the user sees.
        requestBody.put("countryCode", countryCodeList[selectedRegion]);
        HttpManager.getInstance().postWithAccessToken(ApiEndpoints.getInstance().getMobileUrl() + phoneNumber, requestBody, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int code, String errMsg) {
                toastShort(errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject object) {
                LoadingDialogManager.getInstance().dismissLoading();
                int resultCode = object.optInt("code", -1);
                String desc = object.optString("desc");
                switch (resultCode){
                    case 0:
                        //success.
                        mRegisterVerify = new RegisterVerify(phoneNumber);
                        // Kept even if the user has left; the countdown runs only on a shown view.
                        AccountStore.saveRegisterVerify(AppContext.getContext(), mRegisterVerify);
                        // Without a view there is no button to update, so the countdown is started
                        // only when a view exists. The saved record still lets onActivityCreated
                        // resume it later.
                        if (getView() != null) {
                            verifyTimeoutHandler.start(mRegisterVerify);
                        }
                        break;
                    default:
                        //get verify code error.
                        toastShort(desc);
                        break;
                }
            }
        });
    }

    /**
     * Trims before measuring, so input made only of spaces counts as empty. The phone is checked
     * before the code, so at most one toast appears.
     */
    private boolean checkInput() {
        boolean isValid = false;
        String phoneNumberStr = this.phoneEditText.getText().toString();
        String verifyStr = this.codeEditText.getText().toString();

        String toastStr = null;
        if (phoneNumberStr.trim().length() <= 0) {
            toastStr = getResources().getString(R.string.bbg_tips_phone_num_can_not_empty);
            Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
        } else if (verifyStr.trim().length() <= 0) {
            toastStr = getResources().getString(R.string.bbg_tips_verify_code_can_not_empty);
            Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * A value from 1 to 60 seconds disables the button and shows it, for example "45s". Zero,
     * negative values or values over 60 re-enable the button and restore its label.
     */
    private void updateVerifyTimeout(DateUtils.Duration duration) {
        int seconds = duration.getTotalSeconds();
        if (seconds > 0 && seconds <= 60) {
            enableVerify(false);
            getCodeBtn.setText(seconds + "s");
        } else {
            enableVerify(true);
            getCodeBtn.setText(getActivity().getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void enableVerify(boolean isEnable) {
        if (isEnable) {
            getCodeBtn.setEnabled(true);
        } else {
            getCodeBtn.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        verifyTimeoutHandler.cancel();
    }

    /**
     * Each tick removes one second and redraws. Starting at 3 s, the button shows "3s", then "2s",
     * "1s", then the label at 0. The next tick finds less than one second left and stops.
     */
    private class VerifyTimeoutHandler extends Handler {
        private static final long STEP = 1000L;
        private static final long STOP_TIME = 1000L;
        private DateUtils.Duration mTimeDuring;

        public void start(RegisterVerify registerVerify) {
            mTimeDuring = DateUtils.createDuration(registerVerify.getWaitTime());
            // Clears any earlier chain first; two chains would each subtract a second, so the
            // count would drop twice as fast.
            cancel();
            updateVerifyTimeout(mTimeDuring);
            clock();
        }

        private void clock() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops once less than one STEP remains, after the 0-second redraw has already
                    // re-enabled the button.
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
            // A null token removes every pending tick this handler holds.
            removeCallbacksAndMessages(null);
        }
    }

}

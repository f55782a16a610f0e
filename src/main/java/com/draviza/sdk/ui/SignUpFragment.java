/*
 * Collects an account name, password, phone number with region code, verification code and
 * agreement consent. It submits them either as a registration (event 107) or, when the "action"
 * argument is "newAccount", as a binding for the stored user (event 301). A verification code is
 * requested over HTTP; on success the request is saved through AccountStore, and
 * VerifyTimeoutHandler counts down on the main thread, disabling the code button while 1 to 60
 * seconds remain. selectedRegion indexes both regionList and countryCodeList, so the two resource
 * arrays must line up. The instance is retained, so action and the stored request survive
 * recreation, while each new view is rewired in onCreateView and onActivityCreated.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *
 * 功能：注册账号fragment
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout backLayout;
    private EditText accountEditText;
    private EditText passwordEditText;
    private EditText verificationCodeEditText;
    private Button signUpBtn;
    private TextView regionSelector;
    private Button getCodeBtn;
    private EditText phoneNumEditText;
    private CheckBox agreementCheckBox;
    /**
     * Mirrors the checkbox through its change listener; checkInput reads this flag rather than the
     * box.
     */
    private boolean agreementAgree = false;
    private TextView agreementTextBtn;
    /**
     * Labels and dialing codes in the same order; the entry at selectedRegion in one must match
     * the entry in the other.
     */
    private String[] regionList;
    private String[] countryCodeList;
    /**
     * Index of the chosen region; set from the game region in onCreateView and from the region
     * dialog.
     */
    private int selectedRegion;
    /**
     * Last successful code request, loaded in onCreate and replaced on each new success; null when
     * none is stored.
     */
    private RegisterVerify mRegisterVerify;
    /**
     * Read once from the arguments; "newAccount" turns the form into the bind flow.
     */
    private String action;
    private VerifyTimeoutHandler verifyTimeoutHandler;

    public static final String TAG = SignUpFragment.class.getName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if(getArguments() != null){
            action = getArguments().getString("action");
        }

        regionList = getResources().getStringArray(R.array.region_list);
        countryCodeList = getResources().getStringArray(R.array.country_code_list);

        // Loaded here so onActivityCreated can resume a countdown started on an earlier visit.
        mRegisterVerify = AccountStore.getRegisterVerify(getActivity());
        // Created on the main thread, so its no-argument Handler posts ticks to the main looper.
        verifyTimeoutHandler = new VerifyTimeoutHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_sign_up_layout, null, false);

        // For the bind flow only the title changes; the fields stay the same.
        if("newAccount".equals(action)){
            ((TextView)view.findViewById(R.id.title_view)).setText(R.string.bbg_text_bind_account);
        }

        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
        signUpBtn = (Button) view.findViewById(R.id.register_button);
        accountEditText = (EditText) view.findViewById(R.id.account_edit_text);
        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        agreementTextBtn = (TextView) view.findViewById(R.id.agreement_text_btn);
        agreementCheckBox = (CheckBox) view.findViewById(R.id.agreement_check_box);
        regionSelector = (TextView) view.findViewById(R.id.region_code_selector);
        phoneNumEditText = (EditText) view.findViewById(R.id.phone_edit_text);
        getCodeBtn = (Button) view.findViewById(R.id.get_verification_code_btn);
        verificationCodeEditText = (EditText) view.findViewById(R.id.captcha_edit_text);
        agreementCheckBox.setChecked(false);
        // Region "000082" preselects index 4, so the region list must then have at least five
        // entries; every other region starts at index 0. The choice is reset on each new view.
        if(DraviZaSdk.defaultSdk().getGameRegion().equals("886852")){
            selectedRegion = 0;
        }else if(DraviZaSdk.defaultSdk().getGameRegion().equals("000082")){
            selectedRegion = 4;
        }else{
            selectedRegion = 0;
        }
        regionSelector.setText(regionList[selectedRegion]);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backLayout.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        agreementTextBtn.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);
        regionSelector.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    agreementAgree = true;
                }else{
                    agreementAgree = false;
                }
            }
        });

        // Restarts the button countdown from the stored request unless newVerify() is true for it.
        if(mRegisterVerify != null && !mRegisterVerify.newVerify()){
            verifyTimeoutHandler.start(mRegisterVerify);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.back_layout){
            getFragmentManager().popBackStack();
        }else if(id == R.id.register_button){
            // Both flows validate the same fields first; a failed check has already shown its
            // toast.
            if(checkInput()){
                if("newAccount".equals(action)){
                    sendBindUserRequest(true);
                }else{
                    sendRegisterRequest();
                }
            }
        }else if(id == R.id.agreement_text_btn){
            // The agreement text only publishes event 401.
            EventPublisher.instance().publish(401);
        }else if(id == R.id.agreement_check_box){
            if(agreementCheckBox.isChecked()){
                agreementCheckBox.setChecked(false);
            }else{
                agreementCheckBox.setChecked(true);
            }
        }else if(id == R.id.get_verification_code_btn){
            // A blank phone number is refused with a toast; otherwise the text as typed,
            // untrimmed, becomes part of the request URL.
            if(checkPhoneParam()){
                getVerificationCode(phoneNumEditText.getText().toString());
            }
        }else if(id == R.id.region_code_selector){
            selectRegion();
        }
    }

    /**
     * Checks only that the trimmed phone number is not empty; no format rule applies.
     */
    private boolean checkPhoneParam() {
        if(phoneNumEditText.getText().toString().trim().length() == 0){
            Toast.makeText(getActivity(), getString(R.string.bbg_tips_phone_num_can_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Picking an item updates both the label and selectedRegion, which later picks the
     * countryCodeList entry at the same index; dismissing the dialog keeps the previous choice.
     */
    private void selectRegion() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setItems(regionList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                regionSelector.setText(regionList[which]);
                selectedRegion = which;
            }
        });
        alertDialogBuilder.show();

    }

    /**
     * 检查输入参数, 返回检查结果
     * @return 是否可以提交注册
     */
    private boolean checkInput(){
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // A letter followed by 5 to 17 letters, digits or underscores, so 6 to 18 characters in
        // all: "a12345" passes, while "1abcde" and "abcde" fail.
        Pattern p = Pattern.compile("^[a-zA-Z]\\w{5,17}$");
        if(!p.matcher(account).matches()){
            String accountErrorMsg = getResources().getString(R.string.bbg_tips_account_format_error);
            Toast.makeText(getActivity(), accountErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }

        // 密码格式检查
        if(password.trim().length() < 6){
            // Reached when the trimmed password is shorter than 6 characters, e.g. " abcde "; the
            // untrimmed text is what gets submitted.
            String passwordErrorMsg = getResources().getString(R.string.bbg_tips_password_format_error);
            Toast.makeText(getActivity(), passwordErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }

        // 用户协议必须同意
        if(!agreementAgree){
            // Checked last, so account and password errors are reported before the agreement.
            Toast.makeText(getActivity(), "請閱讀並同意《用戶協議》", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    //----------------------------------以下是网络请求--------------------------------------------------------
    private void getVerificationCode(final String phoneNum){

        // The country code goes in the JSON body, while the phone number is appended to the mobile
        // URL path.
        Map<String,String> bodyParams = new HashMap<>();
        bodyParams.put("countryCode",countryCodeList[selectedRegion]);

        LoadingDialogManager.getInstance().showLoading(getActivity());
        HttpManager.getInstance().postJson(ApiEndpoints.getInstance().getMobileUrl() + phoneNum,bodyParams , new JsonCallback() {


            @Override
            public void onError(int code, String msg) {
                // An error only closes the loading dialog; no message is shown and the button
                // stays usable.
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject json) {
                LoadingDialogManager.getInstance().dismissLoading();
                // A missing code reads as -1 and falls to the default branch, which toasts the
                // server's desc.
                int result = json.optInt("code", -1);
                String desc = json.optString("desc");

                switch (result){

                    case 0:
                        // Saved before starting the countdown, so a later visit can resume it from
                        // the stored request. Kept even if the user has left this screen; the
                        // countdown runs only on a shown view.
                        mRegisterVerify = new RegisterVerify(phoneNum);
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

    /**
     * 绑定新帐号
     */
    private void sendBindUserRequest(boolean alone){
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String phoneNum = phoneNumEditText.getText().toString();
        String verificationCode = verificationCodeEditText.getText().toString();

        // Binding needs a stored user; without one, no loading dialog is shown and nothing is
        // published.
        if(AccountStore.getCurrentUser(getActivity()) != null){
            LoadingDialogManager.getInstance().showLoading(getActivity());
            // Phone and code go out as typed, possibly empty, since checkInput does not look at
            // them.
            EventPublisher.instance().publish(301, account, password,phoneNum, verificationCode);
        }
    }

    /**
     * 注册帐号
     */
    private void sendRegisterRequest(){
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String phoneNum = phoneNumEditText.getText().toString();
        String verificationCode = verificationCodeEditText.getText().toString();
        // The loading dialog opened here is not dismissed anywhere in this class.
        LoadingDialogManager.getInstance().showLoading(getActivity());
        // Event 107 carries account, password, phone and code in the same order as the bind event.
        EventPublisher.instance().publish(107, account, password,phoneNum,verificationCode);
    }

    /**
     * Between 1 and 60 seconds the button is disabled and shows the count, e.g. 45 gives "45s"; 0,
     * a negative value or anything above 60 enables it with the default text.
     */
    private void updateVerifyTimeout(DateUtils.Duration duration){
        int seconds = duration.getTotalSeconds();
        if(seconds > 0 && seconds <= 60){
            enableVerify(false);
            getCodeBtn.setText(seconds +"s");
        }else{
            enableVerify(true);
            getCodeBtn.setText(getActivity().getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void enableVerify(boolean enable){

        if(enable){
            getCodeBtn.setEnabled(true);
        }else{
            getCodeBtn.setEnabled(false);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending ticks so none touch the old button; onActivityCreated resumes from the
        // stored request on the next view.
        verifyTimeoutHandler.cancel();
    }

    private class VerifyTimeoutHandler extends Handler {

        /**
         * A tick stops the countdown once less than STOP_TIME ms remain; otherwise it removes STEP
         * ms and fires the next tick STEP ms later.
         */
        private final static long STOP_TIME = 1000;
        private final static long STEP      = 1000;

        private DateUtils.Duration mTimeDuring;

        /**
         * With 3000 ms to wait, the button updates at once, then ticks bring the time to 2000,
         * 1000 and 0 ms, the last restoring the default text; the following tick sees less than
         * STOP_TIME and stops.
         */
        public void start(RegisterVerify verify){

            mTimeDuring = DateUtils.createDuration(verify.getWaitTime());

            // Clears any running chain first, so only one chain of ticks steps the duration at a
            // time.
            cancel();

            updateVerifyTimeout(mTimeDuring);
            clock();
        }

        private void clock() {

             // Each tick schedules the next only after updating, so at most one runnable is
             // pending.
             postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mTimeDuring.getMillis() < STOP_TIME){
                        cancel();
                    }else{
                        mTimeDuring.add(-STEP);
                        updateVerifyTimeout(mTimeDuring);
                        clock();
                    }
                }
            }, STEP);
        }

        public void cancel(){
            // A null token removes every pending runnable and message of this handler.
            removeCallbacksAndMessages(null);
        }

    }

}

/*
 * Screen that binds an email address to the signed-in account in two steps. First it asks the
 * server to send a verification code for the typed email. Then it posts the email, the code and
 * the account's openType with the user's access token. Both steps need a current user from
 * AccountStore and check the email locally with the same pattern. Both show the loading dialog
 * during the request and toast the server's desc or the error message. Views are looked up in
 * onCreateView and get their listeners in onActivityCreated, which runs after the views exist.
 */
package com.draviza.sdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.LoadingDialogManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 绑定邮箱
 */

public class BindEmailFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = BindEmailFragment.class.getName();

    private LinearLayout backLayout;
    private Button getVerifyCodeBtn;
    private EditText emailEditText;
    private EditText codeEditText;
    private Button bindBtn;

    public BindEmailFragment(){
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes. The view fields are reassigned on
        // each onCreateView, so listeners attach to the current views.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent and not attached. The fragment manager adds the returned view
        // to the container.
        View rootView = inflater.inflate(R.layout.bbg_fragment_bind_email_layout, null, false);
        backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
        getVerifyCodeBtn = (Button) rootView.findViewById(R.id.get_email_verify_code_btn);
        emailEditText = (EditText) rootView.findViewById(R.id.email_edit_text);
        codeEditText = (EditText) rootView.findViewById(R.id.verify_code_edit_text);
        bindBtn = (Button) rootView.findViewById(R.id.bind_email_button);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        getVerifyCodeBtn.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_layout) {
            // Back returns to the previous fragment on the back stack.
            getFragmentManager().popBackStack();
        } else if (id == R.id.get_email_verify_code_btn) {
            getVerifyCode();
        } else if (id == R.id.bind_email_button) {
            // checkInput toasts the first problem it finds and returns false, in which case no
            // request is sent.
            if (checkInput()) {
                bindEmail();
            }
        }
    }

    private void bindEmail(){
        // The email is sent exactly as typed. The pattern allows leading and trailing whitespace,
        // so that whitespace is included.
        final String email = emailEditText.getText().toString();
        String verifyCode = codeEditText.getText().toString();

        MAPIUser accountUser = AccountStore.getCurrentUser(getActivity());
        // Without a current user, a toast is shown and nothing is posted.
        if (accountUser == null){
            toastShort(getString(R.string.bbg_tips_account_exception));
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("openType", accountUser.getOpenType());
        parameters.put("email", email);
        parameters.put("code", verifyCode);

        // The loading dialog is dismissed in both callbacks, so every reply or error closes it.
        LoadingDialogManager.getInstance().showLoading(getActivity());
        HttpManager.getInstance().postWithAccessToken(ApiEndpoints.getInstance().getEmailsUrl(), parameters, accountUser.getToken(),
                new JsonCallback(){
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        LoadingDialogManager.getInstance().dismissLoading();
                        int code = jsonObject.optInt("code", -1);
                        String desc = jsonObject.optString("desc");
                        // The server's desc is shown for every reply. Only code 0 leaves the
                        // screen, if the user has not left it already.
                        toastShort(desc);

                        switch (code){
                            case 0:
                                // isAdded guards popBackStack when the reply arrives after the
                                // fragment has been removed.
                                if (isAdded()) {
                                    getFragmentManager().popBackStack();
                                }
                                break;

                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        // On error the message is toasted and the screen stays open for another
                        // attempt.
                        toastShort(errorMessage);
                        LoadingDialogManager.getInstance().dismissLoading();
                    }
                });
    }

    private void getVerifyCode(){
        final MAPIUser accountUser = AccountStore.getCurrentUser(getActivity());
        if (accountUser == null){
            toastShort(getString(R.string.bbg_tips_account_exception));
            return;
        }

        final String email = emailEditText.getText().toString();

        String emailRegex = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        boolean isValidEmail = matcher.matches();

        if (!isValidEmail) {
            String hint = getResources().getString(R.string.bbg_tips_email_format_error);
            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialogManager.getInstance().showLoading(getActivity());
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", email);

        String url = ApiEndpoints.getInstance().getEmailsPrefixUrl() + email + "/verifications";
        HttpManager.getInstance().postWithAccessToken(url, null, accountUser.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialogManager.getInstance().dismissLoading();
                // The reply's desc is toasted for any code, and the screen stays so the user can
                // enter the code.
                String desc = jsonObject.optString("desc");
                toastShort(desc);
                LogHelper.logWithCaller(jsonObject.toString());
            }

            @Override
            public void onError(int code, String errorMessage) {
                toastShort(errorMessage);
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Only the first failing check is reported. An invalid email is reported before an empty code.
     */
    private boolean checkInput(){
        boolean result = false;
        String email = emailEditText.getText().toString();
        String verifyCode = codeEditText.getText().toString();

        String emailRegex = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        boolean isValidEmail = matcher.matches();

        if (!isValidEmail) {
            String hint = getResources().getString(R.string.bbg_tips_email_format_error);
            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
        } else if (verifyCode.trim().length() <= 0) {
            String hint = getResources().getString(R.string.bbg_tips_verify_code_can_not_empty);
            Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }
}

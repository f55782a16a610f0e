/*
 * Runs the password-reset request screen. checkInput checks that the email and account formats are
 * valid. resetPassword then posts them, with openType DRAVIZA, as JSON without an access token. On
 * result code 0 it shows the server's message and pops two back-stack entries. Any other code or
 * an error only shows a message.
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

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.util.LoadingDialogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = ForgetPasswordFragment.class.getName();

    private LinearLayout backLayout;
    private Button sendRequestBtn;
    private EditText emailEditText, accountEditText;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its state across configuration changes; the views are rebuilt.
        this.setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bbg_fragment_forget_password_layout, null, false);

        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);

        sendRequestBtn = (Button) view.findViewById(R.id.button);
        emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        accountEditText = (EditText) view.findViewById(R.id.account_edit_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        sendRequestBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        }
        else if (id == R.id.button) {
            if (this.checkInput()) {
                this.resetPassword();
            }
        }
    }

    /**
     * Sends the fields as typed: spaces around the email pass the pattern and are not trimmed
     * here.
     */
    private void resetPassword() {
        String email = emailEditText.getText().toString();
        String account = accountEditText.getText().toString();

        String url = ApiEndpoints.getInstance().getCipherCodeRetrieveUrl();
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("email", email);
        requestBody.put("account", account);
        requestBody.put("openType", OpenType.DRAVIZA);


        LoadingDialogManager.getInstance().showLoading(getActivity());
        // Uses postJson with no token, so no signed-in user is needed.
        HttpManager.getInstance().postJson(url, requestBody, new JsonCallback() {

            @Override
            public void onError(final int code, final String errMsg) {
                toastShort(errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject object) {

                int code = object.optInt("code", -1);
                String desc = object.optString("desc");
                switch (code) {
                    case 0:
                        LoadingDialogManager.getInstance().dismissLoading();
                        toastShort(desc);
                        // Left alone when the user has already left this screen.
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                        }
                        break;
                    default:
                        // Any non-zero code, including a missing one read as -1, closes the
                        // loading dialog and toasts desc.
                        LoadingDialogManager.getInstance().dismissLoading();
                        toastShort(desc);
                        break;
                }
            }
        });
    }

    /**
     * The account is checked only after the email passes, so one toast at most.
     */
    private boolean checkInput() {
        final String emailStr = this.emailEditText.getText().toString();
        final String accountStr = this.accountEditText.getText().toString();

        //check email
        boolean isValid = false;
        final String emailPattern = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern emailPtn = Pattern.compile(emailPattern);
        Matcher emailMatcher = emailPtn.matcher(emailStr);
        if(!emailMatcher.matches()) {
            final String tipsMsg = getResources().getString(R.string.bbg_tips_email_format_error);
            toastShort(tipsMsg);
        } else {
            // A letter followed by 5 to 17 word characters, so 6 to 18 in total. "a12345" passes;
            // "abcde" (too short) and "1abcde" (starts with a digit) fail.
            final String accountPattern = "^[a-zA-Z]\\w{5,17}$";
            Pattern accountPtn = Pattern.compile(accountPattern);
            Matcher accountMatcher = accountPtn.matcher(accountStr);

            if (!accountMatcher.matches()) {
                final String tipsMsg = getResources().getString(R.string.bbg_tips_account_format_error);
                toastShort(tipsMsg);
            } else {
                isValid = true;
            }
        }

        return isValid;
    }
}

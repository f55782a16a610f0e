/*
 * Runs the password-change screen. checkInput checks the three fields on the client side.
 * changePassword then sends the MD5 of the old and new passwords with the current user's token. On
 * success it clears the stored current user, saves the account name with the newly entered
 * password in the account store, and pops back. Any other result code only shows the server's
 * desc.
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

import com.draviza.sdk.AppContext;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.Md5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = ChangePasswordFragment.class.getName();

    private LinearLayout backLayout;
    private Button changePasswordBtn;
    private EditText oldPswEditText, newPswEditText, confirmEditText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes; the views are still recreated in
        // onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_change_password_layout, null ,false);
        backLayout = (LinearLayout) view.findViewById(R.id.back_layout);

        changePasswordBtn = (Button) view.findViewById(R.id.change_password_button);
        oldPswEditText = (EditText) view.findViewById(R.id.old_password_edit_text);
        newPswEditText = (EditText) view.findViewById(R.id.new_password_edit_text);
        confirmEditText = (EditText) view.findViewById(R.id.confirm_password_edit_text);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        changePasswordBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        }

        else if (id == R.id.change_password_button) {
            if (this.checkInput()) {
                this.changePassword();
            }
        }
    }

    /**
     * Each field must be at least 6 characters after trimming. The new and confirm fields are then
     * compared as typed, untrimmed, so "secret1" and "secret1 " differ. Only the first failing
     * rule is toasted.
     */
    private boolean checkInput() {

        boolean isValid = false;
        String oldPswStr = this.oldPswEditText.getText().toString();
        String newPswStr = this.newPswEditText.getText().toString();
        String confirmPsw = this.confirmEditText.getText().toString();

        String toastStr = null;
        if(oldPswStr.trim().length() < 6 || newPswStr.trim().length() < 6 || confirmPsw.trim().length() < 6) {
            toastStr = getResources().getString(R.string.bbg_tips_password_format_error);
            Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
        } else if(!newPswStr.equals(confirmPsw)) {
            toastStr = getResources().getString(R.string.bbg_tips_confirm_password_different);
            Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void changePassword() {
        String oldPswStr = this.oldPswEditText.getText().toString();
        final String newPswStr = this.newPswEditText.getText().toString();

        // Checked before the loading dialog is shown, so a missing user leaves no dialog open.
        final MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if (user == null) {
            toastShort(getString(R.string.bbg_tips_account_exception));
            return;
        }

        String loadingStr = getResources().getString(R.string.bbg_text_loading);
        LoadingDialogManager.getInstance().showLoading(getActivity(), loadingStr);

        String url = ApiEndpoints.getInstance().getCipherCodesUrl();
        Map<String, String> requestBody = new HashMap<>();
        // Only MD5 hashes of the passwords go into the request body, keyed "password" and
        // "newPassword".
        requestBody.put("password", Md5Util.md5(oldPswStr));
        requestBody.put("newPassword", Md5Util.md5(newPswStr));
        HttpManager.getInstance().postWithAccessToken(url, requestBody, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int code, String errMsg) {
                toastShort(errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject object) {
                LoadingDialogManager.getInstance().dismissLoading();
                // A missing "code" reads as -1 and is handled as a failure.
                int resultCode = object.optInt("code", -1);
                String desc = object.optString("desc");
                switch (resultCode) {
                    case 0:
                        //success.
                        // The store is written through the app context: the user may have left
                        // this screen before the reply came.
                        AccountStore.saveCurrentUser(AppContext.getContext(), null);
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(user.getAccount());
                        saveUser.setPwd(newPswStr);
                        AccountStore.saveAccount(AppContext.getContext(), saveUser);
                        toastShort(desc);
                        // The reply can arrive after the screen was removed, and popping from a
                        // detached fragment has no manager to use.
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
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

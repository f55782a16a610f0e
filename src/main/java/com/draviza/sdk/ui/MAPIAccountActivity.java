/*
 * Runs the account screen of the SDK: it hosts the sign-in fragments in R.id.main_content and
 * answers events that those fragments publish. Those events start one of several flows: an account
 * login with an MD5-hashed password, sign-up, password reset, guest login by device id once
 * READ_PHONE_STATE is granted, or a Facebook or Google sign-in. A social sign-in either logs in or
 * binds to the stored current user, depending on the shared bindingAccountMode flag. Every
 * successful login goes through onLoginSuccess, which saves the user, replays pending payment
 * results, publishes ON_LOGIN_SUCCESS and finishes. If the activity finishes without that,
 * onDestroy publishes ON_LOGIN_FAILED.
 */
package com.draviza.sdk.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DeviceInfo;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.ScreenUtils;
import com.draviza.sdk.widget.CustomDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProviderInstallListener because Google sign-in only starts after
 * ProviderInstaller.installIfNeededAsync reports back through onProviderInstalled or
 * onProviderInstallFailed.
 */
public class MAPIAccountActivity extends BaseActivity implements ProviderInstaller.ProviderInstallListener {

    /**
     * Passed to the Play services error dialog; when its result comes back, onActivityResult sets
     * mRetryProviderInstall.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Set in onActivityResult and consumed in onPostResume, which retries the provider install
     * once and then clears the flag.
     */
    private boolean mRetryProviderInstall;
    /**
     * Request code for the Google sign-in intent started in doGooglePlusLogin; onActivityResult
     * routes it to handleOnActivityResult.
     */
    public static final int MAPI_GOOGLE_PLUS_LOGIN_RC = 19872;
    /**
     * Request code that onActivityResult forwards to the Facebook CallbackManager.
     */
    public static final int MAPI_FACEBOOK_LOGIN_RC = 64206;
    public static final int MAPI_FACEBOOK_SHARE_RC = 64207;
    public static final int MAPI_FACEBOOK_INVITE_RC = 64210;

    /**
     * Shared by every to...Fragment navigation method, by resetPassword's popBackStack and by the
     * back-stack count check in onBackPressed.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Recreated for each Facebook attempt in doFacebookAccountLogin; it stays null until the first
     * attempt, which is why handleOnActivityResult checks it.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the Google client of the latest attempt so that doGooglePlusLogin and onDestroy can
     * disconnect it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate on the main thread, so runnables posted to it (toasts, the delayed
     * onLoginSuccess work) run on the UI thread whatever thread the network callback used.
     */
    private Handler handler;
    private BaseReceiver accountEventReceiver;
    /**
     * Holds whichever of the two dialogs (protocol view or protocol agreement) was created last;
     * back handling and the dialog buttons dismiss it through this field.
     */
    private CustomDialog customDialog;
    /**
     * Used both for the runtime permission request and as the request code of the app-settings
     * screen opened by openSetting.
     */
    private int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1001;
    /**
     * Toggled by the first agreement row; the OK button is enabled only while this and
     * personalInfoAgreementCheck are both true.
     */
    private boolean userAgreementCheck = false;
    private boolean personalInfoAgreementCheck = false;
    /**
     * Written by the event handlers before a Facebook or Google sign-in starts and read when the
     * result arrives. True sends the social account to bindDeviceAccount, false sends it to login.
     */
    private boolean bindingAccountMode = false;
    /**
     * Becomes true only inside the onLoginSuccess runnable, before finish(); onDestroy uses it to
     * tell a completed login from a cancelled one.
     */
    private boolean loggedIn = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen, picks the first step (agreement dialog or login chooser) and wires the
     * event receiver that drives every network flow.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window does not close the activity, so the login can only be left
        // through the explicit paths that report success or failure.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.bbg_activity_account_layout);

        // The SDK float window is hidden while the account screen is up.
        DraviZaSdk.defaultSdk().hiddenFloatWindow();
        // The agreement dialog takes precedence; in that case the login chooser is added only
        // later, by the dialog's OK button.
        if (AccountStore.needShowProtocol(this) && !AccountStore.hasAgreedProtocol(this)) {
            showProtocolAgreementDialog();
        } else if(savedInstanceState == null){
            toSelectLoginFragment();
        }


        // Must exist before any login callback can reach onLoginSuccess or the handler.post calls.
        handler = new Handler();
        accountEventReceiver = new BaseReceiver() {

            @Subscribe(event = 101)
            void facebookAccountLoginEvent() {
                // Cleared so the Facebook result is treated as a login, not a bind, even if an
                // earlier bind attempt left the flag true.
                bindingAccountMode = false;
                doFacebookAccountLogin();
            }

            @Subscribe(event = 102)
            void googlePlusLoginEvent() {
                bindingAccountMode = false;
                // Google sign-in is not started directly: the security provider is installed
                // first, and onProviderInstalled then calls doGooglePlusLogin.
                ProviderInstaller.installIfNeededAsync(MAPIAccountActivity.this, MAPIAccountActivity.this);
            }

            @Subscribe(event = 103)
            void checkPhoneStateEvent() {
                // Guest login goes through the permission check, which ends in deviceLogin once
                // READ_PHONE_STATE is granted.
                checkPhoneState();
            }

            @Subscribe(event = 104)
            void dravizaLoginEvent(String account, String password) {
                // The password arrives as typed; dravizaLogin hashes it before sending.
                dravizaLogin(account, password);
            }

            @Subscribe(event = 105)
            void userInfoEvent(MAPIUser mapiUser) {
                // Refreshes the session of an already known user through the login endpoint.
                getUserInfo(mapiUser);
            }

            @Subscribe(event = 106)
            void resetPasswordEvent(String account) {
                // The loading dialog is shown here, not inside resetPassword; success and
                // onLoginFailed both dismiss it.
                LoadingDialogManager.getInstance().showLoading(MAPIAccountActivity.this);
                resetPassword(account);
            }

            @Subscribe(event = 301)
            void bindDeviceToDravizaEvent(String account, String password, String tel, String verificationCode) {
                // Binds an account name, password and phone to the current stored user.
                bindDeviceToDraviza(account, password, tel, verificationCode);
            }

            @Subscribe(event = 107)
            void signUpEvent(String account, String password, String tel, String verificationCode) {
                signUp(account, password, tel, verificationCode);
            }

            @Subscribe(event = 401)
            void showProtocolDialogEvent() {
                showProtocolDialog();
            }

            @Subscribe(event = 502)
            void googlePlusBindEvent() {
                // Same install-then-sign-in path as the Google login event, but the result is
                // routed to bindDeviceAccount.
                bindingAccountMode = true;
                ProviderInstaller.installIfNeededAsync(MAPIAccountActivity.this, MAPIAccountActivity.this);
            }

            @Subscribe(event = 501)
            void facebookBindEvent() {
                bindingAccountMode = true;
                // Same Facebook flow as event 101; the true flag sends the result to
                // bindDeviceAccount instead of login.
                doFacebookAccountLogin();
            }

        };
    }

    /**
     * Sends the account as the "email" query parameter of a GET request. Code 0 dismisses the
     * loading dialog and pops the back stack, returning to the screen that opened the reset form.
     * Any other code, or a transport error, goes to onLoginFailed, which toasts and dismisses
     * loading but stays on the form.
     */
    private void resetPassword(String account) {
        String requestUrl = ApiEndpoints.getInstance().getCipherCodeRetrieveUrl();
        Map<String, String> params = new HashMap<>();
        params.put("email", account);
        HttpManager.getInstance().get(requestUrl, params, new JsonCallback() {

            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // optInt defaults to -1, so a response without a code lands in the default branch;
                // desc is "" when absent.
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                switch (code) {
                    case 0:
                        LoadingDialogManager.getInstance().dismissLoading();
                        fragmentManager.popBackStack();
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }

    /**
     * Posts the stored user's openType and account to the login URL, adding the password only for
     * account logins; social and device users are identified by account alone. The response never
     * carries a password, so for account users the stored hash from the incoming user is copied
     * back before onLoginSuccess saves it.
     */
    private void getUserInfo(MAPIUser mapiUser) {
        String url = ApiEndpoints.getInstance().getLoginUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", mapiUser.getOpenType());
        params.put("account", mapiUser.getAccount());
        if (OpenType.DRAVIZA.equals(mapiUser.getOpenType())) {
            params.put("password", mapiUser.getPassword());
        }
        HttpManager.getInstance().postJson(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                switch (code) {
                    case 0:
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            MAPIUser loggedInUser = jsonDataToMAPIUser(data);
                            // The check uses the openType returned by the server, not the one
                            // sent.
                            if (OpenType.DRAVIZA.equals(loggedInUser.getOpenType())) {
                                loggedInUser.setPassword(mapiUser.getPassword());
                            }
                            onLoginSuccess(loggedInUser);
                        }
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }


    /**
     * Shared login for the social and device flows. Code 0 with data ends in onLoginSuccess; code
     * 0 without data fails with desc. Code 510004 calls register with the same params, and
     * register calls login again. Example: guest params {openType: DEVICE, account: deviceId}
     * answered with 510004 lead to register, then login, then code 0 and onLoginSuccess. Code 2
     * shows the localized account/password error.
     */
    private void login(final Map<String, String> params) {
        String url = ApiEndpoints.getInstance().getLoginUrl();


        // Shown before the request; onLoginSuccess or onLoginFailed dismisses it, and the register
        // round trip keeps it up.
        LoadingDialogManager.getInstance().showLoading(MAPIAccountActivity.this);
        HttpManager.getInstance().postJson(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                // The response carries the access and refresh tokens, so only code and desc are logged
                LogHelper.logWithCaller("code:" + code + ", desc:" + desc);
                switch (code) {
                    case 0:
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            MAPIUser mapiUser = jsonDataToMAPIUser(data);
                            onLoginSuccess(mapiUser);
                        } else {
                            onLoginFailed(desc);
                        }
                        break;

                    case 510004:
                        // The params map is final so the same openType, account, nickName and
                        // email reach register and the follow-up login unchanged.
                        register(params);
                        break;
                    case 2:
                        onLoginFailed(getString(R.string.bbg_tips_account_or_pwd_error));
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }

    /**
     * Registers with exactly the params login was given. On code 0 with data it records an
     * af_complete_registration event and calls login(params) again, so the user ends on the normal
     * login result. Other codes and errors go to onLoginFailed.
     */
    private void register(final Map<String, String> params) {
        String url = ApiEndpoints.getInstance().getRegisterUrl();
        HttpManager.getInstance().postJson(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                switch (code) {
                    case 0:
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            // The "from" value is the openType that was sent, or "" when the map
                            // has none.
                            eventValue.put("from", null == params.get("openType") ? "" : params.get("openType"));
                            AppsFlyerLib.getInstance().trackEvent(MAPIAccountActivity.this, "af_complete_registration", eventValue);
                            login(params);
                        }
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }

    /**
     * Logs in with the MD5 hash of the password; the typed password is never sent. On code 0 with
     * data the hash is put on the MAPIUser, so getUserInfo can resend it later. The SaveUser
     * written to AccountStore gets the password as typed, not the hash. Code 2 shows the localized
     * account/password error and other codes show desc.
     */
    private void dravizaLogin(final String account, final String password) {
        final String encodePassword = Md5Util.md5(password);
        String url = ApiEndpoints.getInstance().getLoginUrl();
        final Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", encodePassword);


        LoadingDialogManager.getInstance().showLoading(MAPIAccountActivity.this);
        HttpManager.getInstance().postJson(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                // The response carries the access and refresh tokens, so only code and desc are logged
                LogHelper.logWithCaller("code:" + code + ", desc:" + desc);
                switch (code) {
                    case 0:
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            MAPIUser mapiUser = jsonDataToMAPIUser(data);
                            mapiUser.setPassword(encodePassword);
                            SaveUser saveUser = new SaveUser();
                            saveUser.setAccount(account);
                            saveUser.setPwd(password);
                            AccountStore.saveAccount(MAPIAccountActivity.this, saveUser);
                            onLoginSuccess(mapiUser);
                        } else {
                            onLoginFailed(desc);
                        }
                        break;
                    case 2:
                        onLoginFailed(getString(R.string.bbg_tips_account_or_pwd_error));
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }

    /**
     * Needs both the profile bundle from getFacebookData and the token_for_business from the
     * second Graph request; if either is null the attempt fails with the Facebook failure text.
     * The account sent is the business token, not the Facebook id. Missing name or email become
     * "".
     */
    private void handleFacebookLoginSuccessReq(Bundle bundle, String token_for_business) {
        if (bundle == null) {
            LogHelper.logWithCaller("can't get facebook account information");
            onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
            return;
        }

        if (token_for_business == null) {
            LogHelper.logWithCaller("businessToken is null");
            onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.FACEBOOK);
        params.put("account", token_for_business);
        String nickName = bundle.getString("name");
        if (null == nickName) {
            nickName = "";
        }
        params.put("nickName", nickName);
        String email = bundle.getString("email");
        if (null == email) {
            email = "";
        }
        params.put("email", email);

        // bindingAccountMode was set by the event that started this Facebook attempt.
        if (bindingAccountMode) {
            bindDeviceAccount(params);
        } else {
            login(params);
        }

    }

    /**
     * Uses the Google account id as the account. Display name and email default to "" so that
     * every params value is non-null.
     */
    private void handleGooglePlusSuccessReq(GoogleSignInAccount account) {
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.GOOGLE);
        params.put("account", account.getId());
        String nickName = account.getDisplayName();
        if (null == nickName) {
            nickName = "";
        }
        params.put("nickName", nickName);
        String email = account.getEmail();
        if (null == email) {
            email = "";
        }
        params.put("email", email);

        if (bindingAccountMode) {
            bindDeviceAccount(params);
        } else {
            login(params);
        }
    }

    /**
     * Links a social account to the user saved in AccountStore by posting only account and
     * openType with that user's access token. On code 0 with data the returned user replaces the
     * current one, a success toast is posted, and login(paramMap) runs with the full social params
     * so the session ends as that social login. Without a current user it toasts and stops before
     * any request.
     */
    private void bindDeviceAccount(final Map<String, String> paramMap) {
        MAPIUser mapiUser = AccountStore.getCurrentUser(MAPIAccountActivity.this);
        if (null == mapiUser) {
            showToastInfo(getString(R.string.bbg_tips_account_exception));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        } else {
            String url = ApiEndpoints.getInstance().getAccountsUrl();
            Map<String, String> params = new HashMap<>();
            params.put("account", paramMap.get("account"));
            params.put("openType", paramMap.get("openType"));
            // Authenticates with the token of the stored current user; the response decides which
            // user is saved next.
            HttpManager.getInstance().postWithAccessToken(url, params, mapiUser.getToken(), new JsonCallback() {
                @Override
                public void onError(int errorCode, String detailMessage) {
                    onLoginFailed(detailMessage);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    int code = response.optInt("code", -1);
                    String desc = response.optString("desc");
                    switch (code) {
                        case 0:
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                MAPIUser mapiUser = jsonDataToMAPIUser(data);
                                AccountStore.saveCurrentUser(MAPIAccountActivity.this, mapiUser);

                                // Posted through the handler so the toast runs on the main thread,
                                // whatever thread delivers the network callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastInfo(getString(R.string.bbg_text_bind_account_success));
                                    }
                                });

                                login(paramMap);
                            }
                            break;
                        case 510018:
                            //account_exist
                            onLoginFailed(getString(R.string.bbg_tips_account_exist));
                            break;
                        case 2:
                            // Code 2 here shows the account hint string, not the password error
                            // used by the login flows.
                            onLoginFailed(getString(R.string.bbg_hint_account));
                            break;
                        default:
                            onLoginFailed(desc);
                            break;
                    }
                }
            });
        }

    }

    /**
     * Uses add with no back stack, so this is the root screen. With an empty back stack
     * onBackPressed does nothing.
     */
    public void toSelectLoginFragment() {
        Fragment selectLoginFragment = new SelectLoginFragment();
        fragmentManager.beginTransaction().add(R.id.main_content, selectLoginFragment).commit();
    }


    /**
     * Replaces the content without a back-stack entry, so back from the login form does not return
     * to the previous screen.
     */
    public void toLoginFragment() {
        Fragment loginFragment = new LoginFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, loginFragment).commit();
    }

    /**
     * The flag does not control the back stack; the transaction is always added to it. The flag
     * only decides whether the fragment gets the "action" = "newAccount" argument.
     */
    public void toSignUpFragment(boolean isAddToBackStack) {
        Fragment signUpFragment = new SignUpFragment();
        if (isAddToBackStack) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "newAccount");
            signUpFragment.setArguments(bundle);
        }
        fragmentManager.beginTransaction().replace(R.id.main_content, signUpFragment).addToBackStack(SignUpFragment.TAG).commit();
    }

    /**
     * The back-stack entry is named with SignUpFragment.TAG, the same name toSignUpFragment uses.
     */
    public void toBindFragment() {
        Fragment bindFragment = new DeviceBindingFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, bindFragment).addToBackStack(SignUpFragment.TAG).commit();
    }

    public void toChangePasswordFragment() {
        Fragment changePasswordFragment = new ChangePasswordFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, changePasswordFragment).addToBackStack(ChangePasswordFragment.TAG).commit();
    }

    public void toBindEmailFragment() {
        Fragment bindEmailFragment = new BindEmailFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, bindEmailFragment).addToBackStack(BindEmailFragment.TAG).commit();
    }
    public void toBindPhoneFragment() {
        Fragment bindPhoneFragment = new BindPhoneFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, bindPhoneFragment).addToBackStack(BindPhoneFragment.TAG).commit();
    }
    public void toForgetPasswordFragment() {
        Fragment resetPasswordByPhoneFragment = new ResetPasswordByPhoneFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, resetPasswordByPhoneFragment).addToBackStack(ResetPasswordByPhoneFragment.TAG).commit();
    }
    public void toForgetPasswordByEmailFragment() {
        Fragment forgetPasswordFragment = new ForgetPasswordFragment();
        fragmentManager.beginTransaction().replace(R.id.main_content, forgetPasswordFragment).addToBackStack(ForgetPasswordFragment.TAG).commit();
    }

    /**
     * Only the Facebook login and Google sign-in codes are dispatched to handleOnActivityResult.
     * The provider-install error dialog code only sets the retry flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.logWithCaller("=== onActivityResult, requestCode:" + requestCode);

        if (requestCode == MAPI_FACEBOOK_LOGIN_RC || requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            handleOnActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider install in onPostResume.
            mRetryProviderInstall = true;
        }
    }

    /**
     * Chains two Graph requests. The first asks /me for profile fields. Its callback builds a
     * second request for token_for_business with the current access token and the "fields" bundle.
     * Both results meet in handleFacebookLoginSuccessReq. The loading dialog shown here stays up
     * until that flow reaches onLoginSuccess or onLoginFailed.
     */
    private void getFacebookDetailInfo(final AccessToken token) {

        LoadingDialogManager.getInstance().showLoading(MAPIAccountActivity.this);

        final Bundle bundle = new Bundle();
        bundle.putString("fields", "token_for_business");

        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {


                        // Built inside the first callback so the profile object is available when
                        // the business token arrives.
                        GraphRequest graphRequest = new GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/me?fields=token_for_business",
                                bundle,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        String token_for_business = null;

                                        try {
                                            // getJSONObject can be null on a failed response; any
                                            // exception leaves the token null, which
                                            // handleFacebookLoginSuccessReq reports as a failure.
                                            token_for_business = (String) response.getJSONObject().opt("token_for_business");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        handleFacebookLoginSuccessReq(getFacebookData(object), token_for_business);
                                    }
                                });

                        graphRequest.executeAsync();

                    }
                });

        // The field list is set after construction but before executeAsync, which is when it takes
        // effect.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, name, last_name, email, gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Copies the Graph profile into a Bundle. A null object returns null. A missing "id" makes
     * getString throw, and the catch turns the result into null. Optional fields are copied only
     * when present. A location is reduced to its nested "name", and a location without a name
     * throws and also nulls the whole bundle, which then fails the login.
     */
    private Bundle getFacebookData(JSONObject object) {

        Bundle bundle = null;

        if (null != object) {
            try {
                bundle = new Bundle();
                String id = object.getString("id");
                try {
                    // The picture URL is built from the id; a MalformedURLException returns null
                    // right away instead of a partial bundle.
                    URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
                    LogHelper.logWithCaller("profile_pic" + profile_pic);
                    bundle.putString("profile_pic", profile_pic.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                bundle.putString("fbId", id);
                if (object.has("first_name"))
                    bundle.putString("first_name", object.getString("first_name"));
                if (object.has("name"))
                    bundle.putString("name", object.getString("name"));
                if (object.has("last_name"))
                    bundle.putString("last_name", object.getString("last_name"));
                if (object.has("email"))
                    bundle.putString("email", object.getString("email"));
                if (object.has("gender"))
                    bundle.putString("gender", object.getString("gender"));
                if (object.has("birthday"))
                    bundle.putString("birthday", object.getString("birthday"));
                if (object.has("location"))
                    bundle.putString("location", object.getJSONObject("location").getString("name"));

            } catch (JSONException e) {
                bundle = null;
                LogHelper.logWithCaller("Error parsing JSON");
            }
        }
        return bundle;
    }


    /**
     * Asks for confirmation before the guest login. OK sends the device id as the account with the
     * DEVICE openType through login; Cancel does nothing. setCancelable(false) forces a choice.
     */
    public void deviceLogin() {

        new AlertDialog.Builder(MAPIAccountActivity.this)
                .setMessage(getString(R.string.bbg_text_guest_login_tips))
                .setPositiveButton(R.string.bbg_text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Map<String, String> params = new HashMap<>();
                        params.put("openType", OpenType.DEVICE);
                        params.put("account", DeviceInfo.getDeviceId(MAPIAccountActivity.this));

                        login(params);
                    }
                })
                .setNegativeButton(R.string.bbg_text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false)
                .show();

    }

    /**
     * Each attempt gets a fresh CallbackManager and logs out of any earlier Facebook session
     * first, so a new login dialog appears. logInWithReadPermissions starts the Facebook activity.
     * Its result comes back through onActivityResult, then the CallbackManager, then the callback
     * registered below, so registering after the start still catches it.
     */
    private void doFacebookAccountLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager manager = LoginManager.getInstance();
        manager.logOut();
        manager.logInWithReadPermissions(MAPIAccountActivity.this, Arrays.asList("email"));
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            getFacebookDetailInfo(accessToken);
        }

        // Audience and login behavior are set on the shared LoginManager and also apply to later
        // logins.
        manager.setDefaultAudience(DefaultAudience.FRIENDS);
        manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        manager.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                // A successful login continues with the profile and business-token requests.
                handleLoginResult((LoginResult) o);
            }

            public void handleLoginResult(LoginResult loginResult) {
                getFacebookDetailInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login is shown as a failure; the activity stays open for
                // another choice.
                onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
            }

            @Override
            public void onError(FacebookException e) {
                // The error is recorded in Crashlytics with the method tag before the message is
                // toasted.
                Crashlytics.setString("method", "MAPIAccountActivity:doFacebookAccountLogin");
                Crashlytics.logException(e);
                onLoginFailed(e.getMessage());
            }
        });
    }

    /**
     * Builds a sign-in client that requests email, connects it, and on connection signs out first
     * so the account chooser appears each time. It then starts the sign-in intent with
     * MAPI_GOOGLE_PLUS_LOGIN_RC, whose result reaches handleOnActivityResult.
     */
    private void doGooglePlusLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // One client at a time: the one from an earlier attempt is let go first.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // The loading dialog is dismissed before Google's own UI takes over.
                LoadingDialogManager.getInstance().dismissLoading();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, MAPI_GOOGLE_PLUS_LOGIN_RC);
            }

            @Override
            public void onConnectionSuspended(int i) {
                // A suspended connection fails the attempt, with the cause number appended to the
                // message.
                onLoginFailed("Google onConnection Suspended:" + i);
            }
        });
        mGoogleApiClient.connect();
    }

    /**
     * Facebook codes are passed to the CallbackManager when one exists. For Google, a null result
     * fails with the plain message; an unsuccessful one logs its status and appends the status
     * message to the failure text; a success goes to handleGooglePlusSuccessReq.
     */
    private void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MAPI_FACEBOOK_SHARE_RC:
            case MAPI_FACEBOOK_INVITE_RC:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case MAPI_FACEBOOK_LOGIN_RC:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case MAPI_GOOGLE_PLUS_LOGIN_RC:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result != null) {
                    if (result.isSuccess()) {

                        handleGooglePlusSuccessReq(result.getSignInAccount());
                    } else {
                        LogHelper.logWithCaller("result.getStatus():" + result.getStatus());
                        LogHelper.logWithCaller("result.getStatus() statusCode:" + result.getStatus().getStatusCode());
                        LogHelper.logWithCaller("result.getStatus() statusMessage:" + result.getStatus().getStatusMessage());
                        onLoginFailed(getString(R.string.bbg_text_google_login_fail)+result.getStatus().getStatusMessage());
                    }
                }else{
                    onLoginFailed(getString(R.string.bbg_text_google_login_fail));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Maps a login, register or bind response into a MAPIUser. optString gives "" for a missing
     * key, and isCreate defaults to 1 when absent. The password is never read here; callers set it
     * when they need it. Each call also sets the server id as the AppsFlyer customer id and the
     * Crashlytics user identifier, and the openType as a Crashlytics key.
     */
    private MAPIUser jsonDataToMAPIUser(JSONObject data) {
        String accessToken = data.optString("accessToken");
        String refreshToken = data.optString("refreshToken");
        String openType = data.optString("openType");
        String id = data.optString("id");
        int isCreate = data.optInt("isCreate", 1);
        String account = data.optString("account");
        String email = data.optString("email", "");
        long gameId = data.optInt("gameId");
        String mobile = data.optString("mobile", "");
        String nickName = data.optString("nickName", "");
        AppsFlyerLib.getInstance().setCustomerUserId(id);//AppsFlyer
        Crashlytics.setUserIdentifier(id);
        Crashlytics.setString("openType", openType);
        MAPIUser mapiUser = new MAPIUser();
        mapiUser.setToken(accessToken);
        mapiUser.setRefreshToken(refreshToken);
        mapiUser.setOpenType(openType);
        mapiUser.setId(id);
        mapiUser.setIsCreate(isCreate);
        mapiUser.setEmail(email);
        mapiUser.setAccount(account);
        mapiUser.setGameId(gameId);
        mapiUser.setMobile(mobile);
        mapiUser.setNickName(nickName);
        return mapiUser;
    }

    /**
     * Replays the payment results saved in AccountStore; a null or empty list does nothing. It
     * runs from onLoginSuccess after the new user is saved.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> paymentResults = AccountStore.getPendingPaymentResults(getApplicationContext());
        if (paymentResults != null && paymentResults.size() > 0) {
            for (int j = 0; j < paymentResults.size(); j++) {
                startPaymentService(paymentResults.get(j));
            }
        }
    }

    /**
     * Each result becomes its own startService intent with the handle_payment_result_action action
     * and five extras taken from the PaymentResult.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        // Hand the pending payment result over to DraviZaService
        Intent intent = new Intent(this, DraviZaService.class);
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum", paymentResult.getOrderNum());
        intent.putExtra("payResult", paymentResult.getPayResult());
        intent.putExtra("payToken", paymentResult.getPayToken());
        intent.putExtra("signature", paymentResult.getSignature());
        intent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        startService(intent);
    }

    /**
     * The work is delayed by 300 ms on the main-thread handler. The order is: save the user,
     * replay payments, set loggedIn, publish the access token with ON_LOGIN_SUCCESS, dismiss
     * loading, finish. loggedIn must be set before finish() so onDestroy does not also publish
     * ON_LOGIN_FAILED.
     */
    public void onLoginSuccess(final MAPIUser mapiUser) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountStore.saveCurrentUser(MAPIAccountActivity.this, mapiUser);
                handlePaymentResult();
                loggedIn = true;
                EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, mapiUser.getToken());
                LoadingDialogManager.getInstance().dismissLoading();
                finish();
            }
        }, 300);


    }

    /**
     * Shows the message and closes the loading dialog but keeps the activity open, so the user can
     * retry or choose another method.
     */
    public void onLoginFailed(String message) {
        Toast.makeText(MAPIAccountActivity.this,message,Toast.LENGTH_SHORT).show();
        LoadingDialogManager.getInstance().dismissLoading();
    }


    /**
     * Shows the read-only protocol page in a dialog four 16dp paddings narrower than the screen.
     * The padding uses integer division before the 0.5 rounding. Example: densityDpi 480 gives
     * 480*16/160 = 48 px, so a 1080 px screen gives 1080 - 4*48 = 888 px.
     */
    private void showProtocolDialog() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int textPadding = (int) ((dm.densityDpi * 16 / 160) + 0.5f);
        int width = dm.widthPixels - textPadding * 4;

        View s = getLayoutInflater().inflate(R.layout.bbg_dialog_protocol_layout, null);
        ImageView backLayout = (ImageView) s.findViewById(R.id.back_layout);
        WebView webView = (WebView) s.findViewById(R.id.user_protocol_web_view);
        // Links clicked in the page load in the same WebView instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });

        // The page depends on the game region; any region other than the two listed leaves the
        // WebView empty.
        if ("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())) {
            webView.loadUrl("https://tw.portal.example/service.html");
        } else if ("000082".equals(DraviZaSdk.defaultSdk().getGameRegion())) {
            webView.loadUrl("http://www.portal.example/service.html");
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        CustomDialog.Builder builder = new CustomDialog.Builder(MAPIAccountActivity.this);
        builder.setShowTitle(false);
        builder.setWidth(width);
        builder.setCustomView(s);
        builder.setTitle(getResources().getString(R.string.bbg_title_protocol));
        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
        customDialog.show();

        // Back closes only this dialog; returning false lets the key event continue to other
        // handlers.
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Registers an account with the MD5 hash of the password, plus the phone and verification
     * code. On code 0 it records a registration event with a fixed source tag, saves the typed
     * account and password as a SaveUser, dismisses loading and shows LoginFragment; no automatic
     * login follows. Code 2 shows the account-exists message; other codes show desc.
     */
    public void signUp(final String account, final String password, String tel, String verificationCode) {
        final String encodePassword = Md5Util.md5(password);
        String url = ApiEndpoints.getInstance().getRegisterUrl();
        Map<String, String> signUpParams = new HashMap<>();
        signUpParams.put("openType", OpenType.DRAVIZA);
        signUpParams.put("account", account);
        signUpParams.put("password", encodePassword);
        signUpParams.put("mobile", tel);
        signUpParams.put("verifyCode", verificationCode);
        HttpManager.getInstance().postJson(url, signUpParams, new JsonCallback() {

            @Override
            public void onError(int errorCode, String detailMessage) {
                onLoginFailed(detailMessage);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", -1);
                String desc = response.optString("desc");
                switch (code) {
                    case 0:
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("from", "draviza");
                        AppsFlyerLib.getInstance().trackEvent(MAPIAccountActivity.this, "af_complete_registration", eventValue);

                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(account);
                        saveUser.setPwd(password);
                        AccountStore.saveAccount(MAPIAccountActivity.this, saveUser);


                        LoadingDialogManager.getInstance().dismissLoading();
                        toLoginFragment();
                        break;
                    case 2:
                        onLoginFailed(getString(R.string.bbg_tips_account_exist));
                        break;
                    default:
                        onLoginFailed(desc);
                        break;
                }
            }
        });
    }

    /**
     * Binds an account, hashed password and phone to the user saved in AccountStore, authenticated
     * by that user's token. On code 0 with data the returned user becomes current, with the hash
     * set if its openType is the account type, and the typed credentials are saved as a SaveUser.
     * The flow then moves to LoginFragment. Without a current user it toasts and stops before any
     * request.
     */
    public void bindDeviceToDraviza(final String account, final String password, final String tel, final String verificationCode) {
        MAPIUser mapiUser = AccountStore.getCurrentUser(MAPIAccountActivity.this);
        if (null == mapiUser) {
            showToastInfo(getString(R.string.bbg_tips_account_exception));
            LoadingDialogManager.getInstance().dismissLoading();
            return;
        } else {
            final String encodePassword = Md5Util.md5(password);
            String url = ApiEndpoints.getInstance().getAccountsUrl();
            Map<String, String> params = new HashMap<>();
            params.put("openType", OpenType.DRAVIZA);
            params.put("account", account);
            params.put("password", encodePassword);
            params.put("mobile", tel);
            params.put("verifyCode", verificationCode);

            HttpManager.getInstance().postWithAccessToken(url, params, mapiUser.getToken(), new JsonCallback() {
                @Override
                public void onError(int errorCode, String detailMessage) {
                    onLoginFailed(detailMessage);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    int code = response.optInt("code", -1);
                    String desc = response.optString("desc");
                    switch (code) {
                        case 0:
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                MAPIUser mapiUser = jsonDataToMAPIUser(data);
                                if (OpenType.DRAVIZA.equals(mapiUser.getOpenType())) {
                                    mapiUser.setPassword(encodePassword);
                                }

                                AccountStore.saveCurrentUser(MAPIAccountActivity.this, mapiUser);
                                SaveUser saveUser = new SaveUser();
                                saveUser.setAccount(account);
                                saveUser.setPwd(password);
                                AccountStore.saveAccount(MAPIAccountActivity.this, saveUser);
                                // Toast and loading dismissal go through the handler so they run
                                // on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastInfo(getString(R.string.bbg_text_bind_account_success));
                                        LoadingDialogManager.getInstance().dismissLoading();
                                    }
                                });

                                toLoginFragment();
                            }
                            break;
                        case 2:
                            onLoginFailed(getString(R.string.bbg_hint_account));
                            break;
                        default:
                            onLoginFailed(desc);
                            break;
                    }
                }
            });
        }
    }


    /**
     * An open dialog is closed first. Otherwise back pops the fragment back stack only when it has
     * entries, so on the root chooser back does nothing and the activity is not closed this way.
     */
    @Override
    public void onBackPressed() {
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            super.onBackPressed();
        }
    }

    /**
     * Detaches the receiver, ignoring any error, and disconnects the Google client. A finish
     * without a completed login publishes ON_LOGIN_FAILED. Example: the agreement Cancel button
     * calls finish() with loggedIn false, so the failure is published. A rotation is not finishing
     * and publishes nothing.
     */
    @Override
    protected void onDestroy() {
        try {
            if (accountEventReceiver != null) {
                accountEventReceiver.detach();
            }
        } catch (Exception e) {
            // ignored
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (isFinishing() && !loggedIn) {
            // Closed without a login (close button, protocol refused): the game is told so.
            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, "login canceled");
        }
        super.onDestroy();
    }

    /**
     * With READ_PHONE_STATE already granted it goes straight to deviceLogin. Otherwise it either
     * explains first (OK requests the permission, Cancel does nothing) or requests directly.
     * Either way the outcome arrives in onRequestPermissionsResult.
     */
    private void checkPhoneState() {
        if (ContextCompat.checkSelfPermission(MAPIAccountActivity.this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(MAPIAccountActivity.this,
                    Manifest.permission.READ_PHONE_STATE)) {

                new AlertDialog.Builder(MAPIAccountActivity.this)
                        .setMessage(getString(R.string.bbg_text_need_devices_permission))
                        .setPositiveButton(getString(R.string.bbg_text_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MAPIAccountActivity.this,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        PERMISSIONS_REQUEST_READ_PHONE_STATE);
                            }
                        })
                        .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false)
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(MAPIAccountActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        } else {
            deviceLogin();
        }
    }

    private void showToastInfo(String info) {
        Toast.makeText(MAPIAccountActivity.this, info, Toast.LENGTH_SHORT).show();
    }


    /**
     * Handles only this permission request and ignores the empty arrays of a cancelled request. A
     * grant goes to deviceLogin. A denial with the rationale still allowed loops back to
     * checkPhoneState, which explains and asks again. A denial with no rationale, as after "don't
     * ask again", sends the user to the app settings through openSetting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MAPIAccountActivity.this, permissions[0])) {
                    openSetting(PERMISSIONS_REQUEST_READ_PHONE_STATE);
                } else {
                    checkPhoneState();
                }
            } else {
                deviceLogin();
            }
        }
    }

    /**
     * Offers the system app-details settings screen for this package, started for a result with
     * the given request code; Cancel shows the guest-account-unavailable toast.
     */
    private void openSetting(final int requestCode) {
        new AlertDialog.Builder(MAPIAccountActivity.this)
                .setMessage(getString(R.string.bbg_text_open_permission))
                .setPositiveButton(getString(R.string.bbg_text_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(mIntent, requestCode);
                    }
                })
                .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showToastInfo(getString(R.string.bbg_text_can_not_use_guest_account));
                    }
                }).setCancelable(false)
                .show();
    }


    /**
     * Shows the two agreements, user terms and personal info, in side-by-side WebViews. OK stays
     * disabled until both rows are toggled on. OK stores the agreement, so the next onCreate skips
     * this dialog, and adds the login chooser. Cancel or back finishes the activity, which makes
     * onDestroy publish ON_LOGIN_FAILED.
     */
    private void showProtocolAgreementDialog() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Same integer dp rounding as showProtocolDialog but only two paddings wide. Example: at
        // 480 dpi on a 1080 px screen, width is 1080 - 2*48 = 984 px.
        int textPadding = (int) ((dm.densityDpi * 16 / 160) + 0.5f);
        int width = dm.widthPixels - textPadding * 2;

        View s = getLayoutInflater().inflate(R.layout.mapi_view_protocol_portrait_layout, null);

        int screenOrientation = getResources().getConfiguration().orientation;
        // Tablets and landscape screens use the two-pane layout, each pane taking half the width;
        // 984 px gives 492 px per pane.
        if (ScreenUtils.isTablet(this) || screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            s = getLayoutInflater().inflate(R.layout.mapi_view_protocol_landscape_layout, null);
            RelativeLayout left_layout = (RelativeLayout) s.findViewById(R.id.left_layout);
            RelativeLayout right_layout = (RelativeLayout) s.findViewById(R.id.right_layout);
            left_layout.setLayoutParams(new LinearLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.MATCH_PARENT));
            right_layout.setLayoutParams(new LinearLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        Button cancelBtn = (Button) s.findViewById(R.id.cancel_button);
        final Button okBtn = (Button) s.findViewById(R.id.ok_button);
        okBtn.setEnabled(false);

        final ImageView agreeIcon1 = (ImageView) s.findViewById(R.id.check_agree_iv_1);
        final ImageView agreeIcon2 = (ImageView) s.findViewById(R.id.check_agree_iv_2);

        WebView webView1 = (WebView) s.findViewById(R.id.user_protocol_web_view);
        WebView webView2 = (WebView) s.findViewById(R.id.personal_protocol_web_view);

        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Both agreement URLs come from AccountStore rather than being fixed in this method.
        webView1.loadUrl(AccountStore.getUserProtocolUrl(this));
        webView2.loadUrl(AccountStore.getPersonalProtocolUrl(this));

        final LinearLayout agreeLayout1 = (LinearLayout) s.findViewById(R.id.agree_layout_1);
        final LinearLayout agreeLayout2 = (LinearLayout) s.findViewById(R.id.agree_layout_2);
        agreeLayout1.setClickable(true);
        agreeLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are activity fields, so the toggled state lives as long as the
                // activity, not just the dialog.
                userAgreementCheck = !userAgreementCheck;
                if (userAgreementCheck) {
                    agreeIcon1.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                } else {
                    agreeIcon1.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }

                // Both row listeners repeat this check so the OK button always reflects the pair.
                // Only true and true enables it, with the normal button background; any other pair
                // disables it with a fixed solid color.
                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                } else {
                    okBtn.setEnabled(false);
                    okBtn.setBackgroundColor(0xff2D2D2D);
                }
            }
        });


        agreeLayout2.setClickable(true);
        agreeLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalInfoAgreementCheck = !personalInfoAgreementCheck;
                if (personalInfoAgreementCheck) {
                    agreeIcon2.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                } else {
                    agreeIcon2.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }

                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                } else {
                    okBtn.setEnabled(false);
                    okBtn.setBackgroundColor(0xff2D2D2D);
                }
            }
        });


        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialogManager.getInstance().dismissLoading();
                customDialog.dismiss();
                // RESULT_CANCELED is set before finish so the caller sees the refusal; loggedIn is
                // still false, so onDestroy also publishes the failure event.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialogManager.getInstance().dismissLoading();
                AccountStore.setProtocolAgreed(MAPIAccountActivity.this, true);
                if (customDialog != null) {
                    customDialog.dismiss();
                }
                // The chooser is added only here when the agreement dialog was shown, since
                // onCreate skipped it.
                toSelectLoginFragment();
            }
        });


        CustomDialog.Builder builder = new CustomDialog.Builder(MAPIAccountActivity.this);
        builder.setShowTitle(false);
        builder.setWidth(width);
        builder.setCustomView(s);
        builder.setTitle(getResources().getString(R.string.bbg_title_protocol));
        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LoadingDialogManager.getInstance().dismissLoading();
            }
        });
        customDialog.show();

        // Unlike showProtocolDialog, back here both closes the dialog and finishes the activity,
        // because no login screen exists behind it yet.
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                return false;
            }
        });
    }

    /**
     * Both the login and the bind events reach here; bindingAccountMode, already set, decides what
     * happens to the sign-in result.
     */
    @Override
    public void onProviderInstalled() {
        doGooglePlusLogin();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // A recoverable error shows the Play services dialog with ERROR_DIALOG_REQUEST_CODE, and
        // its result leads to one retry in onPostResume. Cancelling it, or an unrecoverable error,
        // ends the attempt without starting sign-in.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            GooglePlayServicesUtil.showErrorDialogFragment(
                    errorCode,
                    this,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The retry waits until the activity is fully resumed, when the installer may again show
        // its own dialog.
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // Cleared on every resume so each error-dialog result causes at most one retry.
        mRetryProviderInstall = false;
    }

    /**
     * Only the loading dialog is closed; no message is shown and the user stays on the current
     * screen.
     */
    private void onProviderInstallerNotAvailable() {
        LoadingDialogManager.getInstance().dismissLoading();
    }
}

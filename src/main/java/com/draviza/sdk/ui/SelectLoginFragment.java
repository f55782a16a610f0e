/*
 * Shows the login entry screen in one of two panels: with no stored user, a panel of login modes;
 * with a stored user, a panel naming the account type with bind and password actions, plus a
 * three-second countdown that then logs that account in. onCreateView picks the panel from
 * AccountStore's current user and the SDK's game region. onActivityCreated wires the buttons to
 * onClick, which either swaps screens on the host MAPIAccountActivity or publishes numbered events
 * through EventPublisher. The countdown's Timer and task are shared fields; the bind and password
 * actions and onDestroyView stop them, and AutoLoginTask posts each tick back to the view's
 * thread.
 */
package com.draviza.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.NetworkChecker;

import java.util.Timer;
import java.util.TimerTask;

public class SelectLoginFragment extends BaseFragment implements View.OnClickListener {


    /**
     * These are the stored-account panel and the login-mode panel; wherever the code changes them,
     * it shows one and hides the other.
     */
    private LinearLayout accountSelectModeLayout;
    private LinearLayout selectModeLayout;

    private TextView dravizaLoginModeBtn;
    private TextView facebookLoginModeBtn;
    private TextView googleLoginModeBtn;
    private TextView guestLoginBtn;

    private TextView accountTypeText;
    private TextView autoLoginText;
    private Button clearBtn;
    private Button bindAccountBtn;
    private Button bindEmailBtn;
    private Button bindPhoneBtn;
    private Button modifyPwdBtn;

    private ImageView closeBtn;
    /**
     * Seconds left before auto-login; each countdown tick lowers it by one, and it is reset to 3
     * on start and on stop.
     */
    private int autoLoginTime = 3;
    /**
     * Root view from onCreateView; AutoLoginTask posts its ticks to it, so it must be set before
     * the countdown starts.
     */
    private View view;

    public static final String TAG = SelectLoginFragment.class.getName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the timer fields across configuration changes, but
        // onCreateView still runs again and calls startAutoLoginTask again; onDestroyView stops
        // the countdown of the view it belonged to first.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the screen, leaving it for another one or recreating it ends the countdown;
        // onCreateView starts it again for a stored account.
        stopAutoLoginTask();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        view = inflater.inflate(R.layout.bbg_fragment_select_login_layout, null, false);
        selectModeLayout = (LinearLayout) view.findViewById(R.id.select_mode_layout);
        dravizaLoginModeBtn = (TextView) view.findViewById(R.id.login_mode_draviza_btn);
        facebookLoginModeBtn = (TextView) view.findViewById(R.id.login_mode_facebook_btn);
        googleLoginModeBtn = (TextView) view.findViewById(R.id.login_mode_google_btn);
        guestLoginBtn = (TextView) view.findViewById(R.id.guest_login_btn);

        accountSelectModeLayout = (LinearLayout) view.findViewById(R.id.login_account_select_layout);
        accountTypeText = (TextView) view.findViewById(R.id.account_type_text_view);
        clearBtn = (Button) view.findViewById(R.id.clear_btn);
        closeBtn = (ImageView) view.findViewById(R.id.close_button);

        autoLoginText = (TextView) view.findViewById(R.id.auto_login_text);
        bindAccountBtn = (Button) view.findViewById(R.id.bind_account_btn);
        bindEmailBtn = (Button) view.findViewById(R.id.bind_email_btn);
        bindPhoneBtn = (Button) view.findViewById(R.id.bind_phone_btn);
        modifyPwdBtn = (Button) view.findViewById(R.id.modify_password_btn);

        View iconLogo = view.findViewById(R.id.icon_logo);

        String gameId = DraviZaSdk.defaultSdk().getGameId();
        // Game id "6" hides the logo; every other id, including null, shows it.
        int logoVis = "6".equals(gameId)? View.GONE: View.VISIBLE;
        iconLogo.setVisibility(logoVis);
        // A stored user selects the account panel; its open type decides the label and which
        // action buttons appear.
        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if(user != null){
            String type = "";

            // DRAVIZA accounts get password change and the phone button, whose text says bind or
            // change depending on whether a mobile number is stored; the email button appears only
            // while the email is null or empty.
            if("DRAVIZA".equals(user.getOpenType())){
                type = "DRAVIZA";
                if(user.getEmail() == null || "".equals(user.getEmail())){
                    bindEmailBtn.setVisibility(View.VISIBLE);
                }

                if(user.getMobile() == null || "".equals(user.getMobile())){
                    bindPhoneBtn.setText(getString(R.string.bbg_text_bind_phone));
                }else{
                    bindPhoneBtn.setText(getString(R.string.bbg_text_change_bind_phone));
                }
                bindPhoneBtn.setVisibility(View.VISIBLE);

                modifyPwdBtn.setVisibility(View.VISIBLE);
            }else if("DEVICE".equals(user.getOpenType())){
                // Device accounts show a localized label and can always be bound to an account.
                type = getString(R.string.bbg_text_login_device);
                bindAccountBtn.setVisibility(View.VISIBLE);
            }else if("GOOGLE".equals(user.getOpenType())){
                // Google and Facebook accounts offer binding only in region "886852".
                type = "Google";
                if("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())){
                    bindAccountBtn.setVisibility(View.VISIBLE);
                }
            }else if("FACEBOOK".equals(user.getOpenType())){
                type = "FACEBOOK";
                if("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())){
                    bindAccountBtn.setVisibility(View.VISIBLE);
                }
            }else {
                // Any other open type is shown upper-cased, e.g. "abc" becomes "ABC", with no
                // extra buttons.
                type = user.getOpenType().toUpperCase();
            }

            // An empty label, as from an empty open type, leaves both panels untouched and starts
            // no countdown.
            if(!"".equals(type)){
                // For example, type "DRAVIZA" with nickname "abc" gives "DRAVIZA\n(abc)" on two
                // lines.
                if(!"".equals(user.getNickName())){
                    type = String.format("%s\n(%s)",type, user.getNickName());
                }
                accountTypeText.setText(type);
                accountSelectModeLayout.setVisibility(View.VISIBLE);
                selectModeLayout.setVisibility(View.GONE);
                // Auto-login starts only after the account panel has been made visible.
                startAutoLoginTask();
            }
        }else{
            accountSelectModeLayout.setVisibility(View.GONE);
            selectModeLayout.setVisibility(View.VISIBLE);
        }

        // Region "886852" shows the DRAVIZA login button whichever panel is visible.
        if("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())){
            dravizaLoginModeBtn.setVisibility(View.VISIBLE);
        }

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has assigned every view field.
        dravizaLoginModeBtn.setOnClickListener(this);
        facebookLoginModeBtn.setOnClickListener(this);
        googleLoginModeBtn.setOnClickListener(this);
        guestLoginBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        bindAccountBtn.setOnClickListener(this);
        bindEmailBtn.setOnClickListener(this);
        bindPhoneBtn.setOnClickListener(this);
        modifyPwdBtn.setOnClickListener(this);

        // The font is loaded from the app assets on each call and applied only to the Google and
        // Facebook buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        googleLoginModeBtn.setTypeface(font);
        facebookLoginModeBtn.setTypeface(font);
    }

    @Override
    public void onClick(View view) {
        // Each branch matches one view id; a click from any other id does nothing.
        int id = view.getId();

        // Opens LoginFragment in the host's main_content container and adds it to the back stack,
        // so Back returns here; the host must be MAPIAccountActivity.
        if(id == R.id.login_mode_draviza_btn){
            ((MAPIAccountActivity) getActivity()).fragmentManager.beginTransaction()
                    .replace(R.id.main_content, new LoginFragment()).addToBackStack(LoginFragment.TAG).commit();
        }else if(id == R.id.login_mode_facebook_btn){
            // Without a network nothing happens and no message is shown; Google also opens a
            // loading dialog before publishing, while Facebook does not.
            if(NetworkChecker.isNetworkAvailable()){
                loginByFacebook();
            }
        }else if(id == R.id.login_mode_google_btn){
            if(NetworkChecker.isNetworkAvailable()) {
                LoadingDialogManager.getInstance().showLoading(getActivity(), getResources().getString(R.string.bbg_text_loading));
                loginByGoogle();
            }

        }else if(id == R.id.clear_btn){
            switchAccount();
        }else if(id == R.id.bind_account_btn){
            bindAccount();
        }else if(id == R.id.bind_email_btn){
            bindEmail();
        }else if(id == R.id.bind_phone_btn){
            bindPhone();
        }else if(id == R.id.login_button){
            loginCurrentAccount();
        }else if(id == R.id.modify_password_btn){
            modifyPassword();
        }else if(id == R.id.guest_login_btn){
            // Guest login only publishes event 103; nothing else is done here.
            EventPublisher.instance().publish(103);
        }else if(id == R.id.close_button){
            // Finishing the activity destroys this view, which also ends any countdown through
            // onDestroyView.
            getActivity().finish();
        }
    }

    private void bindPhone() {
        // Stops the countdown first so it cannot publish a login while the next screen opens; the
        // other navigation helpers below do the same.
        stopAutoLoginTask();
        ((MAPIAccountActivity) getActivity()).toBindPhoneFragment();
    }

    private void modifyPassword() {
        stopAutoLoginTask();
        ((MAPIAccountActivity) getActivity()).toChangePasswordFragment();
    }

    private void bindEmail() {
        stopAutoLoginTask();
        ((MAPIAccountActivity) getActivity()).toBindEmailFragment();
    }

    private void bindAccount() {
        stopAutoLoginTask();
        // Region "886852" binds through toSignUpFragment(true); other regions use the bind screen.
        if("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())){
            ((MAPIAccountActivity) getActivity()).toSignUpFragment(true);
        }else{
            ((MAPIAccountActivity) getActivity()).toBindFragment();
        }

    }

    private void loginByFacebook(){
        EventPublisher.instance().publish(101);
    }

    private void loginByGoogle(){

        EventPublisher.instance().publish(102);
    }

    private void switchAccount(){
        // Clears the stored user and login info, then shows the login-mode panel again, with the
        // DRAVIZA button in region "886852" as in onCreateView.
        AccountStore.saveCurrentUser(getContext(), null);
        AccountStore.clearLoginInfo(getActivity());
        accountSelectModeLayout.setVisibility(View.GONE);
        selectModeLayout.setVisibility(View.VISIBLE);
        if("886852".equals(DraviZaSdk.defaultSdk().getGameRegion())){
            dravizaLoginModeBtn.setVisibility(View.VISIBLE);
        }
    }

    Timer timer;
    AutoLoginTask timerTask;

    /**
     * Runs the first tick at once and then one per second: from 3 the label shows 2, 1, 0, and the
     * fourth tick, about three seconds after start, logs in.
     */
    private void startAutoLoginTask() {
        autoLoginTime = 3;
        // A new Timer is made on each call, so an existing countdown must be stopped first or its
        // timer keeps running.
        timer = new Timer();
        timerTask = new AutoLoginTask();
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Leaves the timer fields alone when no countdown runs, and always resets the remaining time
     * to 3; purge drops the cancelled task from the timer's queue.
     */
    private void stopAutoLoginTask() {
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }

        autoLoginTime = 3;
    }

    private void loginCurrentAccount(){
        // Reads the stored user again at the moment of login; with none stored, no loading dialog
        // is shown and no event is published.
        MAPIUser user = AccountStore.getCurrentUser(getActivity());
        if(user != null){
            LoadingDialogManager.getInstance().showLoading(getActivity());
            // Event 105 carries the user object to whatever handles the login.
            EventPublisher.instance().publish(105,user);
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so each tick is posted to the view to update the
     * label on the UI thread.
     */
    private class AutoLoginTask extends TimerTask {

        @Override
        public void run() {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Skips ticks that arrive after the fragment is detached, since getResources
                    // would then throw.
                    if(!isAdded()) return;
                    // Zero means the last shown value was 0; the countdown stops before logging
                    // in, so the login is published only once.
                    if(autoLoginTime == 0){
                        stopAutoLoginTask();
                        loginCurrentAccount();
                    }else{
                        autoLoginTime--;
                        autoLoginText.setText(String.format(getResources().getString(R.string.bbg_text_auto_login), autoLoginTime));
                    }
                }
            });
        }
    }
}

/*
 * Walks each account form to its successful end as a person would, checking what the screens, the
 * stored users and the server's records hold afterwards. Sign-up requests a phone code, waits out
 * its countdown and ends on the login screen, filled in and saved. The forgotten-password flows,
 * the password change and the bindings start from users the shared helpers create through the same
 * screens, and most end by logging in or reading the server's record. The last two tests bind a
 * guest, first to a new account through sign-up in bind mode, then through the Facebook and Google
 * buttons.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.util.AccountStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Sign-up, forgotten password, change password, bindings: the account forms, tapped as a person does. */
public class AccountFormsTest extends AccountFormTestBase {

    @Test
    public void signUpWithPhoneCodeSavesTheAccountAndOpensLogin() throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = openLogin();
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.register_button);
        assertTrue(screen(act) instanceof SignUpFragment);

        // region picker
        TextView region = (TextView) act.findViewById(R.id.region_code_selector);
        // The picker starts on the first region; item 1 is the second one, Hong Kong.
        assertEquals("Taiwan (+886)", region.getText().toString());
        click(act, R.id.region_code_selector);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Hong Kong (+852)", region.getText().toString());

        // code button counts down 60 s and comes back
        String phone = phone();
        String code = requestCode(act, R.id.get_verification_code_btn, phone);
        Button getCode = (Button) act.findViewById(R.id.get_verification_code_btn);
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith("s"));
        // After 30 seconds the button is still counting; after 61 in total it is enabled again
        // with its first label, so the countdown lies between 30 and 61 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(getCode.isEnabled());
        assertEquals(str(R.string.bbg_text_get_verify_code), getCode.getText().toString());

        // the agreement dialog (401)
        click(act, R.id.agreement_text_btn);
        // The agreement opens in a dialog holding a web view, and its back control closes it
        // again.
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        WebView page = (WebView) agreement.findViewById(R.id.user_protocol_web_view);
        assertEquals("https://tw.portal.example/service.html", shadowOf(page).getLastLoadedUrl());
        agreement.findViewById(R.id.back_layout).performClick();
        assertFalse(agreement.isShowing());

        String account = account();
        fillSignUp(act, account, "secret1", code);
        click(act, R.id.register_button);
        waitForScreen(act, LoginFragment.class);
        // The login screen comes up filled with the new account in the account field and the
        // password just chosen.
        assertEquals(account, text(act, R.id.email_edit_text));
        assertEquals("secret1", text(act, R.id.password_edit_text));
        List<SaveUser> saved = AccountStore.getSavedUsers(act);
        // The new account is the last of the saved users.
        assertEquals(account, saved.get(saved.size() - 1).getAccount());
        assertEquals(phone, server.getUser("DRAVIZA", account).getString("mobile"));
    }

    @Test
    public void forgottenPasswordByPhoneRefusesAWrongConfirmationThenResets() throws Exception {
        String account = account();
        String phone = phone();
        MAPIAccountActivity act = signUpThroughScreens(account, "secret1", phone);
        click(act, R.id.find_password_text_view);
        assertTrue(screen(act) instanceof ResetPasswordByPhoneFragment);
        type(act, R.id.account_edit_text, account);
        String code = requestCode(act, R.id.get_verification_code_btn, phone);
        type(act, R.id.captcha_edit_text, code);
        type(act, R.id.new_pwd_edit_text, "newpass1");
        type(act, R.id.confirm_password_edit_text, "newpass2");
        click(act, R.id.button);
        // Read straight after the tap with no wait, so the mismatch is refused locally before any
        // request is made.
        assertEquals(str(R.string.bbg_tips_confirm_password_different), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(act) instanceof ResetPasswordByPhoneFragment);

        type(act, R.id.confirm_password_edit_text, "newpass1");
        click(act, R.id.button);
        waitForScreen(act, LoginFragment.class);
        assertEquals("password reset", ShadowToast.getTextOfLatestToast());
        type(act, R.id.password_edit_text, "newpass1");
        // Logging in with the new password shows the reset took effect on the server.
        loginAndWait(act);
    }

    @Test
    public void bindEmailThenForgottenPasswordByEmail() throws Exception {
        String account = account();
        MAPIAccountActivity act = storedDravizaUser(account, "secret1", phone());
        String email = account + "@mail.example.com";
        typeEmailCode(act, email);
        assertTrue(screen(act) instanceof BindEmailFragment);
        click(act, R.id.bind_email_button);
        waitForScreen(act, SelectLoginFragment.class);
        assertEquals("email bound", ShadowToast.getTextOfLatestToast());
        // The server's record now holds the bound address.
        assertEquals(email, server.getUser("DRAVIZA", account).getString("email"));

        // forgotten password by email: login screen -> by phone -> by email
        click(act, R.id.clear_btn);
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.find_password_text_view);
        click(act, R.id.reset_pwd_by_email_button);
        assertTrue(screen(act) instanceof ForgetPasswordFragment);
        type(act, R.id.email_edit_text, email);
        type(act, R.id.account_edit_text, account);
        click(act, R.id.button);
        waitForScreen(act, LoginFragment.class);
        assertEquals("a new password was sent to " + email, ShadowToast.getTextOfLatestToast());
        // The last thing mailed to the address is the new password, typed here to log in with it.
        type(act, R.id.password_edit_text, server.getLastCode(email));
        loginAndWait(act);
    }

    @Test
    public void changePasswordForgetsTheUserAndSavesTheNewPassword() throws Exception {
        String account = account();
        MAPIAccountActivity act = storedDravizaUser(account, "secret1", phone());
        click(act, R.id.modify_password_btn);
        assertTrue(screen(act) instanceof ChangePasswordFragment);
        type(act, R.id.old_password_edit_text, "secret1");
        type(act, R.id.new_password_edit_text, "secret2");
        type(act, R.id.confirm_password_edit_text, "secret2");
        click(act, R.id.change_password_button);
        waitForScreen(act, SelectLoginFragment.class);
        assertEquals("password changed", ShadowToast.getTextOfLatestToast());
        // The password change clears the current user, so the player must log in again.
        assertNull(AccountStore.getCurrentUser(act));
        List<SaveUser> saved = AccountStore.getSavedUsers(act);
        assertEquals(account, saved.get(saved.size() - 1).getAccount());
        // The saved entry for the account now carries the new password.
        assertEquals("secret2", saved.get(saved.size() - 1).getPwd());
        // the select screen shows the login modes; the saved account logs in with the new password
        assertEquals(View.VISIBLE, act.findViewById(R.id.select_mode_layout).getVisibility());
        click(act, R.id.login_mode_draviza_btn);
        // The login form is filled from that saved entry, with the new password.
        assertEquals("secret2", text(act, R.id.password_edit_text));
        loginAndWait(act);
    }

    @Test
    public void bindPhoneSendsACodeAndBinds() throws Exception {
        String account = account();
        MAPIAccountActivity act = storedDravizaUser(account, "secret1", phone());
        // The user already has a phone from sign-up, so the button offers to change the binding.
        assertEquals(str(R.string.bbg_text_change_bind_phone), text(act, R.id.bind_phone_btn));
        click(act, R.id.bind_phone_btn);
        assertTrue(screen(act) instanceof BindPhoneFragment);
        String phone = phone();
        type(act, R.id.verify_code_edit_text, requestCode(act, R.id.get_phone_verify_code_btn, phone));
        click(act, R.id.bind_phone_button);
        waitForScreen(act, SelectLoginFragment.class);
        assertEquals("phone bound", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, server.getUser("DRAVIZA", account).getString("mobile"));
    }

    @Test
    public void guestBoundToANewAccountThroughSignUpInBindMode() throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = storedGuest();
        // The guest's id is kept to check that binding keeps it.
        String guestId = AccountStore.getCurrentUser(act).getId();
        click(act, R.id.bind_account_btn);
        assertTrue(screen(act) instanceof SignUpFragment);
        assertEquals(str(R.string.bbg_text_bind_account), text(act, R.id.title_view));
        String account = account();
        String phone = phone();
        fillSignUp(act, account, "secret1", requestCode(act, R.id.get_verification_code_btn, phone));
        click(act, R.id.register_button);
        waitForScreen(act, LoginFragment.class);
        assertEquals(str(R.string.bbg_text_bind_account_success), ShadowToast.getTextOfLatestToast());
        MAPIUser user = AccountStore.getCurrentUser(act);
        assertEquals("DRAVIZA", user.getOpenType());
        assertEquals(guestId, user.getId());
        // The new account takes over the guest's id, both on the device and on the server.
        assertEquals(guestId, server.getUser("DRAVIZA", account).getString("id"));
        assertEquals(account, text(act, R.id.email_edit_text));
    }

    @Test
    public void bindingScreenButtonsStartFacebookAndGoogle() throws Exception {
        MAPIAccountActivity act = storedGuest();
        click(act, R.id.bind_account_btn);
        assertTrue(screen(act) instanceof DeviceBindingFragment);

        click(act, R.id.login_mode_facebook_btn);
        Intent facebook = shadowOf(act).getNextStartedActivity();
        // Only the target class is checked: it must be an activity in the com.facebook package.
        assertTrue(String.valueOf(facebook), facebook != null
                && facebook.getComponent().getClassName().startsWith("com.facebook."));

        // The dialog shown before the tap, so the wait below needs a new dialog rather than an old
        // one still up.
        final Dialog before = ShadowDialog.getLatestDialog();
        click(act, R.id.login_mode_google_btn);
        waitFor("Play services dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != before && d.isShowing();
            }
        });
    }
}

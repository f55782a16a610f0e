/*
 * Drives the account forms through their real views and checks each input rule and each server
 * refusal a form can meet. Most tests open the login screen through the shared helpers, go to one
 * form, type a bad value, tap, and expect the matching toast with the same screen still shown and
 * no loading dialog up. Only after every local check passes does a request reach the server, so
 * refusals from the server are tested last in each form. The final test taps a button and goes
 * back at once, so the reply lands after its screen is gone.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.util.AccountStore;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The input checks of the account forms and the server refusals they handle. */
public class AccountFormRulesTest extends AccountFormTestBase {

    /**
     * The server's refusal message for a bad verification code, shared by sign-up, bind-mode
     * sign-up and both binding forms.
     */
    private static final String WRONG_CODE = "wrong or expired verification code";

    @Test
    public void signUpChecksPhoneAccountPasswordAgreementAndServerRefusals() throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = openLogin();
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.register_button);
        type(act, R.id.phone_edit_text, "   ");
        // Three spaces count as an empty phone number, so the code request is refused before
        // anything is sent.
        refused(act, R.id.get_verification_code_btn, str(R.string.bbg_tips_phone_num_can_not_empty));
        String phone = phone();
        String code = requestCode(act, R.id.get_verification_code_btn, phone);

        // the stored request keeps the countdown going when the screen is opened again
        click(act, R.id.back_layout);
        click(act, R.id.register_button);
        Button getCode = (Button) act.findViewById(R.id.get_verification_code_btn);
        assertFalse(getCode.isEnabled());
        // The button shows the remaining seconds, for example "59s", while it stays disabled.
        assertTrue(getCode.getText().toString().matches("\\d+s"));

        type(act, R.id.phone_edit_text, phone);
        type(act, R.id.captcha_edit_text, code);
        // a letter, then 5 to 17 letters, digits or _
        for (String bad : new String[]{"1abcde", "a1234", "a123456789012345678", "abc-de1"}) {
            type(act, R.id.account_edit_text, bad);
            refused(act, R.id.register_button, str(R.string.bbg_tips_account_format_error));
        }
        String account = account();
        type(act, R.id.account_edit_text, account);
        // Five characters are too short, and six spaces are refused the same way, so spaces alone
        // do not make a valid password.
        for (String bad : new String[]{"12345", "      "}) {
            type(act, R.id.password_edit_text, bad);
            refused(act, R.id.register_button, str(R.string.bbg_tips_password_format_error));
        }
        type(act, R.id.password_edit_text, "secret1");
        // With every field valid, the unticked agreement box is the last local check left.
        refused(act, R.id.register_button, "請閱讀並同意《用戶協議》");

        act.findViewById(R.id.agreement_check_box).performClick();
        // Types a six-digit code that is sure to differ from the real one: "111111" if the real
        // code is "000000", otherwise "000000".
        type(act, R.id.captcha_edit_text, code.equals("000000") ? "111111" : "000000");
        refused(act, R.id.register_button, WRONG_CODE);
        type(act, R.id.captcha_edit_text, code);
        click(act, R.id.register_button);
        waitForScreen(act, LoginFragment.class);

        // the same account again: taken (the server checks it before the code)
        click(act, R.id.register_button);
        // The code "123456" is never checked, because the taken account is refused first.
        fillSignUp(act, account, "secret1", "123456");
        type(act, R.id.phone_edit_text, phone);
        refused(act, R.id.register_button, str(R.string.bbg_tips_account_exist));
    }

    @Test
    public void bindModeSignUpRefusedByTheServerKeepsTheGuest() throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = storedGuest();
        click(act, R.id.bind_account_btn);
        fillSignUp(act, account(), "secret1", "123456");
        type(act, R.id.phone_edit_text, phone());
        refused(act, R.id.register_button, WRONG_CODE);
        // A refused bind leaves the stored guest as it was, still of open type DEVICE.
        assertEquals("DEVICE", AccountStore.getCurrentUser(act).getOpenType());
    }

    @Test
    public void forgottenPasswordFormsCheckTheirFieldsAndShowTheServersRefusal() throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = openLogin();
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.find_password_text_view);
        // by phone
        refused(act, R.id.get_verification_code_btn, str(R.string.bbg_tips_phone_num_can_not_empty));
        type(act, R.id.account_edit_text, "1abcde");
        // The account is checked before the phone number, which is still empty here.
        refused(act, R.id.button, str(R.string.bbg_tips_account_format_error));
        type(act, R.id.account_edit_text, account());
        refused(act, R.id.button, str(R.string.bbg_tips_phone_num_can_not_empty));
        type(act, R.id.phone_edit_text, phone());
        refused(act, R.id.button, str(R.string.bbg_tips_password_can_not_empty));
        type(act, R.id.new_pwd_edit_text, "newpass1");
        // A new password without its confirmation still gets the empty-password message, so both
        // fields must be filled.
        refused(act, R.id.button, str(R.string.bbg_tips_password_can_not_empty));
        type(act, R.id.confirm_password_edit_text, "newpass1");
        refused(act, R.id.button, str(R.string.bbg_tips_verify_code_can_not_empty));
        type(act, R.id.captcha_edit_text, "123456");
        // Every local check has passed, so the request goes out and the server's own refusal is
        // the toast.
        refused(act, R.id.button, "unknown account");

        // by email
        click(act, R.id.reset_pwd_by_email_button);
        // An empty address, an address with no dot after the @, and an address with no @ are all
        // refused.
        for (String bad : new String[]{"", "a@b", "name.mail.example.com"}) {
            type(act, R.id.email_edit_text, bad);
            refused(act, R.id.button, str(R.string.bbg_tips_email_format_error));
        }
        type(act, R.id.email_edit_text, "name@mail.example.com");
        type(act, R.id.account_edit_text, "a1234");
        refused(act, R.id.button, str(R.string.bbg_tips_account_format_error));
        type(act, R.id.account_edit_text, account());
        refused(act, R.id.button, "unknown account");
    }

    @Test
    public void changePasswordAndBindingsCheckTheirFieldsAndShowTheServersRefusal() throws Exception {
        // storedDravizaUser sets up the region itself through signUpThroughScreens, so this test
        // does not call initSdk.
        MAPIAccountActivity act = storedDravizaUser(account(), "secret1", phone());
        // change password: every field 6 or more, new twice the same, the old one right
        click(act, R.id.modify_password_btn);
        // Each row has exactly one field that is too short: the old password, the new one with its
        // confirmation, then a confirmation of two spaces.
        String[][] tooShort = {{"12345", "secret2", "secret2"}, {"secret1", "12345", "12345"}, {"secret1", "secret2", "  "}};
        for (String[] p : tooShort) {
            typePasswords(act, p[0], p[1], p[2]);
            refused(act, R.id.change_password_button, str(R.string.bbg_tips_password_format_error));
        }
        typePasswords(act, "secret1", "secret2", "secret3");
        refused(act, R.id.change_password_button, str(R.string.bbg_tips_confirm_password_different));
        typePasswords(act, "secret9", "secret2", "secret2");
        refused(act, R.id.change_password_button, "old password is wrong");
        // Kept so it can be restored after the no-user case below; the wrong old password left the
        // stored user unchanged.
        MAPIUser user = AccountStore.getCurrentUser(act);
        assertEquals("DRAVIZA", user.getOpenType());
        // no stored user (forgotten meanwhile): it says so and sends nothing
        AccountStore.saveCurrentUser(act, null);
        typePasswords(act, "secret1", "secret2", "secret2");
        refused(act, R.id.change_password_button, str(R.string.bbg_tips_account_exception));
        // Puts the user back so the binding forms below run as a logged-in account again.
        AccountStore.saveCurrentUser(act, user);
        click(act, R.id.back_layout);

        // bind email
        click(act, R.id.bind_email_btn);
        type(act, R.id.email_edit_text, "a@b");
        refused(act, R.id.get_email_verify_code_btn, str(R.string.bbg_tips_email_format_error));
        // The bind button checks the address itself, even without a code request first.
        refused(act, R.id.bind_email_button, str(R.string.bbg_tips_email_format_error));
        type(act, R.id.email_edit_text, "name@mail.example.com");
        type(act, R.id.verify_code_edit_text, " ");
        refused(act, R.id.bind_email_button, str(R.string.bbg_tips_verify_code_can_not_empty));
        type(act, R.id.verify_code_edit_text, "123456");
        refused(act, R.id.bind_email_button, WRONG_CODE);
        click(act, R.id.back_layout);

        // bind phone
        click(act, R.id.bind_phone_btn);
        refused(act, R.id.get_phone_verify_code_btn, str(R.string.bbg_tips_phone_num_can_not_empty));
        refused(act, R.id.bind_phone_button, str(R.string.bbg_tips_phone_num_can_not_empty));
        type(act, R.id.phone_edit_text, phone());
        refused(act, R.id.bind_phone_button, str(R.string.bbg_tips_verify_code_can_not_empty));
        type(act, R.id.verify_code_edit_text, "123456");
        refused(act, R.id.bind_phone_button, WRONG_CODE);
    }

    @Test
    public void repliesThatComeAfterThePlayerWentBackChangeNoScreen() throws Exception {
        String account = account();
        MAPIAccountActivity act = storedDravizaUser(account, "secret1", phone());
        // bind email: sent, then back before the answer
        String email = account + "@mail.example.com";
        typeEmailCode(act, email);
        tapThenGoBack(act, R.id.bind_email_button);
        waitForToast("email bound");
        // Gives any late screen change time to happen before checking that the reply did not move
        // the player.
        idle(100);
        assertTrue(screen(act) instanceof SelectLoginFragment);

        // sign-up code asked for, then back: the request is kept for the next visit
        click(act, R.id.clear_btn);
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.register_button);
        // A code request stored by an earlier step keeps the button disabled; 61 seconds outlast
        // its 60-second countdown.
        if (!act.findViewById(R.id.get_verification_code_btn).isEnabled()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        final String phone = phone();
        type(act, R.id.phone_edit_text, phone);
        tapThenGoBack(act, R.id.get_verification_code_btn);
        // The request made just before going back is stored with this phone number, so the next
        // visit resumes its countdown.
        waitFor("kept code request", new Callable<Boolean>() {
            public Boolean call() { return AccountStore.getRegisterVerify(game) != null && phone.equals(AccountStore.getRegisterVerify(game).getPhone()); }
        });
        idle(100);
        assertTrue(screen(act) instanceof LoginFragment);

        // new password by email asked for, then back
        click(act, R.id.find_password_text_view);
        click(act, R.id.reset_pwd_by_email_button);
        type(act, R.id.email_edit_text, email);
        type(act, R.id.account_edit_text, account);
        tapThenGoBack(act, R.id.button);
        waitForToast("a new password was sent to " + email);
        idle(100);
        // Back from the email form returns to the phone form, and the late reply does not navigate
        // to the login screen.
        assertTrue(screen(act) instanceof ResetPasswordByPhoneFragment);
    }

    /**
     * Taps without idling, so the reply is still pending when back is pressed;
     * executePendingTransactions applies the pop at once, before the reply arrives.
     */
    private static void tapThenGoBack(MAPIAccountActivity act, int button) {
        act.findViewById(button).performClick();
        act.onBackPressed();
        act.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Fills the three fields of the change-password form in their on-screen order: old, new,
     * confirmation.
     */
    private static void typePasswords(MAPIAccountActivity act, String old, String now, String confirm) {
        type(act, R.id.old_password_edit_text, old);
        type(act, R.id.new_password_edit_text, now);
        type(act, R.id.confirm_password_edit_text, confirm);
    }
}

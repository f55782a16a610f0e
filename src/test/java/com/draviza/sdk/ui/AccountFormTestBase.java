package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.game.example.GameTestBase;
import com.game.platform.PlatformDraviza;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the account-form tests share: the game's login call and the screen it opens, taps and typing
 * on the real views, and the ways to a stored user (sign-up and login, guest login) through the screens.
 */
public abstract class AccountFormTestBase extends GameTestBase {

    private static int seq;

    static String phone() {
        return String.format("09%08d%d", System.nanoTime() % 100000000L, seq++);
    }

    static String account() {
        return String.format("u%07dx%d", System.nanoTime() % 10000000L, seq++);
    }

    private ActivityController<MAPIAccountActivity> shown;

    /** The game's login call, and the login screen it starts. */
    MAPIAccountActivity openLogin() throws Exception {
        if (shown != null && !shown.get().isDestroyed()) {
            // the player closes the screen left open
            shown.get().finish();
            shown.pause().stop().destroy();
        }
        PlatformDraviza.login(1);
        idle(50);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MAPIAccountActivity.class.getName(), intent.getComponent().getClassName());
        shown = track(Robolectric.buildActivity(MAPIAccountActivity.class, intent)).setup();
        return shown.get();
    }

    static void click(Activity act, int id) throws Exception {
        act.findViewById(id).performClick();
        idle(60);
    }

    static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static Fragment screen(MAPIAccountActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Opens sign-up from the select screen (region 886852), signs up; ends on the login screen. */
    MAPIAccountActivity signUpThroughScreens(String account, String password, String phone) throws Exception {
        initSdk("886852");
        MAPIAccountActivity act = openLogin();
        click(act, R.id.login_mode_draviza_btn);
        click(act, R.id.register_button);
        fillSignUp(act, account, password, requestCode(act, R.id.get_verification_code_btn, phone));
        click(act, R.id.register_button);
        waitForScreen(act, LoginFragment.class);
        return act;
    }

    /** Signs up and logs in through the screens, then reopens the login screen with the user stored. */
    MAPIAccountActivity storedDravizaUser(String account, String password, String phone) throws Exception {
        loginAndWait(signUpThroughScreens(account, password, phone));
        return openLogin();
    }

    /** Guest login through the screens, then the login screen reopened with the guest stored. */
    MAPIAccountActivity storedGuest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MAPIAccountActivity act = openLogin();
        click(act, R.id.guest_login_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFinish(act);
        return openLogin();
    }

    void loginAndWait(MAPIAccountActivity act) throws Exception {
        click(act, R.id.login_button);
        waitForFinish(act);
    }

    /** Waits until the login screen closes itself, then destroys it as the system would. */
    void waitForFinish(final Activity act) throws Exception {
        waitFor("logged in", new Callable<Boolean>() {
            public Boolean call() { return act.isFinishing(); }
        });
        shown.pause().stop().destroy();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Taps the button; the screen must refuse with that message (its own or the server's), stay, and
     * leave no loading dialog up.
     */
    static void refused(MAPIAccountActivity act, int button, String message) throws Exception {
        Fragment before = screen(act);
        ShadowToast.reset();
        click(act, button);
        waitForToast(message);
        assertSame(before, screen(act));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());
    }

    static void waitForScreen(final MAPIAccountActivity act, final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() { return type.isInstance(screen(act)); }
        });
    }

    static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    /**
     * Types the phone number, taps "get code" (waiting out a running countdown first, as a person
     * must) and returns the code the server stand-in sent.
     */
    static String requestCode(Activity act, int button, String phone) throws Exception {
        final View getCode = act.findViewById(button);
        if (!getCode.isEnabled()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        type(act, R.id.phone_edit_text, phone);
        click(act, button);
        waitFor("countdown", new Callable<Boolean>() {
            public Boolean call() { return !getCode.isEnabled(); }
        });
        return server.getLastCode(phone);
    }

    /** Opens bind email from the select screen and types the code the server stand-in mailed. */
    static void typeEmailCode(MAPIAccountActivity act, String email) throws Exception {
        click(act, R.id.bind_email_btn);
        type(act, R.id.email_edit_text, email);
        click(act, R.id.get_email_verify_code_btn);
        waitForToast("verification code sent to " + email);
        type(act, R.id.verify_code_edit_text, server.getLastCode(email));
    }

    static void fillSignUp(Activity act, String account, String password, String code) {
        type(act, R.id.account_edit_text, account);
        type(act, R.id.password_edit_text, password);
        type(act, R.id.captcha_edit_text, code);
        act.findViewById(R.id.agreement_check_box).performClick();
    }
}

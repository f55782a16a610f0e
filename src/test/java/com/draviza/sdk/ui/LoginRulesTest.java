package com.draviza.sdk.ui;

import static com.draviza.sdk.ui.LoginJobsTest.awaitLua;
import static com.draviza.sdk.ui.LoginJobsTest.login;
import static com.draviza.sdk.ui.LoginJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.draviza.sdk.R;
import com.draviza.sdk.util.AccountStore;
import com.draviza.stub.SdkServerStandIn;
import com.game.example.GameTestBase;
import com.game.platform.PlatformDraviza;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The first-run protocol dialog, and the rules the login jobs rest on. Its server's client
 * configuration names both agreement urls, so the login screen asks for the agreement until given.
 */
public class LoginRulesTest extends GameTestBase {

    /**
     * The permission that guest login asks for; the tests deny it, grant it and set its rationale
     * flag under this one name.
     */
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private final List<ActivityController<MAPIAccountActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void serverWithProtocolUrls() throws Exception {
        // Starts from the usual client configuration and adds the two protocol urls, then assigns
        // the shared server field and starts that server once before any test in the class runs.
        Map<String, Object> config = clientConfig();
        config.put("userProtocolUrl", "http://127.0.0.1/user-agreement");
        config.put("personalProtocolUrl", "http://127.0.0.1/privacy");
        server = new SdkServerStandIn(config, null);
        server.start();
    }

    /** Except in the first-run test, the player agreed on an earlier run. */
    @Before
    public void agreedEarlier() {
        // This runs before every test, so a test that wants the dialog must clear the flag after
        // this point, as the first-run test does.
        AccountStore.setProtocolAgreed(game, true);
    }

    @After
    public void closeScreens() {
        // Closes the screens collected during the test through the shared helper, passing false as
        // its second argument.
        LoginJobsTest.closeFinished(screens, false);
    }

    private MAPIAccountActivity openLogin(int luaFunc) {
        // Each call passes its own luaFunc number, and the screen goes into screens so that it is
        // closed after the test.
        return LoginJobsTest.openLogin(game, screens, luaFunc);
    }

    /**
     * Clicks one AlertDialog button, such as DialogInterface.BUTTON_POSITIVE, and then idles so
     * that the click's follow-up, such as a toast or a started activity, has happened before the
     * caller asserts.
     */
    private static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        idle(100);
    }

    @Test
    public void protocolDialogNeedsBothAgreementsAndCancelClosesTheScreen() throws Exception {
        // A guest login first stores a user. Only then is the agreement flag cleared, since the
        // @Before step had set it.
        LoginJobsTest.guestLogin(game, screens, 10);
        AccountStore.setProtocolAgreed(game, false);
        MAPIAccountActivity screen = openLogin(1);
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        // the stored user is not logged in behind the open dialog
        idle(4500);
        // The single bridge call is the one from the guest login above; while the dialog is open
        // the new screen adds no call and shows no fragment.
        assertEquals(1, Cocos2dxLuaJavaBridge.getCalls().size());
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
        // Cancel dismisses the dialog and finishes the screen, and leaves the agreement
        // unrecorded.
        protocol.findViewById(R.id.cancel_button).performClick();
        assertFalse(protocol.isShowing());
        assertTrue(screen.isFinishing());
        assertFalse(AccountStore.hasAgreedProtocol(game));

        // A second screen asks again because cancel stored nothing.
        screen = openLogin(2);
        protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        // OK is enabled only while both agree rows are ticked: ticking row 1 leaves it disabled,
        // ticking row 2 enables it, unticking row 1 disables it, and ticking row 1 again enables
        // it before the click.
        assertFalse(protocol.findViewById(R.id.ok_button).isEnabled());
        protocol.findViewById(R.id.agree_layout_1).performClick();
        assertFalse(protocol.findViewById(R.id.ok_button).isEnabled());
        protocol.findViewById(R.id.agree_layout_2).performClick();
        assertTrue(protocol.findViewById(R.id.ok_button).isEnabled());
        protocol.findViewById(R.id.agree_layout_1).performClick();
        assertFalse(protocol.findViewById(R.id.ok_button).isEnabled());
        protocol.findViewById(R.id.agree_layout_1).performClick();
        protocol.findViewById(R.id.ok_button).performClick();
        idle(100);
        assertFalse(protocol.isShowing());
        // Confirming stores the agreement, and the screen then shows SelectLoginFragment as its
        // only fragment in main_content.
        assertTrue(AccountStore.hasAgreedProtocol(game));
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelectLoginFragment);
        // Clearing the stored user brings the guest login button back into view.
        tap(screen, R.id.clear_btn);
        assertTrue(screen.findViewById(R.id.guest_login_btn).isShown());

        // Counting the shown dialogs before and after proves that a third screen opens no protocol
        // dialog once the agreement is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        screen = openLogin(3);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelectLoginFragment);
    }

    @Test
    public void accountLoginRefusesEmptyInputAndWrongPasswordAndKeepsNoAccountUnremembered() throws Exception {
        initSdk("886852");
        LoginJobsTest.registerAccount("player9", "secret9", "0911000009");
        MAPIAccountActivity screen = LoginJobsTest.showingLoginForm(openLogin(4));
        // the eye shows the typed password, cursor at its end, and a second tap hides it again
        EditText password = (EditText) screen.findViewById(R.id.password_edit_text);
        password.setText("secret9");
        tap(screen, R.id.show_hidden_password_image_view);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // 7 is the length of "secret9", so the cursor sits after the last character once the
        // password is revealed.
        assertEquals(7, password.getSelectionStart());
        tap(screen, R.id.show_hidden_password_image_view);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // An empty or blank account gives the account-format toast, and a blank password gives the
        // empty-password toast, so spaces alone count as no input in either field.
        login(screen, "", "secret9");
        assertEquals(screen.getString(R.string.bbg_tips_account_format_error), ShadowToast.getTextOfLatestToast());
        login(screen, "   ", "secret9");
        assertEquals(screen.getString(R.string.bbg_tips_account_format_error), ShadowToast.getTextOfLatestToast());
        login(screen, "player9", " ");
        assertEquals(screen.getString(R.string.bbg_tips_password_can_not_empty), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps earlier messages out of the checks that follow.
        ShadowToast.reset();

        login(screen, "player9", "secret8");
        final String wrong = screen.getString(R.string.bbg_tips_account_or_pwd_error);
        // The server's answer comes back asynchronously, so the test polls until the toast shows
        // the account-or-password error.
        waitFor("wrong password", new Callable<Boolean>() {
            public Boolean call() { return wrong.equals(ShadowToast.getTextOfLatestToast()); }
        });
        // After the refusal the latest dialog is closed, no user is stored and the screen stays
        // open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AccountStore.getCurrentUser(screen));
        assertFalse(screen.isFinishing());

        // "remember user" unticked: the login succeeds but the account is not kept.
        tap(screen, R.id.remember_user_check_box);
        login(screen, "player9", "secret9");
        awaitLua(1);
        assertEquals("player9", AccountStore.getCurrentUser(screen).getAccount());
        // The saved-users list stays empty because "remember user" was unticked before this
        // successful login.
        assertTrue(AccountStore.getSavedUsers(screen).isEmpty());
    }

    @Test
    public void guestLoginWithoutThePermissionExplainsOrSendsToTheSettings() throws Exception {
        // The permission is denied at the application level, so the guest button has to request
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE_STATE);
        MAPIAccountActivity screen = openLogin(5);
        // Refused without a rationale: the settings dialog; its cancel tells guest login is out.
        tap(screen, R.id.guest_login_btn);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(PHONE_STATE, asked.requestedPermissions[0]);
        // The test answers the request itself with a denial. With no rationale flag set, the
        // screen shows the settings dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.bbg_text_open_permission), shadowOf(settings).getMessage());
        press(settings, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(screen.getString(R.string.bbg_text_can_not_use_guest_account), ShadowToast.getTextOfLatestToast());
        // A second denial brings up the settings dialog again; its positive button opens this
        // app's details page in the system settings.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + screen.getPackageName(), opened.getDataString());

        // With a rationale: explained, asked again (and again after a refusal), then granted.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE_STATE, true);
        // With the rationale flag set, the tap shows an explaining dialog instead of the settings
        // dialog.
        tap(screen, R.id.guest_login_btn);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.bbg_text_need_devices_permission), shadowOf(rationale).getMessage());
        press(rationale, DialogInterface.BUTTON_POSITIVE);
        // The positive button on the rationale dialog raises a new permission request, a different
        // object from the first one.
        assertTrue(shadowOf(screen).getLastRequestedPermission() != asked);
        // Another denial while the rationale flag holds shows a fresh rationale dialog, not the
        // settings dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() != rationale);
        assertEquals(screen.getString(R.string.bbg_text_need_devices_permission),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The grant is made in the shadow and in the result alike, which leads to the guest-login
        // confirm dialog; accepting it logs in with open type DEVICE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.bbg_text_guest_login_tips), shadowOf(confirm).getMessage());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        awaitLua(1);
        assertEquals("DEVICE", AccountStore.getCurrentUser(screen).getOpenType());
    }

    @Test
    public void googleAccountTakenByAnotherUserIsNotBound() throws Exception {
        // A first user signs in with Google id g-4004 and logs out, and then a guest logs in; the
        // guest's id is kept for the comparison below.
        LoginJobsTest.playGoogleSignIn(openLogin(6), "g-4004", "Cy");
        awaitLua(1);
        PlatformDraviza.logout(7);
        String guestId = AccountStore.getCurrentUser(LoginJobsTest.guestLogin(game, screens, 8)).getId();

        MAPIAccountActivity screen = openLogin(9);
        tap(screen, R.id.bind_account_btn);
        LoginJobsTest.googleButtonUntilPlayServicesDialog(screen, R.id.login_mode_google_btn);
        // After that dialog is dismissed with back, the same Google account g-4004 is offered for
        // binding to the guest.
        ShadowDialog.getLatestDialog().onBackPressed();
        LoginJobsTest.playGoogleSignIn(screen, "g-4004", "Cy");
        final String taken = screen.getString(R.string.bbg_tips_account_exist);
        // Binding is refused with the account-exists toast. The current user stays the same DEVICE
        // guest, the bridge call count stays at two and the screen stays open.
        waitFor("binding refused", new Callable<Boolean>() {
            public Boolean call() { return taken.equals(ShadowToast.getTextOfLatestToast()); }
        });
        assertEquals(guestId, AccountStore.getCurrentUser(screen).getId());
        assertEquals("DEVICE", AccountStore.getCurrentUser(screen).getOpenType());
        assertEquals(2, Cocos2dxLuaJavaBridge.getCalls().size());
        assertFalse(screen.isFinishing());
    }
}

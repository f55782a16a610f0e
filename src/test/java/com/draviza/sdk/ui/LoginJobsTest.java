/*
 * Drives MAPIAccountActivity, the login screen, from the Lua-facing PlatformDraviza calls under
 * Robolectric: guest, account and stored-user logins, Google, Facebook, binding, logout and the
 * float window. Each PlatformDraviza.login call starts the activity from the game; openLogin
 * rebuilds it from that intent and keeps its controller in `screens`. Finished screens are
 * destroyed before the next one opens, and all of them after each test. Outcomes are read from the
 * calls recorded by Cocos2dxLuaJavaBridge, the user in AccountStore and the `server` records, with
 * waitFor polling for asynchronous answers.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.widget.FloatWindowView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.game.example.GameTestBase;
import com.game.platform.PlatformDraviza;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/** The login jobs, from Lua's PlatformDraviza calls through the login screen as a player taps it. */
public class LoginJobsTest extends GameTestBase {

    /**
     * Controllers of every login screen this test opened, in order; closeScreens destroys those
     * still alive.
     */
    private final List<ActivityController<MAPIAccountActivity>> screens = new ArrayList<>();

    MAPIAccountActivity openLogin(int luaFunc) {
        return openLogin(game, screens, luaFunc);
    }

    /** Lua's login call; a login screen that finished before is destroyed first, as the system does. */
    static MAPIAccountActivity openLogin(Activity game, List<ActivityController<MAPIAccountActivity>> screens, int luaFunc) {
        // Finishing screens are destroyed before the next one is built.
        closeFinished(screens, true);
        PlatformDraviza.login(luaFunc);
        // The intent the SDK started from the game; a different class fails here.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MAPIAccountActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create through resume, so the screen is showing when it is returned.
        screens.add(Robolectric.buildActivity(MAPIAccountActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /**
     * With finishedOnly true only finishing screens are destroyed; with false every one is.
     * Controllers already destroyed are skipped, so no screen is destroyed twice.
     */
    static void closeFinished(List<ActivityController<MAPIAccountActivity>> screens, boolean finishedOnly) {
        for (ActivityController<MAPIAccountActivity> c : screens) {
            if ((c.get().isFinishing() || !finishedOnly) && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    @After
    public void closeScreens() {
        // Runs after each test to tear down screens still open, such as one left standing after a
        // failed login.
        closeFinished(screens, false);
    }

    static void awaitLua(final int calls) throws Exception {
        // Waits for at least that many calls, not exactly that many, so extra calls do not make it
        // hang.
        waitFor("Lua call " + calls, new Callable<Boolean>() {
            public Boolean call() { return Cocos2dxLuaJavaBridge.getCalls().size() >= calls; }
        });
    }

    static String lastLua() {
        // Value of the newest bridge call; it throws if no call has been made.
        return Cocos2dxLuaJavaBridge.getCalls().get(Cocos2dxLuaJavaBridge.getCalls().size() - 1).value;
    }

    static void tap(Activity screen, int id) throws Exception {
        // Clicks the view by id and gives the looper 100 ms for whatever the click posts.
        screen.findViewById(id).performClick();
        idle(100);
    }

    /** Guest button, permission granted, confirm dialog: the guest login as the player does it. */
    static MAPIAccountActivity guestLogin(Activity game, List<ActivityController<MAPIAccountActivity>> screens, int luaFunc) throws Exception {
        // Counts the bridge calls before this login, so the wait below ends at one more.
        int before = Cocos2dxLuaJavaBridge.getCalls().size();
        MAPIAccountActivity screen = openLogin(game, screens, luaFunc);
        // Granted so the guest button goes straight to the confirm dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(screen, R.id.guest_login_btn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the guest confirmation, checked by its message.
        assertEquals(screen.getString(R.string.bbg_text_guest_login_tips), shadowOf(confirm).getMessage());
        // Positive confirms; the device login then answers Lua asynchronously.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLua(before + 1);
        return screen;
    }

    /** Taps a Google button: the provider install fails here and Play services show their dialog. */
    static void googleButtonUntilPlayServicesDialog(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        waitFor("Play services dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so it is excluded to keep the SDK's loading
                // dialog from ending the wait.
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
    }

    /** What Google's sign-in activity answers: the account under "googleSignInAccount". */
    static void playGoogleSignIn(Activity screen, String id, String name) throws Exception {
        JSONObject account = new JSONObject().put("id", id).put("email", id + "@gmail.example")
                .put("displayName", name).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "o-" + id).put("grantedScopes", new org.json.JSONArray());
        // The JSON string goes to GoogleSignInAccount.zaa, and its result is put under the
        // googleSignInAccount extra.
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
        // Delivered straight to onActivityResult with the SDK's Google request code, as if the
        // sign-in activity had returned.
        shadowOf(screen).callOnActivityResult(MAPIAccountActivity.MAPI_GOOGLE_PLUS_LOGIN_RC, Activity.RESULT_OK, data);
    }

    @Test
    public void guestLoginRegistersTheDeviceOnceAndHandsTheTokenToLua() throws Exception {
        // Lua function id 5 must receive the first bridge call.
        MAPIAccountActivity screen = guestLogin(game, screens, 5);
        MAPIUser user = AccountStore.getCurrentUser(screen);
        assertEquals("DEVICE", user.getOpenType());
        // Lua gets "success|1|" followed by the token.
        assertEquals("success|1|" + user.getToken(), Cocos2dxLuaJavaBridge.getCalls().get(0).value);
        assertEquals(5, Cocos2dxLuaJavaBridge.getCalls().get(0).luaFunctionId);
        assertTrue(events.contains("4:" + user.getToken()));
        // The server keys the device user by the ANDROID_ID read from secure settings, and it must
        // be the same user.
        assertEquals(user.getId(), server.getUser("DEVICE", Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID)).getString("id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountLoginRemembersTheAccountForTheDropDown() throws Exception {
        // initSdk runs with this value before any account is registered.
        initSdk("886852");
        registerAccount("player1", "secret1", "0911000001");
        registerAccount("player2", "secret2", "0911000002");
        // Account login goes through the DraviZa form, which its mode button opens.
        MAPIAccountActivity screen = openLogin(8);
        tap(screen, R.id.login_mode_draviza_btn);
        login(screen, "player1", "secret1");
        awaitLua(1);
        MAPIUser user = AccountStore.getCurrentUser(screen);
        assertEquals("player1", user.getAccount());
        assertEquals("success|1|" + user.getToken(), lastLua());
        assertTrue(screen.isFinishing());
        // A second screen logs player2 in, so both accounts end up saved.
        login(showingLoginForm(openLogin(9)), "player2", "secret2");
        awaitLua(2);

        // Both accounts are offered, the last one filled in; one is picked, then deleted.
        MAPIAccountActivity again = showingLoginForm(openLogin(10));
        EditText account = (EditText) again.findViewById(R.id.email_edit_text);
        EditText password = (EditText) again.findViewById(R.id.password_edit_text);
        // The last account to log in is filled in.
        assertEquals("player2", account.getText().toString());
        tap(again, R.id.show_user_list_image_view);
        // The drop-down is the latest PopupWindow, and its content is the saved-account list.
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) dropDown.getContentView();
        assertTrue(dropDown.isShowing());
        assertEquals(2, list.getChildCount());
        // Picking a row fills in the account and password and closes the drop-down.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("player1", account.getText().toString());
        assertEquals("secret1", password.getText().toString());
        assertFalse(dropDown.isShowing());
        tap(again, R.id.show_user_list_image_view);
        // The row's clear button removes that saved account from the store at once.
        list.getChildAt(0).findViewById(R.id.clear_account_btn).performClick();
        assertEquals(1, AccountStore.getSavedUsers(again).size());
        assertEquals("player2", AccountStore.getSavedUsers(again).get(0).getAccount());
        idle(100);
        // After the looper runs, the list shows player2 only.
        assertEquals("player2", ((TextView) list.getChildAt(0).findViewById(R.id.account_text_view)).getText().toString());
    }

    static MAPIAccountActivity showingLoginForm(MAPIAccountActivity screen) throws Exception {
        // Taps the DraviZa mode button so the account form shows.
        tap(screen, R.id.login_mode_draviza_btn);
        return screen;
    }

    static void login(Activity screen, String account, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.email_edit_text)).setText(account);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        // login_button submits the form; the request runs asynchronously, so callers wait on Lua.
        tap(screen, R.id.login_button);
    }

    /** An account on the server, made as the sign-up screen makes it: a phone code, then register. */
    static void registerAccount(String account, String password, String phone) throws Exception {
        // First comes the phone-code request with country code "886"; the server keeps the code it
        // sent.
        Map<String, String> sms = new HashMap<>();
        sms.put("countryCode", "886");
        post(ApiEndpoints.getInstance().getMobileUrl() + phone, sms);
        Map<String, String> register = new HashMap<>();
        register.put("openType", "DRAVIZA");
        register.put("account", account);
        // The password is sent as its MD5 hex.
        register.put("password", Md5Util.md5(password));
        register.put("mobile", phone);
        // The code is read back as the server's last code for this phone.
        register.put("verifyCode", server.getLastCode(phone));
        // Code 0 means registered; a failed post returns an empty object and getInt then throws.
        assertEquals(0, post(ApiEndpoints.getInstance().getRegisterUrl(), register).getInt("code"));
    }

    private static JSONObject post(String url, Map<String, String> body) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        HttpManager.getInstance().postJson(url, body, new JsonCallback() {
            public void onSuccess(JSONObject json) { reply[0] = json; }
            // Errors become an empty object so the wait ends; callers reading its fields then
            // fail.
            public void onError(int code, String message) { reply[0] = new JSONObject(); }
        });
        waitFor(url, new Callable<Boolean>() {
            public Boolean call() { return reply[0] != null; }
        });
        return reply[0];
    }

    @Test
    public void storedUserIsShownAndLoggedInAfterTheCountdownUnlessCleared() throws Exception {
        MAPIAccountActivity first = openLogin(11);
        // Google sign-in on the first screen stores the Google user.
        playGoogleSignIn(first, "g-1001", "Kim Lee");
        awaitLua(1);

        MAPIAccountActivity screen = openLogin(12);
        // The stored user appears as its type and name on two lines, and the mode choice is
        // hidden.
        assertEquals("Google\n(Kim Lee)", ((TextView) screen.findViewById(R.id.account_type_text_view)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.select_mode_layout).getVisibility());
        // After 1500 ms there is still no second call, because the countdown runs longer than
        // that.
        idle(1500);
        assertEquals(1, Cocos2dxLuaJavaBridge.getCalls().size());
        // Then the countdown logs the stored user in and answers function id 12.
        awaitLua(2);
        assertEquals("success|1|" + AccountStore.getCurrentUser(screen).getToken(), lastLua());
        assertEquals(12, Cocos2dxLuaJavaBridge.getCalls().get(1).luaFunctionId);
        assertTrue(screen.isFinishing());

        MAPIAccountActivity cleared = openLogin(13);
        // clear_btn forgets the stored user and shows the mode choice in its place.
        tap(cleared, R.id.clear_btn);
        assertNull(AccountStore.getCurrentUser(cleared));
        assertEquals(View.VISIBLE, cleared.findViewById(R.id.select_mode_layout).getVisibility());
        assertEquals(View.GONE, cleared.findViewById(R.id.login_account_select_layout).getVisibility());
        // 3500 ms pass with no new Lua call and the screen stays open, so clearing stopped the
        // countdown.
        idle(3500);
        assertEquals(2, Cocos2dxLuaJavaBridge.getCalls().size());
        assertFalse(cleared.isFinishing());
    }

    @Test
    public void closingTheLoginScreenEndsItsCountdownAndTellsLua() throws Exception {
        // A stored Google user makes the next login screen start the countdown.
        playGoogleSignIn(openLogin(24), "g-4004", "Dee");
        awaitLua(1);
        openLogin(25);
        ActivityController<MAPIAccountActivity> controller = screens.get(screens.size() - 1);
        // The panel in main_content holds the countdown Timer in its timer field.
        SelectLoginFragment panel = (SelectLoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
        Timer first = panel.timer;
        // Turned: the kept panel gets a new view and a new countdown, and the first one is stopped.
        controller.recreate();
        // `panel` is the instance from before recreate; its timer field must now hold a new Timer.
        assertNotSame(first, panel.timer);
        try {
            // java.util.Timer throws IllegalStateException from schedule once cancelled, so a
            // successful schedule means the old countdown is still running.
            first.schedule(new TimerTask() { public void run() { } }, 0);
            fail("the first countdown still runs");
        } catch (IllegalStateException stopped) {
            // cancelled
        }

        tap(controller.get(), R.id.close_button);
        // close_button finishes the screen; destroying it clears the panel's timer field.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNull(panel.timer);
        awaitLua(2);
        // Closing reports "fail|0|login canceled" to function id 25.
        assertEquals("fail|0|login canceled", lastLua());
        assertEquals(25, Cocos2dxLuaJavaBridge.getCalls().get(1).luaFunctionId);
    }

    @Test
    public void googleLoginGoesAsFarAsPlayServicesThenTheSignedInAccountLogsIn() throws Exception {
        MAPIAccountActivity screen = openLogin(14);
        // A loading dialog shows together with the Play services dialog.
        googleButtonUntilPlayServicesDialog(screen, R.id.login_mode_google_btn);
        Dialog playServices = ShadowDialog.getLatestDialog();
        Dialog loading = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) loading = d;
        }
        assertTrue(loading.isShowing());
        // Back dismisses the Play services dialog, and the loading dialog goes with it.
        playServices.onBackPressed();
        idle(100);
        assertFalse(loading.isShowing());

        // The sign-in result still logs in after that dialog was dismissed.
        playGoogleSignIn(screen, "g-2002", "Ann");
        awaitLua(1);
        MAPIUser user = AccountStore.getCurrentUser(screen);
        assertEquals("GOOGLE", user.getOpenType());
        assertEquals("success|1|" + user.getToken(), lastLua());
        // The display name is stored on the server as nickName.
        assertEquals("Ann", server.getUser("GOOGLE", "g-2002").getString("nickName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guestAccountIsBoundToGoogleFromTheBindingScreen() throws Exception {
        // Logs in as a guest first; its id must survive the binding.
        String guestId = AccountStore.getCurrentUser(guestLogin(game, screens, 15)).getId();
        MAPIAccountActivity screen = openLogin(16);
        // bind_account_btn swaps the panel to DeviceBindingFragment.
        tap(screen, R.id.bind_account_btn);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof DeviceBindingFragment);

        // Facebook starts its own request under the Facebook request code; the test then binds
        // with Google instead.
        tap(screen, R.id.login_mode_facebook_btn);
        assertEquals(MAPIAccountActivity.MAPI_FACEBOOK_LOGIN_RC, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        googleButtonUntilPlayServicesDialog(screen, R.id.login_mode_google_btn);
        // The Play services dialog is backed out of, and then the sign-in result arrives.
        ShadowDialog.getLatestDialog().onBackPressed();
        playGoogleSignIn(screen, "g-3003", "Bo");
        awaitLua(2);
        assertEquals(screen.getString(R.string.bbg_text_bind_account_success), ShadowToast.getTextOfLatestToast());
        // The Google identity is now attached to the guest's user id, and the stored user becomes
        // GOOGLE with that same id.
        assertEquals(guestId, server.getUser("GOOGLE", "g-3003").getString("id"));
        assertEquals("GOOGLE", AccountStore.getCurrentUser(screen).getOpenType());
        assertEquals(guestId, AccountStore.getCurrentUser(screen).getId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void facebookLoginStartsItsRequestAndEndsInTheFailureWhenGraphIsUnreachable() throws Exception {
        MAPIAccountActivity screen = openLogin(17);
        tap(screen, R.id.login_mode_facebook_btn);
        // Facebook login starts FacebookActivity for result with the SDK's Facebook request code.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MAPIAccountActivity.MAPI_FACEBOOK_LOGIN_RC, request.requestCode);
        assertEquals("com.facebook.FacebookActivity", request.intent.getComponent().getClassName());

        // Facebook's activity answers with a token for the request it was given.
        Parcelable fbRequest = request.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The request the SDK put into the intent is read back so a matching token result can be
        // built.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user-1", Arrays.asList("email"),
                null, null, null, null, null);
        // LoginClient.Result.createTokenResult is private, so it is reached by reflection and
        // invoked statically.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", fbRequest.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, fbRequest, token));
        // The graph request that follows cannot reach Facebook here, so the failure toast shows.
        shadowOf(screen).callOnActivityResult(MAPIAccountActivity.MAPI_FACEBOOK_LOGIN_RC, Activity.RESULT_OK, data);
        final String failed = screen.getString(R.string.bbg_text_facebook_login_fail);
        waitFor("Facebook failure", new Callable<Boolean>() {
            public Boolean call() { return failed.equals(ShadowToast.getTextOfLatestToast()); }
        });
        // A failed Facebook login calls no Lua function and leaves the screen open.
        assertTrue(Cocos2dxLuaJavaBridge.getCalls().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logoutAndExitGameForgetTheUserAndTellTheGame() throws Exception {
        String guestId = AccountStore.getCurrentUser(guestLogin(game, screens, 18)).getId();
        // Logout forgets the user and logs an event "13:".
        PlatformDraviza.logout(19);
        assertNull(AccountStore.getCurrentUser(game));
        assertTrue(events.contains("13:"));

        guestLogin(game, screens, 20);
        // The same device logs back in to the same guest id.
        assertEquals(guestId, AccountStore.getCurrentUser(game).getId());
        events.clear();
        PlatformDraviza.exitGame(21);
        assertNull(AccountStore.getCurrentUser(game));
        // exitGame also forgets the user, and the only event after clearing is "13:".
        assertEquals(Arrays.asList("13:"), events);
    }

    @Test
    public void floatWindowShowsAfterLoginAndHidesWhileTheLoginScreenIsUp() throws Exception {
        guestLogin(game, screens, 22);
        idle(400);
        FloatWindowView floatWindow = null;
        // The float window is found among the views the window manager holds.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v instanceof FloatWindowView) floatWindow = (FloatWindowView) v;
        }
        assertEquals(View.VISIBLE, floatWindow.getVisibility());
        assertTrue(floatWindow.isAttachedToWindow());

        // Opening the login screen hides the float window.
        openLogin(23);
        idle(400);
        assertEquals(View.GONE, floatWindow.getVisibility());
    }
}

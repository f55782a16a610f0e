/*
 * Drives the game's calls into PlatformDraviza on top of the game that GameTestBase starts, and
 * checks what each call causes: events at the recorder, calls recorded by Cocos2dxLuaJavaBridge,
 * requests seen by the server, intents the game's activity starts, and lines logged under
 * JNI_GameSdk. guestLogin reaches a logged-in state by walking the account screen and its
 * confirmation dialog. Intents are read with getNextStartedActivity, which consumes them, so each
 * assertOpens checks the next unread intent and assertNull shows that nothing more was started.
 */
package com.game.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.ui.MAPIAccountActivity;
import com.draviza.sdk.ui.MAPICustomerServiceActivity;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.widget.FloatWindowView;
import com.game.example.GameActivity;
import com.game.example.GameTestBase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

/** The game's calls into PlatformDraviza other than login, pay and customer service. */
public class GameCallsTest extends GameTestBase {

    /** The device has one of the packages the server asks about. */
    @Before
    @Override
    public void startGame() throws Exception {
        // Installed before super.startGame, so the package is on the device by the time the game
        // starts the platform.
        install("com.example.tool");
        super.startGame();
    }

    private static void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // The name is set on both the PackageInfo and its ApplicationInfo before the shadow
        // package manager installs it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void guestLogin() throws Exception {
        // login(1) makes the game start the account screen, which launchNext then builds.
        PlatformDraviza.login(1);
        MAPIAccountActivity account = launchNext(game, MAPIAccountActivity.class);
        // The permission is granted before the guest button is pressed, so the login runs with it
        // already held.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        account.findViewById(R.id.guest_login_btn).performClick();
        // The pause lets the confirmation dialog appear; its positive button then confirms the
        // guest login.
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login counts as done once any call reaches the Lua bridge.
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() { return !Cocos2dxLuaJavaBridge.getCalls().isEmpty(); }
        });
    }

    private static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertOpens(String url, Activity from) {
        Intent intent = nextStarted(from);
        // Action and data are joined so that a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
    }

    private static String gameLog() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JNI_GameSdk")) {
            // Each message ends with a newline, so a search can match a whole line.
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    private void awaitEvent() throws Exception {
        waitFor("event", new Callable<Boolean>() {
            public Boolean call() { return !events.isEmpty(); }
        });
    }

    // Init's event 1 (GameTestBase waits for it); the genuine header: HttpManagerTest.
    @Test
    public void initLoadsTheClientConfiguration() {
        // The FAQ address is the one clientConfig handed the server, stored during init.
        assertTrue(gameLog().contains("login ON_INIT_SUCCESS...init success\n"));
        assertEquals("http://127.0.0.1/faq", AccountStore.getFaqUrl(game));
    }

    @Test
    public void initThatCannotStartEndsInEvent2() throws Exception {
        events.clear();
        // An empty appid is enough to stop init; startGame sets it back before the next test.
        PlatformConfig.appid = "";
        PlatformDraviza.initPlatform(game);
        awaitEvent();
        assertEquals("[2:SDKParamKey.GAME_ID can't be null]", events.toString());

        events.clear();
        SDKParams params = new SDKParams();
        params.put("gameId", "1001");
        // With gameId now present, the reported missing key is the region.
        DraviZaSdk.defaultSdk().initSdk(game, params);
        awaitEvent();
        assertEquals("[2:SDKParamKey.GAME_REGION can't be null]", events.toString());

        // The client configuration cannot be loaded: the failure's message.
        events.clear();
        params.put("game_region", "000082");
        // Port 1 on the loopback address is where the configuration cannot be fetched; only the
        // event number is checked, and exactly one event must arrive.
        params.put("api_base_url", "http://127.0.0.1:1/v1");
        DraviZaSdk.defaultSdk().initSdk(game, params);
        awaitEvent();
        assertTrue(events.toString(), events.size() == 1 && events.get(0).matches("2:.+"));
    }

    @Test
    public void loginSuccessRoleIsKeptAndSentWithThePackageReport() throws Exception {
        guestLogin();
        PlatformDraviza.submitLoginInfo("loginSuccess", "r1", "Hero", "s1", "Server 1", "12", "0");
        // The regex needs "r1" on each side of the joining space, so both the role and the package
        // report must carry r1 before the test goes on.
        waitFor("role and report", new Callable<Boolean>() {
            public Boolean call() {
                return (server.getLastRole() + " " + server.getLastPackageReport()).matches(".*\"r1\".* .*\"r1\".*");
            }
        });
        JSONObject role = server.getLastRole();
        assertEquals("Hero|12|s1|Server 1", role.getString("roleName") + "|" + role.getString("roleLevel") + "|"
                + role.getString("serverId") + "|" + role.getString("serverName"));
        assertEquals("r1", AccountStore.getCurrentRole(game).getRoleId());
        JSONObject report = server.getLastPackageReport();
        // Only com.example.tool is installed at this point, so the report lists just that package.
        assertEquals("[\"com.example.tool\"]", report.getJSONArray("packages").toString());
        // The role request and the package report carry the same user id.
        assertEquals(role.getString("userId"), report.getString("userId"));

        // Other actions neither keep nor send the role.
        for (String action : new String[]{"levelUp", "createRole", "logout"}) {
            PlatformDraviza.submitLoginInfo(action, "r2", "Hero", "s1", "Server 1", "13", "0");
        }
        // Each action sent r2 at level 13; after 500 ms of idling, the server and the store still
        // hold r1.
        idle(500);
        assertEquals("r1", server.getLastRole().getString("roleId"));
        assertEquals("r1", AccountStore.getCurrentRole(game).getRoleId());
    }

    @Test
    public void roleBeforeLoginIsKeptOnly() throws Exception {
        // Taken before the call, since the static server may already hold a role from an earlier
        // test; String.valueOf also turns a null role into comparable text.
        String before = String.valueOf(server.getLastRole());
        PlatformDraviza.submitLoginInfo("loginSuccess", "r0", "Nobody", "s0", "Server 0", "1", "0");
        idle(500);
        assertEquals("r0", AccountStore.getCurrentRole(game).getRoleId());
        // Without a login the role is stored on the device, but no role request reaches the
        // server.
        assertEquals(before, String.valueOf(server.getLastRole()));
    }

    // Shown after login and hidden by the login screen: LoginJobsTest; shown again when customer
    // service closes: CustomerServiceTest.
    @Test
    public void floatWindowMenuEntriesDoTheirJobs() throws Exception {
        guestLogin();
        // Gives the float window time to be added after login.
        idle(400);
        FloatWindowView window = null;
        // The window manager's shadow lists every added view; the float window is picked out by
        // its type, and the last match is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v instanceof FloatWindowView) window = (FloatWindowView) v;
        }
        View button = window.findViewById(R.id.float_button);
        View menu = window.findViewById(R.id.bbg_sdk_menu_layout);
        assertVisibility(View.VISIBLE, window, button);
        // Dragged straight down and let go: the window moves, the menu stays shut.
        long at = SystemClock.uptimeMillis();
        // Down at (10, 10); both later events start at raw (10, 110), a 100 px drag straight down.
        button.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(at, at + 100, action, 10, 110, 0);
            // The window follows the finger, so the finger stays on the same spot of the button.
            event.offsetLocation(0, -100);
            // offsetLocation moves only the local position back to (10, 10); the raw position
            // keeps the 100 px drag.
            button.dispatchTouchEvent(event);
        }
        idle(100);
        // A drag is not taken as a tap, so the menu stays closed.
        assertVisibility(View.GONE, menu);
        button.performClick();
        assertVisibility(View.GONE, button);
        assertVisibility(View.VISIBLE, menu);
        window.findViewById(R.id.fb_fans_btn).performClick();
        assertOpens("http://127.0.0.1/fans", game);
        window.findViewById(R.id.bh_url_btn).performClick();
        assertOpens("http://127.0.0.1/forum", game);
        window.findViewById(R.id.game_strategy_btn).performClick();
        assertOpens("http://127.0.0.1/manual", game);
        install("com.facebook.katana");
        window.findViewById(R.id.fb_fans_btn).performClick();
        assertOpens("fb://page/1", game);
        // cancel_button closes the menu and brings the button back.
        window.findViewById(R.id.cancel_button).performClick();
        assertVisibility(View.GONE, menu);
        assertVisibility(View.VISIBLE, button);

        // Customer service: the window hides and the screen opens after a delay.
        button.performClick();
        window.findViewById(R.id.custome_service_btn).performClick();
        assertVisibility(View.GONE, window);
        // Right after the tap no intent exists yet; 400 ms of idling is enough for the delayed
        // start.
        assertNull(nextStarted(game));
        idle(400);
        assertEquals(MAPICustomerServiceActivity.class.getName(), nextStarted(game).getComponent().getClassName());
    }

    private static void assertVisibility(int visibility, View... views) {
        for (View view : views) {
            // The view's toString labels which view failed.
            assertEquals(view.toString(), visibility, view.getVisibility());
        }
    }

    @Test
    public void cafeInfoOpensTheCommunityPageFromTheCurrentActivity() {
        PlatformDraviza.cafeInfo(3);
        assertOpens("http://127.0.0.1/forum", game);
        Activity other = track(Robolectric.buildActivity(Activity.class)).setup().get();
        // setCurrentActivity sends later platform calls to the other activity, and the game's
        // activity receives nothing.
        PlatformDraviza.setCurrentActivity(other);
        PlatformDraviza.cafeInfo(4);
        assertOpens("http://127.0.0.1/forum", other);
        assertNull(nextStarted(game));
    }

    @Test
    public void clipboardTextIsWrittenAndReadBack() throws Exception {
        // The clipboard starts empty and reads back as an empty string, not null.
        assertEquals("", AppUtils.getClipText());
        AppUtils.setClipText("code-123");
        idle(50);
        assertEquals("code-123", AppUtils.getClipText());
    }

    @Test
    public void changeAccountTipOkCallsLuasFloatSwitchAccount() throws Exception {
        PlatformDraviza.changeAccountTip();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请重新登录游戏！", shadowOf(tip).getMessage().toString());
        // Back does not close the tip; only its positive button does.
        tip.onBackPressed();
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // awaitCalls waits up to 2000 ms for one call; the OK sends floatSwitchAccount an empty
        // string.
        assertTrue(Cocos2dxLuaJavaBridge.awaitCalls(1, 2000));
        assertEquals("[floatSwitchAccount(\"\")]", Cocos2dxLuaJavaBridge.getCalls().toString());
    }

    @Test
    public void switchAccountKeepsTheHandlerForTheNextLoginSuccess() throws Exception {
        // switchAccount opens no screen and calls no Lua at once; it only keeps handler 9.
        PlatformDraviza.switchAccount(9);
        idle(100);
        assertNull(nextStarted(game));
        assertTrue(Cocos2dxLuaJavaBridge.getCalls().isEmpty());
        // The next login success, event 4 with token tok, reaches handler 9 as "success|1|tok".
        EventPublisher.instance().publish(4, "tok");
        assertTrue(Cocos2dxLuaJavaBridge.awaitCalls(1, 2000));
        assertEquals("[function#9(\"success|1|tok\")]", Cocos2dxLuaJavaBridge.getCalls().toString());
    }

    @Test
    public void noEventReachesTheGameAfterOnDestroyUntilItStartsAgain() throws Exception {
        PlatformDraviza.setLuaFunc(5);
        // After onDestroy, events still reach the recorder, but none reaches Lua or the
        // JNI_GameSdk log.
        PlatformDraviza.onDestroy();
        // Cleared so that gameLog shows only what the events below would write.
        ShadowLog.clear();
        EventPublisher.instance().publish(1, "init success");
        EventPublisher.instance().publish(4, "tok");
        assertFalse(Cocos2dxLuaJavaBridge.awaitCalls(1, 500));
        assertEquals("", gameLog());
        assertTrue(events.contains("4:tok"));

        // The game's activity is made again in the same process and starts the platform again.
        track(Robolectric.buildActivity(GameActivity.class)).setup();
        // Only the newly set handler 6 receives the next login token.
        PlatformDraviza.setLuaFunc(6);
        EventPublisher.instance().publish(4, "tok2");
        assertTrue(Cocos2dxLuaJavaBridge.awaitCalls(1, 2000));
        assertEquals("[function#6(\"success|1|tok2\")]", Cocos2dxLuaJavaBridge.getCalls().toString());
    }
}

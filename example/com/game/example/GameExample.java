package com.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.draviza.sdk.R;
import com.draviza.sdk.ui.MAPIAccountActivity;
import com.draviza.stub.SdkServerStandIn;
import com.game.platform.PlatformConfig;
import com.game.platform.PlatformDraviza;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The example run: Android is Robolectric here, the SDK's server is the stand-in on this machine,
 * and the game is GameActivity. It starts the platform as the game does, then calls login as the
 * game's Lua code does, and on the login screen taps guest login and its dialog as a person would.
 * What Lua receives is printed by the Cocos2d-x stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static final int LUA_LOGIN_HANDLER = 1;

    @Test
    public void run() throws Exception {
        Map<String, Object> clientConfig = new HashMap<>();
        clientConfig.put("windowEnable", true);
        clientConfig.put("faqUrl", "http://127.0.0.1/faq.html");
        SdkServerStandIn server = new SdkServerStandIn(clientConfig, Collections.<String>emptyList());
        server.start();
        try {
            // The settings that point the SDK at the server on this machine.
            PlatformConfig.appid = "1001";
            PlatformConfig.PackageID = "com.game.example";
            PlatformConfig.API_BASE_URL = server.getBaseUrl();
            PlatformConfig.OSS_ENDPOINT = server.getOssEndpoint();
            // The device's own id, which a guest account is made from.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "example-device-1");

            System.out.println("[example] game starts: PlatformDraviza.initPlatform");
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            idle(1500);
            printGameLog();

            System.out.println("[example] Lua calls PlatformDraviza.login(" + LUA_LOGIN_HANDLER + ")");
            PlatformDraviza.login(LUA_LOGIN_HANDLER);
            idle(100);
            Intent loginScreen = shadowOf(game).getNextStartedActivity();
            MAPIAccountActivity account = Robolectric.buildActivity(MAPIAccountActivity.class, loginScreen).setup().get();

            System.out.println("[example] the player taps guest login and allows the phone-state permission");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            account.findViewById(R.id.guest_login_btn).performClick();
            idle(100);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("[example] the player confirms: " + shadowOf(confirm).getMessage());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            long end = System.currentTimeMillis() + 10000;
            while (Cocos2dxLuaJavaBridge.getCalls().isEmpty() && System.currentTimeMillis() < end) {
                idle(100);
            }
            System.out.println("[example] Lua received: " + Cocos2dxLuaJavaBridge.getCalls());
            printGameLog();
            System.out.println("[example] login screen closed: " + account.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** The game's receiver logs each SDK event it gets (PlatformDraviza's log tag). */
    private static void printGameLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JNI_GameSdk")) {
            if (item.msg.startsWith("login ON_")) {
                System.out.println("[example] the game got: " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    /** Lets the main thread run what the network and timers posted, for about that long. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}

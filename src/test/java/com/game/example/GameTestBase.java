/*
 * Shared Robolectric setup for the game tests. Before each test it points PlatformConfig at the
 * shared SdkServerStandIn, gives the device a new id, resets the Lua bridge's record and starts
 * GameActivity, then waits until the recorder has seen init succeed. The recorder turns each SDK
 * event it subscribes to into 'number:argument' in events, which the tests read. Every activity
 * built through track() is kept in started and torn down newest first after the test. waitFor and
 * idle drive the main looper alongside real time, so work from other threads and delayed posts
 * gets a chance to finish.
 */
package com.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.stub.SdkServerStandIn;
import com.game.platform.PlatformConfig;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the game as the example does (GameActivity -> PlatformDraviza.initPlatform) against the
 * server stand-in, and records the events that reach a game receiver as "event:argument".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    /**
     * Static, so the server is built and started only while still null and is then reused by later
     * tests.
     */
    protected static SdkServerStandIn server;
    protected GameActivity game;
    protected final List<String> events = new ArrayList<>();
    /**
     * Controllers in build order, so teardown can walk them back to front.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Each method records its event number and argument; the ResultModel events keep the status
     * code and message, and the events without an argument record just 'N:'.
     */
    protected final SDKEventReceiver recorder = new SDKEventReceiver() {
        @Subscribe(event = 1) void initSuccess(String msg) { events.add("1:" + msg); }
        @Subscribe(event = 2) void initFailed(String msg) { events.add("2:" + msg); }
        @Subscribe(event = 4) void loginSuccess(String token) { events.add("4:" + token); }
        @Subscribe(event = 7) void paySuccess(ResultModel r) { events.add("7:" + r.getStatusCode() + ":" + r.getMsg()); }
        @Subscribe(event = 8) void payFailed(ResultModel r) { events.add("8:" + r.getStatusCode() + ":" + r.getMsg()); }
        @Subscribe(event = 13) void logoutSuccess() { events.add("13:"); }
        @Subscribe(event = 14) void logoutFailed(String msg) { events.add("14:" + msg); }
        @Subscribe(event = 42) void shareSuccess() { events.add("42:"); }
        @Subscribe(event = 43) void shareFailed(String msg) { events.add("43:" + msg); }
    };

    /** The client configuration the server stand-in is started with. */
    protected static Map<String, Object> clientConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("windowEnable", true);
        config.put("bhmtUrl", "http://127.0.0.1/forum");
        config.put("fbAppFansUrl", "fb://page/1");
        config.put("fbWebFansUrl", "http://127.0.0.1/fans");
        config.put("gameManualUrl", "http://127.0.0.1/manual");
        config.put("faqUrl", "http://127.0.0.1/faq");
        config.put("shareContentUrl", "http://127.0.0.1/share");
        config.put("shareTag", "game");
        config.put("shareQuote", "come and play");
        return config;
    }

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new SdkServerStandIn(clientConfig(), Arrays.asList("com.example.tool"));
            server.start();
        }
        PlatformConfig.appid = "1001";
        PlatformConfig.PackageID = "com.game.example";
        PlatformConfig.API_BASE_URL = server.getBaseUrl();
        PlatformConfig.OSS_ENDPOINT = server.getOssEndpoint();
        // A fresh ANDROID_ID taken from System.nanoTime makes each test look like a different
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Cocos2dxLuaJavaBridge.reset();
        // The recorder is registered before GameActivity is built, because building it starts the
        // platform and the init event would otherwise be missed.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(recorder);
        game = track(Robolectric.buildActivity(GameActivity.class)).setup().get();
        waitFor("init", new Callable<Boolean>() {
            public Boolean call() { return events.contains("1:init success"); }
        });
    }

    /** Starts the SDK as a game of that region does (initPlatform names 000082). */
    protected void initSdk(String region) throws Exception {
        // Clearing first makes the wait below match this init's success, not the one left from
        // startGame.
        events.clear();
        SDKParams params = new SDKParams();
        params.put("gameId", PlatformConfig.appid);
        params.put("packageId", PlatformConfig.PackageID);
        params.put("game_channel", "1");
        params.put("game_region", region);
        params.put("af_key", PlatformConfig.APPSFLYER);
        params.put("firebase_sender_id", PlatformConfig.FIREBASE_SENDER_ID);
        params.put("api_base_url", server.getBaseUrl());
        params.put("oss_endpoint", server.getOssEndpoint());
        DraviZaSdk.defaultSdk().initSdk(game, params);
        waitFor("init " + region, new Callable<Boolean>() {
            public Boolean call() { return events.contains("1:init success"); }
        });
    }

    @After
    public void stopScreens() {
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(recorder);
        // Newest first, so screens opened from another screen are destroyed before the one that
        // opened them.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                // pause, stop and destroy run in lifecycle order.
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the screen itself
            }
        }
    }

    /**
     * Returns the same controller so the caller can chain setup().get().
     */
    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** Builds and shows the screen the activity asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launchNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // launched only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when no intent was started or the intent names another class.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        // Building with the intent passes its extras to the new screen.
        return track(Robolectric.buildActivity(type, intent)).setup().get();
    }

    /** Runs the main looper (network answers, handler posts, timers) until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is in wall time; the condition is tested before each idle, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** Lets the main thread run what was posted to it for about that long. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while runs at least one round, even for 0 ms.
        do {
            // Each round advances the main looper's clock by 20 ms and runs what falls due, then
            // sleeps 10 ms of real time for other threads; the looper's clock can therefore run up
            // to twice as fast as real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}

package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.GooglePayActivity;
import com.draviza.sdk.ui.MAPIAccountActivity;
import com.draviza.sdk.ui.MAPICustomerServiceActivity;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DeviceInfo;
import com.draviza.sdk.widget.FloatWindowView;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game's entry to the SDK. initSdk must run first: the screens read the game id and region
 * from here, and HttpManager reads the game's identity from ApiEndpoints on its first use.
 * Results reach the game as events (SDKEventKey) on the receivers registered here.
 */
public class DraviZaSdk {

    private static final DraviZaSdk INSTANCE = new DraviZaSdk();

    /**
     * The activity given to initSdk; the float window is shown over it.
     */
    private Activity activity;
    private String gameId;
    private String gameRegion;
    private String senderId;
    /**
     * The "oss_endpoint" setting; empty keeps the endpoint SubmitQuestionFragment names.
     */
    private String ossEndpoint;

    /**
     * The client configuration; null until the server has answered.
     */
    private SDKConfig sdkConfig;
    private FloatWindowView floatWindowView;
    /**
     * Shows the float window after each login.
     */
    private BaseReceiver loginReceiver;

    private DraviZaSdk() {
    }

    public static DraviZaSdk defaultSdk() {
        return INSTANCE;
    }

    /**
     * Keys: gameId, packageId, game_channel, game_region, af_key (the AppsFlyer dev key),
     * firebase_sender_id; optional: api_base_url (replaces the region's base URL when not empty),
     * oss_endpoint (replaces the feedback photos' upload endpoint when not empty).
     * <p>
     * The result comes as an event after this method has returned, on the main thread: 2 with a
     * message at once (posted) when gameId or game_region is missing, otherwise 1 when the client
     * configuration has been loaded, 2 with the server's message when it could not be.
     */
    public void initSdk(Activity activity, SDKParams sdkParams) {
        if (activity != this.activity) {
            // The float window was made over the earlier activity; the next one goes over this one.
            floatWindowView = null;
        }
        this.activity = activity;
        Context context = activity.getApplicationContext();
        AppContext.setContext(context);
        // The share, invite and login dialogs need the Facebook SDK started (a no-op once it is).
        FacebookSdk.sdkInitialize(context);

        gameId = sdkParams.get("gameId", "");
        String packageId = sdkParams.get("packageId", "");
        String gameChannel = sdkParams.get("game_channel", "");
        gameRegion = sdkParams.get("game_region", "");
        String afKey = sdkParams.get("af_key", "");
        senderId = sdkParams.get("firebase_sender_id", "");
        ossEndpoint = sdkParams.get("oss_endpoint", "");
        String apiBaseUrl = sdkParams.get("api_base_url", "");

        if ("".equals(gameId)) {
            LogHelper.logWithCaller("SDKParamKey.GAME_ID can't be null");
            initFailedLater("SDKParamKey.GAME_ID can't be null");
            return;
        }
        if ("".equals(gameRegion)) {
            LogHelper.logWithCaller("SDKParamKey.GAME_REGION can't be null");
            initFailedLater("SDKParamKey.GAME_REGION can't be null");
            return;
        }

        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), afKey);

        // Every field becomes a header, and OkHttp refuses a null one.
        GameInfo gameInfo = new GameInfo();
        gameInfo.setGameId(gameId);
        gameInfo.setPackageId(packageId);
        gameInfo.setGameChannel(gameChannel);
        gameInfo.setGameRegion(gameRegion);
        gameInfo.setDeviceId(orEmpty(DeviceInfo.getDeviceId(context)));
        gameInfo.setVersionId(orEmpty(DeviceInfo.getAppVersionName(context)));
        gameInfo.setAppsflyerId(orEmpty(AppsFlyerLib.getInstance().getAppsFlyerUID(context)));
        ApiEndpoints.getInstance().configure(gameInfo, false);
        if (!"".equals(apiBaseUrl)) {
            ApiEndpoints.getInstance().setBaseUrl(apiBaseUrl);
        }

        if (loginReceiver == null) {
            loginReceiver = new BaseReceiver() {
                @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
                void onLoginSuccess(String token) {
                    showFloatWindow();
                }
            };
        }

        // First HttpManager.getInstance(): the identity headers are read now.
        DeviceInfo.verifyDeviceIntegrity(activity);
        DeviceInfo.fetchInstalledPackageList(context);
        loadClientConfigure(context);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Posted, so the event comes after initSdk has returned and the game has registered its
     * receiver.
     */
    private void initFailedLater(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, message);
            }
        });
    }

    /**
     * Reply: {"code": 0, "desc": ..., "data": {"windowEnable", "bhmtUrl", "fbAppFansUrl",
     * "fbWebFansUrl", "gameManualUrl", "faqUrl", "userProtocolUrl", "personalProtocolUrl"}}.
     */
    private void loadClientConfigure(final Context context) {
        HttpManager.getInstance().get(ApiEndpoints.getInstance().getClientConfigureUrl(), null, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                JSONObject data = jsonObject.optJSONObject("data");
                if (code != 0 || data == null) {
                    EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, jsonObject.optString("desc"));
                    return;
                }
                SDKConfig config = new SDKConfig();
                config.setWindowEnable(data.optBoolean("windowEnable"));
                config.setBhmtUrl(data.optString("bhmtUrl", null));
                config.setFbAppFansUrl(data.optString("fbAppFansUrl", null));
                config.setFbWebFansUrl(data.optString("fbWebFansUrl", null));
                config.setGameManualUrl(data.optString("gameManualUrl", null));
                sdkConfig = config;

                AccountStore.saveFaqUrl(context, data.optString("faqUrl", null));
                AccountStore.saveUserProtocolUrl(context, data.optString("userProtocolUrl", null));
                AccountStore.savePersonalProtocolUrl(context, data.optString("personalProtocolUrl", null));

                EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS, "init success");
            }

            @Override
            public void onError(int code, String message) {
                EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, message);
            }
        });
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        EventPublisher.instance().register(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        EventPublisher.instance().unregister(receiver);
    }

    /**
     * Opens the login screen; its success reaches the game as event 4 with the access token.
     */
    public void login(Activity activity, SDKParams sdkParams) {
        activity.startActivity(new Intent(activity, MAPIAccountActivity.class));
    }

    /**
     * Forgets the logged-in user (and the role submitted for it): event 13, or 14 with the
     * message when the stored login could not be cleared.
     */
    public void logout(Activity activity, SDKParams sdkParams) {
        try {
            AccountStore.clearLoginInfo(activity);
        } catch (Exception e) {
            LogHelper.logWithCaller(e);
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, e.getMessage());
            return;
        }
        EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS);
    }

    /**
     * GooglePayActivity checks the params and publishes 7 (paid) or 8.
     */
    public void pay(Activity activity, SDKParams sdkParams) {
        Intent intent = new Intent(activity, GooglePayActivity.class);
        intent.putExtra("sdk_params", sdkParams);
        activity.startActivity(intent);
    }

    public void openCustomerService(Activity activity, SDKParams sdkParams) {
        activity.startActivity(new Intent(activity, MAPICustomerServiceActivity.class));
    }

    /**
     * Opens the game's community page (the configuration's forum link, bhmtUrl) as a view intent.
     * Nothing opens before the configuration has a link.
     */
    public void openCafe(Activity activity) {
        if (sdkConfig == null || sdkConfig.getBhmtUrl() == null || "".equals(sdkConfig.getBhmtUrl())) {
            LogHelper.logWithCaller("no community page in the client configuration");
            return;
        }
        Uri uri = Uri.parse(sdkConfig.getBhmtUrl());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Keys: role_id, role_name, role_level, zone_id, zone_name. The role is kept for orders and
     * feedback; with a logged-in user it is also sent to the server
     * ({"roleId", "roleName", "roleLevel", "serverId", "serverName"}), and the installed-package
     * report goes out with the user's id.
     */
    public void submitRoleData(Activity activity, SDKParams sdkParams) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(sdkParams.get("role_id", ""));
        roleInfo.setRoleName(sdkParams.get("role_name", ""));
        roleInfo.setRoleLevel(sdkParams.get("role_level", ""));
        roleInfo.setZoneId(sdkParams.get("zone_id", ""));
        roleInfo.setZoneName(sdkParams.get("zone_name", ""));
        AccountStore.saveCurrentRole(activity, roleInfo);

        MAPIUser user = AccountStore.getCurrentUser(activity);
        if (user == null) {
            LogHelper.logWithCaller("submitRoleData: no user logged in, role kept only");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("roleId", roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName());
        params.put("roleLevel", roleInfo.getRoleLevel());
        params.put("serverId", roleInfo.getZoneId());
        params.put("serverName", roleInfo.getZoneName());
        HttpManager.getInstance().postWithAccessToken(ApiEndpoints.getInstance().getRolesUrl(), params, user.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogHelper.logWithCaller("submitRoleData=" + jsonObject.toString());
            }

            @Override
            public void onError(int code, String message) {
                LogHelper.logWithCaller("submitRoleData error " + code + " " + message);
            }
        });

        HashMap<String, Object> report = new HashMap<>();
        report.put("userId", user.getId());
        report.put("roleId", roleInfo.getRoleId());
        report.put("serverId", roleInfo.getZoneId());
        DeviceInfo.uploadInstalledPackages(report);
    }

    public String getSenderId() {
        return senderId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    /**
     * The "oss_endpoint" setting when one was given to initSdk, otherwise givenEndpoint.
     */
    public String getOssEndpoint(String givenEndpoint) {
        return ossEndpoint == null || "".equals(ossEndpoint) ? givenEndpoint : ossEndpoint;
    }

    /**
     * Builds the float window over the init activity the first time, when the client
     * configuration enables it; does nothing otherwise.
     */
    public void showFloatWindow() {
        if (floatWindowView == null && sdkConfig != null && sdkConfig.isWindowEnable() && activity != null) {
            floatWindowView = new FloatWindowView(activity, sdkConfig);
        }
        if (floatWindowView != null) {
            floatWindowView.show();
        }
    }

    public void hiddenFloatWindow() {
        if (floatWindowView != null) {
            floatWindowView.hidden();
        }
    }
}

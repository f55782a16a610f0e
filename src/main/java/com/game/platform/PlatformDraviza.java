/*
 * Bridges the Cocos2d-x Lua game and the DraviZa SDK. Lua calls static methods such as login,
 * logout and pay with a Lua function handle, and each method posts its SDK call to the activity's
 * UI thread, storing the handle in _luaFunc through setLuaFunc. SDK events reach sdkEventReceiver.
 * For login outcomes, the receiver builds a "status|code|payload" string and calls recallLua,
 * which queues the Lua callback on the GL thread and clears the slot. initPlatform must run first:
 * it sets _gameActivity, which nearly every other method dereferences, and it registers the
 * receiver that onDestroy unregisters.
 */
package com.game.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PlatformDraviza {

    private static final String TAG = "JNI_GameSdk";
    /**
     * Set by initPlatform and replaced by setCurrentActivity. Methods that call runOnUiThread on
     * it throw NullPointerException outside their try blocks if neither has run.
     */
    private static Activity _gameActivity = null;

    /**
     * Single shared slot for the Lua handler that gets the next SDK result. Each new request
     * replaces it, releasing the one it replaces, so only the most recent caller is answered.
     */
    private static int _luaFunc = 0;

    /**
     * A handle of 0 means no pending request. Passing the handle already stored leaves it
     * unreleased and in place. The slot changes at once, but the release of the old handle happens
     * later, on the GL thread.
     */
    public static void setLuaFunc(int luaFunc){
        Log.e(TAG, "setLuaFunc calling...luaFunc="+luaFunc);
        // Copied to a final local so that the queued runnable releases the handle that was
        // replaced, not whatever the field holds when the GL thread gets to it.
        final int replaced = _luaFunc;
        if (replaced != 0 && replaced != luaFunc) {
            // Released on the GL thread, where Lua calls through the bridge are made.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(replaced);
                }
            });
        }
        _luaFunc = luaFunc;
    }

    /**
     * Answers the stored handle with data, such as "success|1|abc" after a login with token "abc".
     * The answer is delivered asynchronously on the GL thread.
     */
    public static void recallLua(final String data){
        class LuaRunnable implements Runnable{

            public int luaFunc;
            public String data;
            @Override
            public void run() {
                // Exceptions are logged here rather than thrown into the GL thread's event loop.
                try{
                    Log.e(TAG, "recallLua calling...luaFunc="+luaFunc);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, data);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }
            }

            public LuaRunnable(int lf, String dt){
                this.luaFunc = lf;
                this.data = dt;
            }
        };


        // The handle is read on the calling thread. A setLuaFunc that runs before the GL thread
        // picks up this runnable then finds 0 in the slot, so it neither redirects this answer nor
        // queues a second release of the same handle.
        LuaRunnable r = new LuaRunnable(_luaFunc, data);
        // The handler is used up by this call and released by it.
        _luaFunc = 0;

        Cocos2dxGLSurfaceView.getInstance().queueEvent(r);
    }
    /**
     * Calls a Lua global function by name rather than through a stored handle, so _luaFunc is not
     * touched.
     */
    public static void javaCallLuaFunc(final String luaFunctionName,final String value){

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.e(TAG,"javaCallLuaFunc calling...;luaFunctionName="+luaFunctionName+";value="+value);
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFunctionName, value);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }
            }
        });

    }

    /**
     * Builds and shows the dialog directly, with no runOnUiThread, so the caller has to be on the
     * UI thread. The dialog cannot be cancelled, so only its button dismisses it, and that button
     * calls the Lua global floatSwitchAccount with an empty string.
     */
    public static void changeAccountTip(){

        AlertDialog.Builder ab = new AlertDialog.Builder(_gameActivity);

        ab.setMessage("请重新登录游戏！");


        ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                javaCallLuaFunc("floatSwitchAccount", "");
            }

        });
        ab.setCancelable(false);



        ab.show();

    }

    /**
     * System.exit ends the process right after finish is requested, so the activity's normal
     * teardown is not waited for.
     */
    public static void destroyGame() {
        _gameActivity.finish();
        System.exit(0);
    }

    public static Activity getGameActivity(){
        return _gameActivity;
    }

    /**
     * game_channel and game_region are sent as the fixed strings "1" and "000082", not from
     * PlatformConfig's GAME_CHANNEL and GAME_REGION. If initSdk throws, the exception is logged,
     * the receiver is not registered, and _gameActivity stays set.
     */
    public static void initPlatform(final Activity gameActivity){

        _gameActivity = gameActivity;

        try {
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameId", PlatformConfig.appid);
            sdkParams.put("packageId", PlatformConfig.PackageID);
            sdkParams.put("game_channel", "1");
            sdkParams.put("game_region", "000082");
            sdkParams.put("af_key", PlatformConfig.APPSFLYER);
            sdkParams.put("firebase_sender_id", PlatformConfig.FIREBASE_SENDER_ID);
            sdkParams.put("api_base_url", PlatformConfig.API_BASE_URL);
            sdkParams.put("oss_endpoint", PlatformConfig.OSS_ENDPOINT);

            DraviZaSdk.defaultSdk().initSdk(_gameActivity, sdkParams);
            DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);

        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,e.getMessage(),e);
        }

    }

    /**
     * Uses _gameActivity as the toast's context, so it needs initPlatform to have run.
     */
    private static void showToastInfo(String info){
        Toast.makeText(_gameActivity, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Event numbers are the SDK's identifiers. In this receiver login success and login failure
     * (the login screen closed without a login) call recallLua; other failures are logged or
     * ignored.
     */
    static SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
        void onSdkInitSuccess(String msg) {
            Log.e(TAG, "login ON_INIT_SUCCESS..." + msg);
        }

        @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
        void onSdkInitFailed(String msg) {
        }

        // The token is appended unchanged after the second separator.
        @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
        void onSdkLoginSuccess(String token) {
            Log.e(TAG, "login ON_LOGIN_SUCCESS...");

            String ret = "success|1|"+token;
            PlatformDraviza.recallLua(ret);
        }

        @Subscribe(event = SDKEventKey.ON_LOGIN_FAILED)
        void onSdkLoginFailed(String message) {
            Log.e(TAG, "login ON_LOGIN_FAILED..." + message);

            // For message "login canceled" Lua receives "fail|0|login canceled".
            PlatformDraviza.recallLua("fail|0|" + message);
        }

        // The pay, logout and share handlers below have empty bodies. A handle stored by pay or
        // logout is therefore released only when a later request replaces it, or when a login
        // event answers it.
        @Subscribe(event = SDKEventKey.ON_ORDER_PAY_SUCC)
        void onSdkPaySuccess(ResultModel resultModel) {
        }

        @Subscribe(event = SDKEventKey.ON_PAY_USER_EXIT)
        void onSdkPayUserExit(ResultModel resultModel) {
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
        void onSdkLogoutSuccess() {
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED)
        void onSdkLogoutFailed(String message) {
        }




        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
        void onFacebookShareSuccess() {
        }

        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
        void onFacebookShareFailed(String message) {
        }
    };

    /**
     * Only swaps the activity used by later calls. The SDK is neither initialised again nor given
     * the new activity.
     */
    public static void setCurrentActivity(final Activity gameActivity){
        Log.e(TAG,"setCurrentActivity calling...");
        _gameActivity = gameActivity;
    }

    /**
     * The handle is stored inside the UI-thread runnable, just before the SDK login call. The
     * result comes back through ON_LOGIN_SUCCESS or ON_LOGIN_FAILED and recallLua.
     */
    public static void login(final int luaFunc){
        Log.e(TAG,"login calling...");

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"login run calling...");
                    setLuaFunc(luaFunc);

                    DraviZaSdk.defaultSdk().login(_gameActivity, null);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });


    }

    /**
     * Stores the handle but makes no SDK call. It is answered only if a login event arrives before
     * another request replaces it.
     */
    public static void switchAccount(final int luaFunc){
        Log.e(TAG,"switchAccount calling...");

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"switchAccount run calling...");
                    setLuaFunc(luaFunc);

                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });
    }

    /**
     * The handle stored here is not answered by the empty ON_LOGOUT_SUCCESS or ON_LOGOUT_FAILED
     * handlers.
     */
    public static void logout(final int luaFunc){
        Log.e(TAG,"logout calling...luaFunc="+luaFunc);

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"logout run calling...");
                    setLuaFunc(luaFunc);

                    DraviZaSdk.defaultSdk().logout(_gameActivity, null);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });
    }

    /**
     * Of the arguments, only produceID, orderId and payurl reach the SDK, and produceID is sent
     * both as product_id and as callback_info. money, productName, uid, uname, ulv, serverIndex
     * and serverName are only accepted, and pay_way is fixed to "google".
     */
    public static void pay(final int luaFunc,final String orderId ,final int money, final String productName,final String produceID, final String uid, final String uname, final String ulv,final  String serverIndex, final  String serverName,final String payurl){
        Log.e(TAG,"pay calling...");
        Log.e(TAG,"luaFunc="+luaFunc);

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SDKParams sdkParams = new SDKParams();
                sdkParams.put("pay_way" , "google");
                sdkParams.put("product_id" , produceID);
                sdkParams.put("cp_order_id" ,orderId );
                sdkParams.put("callback_info" , produceID);
                sdkParams.put("notify_url" ,payurl);
                try{
                    Log.e(TAG,"pay run calling...");
                    setLuaFunc(luaFunc);
                    DraviZaSdk.defaultSdk().pay(_gameActivity, sdkParams);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });

    }

    /**
     * luaFunc is only logged. The method calls the SDK logout, but it neither stores a handle nor
     * finishes the activity.
     */
    public static void exitGame(final int luaFunc){
        Log.e(TAG,"exit calling...");
        Log.e(TAG,"luaFunc="+luaFunc);


        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"exitGame run calling...");

                    DraviZaSdk.defaultSdk().logout(_gameActivity, null);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });

    }

    /**
     * luaFunc is only logged; no result is sent back to Lua.
     */
    public static void contactUs(final int luaFunc){
        Log.e(TAG,"contactUs calling...");
        Log.e(TAG,"luaFunc="+luaFunc);

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"contactUs run calling...");
                    DraviZaSdk.defaultSdk().openCustomerService(_gameActivity, null);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });
    }

    /**
     * luaFunc is only logged; the method opens the SDK's cafe view with the current activity.
     */
    public static void cafeInfo(final int luaFunc){
        Log.e(TAG,"contactUs calling...");
        Log.e(TAG,"luaFunc="+luaFunc);

        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    Log.e(TAG,"contactUs run calling...");
                    DraviZaSdk.defaultSdk().openCafe(_gameActivity);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }

            }
        });
    }

    /**
     * Only the action "loginSuccess" sends the role data to the SDK; the other branches and the
     * roleName check do nothing, and vip is not used. A null action or roleName throws
     * NullPointerException inside the try, which is caught and logged.
     */
    public static void submitLoginInfo(final String action,final String roleId,final String roleName,final String serverId,final String serverName,final String lv,String vip){
        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SDKParams sdkParams = new SDKParams();
                sdkParams.put("role_id", roleId);
                sdkParams.put("role_name", roleName);
                sdkParams.put("role_level", lv);
                sdkParams.put("zone_id", serverId);
                sdkParams.put("zone_name", serverName);

                try{
                    if(!roleName.equals(""))
                    {
                    }

                    if(action.equals("levelUp"))
                    {

                    }
                    else if(action.equals("createRole"))
                    {

                    }
                    else if(action.equals("loginSuccess"))
                    {
                        DraviZaSdk.defaultSdk().submitRoleData(_gameActivity, sdkParams);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(),e);
                }
            }
        });
    }

    /**
     * onResume and onPause are both empty hooks.
     */
    public static void onResume(){
    }

    public static void onPause(){

    }


    /**
     * _gameActivity and _luaFunc keep their values after this call.
     */
    public static void onDestroy(){

        // The receiver is kept, so a later initPlatform registers it again.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
    }
}

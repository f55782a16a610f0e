/*
 * Activity that runs one Facebook action, chosen by "social_action" in the SDKParams passed as the
 * "sdk_params" extra. The actions are a share with local content, a game-request invite, or a
 * share whose content is first fetched from the client-configure endpoint. Share outcomes are
 * published through EventPublisher as success, or as failure with a message, and the activity
 * finishes after each outcome. Invite outcomes only dismiss loading and finish, without
 * publishing. Dialog results arrive in onActivityResult and are handed to callbackManager. That
 * manager must already exist and have the dialog's callback registered before the dialog is shown.
 */
package com.draviza.sdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.LoadingDialogManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社交活动
 */
public class BbgSocialActivity extends BaseActivity {

    /**
     * These request codes are the only ones onActivityResult passes on to callbackManager.
     */
    public static final int FACEBOOK_SHARE_RC = 64207;
    public static final int FACEBOOK_INVITE_RC = 64210;

    private String socialAction;
    /**
     * Created in doFacebookShare, or in doFacebookInvite if still null, and read in
     * onActivityResult. It stays null until one of those runs.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        // A missing action defaults to "". An unknown action matches no branch, so nothing is
        // started.
        socialAction = params.get("social_action", "");
        if (socialAction.equals("action_facebook_share")) {
            // The loading dialog is shown only for the local share path. The share callbacks
            // dismiss it.
            LoadingDialogManager.getInstance().showLoading(this);
            doFacebookShare(params);
        } else if (socialAction.equals("action_facebook_invite")){
            doFacebookInvite(params);
        } else if (socialAction.equals("action_facebook_remote_share")) {
            loadSDKConfig();
        }
    }

    /**
     * Asks the server for share content and passes it to doFacebookShare. onError and a refusing
     * code publish event 43 and finish.
     */
    private void loadSDKConfig(){
        // The "type=share" query asks the client-configure endpoint for share settings.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("type", "share");
        HttpManager.getInstance().get(ApiEndpoints.getInstance().getClientConfigureUrl(), parameters, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                switch (code){
                    case 0:
                        try {
                            // getJSONObject throws JSONException when "data" is missing or is not
                            // an object. The catch below turns that into a failure event and
                            // finish.
                            JSONObject givenShareConfigure = jsonObject.getJSONObject("data");
                            if(givenShareConfigure == null){
                                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                                finish();
                                return;
                            }
                            // Missing fields come back as "". doFacebookShare leaves empty fields
                            // unset.
                            String shareContentUrl = givenShareConfigure.optString("shareContentUrl");
                            String shareTag = givenShareConfigure.optString("shareTag");
                            String shareQuote = givenShareConfigure.optString("shareQuote");

                            // The fetched values are stored under the same keys the local share
                            // reads, so both paths go through the same builder code.
                            SDKParams params = new SDKParams();
                            params.put("facebook_share_content_url", shareContentUrl);
                            params.put("facebook_share_quote", shareQuote);
                            params.put("facebook_share_tag", shareTag);
                            doFacebookShare(params);
                        }catch (JSONException e){
                            e.printStackTrace();
                            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                            finish();
                        }
                        break;

                    default:
                        EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                        finish();
                        break;
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                finish();
            }
        });
    }

    public void doFacebookShare(SDKParams params) {
        // With no params, a failure is published with the message "share content is null" and the
        // activity closes.
        if (params == null) {
            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "share content is null");
            finish();
        } else {
            String contentUrl = params.get("facebook_share_content_url", "");
            String tagStr = params.get("facebook_share_tag", "");
            String quote = params.get("facebook_share_quote", "");
            // A new manager replaces any earlier one, so onActivityResult delivers to the callback
            // registered here.
            callbackManager = CallbackManager.Factory.create();
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    onShareSuccess(result);
                }
                // Plain helper that onSuccess calls. It dismisses loading, logs the post id,
                // publishes success and finishes.
                public void onShareSuccess(Sharer.Result result) {
                    LoadingDialogManager.getInstance().dismissLoading();
                    LogHelper.logWithCaller("facebook share success" + result.getPostId());
                    EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS);
                    finish();
                }

                @Override
                public void onCancel() {
                    LoadingDialogManager.getInstance().dismissLoading();
                    LogHelper.logWithCaller("facebook share cancel");
                    EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook share canceled");
                    finish();
                }

                @Override
                public void onError(FacebookException e) {
                    LoadingDialogManager.getInstance().dismissLoading();
                    LogHelper.logWithCaller("facebook share error, error:" + e);
                    EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook share error, error:" + e);
                    finish();
                }
            });
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            // Each optional field is set only when non-empty. A tag "game" becomes the hashtag
            // "#game".
            if (!TextUtils.isEmpty(contentUrl)){
                builder.setContentUrl(Uri.parse(contentUrl));
            }
            if (!TextUtils.isEmpty(tagStr)){
                ShareHashtag hashtag = new ShareHashtag.Builder().setHashtag("#" + tagStr).build();
                builder.setShareHashtag(hashtag);
            }
            if (!TextUtils.isEmpty(quote)){
                builder.setQuote(quote);
            }
            ShareLinkContent shareLinkContent = builder.build();
            // When canShow is false, no dialog opens and no callback runs. No event is published
            // and finish is not called here.
            if (shareDialog.canShow(shareLinkContent)) {
                shareDialog.show(shareLinkContent);
            }
        }
    }

    public void doFacebookInvite(SDKParams params) {
        // An existing manager is reused, so the invite callback is registered on the same manager
        // that onActivityResult uses.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        // A missing invite text gives an empty message.
        String message = params.get("facebook_invite_content", "");

        GameRequestDialog requestDialog = new GameRequestDialog(this);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                onInviteSuccess(result);
            }

            // An invite success only dismisses loading and finishes; nothing is published.
            public void onInviteSuccess(GameRequestDialog.Result result) {
                LoadingDialogManager.getInstance().dismissLoading();
                finish();
            }

            @Override
            public void onCancel() {
                LogHelper.logWithCaller("Facebook invite canceled");
                LoadingDialogManager.getInstance().dismissLoading();
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                LogHelper.logWithCaller("Facebook invite failed, Error:" + e.getMessage());
                LoadingDialogManager.getInstance().dismissLoading();
                finish();
            }
        });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();

        requestDialog.show(content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two declared codes reach callbackManager; the null check covers a result that
        // arrives before any dialog was set up.
        switch (requestCode) {
            case FACEBOOK_SHARE_RC:
            case FACEBOOK_INVITE_RC:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

}

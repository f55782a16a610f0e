package com.draviza.sdk.lib.network.callback;

import org.json.JSONObject;

import okhttp3.Callback;

/**
 * An OkHttp callback that reports a request's outcome as onSuccess (the reply as JSON) or onError
 * (a status code and a message). JsonCallback turns OkHttp's onResponse and onFailure into these.
 */
public abstract class BaseCallback implements Callback {

    public abstract void onSuccess(JSONObject jsonObject);

    public abstract void onError(int code, String message);
}

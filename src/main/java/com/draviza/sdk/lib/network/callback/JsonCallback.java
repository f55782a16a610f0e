/*
 * Turns OkHttp call outcomes into two abstract hooks, onSuccess with the parsed JSON object and
 * onError with a code and message. Work that reads the response stays on the calling thread, and
 * each outcome is handed to the main looper, so the hooks run on the main thread. A transport
 * failure gives code -1; a non-200 status gives its code and reason; a body that does not parse
 * gives its code and "Server exception".
 */
package com.draviza.sdk.lib.network.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallback extends BaseCallback {
    /**
     * Bound to the main looper, so an instance can be created on any thread and its hooks still
     * run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onFailure(Call call, final IOException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message can be null when the exception carries none.
                onError(-1, exception.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        try {
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to onError.
            if (response.code() != 200) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(response.code(), response.message());
                    }
                });
            } else {
                // The body is read here on the worker thread, before the finally block closes the
                // response; a JSON array or any non-object text throws JSONException.
                final JSONObject object = new JSONObject(response.body().string());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(object);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(response.code(), "Server exception");
                }
            });
        } catch (IOException e) {
            // The body could not be read (e.g. the connection dropped mid-body): reported as a
            // transport failure, so the caller still hears back.
            onFailure(call, e);
        } finally {
            // Runs on every path, after the body has been read or the error posted.
            if (response.body() != null) {
                response.close();
            }
        }
    }

    /**
     * Called on the main thread with the parsed body of a 200 response.
     */
    public abstract void onSuccess(JSONObject jsonObject);

    /**
     * Called on the main thread; code is -1 for a transport failure, otherwise the HTTP status.
     */
    public abstract void onError(int code, String message);
}

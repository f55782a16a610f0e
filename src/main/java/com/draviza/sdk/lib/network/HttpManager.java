/*
 * Sends signed JSON and query-string requests through one shared OkHttp client held by a lazily
 * built singleton. The constructor fixes the client's logging, 8-second timeouts and TLS setup,
 * and seeds a shared header set from the game info present at that moment. Each request method
 * takes the instance lock, stamps a fresh MD5 sign header (and any token) into that shared set,
 * snapshots it into a Request and then runs or enqueues the call. Every request carries one tag,
 * so cancelAll can find and stop the calls made here.
 */
package com.draviza.sdk.lib.network;

import android.os.Build;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.lib.network.interceptor.HttpLogInterceptor;
import com.draviza.sdk.lib.network.interceptor.VerboseLogInterceptor;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.DeviceInfo;
import com.draviza.sdk.util.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * Http请求工具类
 */
public class HttpManager {
    /**
     * Content type sent with every body built in this class by postJson, postJsonWithFlag, put,
     * patchWithAccessToken and patch.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once in the constructor and used by every request; its dispatcher is also what
     * cancelAll walks.
     */
    private OkHttpClient client;
    /**
     * Mutable header set shared by all requests and read or written only under the instance lock;
     * each request takes a snapshot with build(), and any value set here (sign, accessToken,
     * refreshToken) stays and goes out with later requests until it is set again.
     */
    private Headers.Builder headerBuilder;
    /**
     * Attached to every request built here so cancelAll can pick out these calls.
     */
    private static final String requestTag = "bbg-req";

    /**
     * 单例模式
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call through class initialisation, so the constructor
         * reads ApiEndpoints exactly once: test mode and game info must be set before that first
         * call, and later changes to them are not seen.
         */
        static final HttpManager instance = new HttpManager();
    }

    public static HttpManager getInstance() {
        return SingletonHolder.instance;
    }

    private HttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //如果是测试模式，则把日志打印出来
        HttpLogInterceptor logInterceptor = new HttpLogInterceptor("BBGSDK");
        VerboseLogInterceptor verboseLogInterceptor = new VerboseLogInterceptor("BBGSDK");
        // Full request and response bodies are logged in test mode or when LogHelper reports a
        // sender meta entry; otherwise both interceptors print nothing.
        if (ApiEndpoints.getInstance().isTestMode() == true || LogHelper.hasSenderMetaEntry() == true) {
            logInterceptor.setPrintLevel(HttpLogInterceptor.LogLevel.BODY);
            verboseLogInterceptor.setPrintLevel(VerboseLogInterceptor.LogVerbosity.BODY);
        } else {
            logInterceptor.setPrintLevel(HttpLogInterceptor.LogLevel.NONE);
            verboseLogInterceptor.setPrintLevel(VerboseLogInterceptor.LogVerbosity.NONE);
        }
        logInterceptor.setLogLevel(Level.INFO);
        builder.addInterceptor(logInterceptor);
        verboseLogInterceptor.setLogLevel(Level.INFO);
        builder.addInterceptor(verboseLogInterceptor);
        // Each timeout is 8 seconds, so a stalled connect, read or write fails the call after 8 s.
        builder
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .connectTimeout(8, TimeUnit.SECONDS);
        // Applied before build() so that a replaced socket factory and connection specs become
        // part of the client.
        builder = enableTls12(builder);
        client = builder.build();
        headerBuilder = new Headers.Builder();
        // With no game info, no default headers are added and every sign is then built from the
        // string "null" in each slot.
        if (ApiEndpoints.getInstance().getGameInfo() != null) {
            String adId = ApiEndpoints.getInstance().getGameInfo().getAppsflyerId();
            String packageId = ApiEndpoints.getInstance().getGameInfo().getPackageId();
            String channelId = ApiEndpoints.getInstance().getGameInfo().getGameChannel();
            String gameId = ApiEndpoints.getInstance().getGameInfo().getGameId();
            String versionId = ApiEndpoints.getInstance().getGameInfo().getVersionId();
            String devUniqueId = ApiEndpoints.getInstance().getGameInfo().getDeviceId();
            String areaId = ApiEndpoints.getInstance().getGameInfo().getGameRegion();
            // OkHttp rejects a null header value, so each game info getter must return non-null
            // here; otherwise the constructor throws and singleton initialisation fails on the
            // first getInstance call.
            headerBuilder
                    .add("adId", adId)
                    .add("packageId", packageId)
                    .add("channelId", channelId)
                    .add("gameId", gameId)
                    .add("versionId", versionId)
                    .add("devUniqueId", devUniqueId)
                    .add("areaId", areaId)
                    .add("os", "android")
                    .add("osVersion", DeviceInfo.getSdkVersion())
                    .add("model", DeviceInfo.getModel())
                    .add("v", "1.0.7@android");
            ;
        }
    }

    /**
     * add appends rather than replaces, so adding a name that is already present makes every later
     * request send both values; the lock keeps this from racing with a request's snapshot.
     */
    public synchronized void addHeader(String key, String value) {
        headerBuilder.add(key, value);
        headerBuilder.build();
    }

    /**
     * Returns the same builder it was given, changed only on older platforms, so callers can chain
     * it or ignore the return value.
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        // Holds only for API levels 16 through 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The list keeps TLS 1.2 first, then allows the broader compatible TLS spec and
                // plain http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                // Any failure is only logged and the builder is still returned, so the client is
                // built anyway without the TLS 1.2 changes that were not yet applied.
                LogHelper.error("Error while setting TLS 1.2 : " + exc.toString());
            }
        }

        return builder;
    }

    /**
     * Runs on the calling thread and blocks until the response arrives, so it must not be called
     * from the main thread; the caller owns the returned Response and must close it, and a failure
     * or cancellation is thrown as IOException.
     */
    public Response executeGet(String url, Map<String, String> params, String refreshToken) throws IOException {
        // The shared header builder is read and written only under this lock, which every request
        // method takes, so concurrent calls cannot mix their signs or tokens. The call itself runs
        // outside it.
        Request request;
        synchronized (this) {
            //生成md5
            StringBuilder sb = new StringBuilder();
            // The signed text is the current hour followed by five header values, all joined by
            // "@": an hour string H with gameId g, packageId p, versionId v, areaId a and adId d
            // gives "H@g@p@v@a@d", so the sign changes once per hour.
            sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                    .append("@")
                    .append(headerBuilder.get("gameId"))
                    .append("@")
                    .append(headerBuilder.get("packageId"))
                    .append("@")
                    .append(headerBuilder.get("versionId"))
                    .append("@")
                    .append(headerBuilder.get("areaId"))
                    .append("@")
                    .append(headerBuilder.get("adId"));

            // Stored as lowercase hex, whatever case Md5Util returns.
            String sign = Md5Util.md5(sb.toString()).toLowerCase();
            headerBuilder.set("sign", sign);
            // The refresh token stays in the shared headers after this call and is sent with every
            // later request.
            headerBuilder.set("refreshToken", refreshToken);

            // HttpUrl.parse returns null for a URL it cannot parse, so a bad url throws
            // NullPointerException here.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (params != null) {
                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }
            }

            request = new Request.Builder()
                    .url(urlBuilder.build())
                    .tag(requestTag)
                    .get()
                    .headers(headerBuilder.build())
                    .build();
        }
        // The network call runs outside the lock, so a slow response does not hold up other
        // requests.
        return client.newCall(request).execute();
    }

    /**
     * The access token is set before get runs, so it is part of the snapshot; the lock is
     * reentrant, so the nested call to get does not block.
     */
    public synchronized void getWithAccessToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headerBuilder.set("accessToken", accessToken);
        get(url, params, callback);
    }

    /**
     * Asynchronous: the callback runs on an OkHttp worker thread, not on the caller's thread.
     */
    public synchronized void get(String url, Map<String, String> params, Callback callback) {
        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(requestTag)
                .get()
                .headers(headerBuilder.build())
                .build();
        // Returns at once; results and failures arrive only through the callback.
        client.newCall(request).enqueue(callback);
    }

    /**
     * The params are sent as a JSON object body with the sign header; no query string is added.
     */
    public synchronized void postJson(String url, Map<String, String> params, Callback callback) {
        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        // Gson writes a null map as the literal body "null".
        RequestBody body = RequestBody.create(jsonMediaType, JsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .headers(headerBuilder.build())
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Values are Objects, so Gson can write nested values into the JSON body.
     */
    public synchronized void postJsonWithFlag(String url, boolean flag, Map<String, Object> params, Callback callback) {
        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        RequestBody body = RequestBody.create(jsonMediaType, JsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .headers(headerBuilder.build())
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public synchronized void postWithAccessToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headerBuilder.set("accessToken", accessToken);
        // Same body and sign as postJson, with the access token added first under the same lock.
        postJson(url, params, callback);
    }

    public synchronized void putWithAccessToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headerBuilder.set("accessToken", accessToken);
        // The access token is set before put takes its header snapshot.
        put(url, params, callback);
    }

    /**
     * Same body and signing as postJson, sent with the PUT method.
     */
    public synchronized void put(String url, Map<String, String> params, Callback callback) {
        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        RequestBody body = RequestBody.create(jsonMediaType, JsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .headers(headerBuilder.build())
                .put(body)
                .build();
        client.newCall(request).enqueue(callback);
    }


    /**
     * The access token is set before the sign is computed, so it is part of this request's header
     * snapshot.
     */
    public synchronized void deleteWithAccessToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        // This request sends no body; params go in the query, as in get.
        headerBuilder.set("accessToken", accessToken);

        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        // Same query-string building as in get, including the NullPointerException for an
        // unparseable url.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(requestTag)
                .headers(headerBuilder.build())
                .delete()
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same as patch, with the access token set first.
     */
    public synchronized void patchWithAccessToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headerBuilder.set("accessToken", accessToken);

        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        RequestBody body = RequestBody.create(jsonMediaType, JsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .headers(headerBuilder.build())
                .patch(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same body and signing as postJson, sent with the PATCH method.
     */
    public synchronized void patch(String url, Map<String, String> params, Callback callback) {
        //生成md5
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMddHH"))
                .append("@")
                .append(headerBuilder.get("gameId"))
                .append("@")
                .append(headerBuilder.get("packageId"))
                .append("@")
                .append(headerBuilder.get("versionId"))
                .append("@")
                .append(headerBuilder.get("areaId"))
                .append("@")
                .append(headerBuilder.get("adId"));

        String sign = Md5Util.md5(sb.toString()).toLowerCase();
        headerBuilder.set("sign", sign);

        RequestBody body = RequestBody.create(jsonMediaType, JsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .headers(headerBuilder.build())
                .patch(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    //取消所有的请求
    public void cancelAll() {
        // Runs without the instance lock; each dispatcher list is a snapshot, and a cancelled
        // enqueued call reports to its callback's onFailure.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(requestTag))
                call.cancel();
        }

        // Running calls include synchronous executeGet calls, whose execute then throws
        // IOException in the waiting thread.
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(requestTag))
                call.cancel();
        }
    }
}

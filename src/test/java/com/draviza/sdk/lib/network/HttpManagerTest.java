/*
 * Runs HttpManager requests and JsonCallback outcomes against a local HTTP server that each test
 * starts lazily and stops afterwards, and against the shared server for the token refresh. Each
 * request the server gets is recorded twice under one lock: as "METHOD query-or-body" in seen and
 * as its headers in headers, so the same index matches in both lists. A Recorder collects the
 * outcomes and notes whether any arrived off the main looper. Tests often pass r.await(n) as the
 * next callback, so each request is sent only after the one before it has ended.
 */
package com.draviza.sdk.lib.network;

import static org.junit.Assert.*;

import android.os.Looper;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.game.example.GameTestBase;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.Response;

/**
 * HttpManager and JsonCallback with the SDK started by the game (identity headers, device check),
 * against a server of the test's own that records what it is sent, and against the server stand-in.
 */
public class HttpManagerTest extends GameTestBase {

    /** What the own server was sent: "METHOD query-or-body", and the headers. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept in step with seen: the entry at index i holds the headers of the request recorded at
     * seen index i.
     */
    private final List<Headers> headers = Collections.synchronizedList(new ArrayList<Headers>());
    /**
     * Has a count of one, so "/hold" requests wait until stopOwn counts it down or their ten
     * seconds run out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Created on first use and stopped after each test.
     */
    private HttpServer own;

    /**
     * "/status/N" answers N, "/text" plain text, "/hold" only after the test, "/cut" drops the
     * connection mid-body; {"code":0} otherwise.
     */
    private String own(String path) throws IOException {
        // Starts at most once per test, and every path shares the same server and port.
        if (own == null) {
            // Port 0 lets the system pick a free port, which the returned URL reads back.
            own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A growing pool keeps held requests from blocking the ones that follow them.
            own.setExecutor(Executors.newCachedThreadPool());
            own.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    String p = ex.getRequestURI().getPath();
                    // The "\A" delimiter reads the whole body as one token; an empty body has no
                    // token and is recorded as "".
                    Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
                    String query = ex.getRequestURI().getRawQuery();
                    // Adds both entries under the seen lock so that requests from parallel threads
                    // keep the same index in both lists.
                    synchronized (seen) {
                        headers.add(ex.getRequestHeaders());
                        seen.add(ex.getRequestMethod() + " " + (query != null ? URLDecoder.decode(query, "UTF-8") : body.hasNext() ? body.next() : ""));
                    }
                    try {
                        // With a wait of zero, await returns at once for any path other than
                        // "/hold".
                        release.await(p.equals("/hold") ? 10 : 0, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    byte[] reply = (p.equals("/text") ? "<html>busy</html>" : "{\"code\":0}").getBytes("UTF-8");
                    // "/status/" has 8 characters, so "/status/404" answers 404. "/cut" declares
                    // 10 bytes more than it writes, which leaves the body short when the exchange
                    // closes.
                    ex.sendResponseHeaders(p.startsWith("/status/") ? Integer.parseInt(p.substring(8)) : 200, reply.length + (p.equals("/cut") ? 10 : 0));
                    ex.getResponseBody().write(reply);
                    ex.close();
                }
            });
            own.start();
        }
        return "http://127.0.0.1:" + own.getAddress().getPort() + path;
    }

    @After
    public void stopOwn() {
        // Frees any held handlers before stop(0), so their threads are not left waiting.
        release.countDown();
        if (own != null) {
            own.stop(0);
        }
    }

    /** Records "ok:<json>" or "error:<code>:<message>", and whether any came off the main thread. */
    private static class Recorder extends JsonCallback {
        final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
        boolean offMain;

        public void onSuccess(JSONObject jsonObject) {
            // Uses OR to build up the flag, so a single callback off the main thread keeps it
            // true.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            outcomes.add("ok:" + jsonObject);
        }

        public void onError(int code, String message) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            outcomes.add("error:" + code + ":" + message);
        }

        /**
         * Blocks through the base class's waitFor until at least count outcomes exist. It returns
         * this so that it can be passed inline as the callback of the next request.
         */
        Recorder await(final int count) throws Exception {
            waitFor(count + " outcomes", new Callable<Boolean>() {
                public Boolean call() { return outcomes.size() >= count; }
            });
            return this;
        }
    }

    private static String sign(Headers h, long at) throws Exception {
        // Builds the text that must match the sign header: the hour as ten digits (year, month,
        // day, hour in the default time zone), then the gameId, packageId, versionId, areaId and
        // adId headers, all joined by "@".
        String text = new SimpleDateFormat("yyyyMMddHH").format(new Date(at)) + "@" + h.getFirst("gameId") + "@"
                + h.getFirst("packageId") + "@" + h.getFirst("versionId") + "@" + h.getFirst("areaId") + "@" + h.getFirst("adId");
        // Formats the 16-byte MD5 digest as a positive number padded to 32 hex digits, so leading
        // zero bytes still show.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void eachRequestIsSignedAndCarriesItsQueryOrJsonBody() throws Exception {
        // Kept with after so that the sign check passes even if the hour changes during the test.
        long before = System.currentTimeMillis();
        Recorder r = new Recorder();
        HttpManager http = HttpManager.getInstance();
        Map<String, String> body = Collections.singletonMap("account", "a@b.c");
        http.get(own("/get"), Collections.singletonMap("type", "share & more"), r);
        // Each await before the next send puts the requests in order, so the seen list reads in
        // the order the calls were made.
        http.postJson(own("/post"), body, r.await(1));
        // A null body is sent as the JSON literal null.
        http.postJson(own("/post"), null, r.await(2));
        http.putWithAccessToken(own("/put"), body, "tok-1", r.await(3));
        http.patch(own("/patch"), body, r.await(4));
        http.deleteWithAccessToken(own("/delete"), body, "tok-2", r.await(5));
        r.await(6);
        long after = System.currentTimeMillis();

        assertEquals("[GET type=share & more, POST {\"account\":\"a@b.c\"}, POST null, PUT {\"account\":\"a@b.c\"}, "
                + "PATCH {\"account\":\"a@b.c\"}, DELETE account=a@b.c]", seen.toString());
        // Index 1 is the first POST, the first request with a JSON body.
        assertEquals("application/json; charset=utf-8", headers.get(1).getFirst("Content-Type"));
        // Indexes 3 and 5 are the PUT and the DELETE, each of which carries its own token.
        assertEquals("tok-1 tok-2", headers.get(3).getFirst("accessToken") + " " + headers.get(5).getFirst("accessToken"));
        for (Headers h : headers) {
            assertEquals("1001|com.game.example|000082|-1", h.getFirst("gameId") + "|" + h.getFirst("packageId")
                    + "|" + h.getFirst("areaId") + "|" + h.getFirst("genuine"));
            // Each sign must match the hour at the start or at the end of the test.
            assertTrue(h.getFirst("sign"), h.getFirst("sign").equals(sign(h, before)) || h.getFirst("sign").equals(sign(h, after)));
        }
        // Every outcome reached the Recorder on the main looper.
        assertFalse(r.offMain);
    }

    /** Registers or logs in a device account with the stand-in, as the login screen does; the reply's data. */
    private static JSONObject device(String url, String account) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("openType", "DEVICE");
        params.put("account", account);
        Recorder r = new Recorder();
        HttpManager.getInstance().postJson(url, params, r);
        // Removes the "ok:" prefix with substring(3). An error outcome is not JSON, so parsing it
        // throws and fails the test here.
        return new JSONObject(r.await(1).outcomes.get(0).substring(3)).getJSONObject("data");
    }

    @Test
    public void executeGetRefreshesTheTokensWithTheRefreshToken() throws Exception {
        // A nanoTime suffix gives each run an account that is not yet registered on the shared
        // server.
        String account = "device-" + System.nanoTime();
        device(ApiEndpoints.getInstance().getRegisterUrl(), account);
        final JSONObject login = device(ApiEndpoints.getInstance().getLoginUrl(), account);

        // Blocking: called off the main thread, as its callers must.
        FutureTask<String> refresh = new FutureTask<>(new Callable<String>() {
            public String call() throws Exception {
                // Passes no params and the refresh token from the login. Try-with-resources closes
                // the response after its body has been read.
                try (Response response = HttpManager.getInstance().executeGet(
                        ApiEndpoints.getInstance().getRefreshTokenUrl(), null, login.getString("refreshToken"))) {
                    return response.code() + " " + response.body().string();
                }
            }
        });
        new Thread(refresh).start();
        String result = refresh.get(10, TimeUnit.SECONDS);
        assertTrue(result, result.startsWith("200 "));
        // substring(4) removes the "200 " prefix that call() added.
        JSONObject data = new JSONObject(result.substring(4)).getJSONObject("data");
        assertEquals(login.getString("id"), data.getString("id"));
        // The refresh keeps the same user id but returns a new pair of tokens.
        assertNotEquals(login.getString("accessToken"), data.getString("accessToken"));
        assertNotEquals(login.getString("refreshToken"), data.getString("refreshToken"));
    }

    @Test
    public void cancelAllEndsRunningAndWaitingCallsWithMinusOne() throws Exception {
        Recorder r = new Recorder();
        // OkHttp runs five calls per host at once; the sixth waits in the queue.
        for (int i = 0; i < 6; i++) {
            HttpManager.getInstance().get(own("/hold"), null, r);
        }
        // Waits until five requests reach the server and are held, so one call is running and the
        // sixth is still queued when cancelAll runs.
        waitFor("five running", new Callable<Boolean>() {
            public Boolean call() { return seen.size() == 5; }
        });
        HttpManager.getInstance().cancelAll();
        // Both the held calls and the queued one end with code -1.
        for (String outcome : r.await(6).outcomes) {
            assertTrue(outcome, outcome.startsWith("error:-1:"));
        }
        // The queued call was never sent.
        assertEquals(5, seen.size());
    }

    @Test
    public void requestsFromTwoThreadsEachCarryTheirOwnToken() throws Exception {
        final String url = own("/get");
        List<FutureTask<Void>> senders = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            final String name = "thread" + t + "-";
            FutureTask<Void> sender = new FutureTask<>(new Callable<Void>() {
                public Void call() {
                    // Each request puts the same value in its query and in its token, so a token
                    // swapped between threads shows up as a mismatch.
                    for (int i = 0; i < 150; i++) {
                        HttpManager.getInstance().getWithAccessToken(url, Collections.singletonMap("t", name + i), name + i, new Recorder());
                    }
                    return null;
                }
            });
            senders.add(sender);
            new Thread(sender).start();
        }
        for (FutureTask<Void> sender : senders) {
            // get rethrows any failure from a sender and gives up after 20 seconds.
            sender.get(20, TimeUnit.SECONDS);
        }
        waitFor("300 requests", new Callable<Boolean>() {
            public Boolean call() { return seen.size() == 300; }
        });
        // Works only because seen and headers are appended together, so index i in both lists
        // belongs to one request.
        for (int i = 0; i < 300; i++) {
            assertEquals("GET t=" + headers.get(i).getFirst("accessToken"), seen.get(i));
        }
    }

    @Test
    public void repliesOtherThanA200JsonObjectEndInOnError() throws Exception {
        Recorder r = new Recorder();
        // Port 1 on loopback is taken as having nothing listening. "/status/200" is the only reply
        // that is both a 200 and a JSON object.
        String[] urls = {own("/status/404"), own("/status/201"), own("/text"), own("/status/200"), "http://127.0.0.1:1/v1", own("/cut")};
        for (int i = 0; i < urls.length; i++) {
            // Waiting after each call keeps outcome i tied to urls[i].
            HttpManager.getInstance().get(urls[i], null, r);
            r.await(i + 1);
        }
        // Only a 200 counts as success: 201 fails with its reason phrase, and a 200 that is not
        // JSON gives "Server exception".
        assertEquals("[error:404:Not Found, error:201:Created, error:200:Server exception, ok:{\"code\":0}]",
                r.outcomes.subList(0, 4).toString());
        // Nothing to connect to, and a body cut short: transport failures.
        assertTrue(r.outcomes.get(4), r.outcomes.get(4).startsWith("error:-1:"));
        assertTrue(r.outcomes.get(5), r.outcomes.get(5).startsWith("error:-1:"));
        assertFalse(r.offMain);
    }
}

/*
 * Tests the Facebook share and invite flows of BbgSocialActivity without a real dialog. Each test
 * starts the activity with SDKParams built from key/value pairs and waits until it starts an
 * activity for result. It then reads the dialog parameters packed into that intent and feeds back
 * a result built with NativeProtocol. The outcome is read from the shared events list, which
 * startSocial clears, and from whether the activity is finishing. One test instead points
 * ApiEndpoints at failing servers and checks that no dialog is started.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.param.SDKParams;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.game.example.GameTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * Facebook share and invite through BbgSocialActivity. No Facebook app or web page here: the
 * dialogs go as far as starting the Facebook SDK's FacebookActivity for a result, and the test hands
 * back what that activity returns (built with the SDK's own NativeProtocol).
 */
public class SocialTest extends GameTestBase {

    /**
     * The activity under test; each startSocial call replaces it, and the helpers below read it.
     */
    private BbgSocialActivity social;

    private void startSocial(String... keyValues) {
        events.clear();
        // Granted at install on a device; the Facebook dialogs check it.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SDKParams params = new SDKParams();
        // Arguments alternate key and value, so their count must be even; for example
        // ("social_action", "action_facebook_invite") puts one entry.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Intent intent = new Intent(game, BbgSocialActivity.class).putExtra("sdk_params", params);
        // setup() takes the activity through create, start and resume before the test inspects it.
        social = track(Robolectric.buildActivity(BbgSocialActivity.class, intent)).setup().get();
    }

    private IntentForResult dialog() throws Exception {
        // The dialog starts after asynchronous work, so the test polls with peek, which leaves the
        // request in place for the get that follows.
        waitFor("the Facebook dialog", new Callable<Boolean>() {
            public Boolean call() { return shadowOf(social).peekNextStartedActivityForResult() != null; }
        });
        return shadowOf(social).getNextStartedActivityForResult();
    }

    /** The web dialog's parameters the Facebook SDK was asked to show. */
    private static Bundle shown(IntentForResult request) {
        return NativeProtocol.getMethodArgumentsFromIntent(request.intent).getBundle("params");
    }

    /** FacebookActivity's result: the results, or (null) the player closed the dialog. */
    private void facebookReturns(IntentForResult request, Bundle results) throws Exception {
        // A null results bundle is paired with FacebookOperationCanceledException and
        // RESULT_CANCELED, as when the player closes the dialog; otherwise the result is RESULT_OK
        // with no error.
        Intent data = NativeProtocol.createProtocolResultIntent(request.intent, results,
                results == null ? new FacebookOperationCanceledException() : null);
        shadowOf(social).receiveResult(request.intent, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle(100);
    }

    @Test
    public void shareWithGivenContentEndsInEvent42() throws Exception {
        startSocial("social_action", "action_facebook_share", "facebook_share_content_url", "http://127.0.0.1/page",
                "facebook_share_tag", "game", "facebook_share_quote", "join me");
        IntentForResult request = dialog();
        assertEquals(BbgSocialActivity.FACEBOOK_SHARE_RC, request.requestCode);
        Bundle shown = shown(request);
        // The three parameters are joined with "|" so that one assertion checks the link, hashtag
        // and quote; the hashtag arrives as the given tag with "#" in front.
        assertEquals("http://127.0.0.1/page|#game|join me",
                shown.getString("link") + "|" + shown.getString("hashtag") + "|" + shown.getString("quote"));

        Bundle results = new Bundle();
        results.putString("postId", "p1");
        facebookReturns(request, results);
        // events prints as a list of code:message entries; a successful share gives 42 with an
        // empty message and finishes the activity.
        assertEquals("[42:]", events.toString());
        assertTrue(social.isFinishing());
    }

    @Test
    public void shareWithTheServersContentThenClosedEndsInEvent43() throws Exception {
        startSocial("social_action", "action_facebook_remote_share");
        IntentForResult request = dialog();
        Bundle shown = shown(request);
        // A remote share takes its link, tag and quote from the server's client configuration,
        // again with "#" in front of the tag.
        assertEquals(clientConfig().get("shareContentUrl") + "|#" + clientConfig().get("shareTag") + "|" + clientConfig().get("shareQuote"),
                shown.getString("link") + "|" + shown.getString("hashtag") + "|" + shown.getString("quote"));

        facebookReturns(request, null);
        assertEquals("[43:facebook share canceled]", events.toString());
        assertTrue(social.isFinishing());
    }

    @Test
    public void serversShareContentNotLoadedOrRefusedEndsInEvent43() throws Exception {
        // A server that answers every request with a refusing code.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The reply has HTTP status 200 with a nonzero code field, so the refusal has to
                // be read from the body and not from the status.
                byte[] reply = "{\"code\":1,\"desc\":\"no share content\"}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        refusing.start();
        try {
            // There are two bases, first an address at port 1 and then the refusing server on its
            // ephemeral port. Each must end in event 43 with the same message, a finishing
            // activity and no Facebook dialog.
            for (String url : new String[]{"http://127.0.0.1:1/v1", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/v1"}) {
                ApiEndpoints.getInstance().setBaseUrl(url);
                startSocial("social_action", "action_facebook_remote_share");
                waitFor("event 43", new Callable<Boolean>() {
                    public Boolean call() { return !events.isEmpty(); }
                });
                assertEquals("[43:Facebook share fail]", events.toString());
                assertTrue(social.isFinishing());
                assertNull(shadowOf(social).getNextStartedActivityForResult());
            }
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void inviteAsksFacebookForAGameRequestAndFinishesWithoutEvent() throws Exception {
        startSocial("social_action", "action_facebook_invite", "facebook_invite_content", "come and play");
        IntentForResult request = dialog();
        assertEquals(BbgSocialActivity.FACEBOOK_INVITE_RC, request.requestCode);
        assertEquals("apprequests", NativeProtocol.getMethodArgumentsFromIntent(request.intent).getString("action"));
        // The invite sends an apprequests action whose message is the given content and whose
        // filter is app_non_users.
        assertEquals("come and play|app_non_users", shown(request).getString("message") + "|" + shown(request).getString("filters"));

        Bundle results = new Bundle();
        results.putString("request", "r1");
        facebookReturns(request, results);
        assertTrue(social.isFinishing());
        // A completed invite finishes the activity but adds no event.
        assertEquals("[]", events.toString());
    }
}

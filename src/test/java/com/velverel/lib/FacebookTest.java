/*
 * Checks the Facebook plugin's answers to login, logout, friends, share and app-event commands, as
 * the Example host hears them. As the tests use them, func 4 is login (with logout and getFriends
 * flags), 1 is share and 3 is an app event. Screens the plugin opens for a result are answered
 * with host.answer. Each test starts logged out by clearing the current access token. The expected
 * codes are 0 for success, 2 for canceled or busy, and 4 for graph errors.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.velverel.plugin.InterfacePlugin;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * A successful login answers with the graph user's id as JSON.
     */
    private static final String ME = "result 1 0 {\"id\":\"10001\"}";

    private Example.Host host;
    private InterfacePlugin facebook;

    @Before
    public void setUp() {
        // The current token is static, so it is cleared to keep one test's login from leaking into
        // the next.
        AccessToken.setCurrentAccessToken(null);
        host = new Example.Host().start();
        facebook = host.plugin("PluginFacebook");
    }

    /** Sends a command and answers the screens it opens, one after another. */
    private void send(int requestCode, int func, String params, int... answers) throws Exception {
        facebook.sendCommand(requestCode, func, new JSONObject(params));
        // Settling first makes sure the screen has been opened before it is answered.
        host.settle();
        for (int answer : answers) {
            host.answer(answer);
            host.settle();
        }
    }

    @Test
    public void loginAnsweredOkGivesTheGraphUsersId() throws Exception {
        send(1, 4, "{}", Activity.RESULT_OK);
        assertEquals(Arrays.asList(ME), host.heard);
    }

    @Test
    public void logoutDropsTheToken() throws Exception {
        send(1, 4, "{}", Activity.RESULT_OK);
        assertNotNull(AccessToken.getCurrentAccessToken());
        send(2, 4, "{\"logout\":true}");
        // Logout is answered with code 0 and a null message.
        assertEquals(Arrays.asList(ME, "result 2 0 null"), host.heard);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void friendsLogInFirstWhenLoggedOut() throws Exception {
        // getFriends while logged out opens the login screen first, and one OK is enough; the
        // answer is a JSON array of two friends.
        send(1, 4, "{\"getFriends\":true}", Activity.RESULT_OK);
        assertEquals(1, host.heard.size());
        assertTrue(host.heard.get(0).startsWith("result 1 0 "));
        JSONArray friends = new JSONArray(host.heard.get(0).substring("result 1 0 ".length()));
        assertEquals(2, friends.length());
        for (int i = 0; i < friends.length(); i++) {
            // Each friend has exactly three fields, one of them picture.
            assertEquals(3, friends.getJSONObject(i).length());
            assertTrue(friends.getJSONObject(i).has("picture"));
        }
    }

    @Test
    public void shareLogsInThenOpensTheShareScreen() throws Exception {
        // Two screens open in turn, login and then share, and both are answered OK.
        send(1, 1, "{\"url\":\"https://example.com/velverel\"}", Activity.RESULT_OK, Activity.RESULT_OK);
        assertEquals(Arrays.asList("result 1 0 null"), host.heard);
    }

    @Test
    public void shareScreenAnsweredCanceledGivesTwoOnce() throws Exception {
        send(1, 4, "{}", Activity.RESULT_OK);
        // The image path does not exist; the share screen answered canceled is expected to give
        // code 2 exactly once.
        send(2, 1, "{\"image\":\"/no/such.png\",\"backUrl\":\"https://example.com/back\"}", Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(ME, "result 2 2 null"), host.heard);
    }

    @Test
    public void appEventPrePurchaseIsLoggedAsAPurchase() throws Exception {
        send(1, 3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"crystal1\",\"price\":2.99,\"currency\":\"EUR\"}}");
        assertEquals(Arrays.asList("result 1 0 null"), host.heard);
        // The first log line under the AppEventsLogger tag is expected to record the PrePurchase
        // as a purchase of 2.99 EUR.
        assertEquals("event fb_mobile_purchase amount 2.99 EUR fb_content_id=crystal1",
                ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
        send(2, 3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"crystal1\",\"price\":2.99,\"currency\":\"XYZ\"}}");
        assertEquals(Arrays.asList("result 1 0 null", "result 2 0 null"), host.heard);
        // With currency XYZ the command still answers 0, but no second log line is expected.
        assertEquals(1, ShadowLog.getLogsForTag("AppEventsLogger").size());
    }

    @Test
    public void aLoginAnsweredFromTheCachedIdLeavesTheNextRequestItsResult() throws Exception {
        send(1, 4, "{}", Activity.RESULT_OK);
        // Sent without settling; the expected order shows it answered from the cached id before
        // request 3's share result.
        facebook.sendCommand(2, 4, new JSONObject());
        send(3, 1, "{\"url\":\"https://example.com/velverel\"}", Activity.RESULT_OK);
        assertEquals(Arrays.asList(ME, "result 2 0 {\"id\":\"10001\"}", "result 3 0 null"), host.heard);
    }

    @Test
    public void graphErrorsAreAnsweredFourForLoginAndFriends() throws Exception {
        send(1, 4, "{}");
        host.answer(Activity.RESULT_OK);
        // Set after the login is answered but before settling, so the graph lookup that follows
        // the login uses a path that does not exist.
        System.setProperty("stubs.graph", "/no/such/graph.json");
        try {
            host.settle();
            send(2, 4, "{\"getFriends\":true}");
        } finally {
            // Cleared in finally so later tests use the default graph.
            System.clearProperty("stubs.graph");
        }
        assertEquals(host.heard.toString(), 2, host.heard.size());
        assertTrue(host.heard.get(0), host.heard.get(0).startsWith("result 1 4 "));
        assertTrue(host.heard.get(1), host.heard.get(1).startsWith("result 2 4 "));
    }

    @Test
    public void aRequestWhileOneWaitsGetsTwoAndACanceledLoginFreesTheNext() throws Exception {
        send(1, 4, "{}");
        send(2, 4, "{}");
        host.answer(Activity.RESULT_CANCELED);
        host.settle();
        send(3, 4, "{}", Activity.RESULT_OK);
        // Request 2 gets code 2 at once while login 1 waits; cancelling login 1 gives it code 2
        // and frees login 3 to succeed.
        assertEquals(Arrays.asList("result 2 2 null", "result 1 2 null", "result 3 0 {\"id\":\"10001\"}"), host.heard);
    }
}

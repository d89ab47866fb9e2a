/*
 * Drives the Alipay plugin through the Example host against a local pay server. It checks the
 * result the game hears for a paid order and for unpaid, incomplete and unreachable-server orders.
 * The static PayTask.paidForTests picks whether the payment stub answers paid, and tearDown resets
 * it for later tests.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.velverel.plugin.InterfacePlugin;

import gameserver.PayServer;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    private static final String ORDER = "{\"product\":\"crystal0\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"android\"}";

    private PayServer server;
    private Example.Host host;
    private InterfacePlugin alipay;

    @Before
    public void setUp() throws Exception {
        server = PayServer.start(0);
        host = new Example.Host().start();
        alipay = host.plugin("PluginAlipay");
        // Points order requests at the local server; clientId 7 shows up again in the form check
        // below.
        alipay.changeConfigs(new JSONObject("{\"clientId\":7,\"generateUrl\":\"http://127.0.0.1:" + server.port() + "/generate\"}"));
    }

    @After
    public void tearDown() {
        PayTask.paidForTests = false;
        server.stop();
    }

    @Test
    public void payFetchesTheOrderFromThePayServerAndPaysIt() throws Exception {
        PayTask.paidForTests = true;
        alipay.sendCommand(1, 0, new JSONObject(ORDER));
        // Waits for the worker thread's post to the main looper and for the result it triggers.
        host.settle();

        assertEquals(1, host.heard.size());
        // The message after "result 1 0 " is used as the key to fetch, from the server, the form
        // the plugin posted.
        assertTrue(host.heard.get(0), host.heard.get(0).startsWith("result 1 0 INV"));
        Map<String, String> form = server.order(host.heard.get(0).substring("result 1 0 ".length()));
        // The product carries the func as prefix: "alipay" + "crystal0".
        assertEquals("alipaycrystal0", form.get("product"));
        // ORDER has no lan or ext, so the defaults "CN" and "" are expected.
        assertEquals(Arrays.asList("7", "alipay", "u1", "s1", "android", "CN", ""), Arrays.asList(form.get("clientId"),
                form.get("func"), form.get("uid"), form.get("sid"), form.get("plat"), form.get("lan"), form.get("ext")));
    }

    @Test
    public void unpaidCancelsAndAMissingFieldOrAnUnreachableServerFails() throws Exception {
        // paidForTests is left false, so this order is expected to come back as code 2.
        alipay.sendCommand(1, 0, new JSONObject(ORDER));
        host.settle();
        // Putting null removes uid from the JSONObject; code 4 with a JSON format error reason is
        // expected.
        alipay.sendCommand(2, 0, new JSONObject(ORDER).put("uid", null));
        host.settle();
        // The same order as the first, expected to give code 2 again, so an earlier failure does
        // not block later orders.
        alipay.sendCommand(3, 0, new JSONObject(ORDER));
        host.settle();
        // Loopback port 1 is expected to refuse, which gives HttpRequestTask's fixed reason.
        alipay.changeConfigs(new JSONObject("{\"generateUrl\":\"http://127.0.0.1:1/generate\"}"));
        alipay.sendCommand(4, 0, new JSONObject(ORDER));
        host.settle();
        // "no url" is not a valid URI, so creating the HttpPost fails inside the try and gives the
        // same reason.
        alipay.changeConfigs(new JSONObject("{\"generateUrl\":\"no url\"}"));
        alipay.sendCommand(5, 0, new JSONObject(ORDER));
        host.settle();

        assertEquals(5, host.heard.size());
        assertTrue(host.heard.get(0).startsWith("result 1 2 INV"));
        assertEquals("result 2 4 {\"reason\":\"JSON format error\"}", host.heard.get(1));
        assertTrue(host.heard.get(2).startsWith("result 3 2 INV"));
        assertEquals("result 4 4 {\"reason\":\"Http Request error\"}", host.heard.get(3));
        assertEquals("result 5 4 {\"reason\":\"Http Request error\"}", host.heard.get(4));
    }
}

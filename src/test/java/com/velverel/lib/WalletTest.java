/*
 * Drives the Google Play wallet plugin against the billing stub and a local pay server. configure
 * sends the plugin its secret, client id, products, names and the generate and verify urls, then
 * settles so setup finishes. The static BillingClient.flowAnswerForTests picks how the next
 * billing flow answers, and tearDown resets it to unpaid. owned reads what the store still holds,
 * to tell whether a purchase was consumed.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velverel.plugin.InterfacePlugin;

import gameserver.PayServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private static final String ORDER = "{\"product\":\"crystal0\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"android\"}";

    private PayServer server;
    private Example.Host host;
    private InterfacePlugin wallet;

    @Before
    public void setUp() throws Exception {
        server = PayServer.start(0);
        host = new Example.Host().start();
        wallet = host.plugin("PluginWallet");
    }

    @After
    public void tearDown() {
        BillingClient.flowAnswerForTests = Purchase.PurchaseState.UNSPECIFIED_STATE;
        server.stop();
    }

    private void configure(String verifyUrl) throws Exception {
        String url = "http://127.0.0.1:" + server.port();
        // productNames has one entry, so the tests expect crystal0 to appear as "Small" and the
        // other products under their sku.
        wallet.changeConfigs(new JSONObject("{\"secret\":\"k\",\"clientId\":7,\"products\":[\"crystal0\",\"crystal1\",\"crystal9\"],"
                + "\"productNames\":[\"Small\"],\"generateUrl\":\"" + url + "/generate\",\"verifyUrl\":\"" + (verifyUrl != null ? verifyUrl : url + "/verify") + "\"}"));
        host.settle();
    }

    private void send(int requestCode, int func, String params) throws Exception {
        wallet.sendCommand(requestCode, func, new JSONObject(params));
        host.settle();
    }

    /** The purchases the store still holds for the account. */
    private List<Purchase> owned() throws Exception {
        final List<Purchase> owned = new ArrayList<>();
        // A fresh client sees the same purchases because the stub keeps them in a static list.
        BillingClient.newBuilder(host.controller.get()).build().queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> owned.addAll(purchases));
        host.settle();
        return owned;
    }

    @Test
    public void setUpLoadsTheCatalogueAndItemsAnswerNamesWithPrices() throws Exception {
        configure(null);
        // func 3 answers a JSON map from name to price; length 2 means crystal9 is not expected in
        // the store catalogue.
        send(1, 3, "{}");
        assertEquals(1, host.heard.size());
        JSONObject items = new JSONObject(host.heard.get(0).substring("result 1 0 ".length()));
        assertEquals(Arrays.asList(2, "$5.49", "$10.49"), Arrays.asList(items.length(), items.get("Small"), items.get("crystal1")));
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumed() throws Exception {
        // Set before the purchase so the flow answers paid.
        BillingClient.flowAnswerForTests = Purchase.PurchaseState.PURCHASED;
        configure(null);
        send(1, 0, ORDER);
        assertEquals(Arrays.asList("result 1 0 null"), host.heard);
        // Nothing is left owned, so the verified purchase was consumed.
        assertEquals(0, owned().size());
    }

    @Test
    public void resumeVerifiesAPurchaseStillOwned() throws Exception {
        BillingClient.flowAnswerForTests = Purchase.PurchaseState.PURCHASED;
        // The unreachable verify url is expected to give code 4 and leave the purchase owned.
        configure("http://127.0.0.1:1/verify");
        send(1, 0, ORDER);
        assertEquals(Arrays.asList("result 1 4 {\"reason\":\"Http Request error\"}"), host.heard);
        assertEquals(1, owned().size());

        wallet.changeConfigs(new JSONObject("{\"verifyUrl\":\"http://127.0.0.1:" + server.port() + "/verify\"}"));
        host.run("resume");
        // Moves the main looper's clock 30 seconds ahead so delayed work posted on resume runs;
        // the expected PayRefresh event follows, and nothing is left owned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle();
        assertEquals("event 5 2 PayRefresh", host.heard.get(1));
        assertEquals(0, owned().size());
    }

    @Test
    public void failuresBeforeSetUpUnpaidAndUnknownProducts() throws Exception {
        // Sent before configure, so code 1 is expected.
        send(1, 3, "{}");
        configure(null);
        // With the flow answering unpaid, code 4 is expected.
        send(2, 0, ORDER);
        // crystal9 is expected to be missing from the catalogue, which gives ItemNotExist.
        send(3, 0, "{\"product\":\"crystal9\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"android\"}");
        assertEquals(Arrays.asList("result 1 1 null", "result 2 4 null", "result 3 4 {\"reason\":\"ItemNotExist\"}"), host.heard);
    }

    @Test
    public void aPurchaseWhileOneRunsOrPendingIsBusy() throws Exception {
        configure(null);
        // Not settled, so purchase 1 is still running when 2 arrives and 2 is expected to be busy
        // (code 2); 3 runs while a PENDING purchase exists and is busy too.
        wallet.sendCommand(1, 0, new JSONObject(ORDER));
        send(2, 0, ORDER);
        BillingClient.flowAnswerForTests = Purchase.PurchaseState.PENDING;
        send(3, 0, ORDER);
        assertEquals(Arrays.asList("result 2 2 null", "result 1 4 null", "result 3 2 null"), host.heard);
    }
}

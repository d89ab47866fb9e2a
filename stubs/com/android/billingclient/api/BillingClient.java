// Stand-in for Google Play billing's client (a billing service, not rebuilt). The store's
// catalogue is a properties file (sku=price), stubs/store.properties or -Dstubs.store=FILE. A
// billing flow answers unpaid (USER_CANCELED); only tests set flowAnswerForTests to PURCHASED or
// PENDING. A purchase made is owned until it is consumed. Every answer is posted to the main
// looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** A Purchase.PurchaseState value for the next billing flows; UNSPECIFIED_STATE is unpaid. */
    public static volatile int flowAnswerForTests = Purchase.PurchaseState.UNSPECIFIED_STATE;

    /** The store's account: purchases owned and not consumed. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static int orders = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the real client uses it to bind to the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, while the real builder needs it called before build.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener, unlike the real builder, which throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always answers OK without any service, whereas the real client reports the service's
        // outcome, such as BILLING_UNAVAILABLE.
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getType())) {
            Properties catalogue = catalogue();
            for (String sku : params.getSkusList()) {
                if (catalogue.containsKey(sku)) {
                    details.add(new SkuDetails(sku, catalogue.getProperty(sku)));
                }
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, details.size() + " found"), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
        final int state = flowAnswerForTests;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null));
            return result(BillingResponseCode.OK, "flow shown");
        }
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            Purchase purchase = new Purchase("ORDER." + (++orders), flowParams.getSkuDetails().getSku(),
                    UUID.randomUUID().toString(), state, flowParams);
            if (state == Purchase.PurchaseState.PURCHASED) {
                owned.add(purchase);
            }
            purchases.add(purchase);
        }
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, "state " + state), purchases));
        return result(BillingResponseCode.OK, "flow shown");
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (owned) {
                purchases.addAll(owned);
            }
        }
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, purchases.size() + " owned"), purchases));
    }

    public void consumeAsync(final ConsumeParams consumeParams, final ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (owned) {
            consumed = owned.removeIf(p -> p.getPurchaseToken().equals(consumeParams.getPurchaseToken()));
        }
        final BillingResult answer = consumed ? result(BillingResponseCode.OK, "consumed")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
        handler.post(() -> consumeListener.onConsumeResponse(answer, consumeParams.getPurchaseToken()));
    }

    private static Properties catalogue() {
        Properties catalogue = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.store", "stubs/store.properties"))) {
            catalogue.load(in);
        } catch (IOException e) {
            android.util.Log.w("BillingClient", "no catalogue: " + e);
        }
        return catalogue;
    }
}

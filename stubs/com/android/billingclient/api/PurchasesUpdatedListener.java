// Stand-in for Google Play billing (a billing service, not rebuilt): a listener PluginWallet uses.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

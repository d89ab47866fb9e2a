// Stand-in for Google Play billing (a billing service, not rebuilt): a listener PluginWallet uses.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

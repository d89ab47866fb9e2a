// Stand-in for Google Play billing (a billing service, not rebuilt): a listener PluginWallet uses.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

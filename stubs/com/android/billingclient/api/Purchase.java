// Stand-in for Google Play billing (a billing service, not rebuilt): a purchase the store made.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class AccountIdentifiers {
        private final String obfuscatedProfileId;

        AccountIdentifiers(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }

    private final int purchaseState;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String orderId, String sku, String purchaseToken, int purchaseState, BillingFlowParams flow) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = new AccountIdentifiers(flow.getObfuscatedProfileId());
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseToken", purchaseToken).put("purchaseState", purchaseState)
                    .put("obfuscatedAccountId", flow.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", flow.getObfuscatedProfileId()).toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not Google Play's RSA
            // signature made with the app's key, so a public-key check on it fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(digest);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}

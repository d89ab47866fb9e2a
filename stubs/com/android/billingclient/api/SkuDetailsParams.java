// Stand-in for Google Play billing (a billing service, not rebuilt): which products to look up.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private String type;
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getType() {
        return type;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /**
         * Unlike Play Billing's, this build accepts a missing type or SKU list.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}

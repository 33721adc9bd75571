// Stand-in for the Google Play Billing Library (1.x) BillingFlowParams: the SKU and its type to buy.
package com.android.billingclient.api;

public class BillingFlowParams {

    private String mSku;
    private String mSkuType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return mSku;
    }

    public static class Builder {

        private final BillingFlowParams mParams = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}

// Stand-in for the Google Play Billing Library (1.x) SkuDetailsParams: the SKUs and their type to
// look up.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private List<String> mSkusList;
    private String mSkuType;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams mParams = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}

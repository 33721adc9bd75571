// Stand-in for the Google Play Billing Library (1.x) BillingClient: there is no Play Store here.
// Setup succeeds, nothing is owned, no SKU details come back and a purchase flow ends as cancelled,
// unless a test put purchases in BillingTestHook (see OfflineBillingClient).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, unlike the library, whose build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new OfflineBillingClient(mListener);
        }
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);
}

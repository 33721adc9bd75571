// Stand-in for the Google Play Billing Library's client implementation: answers as an unpaid user
// would see it, with answers posted on the main looper. The only purchases are those a test put in
// BillingTestHook.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class OfflineBillingClient extends BillingClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mReady;

    OfflineBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // Ready at once, and setup always reports OK without any Play Store service.
        mReady = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    @Override
    public void endConnection() {
        mReady = false;
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        // Any other type, such as subs, always gives an empty list.
        if (SkuType.INAPP.equals(skuType)) {
            purchases.addAll(BillingTestHook.getPurchases());
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty list whatever SKUs were asked for, unlike the library, which answers
                // with the details of known products.
                listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
    }

    /** Delivers the test purchases for the flow's SKU; without any, the flow ends as cancelled. */
    @Override
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : BillingTestHook.getPurchases()) {
            if (purchase.getSku().equals(params.getSku())) {
                purchases.add(purchase);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        // OK is returned without showing any purchase screen; the result comes only through the
        // listener.
        return BillingResponse.OK;
    }

    @Override
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final boolean consumed = BillingTestHook.remove(purchaseToken);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }
}

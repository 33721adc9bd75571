// Test hook for the Google Play Billing stand-in (not part of the real library; nothing in the app
// calls it): purchases put here are what queryPurchases returns and what a launched purchase flow
// for the same SKU delivers, until consumeAsync removes them by purchase token.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingTestHook {

    private static final List<Purchase> sPurchases = new ArrayList<>();

    private BillingTestHook() {
    }

    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        sPurchases.clear();
        if (purchases != null) {
            sPurchases.addAll(purchases);
        }
    }

    static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(sPurchases);
    }

    static synchronized boolean remove(String purchaseToken) {
        boolean removed = false;
        for (int i = sPurchases.size() - 1; i >= 0; i--) {
            if (sPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                sPurchases.remove(i);
                removed = true;
            }
        }
        return removed;
    }
}

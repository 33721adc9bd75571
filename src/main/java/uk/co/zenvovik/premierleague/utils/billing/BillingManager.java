package uk.co.zenvovik.premierleague.utils.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.zenvovik.premierleague.utils.Log;

/**
 * Single connection to the Play billing library. Purchases it reports are handed to the update
 * listener, which stores them and asks the server to confirm them; a purchase is consumed only
 * after the server has confirmed it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static String LOG_TAG = BillingManager.class.getName();

    /**
     * What BillingManager reports: purchases the library returned, and finished consumptions.
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String purchaseToken, int responseCode);
    }

    private static BillingManager instance = null;

    private BillingClient mBillingClient;
    private Activity mActivity;
    private BillingUpdatesListener mBillingUpdatesListener;
    private boolean mIsServiceConnected = false;
    /**
     * Stays SERVICE_DISCONNECTED until the first setup finishes.
     */
    private int mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    private final Set<String> mTokensToBeConsumed = new HashSet<>();

    private BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity.getApplicationContext()).setListener(this).build();
        // Purchases still owned from an earlier session are reported once the connection is up.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Each call makes the given activity the one purchase flows start from, and the given
     * listener the one purchases are reported to.
     */
    public static synchronized BillingManager getInstance(Activity activity, BillingUpdatesListener updatesListener) {
        if (instance == null) {
            instance = new BillingManager(activity, updatesListener);
        } else {
            instance.mActivity = activity;
            instance.mBillingUpdatesListener = updatesListener;
        }
        return instance;
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(LOG_TAG, "Setup finished. Response code: " + billingResponseCode);
                mBillingClientResponseCode = billingResponseCode;
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request now, or after reconnecting when the service was lost.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w(LOG_TAG, "onPurchasesUpdated() got response code: " + responseCode);
        }
    }

    /**
     * Reports the one-time products the user owns and has not consumed yet.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
                } else {
                    Log.w(LOG_TAG, "queryPurchases() got response code: " + result.getResponseCode());
                }
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    /**
     * A token already being consumed is not sent again. It is released when the library answers,
     * so a failed consumption can be retried later.
     */
    public void consumeAsync(final String purchaseToken) {
        synchronized (mTokensToBeConsumed) {
            if (!mTokensToBeConsumed.add(purchaseToken)) {
                return;
            }
        }
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                synchronized (mTokensToBeConsumed) {
                    mTokensToBeConsumed.remove(purchaseToken);
                }
                mBillingUpdatesListener.onConsumeFinished(token, responseCode);
            }
        };
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }
}

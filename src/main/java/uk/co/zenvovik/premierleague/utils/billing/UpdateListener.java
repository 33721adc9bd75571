package uk.co.zenvovik.premierleague.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.Log;

/**
 * Stores each purchase the billing library reports in the wallet and sends it to UpdateService
 * for server confirmation; credits are granted by the server only. A consumed purchase is removed
 * from the wallet.
 */
public class UpdateListener implements BillingManager.BillingUpdatesListener {

    private static String LOG_TAG = UpdateListener.class.getName();

    private Context mContext;

    public UpdateListener(Activity activity) {
        // The application context, so the shared BillingManager does not keep the activity alive.
        mContext = activity.getApplicationContext();
    }

    /**
     * Only a newly stored purchase is sent for confirmation here. One already in the wallet (its
     * order id is unique) is confirmed or consumed by UpdateService's regular sync.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
        for (Purchase purchase : purchases) {
            if (dbManager.insertPurchase(purchase)) {
                HashMap<String, String> data = new HashMap<>();
                data.put("Application.INAPP_PURCHASE_ID", purchase.getOrderId());
                data.put("Application.INAPP_PURCHASE_TOKEN", purchase.getPurchaseToken());
                data.put("Application.INAPP_PURCHASE_RECORD", purchase.getOriginalJson());
                BroadcastHelper.sendBroadcastMessage(mContext, "Application.INAPP_PURCHASE_CONFIRM_REQUEST", data);
            }
        }
    }

    /**
     * A failed consumption keeps the wallet row, so the confirmed purchase is consumed again later.
     */
    @Override
    public void onConsumeFinished(String purchaseToken, int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            DatabaseManager.getInstance(mContext).deletePurchaseByToken(purchaseToken);
        } else {
            Log.w(LOG_TAG, "onConsumeFinished() got response code: " + responseCode);
        }
    }
}

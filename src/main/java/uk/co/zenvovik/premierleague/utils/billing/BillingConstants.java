package uk.co.zenvovik.premierleague.utils.billing;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Product ids set up in the store. They must match the ids BuyCreditsActivity buys and
 * MainActivity caches prices under.
 */
public final class BillingConstants {

    private static final String[] IN_APP_SKUS = {"10gold", "100gold", "200gold", "500gold", "1000silver", "10000silver"};

    private BillingConstants() {
    }

    /**
     * Only one-time ("inapp") products exist; any other type gives an empty list.
     */
    public static List<String> getSkuList(String billingType) {
        if (BillingClient.SkuType.INAPP.equals(billingType)) {
            return Arrays.asList(IN_APP_SKUS);
        }
        return new ArrayList<String>();
    }
}

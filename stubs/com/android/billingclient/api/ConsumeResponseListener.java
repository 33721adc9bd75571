// Stand-in for the Google Play Billing Library (1.x) ConsumeResponseListener.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}

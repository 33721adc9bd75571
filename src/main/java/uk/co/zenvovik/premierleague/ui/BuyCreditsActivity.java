/*
 * Shows six buttons that each start an in-app purchase of a gold or silver coin pack. onCreate
 * loads the stored user through DatabaseManager and closes the screen when there is none;
 * otherwise it wires the buttons and registers a broadcast receiver, and onDestroy calls
 * unregisterReceiver. Each button's label comes from getButtonText, which formats a title with the
 * coin count and adds a price cached in mSharedPref under the same SKU id that the click later
 * passes to the purchase flow. Every click fetches BillingManager with a new UpdateListener and
 * calls initiatePurchaseFlow with that SKU and the "inapp" type.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.utils.billing.BillingManager;
import uk.co.zenvovik.premierleague.utils.billing.UpdateListener;

public class BuyCreditsActivity extends BaseActivity {
    private Button mGoldCreditButtonOne;
    private Button mGoldCreditButtonTwo;
    private Button mGoldCreditButtonThree;
    private Button mGoldCreditButtonFour;
    private Button mSilverCreditButtonOne;
    private Button mSilverCreditButtonTwo;
    private DatabaseManager dbManager;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // Without a stored user the activity finishes, and the return keeps initializeControls and
        // registerReceiver from running for a screen that is closing.
        if(mUser == null){
            finish();
            return;
        }
        initializeControls();

        // start listening to broadcast actions
        ArrayList<String> filter = new ArrayList<>();
        // The filter list is passed empty, so no custom action names are added here.
        registerReceiver(filter);
    }

    /**
     * Left empty: this screen does nothing when connectivity changes.
     */
    @Override
    protected void connectionStateChanged(boolean isConnected) {

    }

    /**
     * Left empty: no custom broadcast is handled here.
     */
    @Override
    protected void customBroadcastActionReceived(Intent intent) {

    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before super.onDestroy so the receiver is released while the
        // activity is still being torn down.
        unregisterReceiver();
        super.onDestroy();
    }

    private void initializeControls(){
        mGoldCreditButtonOne = (Button) findViewById(R.id.buy_10_gold);
        // The SKU string used for the label must match the one passed to initiatePurchaseFlow
        // below, or the shown price would belong to a different product.
        mGoldCreditButtonOne.setText(getButtonText("10gold"));
        mGoldCreditButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for  10 gold coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                // "inapp" is the purchase type sent with the SKU for every button.
                mgr.initiatePurchaseFlow("10gold", "inapp");
            }
        });

        mGoldCreditButtonTwo = (Button) findViewById(R.id.buy_100_gold);
        mGoldCreditButtonTwo.setText(getButtonText("100gold"));
        mGoldCreditButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for 100 gold coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                mgr.initiatePurchaseFlow("100gold", "inapp");
            }
        });

        mGoldCreditButtonThree = (Button) findViewById(R.id.buy_200_gold);
        mGoldCreditButtonThree.setText(getButtonText("200gold"));
        mGoldCreditButtonThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for 200 gold coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                mgr.initiatePurchaseFlow("200gold", "inapp");
            }
        });

        mGoldCreditButtonFour = (Button) findViewById(R.id.buy_500_gold);
        mGoldCreditButtonFour.setText(getButtonText("500gold"));
        mGoldCreditButtonFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for 500 gold coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                mgr.initiatePurchaseFlow("500gold", "inapp");
            }
        });

        mSilverCreditButtonOne = (Button) findViewById(R.id.buy_1000_silver);
        mSilverCreditButtonOne.setText(getButtonText("1000silver"));
        mSilverCreditButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for 1000 silver coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                mgr.initiatePurchaseFlow("1000silver", "inapp");
            }
        });
        mSilverCreditButtonTwo = (Button) findViewById(R.id.buy_10000_silver);
        mSilverCreditButtonTwo.setText(getButtonText("10000silver"));
        mSilverCreditButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch purchase flow (for 10000 silver coins)
                BillingManager mgr = BillingManager.getInstance(BuyCreditsActivity.this, new UpdateListener(BuyCreditsActivity.this));
                mgr.initiatePurchaseFlow("10000silver", "inapp");
            }
        });
    }

    /**
     * Maps a SKU id to its title and count, then appends any cached price; e.g. "100gold" formats
     * buy_gold_credit_button_title with 100, and if mSharedPref holds a price for "100gold" the
     * result is that title, four spaces and the price in brackets.
     */
    private String getButtonText(String skuId){
        String buttonTitle = "";
        switch (skuId){
            case "10gold":
                buttonTitle = getResources().getString(R.string.buy_gold_credit_button_title, 10);
                break;
            case "100gold":
                buttonTitle = getResources().getString(R.string.buy_gold_credit_button_title, 100);
                break;
            case "200gold":
                buttonTitle = getResources().getString(R.string.buy_gold_credit_button_title, 200);
                break;
            case "500gold":
                buttonTitle = getResources().getString(R.string.buy_gold_credit_button_title, 500);
                break;
            case "1000silver":
                buttonTitle = getResources().getString(R.string.buy_silver_credit_button_title, 1000);
                break;
            case "10000silver":
                buttonTitle = getResources().getString(R.string.buy_silver_credit_button_title, 10000);
                break;
            // An unknown SKU leaves the title empty, so the result is only the price suffix, or an
            // empty string if no price is stored.
            default:
                break;
        }
        // The default of "" stands for no price stored yet, and the check below then leaves the
        // title without a price.
        String price = mSharedPref.getString(skuId, "");
        if (!price.isEmpty()) {
            buttonTitle += "    ("+price+")";
        }
        return buttonTitle;
    }

    /**
     * Left empty: this screen has no adapter items to refresh.
     */
    @Override
    protected void notifyAdapterItemChanged(int position) {

    }
}

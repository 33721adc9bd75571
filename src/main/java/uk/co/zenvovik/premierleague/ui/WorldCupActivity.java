/*
 * Hosts two tabs, groups and knockout, and feeds both fragments the same World Cup table response.
 * On create it shows any cached JSON table from shared preferences at once and, when online,
 * broadcasts a request for fresh data. The reply arrives as a broadcast handled in
 * customBroadcastActionReceived, which replaces the response and pushes it into both fragments. A
 * progress dialog is created only when nothing is cached and is dismissed on a reply, on error
 * code 39 with a cache, or in onDestroy. The fragments are set up in initializeControls before any
 * fillFragmentData call.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.TableWorldCupResponse;
import uk.co.zenvovik.premierleague.persistance.SharedPreferencesProvider;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class WorldCupActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TableWorldCupResponse tableResponse;
    private WcGroupsFragment wcGroupsFragment;
    private WcKnockoutFragment wcKnockoutFragment;
    private ProgressDialog mConnectingDialog;

    public static void startActivity(Context from) {
        Intent intent = new Intent(from, WorldCupActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void connectionStateChanged(boolean isConnected) {

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        // The reply carries the table as a serializable extra; if it is absent the activity shows
        // a toast and closes, since there is nothing to display.
        if (action.equals("UpdateService.RESPONSE_GET_WC_TABLE_DATA")) {
            Bundle extras = intent.getExtras();
            tableResponse = (TableWorldCupResponse) extras.get("UpdateService.WC_TABLE_DATA_SERIALIZABLE");
            if (tableResponse == null) {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            fillFragmentData();
            // Dismissal is skipped while finishing; onDestroy dismisses the dialog in that case.
            if (mConnectingDialog != null && !isFinishing()) {
                mConnectingDialog.dismiss();
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // The error code arrives as a string extra and must hold a decimal integer, because
            // Integer.valueOf throws on null or other text.
            Integer errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));

            // Only error code 39 is handled. With no cached table there is nothing to show, so the
            // activity closes; otherwise the cached data already on screen stays and only the
            // dialog is dismissed. Other codes are ignored.
            if (errorCode == 39) {
                if (SharedPreferencesProvider.getInstance().getWorldCupTable() == null) {
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (mConnectingDialog != null && !isFinishing()) {
                    mConnectingDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void notifyAdapterItemChanged(int itemPosition) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_cup);
        // Registration comes before any request is sent, so the reply broadcast cannot be missed.
        this.registerReceiver(getBroadcastActions());

        initializeControls();
        // Offline with no cache: a toast is shown and the tabs stay empty, but unlike the
        // broadcast paths the activity is not finished.
        if (!hasConnection() && SharedPreferencesProvider.getInstance().getWorldCupTable() == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // The request goes out before the cache is parsed; when the reply arrives it replaces
        // whatever the cache filled.
        if (hasConnection()) {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_WC_TABLE_DATA");
        }

        // If Jackson fails to parse the cached JSON, the stack trace is printed and the tabs stay
        // empty until a response broadcast arrives.
        if (SharedPreferencesProvider.getInstance().getWorldCupTable() != null) {
            String json = SharedPreferencesProvider.getInstance().getWorldCupTable();
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                tableResponse = objectMapper.readValue(json, TableWorldCupResponse.class);
                if (tableResponse != null) {
                    fillFragmentData();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The dialog exists only when nothing is cached, which is why every dismissal first
            // checks it for null.
            mConnectingDialog = WidgetsUtils.createProgressDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initializeControls() {
        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        wcGroupsFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), WcGroupsFragment.class, WcGroupsFragment.newInstance());
        wcKnockoutFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), WcKnockoutFragment.class, WcKnockoutFragment.newInstance());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOffscreenPageLimit(1);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.tab_title_groups)));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_knockout));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mTabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(this);
        setupViewPager(mViewPager);
    }

    private void fillFragmentData() {
        // Both fragments must already exist; initializeControls assigns them before this can run.
        wcKnockoutFragment.setTableResponse(tableResponse);
        wcGroupsFragment.setTableResponse(tableResponse);
    }

    private void setupViewPager(ViewPager viewPager) {
        // With two pages, a limit of one keeps the other tab's fragment view alive while either
        // tab is shown.
        viewPager.setOffscreenPageLimit(1);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(wcGroupsFragment, getResources().getString(R.string.tab_title_groups));
        adapter.addFragment(wcKnockoutFragment, getResources().getString(R.string.tab_title_knockout));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Registered in onCreate; customBroadcastActionReceived branches on the response and error
     * actions.
     */
    private List<String> getBroadcastActions() {
        List<String> broadcasts = new ArrayList<>();
        broadcasts.add("UpdateService.REQUEST_GET_WC_TABLE_DATA");
        broadcasts.add("UpdateService.RESPONSE_GET_WC_TABLE_DATA");
        broadcasts.add("AnyRequest.REQUEST_ERROR");

        return broadcasts;
    }
}

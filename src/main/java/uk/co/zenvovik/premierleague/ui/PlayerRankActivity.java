/*
 * Shows the stored user's player rankings in three tabs (friends, country, world), each backed by
 * a RankingFragment, or an overlay when fewer than ten friends are stored. onCreate loads cached
 * rankings from DatabaseManager, builds the pager and tabs, registers for the ranking broadcasts
 * and, when connected, broadcasts a request for fresh rankings. generateRankingLists splits the
 * combined list by rank type, fills the header from the user's MY_OWN entry, flags the user's row
 * in each list, sorts each list by position and refills the three shared lists in place. The
 * fragments hold those same list objects through getFriends, getCountry and getWorld, so refilling
 * them and calling notifyDataSetChanged updates the tabs without new adapters.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.RankType;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;

public class PlayerRankActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener  {
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.PlayerRankActivity";

    /**
     * Combined list holding every rank type; it starts with the database copy and is replaced by
     * the payload of each rankings response.
     */
    private List<PlayerRank> mRankList = new ArrayList<>();
    /**
     * The MY_OWN entry from the last generateRankingLists run; if a later list has no MY_OWN
     * entry, the previous one is kept and used again.
     */
    private PlayerRank mUserRank;
    private User mUser;

    /**
     * These three list objects are handed to the fragments, so they must be cleared and refilled,
     * never reassigned, or the fragments would keep showing the old objects.
     */
    private List<PlayerRank> friends = new ArrayList<>();
    private List<PlayerRank> country = new ArrayList<>();
    private List<PlayerRank> world = new ArrayList<>();

    /**
     * Set either by newInstance in onCreate or by onAttachFragment when the fragment manager
     * restores a fragment.
     */
    private RankingFragment mFriendsRankingFragment;
    private RankingFragment mCountryRankingFragment;
    private RankingFragment mWorldRankingFragment;

    private ProgressDialog mConnectingDialog;
    private DatabaseManager dbManager;

    private LinearLayout mUserWrapper;
    private TextView mUserPoints;
    private ImageView mUserImageView;
    private RelativeLayout mOverlay;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void connectionStateChanged(boolean isConnected) {
    }

    /**
     * The receiver only delivers these actions, and customBroadcastActionReceived compares against
     * the same strings, so both places must change together.
     */
    private List<String> getBroadcastActions() {
        List<String> actionList = new ArrayList<>();
        actionList.add("AnyRequest.REQUEST_ERROR");
        actionList.add("Application.RESPONSE_GET_PLAYER_RANKINGS");

        return actionList;
    }

    @Override
    protected void notifyAdapterItemChanged(int position) {
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        if (action.equals("AnyRequest.REQUEST_ERROR")) {
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
        } else if (action.equals("Application.RESPONSE_GET_PLAYER_RANKINGS")) {
            try {
                // The payload arrives as a serializable extra; any exception while reading it or
                // rebuilding the lists is caught and printed instead of ending the activity.
                mRankList = (List<PlayerRank>)intent.getExtras().get("Application.PLAYER_RANKING_DATA_SERIALIZABLE");
                generateRankingLists();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbManager = DatabaseManager.getInstance(getApplicationContext());

        // With no stored user the activity finishes before setContentView, and the return keeps
        // the view lookups below from running.
        mUser = dbManager.getUser();

        if (mUser == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_player_rank);

        // Cached rankings are shown straight away, and a later RESPONSE_GET_PLAYER_RANKINGS
        // broadcast replaces them.
        mRankList = dbManager.getPlayerRankings();

        mUserWrapper = (LinearLayout) findViewById(R.id.user_wrapper);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_ranking);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout_ranking);

        // rankings are only shown once the user has enough friends
        if (dbManager.countFriends() >= 10) {
            mUserWrapper.setVisibility(View.VISIBLE);

            mUserImageView = (ImageView)findViewById(R.id.user_image);
            mUserPoints = (TextView)findViewById(R.id.user_points);

            // Fragments restored by the fragment manager are reused; missing ones are created
            // before setupViewPager because the pager adapter is filled with these instances.
            if (mFriendsRankingFragment == null) {
                mFriendsRankingFragment = newInstance(RankType.FRIENDS.getValue());
            }
            if (mCountryRankingFragment == null) {
                mCountryRankingFragment = newInstance(RankType.COUNTRY.getValue());
            }
            if (mWorldRankingFragment == null) {
                mWorldRankingFragment = newInstance(RankType.WORLD.getValue());
            }

            mViewPager.setVisibility(View.VISIBLE);
            setupViewPager(mViewPager);
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.tab_title_friends_ranking)));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_country_ranking));
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.tab_title_world_ranking)));
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            mTabLayout.setupWithViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(this);

            // The receiver is registered only in this branch, so rankings responses are handled
            // only when the tabs exist.
            registerReceiver(getBroadcastActions());

            // Without a connection no request is sent and the tabs show only the cached rankings.
            if (hasConnection()) {
                BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_GET_PLAYER_RANKINGS");
            }

            // Fills the shared lists now; fragments whose views are not yet created read the
            // filled lists in onCreateView, and their still-null adapters are skipped.
            generateRankingLists();
        } else {
            mUserWrapper.setVisibility(View.INVISIBLE);
            mViewPager.setVisibility(View.INVISIBLE);
            mTabLayout.setVisibility(View.INVISIBLE);

            mOverlay = (RelativeLayout) findViewById(R.id.player_rank_overlay);
            mOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the three tab lists from mRankList. For example, FRIENDS entries at positions 3 and
     * 1, one WORLD entry at position 7 and one MY_OWN entry give friends [1, 3], country [], world
     * [7], with the header showing the MY_OWN entry's points. It uses mUserImageView and
     * mUserPoints, which are bound only in the branch of onCreate where the tabs are shown.
     */
    private void generateRankingLists() {
        List<PlayerRank> friendsList = new ArrayList<>();
        List<PlayerRank> countryList = new ArrayList<>();
        List<PlayerRank> worldList = new ArrayList<>();

        // Entries of any other rank type are dropped; if several MY_OWN entries are present, the
        // last one wins.
        for (PlayerRank rank : mRankList) {
            if (rank.getRankType() == RankType.FRIENDS) {
                friendsList.add(rank);
            } else if (rank.getRankType() == RankType.COUNTRY) {
                countryList.add(rank);
            } else if (rank.getRankType() == RankType.WORLD) {
                worldList.add(rank);
            } else if (rank.getRankType() == RankType.MY_OWN) {
                mUserRank = rank;
            }
        }

        if (mUserRank != null) {
            StickersApplication
                    .getPicasso()
                    .load(mUserRank.getcUrl())
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(mUserImageView);
            mUserPoints.setText(String.valueOf(mUserRank.getPoint()));

            // mark the current user's entry in each ranking list
            int indexOfFriends = friendsList.indexOf(new PlayerRank(mUserRank, RankType.FRIENDS));
            if (indexOfFriends != -1) {
                friendsList.get(indexOfFriends).setActualUserInRankings(true);
            }

            int indexOfCountry = countryList.indexOf(new PlayerRank(mUserRank, RankType.COUNTRY));
            if (indexOfCountry != -1) {
                countryList.get(indexOfCountry).setActualUserInRankings(true);
            }

            int indexOfWorld = worldList.indexOf(new PlayerRank(mUserRank, RankType.WORLD));
            if (indexOfWorld != -1) {
                worldList.get(indexOfWorld).setActualUserInRankings(true);
            }
        }

        // Sorts ascending by position, so positions 5, 2, 9 become 2, 5, 9.
        Collections.sort(friendsList, new Comparator<PlayerRank>() {
            @Override
            public int compare(PlayerRank playerRank, PlayerRank playerRankCompare) {
                return playerRank.getPosition() - playerRankCompare.getPosition();
            }
        });

        Collections.sort(countryList, new Comparator<PlayerRank>() {
            @Override
            public int compare(PlayerRank playerRank, PlayerRank playerRankCompare) {
                return playerRank.getPosition() - playerRankCompare.getPosition();
            }
        });

        Collections.sort(worldList, new Comparator<PlayerRank>() {
            @Override
            public int compare(PlayerRank playerRank, PlayerRank playerRankCompare) {
                return playerRank.getPosition() - playerRankCompare.getPosition();
            }
        });


        // Clear-then-addAll keeps the list objects the fragments already hold.
        friends.clear();
        country.clear();
        world.clear();

        friends.addAll(friendsList);
        country.addAll(countryList);
        world.addAll(worldList);

        // A fragment's adapter exists only after its view has been created, so fragments that have
        // not been shown yet are skipped.
        if ((mFriendsRankingFragment != null && mFriendsRankingFragment.getAdapter() != null)) {
            mFriendsRankingFragment.getAdapter().notifyDataSetChanged();
        }

        if ((mWorldRankingFragment != null && mWorldRankingFragment.getAdapter() != null)) {
            mWorldRankingFragment.getAdapter().notifyDataSetChanged();
        }

        if ((mCountryRankingFragment != null && mCountryRankingFragment.getAdapter() != null)) {
            mCountryRankingFragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns the combined, unsplit list, including the MY_OWN entry.
     */
    public List<PlayerRank> getRankList() {
        return mRankList;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof RankingFragment && fragment.getArguments() != null) {
            int rankType = fragment.getArguments().getInt("rankType");
            if (rankType == RankType.FRIENDS.getValue()) {
                mFriendsRankingFragment = (RankingFragment) fragment;
            } else if (rankType == RankType.COUNTRY.getValue()) {
                mCountryRankingFragment = (RankingFragment) fragment;
            } else if (rankType == RankType.WORLD.getValue()) {
                mWorldRankingFragment = (RankingFragment) fragment;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no ranking broadcast reaches a destroyed
        // activity.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    private void setupViewPager(ViewPager viewPager) {
        // With three pages, a limit of two keeps every page alive, so all three fragments keep
        // their views and adapters while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        // Pages are added in the order friends, country, world, which must match the tab order set
        // in onCreate.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(mFriendsRankingFragment, getResources().getString(R.string.tab_title_friends_ranking));
        adapter.addFragment(mCountryRankingFragment, getResources().getString(R.string.tab_title_country_ranking));
        adapter.addFragment(mWorldRankingFragment, getResources().getString(R.string.tab_title_world_ranking));

        viewPager.setAdapter(adapter);
    }

    /**
     * The rank type goes into the arguments bundle so it survives recreation; RankingFragment and
     * onAttachFragment both read it under the key "rankType".
     */
    private RankingFragment newInstance(int rankType) {
        RankingFragment fRank = new RankingFragment();

        Bundle args = new Bundle();
        args.putInt("rankType", rankType);
        fRank.setArguments(args);

        return fRank;
    }

    /**
     * These return the live list objects, which generateRankingLists refills in place.
     */
    public List<PlayerRank> getFriends() {
        return friends;
    }

    public List<PlayerRank> getCountry() {
        return country;
    }

    public List<PlayerRank> getWorld() {
        return world;
    }
}

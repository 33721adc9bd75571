/*
 * Shows the user's trade offers in two swipeable tabs, one for offers whose side is RECEIVED_OFFER
 * and one for those whose side is MY_OFFER. Each refresh runs through getOffers: it reloads every
 * offer from DatabaseManager into mOfferList, filterOffers splits it into the two wrapper lists
 * with open and closed sections, and the fragments' adapters are notified while the visible tab
 * keeps its scroll position. A background AsyncTask then gathers the counterparties' image paths,
 * so a later "image downloaded" local broadcast only redraws the lists when it concerns one of
 * those images. Receivers are registered in onResume and removed in onPause, so updates and the
 * no-Wi-Fi dialog only happen while the screen is in the foreground.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.OfferWrapper;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

import static uk.co.zenvovik.premierleague.utils.Log.e;
import static uk.co.zenvovik.premierleague.utils.Log.i;

public class TabbedOffersActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, IClickableRecycler {

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.TabbedOffersActivity";

    private ReceivedOffersFragment mReceivedOffersFragment;
    private SentOffersFragment mSentOffersFragment;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private boolean broadcastReceiverIsRegistered = false;

    private DatabaseManager dbManager;

    private AlertDialog alertDialog;

    private AddOffersImageTask mAddImagesTask = null;

    /**
     * Every offer loaded from the database on the last refresh; cleared and refilled by getOffers
     * and only read elsewhere.
     */
    private CopyOnWriteArrayList<Offer> mOfferList = new CopyOnWriteArrayList<>();

    /**
     * Rows of the first tab: a header row, then its offers, for the open section and then the
     * closed section; rebuilt in place so the fragment adapters keep the same list instance.
     */
    private CopyOnWriteArrayList<OfferWrapper> mReceivedOfferList = new CopyOnWriteArrayList<OfferWrapper>();
    private CopyOnWriteArrayList<OfferWrapper> mSentOfferList = new CopyOnWriteArrayList<OfferWrapper>();

    /**
     * Saved first-visible row to restore after returning from the details screen; -1 means nothing
     * is pending.
     */
    private int mScrollPosition = -1;
    /**
     * Image paths of the counterparties of the loaded offers, filled by AddOffersImageTask and
     * checked when an image download is announced.
     */
    private List<String> mOffersImagePaths = new ArrayList<String>();

    /**
     * Registered only between onResume and onPause, so it answers the ordered
     * SHOW_OFFER_NOTIFICATION broadcast with RESULT_CANCELED only while this screen is resumed.
     */
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            i(LOG_TAG, "canceling notification");
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    protected SharedPreferences mSharedPref;
    protected IntroManager mIntroManager;
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Makes sure the OFFER_BACK_INTRO step is shown at most once per activity instance, even
     * though onResume runs many times.
     */
    private boolean mIntroShown = false;

    private User mUser;

    /**
     * Reads the shared "intro_running" flag, defaulting to false when it has never been written.
     */
    public boolean isIntroRunning() {
        return mSharedPref.getBoolean("intro_running", false);
    }

    public void showcaseDialogTutorial(IntroData introData) {
        mIntroManager.showIntro(introData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Analytics, preferences and the intro manager are set up before the user check so they
        // exist even when the activity finishes at once.
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mSharedPref = getSharedPreferences("stickersSharedPrefs", MODE_PRIVATE);
        mIntroManager = IntroManager.getInstance(this);

        dbManager = DatabaseManager.getInstance(getApplicationContext());

        mUser = dbManager.getUser();
        // Without a stored user the activity closes before any layout or pager is created, so
        // nothing below may assume the views exist in that case.
        if (mUser == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_tabbed_offers);

        initializeControls();
    }

    private void initializeControls() {

        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        mReceivedOffersFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), ReceivedOffersFragment.class, new ReceivedOffersFragment());
        // Both fragments must exist before setupViewPager adds them to the adapter.
        mSentOffersFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), SentOffersFragment.class, new SentOffersFragment());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(mViewPager);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.tab_title_received_offers)));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_sent_offers));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // setupWithViewPager rebuilds the tabs from the adapter's page titles and keeps the
        // selected tab and the visible page in step.
        mTabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Starts UpdateService only when ServiceTools reports it is not already running; any exception
     * is logged and swallowed so resuming the screen never fails because of it.
     */
    private void startService() {
        try {
            if (!ServiceTools.isServiceRunning(this, UpdateService.class)) {
                i(LOG_TAG, "Starting service " + UpdateService.class.getName() + "...");
                startService(new Intent(this, UpdateService.class));
                i(LOG_TAG, "Service " + UpdateService.class.getName() + " is started!");
            }
        } catch (Exception e) {
            e(LOG_TAG, "startService - " + UpdateService.class.getName() + " - " + e.getMessage(), e);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // With two pages, a limit of 1 keeps both fragments alive, so both list views exist
        // whenever getOffers or an image download notifies their adapters.
        viewPager.setOffscreenPageLimit(1);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(mReceivedOffersFragment, getResources().getString(R.string.tab_title_received_offers));
        adapter.addFragment(mSentOffersFragment, getResources().getString(R.string.tab_title_sent_offers));
        viewPager.setAdapter(adapter);
    }

    /**
     * The flag prevents a second registration of the same receiver; onPause clears it after
     * unregistering, so each onResume/onPause pair registers and unregisters exactly once.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("UpdateService.REQUEST_NO_WI_FI_DIALOG");
            filter.addAction("Application.CLOSE_NO_WI_FI_DIALOG");
            filter.addAction("UpdateService.DATABASE_UPDATED");
            filter.addAction("ImageService.IMAGE_DOWNLOADED");

            // LocalBroadcastManager delivers these in-process broadcasts on the main thread, so
            // the receiver may touch the views directly.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            broadcastReceiverIsRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter != null) {
            // Passing a null message turns off Android Beam pushing for this activity.
            mNfcAdapter.setNdefPushMessage(null, this);
        }

        startService();

        IntentFilter filter = new IntentFilter("uk.co.zenvovik.premierleague.SHOW_OFFER_NOTIFICATION");
        // Only senders holding the PRIVATE permission can deliver this broadcast; the receiver is
        // removed again in onPause.
        registerReceiver(mOnShowNotification, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        mSharedPref = getSharedPreferences("stickersSharedPrefs", MODE_PRIVATE);

        mIntroManager = IntroManager.getInstance(this);

        // Reloads the offers each time the screen comes back, so offers marked viewed in the
        // details screen show their new state.
        getOffers();

        // mScrollPosition was saved by viewOfferDetails; it is applied only to the tab currently
        // shown and only if the rebuilt list is still long enough, then cleared so it is used
        // once.
        if (mScrollPosition != -1) {

            if (mViewPager.getCurrentItem() == 0) {
                if (mReceivedOffersFragment != null && mReceivedOffersFragment.getListView() != null) {
                    if (mReceivedOfferList.size() > mScrollPosition) {
                        mReceivedOffersFragment.getListView().scrollToPosition(mScrollPosition);
                    }
                }
            } else {
                if (mSentOffersFragment != null && mSentOffersFragment.getListView() != null) {
                    if (mSentOfferList.size() > mScrollPosition) {
                        mSentOffersFragment.getListView().scrollToPosition(mScrollPosition);
                    }
                }
            }
            mScrollPosition = -1;
        }

        registerReceiver();
        // The offers notification is dismissed because its content is now on screen.
        removeNotification(Constants.OFFERS_NOTIFICATION_ID);

        // The back-button intro runs only while the intro is active, at most once per instance,
        // and only at the intro catalog size this screen expects.
        if (isIntroRunning() && !mIntroShown && mIntroManager.getIntroCatalogSize() == 7) {
            mIntroShown = true;

            float density = getResources().getDisplayMetrics().density;
            // Converts 17 dp to pixels, e.g. density 2.0 gives 34, which is applied as a negative
            // offset on both axes to pull the highlight towards the back button.
            int margins = Math.round(density * 17.0F);

            IntroData introData = new IntroData.IntroDataBuilder(IntroStage.OFFER_BACK_INTRO, this)
                    .introViewId(R.id.back_content_button)
                                            .introTitleResourceId(R.string.intro_offer_back_title)
                            .introTextResourceId(R.string.intro_offer_back_text)
                                            .introXOffset(-margins)
                                            .introYOffset(-margins).createIntroData();
            showcaseDialogTutorial(introData);
        }
    }

    /**
     * Splits mOfferList into four groups by side (RECEIVED_OFFER or MY_OFFER) and by status (NEW,
     * PENDING, ALTERED as open; CANCELED, REJECTED, ACCEPTED as closed); offers with any other
     * status appear in neither tab.
     */
    private void filterOffers() {

        // Both lists are cleared first, so each call rebuilds them fully from mOfferList rather
        // than appending.
        mReceivedOfferList.clear();
        mSentOfferList.clear();

        CopyOnWriteArrayList<Offer> myOpenOffers = filter(mOfferList, new Filter<Offer>() {
            @Override
            public boolean keepItem(Offer offer) {
                return offer.getOfferSide() == OfferSide.RECEIVED_OFFER && (offer.getStatus() == OfferStatusType.NEW
                                                                    || offer.getStatus() == OfferStatusType.PENDING
                                                                    || offer.getStatus() == OfferStatusType.ALTERED);
            }
        });

        CopyOnWriteArrayList<Offer> myClosedOffers = filter(mOfferList, new Filter<Offer>() {
            @Override
            public boolean keepItem(Offer offer) {
                return offer.getOfferSide() == OfferSide.RECEIVED_OFFER && (offer.getStatus() == OfferStatusType.CANCELED
                                                                        || offer.getStatus() == OfferStatusType.REJECTED
                                                                        || offer.getStatus() == OfferStatusType.ACCEPTED);
            }
        });

        CopyOnWriteArrayList<Offer> othersOpenOffers = filter(mOfferList, new Filter<Offer>() {
            @Override
            public boolean keepItem(Offer offer) {
                return offer.getOfferSide() == OfferSide.MY_OFFER && (offer.getStatus() == OfferStatusType.NEW
                                                                || offer.getStatus() == OfferStatusType.PENDING
                                                                || offer.getStatus() == OfferStatusType.ALTERED);
            }
        });

        CopyOnWriteArrayList<Offer> othersClosedOffers = filter(mOfferList, new Filter<Offer>() {
            @Override
            public boolean keepItem(Offer offer) {
                return offer.getOfferSide() == OfferSide.MY_OFFER && (offer.getStatus() == OfferStatusType.CANCELED
                                                                || offer.getStatus() == OfferStatusType.REJECTED
                                                                || offer.getStatus() == OfferStatusType.ACCEPTED);
            }
        });

        // Header rows use negative ids so they never collide with offer ids
        if (!myOpenOffers.isEmpty())  {
            // Only open sections carry a not-viewed count; closed headers pass 0. For example, two
            // open received offers, one unread, and one closed offer give five rows: header -100
            // with count 1, two offers, header -99, one offer.
            int myOpenOffersNonViewedCount = getNumberOfNotViewedOffers(myOpenOffers);
            mReceivedOfferList.add(new OfferWrapper(true, myOpenOffersNonViewedCount, true, -100));
            for (Offer offer : myOpenOffers) {
                // Picks the other party of the offer: the receiver for MY_OFFER, otherwise the
                // sender; the contact looked up may be null if no friend matches.
                String email = offer.getOfferSide() == OfferSide.MY_OFFER ? offer.getReceiver() : offer.getSender();
                Contact friend = DatabaseManager.getInstance(this).getFriendByEmail(email);
                mReceivedOfferList.add(new OfferWrapper(offer, friend, true));
            }
            if (!myClosedOffers.isEmpty()) {
                // The last open row is flagged only when a closed section follows it.
                mReceivedOfferList.get(mReceivedOfferList.size() - 1).setLastElement(true);
            }
        }

        if (!myClosedOffers.isEmpty()) {
            mReceivedOfferList.add(new OfferWrapper(false, 0, true, -99));
            for (Offer offer : myClosedOffers) {
                String email = offer.getOfferSide() == OfferSide.MY_OFFER ? offer.getReceiver() : offer.getSender();
                Contact friend = DatabaseManager.getInstance(this).getFriendByEmail(email);
                mReceivedOfferList.add(new OfferWrapper(offer, friend, false));
            }
        }

        // Same layout as the first tab, built from MY_OFFER offers with header ids -98 and -97.
        if (!othersOpenOffers.isEmpty())  {
            int othersNonViewedOffersCount = getNumberOfNotViewedOffers(othersOpenOffers);
            mSentOfferList.add(new OfferWrapper(true, othersNonViewedOffersCount, false, -98));
            for (Offer offer : othersOpenOffers) {
                String email = offer.getOfferSide() == OfferSide.MY_OFFER ? offer.getReceiver() : offer.getSender();
                Contact friend = DatabaseManager.getInstance(this).getFriendByEmail(email);
                mSentOfferList.add(new OfferWrapper(offer, friend, true));
            }
            if (!othersClosedOffers.isEmpty()) {
                mSentOfferList.get(mSentOfferList.size() - 1).setLastElement(true);
            }
        }

        if (!othersClosedOffers.isEmpty()) {
            mSentOfferList.add(new OfferWrapper(false, 0, false, -97));
            for (Offer offer : othersClosedOffers) {
                String email = offer.getOfferSide() == OfferSide.MY_OFFER ? offer.getReceiver() : offer.getSender();
                Contact friend = DatabaseManager.getInstance(this).getFriendByEmail(email);
                mSentOfferList.add(new OfferWrapper(offer, friend, false));
            }
        }
    }

    /**
     * Counts offers whose viewed flag is false; an empty list gives 0.
     */
    private int getNumberOfNotViewedOffers(CopyOnWriteArrayList<Offer> offerList) {
        int count = 0;

        for (Offer offer : offerList) {
            if (!offer.getOfferViewed()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Starts a new background task for each refresh; it reads mOfferList itself, not a copy.
     */
    private void addOffersImagePaths() {
        mAddImagesTask = new AddOffersImageTask();
        mAddImagesTask.execute(new AddOffersImageTaskInput(mOfferList));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes registerReceiver only if it registered, and clears the flag so the next onResume
        // registers again.
        if (broadcastReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }

        // Pairs with the registration in onResume.
        unregisterReceiver(mOnShowNotification);

        // Cancelling with false lets a running doInBackground finish its current step; the loop
        // there checks isCancelled and stops early.
        if (mAddImagesTask != null)
            mAddImagesTask.cancel(false);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Only database updates tagged OFFERS_UPDATED play the sound and trigger a full
            // reload; other update kinds are ignored here.
            if (action.equals("UpdateService.DATABASE_UPDATED")) {
                String updateIdentifier = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");

                if (updateIdentifier.equals("DatabaseUpdated.OFFERS_UPDATED")) {

                    SoundService sService = StickersApplication.getSoundService();
                    if (sService != null)
                        sService.playEffect(R.raw.general_action);

                    getOffers();
                }

            } else if (action.equals("ImageService.IMAGE_DOWNLOADED")) {

                String imageIdentifier = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");

                // Ignores downloads of images that no loaded offer uses, avoiding needless
                // redraws.
                if (mOffersImagePaths.contains(imageIdentifier)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mReceivedOffersFragment != null && mReceivedOffersFragment.getListView() != null) {
                                LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mReceivedOffersFragment.getListView().getLayoutManager();
                                // mScrollPosition is reused here as a temporary: the first visible
                                // row is captured before the refresh and restored afterwards if
                                // still in range, then reset to -1.
                                mScrollPosition = recyclerViewManager.findFirstVisibleItemPosition();

                                if (mReceivedOffersFragment.getListView() != null && mReceivedOffersFragment.getListView().getAdapter() != null) {
                                    mReceivedOffersFragment.getListView().getAdapter().notifyDataSetChanged();

                                    if (mScrollPosition != -1) {
                                        if (mReceivedOfferList.size() > mScrollPosition) {
                                            mReceivedOffersFragment.getListView().scrollToPosition(mScrollPosition);
                                        }
                                        mScrollPosition = -1;
                                    }
                                }
                            }

                            if (mSentOffersFragment != null && mSentOffersFragment.getListView() != null) {
                                LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mSentOffersFragment.getListView().getLayoutManager();
                                // The sent tab is refreshed the same way so both tabs show the new
                                // image, whichever one is visible.
                                mScrollPosition = recyclerViewManager.findFirstVisibleItemPosition();

                                if (mSentOffersFragment.getListView() != null && mSentOffersFragment.getListView().getAdapter() != null) {
                                    mSentOffersFragment.getListView().getAdapter().notifyDataSetChanged();

                                    if (mScrollPosition != -1) {
                                        if (mSentOfferList.size() > mScrollPosition) {
                                            mSentOffersFragment.getListView().scrollToPosition(mScrollPosition);
                                        }
                                        mScrollPosition = -1;
                                    }
                                }
                            }
                        }
                    });
                }

            } else if (action.equals("UpdateService.REQUEST_NO_WI_FI_DIALOG")) {
                // The no-Wi-Fi dialog is shown and closed in response to these two broadcasts;
                // displayNoWiFiDialog avoids stacking a second one.
                displayNoWiFiDialog();
            } else if (action.equals("Application.CLOSE_NO_WI_FI_DIALOG")) {
                closeNoWiFiDialog();
            }
        }
    };

    /**
     * Looks up the system NotificationManager and cancels the notification with the given id.
     */
    private void removeNotification(int notificationIdentifier) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationIdentifier);
    }

    /**
     * Reload order matters: the raw list is refilled, the wrapper lists are rebuilt, adapters are
     * notified, and only then is the image path task started on the new offers.
     */
    private void getOffers() {
        mOfferList.clear();
        mOfferList.addAll(dbManager.getOffersWithMinimalStickerDetails());
        filterOffers();
        // When called on the main thread, as from onResume or the local receiver, runOnUiThread
        // runs the block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int receivedPosition = -1;
                int sentPosition = -1;

                if (mReceivedOffersFragment != null && mReceivedOffersFragment.getAdapter() != null) {
                    LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mReceivedOffersFragment.getListView().getLayoutManager();
                    // Each tab keeps its own position, and only the position of the tab that is
                    // currently showing is applied.
                    receivedPosition = recyclerViewManager.findFirstVisibleItemPosition();

                    // The position is read before notifying, because the data change can move the
                    // visible rows.
                    mReceivedOffersFragment.getAdapter().notifyDataSetChanged();
                }

                if (mSentOffersFragment != null && mSentOffersFragment.getAdapter() != null) {
                    LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mSentOffersFragment.getListView().getLayoutManager();
                    sentPosition = recyclerViewManager.findFirstVisibleItemPosition();

                    mSentOffersFragment.getAdapter().notifyDataSetChanged();
                }

                // Only the current tab is scrolled, and only when the saved row still exists, e.g.
                // a saved row 6 in a list now holding 5 rows is skipped.
                if (mViewPager.getCurrentItem() == 0) {
                    if (receivedPosition != -1) {
                        if (mReceivedOfferList.size() > receivedPosition) {
                            mReceivedOffersFragment.getListView().scrollToPosition(receivedPosition);
                        }
                    }
                } else {
                    if (sentPosition != -1) {
                        if (mSentOfferList.size() > sentPosition) {
                            mSentOffersFragment.getListView().scrollToPosition(sentPosition);
                        }
                    }
                }
            }
        });

        addOffersImagePaths();
    }

    /**
     * Position is an index into the wrapper list of the tab currently shown; out-of-range
     * positions, missing fragments or a wrapper without an offer leave the screen unchanged.
     */
    public void viewOfferDetails(int position) {

        Offer offer = null;

        if (mViewPager.getCurrentItem() == 0) {
            if (mReceivedOfferList.size() > position && mReceivedOffersFragment != null && mReceivedOffersFragment.getListView() != null) {
                LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mReceivedOffersFragment.getListView().getLayoutManager();
                // Saved so onResume can put the list back where it was after the details screen
                // closes.
                mScrollPosition = recyclerViewManager.findFirstVisibleItemPosition();

                offer = mReceivedOfferList.get(position).getOffer();
            }
        } else {
            if (mSentOfferList.size() > position && mSentOffersFragment != null && mSentOffersFragment.getListView() != null) {
                LinearLayoutManager recyclerViewManager = (LinearLayoutManager) mSentOffersFragment.getListView().getLayoutManager();
                mScrollPosition = recyclerViewManager.findFirstVisibleItemPosition();
                offer = mSentOfferList.get(position).getOffer();
            }
        }

        if (offer != null) {
            Intent detailsIntent = new Intent();
            // The details screen receives only the offer id and loads the offer itself.
            detailsIntent.putExtra("selected_offer_id", offer.getId());
            detailsIntent.setClass(this, TabbedOfferDetailsActivity.class);
            startActivity(detailsIntent);

            // Marking viewed after starting the details screen means this list shows the change on
            // its next reload in onResume.
            dbManager.setOfferViewed(offer.getId());
        }
    }

    /**
     * These getters return the live lists, not copies, so callers see every rebuild made by
     * getOffers.
     */
    public List<Offer> getOfferList() {
        return this.mOfferList;
    }

    public List<OfferWrapper> getSentOfferList() {
        return this.mSentOfferList;
    }

    public List<OfferWrapper> getReceivedOfferList() {
        return this.mReceivedOfferList;
    }

    /**
     * Taps on list rows open the offer details; long taps and selection are not used on this
     * screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        viewOfferDetails(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // do nothing
    }

    @Override
    public SelectedDataPostAction addSelectedData(int position) {
        return null;
    }

    /**
     * Does nothing while a dialog is already showing, and shows one only when the application
     * reports this activity as running.
     */
    private void displayNoWiFiDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        if (StickersApplication.isTabbedOffersActivityRunning()) {

            final TabbedOffersActivity finalContext = this;

            AlertDialog.Builder d = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

            d.setTitle(R.string.no_wifi_dialog_title);
            // Not cancelable, so the user must choose one button and a result broadcast is always
            // sent.
            d.setCancelable(false);

            d.setPositiveButton(R.string.no_wifi_positive_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    HashMap<String, String> messages = new HashMap<>();
                    messages.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "false");

                    // The positive button reports "false" and the negative button "true" under the
                    // same key and action.
                    BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", messages);
                }
            });

            d.setNegativeButton(R.string.no_wifi_negative_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    HashMap<String, String> messages = new HashMap<>();
                    messages.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "true");

                    BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", messages);
                }
            });

            d.setMessage(R.string.no_wifi_dialog_question);

            // Keeping the shown dialog lets the guard above and closeNoWiFiDialog find it.
            alertDialog = d.show();
        }
    }

    /**
     * Clearing the reference after dismissing lets the next request build a fresh dialog.
     */
    private void closeNoWiFiDialog() {
        if (alertDialog != null) {
            i(LOG_TAG, "No wi fi Dialog dismissed ");
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Public and taking a View so it can serve as a click handler; it and the system back key both
     * just finish the activity.
     */
    public void goBack(View view) {
        goBack();
    }

    private void goBack() {
        finish();
    }

    /**
     * The activity is registered as a page listener in initializeControls, but page events are not
     * acted on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public List<Invitation> getSelectedInvitationData() {
        return null;
    }

    @Override
    public List<Sticker> getSelectedStickerData() {
        return null;
    }

    /**
     * Here Offer is the interface's own type parameter, not the model class, so it hides
     * uk.co.zenvovik.premierleague.model.Offer inside this interface.
     */
    public interface Filter<Offer> {
        boolean keepItem(Offer item);
    }

    @NonNull
    private CopyOnWriteArrayList<Offer> filter(@NonNull List<Offer> items, @NonNull Filter<Offer> filter) {
        List<Offer> result = new ArrayList<>();
        for (Offer item: items) {
            if (filter.keepItem(item))
                result.add(item);
        }
        return new CopyOnWriteArrayList<>(result);
    }

    /**
     * Carries the offer list into the AsyncTask; it holds the same list instance that was passed
     * in.
     */
    private class AddOffersImageTaskInput {

        CopyOnWriteArrayList<Offer> mOffers;

        public AddOffersImageTaskInput(CopyOnWriteArrayList<Offer> offerList) {
            mOffers = offerList;
        }

        public CopyOnWriteArrayList<Offer> getOfferList() {
            return mOffers;
        }
    }

    /**
     * Collects the distinct image paths of each offer's counterparty off the main thread and
     * stores them in mOffersImagePaths when done.
     */
    private class AddOffersImageTask extends AsyncTask<AddOffersImageTaskInput, Integer, List<String>> {

        @Override
        protected List<String> doInBackground(AddOffersImageTaskInput... params) {

            List<String> imagePaths = new ArrayList<String>();

            // Iterating a CopyOnWriteArrayList walks a snapshot, so a getOffers call clearing
            // mOfferList meanwhile cannot break this loop.
            CopyOnWriteArrayList<Offer> offers = params[0].getOfferList();

            for (Offer offer : offers) {

                if (isCancelled()) break;

                String email = offer.getOfferSide() == OfferSide.MY_OFFER ? offer.getReceiver() : offer.getSender();
                Contact friend = DatabaseManager.getInstance(getApplicationContext()).getFriendByEmail(email);
                // Offers whose counterparty is not a known friend add no path; each path is added
                // once even if several offers share it.
                if (friend != null) {
                    String imagePath = friend.getImagePath();
                    if (!imagePaths.contains(imagePath))
                        imagePaths.add(imagePath);
                }
            }

            return imagePaths;
        }

        @Override
        protected void onPostExecute(List<String> imagePaths) {

            if (isCancelled()) return;

            // Runs on the main thread and replaces the previous paths completely, so only images
            // of the latest offers trigger redraws.
            mOffersImagePaths.clear();
            mOffersImagePaths.addAll(imagePaths);
        }
    }
}

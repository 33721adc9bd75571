/*
 * Shows one sticker-exchange offer from the local database as two pager tabs, the friend's
 * stickers and the user's own. onCreate loads the user, the offer and the other party, then fills
 * the full sticker lists, the selected-sticker lists and the image-path lists. After that it
 * builds the views and registers for broadcasts. The tab fragments call addSelectedData to toggle
 * a sticker. Once either selection is smaller than its full list, accepting becomes a
 * counter-offer through makeOffer. Accept, counter, reject and cancel each write to the database,
 * broadcast a request and go back. Incoming broadcasts end the busy state, report request errors
 * or refresh one sticker image.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * Acts as the page-change listener for its own pager and as the busy-indicator host that the
 * IActivityWithBusyIndicator interface asks for.
 */
public class TabbedOfferDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, IActivityWithBusyIndicator{

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.TabbedOfferDetailsActivity";

    private User mUser;

    private Offer mOffer;
    private Contact mMate;
    /**
     * Full sticker lists of the offer, split by side. The fragments read them through the getters
     * below, and they stay unchanged unless a new offer is built.
     */
    private List<Sticker> mFriendStickerList = new ArrayList<>();
    private List<Sticker> mMyStickerList = new ArrayList<>();

    /**
     * Each selected list starts as a copy of its full list. A selection is treated as changed only
     * when its size differs from the full list's size.
     */
    private List<Sticker> mSelectedFriendStickers = new ArrayList<>();
    /**
     * Picture paths without duplicates. The index of a path in this list is the item index passed
     * to the fragment when that image finishes downloading.
     */
    private List<String> mFriendStickersImagePaths = new ArrayList<>();

    private List<Sticker> mSelectedMyStickers = new ArrayList<>();
    private List<String> mMyStickersImagePaths = new ArrayList<>();

    /**
     * Set when accept, counter or reject starts. An OFFERS_UPDATED broadcast only closes the
     * screen while this is true, and a handled request error clears it.
     */
    private boolean mHandlingOffer = false;

    private ImageView mOfferSideIdView;

    private TextView mFriendNameView;
    private ImageView mFriendImageView;
    private TextView mFriendOfferingView;

    private TextView mMyNameView;
    private ImageView mMyImageView;
    private TextView mMyOfferingNameView;

    private TextView mOfferingDescriptionView;

    private FriendOfferDetailsFragment mFriendOfferDetailsFragment;
    private MyOfferDetailsFragment mMyOfferDetailsFragment;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private DatabaseManager dbManager;

    @Override
    protected void customBroadcastActionReceived(Intent intent) {

        String action = intent.getAction();

        // Database-change broadcasts are only acted on when they report offer changes.
        if (action.equals("UpdateService.DATABASE_UPDATED")){
            String updateType = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");

            if (updateType.equals("DatabaseUpdated.OFFERS_UPDATED")){
                if (mHandlingOffer){
                    dismissBusyIndicator();

                    SoundService soundService = StickersApplication.getSoundService();
                    if (soundService != null) {
                        soundService.playEffect(R.raw.general_action);
                    }

                    goBack();
                }
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR")){
            // Only error codes 4, 2, 6 and 14 end the pending action here, and other codes are
            // ignored. A missing or non-numeric code makes Integer.valueOf throw.
            if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 4
                ||
                Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 2
                ||
                Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 6
                ||
                Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 14
                    )
            {
                // Clearing the flag keeps a later OFFERS_UPDATED broadcast from closing the screen
                // after a failed request.
                mHandlingOffer = false;

                dismissBusyIndicator();

                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) {
                    soundService.playEffect(R.raw.general_action);
                }

                Toast toast = Toast.makeText(this, R.string.offer_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0,  0);
                toast.show();

                Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        } else if (action.equals("ImageService.IMAGE_DOWNLOADED")){
            String imagePath = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            // The pager is null until initializeControls has run, so downloads reported before
            // that are skipped.
            if (mViewPager != null){
                if (mFriendStickersImagePaths.contains(imagePath) && mFriendOfferDetailsFragment != null){
                    // The index comes from the de-duplicated path list. For example, with paths
                    // [a.png, b.png], a download of b.png refreshes item 1.
                    final int itemToUpdate = mFriendStickersImagePaths.indexOf(imagePath);
                    // The fragment refresh is posted to the main thread because it changes views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFriendOfferDetailsFragment.updateStickerImage(itemToUpdate);
                        }
                    });
                }
                // The same picture can appear on both sides, so one download may refresh both
                // fragments.
                if (mMyStickersImagePaths.contains(imagePath) && mMyOfferDetailsFragment != null) {
                    final int itemToUpdate = mMyStickersImagePaths.indexOf(imagePath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMyOfferDetailsFragment.updateStickerImage(itemToUpdate);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void connectionStateChanged(boolean connected) {

    }

    @Override
    protected void notifyAdapterItemChanged(int position) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Uses the application context so that the shared database manager does not hold on to
        // this activity.
        dbManager = DatabaseManager.getInstance(getApplicationContext());

        mUser = dbManager.getUser();
        // Without a stored user, or with an unknown offer or friend, the activity closes before
        // any view is built.
        if (mUser == null) {
            finish();
            return;
        }

        // The offer id comes from the "selected_offer_id" extra. getExtras() returns null if the
        // intent has no extras at all, and the call would then throw.
        int offerId = getIntent().getExtras().getInt("selected_offer_id");

        mOffer = dbManager.getOfferById(offerId);
        if (mOffer == null) {
            finish();
            return;
        }

        // Any side other than MY_OFFER counts as the friend's offer. In that case the other party
        // is the sender; otherwise it is the receiver.
        boolean isFriendOffer = mOffer.getOfferSide() != OfferSide.MY_OFFER;
        String mateEmail = isFriendOffer ? mOffer.getSender() : mOffer.getReceiver();
        mMate = dbManager.getFriendByEmail(mateEmail);
        if (mMate == null) {
            finish();
            return;
        }

        //Get correct order of picture sets, according to offer side
        mFriendStickerList = isFriendOffer ? mOffer.getSenderStickers() : mOffer.getReceiverStickers();
        //Prepare list of selected stickers
        for (Sticker sticker: mFriendStickerList){
            // Every sticker starts out selected, so an untouched offer has equal full and selected
            // sizes.
            mSelectedFriendStickers.add(sticker);
            if (!mFriendStickersImagePaths.contains(sticker.getPicturePath())){
                mFriendStickersImagePaths.add(sticker.getPicturePath());
            }
        }

        //Get correct order of picture sets, according to offer side
        mMyStickerList = isFriendOffer ? mOffer.getReceiverStickers() : mOffer.getSenderStickers();
        //Prepare list of selected stickers
        for (Sticker sticker: mMyStickerList){
            mSelectedMyStickers.add(sticker);
            if (!mMyStickersImagePaths.contains(sticker.getPicturePath())){
                mMyStickersImagePaths.add(sticker.getPicturePath());
            }
        }

        setContentView(R.layout.activity_tabbed_offer_details);

        initializeControls();

        // Both lists are handled only after setContentView and initializeControls, so the
        // fragments and pager already exist when image events come in.
        addStickerImagePaths(mFriendStickerList);
        addStickerImagePaths(mMyStickerList);

        checkStickerImages(mFriendStickerList, ImageRequest.ImagePriority.PRIMARY, ImageRequest.RequestClassification.FIRST_CLASS);
        checkStickerImages(mMyStickerList, ImageRequest.ImagePriority.PRIMARY, ImageRequest.RequestClassification.FIRST_CLASS);

        // Registration comes last, after the lists, fragments and views that the broadcast handler
        // uses are in place.
        registerReceiver(getBroadcastActions());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // The receiver is unregistered before super.onDestroy. Any progress dialog is dismissed so
        // it does not outlive the activity.
        unregisterReceiver();
        dismissBusyIndicator();

        super.onDestroy();
    }

    //Intent broadcast actions to be registered
    private List<String> getBroadcastActions(){
        // These three actions are the ones customBroadcastActionReceived branches on.
        List<String> broadcastActions = new ArrayList<>();
        broadcastActions.add("UpdateService.DATABASE_UPDATED");
        broadcastActions.add("ImageService.IMAGE_DOWNLOADED");
        broadcastActions.add("AnyRequest.REQUEST_ERROR");
        return broadcastActions;
    }

    private void initializeControls(){

        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        mFriendOfferDetailsFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), FriendOfferDetailsFragment.class, new FriendOfferDetailsFragment());
        mMyOfferDetailsFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), MyOfferDetailsFragment.class, new MyOfferDetailsFragment());

        mViewPager = findViewById(R.id.viewpager);
        // The pager adapter takes the two fragment fields, so they must be assigned before this
        // call.
        setupViewPager(mViewPager);
        mTabLayout = findViewById(R.id.tab_layout);

        // setupWithViewPager below rebuilds the tabs from the adapter's page titles.
        mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mTabLayout.setupWithViewPager(mViewPager);
        // The listener is added only after setup. Because of that the initial page gets no
        // onPageSelected call, and the description is set by hand further down.
        mViewPager.addOnPageChangeListener(this);

        //Load the friend's profile image if it exists
        mFriendImageView = findViewById(R.id.friend_image);
        // When the image path is empty or the file is not in the image folder, the view keeps its
        // layout image. The error drawable is used only when a load was tried and failed.
        if (!mMate.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(mMate.getImagePath(), false)) {
            String filePath = FileUtils.getFullFilePath(mMate.getImagePath(), false);
            Uri imageUri = Uri.fromFile(new File(filePath));
            StickersApplication.getPicasso()
                    .load(imageUri)
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(mFriendImageView);
        }

        //Load the user's profile image if it exists
        mMyImageView = findViewById(R.id.my_image);
        if (!mUser.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(mUser.getImagePath(), false)) {
            String filePath = FileUtils.getFullFilePath(mUser.getImagePath(), false);
            Uri imageUri = Uri.fromFile(new File(filePath));
            StickersApplication.getPicasso()
                    .load(imageUri)
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(mMyImageView);
        }

        mOfferSideIdView = findViewById(R.id.exchange_image);

        // Only the first word of the friend's username is shown; for example, "Ann Lee" becomes
        // "Ann".
        String firstName = mMate.getUsername().split(" ")[0];
        mFriendNameView = findViewById(R.id.friend_name);
        mFriendNameView.setText(firstName);
        mFriendNameView.setTypeface(mFriendNameView.getTypeface(), Typeface.BOLD);
        mFriendOfferingView = findViewById(R.id.friend_offering_text);
        // Same side rule as in onCreate: for the user's own offer the friend's stickers are the
        // receiver's.
        List<Sticker> stickers = mOffer.getOfferSide() == OfferSide.MY_OFFER? mOffer.getReceiverStickers() : mOffer.getSenderStickers();
        // Fills the offering_text format with the number of stickers on that side.
        mFriendOfferingView.setText(getResources().getString(R.string.offering_text,stickers.size()));

        mMyNameView = findViewById(R.id.my_name);
        mMyOfferingNameView = findViewById(R.id.my_offering_text);
        stickers = mOffer.getOfferSide() == OfferSide.MY_OFFER? mOffer.getSenderStickers() : mOffer.getReceiverStickers();
        mMyOfferingNameView.setText(getResources().getString(R.string.offering_text,stickers.size()));

        mOfferingDescriptionView = findViewById(R.id.offer_description);
        // The description matches whichever page is current at this point.
        if (mViewPager.getCurrentItem() == 1){
            mOfferingDescriptionView.setText(R.string.my_offering_text);
        }
        else{
            mOfferingDescriptionView.setText(getResources().getString(R.string.friend_offering_text, firstName));
        }

    }

    private void setupViewPager(ViewPager viewPager) {

        //Keep the neighbouring fragment in memory
        viewPager.setOffscreenPageLimit(1);

        // Adding order fixes the positions: 0 is the friend's stickers and 1 is the user's.
        // onPageSelected and addSelectedData both rely on these positions.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(mFriendOfferDetailsFragment, getResources().getString(R.string.tab_title_friend_stickers));
        adapter.addFragment(mMyOfferDetailsFragment, getResources().getString(R.string.tab_title_my_stickers));
        viewPager.setAdapter(adapter);
    }

    /* Page change listener */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switch(position) {
            case 0:
                friendStickersSelected();
                break;
            case 1:
                myStickersSelected();

                // The accept-button intro is shown only while the intro runs and the intro manager
                // reports a catalog size of 6.
                if (isIntroRunning() && getIntroManager().getIntroCatalogSize() == 6){
                    if (mMyOfferDetailsFragment != null){
                        // Converts 13 dp to pixels. At a density of 2.0 this gives 26 px.
                        int introYOffset = Math.round((13.0f * getResources().getDisplayMetrics().density));
                        IntroData data = new IntroData.IntroDataBuilder(IntroStage.OFFER_ACCEPT_INTRO, this)
                                .introView(mMyOfferDetailsFragment.getAcceptButtonView())
                                .introYOffset(introYOffset)
                                .introXOffset(0)
                                .introTitleResourceId(R.string.intro_offer_accept_title)
                                .introTextResourceId(R.string.intro_offer_accept_text)
                                .createIntroData();
                        showcaseDialogTutorial(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /* On Friend offer stickers selected */
    private void friendStickersSelected(){
        mOfferSideIdView.setImageResource(R.drawable.friend_offer_side);
        mFriendNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mFriendOfferingView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mMyNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
        mMyOfferingNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));

        String firstName = mMate.getUsername().split(" ")[0];
        mOfferingDescriptionView.setText(getResources().getString(R.string.friend_offering_text, firstName));
    }

    /* On My offer stickers selected */
    private void myStickersSelected(){

        // True when either side has fewer stickers selected than offered. For example, 3 friend
        // stickers with 2 selected gives true. The fragment uses this to choose its action
        // buttons.
        boolean reverted = (mSelectedMyStickers.size() != mMyStickerList.size() || mSelectedFriendStickers.size() != mFriendStickerList.size());
        mMyOfferDetailsFragment.setActionButtons(mOffer, reverted);

        mOfferSideIdView.setImageResource(R.drawable.my_offer_side);
        mFriendNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
        mFriendOfferingView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
        mMyNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mMyOfferingNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mOfferingDescriptionView.setText(R.string.my_offering_text);
    }

    /* Show the friend's stickers tab */
    public void switchToFriendStickers(View view){
        // Only changes the page when another tab is showing, so tapping the current tab does
        // nothing.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    /* Show the user's stickers tab */
    public void switchToMyStickers(View view){
        if (mViewPager.getCurrentItem() != 1) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    /* Accept offer */
    public void acceptOffer(View view){

        // If the user changed either selection, accepting sends a counter-offer through makeOffer
        // instead of accepting the original.
        boolean selectionChanged = (mSelectedMyStickers.size() != mMyStickerList.size() || mSelectedFriendStickers.size() != mFriendStickerList.size());

        if (selectionChanged)
            makeOffer();
        else {
            mHandlingOffer = true;
            setBusyIndicator();

            // The status is written to the database synchronously, so the busy indicator is
            // dismissed right after.
            boolean updated = dbManager.setOfferStatus(mOffer.getId(), OfferStatusType.ACCEPTED);

            dismissBusyIndicator();

            // If the write fails, the screen stays open with mHandlingOffer still true, so a later
            // OFFERS_UPDATED broadcast will close it.
            if (updated) {
                BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_ACCEPT_OFFER");
                goBack();
            }
        }
    }

    /* Change the offer: sender/receiver, stickers */
    public void makeOffer(){

       // The flag is set before the empty-selection checks, so it stays true when a check returns
       // early.
       mHandlingOffer = true;

        // Both sides need at least one selected sticker, and each side gets its own warning.
        if (mSelectedFriendStickers.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.friend_incomplete_offer_warning, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0,  0);
            toast.show();
            return;
        }

        if (mSelectedMyStickers.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.user_incomplete_offer_warning, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0,  0);
            toast.show();
            return;
        }

        ArrayList<Sticker> senderStickers = new ArrayList<>();
        // Each new sticker carries only the original id and a count of 1. Choosing three stickers
        // sends three entries of count 1.
        for (Sticker sticker: mSelectedMyStickers){
            Sticker newSticker = new Sticker();
            newSticker.setStickerId(sticker.getStickerId());
            newSticker.setCount(1L);
            senderStickers.add(newSticker);
        }

        ArrayList<Sticker> receiverStickers = new ArrayList<>();
        for (Sticker sticker: mSelectedFriendStickers){
            Sticker newSticker = new Sticker();
            newSticker.setStickerId(sticker.getStickerId());
            newSticker.setCount(1L);
            receiverStickers.add(newSticker);
        }

        // The counter-offer reverses direction: the earlier sender becomes the receiver and the
        // user becomes the sender.
        String receiver = mOffer.getSender();
        mOffer.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        mOffer.setSender(mUser.getEmail());
        mOffer.setReceiver(receiver);
        mOffer.setReceiverStickers(receiverStickers);
        mOffer.setSenderStickers(senderStickers);
        mOffer.setStatus(OfferStatusType.ALTERED);
        // The offer is marked as the user's own with a new millisecond timestamp before alterOffer
        // stores it.
        mOffer.setOfferSide(OfferSide.MY_OFFER);
        mOffer.setTimeStamp(String.valueOf(System.currentTimeMillis()));

        boolean updated = dbManager.alterOffer(mOffer, mUser);

        if (updated) {
            // The add-offer request is broadcast only after the local database accepted the
            // changed offer.
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_ADD_OFFER");
            goBack();
        }
    }

    /* Reject offer */
    public void rejectOffer(View view){

        mHandlingOffer = true;

        setBusyIndicator();

        boolean updated = false;
        // The user's own offer is canceled and a friend's offer is rejected. The broadcast below
        // follows the same choice.
        if (mOffer.getOfferSide() == OfferSide.MY_OFFER)
            updated = dbManager.setOfferStatus(mOffer.getId(), OfferStatusType.CANCELED);
        else
            updated = dbManager.setOfferStatus(mOffer.getId(), OfferStatusType.REJECTED);

        dismissBusyIndicator();

        if (updated){
            String message = mOffer.getOfferSide() == OfferSide.MY_OFFER ? "UpdateService.REQUEST_CANCEL_OFFER" : "UpdateService.REQUEST_REJECT_OFFER";
            BroadcastHelper.sendBroadcastMessage(this, message);

            goBack();
        }
    }

    /**
     * Toggles the sticker at the given position on the current tab. The returned action tells the
     * caller whether the item was added, removed or left as it was.
     */
    public SelectedDataPostAction addSelectedData(int position){

        // Stays ACTION_BLOCKED for the user's own offers, for offers that are not pending, for
        // positions past the end of the list, and when a limit below stops the toggle.
        SelectedDataPostAction action = SelectedDataPostAction.ACTION_BLOCKED;

        if (mOffer.getOfferSide() != OfferSide.MY_OFFER && mOffer.getStatus() == OfferStatusType.PENDING) {
            // The current pager page decides which list the position refers to: page 0 is the
            // friend's list, and any other page is the user's.
            if (mViewPager.getCurrentItem() == 0) {
                if (mFriendStickerList.size() > position) {
                    Sticker clickedSticker = mFriendStickerList.get(position);
                    if (mSelectedFriendStickers.contains(clickedSticker)) {
                        // At least one sticker must stay selected, so deselecting the last one
                        // only shows a warning.
                        if (mSelectedFriendStickers.size() > 1) {
                            mSelectedFriendStickers.remove(clickedSticker);
                            action = SelectedDataPostAction.ACTION_REMOVE;
                        } else {
                        /* Toast Warning */
                            Toast toast = Toast.makeText(this, R.string.unselect_picture_warning, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        // At most five stickers can be selected per side. With five already
                        // selected, tapping a sixth shows a warning and returns ACTION_BLOCKED.
                        if (mSelectedFriendStickers.size() < 5) {
                            mSelectedFriendStickers.add(clickedSticker);
                            action = SelectedDataPostAction.ACTION_ADD;
                        } else {
                        /* Toast Warning */
                            Toast toast = Toast.makeText(this, R.string.nfc_exchange_maximum_stickers_warning, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            } else {
                if (mMyStickerList.size() > position) {
                    Sticker clickedSticker = mMyStickerList.get(position);
                    if (mSelectedMyStickers.contains(clickedSticker)) {
                        if (mSelectedMyStickers.size() > 1) {
                            mSelectedMyStickers.remove(clickedSticker);
                            action = SelectedDataPostAction.ACTION_REMOVE;
                        } else {
                        /* Toast Warning */
                            Toast toast = Toast.makeText(this, R.string.unselect_picture_warning, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        if (mSelectedMyStickers.size() < 5) {
                            mSelectedMyStickers.add(clickedSticker);
                            action = SelectedDataPostAction.ACTION_ADD;
                        } else {
                        /* Toast Warning */
                            Toast toast = Toast.makeText(this, R.string.nfc_exchange_maximum_stickers_warning, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }

            // The reverted state is recomputed after every toggle so the action buttons follow the
            // current selection.
            boolean reverted = (mSelectedMyStickers.size() != mMyStickerList.size() || mSelectedFriendStickers.size() != mFriendStickerList.size());
            mMyOfferDetailsFragment.setActionButtons(mOffer, reverted);
        }

        return action;
    }

    /**
     * These getters return the activity's own lists, so any change made through them changes this
     * activity's state.
     */
    public List<Sticker> getMyOfferStickers(){
        return mMyStickerList;
    }

    public List<Sticker> getFriendOfferStickers(){
        return mFriendStickerList;
    }

    public List<Sticker> getSelectedFriendStickers(){
        return mSelectedFriendStickers;
    }

    public List<Sticker> getSelectedMyStickers(){
        return mSelectedMyStickers;
    }

    /* Show the user's offer tab */
    public void gotoMyOfferFragment(View view){
        // Unlike switchToMyStickers, this sets the page without checking it first. The pager
        // triggers onPageSelected only if the page actually changes.
        mViewPager.setCurrentItem(1);
    }

    /* Interfaces methods */
    @Override
    public void setBusyIndicator(){
        // Each call creates a new dialog, after dismissing the previously created one.
        dismissBusyIndicator();
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator(){
        // dismiss leaves the field set, so the same dialog may be dismissed again later, for
        // example from onDestroy.
        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();
    }

    /**
     * Left empty: this activity keeps its indicator until the action finishes or fails.
     */
    @Override
    public void dismissBusyIndicatorForInactivity(){ /*Do nothing*/ }

    //Busy indicator dialog
    private ProgressDialog mConnectingDialog;

    /** Getters/Setters */
    public IntroManager getIntroManager(){return mIntroManager;}

}

/*
 * Lets the user build a sticker swap with one friend, using two pager tabs: the friend's stickers
 * and the user's own duplicate stickers. onCreate loads the user and the friend from the database
 * and closes if either is missing. It then builds the views, registers for broadcasts, asks the
 * update service for the friend's stickers and loads the user's duplicates locally. The reply
 * comes back as a database-updated broadcast, which fills and sorts the friend list and re-sorts
 * the user's list so that stickers the friend needs come first. The pager fragments read and
 * change the shared lists through the public getters, and makeOffer turns the two selection lists
 * into a stored offer.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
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

/**
 * Acts as its own page-change listener, so it can recolour the header for the active side. It is
 * also the busy-indicator host whose dialog and one-minute timer are shared by the friend-sticker
 * request and makeOffer.
 */
public class TabbedMakeOfferActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        IActivityWithBusyIndicator {

    final private static String LOG_TAG = TabbedMakeOfferActivity.class.getCanonicalName();

    private ViewPager mViewPager;
    private FriendOfferStickersFragment mFriendOfferStickersFragment;
    private MyOfferStickersFragment mMyOfferStickersFragment;
    private ImageView mFriendImageView;
    private ImageView mMyImageView;
    private TextView mFriendNameView;
    private TextView mMyNameView;
    private TextView mFriendOfferingView;
    private TextView mMyOfferingNameView;
    private ImageView mOfferSideIdView;

    private TabLayout mTabLayout;

    private RelativeLayout mMakeOfferView;

    private User mUser;
    private Contact mMate;

    /**
     * Sticker data for the friend's tab. It is cleared and refilled in place on each
     * friend-stickers update, so the same list object handed out by getFriendStickerList stays
     * current.
     */
    private List<Sticker> mFriendStickerList = new ArrayList<>();
    /**
     * The user's duplicates, loaded in getUserStickers. This field is reassigned to the database
     * result rather than filled in place, so callers should read it through the getter each time.
     */
    private List<Sticker> mMyStickerList = new ArrayList<>();
    /**
     * Filled by the fragments through getSelectedFriendStickers. Together with mSelectedMyStickers
     * it decides whether the make-offer bar is shown and which stickers makeOffer sends.
     */
    private List<Sticker> mSelectedFriendStickers = new ArrayList<>();
    /**
     * Distinct picture paths of the friend's stickers, matched against the name in each
     * image-downloaded broadcast to decide whether the friend tab needs a refresh.
     */
    private List<String> mFriendStickersImagePaths = new ArrayList<>();
    private List<Sticker> mSelectedMyStickers = new ArrayList<>();
    private List<String> mMyStickersImagePaths = new ArrayList<>();

    /**
     * Sticker chosen on the calling screen. When it is set, that sticker is moved to the front of
     * the user's list and clicked once its row exists.
     */
    private Long mSelectedStickerId = Constants.INVALID_STICKER_ID;

    private DatabaseManager dbManager;

    //Busy indicator
    private android.os.Handler mBusyIndicatorTimerTaskHandler;
    private ProgressDialog mConnectingDialog;

    /**
     * Ids the friend needs, parsed from the friend-stickers broadcast. They drive the order of the
     * user's list and are exposed to the fragments through getNeededStickers.
     */
    private ArrayList<Long> mFriendNeededStickersIdList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DatabaseManager.getInstance(getApplicationContext());

        mUser = dbManager.getUser();
        if (mUser == null) {
            finish();
            return;
        }

        // Both records must exist before initializeControls runs, because it reads their image
        // paths, names and need counts without null checks.
        int mateId = getIntent().getExtras().getInt("selected_friend_id");
        mMate = dbManager.getFriendById(mateId);
        if (mMate == null) {
            finish();
            return;
        }

        //Get the selected sticker id, if any
        mSelectedStickerId = getIntent().getExtras().getLong("selected_sticker_id");

        setContentView(R.layout.activity_tabbed_make_offer);
        initializeControls();

        // The receiver is registered before the request is sent, so the friend-stickers reply is
        // not missed.
        registerReceiver(getBroadcastActions());

        getFriendStickers();

        getUserStickers();
    }

    private void getUserStickers(){
        // Moves the preselected sticker to the front. For example, ids [5, 9, 12] with 12 selected
        // become [12, 5, 9]. If the id is not among the duplicates, the order is left unchanged.
        mMyStickerList = dbManager.getUserDuplicateStickers();
        if(mSelectedStickerId != Constants.INVALID_STICKER_ID) {
            int indexInMyStickersList = -1;
            for(int i = 0; i < mMyStickerList.size(); i++){
                if(mMyStickerList.get(i).getStickerId() == mSelectedStickerId){
                    indexInMyStickersList = i;
                    break;
                }
            }

            if(indexInMyStickersList != -1){
                Sticker sticker = mMyStickerList.get(indexInMyStickersList);
                mMyStickerList.remove(indexInMyStickersList);
                mMyStickerList.add(0,sticker);
            }
        }

        // Each path is added only once. The list is checked when that image finishes
        // downloading.
        for(Sticker sticker : mMyStickerList){
            if(!mMyStickersImagePaths.contains(sticker.getPicturePath())){
                mMyStickersImagePaths.add(sticker.getPicturePath());
            }
        }

        addStickerImagePaths(mMyStickerList);
        checkStickerImages(mMyStickerList, ImageRequest.ImagePriority.PRIMARY, ImageRequest.RequestClassification.FIRST_CLASS);

        if(mSelectedStickerId != Constants.INVALID_STICKER_ID) {
            //Preselect the chosen sticker once its view holder exists
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mMyOfferStickersFragment != null &&
                            mMyOfferStickersFragment.getAdapter() != null &&
                            mMyOfferStickersFragment.getRecyclerView() != null &&
                            mMyOfferStickersFragment.getRecyclerView().findViewHolderForItemId(mSelectedStickerId) != null){
                        // The row is clicked so the fragment's own selection handling runs. The
                        // item is then redrawn so its selected state shows.
                        mMyOfferStickersFragment.getRecyclerView().findViewHolderForItemId(mSelectedStickerId).itemView.performClick();
                        int adapterPosition = mMyOfferStickersFragment.getRecyclerView().findViewHolderForItemId(mSelectedStickerId).getAdapterPosition();
                        if(adapterPosition != -1){
                            mMyOfferStickersFragment.getAdapter().notifyItemChanged(adapterPosition);
                        }

                    }
                }
            }, 50);
        }
    }

    private void initializeControls() {
        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        mFriendOfferStickersFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), FriendOfferStickersFragment.class, new FriendOfferStickersFragment());
        mMyOfferStickersFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), MyOfferStickersFragment.class, new MyOfferStickersFragment());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(mViewPager);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // setupWithViewPager fills the tab strip from the adapter's page titles, so the tabs
        // follow the adapter's order: friend first, then mine.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);

        mMakeOfferView = (RelativeLayout) findViewById(R.id.make_offer_view);

        mFriendImageView = (ImageView) findViewById(R.id.friend_image);
        // Each avatar is loaded only when a path is set and the file is present in the image
        // folder. Otherwise the view keeps whatever its layout defines.
        if (!mMate.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(mMate.getImagePath(), false)) {
            String mImagePath = FileUtils.getFullFilePath(mMate.getImagePath(), false);
            Uri mImageUri = Uri.fromFile(new File(mImagePath));
            StickersApplication.getPicasso().load(mImageUri)
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(mFriendImageView);
        }

        mMyImageView = (ImageView) findViewById(R.id.my_image);
        if (!mUser.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(mUser.getImagePath(), false)) {
            String mImagePath = FileUtils.getFullFilePath(mUser.getImagePath(), false);
            Uri mImageUri = Uri.fromFile(new File(mImagePath));
            StickersApplication.getPicasso().load(mImageUri)
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(mMyImageView);
        }

        mOfferSideIdView = (ImageView) findViewById(R.id.exchange_image);

        mMyNameView = (TextView) findViewById(R.id.my_name);
        // Only the first space-separated word of the friend's name is shown and reused in the
        // offering text, so "Ann Lee" becomes "Ann".
        String friendName = mMate.getUsername().split(" ")[0];

        mFriendNameView = (TextView) findViewById(R.id.friend_name);
        mFriendNameView.setText(friendName);
        mFriendNameView.setTypeface(mFriendNameView.getTypeface(), Typeface.BOLD);

        mFriendOfferingView = (TextView) findViewById(R.id.friend_offering_text);
        mFriendOfferingView.setText(getResources().getString(R.string.you_missing_text, mMate.getINeed()));

        mMyOfferingNameView = (TextView) findViewById(R.id.my_offering_text);
        mMyOfferingNameView.setText(getResources().getString(R.string.friend_missing_text, friendName, mMate.getFriendNeed()));
    }

    private void setupViewPager(ViewPager viewPager) {
        // With two pages, a limit of 1 keeps both fragments alive, so their adapters stay non-null
        // for the broadcast refreshes.
        viewPager.setOffscreenPageLimit(1);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(mFriendOfferStickersFragment, getResources().getString(R.string.tab_title_friend_stickers));
        adapter.addFragment(mMyOfferStickersFragment, getResources().getString(R.string.tab_title_my_stickers));
        viewPager.setAdapter(adapter);
    }

    private void getFriendStickers(){
        // Shows the busy dialog until the friend-stickers update, an error code 9 or 4, or the
        // one-minute timer dismisses it.
        setBusyIndicator();

        HashMap<String,String> params = new HashMap<>();
        // The friend is identified to the update service by email. The answer is handled in
        // customBroadcastActionReceived.
        params.put("UpdateService.FRIEND_REQUEST_MAIL_ID", mMate.getEmail());

        BroadcastHelper.sendBroadcastMessage(this,"UpdateService.REQUEST_FRIEND_STICKERS",params);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // dismissBusyIndicator leaves the dialog of a finishing activity open, so it is closed here.
        if(mConnectingDialog != null){
            mConnectingDialog.dismiss();
        }
        dismissBusyIndicator();
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void connectionStateChanged(boolean connectedState) {

    }

    private List<String> getBroadcastActions(){
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.DATABASE_UPDATED");
        actions.add("ImageService.IMAGE_DOWNLOADED");
        actions.add("AnyRequest.REQUEST_ERROR");

        return actions;
    }

    //Parses a bracketed, comma-separated list of ids such as "[1,2,3]"
    private ArrayList<Long> getNeededList(String idList) {
        ArrayList<Long> idArr = new ArrayList<>();

        try{
            String listWithoutBrackets = idList.substring(1, idList.length() - 1);
            if(listWithoutBrackets.isEmpty()){
                return idArr;
            }
            String[] ids = listWithoutBrackets.split(",");
            for(String id : ids){
                idArr.add(Long.parseLong(id));
            }
        }
        catch (Exception e){
            return idArr;
        }
        return idArr;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 is the friend tab and 1 is the user's tab, matching the order in which
        // setupViewPager adds the fragments.
        switch (position) {
            case 0:
                friendStickersSelected();
                break;
            case 1:
                myStickersSelected();
                break;
        }
    }

    @Override
    protected void notifyAdapterItemChanged(final int position){

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The active side is shown in white and the other in gray, and the centre image shows which
     * side is being edited.
     */
    private void friendStickersSelected() {
        mOfferSideIdView.setImageResource(R.drawable.friend_offer_side);
        mFriendNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mFriendOfferingView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));

        mMyNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
        mMyOfferingNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
    }

    private void myStickersSelected() {
        mOfferSideIdView.setImageResource(R.drawable.my_offer_side);
        mFriendNameView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));
        mFriendOfferingView.setTextColor(ContextCompat.getColor(this, R.color.offerTextGrayColor));

        mMyNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mMyOfferingNameView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
    }

    /**
     * Click handler for the header. It animates to the friend page only when that page is not
     * already shown, and page selection then recolours the header.
     */
    public void switchToFriendStickers(View view) {
        if(mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    public void switchToMyStickers(View view) {
        if(mViewPager.getCurrentItem() != 1) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Each selected sticker is copied with only its id and a count of 1, so the fragments' sticker
     * objects are left unchanged.
     */
    public void makeOffer(View view) {
        //All selected stickers are offered with a count of 1
        setBusyIndicator();
        ArrayList<Sticker> senderStickers = new ArrayList<>();
        for(Sticker sticker : mSelectedMyStickers){
            Sticker newSticker = new Sticker();
            newSticker.setStickerId(sticker.getStickerId());
            newSticker.setCount(1);
            senderStickers.add(newSticker);
        }
        ArrayList<Sticker> receiverStickers = new ArrayList<>();
        for(Sticker sticker : mSelectedFriendStickers){
            Sticker newSticker = new Sticker();
            newSticker.setStickerId(sticker.getStickerId());
            newSticker.setCount(1);
            receiverStickers.add(newSticker);
        }
        Offer offer = new Offer();
        // The offer is stored locally as new and marked as locally updated. The REQUEST_ADD_OFFER
        // broadcast then has the update service send it.
        offer.setLocalStatus(LocalStatus.LOCAL_UPDATED);
        offer.setSender(mUser.getEmail());
        offer.setReceiver(mMate.getEmail());
        offer.setReceiverStickers(receiverStickers);
        offer.setSenderStickers(senderStickers);
        offer.setStatus(OfferStatusType.NEW);
        offer.setOfferSide(OfferSide.MY_OFFER);
        offer.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        // If the insert fails, the dialog is dismissed and the screen stays open with the
        // selections kept. If it succeeds, the screen closes.
        boolean updatedSuccess = dbManager.insertOffer(offer,mUser);
        dismissBusyIndicator();
        if(updatedSuccess){
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_ADD_OFFER");
            goBack();
        }
    }

    @Override
    public void setBusyIndicator(){
        // Every call removes the earlier dismiss timer and starts a new 60000 ms one. The dialog
        // is created only when none is showing.
        if(mBusyIndicatorTimerTaskHandler != null){
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
        }
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);//One minute

        if(mConnectingDialog == null){
            mConnectingDialog =  WidgetsUtils.createProgressDialog(this);
        }
    }

    @Override
    public void dismissBusyIndicator(){
        if(mBusyIndicatorTimerTaskHandler != null){
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            mBusyIndicatorTimerTaskHandler = null;
        }

        if (mConnectingDialog != null && !isFinishing()) {
            mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity(){
        // The dismissal is posted to the main thread and then delayed by a further 100 ms.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                    }
                }, 100);
            }
        });

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        // Only the friend-stickers update is handled here. It fills the friend list and then
        // re-sorts the user's list by the newly parsed needed ids.
        if(action.equals("UpdateService.DATABASE_UPDATED")){
            if (intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.FRIEND_STICKERS_UPDATED")){
                dismissBusyIndicator();
                mFriendNeededStickersIdList = getNeededList(intent.getStringExtra("DatabaseUpdated.FRIEND_STICKERS_NEEDED"));
                showFriendStickers();

                updateUserStickers();
            }

        }
        else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Error code 9 only closes the dialog and logs. Code 4 also plays a sound and shows a
            // centred offer-error toast. Other codes leave the dialog to its timer.
            if(Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 9){
                dismissBusyIndicator();
                Log.e(LOG_TAG,"REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }

            if(Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 4){
                dismissBusyIndicator();

                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) {
                    soundService.playEffect(R.raw.general_action);
                }

                Toast toast = Toast.makeText(this,R.string.offer_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Log.e(LOG_TAG,"REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }

        }
        else if (action.equals("ImageService.IMAGE_DOWNLOADED")){
            String imageNameId = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            // A matching path refreshes the whole adapter, since one path may appear at several
            // positions and the lists may have been re-sorted.
            if(mFriendStickersImagePaths.contains(imageNameId) && mFriendOfferStickersFragment != null && mFriendOfferStickersFragment.getAdapter() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFriendOfferStickersFragment.getAdapter().notifyDataSetChanged();
                    }
                });
            }
            if(mMyStickersImagePaths.contains(imageNameId) && mMyOfferStickersFragment != null && mMyOfferStickersFragment.getAdapter() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMyOfferStickersFragment.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        } else if (intent.getAction().equals("UpdateService.DATABASE_UPDATED")) {
            if (intent.getExtras().getString("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.OFFERS_UPDATED")) {
                dismissBusyIndicator();

                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) {
                    soundService.playEffect(R.raw.general_action);
                }

                goBack();
            }
        }
    }

    /**
     * Orders the stickers the friend needs first, then by album id ascending, then by position in
     * the album. For example, if the friend needs 7, then 7 in album 2 comes before 3 in album 1.
     */
    private void updateUserStickers() {
        Collections.sort(mMyStickerList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker leftSticker, Sticker rightSticker) {
                long isInBurnLeft = 0;
                if(mFriendNeededStickersIdList.contains(leftSticker.getStickerId()))
                    isInBurnLeft = 1;
                long isInBurnRight = 0;
                if(mFriendNeededStickersIdList.contains(rightSticker.getStickerId()))
                    isInBurnRight = 1;
                // The result is 1 - 0 = 1 when only the right sticker is needed, which puts it
                // first. It is 0 when both or neither are needed, and then the album ids decide.
                int returnValue =(int) (isInBurnRight - isInBurnLeft);
                if (returnValue == 0) {
                    returnValue = (int) (leftSticker.getAlbumId() - rightSticker.getAlbumId());
                }
                if(returnValue == 0){
                    return leftSticker.getIniInAlbum().compareTo(rightSticker.getIniInAlbum());
                }
                return returnValue;
            }
        });
    }

    private void showFriendStickers(){
        List<BGCoachItem> bgCoachList = new ArrayList<>();
        try{
            // If loading or sorting throws, the method returns with the list cleared or only
            // partly filled, without burn flags and without an adapter refresh.
            mFriendStickerList.clear();
            mFriendStickerList.addAll(dbManager.getFriendStickers());
            bgCoachList.addAll(dbManager.getNonBurnedCoachListForFriendStickers());

            Collections.sort(mFriendStickerList, new Comparator<Sticker>() {
                @Override
                public int compare(Sticker leftSticker, Sticker rightSticker) {
                    // Stickers with a count of 0 sort first. For example, left count 0 and right
                    // count 2 gives 0 - 1 = -1, so left comes first. After that, album id and then
                    // position in the album decide.
                    int returnValue =(rightSticker.getCount() == 0 ? 1 : 0) - (leftSticker.getCount() == 0 ? 1 : 0);
                    if (returnValue == 0) {
                        returnValue = (int) (leftSticker.getAlbumId() - rightSticker.getAlbumId());
                    }
                    if(returnValue == 0){
                        return leftSticker.getIniInAlbum().compareTo(rightSticker.getIniInAlbum());
                    }
                    return returnValue;
                }
            });
        }
        catch (Exception e){
            return;
        }

        for(Sticker sticker : mFriendStickerList) {
            // The flag is only ever set to true here. A sticker already flagged on an earlier
            // update keeps its flag.
            if(stickerCanBeUsedForBurn(bgCoachList, sticker)){
                sticker.setCanBeUsedForBurn(true);
            }
            if(!mFriendStickersImagePaths.contains(sticker.getPicturePath())) {
                mFriendStickersImagePaths.add(sticker.getPicturePath());
            }
        }

        addStickerImagePaths(mFriendStickerList);
        checkStickerImages(mFriendStickerList, ImageRequest.ImagePriority.PRIMARY,ImageRequest.RequestClassification.FIRST_CLASS);

        // Both tabs are redrawn, because the friend list and the needed ids behind the user tab's
        // order have both just changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mFriendOfferStickersFragment != null && mFriendOfferStickersFragment.getAdapter() != null)
                    mFriendOfferStickersFragment.getAdapter().notifyDataSetChanged();

                if(mMyOfferStickersFragment != null && mMyOfferStickersFragment.getAdapter() != null)
                    mMyOfferStickersFragment.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns true when any coach item for the sticker's album does not list the sticker among its
     * burned stickers. If there is no item for that album, it returns false.
     */
    private boolean stickerCanBeUsedForBurn(List<BGCoachItem> bgCoachList, Sticker sticker){
        for (BGCoachItem albumBurnedListItem : bgCoachList) {
            if(albumBurnedListItem.getAlbumId() == sticker.getAlbumId()) {
                if (!albumBurnedListItem.getBurnedStickers().contains(sticker)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the live list rather than a copy, so the fragments change the selection directly.
     * They should call setMakeOfferButtonVisibility after each change.
     */
    public List<Sticker> getSelectedFriendStickers() {
        return mSelectedFriendStickers;
    }

    public List<Sticker> getSelectedMyStickers() {
        return mSelectedMyStickers;
    }

    public List<Sticker> getFriendStickerList() {
        return mFriendStickerList;
    }

    public List<Sticker> getMyStickerList() {
        return mMyStickerList;
    }

    public List<Long> getNeededStickers() { return mFriendNeededStickersIdList; }


    /**
     * The make-offer bar is shown only when at least one sticker is selected on each side, so
     * makeOffer is never reachable with an empty side.
     */
    public void setMakeOfferButtonVisibility() {
        if (!mSelectedFriendStickers.isEmpty() && !mSelectedMyStickers.isEmpty()) {
            mMakeOfferView.setVisibility(View.VISIBLE);
        } else {
            mMakeOfferView.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows one sticker at a time from a list of sticker ids passed in the launching intent, lets the
 * user swipe between them, and toggles three panels of which at most one is open: details, an
 * offer-to-a-friend list, and terms and conditions. Stickers and friends are read from
 * DatabaseManager in onCreate. Sharing, legal data and placing are requested by broadcast, and the
 * answers come back through customBroadcastActionReceived, with a busy dialog shown in between.
 * Every handler reads mSticker, which must be set before initializeControls runs and changes only
 * in nextImage and previousImage. Placing a sticker either opens the album during the intro or
 * stores the placement and broadcasts the change.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.model.InfoTableData;
import uk.co.zenvovik.premierleague.model.LegalDataEntry;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.FriendsListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.InfoTableAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.LegalDataListAdapter;
import uk.co.zenvovik.premierleague.ui.listener.SwipeTouchListener;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

public class StickerInfoActivity extends BaseMatesActivity implements IActivityWithBusyIndicator
{
    /**
     * Set once the place-sticker showcase has been started from onResume, so coming back to this
     * screen does not start it again for the same activity instance.
     */
    private boolean mIntroShown;
    private DatabaseManager dbManager;
    private ImageSwitcher mStickerImageSwitcher;
    private Animation previousInAnimation, previousOutAnimation, nextInAnimation, nextOutAnimation;
    private ImageView mOfferButtonImageView;
    private ImageView mInfoButtonImageView;
    private RecyclerView mMateListView;
    private ListView mFirstListView;
    private ListView mTCListView;
    private ProgressDialog mConnectingDialog;
    private RelativeLayout mPageWrapper;
    private LinearLayout mButtonWrapper;
    private RelativeLayout mStickerInfoView;
    private TextView mFirstListTitle;
    private TextView mStickerNumber;
    /**
     * The sticker on screen. onCreate picks it from mStickersList by the selected id, and only
     * nextImage and previousImage replace it, always with another element of that list. Every
     * panel, share and place action reads it.
     */
    private Sticker mSticker = null;
    private RelativeLayout mOfferStickerInfoView;
    private TextView mOfferStickerNumber;
    private TextView mTCStickerNumber;
    private TextView mOfferStickerTitle;
    private TextView mStickerTitle;
    private TextView mTCStickerTitle;
    private ScrollView mStickerScroll;
    private TextView mStickerInfo;
    private InfoTableAdapter mFirstListAdapter;
    protected FriendsListAdapter mContactListAdapter;
    /**
     * The same list instance is given to FriendsListAdapter in initializeControls, so
     * addItemsToMatesList refills it in place (clear, then add) and never replaces the reference.
     */
    private List<FriendWrapper> mMateList = new ArrayList<FriendWrapper>();
    private List<Contact> mContactList = new ArrayList<Contact>();
    /**
     * Like mOfferShown and mTCShown, this flips on each tap of its button. The disable helpers set
     * it back to false, so after another panel closes it, the next tap of this button opens it
     * again instead of closing it.
     */
    private boolean mInfoShown = false;
    private RelativeLayout mTCStickerInfoView;
    private LinearLayout mPlaceStickerWrapper;
    private Button mPlaceStickerButton;
    /**
     * Recomputed in setupNonPlacedStickerVisibility. It is true only for a placed sticker whose
     * count is at least 2.
     */
    private boolean mOffersAllowed;
    private boolean mOfferShown = false;
    private boolean mTCShown = false;
    /**
     * Turns millisecond dates into day/month/year text. For example, a birth value for 15 June
     * 1990 prints as "15/06/1990". It is used for birth, established and build dates alike.
     */
    private DateFormat mBirthDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Backing list of mFirstListAdapter. Each detail setter clears and refills it, then calls
     * notifyDataSetChanged so the adapter picks up the new rows.
     */
    private List<InfoTableData> mFirstListItems = new ArrayList<InfoTableData>();
    private List<InfoTableData> mSecondListItems = new ArrayList<InfoTableData>();
    /**
     * Holds the stickers in the order of the intent's id array, without ids that failed to parse
     * or were not found. Swipe navigation moves by index within this list.
     */
    private ArrayList<Sticker> mStickersList = new ArrayList<Sticker>();
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.StickerInfoActivity";

    @Override
    protected void customBroadcastActionReceived(Intent intent)
    {
        // Handles only the three actions listed in getBroadcastActions. Each handled response
        // closes the busy dialog opened when its request was sent.
        String action = intent.getAction();

        if (action.equals("UpdateService.SHARE_LINK_ACQUIRED"))
        {
            String type = intent.getStringExtra("UpdateService.SHARE_LINK_TYPE");
            // Acts only on share links of type "S", which is the type shareContent requests. Other
            // types leave the busy dialog open.
            if (type.equals("S"))
            {
                showProgress(false);
                String resultData = intent.getStringExtra("UpdateService.SHARE_LINK_RESULT_DATA");
                // The link id extra comes back unchanged from the request, where it was the
                // sticker id. startShareContent uses it to build the shared message.
                startShareContent(resultData, intent.getStringExtra("UpdateService.SHARE_LINK_ID"));
                Log.i(LOG_TAG, resultData);
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR"))
        {
            // The error code arrives as a string extra and is parsed here. Only codes 24 and 23
            // close the dialog, each with its own log line. Any other code is ignored.
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));

            if (errorCode == 24)
            {
                showProgress(false);
                Log.e(LOG_TAG, "SHARE_LINK_ERROR REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            } else if (errorCode == 23)
            {
                showProgress(false);
                Log.e(LOG_TAG, "TIC_ERROR REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        } else if (action.equals("UpdateService.RESPONSE_LEGAL_DATA"))
        {
            showProgress(false);
            // Passes the list as received. showTermsAndConditions then chooses between showing the
            // panel and showing a toast.
            ArrayList<LegalDataEntry> arrayList = intent.getParcelableArrayListExtra("UpdateService.LEGAL_DATA_ARRAY");
            showTermsAndConditions(arrayList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Startup order matters: views must exist before any control is wired, and mSticker must
        // be chosen before initializeControls reads it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_info);

        dbManager = DatabaseManager.getInstance(getApplicationContext());

        // Both extras are required. The selected id arrives as a string, and the ids to browse
        // arrive as a string list.
        long selectedStickerID = Long.parseLong(getIntent().getExtras().getString("selected_sticker_id"));

        ArrayList<String> idArray = getIntent().getExtras().getStringArrayList("sticker_array");

        // An id that fails to parse or to load is caught and left out. For example,
        // ["12","x","14"] yields stickers 12 and 14 only, and selecting "x" would leave mSticker
        // null.
        for (String stickerId : idArray)
        {
            try
            {
                long id = Long.parseLong(stickerId);
                Sticker sticker = dbManager.getStickerByStickerId(id);
                if (sticker != null)
                {
                    mStickersList.add(sticker);
                    if (id == selectedStickerID)
                    {
                        mSticker = sticker;
                    }
                }
            } catch (Exception e)
            {

            }
        }

        // If the selected id was not among the loaded stickers there is nothing to display, so the
        // activity closes before any view is touched.
        if (mSticker == null)
        {
            finish();
            return;
        }

        // Must come after mSticker is set, because the image factory and
        // setupNonPlacedStickerVisibility both read it.
        initializeControls();

        // Friends are loaded after initializeControls has attached the adapter to mMateList.
        // addItemsToMatesList then fills that same list object.
        mContactList = dbManager.getFriends();

        addItemsToMatesList();

        // Gather all actions we want to receive
        List<String> actions = getBroadcastActions();

        // register for them
        registerReceiver(actions);
    }

    @Override
    protected void onResume()
    {       super.onResume();

        // Placing state is checked again on every resume, for example after returning from the
        // album opened by placeSticker during the intro.
        if (!mSticker.isPlaced())
        {
            mPlaceStickerButton.setEnabled(true);
            mPlaceStickerWrapper.setVisibility(View.VISIBLE);

            // The place-button showcase runs at most once per instance, only while the intro is
            // running and only when the intro catalog size is exactly 11.
            if (isIntroRunning() && !mIntroShown && mIntroManager.getIntroCatalogSize() == 11)
            {
                mIntroShown = true;

                Resources r = getResources();
                // Converts 2dp to pixels for the showcase's vertical offset. On a display density
                // of 3.0 this rounds to 6 pixels.
                int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics()));

                IntroData introData = new IntroData.IntroDataBuilder(IntroStage.PLACE_STICKER_INTRO, this).introViewId(R.id.place_sticker_button)
                        .introTitleResourceId(R.string.intro_place_sticker_title)
                        .introTextResourceId(R.string.intro_place_sticker_text)
                        .introYOffset(height)
                        .createIntroData();

                showcaseDialogTutorial(introData);
            }
        } else
        {
            mPlaceStickerWrapper.setVisibility(View.GONE);
        }

    }

    private void addItemsToMatesList()
    {
        // Sorting first means the wrappers come out in the same order as the sorted contacts. An
        // empty contact list leaves mMateList empty, and createStickerOffer then shows a toast
        // instead of the panel.
        sortContacts();

        mMateList.clear();

        if (!mContactList.isEmpty())
        {
            FriendWrapper currentFriendWrapper;
            for (Contact contact : mContactList)
            {
                currentFriendWrapper = new FriendWrapper(contact);
                mMateList.add(currentFriendWrapper);
            }
        }
    }

    /**
     * Uses Contact's natural ordering, which Arrays.sort on an object array requires. The sorted
     * result is written back position by position, so mContactList remains the same list object.
     */
    private void sortContacts()
    {
        Contact contactsArray[] = new Contact[mContactList.size()];
        contactsArray = mContactList.toArray(contactsArray);
        Arrays.sort(contactsArray);

        for (int i = 0; i < contactsArray.length; i++)
        {
            mContactList.set(i, contactsArray[i]);
        }
    }

    /**
     * These names must match the branches in customBroadcastActionReceived. An action missing from
     * this list is never delivered to this activity.
     */
    private List<String> getBroadcastActions()
    {
        List<String> actions = new ArrayList<String>();
        actions.add("UpdateService.SHARE_LINK_ACQUIRED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("UpdateService.RESPONSE_LEGAL_DATA");
        return actions;
    }

    @Override
    protected void onDestroy()
    {
        // Stops broadcast delivery and closes any open busy dialog before the window is torn down.
        unregisterReceiver();

        dismissBusyIndicator();

        super.onDestroy();
    }

    @Override
    protected void connectionStateChanged(boolean item)
    {

    }

    /**
     * Looks up and wires every view. It must run after setContentView and after mSticker is set,
     * and it ends by applying the placed and offer visibility for the first sticker shown.
     */
    private void initializeControls()
    {
        mPageWrapper = (RelativeLayout) findViewById(R.id.sticker_info_wrapper);

        // A swipe to the right goes to the previous sticker and a swipe to the left goes to the
        // next one. This matches the slide directions loaded below.
        mPageWrapper.setOnTouchListener(new SwipeTouchListener(this)
        {
            public void onSwipeRight(float xCoordinate)
            {
                previousImage();
            }

            public void onSwipeLeft(float xCoordinate)
            {
                nextImage();
            }
        });

        mStickerImageSwitcher = (ImageSwitcher) findViewById(R.id.sticker_image_switcher);

        // The switcher asks this factory for its child views. Each child starts with the current
        // sticker's image from the image folder, or a placeholder when the path is empty or the
        // file is missing. Later image changes go through nextImage and previousImage.
        mStickerImageSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                ImageView myView = new ImageView(getApplicationContext());

                myView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                myView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                /*  Use below line to get image from application phone memory  */

                if (mSticker != null && !mSticker.getPicturePath().isEmpty()
                        && FileUtils.fileExistsInImageFolder(mSticker.getPicturePath(), true))
                    myView.setImageURI(Uri.parse(FileUtils.getFullFilePath(mSticker.getPicturePath(), true)));
                else
                    myView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                return myView;
            }
        });

        // The previous pair slides in from the left and out to the right, and the next pair
        // mirrors it. One pair is set on the switcher right before each image change, so the
        // motion matches the swipe direction.
        previousInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        previousOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        nextInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        nextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        this.mButtonWrapper = (LinearLayout) findViewById(R.id.buttons_wrapper);
        this.mPlaceStickerWrapper = (LinearLayout) findViewById(R.id.place_sticker_info_panel);
        mPlaceStickerButton = (Button) findViewById(R.id.place_sticker_button);
        this.mOfferButtonImageView = (ImageView) findViewById(R.id.offer_button);
        this.mInfoButtonImageView = (ImageView) findViewById(R.id.info_button);
        this.mStickerInfoView = (RelativeLayout) findViewById(R.id.sticker_information_panel);
        mStickerNumber = (TextView) findViewById(R.id.sticker_number);
        // Applies bold on top of the existing typeface, so the font family from the layout is
        // kept. The same is done for every number and title below.
        mStickerNumber.setTypeface(mStickerNumber.getTypeface(), Typeface.BOLD);

        this.mOfferStickerInfoView = (RelativeLayout) findViewById(R.id.sticker_offer_panel);
        mOfferStickerNumber = (TextView) findViewById(R.id.offer_sticker_number);
        mOfferStickerNumber.setTypeface(mOfferStickerNumber.getTypeface(), Typeface.BOLD);
        this.mTCStickerInfoView = (RelativeLayout) findViewById(R.id.terms_conditions_panel);
        mTCStickerNumber = (TextView) findViewById(R.id.tc_sticker_number);
        mTCStickerNumber.setTypeface(mTCStickerNumber.getTypeface(), Typeface.BOLD);

        mStickerTitle = (TextView) findViewById(R.id.sticker_title);
        mStickerTitle.setTypeface(mStickerTitle.getTypeface(), Typeface.BOLD);
        mOfferStickerTitle = (TextView) findViewById(R.id.offer_sticker_title);
        mOfferStickerTitle.setTypeface(mOfferStickerTitle.getTypeface(), Typeface.BOLD);
        mTCStickerTitle = (TextView) findViewById(R.id.tc_sticker_title);
        mTCStickerTitle.setTypeface(mTCStickerTitle.getTypeface(), Typeface.BOLD);

        this.mStickerScroll = (ScrollView) findViewById(R.id.sticker_scroll_panel);
        this.mStickerInfo = (TextView) findViewById(R.id.sticker_info);

        mFirstListTitle = (TextView) findViewById(R.id.first_list_title);
        mFirstListTitle.setTypeface(mFirstListTitle.getTypeface(), Typeface.BOLD);
        this.mFirstListView = (ListView) findViewById(R.id.first_list_view);

        mFirstListAdapter = new InfoTableAdapter(this, R.layout.info_list_view_item, mFirstListItems);
        // The drop-down resource has no effect on a ListView. Rows use info_list_view_item.
        mFirstListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mFirstListView.setAdapter(mFirstListAdapter);

        // Mate list
        this.mMateListView = (RecyclerView) findViewById(R.id.mates_list_view);
        // The activity itself is passed as the listener, so row actions arrive in onItemClick.
        mContactListAdapter = new FriendsListAdapter(this, mMateList, this);
        mContactListAdapter.setHasStableIds(true);
        this.mMateListView.setAdapter(mContactListAdapter);
        // Get layoutManager for RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mMateListView.setLayoutManager(layoutManager);
        // Declares that the list's own size does not depend on its content. Up to 20 off-screen
        // rows are kept for reuse without being bound again.
        mMateListView.setHasFixedSize(true);
        mMateListView.setItemAnimator(new DefaultItemAnimator());
        mMateListView.setDrawingCacheEnabled(true);
        mMateListView.setItemViewCacheSize(20);
        mMateListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        this.mTCListView = (ListView) findViewById(R.id.tc_list_view);

        // Sets the offer button, the button weights and the place panel for the sticker selected
        // at start.
        setupNonPlacedStickerVisibility();
    }

    /**
     * Closes the place panel and all three info panels. It then asks the update service for a type
     * "S" share link for the current sticker. The answer arrives as SHARE_LINK_ACQUIRED and ends
     * in startShareContent.
     */
    public void shareContent(View v)
    {
        mPlaceStickerWrapper.setVisibility(View.GONE);

        disableInfoView();
        disableOfferView();
        disableTCView();

        if (mSticker != null)
        {
            showProgress(true);

            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("UpdateService.SHARE_LINK_ID", String.valueOf(mSticker.getStickerId()));
            urlParams.put("UpdateService.SHARE_LINK_TYPE", "S");
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_SHARE_LINK", urlParams);
        }
    }

    public void showStickerInfo(View v)
    {
        // Each tap flips the detail panel. Opening it closes the offer and terms panels, resets
        // visibility, fills number and title, and lets a type-specific setter adjust the rest.
        // Closing it restores the place panel for an unplaced sticker and scrolls back to the top,
        // so the next open starts there.
        mInfoShown = !mInfoShown;

        if (mInfoShown)
        {
            mPlaceStickerWrapper.setVisibility(View.GONE);

            disableOfferView();
            disableTCView();

            // Must run before the type setter, because each setter only turns pieces on or off
            // relative to these defaults.
            setDefaultVisibility();

            mStickerNumber.setText(String.valueOf(mSticker.getNumber()));
            mStickerTitle.setText(mSticker.getName());

            // A sticker type with no branch here shows only the defaults set above.
            if (mSticker.getType() == StickerType.COUCH)
                setCouchInfo();
            else if (mSticker.getType() == StickerType.FIRST_TEAM || mSticker.getType() == StickerType.SUBSTITUTE)
                setPlayerInfo();
            else if (mSticker.getType() == StickerType.STADIUM)
                setStadiumInfo();
            else if (mSticker.getType() == StickerType.TOTEM)
                setCrestInfo();
            else if (mSticker.getType() == StickerType.FANS)
                setFansInfo();
            else if (mSticker.getType() == StickerType.TEAM)
                setTeamInfo();

            mInfoButtonImageView.setImageResource(R.drawable.information_button_active);
            mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerInfoBackground));
            mStickerInfoView.setVisibility(View.VISIBLE);
        } else
        {
            if (!mSticker.isPlaced())
            {
                mPlaceStickerButton.setEnabled(true);
                mPlaceStickerWrapper.setVisibility(View.VISIBLE);
            } else
            {
                mPlaceStickerWrapper.setVisibility(View.GONE);
            }

            mInfoButtonImageView.setImageResource(R.drawable.information_button);
            mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            mStickerScroll.smoothScrollTo(0, 0);
            mStickerInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Opening does not show the panel yet. It sends a legal data request for the current sticker,
     * and the RESPONSE_LEGAL_DATA broadcast later calls showTermsAndConditions. Closing hides the
     * panel and restores the place panel for an unplaced sticker.
     */
    public void requestTermsAndConditions(View v)
    {
        mTCShown = !mTCShown;

        if (mTCShown)
        {
            mPlaceStickerWrapper.setVisibility(View.GONE);

            disableOfferView();
            disableInfoView();

            showProgress(true);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("UpdateService.LEGAL_DATA_SID", String.valueOf(mSticker.getStickerId()));
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_LEGAL_DATA", params);
        } else
        {
            if (!mSticker.isPlaced())
            {
                mPlaceStickerButton.setEnabled(true);
                mPlaceStickerWrapper.setVisibility(View.VISIBLE);
            } else
            {
                mPlaceStickerWrapper.setVisibility(View.GONE);
            }

            mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            mTCStickerInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * For a non-empty list, fills the header, shows the panel and builds a fresh adapter for the
     * entries on every call. For an empty list, only a centred short toast appears and the panel
     * stays hidden.
     */
    public void showTermsAndConditions(ArrayList<LegalDataEntry> legalDataArray)
    {
        if (!legalDataArray.isEmpty())
        {
            mTCStickerNumber.setText(String.valueOf(mSticker.getNumber()));
            mTCStickerTitle.setText(mSticker.getName());

            mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerInfoBackground));
            mTCStickerInfoView.setVisibility(View.VISIBLE);

            LegalDataListAdapter league_adapter = new LegalDataListAdapter(this, R.layout.legal_data_list_view_item, legalDataArray);
            league_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTCListView.setAdapter(league_adapter);
            mTCListView.setFastScrollEnabled(true);
        } else
        {
            Toast toast = Toast.makeText(this, R.string.no_legal_data_warning, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Resets the terms flag and hides the panel. It also clears the shared button background,
     * which each open panel colours.
     */
    private void disableTCView()
    {
        mTCShown = false;
        mTCStickerInfoView.setVisibility(View.GONE);
        mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    public void placeSticker(View v)
    {
        // Disabled first, so extra taps during the one-second fade do nothing.
        mPlaceStickerButton.setEnabled(false);
        startCloseAnimation(mPlaceStickerWrapper);

        // During the intro, the album is opened with the sticker and album ids, and the sticker is
        // marked placed in memory only. Otherwise, the placement is stored through dbManager, a
        // database-updated broadcast is sent, and then a place request is sent. Both paths end by
        // recomputing visibility, which can now show the offer button.
        if (isIntroRunning())
        {
            Intent intent = new Intent();
            intent.putExtra("selected_sticker_id", mSticker.getStickerId());
            intent.putExtra("selected_album_id", mSticker.getAlbumId());
            intent.setClass(this, AlbumActivity.class);
            startActivity(intent);

            mSticker.setPlaced(true);

            setupNonPlacedStickerVisibility();
        } else
        {
            mSticker.setPlaced(true);

            ArrayList<String> stickers = new ArrayList<String>();
            stickers.add(String.valueOf(mSticker.getStickerId()));

            dbManager.placeStickers(stickers);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("DatabaseUpdated.UPDATED_ID", "UpdateService.STICKERS_PLACED_SUCCESSFULLY");
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.DATABASE_UPDATED", params);
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_PLACE_STICKERS");

            setupNonPlacedStickerVisibility();
        }
    }

    /**
     * Fades the view from full opacity to none over 1000 ms. The view is set to GONE only when the
     * animation ends, so it keeps its space while it fades.
     */
    private void startCloseAnimation(final LinearLayout view)
    {
        AlphaAnimation animation = new AlphaAnimation(1F, 0F); // Change alpha from fully visible to invisible
        animation.setDuration(1000L);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    public void getHelp(View view)
    {
        // Shows a cancelable Holo-themed help dialog about placing stickers.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

        alert.setTitle(R.string.place_sticker_dialog_title);
        alert.setCancelable(true);
        alert.setMessage(R.string.place_sticker_dialog_message);

        final AlertDialog alertDialog = alert.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            // Title and message are centred in onShow because their views exist only once the
            // dialog is shown. findViewById can return null here, hence the checks.
            public void onShow(DialogInterface dialogInterface)
            {
                TextView title = (TextView) alertDialog.findViewById(android.R.id.title);
                if (title != null)
                {
                    title.setGravity(Gravity.CENTER);
                }
                TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
                if (message != null)
                {
                    message.setGravity(Gravity.CENTER);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the busy dialog when given true and closes it when given false. Requests and responses
     * use this to bracket network work.
     */
    private void showProgress(boolean showProgress)
    {
        if (showProgress)
        {
            setBusyIndicator();
        } else
        {
            dismissBusyIndicator();
        }
    }

    @Override
    public void setBusyIndicator()
    {
        // Every call creates a new dialog, after dismissing the previously created one.
        dismissBusyIndicator();
        // The dialog from WidgetsUtils is kept in this field so dismissBusyIndicator and the next
        // call here can close it.
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator()
    {
        // The field is null only before the first setBusyIndicator call.
        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();
    }

    @Override
    public void dismissBusyIndicatorForInactivity()
    {
    }

    /**
     * Baseline for the detail panel: number, scroll area and description are shown, while the
     * first table, its title and all four dividers are hidden.
     */
    private void setDefaultVisibility()
    {
        mStickerNumber.setVisibility(View.VISIBLE);
        mStickerScroll.setVisibility(View.VISIBLE);
        mStickerInfo.setVisibility(View.VISIBLE);
        mFirstListTitle.setVisibility(View.GONE);
        mFirstListView.setVisibility(View.GONE);

        findViewById(R.id.divider1).setVisibility(View.GONE);
        findViewById(R.id.divider2).setVisibility(View.GONE);
        findViewById(R.id.divider3).setVisibility(View.GONE);
        findViewById(R.id.divider4).setVisibility(View.GONE);
    }

    /**
     * Team stickers hide the whole scroll area, so only the number and title in the panel header
     * remain.
     */
    private void setTeamInfo()
    {
        mStickerScroll.setVisibility(View.GONE);
    }

    /**
     * Fans stickers show only the description text on top of the defaults.
     */
    private void setFansInfo()
    {
        mStickerInfo.setText(mSticker.getDescription());
    }

    private void setCrestInfo()
    {
        // Crest stickers hide the number, show the description, dividers 1 and 2, an upper-cased
        // "information" title and a one-row table with the established date.
        mStickerNumber.setVisibility(View.GONE);
        mStickerInfo.setText(mSticker.getDescription());

        View firstDivider = findViewById(R.id.divider1);
        firstDivider.setVisibility(View.VISIBLE);
        View secondDivider = findViewById(R.id.divider2);
        secondDivider.setVisibility(View.VISIBLE);

        String title;
        title = getString(R.string.team_title) + " " + getString(R.string.information_title);
        mFirstListTitle.setText(title.toUpperCase());
        mFirstListTitle.setVisibility(View.VISIBLE);

        mFirstListItems.clear();
        mFirstListItems.add(new InfoTableData(getString(R.string.title_established), mBirthDateFormat.format(new Date(mSticker.getBirth()))));

        mFirstListView.setVisibility(View.VISIBLE);

        if (mFirstListAdapter != null)
            mFirstListAdapter.notifyDataSetChanged();

        // Sizes the list to fit all its rows, so it does not scroll on its own inside the scroll
        // area.
        setListViewHeightBasedOnChildren(mFirstListView, mFirstListAdapter);

        //Second List
        title = getString(R.string.team_overview_title);

        // The second list is filled with four trophy counts from the sticker.
        mSecondListItems.clear();
        mSecondListItems.add(new InfoTableData(getString(R.string.title_champions_league), String.valueOf(mSticker.getChampionsLeague())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_europa_league), String.valueOf(mSticker.getCupUefa())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_league_championship), String.valueOf(mSticker.getMainLeague())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_cup), String.valueOf(mSticker.getCup0())));
    }

    private void setPlayerInfo()
    {
        // Player stickers (first team and substitute) show the description, dividers 1 and 2, and
        // a table with birth date, computed age and nationality.
        mStickerInfo.setText(mSticker.getDescription());

        View firstDivider = findViewById(R.id.divider1);
        firstDivider.setVisibility(View.VISIBLE);
        View secondDivider = findViewById(R.id.divider2);
        secondDivider.setVisibility(View.VISIBLE);

        String title;
        title = getString(R.string.title_player) + " " + getString(R.string.information_title);
        mFirstListTitle.setText(title.toUpperCase());
        mFirstListTitle.setVisibility(View.VISIBLE);

        mFirstListItems.clear();
        mFirstListItems.add(new InfoTableData(getString(R.string.title_birth), mBirthDateFormat.format(new Date(mSticker.getBirth()))));
        long startDate = new Date().getTime();
        long endDate = new Date(mSticker.getBirth()).getTime();
        long millseconds = startDate - endDate;
        // Average year length of 365.25 days
        int age = (int) Math.floor(millseconds / (365.25 * 24 * 60 * 60 * 1000));
        mFirstListItems.add(new InfoTableData(getString(R.string.age_title), String.valueOf(age)));
        mFirstListItems.add(new InfoTableData(getString(R.string.nationality_title), String.valueOf(mSticker.getCountry())));

        mFirstListView.setVisibility(View.VISIBLE);

        if (mFirstListAdapter != null)
            mFirstListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mFirstListView, mFirstListAdapter);

        //Second List
        title = getString(R.string.career_overview_title);

        // The second list is filled with appearances, goals, yellow cards and red cards.
        mSecondListItems.clear();
        mSecondListItems.add(new InfoTableData(getString(R.string.title_appearances), String.valueOf(mSticker.getAppearance())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_goals), String.valueOf(mSticker.getGoals())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_yellow_cards), String.valueOf(mSticker.getYellowCards())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_red_cards), String.valueOf(mSticker.getRedCards())));
    }

    private void setCouchInfo()
    {
        // This type hides the number and otherwise builds the same birth, age and nationality
        // table as setPlayerInfo. Its second list has matches from getTeams followed by six fixed
        // "0" entries.
        mStickerNumber.setVisibility(View.GONE);
        mStickerInfo.setText(mSticker.getDescription());

        View firstDivider = findViewById(R.id.divider1);
        firstDivider.setVisibility(View.VISIBLE);
        View secondDivider = findViewById(R.id.divider2);
        secondDivider.setVisibility(View.VISIBLE);

        String title;
        title = getString(R.string.couch_title) + " " + getString(R.string.information_title);
        mFirstListTitle.setText(title.toUpperCase());
        mFirstListTitle.setVisibility(View.VISIBLE);

        mFirstListItems.clear();
        mFirstListItems.add(new InfoTableData(getString(R.string.title_birth), mBirthDateFormat.format(new Date(mSticker.getBirth()))));
        long startDate = new Date().getTime();
        long endDate = new Date(mSticker.getBirth()).getTime();
        long millseconds = startDate - endDate;
        // Average year length of 365.25 days
        int age = (int) Math.floor(millseconds / (365.25 * 24 * 60 * 60 * 1000));
        mFirstListItems.add(new InfoTableData(getString(R.string.age_title), String.valueOf(age)));
        mFirstListItems.add(new InfoTableData(getString(R.string.nationality_title), String.valueOf(mSticker.getCountry())));

        mFirstListView.setVisibility(View.VISIBLE);

        if (mFirstListAdapter != null)
            mFirstListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mFirstListView, mFirstListAdapter);

        //Second List
        title = getString(R.string.career_overview_title);

        mSecondListItems.clear();
        mSecondListItems.add(new InfoTableData(getString(R.string.title_matches), String.valueOf(mSticker.getTeams())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_wins), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_draws), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_losses), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_goals_for), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_goals_against), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_points), "0"));
    }

    private void setStadiumInfo()
    {
        // Stadium stickers hide the description text. The table shows the build date and the
        // capacity.
        mStickerInfo.setVisibility(View.GONE);

        View firstDivider = findViewById(R.id.divider1);
        firstDivider.setVisibility(View.VISIBLE);
        View secondDivider = findViewById(R.id.divider2);
        secondDivider.setVisibility(View.VISIBLE);

        String title;
        title = getString(R.string.stadium_title) + " " + getString(R.string.information_title);
        mFirstListTitle.setText(title.toUpperCase());
        mFirstListTitle.setVisibility(View.VISIBLE);

        mFirstListItems.clear();
        mFirstListItems.add(new InfoTableData(getString(R.string.date_of_build_title), mBirthDateFormat.format(new Date(mSticker.getBirth()))));
        mFirstListItems.add(new InfoTableData(getString(R.string.capacity_title), String.valueOf(mSticker.getCapacity())));

        mFirstListView.setVisibility(View.VISIBLE);

        if (mFirstListAdapter != null)
            mFirstListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mFirstListView, mFirstListAdapter);
    }

    /**
     * Sums the measured height of every row, adds the dividers between rows, and sets that total
     * as the list's fixed height. For example, three 48 px rows with a 2 px divider give 144 + 2 ×
     * 2 = 148 px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView, InfoTableAdapter listAdapter)
    {
        // The width spec uses the list's current width with UNSPECIFIED mode, so each row reports
        // its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;

        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // The previous row view is passed back as the convert view, so the adapter can reuse
            // it while measuring.
            listItem = listAdapter.getView(i, listItem, listView);
            // Layout params are set only on the first row, so later rows keep whatever params the
            // adapter gives them.
            if (i == 0)
            {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so there is one fewer divider than there are rows.
        params.height = totalHeight + (listView.getDividerHeight() *
                (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Resets the offer flag, restores the inactive offer icon, hides the panel and clears the
     * button background.
     */
    private void disableOfferView()
    {
        mOfferShown = false;
        mOfferButtonImageView.setImageResource(R.drawable.offer_button);
        mOfferStickerInfoView.setVisibility(View.GONE);
        mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    public void createStickerOffer(View v)
    {
        // Opening closes the info and terms panels. With no friends, only a long toast appears.
        // Otherwise the number and title are filled, the offer icon turns active and the friend
        // list panel is shown. Closing restores the icon and hides the panel.
        mOfferShown = !mOfferShown;

        if (mOfferShown)
        {
            disableInfoView();
            disableTCView();

            if (mMateList.isEmpty())
            {
                Toast myToast = Toast.makeText(this, R.string.no_mates_warning_text, Toast.LENGTH_LONG);
                myToast.show();
            } else
            {
                mOfferStickerNumber.setText(String.valueOf(mSticker.getNumber()));
                mOfferStickerTitle.setText(mSticker.getName());

                mOfferButtonImageView.setImageResource(R.drawable.offer_button_active);
                mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerInfoBackground));
                mOfferStickerInfoView.setVisibility(View.VISIBLE);
            }
        } else
        {
            mOfferButtonImageView.setImageResource(R.drawable.offer_button);
            mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            mOfferStickerInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the info flag, hides the detail panel, restores the inactive info icon and clears the
     * button background.
     */
    private void disableInfoView()
    {
        mInfoShown = false;
        mStickerInfoView.setVisibility(View.GONE);
        mInfoButtonImageView.setImageResource(R.drawable.information_button);
        mButtonWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    /**
     * Builds a plain-text send intent whose subject comes from resources and whose text joins a
     * fixed base address, the sticker id and the share link. It then opens a chooser so the user
     * can pick an app. Any failure is only logged.
     */
    private void startShareContent(String shareLink, String stickerId)
    {
        try
        {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.share_message_text));
            String message = "http://share.example:8080/stickers-prem/getFBPost/S/" + stickerId + "/" + shareLink;
            i.putExtra(Intent.EXTRA_TEXT, message);

            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getResources().getText(R.string.share_title)));
        } catch (Exception e)
        {
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

    public void nextImage()
    {
        // Closes all panels even when there is no next sticker, so a swipe at the end of the list
        // still clears the screen.
        disableInfoView();
        disableOfferView();
        disableTCView();

        mStickerImageSwitcher.setInAnimation(nextInAnimation);
        mStickerImageSwitcher.setOutAnimation(nextOutAnimation);

        // mSticker is always an element of mStickersList, so indexOf finds its position. At the
        // last position the branch below is skipped and the sticker stays the same.
        int positionOfCurrentSticker = mStickersList.indexOf(mSticker);

        if (positionOfCurrentSticker < mStickersList.size() - 1)
        {
            mSticker = mStickersList.get(positionOfCurrentSticker + 1);

            if (mSticker == null)
            {
                finish();
                return;
            }

            SoundService mSoundService;

            // The swipe sound plays only when the application has a sound service available.
            mSoundService = StickersApplication.getSoundService();

            if (mSoundService != null)
                mSoundService.playEffect(R.raw.swiping_through_zoomed_stickers);

            // Recomputed before the image switch, so the offer button and place panel match the
            // new sticker.
            setupNonPlacedStickerVisibility();

            if (!mSticker.getPicturePath().isEmpty()
                    && FileUtils.fileExistsInImageFolder(mSticker.getPicturePath(), true))
                mStickerImageSwitcher.setImageURI(Uri.parse(FileUtils.getFullFilePath(mSticker.getPicturePath(), true)));
            else
                mStickerImageSwitcher.setImageResource(R.drawable.new_pack_sticker_image_empty);
        }
    }

    /**
     * Sets the offer button and the place panel from the current sticker. For example, a placed
     * sticker with count 1 hides the offer button, and with count 2 shows it. An unplaced sticker
     * always shows an enabled place button.
     */
    private void setupNonPlacedStickerVisibility()
    {
        if (mSticker != null)
        {
            mOffersAllowed = mSticker.isPlaced() && mSticker.getCount() >= 2;

            if (!mOffersAllowed)
            {
                mOfferButtonImageView.setVisibility(View.GONE);
                // With the offer button hidden, a weight sum of 2 lets the two remaining buttons
                // fill the row. With it shown, the sum is 3.
                mButtonWrapper.setWeightSum(2);
            } else
            {
                mOfferButtonImageView.setVisibility(View.VISIBLE);
                mButtonWrapper.setWeightSum(3);
            }

            if (mSticker.isPlaced())
            {
                mPlaceStickerWrapper.setVisibility(View.GONE);
            } else
            {
                mPlaceStickerButton.setEnabled(true);
                mPlaceStickerWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    public void previousImage()
    {
        // Mirror of nextImage. Panels are closed first, and at the first position nothing else
        // changes.
        disableInfoView();
        disableOfferView();
        disableTCView();

        mStickerImageSwitcher.setInAnimation(previousInAnimation);
        mStickerImageSwitcher.setOutAnimation(previousOutAnimation);
        int positionOfCurrentSticker = mStickersList.indexOf(mSticker);

        if (positionOfCurrentSticker > 0)
        {
            mSticker = mStickersList.get(positionOfCurrentSticker - 1);

            if (mSticker == null)
            {
                finish();
                return;
            }

            SoundService mSoundService;

            mSoundService = StickersApplication.getSoundService();
            if (mSoundService != null)
                mSoundService.playEffect(R.raw.swiping_through_zoomed_stickers);

            setupNonPlacedStickerVisibility();

            if (!mSticker.getPicturePath().isEmpty()
                    && FileUtils.fileExistsInImageFolder(mSticker.getPicturePath(), true))
                mStickerImageSwitcher.setImageURI(Uri.parse(FileUtils.getFullFilePath(mSticker.getPicturePath(), true)));
            else
                mStickerImageSwitcher.setImageResource(R.drawable.new_pack_sticker_image_empty);
        }
    }

    @Override
    public StickerInfo getSelectedSticker()
    {
        // The current sticker is returned as a StickerInfo, so it follows swipes.
        return mSticker;
    }

    @Override
    public boolean isActivityWithIntro()
    {
        // Always true, so this screen takes part in the intro flow that onResume and placeSticker
        // check.
        return true;
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public ActivityType getActivityType()
    {
        return ActivityType.STICKER_INFO_ACTIVITY;
    }

    @Override
    protected void notifyAdapterItemChanged(int pos)
    {

    }

    @Override
    public void onItemClick(int position, RecyclerViewAction action)
    {
        // The bounds check ignores positions beyond the current list. Only the friend sticker
        // exchange action starts an offer, and every other action is ignored.
        if (mMateList.size() > position)
        {
            FriendWrapper friendWrapper = mMateList.get(position);

            if (action == RecyclerViewAction.FRIEND_STICKER_EXCHANGE)
                startOffer(friendWrapper);
        }
    }

    @Override
    public void onItemLongClick(FriendWrapper item)
    {
    }

    @Override
    public void processGameRequest(IMateWrapper item)
    {

    }

    @Override
    public void processFriendRequest(IMateWrapper item, LocalFriendRequestAction requestAction)
    {

    }

    /**
     * Opens the make-offer screen with the friend's database id and the current sticker id.
     * Constants.INVALID_STICKER_ID is sent instead if no sticker is set.
     */
    private void startOffer(FriendWrapper friendWrapper)
    {
        Intent intent = new Intent();
        intent.putExtra("selected_friend_id", friendWrapper.getDBId());

        if (mSticker != null)
            intent.putExtra("selected_sticker_id", mSticker.getStickerId());
        else
            intent.putExtra("selected_sticker_id", Constants.INVALID_STICKER_ID);

        intent.setClass(this, TabbedMakeOfferActivity.class);
        startActivity(intent);
    }
}

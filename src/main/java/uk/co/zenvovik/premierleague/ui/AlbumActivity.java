/*
 * Shows one album's stickers on a three-page pager (miscellaneous, first team, substitutes).
 * onCreate loads the user, the album and its stickers from DatabaseManager and sorts the stickers
 * into the album's three lists before the pager fragments are set up. Requests go out as local
 * broadcasts through BroadcastHelper from shareContent, sendBuyRequest and the no-Wi-Fi dialog.
 * One registered receiver handles the replies: share links, request errors, database updates and
 * buy responses, rebuilding lists and refreshing fragments as needed. Selecting a page recolours
 * the tab labels and arrows and plays a page-turn sound, and onResume may show the final intro
 * step and starts UpdateService if it is not running.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * Implements OnPageChangeListener to restyle the tab labels when the page changes, and
 * IActivityWithBusyIndicator so a progress dialog can cover a pending share-link request.
 */
public class AlbumActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, IActivityWithBusyIndicator {

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.AlbumActivity";

    /**
     * Page positions, matching the order in which setupViewPager adds the fragments:
     * miscellaneous, first team, substitutes.
     */
    public final int MISC_VIEW_ID = 0;
    public final int FIRST_TEAM_VIEW_ID = 1;
    public final int SUBSTITUTE_VIEW_ID = 2;

    private DatabaseManager dbManager;
    private Album mAlbum;
    /**
     * Sticker whose id came in the launch intent; it stays null when no valid id was passed or the
     * lookup found nothing, and fragments read it through getSelectedSticker.
     */
    private Sticker mSelectedSticker;
    private TextView mAlbumNameView;
    private ImageView mAlbumCrestView;
    private TextView mMiscTextView;
    private TextView mFirstTeamTextView;
    private TextView mSubstitutesTextView;
    private ImageButton mMiscImageButton;
    private ImageButton mSubstitutesImageButton;
    private MiscellaneousFragment mMiscellaneousFragment;
    private FirstTeamFragment mFirstTeamFragment;
    private SubstitutesFragment mSubstitutesFragment;
    private ViewPager mViewPager;
    private ProgressDialog mConnectingDialog;
    private User mUser;
    /**
     * Counted once in onCreate and exposed through getNumberOfDuplicates; no later code in this
     * class recounts it.
     */
    private int mNumberOfDuplicates;
    /**
     * Pairs registration with unregistration, so onDestroy only unregisters a receiver that was
     * really registered, for example not after onCreate finished early.
     */
    private boolean broadcastReceiverIsRegistered = false;

    protected SharedPreferences mSharedPref;

    protected IntroManager mIntroManager;
    /**
     * Keeps the finishing intro step from being shown again on every onResume of this instance.
     */
    private boolean mIntroShown;
    /**
     * The first onPageSelected call, which the initial setCurrentItem in onCreate can trigger,
     * clears this flag without playing the page-turn sound; later page changes play it.
     */
    private boolean mFirstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // Without a user the activity finishes before setContentView, so no views, fragments or
        // receiver exist; onDestroy's null and flag checks cover this path.
        if (mUser == null) {
            finish();
            return;
        }

        mIntroManager = IntroManager.getInstance(this);

        // A missing extra yields INVALID_STICKER_ID, which routes to the else branch below and
        // opens the first-team page.
        long selectedStickerId = getIntent().getExtras().getLong("selected_sticker_id", Constants.INVALID_STICKER_ID.longValue());
        long selectedAlbumId = getIntent().getExtras().getLong("selected_album_id");

        mNumberOfDuplicates = dbManager.countDuplicateStickers();

        mAlbum = dbManager.getAlbumById(selectedAlbumId);
        if (mAlbum == null) {
            finish();
            return;
        }
        // Fills the album's three type lists before the layout, fragments and pager are built.
        setAlbumStickers();

        // Must come before initializeControls and the findViewById calls, which look up views in
        // this layout.
        setContentView(R.layout.activity_album);

        // The fragments must exist before setupViewPager adds them to the adapter.
        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        mMiscellaneousFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), MiscellaneousFragment.class, new MiscellaneousFragment());
        mFirstTeamFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), FirstTeamFragment.class, new FirstTeamFragment());
        mSubstitutesFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), SubstitutesFragment.class, new SubstitutesFragment());

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // setupViewPager adds the three fragments and sets the adapter; the listener is added
        // afterwards, so the setCurrentItem calls below reach onPageSelected.
        setupViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);

        initializeControls();
        // Runs after initializeControls because it loads into mAlbumCrestView, which that method
        // assigns.
        loadClubAmblem();

        // An unplaced selected sticker opens the page of its type: FIRST_TEAM opens 1, SUBSTITUTE
        // opens 2, any other type opens 0. A placed or unknown sticker leaves the pager on its
        // current page.
        if (selectedStickerId != Constants.INVALID_STICKER_ID.longValue()) {
            mSelectedSticker = dbManager.getStickerById(selectedStickerId);
            if (mSelectedSticker != null && !mSelectedSticker.isPlaced()) {
                if (mSelectedSticker.getType() == StickerType.FIRST_TEAM) {
                    mViewPager.setCurrentItem(1);
                } else if (mSelectedSticker.getType() == StickerType.SUBSTITUTE) {
                    mViewPager.setCurrentItem(2);
                } else {
                    mViewPager.setCurrentItem(0);
                }
            }
        } else {
            mViewPager.setCurrentItem(1);
        }

        // Registered last, so it is only reached once a user and an album were found.
        registerReceiver();
    }

    /**
     * Loads the album's background picture into the crest view, resized to 188 by 188, only when
     * the path is non-empty and the file exists in the image folder; otherwise the crest view
     * keeps its layout content.
     */
    private void loadClubAmblem() {
        if (!mAlbum.getBackgroundPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(mAlbum.getBackgroundPicturePath(), false)) {
            String fullFilePath = FileUtils.getFullFilePath(mAlbum.getBackgroundPicturePath(), false);
            Uri clubImageUri = Uri.fromFile(new File(fullFilePath));
            Picasso.with(this)
                    .load(clubImageUri)
                    .resize(188, 188)
                    .into(mAlbumCrestView);
        }
    }

    /**
     * Hides any intro, unregisters the receiver and dismisses the progress dialog before the
     * window goes away; each step is guarded so it also works after an early finish in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (mIntroManager != null) {
            mIntroManager.hideIntro();
        }
        if (broadcastReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }
        dismissBusyIndicator();
        super.onDestroy();
    }

    /**
     * Preferences are fetched on every resume, and isIntroRunning depends on them. The finishing
     * intro step is shown at most once per instance, only while the intro_running flag is set and
     * the intro catalog size equals 12.
     */
    protected void onResume() {
        super.onResume();
        mSharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        if (isIntroRunning() && !mIntroShown && mIntroManager.getIntroCatalogSize() == 12) {
            mIntroShown = true;
            // Converts dp to pixels with the screen density: at density 2.0 the offsets become 180
            // px upwards (passed negated) and 10 px to the right of the substitutes label.
            final int yTooltipOffset = Math.round(90 * getResources().getDisplayMetrics().density);//90dp
            int xTooltipOffset = Math.round(5 * getResources().getDisplayMetrics().density);//5dp

            showcaseDialogTutorial(new IntroData.IntroDataBuilder(IntroStage.FINISHING_INTRO, this)
                                           .introViewId(R.id.substitute_text)
                                           .introTitleResourceId(R.string.intro_finish_tutorial_title)
                                           .introTextResourceId(R.string.intro_finish_tutorial_text)
                                           .introYOffset(-yTooltipOffset)
                                           .introXOffset(xTooltipOffset)
                                           .createIntroData());
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // A null message clears any NDEF push message for this activity.
            nfcAdapter.setNdefPushMessage(null, this);
        }
        // Each resume ensures UpdateService is running, since this activity's requests are handled
        // through broadcasts to it.
        startService();
    }

    /**
     * Reads mSharedPref, so it is only valid once onResume has assigned it.
     */
    private boolean isIntroRunning() {
        return mSharedPref.getBoolean("intro_running", false);
    }

    private void showcaseDialogTutorial(final IntroData introData) {
        mIntroManager.showIntro(introData);
    }

    /**
     * Starts UpdateService only when ServiceTools reports it is not running; any exception is
     * logged so onResume still completes.
     */
    private void startService() {
        try {
            if (!ServiceTools.isServiceRunning(this, UpdateService.class)) {
                Log.i(LOG_TAG, "Starting service " + UpdateService.class.getName() + "...");
                startService(new Intent(this, UpdateService.class));
                Log.i(LOG_TAG, "Service " + UpdateService.class.getName() + " is started!");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "startService - " + UpdateService.class.getName() + " - " + e.getMessage(), e);
        }
    }

    /**
     * Appends each of the album's stickers from the database to the list for its type, skipping
     * stickers the list already contains. Because it only adds, a caller that wants a list rebuilt
     * clears that list first, as the receiver does. Lists that are not cleared keep their entries
     * and only gain new stickers.
     */
    private void setAlbumStickers() {
        for (Sticker sticker : dbManager.getAllStickersByAlbumId(mAlbum.getAlbumID())) {
            if (sticker.getType() == StickerType.FIRST_TEAM) {
                if (!mAlbum.getFirstTeamStickers().contains(sticker))
                    mAlbum.getFirstTeamStickers().add(sticker);
            } else if (sticker.getType() == StickerType.SUBSTITUTE) {
                if (!mAlbum.getSubstitutesStickers().contains(sticker))
                    mAlbum.getSubstitutesStickers().add(sticker);
            } else {
                if (!mAlbum.getMiscellaneousStickers().contains(sticker))
                    mAlbum.getMiscellaneousStickers().add(sticker);
            }
        }

        // Logs the three list sizes after sorting, one line per call.
        Log.i(LOG_TAG, "Album " + mAlbum.getName() +
                " First team count: " + mAlbum.getFirstTeamStickers().size() +
                " Substitutes count: " + mAlbum.getSubstitutesStickers().size() +
                " Miscellaneous count: " + mAlbum.getMiscellaneousStickers().size());
    }

    /**
     * Looks up and styles the header views; it must run after setContentView, and the selection
     * methods below depend on the fields it assigns.
     */
    private void initializeControls() {
        mAlbumNameView = (TextView) findViewById(R.id.club_name);
        mAlbumNameView.setText(mAlbum.getName());
        mAlbumNameView.setTypeface(mAlbumNameView.getTypeface(), Typeface.BOLD);

        mAlbumCrestView = (ImageView) findViewById(R.id.club_crest);

        mMiscTextView = (TextView) findViewById(R.id.misc_text);
        mMiscTextView.setTypeface(mMiscTextView.getTypeface(), Typeface.BOLD);

        mFirstTeamTextView = (TextView) findViewById(R.id.first_team_text);
        mFirstTeamTextView.setTypeface(mFirstTeamTextView.getTypeface(), Typeface.BOLD);

        mSubstitutesTextView = (TextView) findViewById(R.id.substitute_text);
        mSubstitutesTextView.setTypeface(mSubstitutesTextView.getTypeface(), Typeface.BOLD);

        mMiscImageButton = (ImageButton) findViewById(R.id.misc_button);
        mSubstitutesImageButton = (ImageButton) findViewById(R.id.substitute_button);
    }

    /**
     * With three pages, an offscreen limit of 2 keeps every page alive from any position. The
     * order of addFragment calls sets positions 0, 1 and 2, which the switch methods and
     * onPageSelected rely on.
     */
    private void setupViewPager(ViewPager mViewPager) {
        mViewPager.setOffscreenPageLimit(2);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(mMiscellaneousFragment, getResources().getString(R.string.tab_title_miscellaneous));
        adapter.addFragment(mFirstTeamFragment, getResources().getString(R.string.tab_title_first_team));
        adapter.addFragment(mSubstitutesFragment, getResources().getString(R.string.tab_title_substitutes));
        mViewPager.setAdapter(adapter);
    }

    /**
     * The flag stops a second registration of the same receiver for these five actions.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UpdateService.REQUEST_NO_WI_FI_DIALOG");
            intentFilter.addAction("UpdateService.SHARE_LINK_ACQUIRED");
            intentFilter.addAction("AnyRequest.REQUEST_ERROR");
            intentFilter.addAction("UpdateService.DATABASE_UPDATED");
            intentFilter.addAction("Application.RESPONSE_BUY_STICKER");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Delivered through LocalBroadcastManager on the main thread, so it can touch views and
     * fragments directly. Each action is matched by exact string and any other action is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if (receivedAction.equals("UpdateService.REQUEST_NO_WI_FI_DIALOG")) {
                displayNoWiFiDialog();
            } else if (receivedAction.equals("UpdateService.SHARE_LINK_ACQUIRED")) {
                String linkType = intent.getStringExtra("UpdateService.SHARE_LINK_TYPE");
                // Only type "A", the type shareContent sends, is handled; it closes the progress
                // dialog and opens the share chooser.
                if (linkType.equals("A")) {
                    showProgress(false);
                    String shareLinkResultData = intent.getStringExtra("UpdateService.SHARE_LINK_RESULT_DATA");
                    String externalAlbumId = intent.getStringExtra("UpdateService.SHARE_LINK_ID");
                    startShareContent(shareLinkResultData, externalAlbumId);
                    Log.i(LOG_TAG, shareLinkResultData);
                }
            } else if (receivedAction.equals("AnyRequest.REQUEST_ERROR")) {
                // The error code arrives as a string and is parsed to an int. Code 24 closes the
                // progress dialog and logs, code 42 shows a centred buy_sticker_error toast and
                // logs, and any other code is ignored.
                int requestErrorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
                if (requestErrorCode == 24) {
                    showProgress(false);
                    String errorID = intent.getStringExtra("AnyRequest.ERROR_ID");
                    Log.e(LOG_TAG, "SHARE_LINK_ERROR REQUEST_ERROR - " + errorID);
                } else if (requestErrorCode == 42) {
                    Toast generalErrorToast = Toast.makeText(AlbumActivity.this, R.string.buy_sticker_error, Toast.LENGTH_LONG);
                    generalErrorToast.setGravity(Gravity.CENTER, 0, 0);
                    generalErrorToast.show();
                    String errorID = intent.getStringExtra("AnyRequest.ERROR_ID");
                    Log.e(LOG_TAG, "BUY_STICKER_ERROR REQUEST_ERROR - " + errorID);
                }
            } else if (receivedAction.equals("UpdateService.DATABASE_UPDATED")) {
                String updatedID = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");
                // Only the miscellaneous list is cleared and rebuilt here. The loop keeps the last
                // COUCH sticker as coate and the last CREST or TOTEM sticker as crest, and only
                // those found are passed to the fragment.
                if (updatedID.equals("DatabaseUpdated.USER_STICKERS_UPDATED")) {
                    if (mMiscellaneousFragment != null) {
                        mAlbum.getMiscellaneousStickers().clear();
                        setAlbumStickers();
                        Sticker coate = null;
                        Sticker crest = null;
                        for (Sticker miscSticker : mAlbum.getMiscellaneousStickers()) {
                            if (miscSticker.getType() == StickerType.COUCH) {
                                coate = miscSticker;
                            } else if (miscSticker.getType() == StickerType.CREST || miscSticker.getType() == StickerType.TOTEM) {
                                crest = miscSticker;
                            }
                        }
                        if (coate != null)
                            mMiscellaneousFragment.refreshCoach(coate);
                        if (crest != null)
                            mMiscellaneousFragment.refreshCrest(crest);
                    }
                }
            } else if (receivedAction.equals("Application.RESPONSE_BUY_STICKER")) {
                // The sticker id arrives as a string and is looked up with getStickerByStickerId.
                // Only the list for that sticker's type is cleared and rebuilt, and only that
                // type's fragment is refreshed.
                try {
                    String stringStickerID = intent.getExtras().getString("UpdateService.STICKER_ID");
                    Sticker stickerToUpdate = dbManager.getStickerByStickerId(Long.parseLong(stringStickerID));
                    if (stickerToUpdate != null) {
                        BaseAlbumFragment fragment;
                        if (stickerToUpdate.getType() == StickerType.FIRST_TEAM) {
                            mAlbum.getFirstTeamStickers().clear();
                            setAlbumStickers();
                            fragment = mFirstTeamFragment;
                        } else if (stickerToUpdate.getType() == StickerType.SUBSTITUTE) {
                            mAlbum.getSubstitutesStickers().clear();
                            setAlbumStickers();
                            fragment = mSubstitutesFragment;
                        } else {
                            mAlbum.getMiscellaneousStickers().clear();
                            setAlbumStickers();
                            fragment = mMiscellaneousFragment;
                        }
                        if (fragment != null) {
                            // The detach is committed immediately so it completes before
                            // cleanStickerDataHolders and the attach that rebuilds the view.
                            // State-loss commits let this run even if the broadcast arrives after
                            // state was saved.
                            getSupportFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
                            fragment.cleanStickerDataHolders();
                            getSupportFragmentManager().beginTransaction().attach(fragment).commitAllowingStateLoss();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Builds a plain-text ACTION_SEND intent whose text is a fixed backend path followed by the
     * external id and the share result, joined by slashes, and shows it in a chooser; a failure to
     * start is logged.
     */
    private void startShareContent(String shareLinkResult, String externalId) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.share_album_message_text));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "http://album-backend.example:8080/stickers-prem/getFBPost/A/" + externalId + "/" + shareLinkResult);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_album_title)));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Only shown while the application reports this activity as running. The dialog cannot be
     * cancelled, so the user must choose: positive broadcasts a result of "false" and negative a
     * result of "true" under the same key.
     */
    private void displayNoWiFiDialog() {
        if (StickersApplication.isAlbumActivityRunning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(R.string.no_wifi_dialog_title);
            builder.setCancelable(false);
            final AlbumActivity activity = this;
            builder.setPositiveButton(R.string.no_wifi_positive_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", String.valueOf(false));
                    BroadcastHelper.sendBroadcastMessage(activity, "Application.NO_WI_FI_DIALOG_RESULT", extra);
                }
            });

            builder.setNegativeButton(R.string.no_wifi_negative_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", String.valueOf(true));
                    BroadcastHelper.sendBroadcastMessage(activity, "Application.NO_WI_FI_DIALOG_RESULT", extra);
                }
            });

            builder.setMessage(R.string.no_wifi_dialog_question);
            builder.show();
        }
    }

    /**
     * Back and the layout back button both go through goBack, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void goBack(View view) {
        goBack();
    }

    private void goBack() {
        finish();
    }

    /**
     * The switch methods take a View so they can serve as click handlers; each scrolls smoothly to
     * its page, and onPageSelected then restyles the header.
     */
    public void switchMiscellaneous(View v) {
        mViewPager.setCurrentItem(0, true);
    }

    public void switchFirstTeam(View v) {
        Log.i(LOG_TAG, "switchFirstTeam");
        mViewPager.setCurrentItem(1, true);
    }

    public void switchSubstitutes(View v) {
        Log.i(LOG_TAG, "switchSubstitutes");
        mViewPager.setCurrentItem(2, true);
    }

    /**
     * The selected label turns blue and the others white; the miscellaneous back arrow is blue
     * only on page 0.
     */
    private void miscellaneousSelected() {
        mFirstTeamTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mSubstitutesTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mSubstitutesImageButton.setImageResource(R.drawable.small_arrow_forward_white_24dp);
        mMiscTextView.setTextColor(ContextCompat.getColor(this, R.color.colorButtonBlue));
        mMiscImageButton.setImageResource(R.drawable.small_arrow_back_blue_24dp);
    }

    /**
     * No arrow is blue on the first-team page: both arrows use their white images.
     */
    private void firstTeamSelected() {
        mFirstTeamTextView.setTextColor(ContextCompat.getColor(this, R.color.colorButtonBlue));
        mSubstitutesTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mSubstitutesImageButton.setImageResource(R.drawable.small_arrow_forward_white_24dp);
        mMiscTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mMiscImageButton.setImageResource(R.drawable.small_arrow_back_white_24dp);
    }

    /**
     * The substitutes forward arrow is blue only on page 2.
     */
    private void substitutesSelected() {
        mFirstTeamTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mSubstitutesTextView.setTextColor(ContextCompat.getColor(this, R.color.colorButtonBlue));
        mSubstitutesImageButton.setImageResource(R.drawable.small_arrow_forward_blue_24dp);
        mMiscTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        mMiscImageButton.setImageResource(R.drawable.small_arrow_back_white_24dp);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Plays the page-turn sound only when a SoundService is available, then applies the style for
     * positions 0 to 2; any other position changes nothing.
     */
    @Override
    public void onPageSelected(int position) {
        if (!mFirstRun) {
            SoundService sound = StickersApplication.getSoundService();
            Log.i(LOG_TAG, "sound == null " + (sound == null));
            if (sound != null) {
                sound.playEffect(R.raw.album_turn_page);
            }
        } else {
            mFirstRun = false;
        }

        switch (position) {
            case 0:
                miscellaneousSelected();
                break;
            case 1:
                firstTeamSelected();
                break;
            case 2:
                substitutesSelected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns the live album; its lists change when the receiver rebuilds them after updates or
     * purchases.
     */
    public Album getAlbum() {
        return mAlbum;
    }

    public Sticker getSelectedSticker() {
        return mSelectedSticker;
    }

    /**
     * Shows the progress dialog and asks UpdateService for a share link for this album with type
     * "A". The receiver closes the dialog on SHARE_LINK_ACQUIRED of type A or on error code 24.
     */
    public void shareContent(View view) {
        showProgress(true);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("UpdateService.SHARE_LINK_ID", String.valueOf(mAlbum.getAlbumID()));
        extra.put("UpdateService.SHARE_LINK_TYPE", "A");
        BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_SHARE_LINK", extra);
    }

    @Override
    public void setBusyIndicator() {
        // Keeps the created dialog so dismissBusyIndicator can close it.
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator() {
        // Null when no dialog was ever created, for example in onDestroy after an early finish.
        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();
    }

    private void showProgress(boolean show) {
        if (show) setBusyIndicator();
        else dismissBusyIndicator();
    }

    /**
     * Returns the user loaded in onCreate, which is non-null once onCreate got past its user
     * check.
     */
    public User getUser_2() {
        return mUser;
    }

    public int getNumberOfDuplicates() {
        return mNumberOfDuplicates;
    }

    public void openBuyCreditsPage() {
        Intent intent = new Intent();
        intent.setClass(this, BuyCreditsActivity.class);
        this.startActivity(intent);
    }

    /**
     * All values are sent as strings; the receiver reads the reply's sticker id from the same
     * UpdateService.STICKER_ID key when handling RESPONSE_BUY_STICKER.
     */
    public void sendBuyRequest(long stickerID, int usedGoldCoins, int usedSilverCoins, int numberOfDuplicates) {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("UpdateService.STICKER_ID", String.valueOf(stickerID));
        extra.put("Application.GOLD_COINS_AMOUNT", String.valueOf(usedGoldCoins));
        extra.put("Application.SILVER_COINS_AMOUNT", String.valueOf(usedSilverCoins));
        extra.put("Application.DUPLICATES_AMOUNT", String.valueOf(numberOfDuplicates));
        BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_BUY_STICKER", extra);
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {
    }
}

/*
 * Lets the user pick up to five duplicate stickers and offer them to a chosen friend over NFC
 * beam. onCreate loads the stored user, requires an NFC adapter and a friend id from the intent,
 * then shows the duplicate-sticker grid. Each tap goes through addSelectedData, which toggles the
 * selection and drops any NDEF callback already registered. The exchange button registers a
 * callback that beams a JSON record of the selection. When the push completes, the shared
 * NfcOfferManager gets the friend, offer id and sent stickers, and the offer is stored only when
 * the manager reports it complete. onDestroy resets the manager's state again.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.NfcOffer;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerExchangeNFCAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.decorator.SpacesItemDecoration;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NfcOfferManager;

public class ExchangeNFCActivity extends BaseActivity implements IClickableRecycler {
    public static final String LOG_TAG = ExchangeNFCActivity.class.getName();
    /**
     * Duplicate stickers shown in the grid; positions passed to addSelectedData index into this
     * list, so it must match what the adapter displays.
     */
    private List<Sticker> mStickerList = new ArrayList<>();
    private DatabaseManager dbManager;
    private RecyclerView mStickersView;
    private RecyclerExchangeNFCAdapter mStickersAdapter;
    private Contact mFriend;
    private User mUser;
    private RelativeLayout mMakeExchangeButtonWrapper;
    private Button mMakeExchangeButton;
    /**
     * Current selection in tap order, never more than five; its sticker ids are beamed and it is
     * handed to the adapter through getSelectedStickerData.
     */
    private ArrayList<Sticker> mSelectedStickers = new ArrayList<>();
    private NfcAdapter mNfcAdapter;
    /**
     * Set each time an NDEF message is built and read back in the push-complete callback as the
     * offer id, so both refer to the same exchange.
     */
    private String mExchangeId;
    private NfcOfferManager mNfcOfferManager;
    /**
     * Counts back presses for goBack; it is never reset, so once it passes one every later press
     * finishes the activity.
     */
    private int counter;

    @Override
    protected void notifyAdapterItemChanged(int position) {
        if (mStickersAdapter != null) {
            mStickersAdapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();

        if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
            String stickerName = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");

            updateStickerImage(stickerName);
        } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Only error code 20 shows the exchange error toast; other codes are ignored here.
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")).intValue();
            String errorId = intent.getStringExtra("AnyRequest.ERROR_ID");

            if (errorCode == 20) {
                Toast.makeText(this, R.string.exchange_error, Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, "REQUEST_ERROR - " + errorId);
            }
        } else if (action.equals("UpdateService.DATABASE_UPDATED")) {
            String updatedEntity = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");

            // The duplicates are reloaded and copied into the existing list in place, because the
            // adapter was built with that same list instance and only sees changes made to it.
            if (updatedEntity.equals("DatabaseUpdated.USER_STICKERS_UPDATED")) {
                List<Sticker> stickers = dbManager.getUserDuplicateStickers();
                addStickerImagePaths(stickers);
                mStickerList.clear();
                mStickerList.addAll(stickers);

                if (mStickersAdapter != null) {
                    mStickersAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_nfc);
        mNfcOfferManager = NfcOfferManager.getInstance(this);
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // The exchange id is built from the user's email, so nothing can proceed without a stored
        // user.
        if (mUser == null) {
            this.finish();
            return;
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null default adapter means the device has no NFC hardware.
        if (mNfcAdapter == null) {
            Toast.makeText(ExchangeNFCActivity.this, R.string.nfc_not_supported_text,
                    Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        initializeControls();
        // Hidden until at least one sticker is selected; addSelectedData toggles it afterwards.
        mMakeExchangeButtonWrapper.setVisibility(View.INVISIBLE);
        // -1 marks a missing extra; in that case the activity just closes.
        int friendId = getIntent().getIntExtra("selected_friend_id", -1);

        if (friendId != -1) {

            mFriend = dbManager.getFriendById(friendId);
            mNfcOfferManager.setFriend(mFriend);

            showStickerList();
            Log.i(LOG_TAG, "Starting NFC exchange game with friend " + mFriend.getName());
        } else {

            this.finish();
        }
    }

    private void showStickerList() {
        // When NFC is switched off, a dialog that cannot be dismissed asks the user to enable it,
        // but the grid below is still built. The positive button opens NFC settings with request
        // code 9, which onActivityResult checks; the negative button closes the activity.
        if (!mNfcAdapter.isEnabled()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.nfc_dialog_title);
            builder.setMessage(getString(R.string.nfc_on_text));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.nfc_turn_on_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivityForResult(intent, 9);
                        }
                    });
            builder.setNegativeButton(R.string.nfc_close_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ExchangeNFCActivity.this.finish();
                        }
                    });

            builder.show();
        }
        // The field is replaced before the adapter is created, so the adapter and later in-place
        // refreshes share this instance.
        mStickerList = dbManager.getUserDuplicateStickers();
        addStickerImagePaths(mStickerList);

        mStickersAdapter = new RecyclerExchangeNFCAdapter(this, mStickerList, this, false);
        mStickersAdapter.setHasStableIds(true);
        mStickersView.setAdapter(mStickersAdapter);

        // Three columns, scrolling vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        mStickersView.setLayoutManager(layoutManager);

        // Spacing is given in dp and converted to pixels; at density 2.0 the sides get 20 px and
        // the top gets 80 px.
        float density = getResources().getDisplayMetrics().density;
        int sidesPadding = Math.round(10.0f * density);
        int topPadding = Math.round(40 * density);

        mStickersView.addItemDecoration(new SpacesItemDecoration(sidesPadding, topPadding, sidesPadding));

        mStickersView.setItemAnimator(new DefaultItemAnimator());

        mStickersView.setHasFixedSize(true);
        mStickersView.setDrawingCacheEnabled(true);

        mStickersView.setItemViewCacheSize(20);
        mStickersView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Subscribes to the three actions handled in customBroadcastActionReceived; onDestroy
        // unregisters.
        registerReceiver(getBroadcastActions());
    }

    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();

        actions.add("ImageService.IMAGE_DOWNLOADED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("UpdateService.DATABASE_UPDATED");

        return actions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 9 means the user is returning from the NFC settings screen; if NFC is still off the
        // exchange cannot run, so the activity closes.
        if (requestCode == 9) {
            try {
                if (!mNfcAdapter.isEnabled()) {
                    finish();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "onActivityResult - " + ex.toString(), ex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // An accepted remote offer only triggers resetLocalData; otherwise the accepted flag is
        // cleared and the manager gets a full reset.
        if (mNfcOfferManager.isRemoteOfferAccepted()) {
            mNfcOfferManager.resetLocalData();
        } else {
            mNfcOfferManager.setRemoteOfferAccepted(false);
            mNfcOfferManager.reset();
        }
        unregisterReceiver();
        super.onDestroy();
    }

    private void initializeControls() {
        mMakeExchangeButtonWrapper = (RelativeLayout) findViewById(R.id.exchange_button_wrapper);
        mMakeExchangeButton = (Button) findViewById(R.id.exchange_button);
        mStickersView = (RecyclerView) findViewById(R.id.stickers_grid_view);
    }

    @Override
    protected void connectionStateChanged(boolean isOnline) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Does nothing when there is no adapter or NFC is off. It registers two callbacks: one that
     * builds the message when a peer device comes in range, and one that runs after the push is
     * delivered.
     */
    protected void registerNdefPushMessageCallback() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            return;
        }

        if (nfcAdapter.isEnabled()) {
            // Register callback to set NDEF message
            nfcAdapter.setNdefPushMessageCallback(
                    new NfcAdapter.CreateNdefMessageCallback() {
                        @Override
                        public NdefMessage createNdefMessage(NfcEvent event) {
                            return createMessage();
                        }

                        // Builds two records: a text/plain MIME record carrying the JSON as UTF-8
                        // bytes, plus an application record for this package.
                        private NdefMessage createMessage() {
                            NdefRecord[] records = new NdefRecord[2];

                            JSONObject json = new JSONObject();

                            // A fresh id is made each time a message is built and kept in the
                            // field, so the completion callback records the id that was actually
                            // sent.
                            mExchangeId = getExchangeId();
                            try {
                                json.put("exchangeId", mExchangeId);

                                // Sticker ids are joined with commas, the separator coming before
                                // every id but the first; ids 3, 7 and 12 give "3,7,12", and an
                                // empty selection gives "".
                                StringBuffer stickersBuffer = new StringBuffer();
                                for (int i = 0; i < mSelectedStickers.size(); i++) {
                                    stickersBuffer.append(mSelectedStickers.get(i).getStickerId());

                                    if (i < mSelectedStickers.size() - 1) {
                                        stickersBuffer.append(",");
                                    }
                                }

                                json.put("stickersArray", stickersBuffer.toString());
                                json.put("canceledExchangeId", mNfcOfferManager.getCanceledOfferId());
                                json.put("friendId", mFriend.getEmail());
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "createRecords - " + e.getMessage(), e);
                            }

                            records[0] = NdefRecord.createMime("text/plain",
                                    json.toString().getBytes(Charset.forName("UTF-8")));

                            records[1] = NdefRecord.createApplicationRecord(getPackageName());

                            return new NdefMessage(records);
                        }
                    }, this
            );

            // The system may run this callback off the UI thread, which is why every toast and
            // view update below goes through runOnUiThread.
            nfcAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
                                                         @Override
                                                         public void onNdefPushComplete(NfcEvent event) {
                                                             // The manager must hold friend, offer id and sent
                                                             // stickers before isOfferComplete is checked.
                                                             mNfcOfferManager.setFriend(mFriend);
                                                             mNfcOfferManager.setOfferId(mExchangeId);
                                                             mNfcOfferManager.setSentStickers(mSelectedStickers);
                                                             // When the manager reports the offer complete, it is
                                                             // saved and broadcast and the manager is reset.
                                                             // Otherwise the user is told to wait for the other
                                                             // side's data.
                                                             if (mNfcOfferManager.isOfferComplete()) {

                                                                 Log.i(LOG_TAG, mNfcOfferManager.toString());

                                                                 sendNfcOffer();
                                                                 mNfcOfferManager.reset();
                                                                 runOnUiThread(new Runnable() {
                                                                     public void run() {
                                                                         Toast toast = Toast.makeText(ExchangeNFCActivity.this, R.string.exchange_finished, Toast.LENGTH_SHORT);
                                                                         toast.setGravity(Gravity.CENTER, 0, 0);
                                                                         toast.show();
                                                                     }
                                                                 });
                                                             } else {
                                                                 runOnUiThread(new Runnable() {
                                                                     public void run() {
                                                                         Toast toast = Toast.makeText(ExchangeNFCActivity.this, R.string.wait_exchange_info, Toast.LENGTH_SHORT);
                                                                         toast.setGravity(Gravity.CENTER, 0, 0);
                                                                         toast.show();
                                                                     }
                                                                 });
                                                             }

                                                             // Clearing the message callback stops the same offer
                                                             // being beamed again on the next tap until the user
                                                             // presses exchange once more.
                                                             if (mNfcAdapter != null) {
                                                                 if (mNfcAdapter.isEnabled()) {
                                                                     mNfcAdapter.setNdefPushMessageCallback(null, ExchangeNFCActivity.this);
                                                                 }
                                                             }
                                                             // Clears the selection, refreshes the grid,
                                                             // re-enables the button and hides its wrapper, ready
                                                             // for a new offer.
                                                             runOnUiThread(new Runnable() {
                                                                 public void run() {
                                                                     mSelectedStickers.clear();
                                                                     mStickersAdapter.notifyDataSetChanged();
                                                                     mMakeExchangeButton.setEnabled(true);
                                                                     mMakeExchangeButtonWrapper.setVisibility(View.INVISIBLE);
                                                                 }
                                                             });
                                                         }
                                                     }

                    , this
            );
        }
    }

    /**
     * Copies the manager's data into an NfcOffer: the sent stickers become the user's side and the
     * received stickers the friend's side. It broadcasts the add-offer request only if the
     * database insert for the current user succeeds.
     */
    private void sendNfcOffer() {
        NfcOffer offer = new NfcOffer();

        offer.setOfferId(mNfcOfferManager.getOfferId());
        offer.setFriendEmail(mNfcOfferManager.getFriend().getEmail());
        // New ArrayLists, so the offer holds its own lists rather than the manager's.
        offer.setUserStickers(new ArrayList<>(mNfcOfferManager.getSentStickers()));
        offer.setFriendStickers(new ArrayList<>(mNfcOfferManager.getReceivedStickers()));
        offer.setInitiatorEmail(mNfcOfferManager.getInitiatorMail());

        if (dbManager.insertNfcOffer(offer, mUser)) {
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_ADD_NFC_OFFER");
        }
    }

    /**
     * Click handler for the exchange button. The button stays disabled until the push completes or
     * the selection changes, so the callbacks are not registered twice.
     */
    public void exchangeStickers(View v) {
        if (mNfcAdapter != null) {

            mMakeExchangeButton.setEnabled(false);
            registerNdefPushMessageCallback();
            Toast toast = Toast.makeText(this, R.string.nfc_tap_info, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    @Override
    public List<Invitation> getSelectedInvitationData() {
        return null;
    }

    @Override
    public List<Sticker> getSelectedStickerData() {
        // Returns the live list, so the adapter sees selection changes without a copy being made.
        return mSelectedStickers;
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Toggles the sticker at position. If it is already selected it is removed and ACTION_REMOVE
     * is returned. With fewer than five selected it is added and ACTION_ADD is returned. With five
     * selected a warning toast shows and ACTION_BLOCKED is returned with the list unchanged; for
     * example, a sixth tap is blocked, while tapping one of the five leaves four.
     */
    @Override
    public SelectedDataPostAction addSelectedData(int position) {
        SelectedDataPostAction postAction = SelectedDataPostAction.ACTION_BLOCKED;
        boolean isSelectionPerformed = false;

        Sticker sticker = mStickerList.get(position);

        if (mSelectedStickers.contains(sticker)) {
            mSelectedStickers.remove(sticker);
            postAction = SelectedDataPostAction.ACTION_REMOVE;
            isSelectionPerformed = true;
        } else {
            if (mSelectedStickers.size() < 5) {
                mSelectedStickers.add(sticker);
                postAction = SelectedDataPostAction.ACTION_ADD;
                isSelectionPerformed = true;
            } else {
                Toast toast = Toast.makeText(this, R.string.nfc_exchange_maximum_stickers_warning, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // Any change to the selection makes a registered message stale, so the callback is cleared
        // and the button is re-enabled for a new tap.
        if (isSelectionPerformed) {
            if (mNfcAdapter != null) {
                if (mNfcAdapter.isEnabled()) {
                    mNfcAdapter.setNdefPushMessageCallback(null, this);
                }
            }
        }
        mMakeExchangeButton.setEnabled(true);

        if (mSelectedStickers.isEmpty()) {
            mMakeExchangeButtonWrapper.setVisibility(View.INVISIBLE);
        } else {
            mMakeExchangeButtonWrapper.setVisibility(View.VISIBLE);
        }

        return postAction;
    }

    private String getExchangeId() {
        // Current epoch milliseconds, an underscore, then the user's email; millis 1234 with email
        // E gives "1234_E".
        return System.currentTimeMillis() + "_" + mUser.getEmail();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack(View v) {
        goBack();
    }

    /**
     * With no sent stickers in the manager the activity closes at once. Otherwise the first press
     * only shows a warning, and the second press resets the manager and closes.
     */
    @Override
    protected void goBack() {
        counter++;
        if (mNfcOfferManager.getSentStickers().size() == 0) {
            finish();
        } else {
            if (counter > 1) {
                mNfcOfferManager.reset();
                finish();
            } else {
                Toast.makeText(this, R.string.quit_warning, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Receives a sticker exchange offer by NFC, shows the offered stickers and lets the user accept or
 * cancel it. onCreate hands the NDEF_DISCOVERED intent to handleNfcIntent, which fills the
 * exchange id, canceled id, friend and sticker fields from the JSON payload. It then checks them
 * against the logged-in user and the shared NfcOfferManager; on success the stickers go into a
 * three-column grid. acceptExchange copies the offer into NfcOfferManager. If the manager reports
 * it complete, sendNfcOffer stores it; otherwise the offer is marked remotely accepted and the
 * main screen opens with the friend id.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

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

public class ShowNFCStickersActivity extends BaseActivity implements IClickableRecycler {

    public static final String LOG_TAG = ShowNFCStickersActivity.class.getCanonicalName();

    private DatabaseManager dbManager;
    private User mUser;
    private NfcOfferManager mNfcOfferManager;
    private Contact mFriend;
    private String mExchangeId;
    private String mCanceledExchangeId;
    private String mFriendId;
    /**
     * Cleared once per handled intent and then appended to for each accepted record, so stickers
     * from several records accumulate.
     */
    private List<Sticker> mReceivedStickers = new ArrayList<Sticker>();

    private Button mAcceptExchangeButton;
    private Button mCancelExchangeButton;

    /**
     * Counts back presses for goBack. It is never reset, so the second press at any time leaves
     * the screen.
     */
    private int counter;

    private RecyclerView mStickersView;

    @Override
    protected void connectionStateChanged(boolean connected) {

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
    }

    @Override
    protected void notifyAdapterItemChanged(int adapterId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_show_nfc_stickers);

        mNfcOfferManager = NfcOfferManager.getInstance(this);
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();
        // With no stored user, the screen closes before any controls are set up or the intent is
        // read, and NfcOfferManager is left untouched.
        if(mUser == null) {
            finish();
            return;
        }

        initializeControls();

        // Only an NDEF-discovered intent is parsed. Any other start shows the layout with no
        // adapter on the grid.
        if (getIntent().getAction() != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            if (handleNfcIntent(getIntent())) {
                showStickerList();
            } else {
                // A rejected payload records the manager's current offer id as canceled before
                // resetting, then falls back to the main screen.
                mNfcOfferManager.setCanceledOfferId(mNfcOfferManager.getOfferId());
                mNfcOfferManager.reset();

                Toast.makeText(this, R.string.exchange_error, Toast.LENGTH_LONG).show();
                startActivity(MainActivity.newIntent(ShowNFCStickersActivity.this));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack(View view) {
        goBack();
    }

    @Override
    protected void goBack() {
        // The first press only shows a warning toast. The second and later presses reset the
        // pending offer and return to MainActivity.
        counter++;

        if(counter > 1) {
            mNfcOfferManager.reset();
            startActivity(MainActivity.newIntent(ShowNFCStickersActivity.this));
            finish();
        } else {
            Toast.makeText(this, R.string.quit_warning, Toast.LENGTH_LONG).show();
        }
    }

    private void showStickerList() {
        RecyclerExchangeNFCAdapter adapter = new RecyclerExchangeNFCAdapter(this, mReceivedStickers, this, true);

        adapter.setHasStableIds(true);
        mStickersView.setAdapter(adapter);
        StaggeredGridLayoutManager mGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mStickersView.setLayoutManager(mGridLayoutManager);

        float displayDensity = getResources().getDisplayMetrics().density;
        // Spacing is given in dp and converted to pixels. At density 2.0 the top is 20 px, the
        // bottom 80 px and the gap between items 20 px.
        int topDecoration = Math.round(displayDensity * 10), bottomDecoration = Math.round(displayDensity * 40), itemOffset = Math.round(displayDensity * 10);
        mStickersView.addItemDecoration(new SpacesItemDecoration(topDecoration, bottomDecoration, itemOffset));
        mStickersView.setItemAnimator(new DefaultItemAnimator());
        mStickersView.setHasFixedSize(true);
        mStickersView.setDrawingCacheEnabled(true);
        mStickersView.setItemViewCacheSize(5);
        mStickersView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initializeControls() {
        mAcceptExchangeButton = (Button) this.findViewById(R.id.accept_button);
        mCancelExchangeButton = (Button) this.findViewById(R.id.cancel_button);
        mStickersView = (RecyclerView) this.findViewById(R.id.stickers_grid_view);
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
     * Returns true only when the intent carries a usable offer addressed to this user. Parsing
     * leaves its results in mExchangeId, mCanceledExchangeId, mFriendId, mFriend and
     * mReceivedStickers, which acceptExchange later uses.
     */
    private boolean handleNfcIntent(Intent nfcIntent) {
        String action = nfcIntent.getAction();
        if (action != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(nfcIntent.getAction())) {
                String type = nfcIntent.getType();
                if ("text/plain".equals(type)) {
                    Parcelable[] messages = nfcIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (messages != null && messages.length > 0) {
                        mReceivedStickers.clear();
                        // Only the first NDEF message is read. All of its records are scanned, and
                        // later records overwrite the id fields set by earlier ones.
                        NdefMessage m = (NdefMessage) messages[0];

                        NdefRecord[] records = m.getRecords();
                        int length = records.length;
                        for(int i=0;i<length; i++) {
                            String payload = new String(records[i].getPayload());
                            // A record whose payload is just this app's package name carries no
                            // offer and is skipped.
                            if(!payload.equals(getPackageName())){
                                String stickersArray = "";
                                // If the JSON is malformed or a key is missing, fields assigned
                                // before the failing getString keep their new values and the rest
                                // keep earlier ones. stickersArray then stays empty, so the record
                                // adds no stickers.
                                try {
                                    JSONObject jObject = new JSONObject(payload);
                                    mExchangeId = jObject.getString("exchangeId");
                                    mCanceledExchangeId = jObject.getString("canceledExchangeId");
                                    mFriendId = jObject.getString("friendId");
                                    stickersArray = jObject.getString("stickersArray");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "handleNfcIntent - " + e.getMessage(), e);
                                }

                                if (mExchangeId != null && !mExchangeId.isEmpty() &&
                                        !stickersArray.isEmpty()) {

                                    mNfcOfferManager.setOfferId(mExchangeId);
                                    // the part after the first underscore is the friend's e-mail
                                    int separatorIndex = mExchangeId.indexOf("_");
                                    // For an id "17_abc" the index is 2 and the friend id is
                                    // "abc". With no underscore, indexOf gives -1 and the whole id
                                    // is used.
                                    String friendId = mExchangeId.substring(separatorIndex + 1);
                                    mFriend = dbManager.getFriendByEmail(friendId);

                                    // A list such as "4,9,15" gives three lookups by numeric id.
                                    // One non-numeric entry empties the list and, through the
                                    // break, stops scanning further records, so the check below
                                    // then fails.
                                    String[] stickerIds = stickersArray.split(",");
                                    try {
                                        for (int y = 0; y < stickerIds.length; y++) {
                                            long stickerId = Long.parseLong(stickerIds[y]);
                                            Sticker mSticker = dbManager.getStickerByStickerId(stickerId);
                                            mReceivedStickers.add(mSticker);
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.e(LOG_TAG, "handleNfcIntent - " + e.getMessage(), e);
                                        mReceivedStickers.clear();
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "Received Blank Parcel");
                    }
                } else {
                    Log.d(LOG_TAG, "Wrong mime type: " + type);
                }
            }
        }

        // Rejects the offer in any of these cases: the payload's friendId is missing or is not
        // this user's email; no stickers were read; the canceled id is missing or equals the offer
        // id the manager now holds; the friend from the exchange id is unknown; or the manager
        // already tracks a different friend.
        if (mFriendId == null || !mFriendId.equals(mUser.getEmail()) ||
                mReceivedStickers.isEmpty() || mCanceledExchangeId == null ||
                mCanceledExchangeId.equals(mNfcOfferManager.getOfferId()) || mFriend == null ||
                (mNfcOfferManager.getFriend() != null && !mFriend.equals(mNfcOfferManager.getFriend()))) {
            return false;
        }
        return true;
    }

    public void cancelExchange(View view) {
        mNfcOfferManager.setCanceledOfferId(mNfcOfferManager.getOfferId());
        mNfcOfferManager.reset();
        startActivity(MainActivity.newIntent(ShowNFCStickersActivity.this));
        finish();
    }

    public void acceptExchange(View view) {

        // The parsed offer goes into NfcOfferManager first, so isOfferComplete and sendNfcOffer
        // read it from there together with the stickers the user sends.
        mNfcOfferManager.setFriend(mFriend);
        mNfcOfferManager.setOfferId(mExchangeId);
        mNfcOfferManager.setReceivedStickers(mReceivedStickers);

        if (!remoteUserCanceledOffer(mNfcOfferManager.getOfferId(), mCanceledExchangeId)) {
            // When the manager reports the offer complete, it is stored and the manager reset.
            // Otherwise the manager keeps the offer, marked as remotely accepted.
            if (mNfcOfferManager.isOfferComplete()) {
                Log.i(LOG_TAG, mNfcOfferManager.toString());

                sendNfcOffer();
                mNfcOfferManager.reset();
                Toast toast = Toast.makeText(ShowNFCStickersActivity.this, R.string.exchange_finished, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                startActivity(MainActivity.newIntent(ShowNFCStickersActivity.this));
                finish();

            } else {
                Toast toast = Toast.makeText(ShowNFCStickersActivity.this, R.string.complete_exchange_info, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                mNfcOfferManager.setRemoteOfferAccepted(true);

                Intent startActivityIntent = MainActivity.newIntent(ShowNFCStickersActivity.this);
                startActivityIntent.putExtra("selected_nfc_friend_id", mFriend.getId());
                // The main screen below this one gets the friend id in onNewIntent (a plain start
                // would open a second main screen, which never reads it).
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(startActivityIntent);
                finish();
            }
        } else {
            Toast.makeText(this, R.string.remote_canceled, Toast.LENGTH_LONG).show();
            mNfcOfferManager.reset();
            startActivity(MainActivity.newIntent(ShowNFCStickersActivity.this));
            finish();

        }
    }

    /**
     * True when the canceled id sent in the payload equals the offer id. exchangeId must be
     * non-null, since equals is called on it.
     */
    private boolean remoteUserCanceledOffer(String exchangeId, String canceledExchangeId) {
        if (exchangeId.equals(canceledExchangeId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the offer from the manager's state, copying both sticker lists into new lists, and
     * stores it for mUser. The update service is signalled only when the insert reports success.
     */
    private void sendNfcOffer() {
        NfcOffer offer = new NfcOffer();
        offer.setOfferId(mNfcOfferManager.getOfferId());
        offer.setFriendEmail(mNfcOfferManager.getFriend().getEmail());
        offer.setUserStickers(new ArrayList<Sticker>(mNfcOfferManager.getSentStickers()));
        offer.setFriendStickers(new ArrayList<Sticker>(mNfcOfferManager.getReceivedStickers()));
        offer.setInitiatorEmail(mNfcOfferManager.getInitiatorMail());

        boolean offerInserted = dbManager.insertNfcOffer(offer, mUser);

        if(offerInserted) {
            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_ADD_NFC_OFFER");
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public SelectedDataPostAction addSelectedData(int position) {
        // Selection is blocked, since this screen only previews received stickers.
        return SelectedDataPostAction.ACTION_BLOCKED;
    }

    @Override
    public List<Sticker> getSelectedStickerData() {
        return new ArrayList<>();
    }

    @Override
    public List<Invitation> getSelectedInvitationData() {
        // Returns null rather than an empty list, so callers must check for it.
        return null;
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}

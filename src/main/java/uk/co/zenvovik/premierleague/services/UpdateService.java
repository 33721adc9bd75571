/*
 * Keeps the app's local database in step with its backend and makes every server call other
 * components ask for, as a started, unbound Android service. Each local broadcast or start intent
 * is mapped to a method that queues an HTTP request on the shared HttpWorker. The request's finish
 * listener writes results through DatabaseManager and answers with a broadcast, or with
 * AnyRequest.REQUEST_ERROR and a fixed per-call code. update() runs from a periodic job, on
 * network return and for many actions. It waits on validationStatus, then pushes pending local
 * changes and refetches data whose versions differ.
 */
package uk.co.zenvovik.premierleague.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.BGGameData;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.LWGameData;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.NfcOffer;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.persistance.SharedPreferencesProvider;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkConnectionStateListener;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpWorker;
import uk.co.zenvovik.premierleague.utils.http.listeners.RequestFinishedListener;
import uk.co.zenvovik.premierleague.utils.http.request.AcceptFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AcceptOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AdMobCreateRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AdMobReportRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AddAndroidTokenRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AddDeviceTokenRequest;
import uk.co.zenvovik.premierleague.utils.http.request.AlbumsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.BuyStickerRequest;
import uk.co.zenvovik.premierleague.utils.http.request.CancelFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.CancelOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.ChangeUserDetailsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.ChangeUserImageRequest;
import uk.co.zenvovik.premierleague.utils.http.request.DeleteFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FacebookLoginRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FriendRequestsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FriendStickersWithNeedRequest;
import uk.co.zenvovik.premierleague.utils.http.request.FriendsRequest2;
import uk.co.zenvovik.premierleague.utils.http.request.GetAlbumVersionRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetBagRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetInvitationsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetPlayerRankingRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetStickersInfoVersionRequest;
import uk.co.zenvovik.premierleague.utils.http.request.GetWorldCupDataTableRequest;
import uk.co.zenvovik.premierleague.utils.http.request.HttpRequest;
import uk.co.zenvovik.premierleague.utils.http.request.LoginMobRequest;
import uk.co.zenvovik.premierleague.utils.http.request.LogoutRequest;
import uk.co.zenvovik.premierleague.utils.http.request.OffersRequest2;
import uk.co.zenvovik.premierleague.utils.http.request.PlaceAllAlbumStickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.PlaceAllStickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.PlaceStickerRequest;
import uk.co.zenvovik.premierleague.utils.http.request.RegisterRequest;
import uk.co.zenvovik.premierleague.utils.http.request.RejectFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.RejectOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SearchFriendsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendFriendRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendInvitationsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendNfcOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.SendOfferRequest;
import uk.co.zenvovik.premierleague.utils.http.request.ShareRefLinkRequest;
import uk.co.zenvovik.premierleague.utils.http.request.StickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.TermsAndConditionsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.UserBasicInfoRequest;
import uk.co.zenvovik.premierleague.utils.http.request.UserNotificationRequest;
import uk.co.zenvovik.premierleague.utils.http.request.UserStickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.billing.BuyStickerForGoldCoins;
import uk.co.zenvovik.premierleague.utils.http.request.billing.ConfirmPurchaseRequest;
import uk.co.zenvovik.premierleague.utils.http.request.burngame.BurnStickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.burngame.GetAllCoachRequest;
import uk.co.zenvovik.premierleague.utils.http.request.lwgame.GetLwAssetsRequest;
import uk.co.zenvovik.premierleague.utils.http.request.lwgame.LWCreateGameRequest;
import uk.co.zenvovik.premierleague.utils.http.request.lwgame.PlayLWGameRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.AcceptGameInvitationRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.GameInvitationRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.GameStatusRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.RejectGameInvitationRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.SendMyActiveFields;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.SendMyMoveRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.SendMyStickersRequest;
import uk.co.zenvovik.premierleague.utils.http.request.tapgame.SendQuitGameRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.GetAllCrestRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.GetCrestByIdRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.UpdateAllCrestRequest;
import uk.co.zenvovik.premierleague.utils.http.request.wgame.UpdateCrestRequest;
import uk.co.zenvovik.premierleague.utils.image.basic.ImageWorker;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;
import uk.co.zenvovik.premierleague.utils.image.request.ImageWithCropRequest;

/**
 * update() can be entered from the receiver (local broadcasts arrive on the main thread), from the
 * scheduler's single worker thread and from request listeners. For that reason the inUpdate
 * check-and-set runs under synchronized(this); the other shared fields are plain reads and writes.
 */
public class UpdateService extends Service {
    /**
     * Picks which SharedPreferences key holds the last fetch time: Friends uses
     * friends_update_timestamp and FriendRequests uses friend_requests_update_timestamp.
     * storeLatestUpdateTimestamp and outdatedLocalData both map the type to a key, and they must
     * agree on it.
     */
    private enum DataType {Friends, FriendRequests}

    /**
     * Tag for every log call here; the log-file code appends suffixes such as " - writeLog" and "
     * - createNewFile" to it.
     */
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.services.UpdateService";
    /**
     * Both workers are assigned at each onStartCommand and stay null before the first start.
     * addRequest and the image calls assume they are set, while onDestroy checks them for null.
     */
    private HttpWorker httpWorker;
    private ImageWorker imageWorker;
    /**
     * Set once registerReceiver has registered broadcastReceiver. It stops a second registration
     * on later starts and tells onDestroy whether there is anything to unregister.
     */
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * Returned by the network listener's threadShouldStop. onDestroy sets it to true so the worker
     * started through NetworkHelper.RunNetworkTestWorker can see that it should end.
     */
    private boolean stopNetworkListenerThread = false;

    /**
     * Gate for update(). WAIT_FOR_USER (the start value), STARTED and FAILED make it return at
     * once, UNKNOWN makes it call validateToken, and only SUCCEEDED lets it sync. validateToken
     * sets STARTED; login, register and sendFacebookToken set SUCCEEDED or FAILED.
     * REQUEST_TOKEN_VALIDATION, and a token check that is neither success nor error, set UNKNOWN.
     */
    private enum ValidationStatus {VALIDATION_WAIT_FOR_USER, VALIDATION_UNKNOWN, VALIDATION_STARTED, VALIDATION_FAILED, VALIDATION_SUCCEEDED}

    /**
     * Until a REQUEST_TOKEN_VALIDATION broadcast, a permission error or a login, registration or
     * token-send answer changes this, every update() call returns without work, including the
     * 30-minute job.
     */
    private ValidationStatus validationStatus = ValidationStatus.VALIDATION_WAIT_FOR_USER;
    /**
     * Set by update() from StickersApplication.getNetworkType() each time it gets past the
     * WAIT_FOR_USER check. onOnline reads it so that update() runs again only when the last pass
     * found no network. Nothing else sets it, so onOffline leaves it unchanged.
     */
    private boolean offline = false;
    /**
     * inUpdate is true while one update() call runs its synchronous part; a call arriving
     * meanwhile only sets updateAgain and returns. A full pass clears both at its end and reruns
     * once if updateAgain was set, so five calls during one pass give one rerun, not five. The
     * early returns clear only inUpdate and leave updateAgain for a later full pass.
     */
    private boolean inUpdate = false;
    private boolean updateAgain = false;
    /**
     * Null until the first onStartCommand. onStartCommand tests it to know whether the periodic
     * update and the network watch are already running, and onDestroy shuts it down.
     */
    ScheduledExecutorService scheduler;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_COMPLETE is the highest trim level, so the >= test clears the shared bitmap
        // cache only at that most severe level. Milder levels such as TRIM_MEMORY_MODERATE keep
        // the cache.
        super.onTrimMemory(level);
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Log.d(LOG_TAG, "clear cache due to low memory");
            BitmapHelper.getInstance().clearCache();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The workers are fetched on every start, before the start intent is dispatched below. The
        // handlers reached from onReceive queue requests on them and would fail while they are
        // still null.
        httpWorker = HttpWorker.getInstance();
        imageWorker = ImageWorker.getInstance(this);

        // registerReceiver registers only once however often it is called. It runs before the
        // start-intent dispatch so the receiver is listening from the first start onward.
        registerReceiver();
        // A request sent with a start is handled as its broadcast: a broadcast sent before the
        // service runs is lost.
        if (intent != null && intent.getAction() != null) {
            broadcastReceiver.onReceive(this, intent);
        }
        // Only the first start schedules the update and watches the network; later starts bring
        // requests.
        if (scheduler == null) {
            writeLog();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Initial delay and period are both 30 * 60 = 1800 seconds, so the first automatic
            // update comes 30 minutes after the first start, not at once, and then every 30
            // minutes. The executor has one thread, so runs never overlap. Per its contract, an
            // exception escaping a run suppresses every later run.
            scheduler.scheduleAtFixedRate(updateJob, 30 * 60, 30 * 60, TimeUnit.SECONDS);

            // Passes networkConnectionStateListener, whose onOnline may run update() and whose
            // threadShouldStop returns stopNetworkListenerThread. It is started only once,
            // together with the scheduler.
            NetworkHelper.RunNetworkTestWorker(networkConnectionStateListener, this);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart may deliver a null intent, which the null check above allows for. A recreated
        // instance has a null scheduler, so the schedule and the network watch start again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop both workers, flag the network thread, unregister the receiver so
        // no new actions arrive, then shut the scheduler down. shutdown lets a running update
        // finish but starts no further ones. One try block covers every step, so an exception
        // skips the steps after it, but super.onDestroy() still runs.
        try {
            if (httpWorker != null) {
                httpWorker.stopWorker();
            }

            if (imageWorker != null) {
                imageWorker.stopWorker();
            }

            stopNetworkListenerThread = true;

            if (broadcastReceiverIsRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            }

            if (scheduler != null) {
                scheduler.shutdown();
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * synchronized so the check of broadcastReceiverIsRegistered and its setting happen as one
     * step. An action must be in this filter for LocalBroadcastManager to deliver it. An action
     * listed here but with no case in onReceive is ignored.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Application.REQUEST_REGISTER_USER");
            intentFilter.addAction("Application.REQUEST_TOKEN_VALIDATION");
            intentFilter.addAction("Application.REQUEST_LOGIN");
            intentFilter.addAction("Application.REQUEST_LOGOUT");
            intentFilter.addAction("Application.REQUEST_NEW_BAG");
            intentFilter.addAction("Application.REQUEST_BUY_BAG");
            intentFilter.addAction("Application.NO_WI_FI_DIALOG_RESULT");
            intentFilter.addAction("UpdateService.REQUEST_SEARCH_FRIENDS");
            intentFilter.addAction("UpdateService.REQUEST_ADD_FRIEND");
            intentFilter.addAction("UpdateService.REQUEST_ACCEPT_FRIEND");
            intentFilter.addAction("UpdateService.REQUEST_REJECT_FRIEND");
            intentFilter.addAction("UpdateService.REQUEST_CANCEL_FRIEND");
            intentFilter.addAction("UpdateService.REQUEST_FRIEND_STICKERS");
            intentFilter.addAction("UpdateService.REQUEST_ADD_OFFER");
            intentFilter.addAction("UpdateService.REQUEST_ADD_NFC_OFFER");
            intentFilter.addAction("UpdateService.REQUEST_PLACE_STICKERS");
            intentFilter.addAction("UpdateService.REQUEST_PLACE_ALL_STICKERS");
            intentFilter.addAction("UpdateService.REQUEST_PLACE_ALL_ALBUM_STICKERS");
            intentFilter.addAction("UpdateService.REQUEST_ACCEPT_OFFER");
            intentFilter.addAction("UpdateService.REQUEST_CANCEL_OFFER");
            intentFilter.addAction("UpdateService.REQUEST_REJECT_OFFER");
            intentFilter.addAction("Application.REQUEST_SEND_FIREBASE_TOKEN");
            intentFilter.addAction("Application.REQUEST_SEND_DEVICE_TOKEN");
            intentFilter.addAction("Application.REQUEST_SEND_FACEBOOK_TOKEN");
            intentFilter.addAction("Application.REQUEST_CHANGE_USER_DETAILS");
            intentFilter.addAction("Application.REQUEST_CHANGE_USER_PICTURE");
            intentFilter.addAction("Application.REQUEST_UPDATE_USER_INFO_BASIC");
            intentFilter.addAction("uk.co.zenvovik.premierleague.GENERAL_UPDATE");
            intentFilter.addAction("uk.co.zenvovik.premierleague.STICKERS_UPDATE");

            intentFilter.addAction("uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION");
            intentFilter.addAction("uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION");

            intentFilter.addAction("UpdateService.REQUEST_TAP_GAMEINVITE");
            intentFilter.addAction("UpdateService.REQUEST_TAP_GAME_QUIT");
            intentFilter.addAction("UpdateService.REQUEST_TAP_GAME_SEND_STICKERS");
            intentFilter.addAction("UpdateService.REQUEST_TAP_GAME_SEND_FIELDS");
            intentFilter.addAction("UpdateService.REQUEST_TAP_GAME_SEND_MOVE");
            intentFilter.addAction("UpdateService.REQUEST_TAP_GAME_GET_STATUS");
            intentFilter.addAction("UpdateService.REQUEST_LEGAL_DATA");

            intentFilter.addAction("UpdateService.REQUEST_SHARE_LINK");

            intentFilter.addAction("UpdateService.REQUEST_AD_MOB_CREATE");
            intentFilter.addAction("UpdateService.REQUEST_AD_MOB_REPORT");

            intentFilter.addAction("UpdateService.ADD_PRIORITY_IMAGE_REQUEST");

            intentFilter.addAction("UpdateService.REQUEST_LW_CREATE_GAME");
            intentFilter.addAction("UpdateService.REQUEST_LW_PLAY_GAME");
            intentFilter.addAction("UpdateService.REQUEST_LW_GET_ASSETS");

            intentFilter.addAction("UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
            intentFilter.addAction("UpdateService.REQUEST_GET_INVITATIONS_WITH_UPDATE");
            intentFilter.addAction("UpdateService.REQUEST_SEND_INVITATIONS");

            // The service listens to AnyRequest.REQUEST_ERROR, the same action its own listeners
            // send on failure. Every error it reports therefore passes back through onReceive,
            // where a permission message can start a new login.
            intentFilter.addAction("AnyRequest.REQUEST_ERROR");

            intentFilter.addAction("UpdateService.REQUEST_GET_WC_TABLE_DATA");
            intentFilter.addAction("UpdateService.REQUEST_DW_GET_ALL_CREST_DATA");
            intentFilter.addAction("UpdateService.REQUEST_DW_GET_CREST_DATA");

            intentFilter.addAction("UpdateService.REQUEST_DW_UPDATE_CREST_DATA");
            intentFilter.addAction("UpdateService.REQUEST_DW_UPDATE_CREST_LIST_DATA");

            intentFilter.addAction("Application.BG_REQUEST_GET_ALL_COACHES");
            intentFilter.addAction("Application.BG_REQUEST_BURN_STICKERS");

            intentFilter.addAction("Application.REQUEST_GET_PLAYER_RANKINGS");

            intentFilter.addAction("Application.INAPP_PURCHASE_CONFIRM_REQUEST");
            intentFilter.addAction("Application.INAPP_PURCHASE_BUY_STICKER_REQUEST");

            intentFilter.addAction("UpdateService.REQUEST_DELETE_FRIEND");

            intentFilter.addAction("Application.REQUEST_BUY_STICKER");
            // LocalBroadcastManager keeps delivery inside this process and delivers to the
            // receiver on the main thread.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Dispatches each action to the matching method. Most extras are read as strings; the game,
     * wall and invitation actions read parcelable, serializable, int and list extras. Most
     * handlers just queue requests, but those reaching update() also read the database
     * synchronously on the delivering thread.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any exception from a handler is logged with the action and swallowed, for example a
            // NumberFormatException from parsing a missing numeric extra or a null parcelable
            // being dereferenced. The receiver keeps working for later broadcasts.
            try {
                switch (action) {
                    // Moves validation to UNKNOWN from any state, even SUCCEEDED, so the update()
                    // below calls validateToken(false) instead of syncing. Along with a permission
                    // error in the REQUEST_ERROR case and the login, register and token-send
                    // flows, this is a code path that changes the status.
                    case "Application.REQUEST_TOKEN_VALIDATION": {
                        validationStatus = ValidationStatus.VALIDATION_UNKNOWN;
                        update();
                    }
                    break;
                    case "Application.REQUEST_LOGIN": {
                        String mail = intent.getStringExtra("RequestLogin.MAIL_ID");
                        String password = intent.getStringExtra("RequestLogin.PASSWORD_ID");
                        // login(mail, password) drops a stored account with a different email
                        // before logging in. An empty mail or password fails validation at once
                        // without a request.
                        login(mail, password);
                    }
                    break;
                    case "Application.REQUEST_REGISTER_USER": {
                        String username = intent.getStringExtra("RequestLogin.USERNAME_ID");
                        String password = intent.getStringExtra("RequestLogin.PASSWORD_ID");
                        String mail = intent.getStringExtra("RequestLogin.MAIL_ID");

                        // The argument order is username, password, mail. All three must be
                        // non-empty, or register reports Missing data.
                        register(username, password, mail);
                    }
                    break;
                    case "Application.REQUEST_SEND_FACEBOOK_TOKEN": {
                        String facebookToken = intent.getStringExtra("Application.FACEBOOK_TOKEN");
                        sendFacebookToken(facebookToken);
                    }
                    break;
                    case "Application.REQUEST_SEND_FIREBASE_TOKEN": {
                        String firebaseToken = intent.getStringExtra("Application.FIREBASE_TOKEN");
                        sendFirebaseToken(firebaseToken);
                    }
                    break;
                    case "Application.REQUEST_SEND_DEVICE_TOKEN": {
                        String deviceTokenType = intent.getStringExtra("Application.DEVICE_TOKEN_TYPE");
                        sendDeviceToken(deviceTokenType);
                    }
                    break;
                    case "Application.REQUEST_LOGOUT": {
                        logout();
                    }
                    break;
                    case "Application.REQUEST_NEW_BAG": {
                        requestNewBag(false);
                    }
                    break;
                    case "Application.REQUEST_BUY_BAG": {
                        requestNewBag(true);
                    }
                    break;
                    case "Application.NO_WI_FI_DIALOG_RESULT": {
                        String result = intent.getStringExtra("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID");
                        // Boolean.valueOf gives true only for the text true in any letter case; a
                        // missing extra (null) or any other text gives false.
                        boolean noWiFiApproved = Boolean.valueOf(result);

                        imageWorker.setNoWiFiApproved(noWiFiApproved);
                    }
                    break;
                    case "UpdateService.REQUEST_SEARCH_FRIENDS": {
                        String
                                query =
                                intent.getStringExtra("UpdateService.FRIEND_SEARCH_QUERY_ID");
                        searchFriends(query);
                    }
                    break;
                    // These actions carry no data of their own. update()'s updateLocalChanges step
                    // reads pending stickers, offers, NFC offers and friend requests from the
                    // database and sends them, so these actions take effect only through that
                    // pass. While validation is not SUCCEEDED, or the device is offline, nothing
                    // is sent and the stored changes wait.
                    case "UpdateService.REQUEST_ADD_FRIEND":
                    case "UpdateService.REQUEST_ACCEPT_FRIEND":
                    case "UpdateService.REQUEST_CANCEL_FRIEND":
                    case "UpdateService.REQUEST_REJECT_FRIEND":
                    case "UpdateService.REQUEST_ADD_OFFER":
                    case "UpdateService.REQUEST_ACCEPT_OFFER":
                    case "UpdateService.REQUEST_CANCEL_OFFER":
                    case "UpdateService.REQUEST_REJECT_OFFER":
                    case "UpdateService.REQUEST_PLACE_STICKERS":
                    case "uk.co.zenvovik.premierleague.GENERAL_UPDATE":
                    case "UpdateService.REQUEST_ADD_NFC_OFFER": {
                        update();
                    }
                    break;
                    case "uk.co.zenvovik.premierleague.STICKERS_UPDATE":
                        // Unlike the actions above, this skips update()'s validation and network
                        // checks. It directly refetches the stored user's stickers and basic info,
                        // and does nothing when no user is stored.
                        updateStickers();
                        break;
                    case "UpdateService.REQUEST_FRIEND_STICKERS": {
                        String
                                mail =
                                intent.getStringExtra("UpdateService.FRIEND_REQUEST_MAIL_ID");
                        // The answer is stored as friend stickers and announced with
                        // DatabaseUpdated.FRIEND_STICKERS_UPDATED, together with the
                        // needed-stickers string.
                        getFriendStickers(mail);
                    }
                    break;
                    case "UpdateService.REQUEST_PLACE_ALL_STICKERS": {
                        placeAllStickers();
                    }
                    break;
                    case "UpdateService.REQUEST_PLACE_ALL_ALBUM_STICKERS": {
                        String albumId = intent.getStringExtra("UpdateService.ALBUM_ID");
                        placeAllAlbumStickers(albumId);
                    }
                    break;
                    case "Application.REQUEST_CHANGE_USER_DETAILS": {
                        String newUsername = intent.getStringExtra("ChangeUserRequest.NEW_USERNAME_ID");
                        String
                                newPassword =
                                intent.getStringExtra("ChangeUserRequest.NEW_PASSWORD_ID");
                        String
                                oldPassword =
                                intent.getStringExtra("ChangeUserRequest.OLD_PASSWORD_ID");
                        changeUserDetails(newUsername, newPassword, oldPassword);
                    }
                    break;
                    case "Application.REQUEST_CHANGE_USER_PICTURE": {
                        String
                                newUserImagePath =
                                intent.getStringExtra("ChangeUserRequest.NEW_USER_IMAGE_PATH_ID");
                        changeUserImage(newUserImagePath);
                    }
                    break;
                    case "Application.REQUEST_UPDATE_USER_INFO_BASIC": {
                        updateBasicUserInfo();
                    }
                    break;
                    case "uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION": {
                        // The extra holds JSON, and its gameId field is what gets sent. If parsing
                        // fails or the field is absent, tapRequestGameId stays null, the error is
                        // logged, and sendRejectGameInvite is still called with null.
                        String tapRequestData =
                                intent.getStringExtra("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA");
                        String tapRequestGameId = null;
                        try {
                            JSONObject jObject = new JSONObject(tapRequestData);
                            tapRequestGameId = jObject.getString("gameId");
                        } catch (JSONException e) {
                            Log.i(LOG_TAG, "TAP_REJECT: " + tapRequestGameId + " errpr:" + e.getMessage());
                        }

                        sendRejectGameInvite(tapRequestGameId);
                        Log.i(LOG_TAG, "TAP_REJECT: " + tapRequestGameId);
                    }
                    break;
                    case "uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION": {
                        // Same parsing as the reject case. On success the accept answer's game
                        // data comes back as UpdateService.RESPONSE_TAP_GAME_INVITE.
                        String tapRequestData =
                                intent.getStringExtra("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA");
                        String tapRequestGameId = null;
                        try {
                            JSONObject jObject = new JSONObject(tapRequestData);
                            tapRequestGameId = jObject.getString("gameId");
                        } catch (JSONException e) {
                            Log.i(LOG_TAG, "TAP_ACCEPT: " + tapRequestGameId + " errpr:" + e.getMessage());
                        }

                        sendAcceptGameInvite(tapRequestGameId);
                        Log.i(LOG_TAG, "TAP_ACCEPT: " + tapRequestGameId);
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAMEINVITE": {
                        // Every tap-game action below replies through the same
                        // RESPONSE_TAP_GAME_INVITE action with the game data string and reports
                        // failures with code 22. A receiver tells the replies apart only by that
                        // data.
                        String tapGameOpponentEmail =
                                intent.getStringExtra("UpdateService.TAP_GAME_OPPONENT_MAIL");
                        sendGameInvite(tapGameOpponentEmail);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_INVITE: ");
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAME_GET_STATUS": {
                        String gameId =
                                intent.getStringExtra("Application.GAME_ID");
                        sendGetStatus(gameId);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_GET_STATUS: ");
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAME_SEND_STICKERS": {
                        String gameId =
                                intent.getStringExtra("Application.GAME_ID");
                        String sid1 =
                                intent.getStringExtra("UpdateService.TAP_GAME_SID1");
                        String sid2 =
                                intent.getStringExtra("UpdateService.TAP_GAME_SID2");
                        sendMyStickersGame(gameId, sid1, sid2);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_SEND_STICKERS: ");
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAME_SEND_FIELDS": {
                        String gameId =
                                intent.getStringExtra("Application.GAME_ID");
                        // The four field values are passed on as strings, in the order a1, a2, b1,
                        // b2.
                        String a1 = intent.getStringExtra("Application.A1_FIELD");
                        String a2 = intent.getStringExtra("Application.A2_FIELD");
                        String b1 = intent.getStringExtra("Application.B1_FIELD");
                        String b2 = intent.getStringExtra("Application.B2_FIELD");

                        sendMyActiveFieldsGame(gameId, a1, a2, b1, b2);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_SEND_FIELDS: ");
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAME_SEND_MOVE": {
                        String gameId =
                                intent.getStringExtra("Application.GAME_ID");
                        String move =
                                intent.getStringExtra("UpdateService.TAP_GAME_MOVE");

                        sendMyMoveGame(gameId, move);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_SEND_MOVE: ");
                    }
                    break;
                    case "UpdateService.REQUEST_TAP_GAME_QUIT": {
                        String gameId =
                                intent.getStringExtra("Application.GAME_ID");

                        sendQuitGame(gameId);
                        Log.i(LOG_TAG, "REQUEST_TAP_GAME_QUIT: ");
                    }
                    break;
                    case "UpdateService.REQUEST_LEGAL_DATA": {
                        // The only action here that needs no stored user or token: the legal data
                        // request is built from the sid alone.
                        String legalDataSid =
                                intent.getStringExtra("UpdateService.LEGAL_DATA_SID");

                        sendLegalDataRequest(legalDataSid);
                        Log.i(LOG_TAG, "REQUEST_LEGAL_DATA: ");
                    }
                    break;
                    case "UpdateService.REQUEST_SHARE_LINK": {
                        String
                                resourceId =
                                intent.getStringExtra("UpdateService.SHARE_LINK_ID");
                        String
                                resourceType =
                                intent.getStringExtra("UpdateService.SHARE_LINK_TYPE");

                        getShareLink(resourceId, resourceType);
                        Log.i(LOG_TAG,
                              "REQUEST_SHARE_LINK: id - " + resourceId + " type - " + resourceType);
                    }
                    break;
                    case "UpdateService.REQUEST_AD_MOB_CREATE": {
                        String
                                type =
                                intent.getStringExtra("UpdateService.AD_MOB_TYPE");

                        getAdMobSecretKey(type);
                        Log.i(LOG_TAG, "REQUEST_AD_MOB_CREATE: type - " + type);
                    }
                    break;
                    case "UpdateService.REQUEST_AD_MOB_REPORT": {
                        String type = intent.getStringExtra("UpdateService.AD_MOB_TYPE");
                        String secretKey = intent.getStringExtra("UpdateService.AD_MOB_SECRET_KEY");
                        String customKey = intent.getStringExtra("UpdateService.AD_MOB_CUSTOM_KEY");

                        sendAdMobReport(type, secretKey, customKey);
                        Log.i(LOG_TAG, "REQUEST_AD_MOB_REPORT: type - " + type);
                    }
                    break;
                    case "UpdateService.ADD_PRIORITY_IMAGE_REQUEST": {
                        String path = intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_P_PATH");
                        String url = intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_P_URL");
                        String
                                cropX =
                                intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_CROP_X");
                        String
                                cropY =
                                intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_CROP_Y");
                        String
                                cropWidth =
                                intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_CROP_WIDTH");
                        String
                                cropHeight =
                                intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_CROP_HEIGHT");
                        String
                                stickersVersion =
                                intent.getStringExtra("UpdateService.ADD_PRIORITY_IMAGE_STICKER_VERSION");

                        // All crop values and the version must be numeric strings.
                        // Integer.parseInt and Double.parseDouble throw on null or other text; the
                        // outer catch logs it and no image request is queued. For example cropX
                        // "10" becomes 10 and stickersVersion "2.5" becomes 2.5.
                        addPriorityImageRequest(path,
                                                url,
                                                Integer.parseInt(cropX),
                                                Integer.parseInt(cropY),
                                                Integer.parseInt(cropWidth),
                                                Integer.parseInt(cropHeight),
                                                Double.parseDouble(stickersVersion));
                    }
                    break;
                    case "UpdateService.REQUEST_LW_CREATE_GAME": {
                        // The parcelable must be present: a null one fails on getCredit() and is
                        // caught by the outer handler. Only credit, stickers and count are sent,
                        // not the whole object.
                        LWGameData
                                lwGameData =
                                (LWGameData) intent.getParcelableExtra("UpdateService.LW_GAME_DATA_PARCELABLE");

                        sendLWCreateRequest(lwGameData.getCredit(),
                                            lwGameData.getStickers(),
                                            lwGameData.getCount());
                    }
                    break;
                    case "UpdateService.REQUEST_LW_GET_ASSETS": {
                        updateLWAssets();
                    }
                    break;
                    case "UpdateService.REQUEST_LW_PLAY_GAME": {
                        LWGameData
                                lwGameData =
                                (LWGameData) intent.getParcelableExtra("UpdateService.LW_GAME_DATA_PARCELABLE");

                        // Unlike the create case, the whole LWGameData object is handed to the
                        // request.
                        sendLWPlayRequest(lwGameData);
                    }
                    break;
                    case "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE": {
                        // The flag only travels back in the reply as
                        // SHOULD_UPDATE_MAIN_SCREEN_COUNT; the request sent is the same either
                        // way.
                        getInvitations(false);
                    }
                    break;
                    case "UpdateService.REQUEST_GET_INVITATIONS_WITH_UPDATE": {
                        getInvitations(true);
                    }
                    break;
                    case "UpdateService.REQUEST_SEND_INVITATIONS": {
                        ArrayList<String>
                                emailList =
                                intent.getStringArrayListExtra("UpdateService.SEND_INVITATIONS_EMAIL_LIST");
                        // getStringArrayListExtra returns null when the extra is absent, and that
                        // null reaches sendInvitations unchanged.
                        sendInvitations(emailList);
                    }
                    break;
                    case "AnyRequest.REQUEST_ERROR": {
                        // ERROR_CODE must be a numeric string. Every sender here puts
                        // String.valueOf of an int; an absent one makes Integer.valueOf throw, and
                        // the outer catch logs it.
                        String request = intent.getStringExtra("AnyRequest.ERROR_ID");
                        int
                                errorCode =
                                Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
                        // A message starting with 1000|You don't have permission forces
                        // validateToken(true), a fresh login with the stored email and password.
                        // Codes 10 and 12, sent by logout and by register's third outcome, are
                        // excluded. Example: searchFriends failing with that message sends code
                        // 16, which lands here and starts the login; meanwhile validation is
                        // STARTED and update() calls return early.
                        if (request.startsWith("1000|You don't have permission") && errorCode != 10 &&
                                errorCode != 12) {
                            validateToken(true);
                        }
                    }
                    break;
                    case "UpdateService.REQUEST_GET_WC_TABLE_DATA": {
                        getWorldCupDataTable();
                    }
                    break;
                    case "UpdateService.REQUEST_DW_GET_ALL_CREST_DATA": {
                        getAllStickerWallData();
                    }
                    break;
                    case "UpdateService.REQUEST_DW_GET_CREST_DATA": {
                        // getIntExtra yields -1 when the extra is absent, and -1 is then sent as
                        // the crest id.
                        final int crestId = intent.getIntExtra("UpdateService.CREST_ID", -1);
                        getWallDataByCrestId(crestId);
                    }
                    break;
                    case "UpdateService.REQUEST_DW_UPDATE_CREST_DATA": {
                        // An absent extra gives null, which updateStickerWall answers with an
                        // error broadcast, code 36. A wrong type throws ClassCastException, which
                        // the outer catch logs.
                        StickerWall
                                stickerWall =
                                (StickerWall) intent.getSerializableExtra("UpdateService.WALL_SERIALIZABLE");
                        updateStickerWall(stickerWall);
                    }
                    break;
                    case "UpdateService.REQUEST_DW_UPDATE_CREST_LIST_DATA": {
                        updateAllUnsyncedStickerWalls();
                    }
                    break;
                    case "Application.BG_REQUEST_GET_ALL_COACHES": {
                        String
                                stickerId =
                                intent.getStringExtra("UpdateService.STICKER_ID");
                        // A null sticker id (absent extra) asks for every coach. A given id scopes
                        // the stored coach list to that sticker, since requestAllCoaches passes it
                        // to updateCoachList.
                        requestAllCoaches(stickerId);
                    }
                    break;
                    case "Application.BG_REQUEST_BURN_STICKERS": {
                        BGGameData
                                bgGameData =
                                (BGGameData) intent.getParcelableExtra("Application.BG_GAME_DATA_PARCELABLE");
                        requestBurnStickers(bgGameData);
                    }
                    break;
                    case "Application.INAPP_PURCHASE_CONFIRM_REQUEST": {
                        String
                                purchaseId =
                                intent.getStringExtra("Application.INAPP_PURCHASE_ID");
                        String
                                purchaseToken =
                                intent.getStringExtra("Application.INAPP_PURCHASE_TOKEN");
                        String
                                purchaseRecord =
                                intent.getStringExtra("Application.INAPP_PURCHASE_RECORD");
                        // The order id and the purchase record are sent to the server; the token
                        // only travels back in the confirmation broadcast.
                        confirmPurchase(purchaseId, purchaseToken, purchaseRecord);
                    }
                    break;
                    case "Application.INAPP_PURCHASE_BUY_STICKER_REQUEST": {
                        String
                                stickerId =
                                intent.getStringExtra("UpdateService.STICKER_ID");
                        String
                                goldCoins =
                                intent.getStringExtra("Application.GOLD_COINS_AMOUNT");
                        String
                                purchaseType =
                                intent.getStringExtra("Application.PURCHASE_BUY_STICKER_TYPE");
                        // goldCoins must be a numeric string. purchaseType picks the follow-up
                        // after a purchase: BurnGame refreshes coaches and WallGame refreshes a
                        // crest.
                        buyStickerForGold(stickerId, Integer.valueOf(goldCoins), purchaseType);
                    }
                    break;
                    case "Application.REQUEST_GET_PLAYER_RANKINGS": {
                        getPlayerRankings();
                    }
                    break;
                    case "UpdateService.REQUEST_DELETE_FRIEND": {
                        String
                                mail =
                                intent.getStringExtra("UpdateService.FRIEND_REQUEST_MAIL_ID");
                        deleteFriend(mail);
                    }
                    break;
                    case "Application.REQUEST_BUY_STICKER": {
                        String
                                stickerId =
                                intent.getStringExtra("UpdateService.STICKER_ID");
                        String
                                goldCoins =
                                intent.getStringExtra("Application.GOLD_COINS_AMOUNT");
                        String
                                silverCoins =
                                intent.getStringExtra("Application.SILVER_COINS_AMOUNT");
                        String
                                duplicates =
                                intent.getStringExtra("Application.DUPLICATES_AMOUNT");
                        // All three amounts must be numeric strings; stickerId is also converted
                        // to an int inside buySticker.
                        buySticker(stickerId,
                                   Integer.parseInt(goldCoins),
                                   Integer.parseInt(silverCoins),
                                   Integer.parseInt(duplicates));
                    }
                    break;
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "onReceive " + action + " - " + ex.getMessage(), ex);
            }
        }
    };

    /**
     * Buys a sticker with gold, silver and duplicates. On success the sticker is inserted locally
     * before RESPONSE_BUY_STICKER goes out, so a receiver reading the database already sees it;
     * the user's stickers are then refetched. Failures use code 42. Needs a stored user and a
     * numeric stickerId, otherwise the call throws before anything is queued.
     */
    private void buySticker(final String stickerId,
                            int gold,
                            int silver,
                            int duplicates) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        final BuyStickerRequest request = new BuyStickerRequest(user.getEmail(),
                                                                user.getToken(),
                                                                Integer.valueOf(stickerId),
                                                                gold,
                                                                silver,
                                                                duplicates);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.insertSticker(stickerId);
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("UpdateService.STICKER_ID", stickerId);

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "Application.RESPONSE_BUY_STICKER",
                                                         dataToSet);

                    updateUserStickers(user);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(42));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "buySticker - " + request.getHttpError().getMessage());

                }
            }
        });
        addRequest(request);
    }

    /**
     * Removes a friend by email. The local friend row is deleted only after the server confirms,
     * and RESPONSE_DELETE_FRIEND carries no data. Failures use code 41.
     */
    private void deleteFriend(final String email) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final String userToken = dbManager.getUserToken();
        final DeleteFriendRequest request = new DeleteFriendRequest(userToken, email);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.deleteFriendByEmail(email);
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_DELETE_FRIEND");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(41));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "deleteFriend - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * With no user given, updateServerChanges takes its branch that reloads the stored user. This
     * is the form used by broadcasts, the periodic job and reruns.
     */
    private void update() {
        update(null, false);
    }

    /**
     * paUser is a user just returned by login, token validation, registration or
     * sendFacebookToken. newUser is true only for registration and sendFacebookToken, and it makes
     * updateServerChanges refetch that user's basic info before using it.
     */
    private void update(final User paUser, boolean newUser) {
        // Re-entry guard: only one call runs the body at a time. A second call records updateAgain
        // and returns. Its paUser and newUser are not kept, and the rerun is update() with no
        // user.
        synchronized (this) {
            if (inUpdate) {
                Log.i(LOG_TAG, "update - inUpdate: " + inUpdate);
                updateAgain = true;
                return;
            } else {
                inUpdate = true;
            }
        }

        // Nothing may reach the server until validation has been asked for. The offline check is
        // skipped too, so offline is not refreshed in this state.
        if (validationStatus == ValidationStatus.VALIDATION_WAIT_FOR_USER) {
            synchronized (this) {
                inUpdate = false;
            }
            Log.i(LOG_TAG, "update - VALIDATION_WAIT_FOR_USER");
            return;
        }

        boolean previousOffline = offline;

        // NoNetwork is the only type treated as offline; any other network type lets the pass
        // continue. The value is kept so onOnline can tell whether to retry.
        offline = StickersApplication.getNetworkType() == NetworkHelper.NetworkType.NoNetwork;

        if (offline) {
            // OFFLINE_MODE is sent on every offline pass, including each 30-minute run while the
            // network stays down.
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.OFFLINE_MODE");
            synchronized (this) {
                inUpdate = false;
            }

            Log.i(LOG_TAG, "update - offline: " + offline);
            return;
        }

        // UNKNOWN: start validation and stop. validateToken sets STARTED at once and, on success,
        // calls update with the returned user, which then finds SUCCEEDED. inUpdate is released
        // right after, so that later call is not swallowed as a concurrent one.
        if (validationStatus == ValidationStatus.VALIDATION_UNKNOWN) {
            validateToken(false);
            synchronized (this) {
                inUpdate = false;
            }
            Log.i(LOG_TAG, "update - VALIDATION_UNKNOWN");
            return;
        } else if (validationStatus == ValidationStatus.VALIDATION_STARTED) {
            // STARTED and FAILED both end the pass. FAILED stays until a login, registration,
            // token send, REQUEST_TOKEN_VALIDATION or permission error changes it, so periodic
            // runs do nothing until then.
            synchronized (this) {
                inUpdate = false;
            }
            Log.i(LOG_TAG, "update - VALIDATION_STARTED");
            return;
        } else if (validationStatus == ValidationStatus.VALIDATION_FAILED) {
            synchronized (this) {
                inUpdate = false;
            }
            Log.i(LOG_TAG, "update - VALIDATION_FAILED");
            return;
        }

        // Pending local changes are queued before the server data requests, so they are handed to
        // the worker first. Both calls only queue requests and return, so inUpdate is cleared
        // below before any of their answers arrive.
        updateLocalChanges();
        updateServerChanges(paUser, newUser);

        boolean doUpdateAgain = false;

        // updateAgain is read and reset in the same locked block that clears inUpdate. A call that
        // arrived before this block is rerun here; a call arriving just after it starts a new pass
        // itself.
        synchronized (this) {
            inUpdate = false;
            doUpdateAgain = updateAgain;
            updateAgain = false;
        }

        // The rerun happens outside the lock and recursively; each level runs again only if yet
        // another call arrived during it.
        if (doUpdateAgain) {
            update();
        }
    }

    /**
     * Sends everything the database marks as pending, one request per item. Items are not removed
     * here: the listeners mark them SERVER_UPDATED, or delete them, when the server accepts them.
     */
    private void updateLocalChanges() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());

        // Pending sticker placements go first; placeStickers with an empty list queues nothing.
        placeStickers(dbManager.getLocalStickers());

        List<Offer> localOffers = dbManager.getLocalOffers();

        for (Offer offer : localOffers) {
            // Offer status decides the call. ACCEPTED accepts with null sticker lists and ALTERED
            // accepts with the changed sender and receiver lists. REJECTED and CANCELED send their
            // own requests, and NEW is sent only when this user made the offer. Any other status
            // is skipped, and acceptOffer returns without action when no user is stored.
            switch (offer.getStatus()) {
                case ACCEPTED:
                    acceptOffer(offer.getId(), offer.getOfferId(), null, null);
                    break;
                case REJECTED:
                    rejectOffer(offer.getId(), offer.getOfferId());
                    break;
                case CANCELED:
                    cancelOffer(offer.getId(), offer.getOfferId());
                    break;
                case NEW:
                    if (offer.getOfferSide() == OfferSide.MY_OFFER) {
                        addOffer(offer.getId(),
                                 offer.getReceiver(),
                                 offer.getSenderStickers(),
                                 offer.getReceiverStickers());
                    }
                    break;
                case ALTERED:
                    acceptOffer(offer.getId(),
                                offer.getOfferId(),
                                offer.getSenderStickers(),
                                offer.getReceiverStickers());
                    break;
            }
        }

        List<NfcOffer> localNfcOffers = dbManager.getLocalNfcOffers();

        for (NfcOffer offer : localNfcOffers) {
            // Every stored NFC offer is resent on each pass until sendNfcOffer deletes it, after
            // success or a 404.
            sendNfcOffer(offer);
        }

        List<FriendRequest> localFriendRequests = dbManager.getLocalFriendRequests();

        for (FriendRequest request : localFriendRequests) {
            // For CANCEL, ACCEPT and REJECT the email is the other party's: the receiver when this
            // user sent the request, the sender otherwise. ADD is sent only for requests this user
            // made.
            switch (request.getLocalRequestAction()) {
                case ADD: {
                    if (request.getRequestSide() == FriendRequestSide.MY_REQUEST) {
                        addFriend(request.getId(), request.getReceiver().getEmail());
                    }
                }
                break;
                case CANCEL: {
                    if (request.getRequestSide() == FriendRequestSide.MY_REQUEST) {
                        cancelFriend(request.getId(), request.getReceiver().getEmail());
                    } else {
                        cancelFriend(request.getId(), request.getSender().getEmail());
                    }
                }
                break;
                case ACCEPT: {
                    if (request.getRequestSide() == FriendRequestSide.MY_REQUEST) {
                        acceptFriend(request.getId(), request.getReceiver().getEmail());
                    } else {
                        acceptFriend(request.getId(), request.getSender().getEmail());
                    }
                }
                break;
                case REJECT: {
                    if (request.getRequestSide() == FriendRequestSide.MY_REQUEST) {
                        rejectFriend(request.getId(), request.getReceiver().getEmail());
                    } else {
                        rejectFriend(request.getId(), request.getSender().getEmail());
                    }
                }
                break;
            }
        }

        // Purchases still marked active are sent for confirmation again on every pass, each
        // through confirmPurchase with order id, token and JSON record.
        List<Purchase> activePurchases = dbManager.getAllActivePurchases();

        for (Purchase record : activePurchases) {
            confirmPurchase(record.getOrderId(), record.getPurchaseToken(), record.getOriginalJson());
        }

        // Every purchase already confirmed is announced again on each pass with
        // INAPP_PURCHASE_CONFIRM_RESPONSE, carrying only its purchase token, and without a server
        // call.
        activePurchases = dbManager.getAllConfirmedPurchases();

        for (Purchase record : activePurchases) {
            HashMap<String, String> dataToSet = new HashMap<>();
            dataToSet.put("Application.INAPP_PURCHASE_TOKEN",
                          record.getPurchaseToken());

            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                 "Application.INAPP_PURCHASE_CONFIRM_RESPONSE",
                                                 dataToSet);
        }
    }

    /**
     * Three paths. A given user with webLogin true (after registration or sendFacebookToken) is
     * refetched by token and password first. A given user with webLogin false (after login or
     * validation) is applied as is. With no user, the stored user, if any, is refetched and
     * applied with a database broadcast; nothing is queued when none is stored.
     */
    private void updateServerChanges(final User user, final boolean webLogin) {
        if (user != null) {
            if (webLogin) {
                // The refetched user, not the one passed in, is what gets stored; failures use
                // code 21.
                UserBasicInfoRequest request = new UserBasicInfoRequest(user.getToken(), user.getPassword());

                final UserBasicInfoRequest finalReq = request;
                request.setRequestFinishedListener(new RequestFinishedListener() {
                    @Override
                    public void requestFinished() {
                        if (this.isSuccessStatus()) {
                            // Apply order: store the user, check album and sticker versions,
                            // announce USER_IS_LOGGED, then compare data versions.
                            // updateFullStatus reads the stored user after updateUserInfo has
                            // handed the new one to dbManager.updateUser.
                            User reqUser = finalReq.getUser();

                            updateUserInfo(reqUser, false);

                            updateApplicationInfo(reqUser.getToken());

                            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.USER_IS_LOGGED");

                            updateFullStatus(reqUser, true);
                        } else {
                            HashMap<String, String> dataToSet = new HashMap<>();
                            dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                            dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(21));
                            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                            Log.e(LOG_TAG, "updateServerChanges - " + finalReq.getHttpError().getMessage());
                        }
                    }
                });
                addRequest(request);
            } else {
                // Same apply order as above, without a refetch. imageRefresh is true here, so
                // images of friends and friend requests are queued again even when their versions
                // match.
                updateUserInfo(user, false);

                updateApplicationInfo(user.getToken());

                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.USER_IS_LOGGED");

                updateFullStatus(user, true);
            }
        } else {
            final DatabaseManager dbManager = DatabaseManager.getInstance(this);
            final User newUser = dbManager.getUser();
            if (newUser != null) {
                UserBasicInfoRequest request = new UserBasicInfoRequest(newUser.getToken(),
                                                                        newUser.getPassword());
                final UserBasicInfoRequest finalQuest = request;

                request.setRequestFinishedListener(new RequestFinishedListener() {
                    @Override
                    public void requestFinished() {
                        if (this.isSuccessStatus()) {
                            User reqUser = finalQuest.getUser();

                            // Here updateUserInfo is told to broadcast a main-version change.
                            // updateFullStatus gets imageRefresh false, so unchanged friend data
                            // does not queue images again.
                            updateUserInfo(reqUser, true);

                            updateApplicationInfo(reqUser.getToken());

                            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                                 "DatabaseUpdated.USER_BASIC_INFO_UPDATED");

                            updateFullStatus(reqUser, false);
                        } else {
                            HashMap<String, String> dataToSet = new HashMap<>();
                            dataToSet.put("AnyRequest.ERROR_ID", finalQuest.getHttpError().getMessage());
                            dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(21));
                            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                            Log.e(LOG_TAG, "updateServerChanges - " + finalQuest.getHttpError().getMessage());
                        }
                    }
                });
                addRequest(request);
            }
        }
    }

    /**
     * The single path for queuing HTTP requests. httpWorker is assigned in onStartCommand, so this
     * must not run before the first start.
     */
    private void addRequest(HttpRequest request) {
        httpWorker.addRequest(request);
    }

    /**
     * Checks the stored token and, if needed, logs in again. STARTED is set first so update()
     * calls made meanwhile return early. With no stored user it sends VALIDATION_FAILED but leaves
     * the status at STARTED, so update() stays blocked until a later login, registration or
     * REQUEST_TOKEN_VALIDATION.
     */
    public void validateToken(final boolean webLogin) {
        validationStatus = ValidationStatus.VALIDATION_STARTED;
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        final User user = dbManager.getUser();

        if (user == null) {
            BroadcastHelper.sendOrderedBroadcastMessage(getApplicationContext(),
                                                        "UpdateService.VALIDATION_FAILED",
                                                        null);
        } else if (webLogin || user.getToken().isEmpty()) {
            // webLogin true (from a permission error) or an empty stored token skips the token
            // check and goes straight to login with the stored email and password.
            login(user);
        } else {
            // The token check is a basic-info request sent with the stored token and password.
            UserBasicInfoRequest request = new UserBasicInfoRequest(user.getToken(), user.getPassword());
            final UserBasicInfoRequest finalReq = request;

            request.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    // An error answer falls back to a full login. On success the stored password
                    // is put on the returned user, so the user passed to update() and on to
                    // updateServerChanges carries it.
                    if (this.isErrorStatus()) {
                        login(user);
                    } else if (this.isSuccessStatus()) {
                        User reqUser = finalReq.getUser();

                        reqUser.setPassword(user.getPassword());

                        validationStatus = ValidationStatus.VALIDATION_SUCCEEDED;
                        update(finalReq.getUser(), false);
                    } else {
                        // Neither success nor error: report OFFLINE_MODE and return to UNKNOWN, so
                        // the next update() tries validation again.
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.OFFLINE_MODE");

                        validationStatus = ValidationStatus.VALIDATION_UNKNOWN;
                    }
                }
            });
            addRequest(request);
        }
    }

    /**
     * Logs in again with the stored account's email and password.
     */
    public void login(User user) {
        login(user.getEmail(), user.getPassword(), user);
    }

    /**
     * Entry for credentials arriving with REQUEST_LOGIN. If a different account is stored,
     * dbManager.logoutUser() is called first; the same email keeps the stored user.
     */
    public void login(String mail, String password) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        User oldUser = dbManager.getUser();

        if ((oldUser != null) && (!oldUser.getEmail().equals(mail))) {
            dbManager.logoutUser();
        }

        login(mail, password, oldUser);
    }

    private void login(final String mail, final String password, final User user) {
        // An empty email or password sends VALIDATION_FAILED and sets FAILED at once, without a
        // request.
        if (mail.isEmpty() || password.isEmpty()) {
            BroadcastHelper.sendOrderedBroadcastMessage(getApplicationContext(),
                                                        "UpdateService.VALIDATION_FAILED",
                                                        null);

            validationStatus = ValidationStatus.VALIDATION_FAILED;
        } else {
            LoginMobRequest request = new LoginMobRequest(mail, password);
            final LoginMobRequest finalReq = request;

            request.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    // The error outcome and the third, neither-success-nor-error, outcome are
                    // handled alike. Both send VALIDATION_FAILED with the error message and set
                    // FAILED, which blocks update() until a new login attempt.
                    if (this.isErrorStatus()) {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());

                        BroadcastHelper.sendOrderedBroadcastMessage(getApplicationContext(),
                                                                    "UpdateService.VALIDATION_FAILED",
                                                                    dataToSet);

                        validationStatus = ValidationStatus.VALIDATION_FAILED;
                    } else if (this.isSuccessStatus()) {
                        // The password that was sent is put on the returned user. Success then
                        // runs update with webLogin false, so the user is applied without a second
                        // fetch.
                        User reqUser = finalReq.getUser();

                        reqUser.setPassword(password);

                        validationStatus = ValidationStatus.VALIDATION_SUCCEEDED;
                        update(finalReq.getUser(), false);
                    } else {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());

                        BroadcastHelper.sendOrderedBroadcastMessage(getApplicationContext(),
                                                                    "UpdateService.VALIDATION_FAILED",
                                                                    dataToSet);
                        validationStatus = ValidationStatus.VALIDATION_FAILED;
                    }
                }
            });
            addRequest(request);
        }
    }

    /**
     * Registers a new account. Missing data or an error answer sends REGISTRATION_FAILED and sets
     * FAILED. The third outcome sends a REQUEST_ERROR with code 12, which the REQUEST_ERROR case
     * never turns into a new login. Success runs update with newUser true, so the new user's basic
     * info is fetched before it is stored.
     */
    public void register(String username, String password, String mail) {
        if (username.isEmpty() || password.isEmpty() || mail.isEmpty()) {
            HashMap<String, String> dataToSet = new HashMap<>();
            dataToSet.put("AnyRequest.ERROR_ID", "Missing data");

            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                 "UpdateService.REGISTRATION_FAILED",
                                                 dataToSet);

            validationStatus = ValidationStatus.VALIDATION_FAILED;
        } else {
            RegisterRequest request = new RegisterRequest(username, password, mail);

            final RegisterRequest finalReq = request;

            request.setRequestFinishedListener((new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        validationStatus = ValidationStatus.VALIDATION_SUCCEEDED;
                        update(finalReq.getUser(), true);
                    } else if (this.isErrorStatus()) {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());

                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "UpdateService.REGISTRATION_FAILED",
                                                             dataToSet);

                        validationStatus = ValidationStatus.VALIDATION_FAILED;
                    } else {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                        dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(12));
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "AnyRequest.REQUEST_ERROR",
                                                             dataToSet);
                        Log.e(LOG_TAG, "register - " + finalReq.getHttpError().getMessage());

                        validationStatus = ValidationStatus.VALIDATION_FAILED;
                    }
                }
            }));

            addRequest(request);
        }
    }

    /**
     * Logs in with an external token. Success runs update with newUser true, like register. The
     * error path sends VALIDATION_FAILED, and the third outcome reports code 18; both set FAILED.
     */
    private void sendFacebookToken(String facebookToken) {
        FacebookLoginRequest request = new FacebookLoginRequest(facebookToken);

        final FacebookLoginRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    validationStatus = ValidationStatus.VALIDATION_SUCCEEDED;
                    update(finalReq.getUser(), true);
                } else if (this.isErrorStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());

                    BroadcastHelper.sendOrderedBroadcastMessage(getApplicationContext(),
                                                                "UpdateService.VALIDATION_FAILED",
                                                                dataToSet);

                    validationStatus = ValidationStatus.VALIDATION_FAILED;
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(18));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendFacebookToken - " + finalReq.getHttpError().getMessage());

                    validationStatus = ValidationStatus.VALIDATION_FAILED;
                }
            }
        });

        addRequest(request);
    }

    /**
     * Tells the server to end the session; with no stored user nothing is sent. Local data is not
     * touched here: only USER_LOGOUT_DONE is broadcast on success. Failures use code 10, which the
     * REQUEST_ERROR case excludes from re-login.
     */
    public void logout() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        // The request carries the stored email, password and token together.
        LogoutRequest request = new LogoutRequest(user.getEmail(), user.getPassword(), user.getToken());

        final LogoutRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.USER_LOGOUT_DONE");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(10));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR",
                                                         dataToSet);
                    Log.e(LOG_TAG, "logout - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Compares the server's album and sticker-info versions with those saved in the
     * stickersSharedPrefs file and refetches only what grew. The saved values are read once,
     * before either request is queued, and the listeners compare against those copies.
     */
    private void updateApplicationInfo(final String inToken) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        final Context finalContext = this;

        final SharedPreferences
                sharedPref =
                getSharedPreferences("stickersSharedPrefs",
                                     Context.MODE_PRIVATE);
        int currentStickersVersion = 0;

        // stickers_info_version may be stored as an int or as a long. getInt throws
        // ClassCastException for a long, so the catch retries with getLong and narrows the result
        // to int. If both fail the version stays 0, which the sticker listener treats as never
        // synced.
        try {
            currentStickersVersion = sharedPref.getInt("stickers_info_version", 0);
        } catch (Exception ignore) {
            try {
                currentStickersVersion = (int) sharedPref.getLong("stickers_info_version",
                                                                  0);
            } catch (Exception ignore2) {
            }
        }
        final int
                savedStickersVersion =
                sharedPref.getInt("albums_version", 0);
        // download_completed is only read here. When it is false, the sticker listener queues all
        // sticker images even when the info version has not changed.
        final boolean
                savedDownload =
                sharedPref.getBoolean("download_completed", false);

        GetAlbumVersionRequest request = new GetAlbumVersionRequest();
        final GetAlbumVersionRequest finalReq1 = request;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    Log.i(LOG_TAG, "GetAlbumVersionRequest - Success");
                    // Example: saved albums_version 3 and server version 4 save 4 and refetch
                    // albums; a server version of 3 or lower keeps 3 and only queues the stored
                    // album images again. commit() writes synchronously before updateAlbums is
                    // queued.
                    if (finalReq1.getAlbumVersion() > savedStickersVersion) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("albums_version", finalReq1.getAlbumVersion());
                        editor.commit();
                        updateAlbums(inToken);
                    } else {
                        // When albums have not changed, images are still queued from the stored
                        // albums on each pass.
                        List<ImageRequest> albumsImages = dbManager.getAlbumsImages();
                        imageWorker.addRequests(albumsImages, finalContext);
                    }

                }
            }
        });
        addRequest(request);

        GetStickersInfoVersionRequest stickersVersionRequest = new GetStickersInfoVersionRequest();
        final GetStickersInfoVersionRequest finalReq = stickersVersionRequest;
        final int finalCurrentStickersVersion = currentStickersVersion;
        stickersVersionRequest.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    Log.i(LOG_TAG, "GetStickersInfoVersionRequest - Success");
                    // A strictly greater version triggers updateStickers, which fetches coaches
                    // and sticker walls itself on success. Otherwise a saved version of 0 still
                    // fetches coaches and syncs walls here, so a device with no saved version gets
                    // them either way.
                    if (finalReq.getStickersVersion() > finalCurrentStickersVersion) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("stickers_info_version",
                                      finalReq.getStickersVersion());
                        editor.commit();
                        updateStickers(inToken);
                    } else {
                        if (finalCurrentStickersVersion == 0) {
                            requestAllCoaches(null);
                            syncStickerWalls();
                        }
                        // Sticker images are queued here only while download_completed is false,
                        // and only on the unchanged-version path; updateStickers queues them
                        // itself.
                        if (!savedDownload) {
                            List<ImageRequest> stickersImages = dbManager.getStickersImages();
                            imageWorker.addRequests(stickersImages, finalContext);
                        }
                    }
                }
            }
        });
        addRequest(stickersVersionRequest);
    }

    /**
     * Replaces the stored offers with the server list and broadcasts OFFERS_UPDATED; only then is
     * inUser's offers version saved. A failed fetch leaves the old version, so a later pass with
     * differing versions tries again. Failures are not broadcast.
     */
    private void updateOffers(final DatabaseManager inDbManager, final User inUser) {
        OffersRequest2 request = new OffersRequest2(inUser.getToken());
        final OffersRequest2 finalReq = request;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    inDbManager.updateOffers(finalReq.getOffers(), inUser);

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.OFFERS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                    inDbManager.updateOfferVersion(inUser.getOffersVersion());

                }
            }
        });
        addRequest(request);
    }

    /**
     * Stores the user, queues its image and reports changes. mainVersionUpdate is true when no
     * user was stored or the main version differs; only when broadcastUpdate is also true is
     * USER_INFO_UPDATED sent and the main version saved. Example: stored main version 7 and new 8
     * with broadcastUpdate true broadcast and save 8; with broadcastUpdate false nothing is sent.
     */
    private void updateUserInfo(User user, boolean broadcastUpdate) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        // The previous user must be read before updateUser replaces it, or the version and token
        // comparisons below would compare the new user with itself.
        User oldUser = dbManager.getUser();

        dbManager.updateUser(user);

        List<ImageRequest> imageRequests = dbManager.getUserImage();
        imageWorker.addRequests(imageRequests, this);

        boolean mainVersionUpdate = false;
        if ((oldUser == null) || (oldUser.getMainVersion() != user.getMainVersion())) {
            mainVersionUpdate = true;
        }

        if (broadcastUpdate && mainVersionUpdate) {
            HashMap<String, String> dataToSet = new HashMap<>();
            dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.USER_INFO_UPDATED");

            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                 "UpdateService.DATABASE_UPDATED",
                                                 dataToSet);

            dbManager.updateMainVersion(user.getMainVersion());
        }

        // USER_TOKEN_CHANGED goes out only when both users exist and their tokens differ; a first
        // login, with no stored user, does not send it.
        if ((oldUser != null) && ((user != null) && (!user.getToken().equals(oldUser.getToken())))) {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.USER_TOKEN_CHANGED");
        }
    }

    /**
     * Returns true only for a strictly higher version: 5 against 4 gives true, while 4 against 4
     * or 3 against 4 gives false.
     */
    private boolean statusNeedUpdate(User newStatus, User oldStatus) {
        if (newStatus.getVersion() > oldStatus.getVersion()) {
            return true;
        }
        return false;
    }

    /**
     * Refetches each data set whose version on newUser differs from the stored user's, or all of
     * them when no user is stored. The test is inequality, not a higher value, so a lower server
     * version refetches too. Friends and friend requests are also refetched when older than the
     * age limit. Each version is saved only after its fetch succeeds.
     */
    private void updateFullStatus(final User newUser, boolean imageRefresh) {
        final SharedPreferences
                sharedPreferences =
                getSharedPreferences("stickersSharedPrefs",
                                     Context.MODE_PRIVATE);
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User currentUser = dbManager.getUser();

        Log.i(LOG_TAG, "updateFullStatus");

        // Stickers are refetched on any version difference; updateUserStickers saves the new
        // sticker version after success.
        if ((currentUser == null) || (newUser.getStickerVersion() != currentUser.getStickerVersion())) {
            updateUserStickers(newUser);
        }

        // Friends are refetched if no user is stored, the version differs, or the last fetch is
        // older than the limit in outdatedLocalData. The timestamp is stored when the request is
        // queued, so the age counts from the attempt.
        if ((currentUser == null) ||
                ((newUser != null) && (newUser.getFriendsVersion() != currentUser.getFriendsVersion())) ||
                outdatedLocalData(sharedPreferences, DataType.Friends)) {
            storeLatestUpdateTimestamp(sharedPreferences, DataType.Friends);
            FriendsRequest2 req = new FriendsRequest2(newUser.getToken());
            final FriendsRequest2 finalReq = req;
            final Context finalContext = this;
            req.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        dbManager.updateFriends(finalReq.getFriends());

                        List<ImageRequest> imageRequests = dbManager.getFriendsImages();
                        imageWorker.addRequests(imageRequests, finalContext);

                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.FRIENDS_UPDATED");

                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "UpdateService.DATABASE_UPDATED",
                                                             dataToSet);
                        // Saves the friends version of newUser, the user compared above, only
                        // after the list is stored and announced.
                        dbManager.updateFriendsVersion(newUser.getFriendsVersion());
                    }
                }
            });

            addRequest(req);
        } else {
            // When the friend list is not refetched, imageRefresh true still queues friend images
            // from the stored list.
            if (imageRefresh) {
                List<ImageRequest> imageRequests = dbManager.getFriendsImages();
                imageWorker.addRequests(imageRequests, this);
            }
        }

        if ((currentUser == null) ||
                ((newUser != null) && (newUser.getFriendsRequestVersion() != currentUser.getFriendsRequestVersion())) ||
                outdatedLocalData(sharedPreferences,
                                  DataType.FriendRequests)) {
            updateFriendRequests(sharedPreferences,
                                 dbManager,
                                 newUser,
                                 this);
        } else {
            if (imageRefresh) {
                List<ImageRequest> imageRequests = dbManager.getFriendsRequestImages();
                imageWorker.addRequests(imageRequests, this);
            }
        }

        // && binds tighter than ||, so this reads: no stored user, or newUser present and the
        // offers version differs. Offers have no age limit, unlike friends.
        if ((currentUser == null) ||
                (newUser != null) &&
                (newUser.getOffersVersion() != currentUser.getOffersVersion())) {
            updateOffers(dbManager, newUser);
        }

        // Notifications use the same inequality test. The fetched list replaces the stored one,
        // and the notification version is saved after success.
        if ((currentUser == null) ||
                (newUser.getNotificationVersion() != currentUser.getNotificationVersion())) {
            UserNotificationRequest req2 = new UserNotificationRequest(newUser.getToken());
            final UserNotificationRequest finalReq2 = req2;
            req2.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        dbManager.updateUserNotifications(finalReq2.getNotifications());

                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.NOTIFICATIONS_UPDATED");

                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "UpdateService.DATABASE_UPDATED",
                                                             dataToSet);
                        dbManager.updateNotificationsVersion(newUser.getNotificationVersion());
                    }
                }
            });

            addRequest(req2);
        }
    }

    /**
     * Fetches friend requests, stores them with inUser, queues their images, broadcasts
     * FRIENDS_REQUESTS_UPDATED and saves inUser's friend-request version. Called from
     * updateFullStatus and after invitations are sent; both paths reset the age timestamp first.
     */
    private void updateFriendRequests(final SharedPreferences sharedPreferences,
                                      final DatabaseManager dbManager,
                                      final User inUser,
                                      final Context inContext) {
        storeLatestUpdateTimestamp(sharedPreferences, DataType.FriendRequests);
        FriendRequestsRequest req1 = new FriendRequestsRequest(inUser.getToken());
        final FriendRequestsRequest finalReq1 = req1;
        req1.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendsRequests(finalReq1.getFriendRequests(), inUser);

                    List<ImageRequest> imageRequests = dbManager.getFriendsRequestImages();
                    imageWorker.addRequests(imageRequests, inContext);

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.FRIENDS_REQUESTS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                    dbManager.updateFriendRequestsVersion(inUser.getFriendsRequestVersion());
                }
            }
        });
        addRequest(req1);
    }

    /**
     * Saves the current time in milliseconds under the key for inDataType. The empty-key guard
     * keeps a type without a case from writing an entry with an empty name.
     */
    private void storeLatestUpdateTimestamp(final SharedPreferences sharedPreferences,
                                            final DataType inDataType) {
        String updatePref = "";
        switch (inDataType) {
            case Friends:
                updatePref = "friends_update_timestamp";
                break;
            case FriendRequests:
                updatePref = "friend_requests_update_timestamp";
                break;
        }

        if (!updatePref.isEmpty()) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(updatePref, System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * True when the saved fetch time is older than maxAge. A type never fetched has timestamp 0,
     * so delta equals the current time and the data counts as outdated. A type without a case
     * keeps maxAge 0 and always counts as outdated.
     */
    private boolean outdatedLocalData(final SharedPreferences sharedPreferences,
                                      DataType inDataType) {
        long lastUpdateTimestamp = 0;
        long maxAge = 0;
        // local friend data is considered stale after six hours
        switch (inDataType) {
            case Friends:
                // 21600000 ms is 6 × 60 × 60 × 1000. Example: saved at 1,000,000 ms with now at
                // 22,600,001 ms gives delta 21,600,001 > 21,600,000, so the result is true; one
                // millisecond less gives false.
                maxAge = 21600000L;
                lastUpdateTimestamp = sharedPreferences.getLong("friends_update_timestamp",
                                                                0);
                break;
            case FriendRequests:
                maxAge = 21600000L;
                lastUpdateTimestamp = sharedPreferences.getLong("friend_requests_update_timestamp",
                                                                0);
                break;
        }

        if (maxAge > 0) {
            long delta = System.currentTimeMillis() - lastUpdateTimestamp;
            return delta > maxAge;
        }

        return true;
    }

    /**
     * Fetches sticker info with the token, stores it, broadcasts STICKERS_UPDATED, then fetches
     * coaches and syncs walls. Sticker images are queued after either outcome, from whatever info
     * the database holds.
     */
    private void updateStickers(String token) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        StickersRequest request = new StickersRequest(token);
        final StickersRequest finalReq = request;
        final Context finalContext = this;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateStickersInfo(finalReq.getStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.STICKERS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                    requestAllCoaches(null);
                    syncStickerWalls();
                }
                List<ImageRequest> imageRequests = dbManager.getStickersImages();
                imageWorker.addRequests(imageRequests, finalContext);
            }
        });

        addRequest(request);
    }

    /**
     * Fetches coaches for one sticker, or for all when stickerId is null. The same answer updates
     * both the coach list and the burned and available stickers. Failures use code 31.
     */
    private void requestAllCoaches(final String stickerId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();
        final GetAllCoachRequest request = new GetAllCoachRequest(token, stickerId);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    // The sticker id scopes which coaches updateCoachList replaces; null covers
                    // all.
                    dbManager.updateCoachList(request.getCoachList(), stickerId);
                    dbManager.updateBurnedAndAvailableStickers(request.getCoachList());
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.BG_RESPONSE_GET_ALL_COACHES");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(31));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "requestAllCoaches - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Burns stickers for a coach and needs a stored user. Success updates coaches and stickers
     * locally, broadcasts BG_RESPONSE_BURN_STICKERS, then refetches the user's stickers. Failures
     * use code 32.
     */
    private void requestBurnStickers(BGGameData inBgGameData) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        final BurnStickersRequest request = new BurnStickersRequest(user.getToken(), inBgGameData);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    // The answer holds only the coach burned for: the other coaches stay.
                    dbManager.updateCoachList(request.getCoachList(), String.valueOf(inBgGameData.getCoachSid()));
                    dbManager.updateBurnedAndAvailableStickers(request.getCoachList());
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.BG_RESPONSE_BURN_STICKERS");
                    updateUserStickers(user);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(32));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "requestBurnStickers - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Sends the getFbId values of the invitations chosen by getFBInvitations(true) and stores what
     * the server returns. The reply carries the count and the caller's flag, both as strings, for
     * example "3" and "false". Failures are not broadcast.
     */
    private void getInvitations(final boolean updateMainScreen) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();

        List<Invitation> realList = dbManager.getFBInvitations(true);
        ArrayList<String> emailList = new ArrayList<>();

        for (Invitation it : realList) {
            emailList.add(it.getFbId());
        }

        final GetInvitationsRequest request = new GetInvitationsRequest(token, emailList);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateInvitationsFromServer(request.getInvitations());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("UpdateService.INVITATION_COUNT",
                                  String.valueOf(request.getInvitations().size()));
                    dataToSet.put("UpdateService.SHOULD_UPDATE_MAIN_SCREEN_COUNT",
                                  String.valueOf(updateMainScreen));

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.SET_MULTIPLE_PROFILE_NOTIFICATION",
                                                         dataToSet);

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_GET_INVITATIONS");
                }
            }
        });
        addRequest(request);
    }

    /**
     * Invites the given emails and needs a stored user. On success the local invitations for those
     * emails are deleted and friend requests are refetched at once, bypassing version and age
     * checks. Failures use code 30.
     */
    private void sendInvitations(final ArrayList<String> inEmails) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final SharedPreferences
                sharedPreferences =
                getSharedPreferences("stickersSharedPrefs",
                                     Context.MODE_PRIVATE);
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        final SendInvitationsRequest request = new SendInvitationsRequest(user.getToken(), inEmails);
        final Context finalContext = this;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.deleteInvitationsByEmails(inEmails);

                    updateFriendRequests(sharedPreferences, dbManager, user, finalContext);
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_SEND_INVITATIONS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(30));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendInvitations - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Fetches game assets without a token. Asset images are queued after either outcome, from what
     * the database holds.
     */
    private void updateLWAssets() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);

        final GetLwAssetsRequest request = new GetLwAssetsRequest();
        final Context finalContext = this;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateAssets(request.getAssets());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_LW_GET_ASSETS");
                }
                List<ImageRequest> imageRequests = dbManager.getAssetImages();
                imageWorker.addRequests(imageRequests, finalContext);
            }
        });
        addRequest(request);
    }

    /**
     * Fetches albums with the given token; album images are queued after either outcome. Failures
     * are not broadcast.
     */
    private void updateAlbums(final String token) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);

        AlbumsRequest request = new AlbumsRequest(token);
        final AlbumsRequest finalReq = request;
        final Context finalContext = this;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateAlbums(finalReq.getAlbums());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.ALBUMS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                }
                List<ImageRequest> imageRequests = dbManager.getAlbumsImages();
                imageWorker.addRequests(imageRequests, finalContext);
            }
        });
        addRequest(request);
    }

    /**
     * Gets a new bag, or buys one when buyStickers is true, and needs a stored user. Success
     * stores the bag, broadcasts NEW_BAG_UPDATED and refetches stickers and basic info. Failures
     * use code 15.
     */
    private void requestNewBag(final boolean buyStickers) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = DatabaseManager.getInstance(getApplicationContext()).getUser();
        if (user == null) {
            return;
        }

        Log.i(LOG_TAG, "requestNewBag - buy: " + buyStickers);

        final GetBagRequest request = new GetBagRequest(user.getToken(), buyStickers);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    Log.i(LOG_TAG,
                          "From REQUEST request.getStickers().size(): " + request.getStickers().size());
                    dbManager.updateNewBag(request.getStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.NEW_BAG_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                    // Only the free bag resets the left time on success, while the failure branch
                    // resets it in both modes.
                    if (!buyStickers) {
                        dbManager.setDefaultLeftTime();
                    }
                    Log.i(LOG_TAG, "requestNewBag - Success");
                    updateUserStickersAndInfo(user);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(15));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    dbManager.setDefaultLeftTime();
                    Log.e(LOG_TAG, "requestNewBag - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Entry for STICKERS_UPDATE; when no user is stored, nothing is sent.
     */
    private void updateStickers() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        updateUserStickersAndInfo(user);
    }

    /**
     * Two independent requests are queued; neither waits for the other's answer.
     */
    private void updateUserStickersAndInfo(final User inUser) {
        updateUserStickers(inUser);

        updateBasicUserInfo();
    }

    /**
     * Search results replace the stored ones, and their images are queued before the broadcast.
     * Failures use code 16.
     */
    private void searchFriends(String query) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = DatabaseManager.getInstance(getApplicationContext()).getUserToken();
        SearchFriendsRequest request = new SearchFriendsRequest(userToken, query);
        final SearchFriendsRequest finalReq = request;
        final Context finalContext = this;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendsSearchResult(finalReq.getFriends());

                    List<ImageRequest> imageRequests = dbManager.getSearchFriendsImages();
                    imageWorker.addRequests(imageRequests, finalContext);

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID",
                                  "DatabaseUpdated.FRIEND_SEARCH_RESULT_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(16));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "searchFriends - " + finalReq.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Sends a friend request. The local row is flagged processing before queueing and unflagged
     * after either outcome. Success marks it SERVER_UPDATED and removes the receiver from stored
     * search results, using the mail the request holds. Failures use code 3.
     */
    private void addFriend(final int inRequestId, final String inReceiverMail) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        dbManager.setFriendRequestProcessing(inRequestId, true);

        SendFriendRequest request = new SendFriendRequest(userToken, inReceiverMail);

        final SendFriendRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendRequestLocalStatus(inRequestId,
                                                             LocalStatus.SERVER_UPDATED);
                    dbManager.deleteFriendsSearchResultByEmail(finalReq.getReceiverMail());
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(3));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "addFriend - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setFriendRequestProcessing(inRequestId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Accepts a friend request and needs a stored user. Success runs a full update(), so the new
     * friend list is fetched through the version checks. Failures use code 1.
     */
    private void acceptFriend(final int inRequestId, final String senderMail) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        dbManager.setFriendRequestProcessing(inRequestId, true);

        AcceptFriendRequest request = new AcceptFriendRequest(user.getToken(), senderMail);

        final AcceptFriendRequest finalReq = request;
        final User finalUser = user;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendRequestLocalStatus(inRequestId,
                                                             LocalStatus.SERVER_UPDATED);

                    update();
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(1));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "acceptFriend - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setFriendRequestProcessing(inRequestId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Same processing-flag handling as addFriend; success only marks the row SERVER_UPDATED.
     * Failures use code 5.
     */
    private void cancelFriend(final int inRequestId, final String friendMail) {
        Log.i(LOG_TAG, "cancelFriend - " + friendMail);
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        dbManager.setFriendRequestProcessing(inRequestId, true);

        CancelFriendRequest request = new CancelFriendRequest(userToken, friendMail);

        final CancelFriendRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendRequestLocalStatus(inRequestId,
                                                             LocalStatus.SERVER_UPDATED);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(5));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "cancelFriend - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setFriendRequestProcessing(inRequestId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Confirms a purchase with the server using the order id and the purchase record, and needs a
     * stored user. Success marks the order confirmed locally, broadcasts the token in
     * INAPP_PURCHASE_CONFIRM_RESPONSE and refreshes basic info. Failures use code 33.
     */
    private void confirmPurchase(final String inPurchaseOrderId,
                                 final String inPurchaseToken,
                                 final String inPurchaseReceipt) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        final ConfirmPurchaseRequest request = new ConfirmPurchaseRequest(user.getEmail(),
                                                                          user.getToken(),
                                                                          inPurchaseOrderId,
                                                                          inPurchaseReceipt);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.confirmPurchase(inPurchaseOrderId, true);

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.INAPP_PURCHASE_TOKEN", inPurchaseToken);

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "Application.INAPP_PURCHASE_CONFIRM_RESPONSE",
                                                         dataToSet);

                    updateBasicUserInfo();
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(33));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "confirmPurchase - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Buys a sticker for gold coins. Without a stored user it reports code 99 and sends no
     * request. Success runs the follow-up picked by inPurchaseType, then refreshes stickers and
     * basic info; failures use code 34.
     */
    private void buyStickerForGold(final String inStickerId,
                                   int inGoldCoins,
                                   final String inPurchaseType) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();
        if (user == null) {
            HashMap<String, String> dataToSet = new HashMap<>();
            dataToSet.put("AnyRequest.ERROR_ID", "User is NULL");
            dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(99));
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);

            return;
        }

        final BuyStickerForGoldCoins
                request =
                new BuyStickerForGoldCoins(user.getEmail(),
                                           user.getToken(),
                                           inStickerId,
                                           inGoldCoins);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {

                    // BurnGame refreshes coaches for this sticker, and WallGame reads the same id
                    // as a crest id. Any other type gets only the refresh below.
                    if (inPurchaseType.equals("BurnGame")) {
                        requestAllCoaches(inStickerId);

                    }
                    if (inPurchaseType.equals("WallGame")) {
                        try {
                            // Integer.parseInt throws for a non-numeric id, and the catch skips
                            // the crest refresh without reporting it.
                            int crestId = Integer.parseInt(inStickerId);
                            getWallDataByCrestId(crestId);
                        } catch (Exception ignore) {
                        }
                    }
                    updateUserStickersAndInfo(user);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(34));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "buyStickerForGold - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Same processing-flag handling as addFriend; success marks the row SERVER_UPDATED. Failures
     * use code 13.
     */
    private void rejectFriend(final int inRequestId, final String senderMail) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        dbManager.setFriendRequestProcessing(inRequestId, true);

        RejectFriendRequest request = new RejectFriendRequest(userToken, senderMail);

        final RejectFriendRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendRequestLocalStatus(inRequestId,
                                                             LocalStatus.SERVER_UPDATED);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(13));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "rejectFriend - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setFriendRequestProcessing(inRequestId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Fetches a friend's stickers by email. The stickers are stored; the needed-stickers string is
     * not stored and goes out only in the broadcast. Failures use code 9.
     */
    private void getFriendStickers(final String friendMail) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        FriendStickersWithNeedRequest
                request =
                new FriendStickersWithNeedRequest(userToken,
                                                  friendMail);

        final FriendStickersWithNeedRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateFriendStickers(finalReq.getFriendStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID", "DatabaseUpdated.FRIEND_STICKERS_UPDATED");
                    dataToSet.put("DatabaseUpdated.FRIEND_STICKERS_NEEDED", finalReq.getNeedStickers());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(9));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getFriendStickers - " + finalReq.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Sends an offer this user made. The local offer is flagged processing until the answer and
     * marked SERVER_UPDATED on success. The log line reads both list sizes, so both lists must be
     * non-null. Failures use code 4.
     */
    private void addOffer(final int inOfferId, String inReceiverMail, List<Sticker> inUserStickers,
                          List<Sticker> inFriendStickers) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        dbManager.setOfferProcessing(inOfferId, true);

        Log.d(LOG_TAG,
              "addOffer - mail: " + inReceiverMail +
                      " inUserStickers size: " +
                      inUserStickers.size() +
                      " inFriendStickers size: " +
                      inFriendStickers.size());

        SendOfferRequest request = new SendOfferRequest(userToken, inReceiverMail,
                                                        inUserStickers, inFriendStickers);

        final SendOfferRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateOfferLocalStatus(inOfferId, LocalStatus.SERVER_UPDATED);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(4));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "addOffer - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setOfferProcessing(inOfferId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Accepts an offer by its server id. Null sticker lists accept the offer as made; non-null
     * ones carry changed terms. Needs a stored user. Success marks the offer SERVER_UPDATED and
     * refetches offers and stickers; failures use code 2.
     */
    private void acceptOffer(final int inOfferId, String inOfferServerId,
                             List<Sticker> inUserStickers, List<Sticker> inFriendStickers) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = DatabaseManager.getInstance(getApplicationContext()).getUser();
        if (user == null) {
            return;
        }

        dbManager.setOfferProcessing(inOfferId, true);

        final AcceptOfferRequest
                request =
                new AcceptOfferRequest(user.getToken(), inOfferServerId, inUserStickers,
                                       inFriendStickers);

        final AcceptOfferRequest finalReq = request;
        final User finalUser = user;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    // Offers and stickers are both refetched directly, without the version checks
                    // update() would apply.
                    dbManager.updateOfferLocalStatus(inOfferId, LocalStatus.SERVER_UPDATED);
                    updateOffers(dbManager, finalUser);
                    updateUserStickers(finalUser);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(2));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "acceptOffer - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setOfferProcessing(inOfferId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Cancels an offer by server id, flagged processing until the answer; success marks it
     * SERVER_UPDATED. Failures use code 6.
     */
    private void cancelOffer(final int inOfferId, String inOfferServerId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        dbManager.setOfferProcessing(inOfferId, true);

        CancelOfferRequest request = new CancelOfferRequest(userToken, inOfferServerId);
        final CancelOfferRequest finalReq = request;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateOfferLocalStatus(inOfferId, LocalStatus.SERVER_UPDATED);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(6));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "cancelOffer - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setOfferProcessing(inOfferId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Same as cancelOffer but with the reject request; failures use code 14.
     */
    private void rejectOffer(final int inOfferId, String inOfferServerId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = DatabaseManager.getInstance(getApplicationContext()).getUserToken();

        dbManager.setOfferProcessing(inOfferId, true);

        RejectOfferRequest request = new RejectOfferRequest(userToken, inOfferServerId);
        final RejectOfferRequest finalReq = request;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateOfferLocalStatus(inOfferId, LocalStatus.SERVER_UPDATED);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(14));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "rejectOffer - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setOfferProcessing(inOfferId, false);
            }
        });
        addRequest(request);
    }

    /**
     * Sends a stored NFC offer with both sides' stickers and needs a stored user. Success deletes
     * the offer locally and refetches stickers. Failures use code 20.
     */
    private void sendNfcOffer(final NfcOffer inOffer) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = DatabaseManager.getInstance(getApplicationContext()).getUser();
        if (user == null) {
            return;
        }

        dbManager.setNfcOfferProcessing(inOffer.getId(), true);

        final SendNfcOfferRequest
                request =
                new SendNfcOfferRequest(user.getToken(), inOffer.getOfferSide(),
                                        inOffer.getFriendEmail(), inOffer.getOfferId(),
                                        inOffer.getUserStickers(), inOffer.getFriendStickers());

        final SendNfcOfferRequest finalReq = request;
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    Log.i(LOG_TAG, "sendNfcOffer - SUCCESS " + inOffer.toString());
                    Log.i(LOG_TAG, "sendNfcOffer - REQUEST " + finalReq.toString());
                    // Deleting on success keeps updateLocalChanges from sending the same NFC offer
                    // on the next pass.
                    dbManager.deleteNfcOffer(inOffer.getId());

                    updateUserStickers(user);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(20));

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    // A 404 answer also deletes the local offer, so it is not resent; other
                    // failures keep it for the next updateLocalChanges pass.
                    if (finalReq.getHttpError().getAcctualHttpStatus() == 404) {
                        dbManager.deleteNfcOffer(inOffer.getId());
                    }
                    Log.e(LOG_TAG, "sendNfcOffer - " + finalReq.getHttpError().getMessage());
                }

                dbManager.setNfcOfferProcessing(inOffer.getId(), false);
            }
        });
        addRequest(request);
    }

    /**
     * Places all stickers on the server and replaces the stored stickers with the answer. Failures
     * use code 11, shared with placeAllAlbumStickers and placeStickers.
     */
    private void placeAllStickers() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String userToken = dbManager.getUserToken();

        PlaceAllStickersRequest request = new PlaceAllStickersRequest(userToken);

        final PlaceAllStickersRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateStickers(finalReq.getStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID",
                                  "DatabaseUpdated.USER_STICKERS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(11));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "placeAllStickers - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Like placeAllStickers but limited to one album id, with the same reply and error code.
     */
    private void placeAllAlbumStickers(String inAlbumId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String userToken = dbManager.getUserToken();

        PlaceAllAlbumStickersRequest request = new PlaceAllAlbumStickersRequest(userToken, inAlbumId);

        final PlaceAllAlbumStickersRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateStickers(finalReq.getStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID",
                                  "DatabaseUpdated.USER_STICKERS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(11));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "placeAllAlbumStickers - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Fetches the user's stickers, replaces the stored ones, broadcasts USER_STICKERS_UPDATED and
     * saves a sticker version. The version saved is the one on inUser when the call was made.
     * Failures are not broadcast.
     */
    private void updateUserStickers(final User inUser) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);

        UserStickersRequest request = new UserStickersRequest(inUser.getToken());

        final UserStickersRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    Log.i(LOG_TAG, "UserStickersRequest - Success");
                    dbManager.updateStickers(finalReq.getStickers());

                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("DatabaseUpdated.UPDATED_ID",
                                  "DatabaseUpdated.USER_STICKERS_UPDATED");

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.DATABASE_UPDATED",
                                                         dataToSet);

                    dbManager.updateStickerVersion(inUser.getStickerVersion());
                }
            }
        });

        addRequest(request);
    }

    /**
     * One request per sticker. Only the request built for the last list item stores the returned
     * sticker list and broadcasts STICKERS_PLACED_SUCCESSFULLY. Example: for three stickers count
     * runs 1, 2, 3 and only the third has last true; if that third fails, no success broadcast is
     * sent even when the first two succeeded.
     */
    private void placeStickers(List<Sticker> inStickers) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String userToken = dbManager.getUserToken();

        int count = 0;
        PlaceStickerRequest request = null;

        for (Sticker placedSticker : inStickers) {
            count++;
            // last is fixed by position in the list when the request is built, not by the order in
            // which answers arrive.
            boolean lastItem = count == inStickers.size();

            final int inStickerId = placedSticker.getId();
            // The processing flag is set per sticker before its request is queued, and cleared in
            // its listener after either outcome.
            dbManager.setStickerProcessing(inStickerId, true);

            request = new
                      PlaceStickerRequest(userToken, placedSticker.getStickerId(),
                                          placedSticker.getTop(), placedSticker.getLeft());

            final PlaceStickerRequest finalReq = request;
            final boolean last = lastItem;
            request.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        dbManager.updateStickerLocalStatus(inStickerId,
                                                           LocalStatus.SERVER_UPDATED);
                        if (last) {
                            // Only this last answer's sticker list is written; earlier answers
                            // only mark their own sticker SERVER_UPDATED.
                            dbManager.updateStickers(finalReq.getStickers());

                            HashMap<String, String> dataToSet = new HashMap<>();
                            dataToSet.put("DatabaseUpdated.UPDATED_ID",
                                          "UpdateService.STICKERS_PLACED_SUCCESSFULLY");

                            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                                 "UpdateService.DATABASE_UPDATED",
                                                                 dataToSet);
                        }
                    } else {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                        dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(11));
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                        Log.e(LOG_TAG, "placeStickers - " + finalReq.getHttpError().getMessage());
                    }

                    dbManager.setStickerProcessing(inStickerId, false);
                }
            });
            addRequest(request);
        }
    }

    /**
     * Registers a push token and needs a stored user; otherwise nothing happens and nothing is
     * reported. Failures use code 19.
     */
    private void sendFirebaseToken(String inFirebaseToken) {
        final User user = DatabaseManager.getInstance(getApplicationContext()).getUser();
        if (user != null) {
            AddAndroidTokenRequest request = new AddAndroidTokenRequest(inFirebaseToken,
                                                                        user.getToken());
            final AddAndroidTokenRequest finalReq = request;
            request.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "Application.FIREBASE_TOKEN_REQUEST_SUCCESSFUL");
                    } else {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                        dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(19));
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "AnyRequest.REQUEST_ERROR",
                                                             dataToSet);
                        Log.e(LOG_TAG, "sendFirebaseToken - " + finalReq.getHttpError().getMessage());
                    }
                }
            });

            addRequest(request);
        }
    }

    private void sendDeviceToken(String inTokenType) {
        final User user = DatabaseManager.getInstance(getApplicationContext()).getUser();

        // Sends only when a user is stored and its getPushyToken is non-empty; otherwise it just
        // logs.
        if (user != null && !user.getPushyToken().isEmpty()) {
            Log.i(LOG_TAG, "sendDeviceToken - tokenType: " + inTokenType);

            AddDeviceTokenRequest request = new AddDeviceTokenRequest(user.getPushyToken(), user.getToken(), inTokenType);
            final AddDeviceTokenRequest finalReq = request;

            request.setRequestFinishedListener(new RequestFinishedListener() {
                @Override
                public void requestFinished() {
                    if (this.isSuccessStatus()) {
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "Application.DEVICE_TOKEN_REQUEST_SUCCESSFUL");
                        Log.i(LOG_TAG, "sendDeviceToken - Success");
                    } else {
                        HashMap<String, String> dataToSet = new HashMap<>();
                        dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                        dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(17));
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                        Log.e(LOG_TAG, "sendDeviceToken - " + finalReq.getHttpError().getMessage());
                    }
                }
            });

            addRequest(request);
        } else {
            Log.i(LOG_TAG, "sendDeviceToken - user IS NULL");
        }
    }

    /**
     * Uploads a new user image from the given path. Success runs update() and sends USER_UPDATED;
     * failures use code 8.
     */
    private void changeUserImage(String inUserImagePath) {
        String userToken = DatabaseManager.getInstance(getApplicationContext()).getUserToken();
        ChangeUserImageRequest request = new ChangeUserImageRequest(userToken, inUserImagePath);

        final ChangeUserImageRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    update();
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.USER_UPDATED");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(8));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "changeUserImage - " + finalReq.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Changes username and password. Success stores the returned token with the new username and
     * password, keeping the stored password when inNewPassword is null, then runs update().
     * USER_TOKEN_CHANGED is sent when the returned token differs from the old one. Failures use
     * code 7.
     */
    private void changeUserDetails(final String inNewUsername, final String inNewPassword,
                                   String inOldPassword) {
        final String userToken = DatabaseManager.getInstance(getApplicationContext()).getUserToken();
        ChangeUserDetailsRequest
                request =
                new ChangeUserDetailsRequest(userToken, inNewUsername,
                                             inNewPassword, inOldPassword);

        final ChangeUserDetailsRequest finalReq = request;

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
                    dbManager.updateTokenAndPassword(finalReq.getUser().getToken(), inNewUsername,
                            inNewPassword != null ? inNewPassword : dbManager.getUser().getPassword());
                    update();
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.USER_UPDATED");
                    // userToken was read before the request, so this compares the old token with
                    // the new one.
                    if (!userToken.equals(finalReq.getUser().getToken())) {
                        BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                             "UpdateService.USER_TOKEN_CHANGED");
                    }
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(7));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "changeUserDetails - " + finalReq.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Refetches basic info for the stored user and writes it through the database's
     * updateBasicUserInfo, not updateUser. Failures use code 21, like updateServerChanges.
     */
    private void updateBasicUserInfo() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();
        if (user == null) {
            return;
        }

        UserBasicInfoRequest req = new UserBasicInfoRequest(user.getToken(), user.getPassword());
        final UserBasicInfoRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updateBasicUserInfo(finalReq.getUser());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "DatabaseUpdated.USER_BASIC_INFO_UPDATED");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(21));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "updateBasicUserInfo - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Invites an opponent to a tap game. Like every tap-game call, it needs a stored user and
     * sends its token and getPushyToken.
     */
    private void sendGameInvite(String inOpponent) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final GameInvitationRequest req = new GameInvitationRequest(user.getToken(), user.getPushyToken(), inOpponent);
        final GameInvitationRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendGameInvite - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * The argument is the gameId parsed from TAP_REQUEST_DATA. Only failures are reported; success
     * sends nothing.
     */
    private void sendRejectGameInvite(String inOpponent) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final RejectGameInvitationRequest req = new RejectGameInvitationRequest(user.getToken(), user.getPushyToken(), inOpponent);
        final RejectGameInvitationRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (!this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendRejectGameInvite - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Success answers with the game data in RESPONSE_TAP_GAME_INVITE, the same action the invite
     * uses.
     */
    private void sendAcceptGameInvite(String inOpponent) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final AcceptGameInvitationRequest req = new AcceptGameInvitationRequest(user.getToken(), user.getPushyToken(), inOpponent);
        final AcceptGameInvitationRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendAcceptGameInvite - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Asks for a game's status; the answer comes through RESPONSE_TAP_GAME_INVITE like the other
     * tap calls.
     */
    private void sendGetStatus(String inGameId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final GameStatusRequest req = new GameStatusRequest(user.getToken(), user.getPushyToken(), inGameId);
        final GameStatusRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendGetStatus - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Quitting reports only failures, like the reject call.
     */
    private void sendQuitGame(String inGameId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final SendQuitGameRequest req = new SendQuitGameRequest(user.getToken(), user.getPushyToken(), inGameId);
        final SendQuitGameRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (!this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendQuitGame - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Sends the two chosen sticker ids for the game; the answer's game data is broadcast.
     */
    private void sendMyStickersGame(String inGameId, String inSid1, String inSid2) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final SendMyStickersRequest
                req =
                new SendMyStickersRequest(user.getToken(), user.getPushyToken(), inGameId, inSid1,
                                          inSid2);
        final SendMyStickersRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendMyStickersGame - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Sends the four active field values for the game; the answer's game data is broadcast.
     */
    private void sendMyActiveFieldsGame(String inGameId, String inA1, String inA2, String inB1,
                                        String inB2) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final SendMyActiveFields
                req =
                new SendMyActiveFields(user.getToken(), user.getPushyToken(), inGameId, inA1,
                                       inA2, inB1, inB2);
        final SendMyActiveFields finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendMyActiveFieldsGame - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Sends one move for the game; the answer's game data is broadcast.
     */
    private void sendMyMoveGame(String inGameId, String inMove) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final User user = dbManager.getUser();

        if (user == null) {
            return;
        }

        final SendMyMoveRequest
                req =
                new SendMyMoveRequest(user.getToken(), user.getPushyToken(), inGameId, inMove);
        final SendMyMoveRequest finalReq = req;
        req.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("Application.TAP_RESPONSE_DATA", finalReq.getGameData());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_TAP_GAME_INVITE", dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", finalReq.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(22));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendMyMoveGame - " + finalReq.getHttpError().getMessage());
                }
            }
        });

        addRequest(req);
    }

    /**
     * Fetches legal text by sid, without user or token; the answer goes out as LEGAL_DATA_ARRAY.
     * Failures use code 23.
     */
    private void sendLegalDataRequest(String inDataSid) {
        final TermsAndConditionsRequest ticRequest = new TermsAndConditionsRequest(inDataSid);

        ticRequest.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_LEGAL_DATA",
                                                         "UpdateService.LEGAL_DATA_ARRAY",
                                                         ticRequest.getLegalData());
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", ticRequest.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(23));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendLegalDataRequest - " + ticRequest.getHttpError().getMessage());
                }
            }
        });

        addRequest(ticRequest);
    }

    /**
     * Fetches a share link for a resource. The reply echoes the request's id and type with the
     * link, so a receiver can match it to what it asked for. Failures use code 24.
     */
    private void getShareLink(String inResourceId, String inResourceType) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();

        final ShareRefLinkRequest request = new ShareRefLinkRequest(token, inResourceId, inResourceType);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("UpdateService.SHARE_LINK_ID", request.getResourceId());
                    dataToSet.put("UpdateService.SHARE_LINK_TYPE", request.getResourceType());
                    dataToSet.put("UpdateService.SHARE_LINK_RESULT_DATA", request.getRefLink());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.SHARE_LINK_ACQUIRED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(24));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getShareLink - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Requests a key for the given type; the reply carries the key and the type. Failures use code
     * 25.
     */
    private void getAdMobSecretKey(String inAdMobType) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();

        final AdMobCreateRequest request = new AdMobCreateRequest(token, inAdMobType);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("UpdateService.AD_MOB_SECRET_KEY", request.getSecretKey());
                    dataToSet.put("UpdateService.AD_MOB_TYPE", request.getAdMobType());

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.AD_MOB_SECRET_KEY_ACQUIRED",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(25));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getAdMobSecretKey - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Reports with a key from getAdMobSecretKey, a custom key and the type. Success broadcasts
     * with an empty map; failures use code 26.
     */
    private void sendAdMobReport(String inAdMobType, String inSecretKey, String inCustomKey) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();

        final AdMobReportRequest
                request =
                new AdMobReportRequest(inSecretKey, token, inCustomKey, inAdMobType);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    HashMap<String, String> dataToSet = new HashMap<>();

                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.AD_MOB_REPORT_SENT_SUCCESSFULLY",
                                                         dataToSet);
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(26));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendAdMobReport - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Creates a game from credit, sticker ids and count; the reply holds the game data as a
     * parcelable extra. Failures use code 27.
     */
    private void sendLWCreateRequest(final int credit, final long[] stickers, final int count) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        final String userToken = DatabaseManager.getInstance(getApplicationContext()).getUserToken();
        final LWCreateGameRequest
                request =
                new LWCreateGameRequest(userToken, credit, stickers, count);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_LW_CREATE_GAME",
                                                         "UpdateService.LW_GAME_DATA_PARCELABLE",
                                                         request.getGameData());

                    Log.i(LOG_TAG, "sendLWCreateRequest - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(27));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendLWCreateRequest - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Plays a round with the full game data, and the reply holds the updated game data; failures
     * use code 29.
     */
    private void sendLWPlayRequest(LWGameData lwGameData) {
        final String userToken = DatabaseManager.getInstance(this).getUserToken();
        final PlayLWGameRequest request = new PlayLWGameRequest(userToken, lwGameData);

        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                         "UpdateService.RESPONSE_LW_PLAY_GAME",
                                                         "UpdateService.LW_GAME_DATA_PARCELABLE",
                                                         request.getGameData());

                    Log.i(LOG_TAG, "sendLWPlayRequest - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(29));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "sendLWPlayRequest - " + request.getHttpError().getMessage());
                }
            }
        });

        addRequest(request);
    }

    /**
     * Bypasses httpWorker and queues one image straight on imageWorker, with PRIMARY priority and
     * FIRST_CLASS classification, cropped to the given rectangle. The service is set as the
     * request's context before it is queued.
     */
    private void addPriorityImageRequest(String path,
                                         String url,
                                         int cropX,
                                         int cropY,
                                         int cropWidth,
                                         int cropHeight,
                                         double stickerVersion) {
        ImageRequest
                pRequest =
                new ImageWithCropRequest(url,
                                         path,
                                         ImageRequest.ImagePriority.PRIMARY,
                                         cropX,
                                         cropY,
                                         cropWidth,
                                         cropHeight,
                                         true,
                                         ImageRequest.RequestClassification.FIRST_CLASS,
                                         stickerVersion);

        pRequest.setContext(this);

        imageWorker.addRequest(pRequest);
    }

    /**
     * Either pushes local walls or pulls server walls, never both in one call: any unsynced wall
     * means push only, and none means fetch all.
     */
    public void syncStickerWalls() {
        DatabaseManager manager = DatabaseManager.getInstance(getApplicationContext());
        List<StickerWall> stickerWalls = manager.getAllUnsyncedStickerWalls();
        if (stickerWalls.size() > 0) {
            updateAllUnsyncedStickerWalls();
        } else {
            getAllStickerWallData();
        }
    }

    /**
     * Stores the rankings and also sends them in the broadcast as a serializable extra. Failures
     * use code 40.
     */
    public void getPlayerRankings() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(this);
        String token = dbManager.getUserToken();
        final GetPlayerRankingRequest request = new GetPlayerRankingRequest(token);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    dbManager.updatePlayerRankings(request.getPlayerRanks());
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.RESPONSE_GET_PLAYER_RANKINGS", "Application.PLAYER_RANKING_DATA_SERIALIZABLE", request.getPlayerRanks());
                    Log.i(LOG_TAG, "getPlayerRankings - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(40));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getPlayerRankings - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Needs no token. A non-null raw answer is cached through SharedPreferencesProvider, and the
     * parsed table is broadcast on any success. Failures use code 39.
     */
    public void getWorldCupDataTable() {
        final GetWorldCupDataTableRequest request = new GetWorldCupDataTableRequest();
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    if (request.getRawResponse() != null) {
                        SharedPreferencesProvider.getInstance().setWorldCupTable(request.getRawResponse());
                    }
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_GET_WC_TABLE_DATA", "UpdateService.WC_TABLE_DATA_SERIALIZABLE", request.getTableResponse());
                    Log.i(LOG_TAG, "getWorldCupDataTable - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(39));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getWorldCupDataTable - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Each returned wall is created or updated locally. The broadcast goes out even when the data
     * is null. Failures use code 37.
     */
    public void getAllStickerWallData() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String token = dbManager.getUserToken();
        final GetAllCrestRequest request = new GetAllCrestRequest(token);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    if (request.getAllStickerData() != null) {
                        for (StickerWall wall : request.getAllStickerData().getStickers()) {
                            dbManager.createOrUprateStickerWall(wall);
                        }
                    }
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA", "UpdateService.ALL_STICKER_WALL_DATA_SERIALIZABLE", request.getAllStickerData());
                    Log.i(LOG_TAG, "getAllStickerWallData - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(37));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getAllStickerWallData - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Fetches one wall by crest id, stores it and broadcasts it. Failures use code 38.
     */
    public void getWallDataByCrestId(int crestId) {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String token = dbManager.getUserToken();
        final GetCrestByIdRequest request = new GetCrestByIdRequest(crestId, token);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    StickerWall userData = request.getStickerWall();
                    dbManager.createOrUprateStickerWall(userData);
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_DW_GET_CREST_DATA", "UpdateService.WALL_SERIALIZABLE", request.getStickerWall());
                    Log.i(LOG_TAG, "getWallDataByCrestId - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(38));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "getWallDataByCrestId - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Sends one wall; a null wall reports code 36 with an empty message and sends nothing. On
     * success the wall is reread from the database by the request's sticker id, raised by one,
     * marked synced and saved. Example: a wall passed in at version 4 is sent as 5; if the
     * database still holds 4, it is saved as 5 and synced.
     */
    public void updateStickerWall(StickerWall stickerWall) {
        if (stickerWall == null) {
            HashMap<String, String> dataToSet = new HashMap<>();
            dataToSet.put("AnyRequest.ERROR_ID", "");
            dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(36));
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
            return;
        }
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String token = dbManager.getUserToken();
        // setVer changes the object the caller sent, and that same object goes into the request.
        stickerWall.setVer(stickerWall.getVer() + 1);
        final UpdateCrestRequest request = new UpdateCrestRequest(stickerWall, token);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    StickerWall wall = dbManager.getStickerWallById(request.getStickerId());
                    wall.setVer(wall.getVer() + 1);
                    wall.setSynced(true);
                    dbManager.createOrUprateStickerWall(wall);
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_DW_UPDATE_CREST_DATA", "UpdateService.WALL_SERIALIZABLE", wall);
                    Log.i(LOG_TAG, "updateStickerWall - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(36));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "updateStickerWall - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Sends every unsynced wall in one request, each with its version raised by one. On success
     * the unsynced walls are read again from the database, marked synced, raised by one and saved.
     * An empty list is still sent. Failures use code 35.
     */
    public void updateAllUnsyncedStickerWalls() {
        final DatabaseManager dbManager = DatabaseManager.getInstance(getApplicationContext());
        String token = dbManager.getUserToken();
        List<StickerWall> userUnsyncedWalls = dbManager.getAllUnsyncedStickerWalls();
        for (StickerWall wall : userUnsyncedWalls) {
            // Raising versions on the objects in this list affects only what is sent; the database
            // is not written here.
            wall.setVer(wall.getVer() + 1);
        }
        final UpdateAllCrestRequest request = new UpdateAllCrestRequest(userUnsyncedWalls, token);
        request.setRequestFinishedListener(new RequestFinishedListener() {
            @Override
            public void requestFinished() {
                if (this.isSuccessStatus()) {
                    // The list reread here comes from the database, not the one that was sent.
                    List<StickerWall> userUnsyncedWalls = dbManager.getAllUnsyncedStickerWalls();
                    for (StickerWall wall : userUnsyncedWalls) {
                        wall.setSynced(true);
                        wall.setVer(wall.getVer() + 1);
                        dbManager.createOrUprateStickerWall(wall);

                    }
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.RESPONSE_DW_UPDATE_CREST_LIST_DATA");
                    Log.i(LOG_TAG, "updateAllUnsyncedStickerWalls - REQUEST SUCCESS");
                } else {
                    HashMap<String, String> dataToSet = new HashMap<>();
                    dataToSet.put("AnyRequest.ERROR_ID", request.getHttpError().getMessage());
                    dataToSet.put("AnyRequest.ERROR_CODE", String.valueOf(35));
                    BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "AnyRequest.REQUEST_ERROR", dataToSet);
                    Log.e(LOG_TAG, "updateAllUnsyncedStickerWalls - " + request.getHttpError().getMessage());
                }
            }
        });
        addRequest(request);
    }

    /**
     * Copies logcat output into logs/logStickers.txt under the default storage directory, on a
     * background thread named WriteLogcatLogs. If the directory can't be found or the folder can't
     * be created, it ends without writing.
     */
    private void writeLog() {
        Thread logsThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        String filePath = "";
                        try {
                            filePath = FileUtils.getDefaultStorageDirectory() + "/logs";
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "writeLog - " + ex.getMessage(), ex);
                            return;
                        }

                        File logFolder = new File(filePath);
                        if (!logFolder.exists()) {
                            if (!logFolder.mkdirs()) {
                                return;
                            }
                        }
                        final File file = new File(logFolder + "/logStickers.txt");

                        // If createNewFile fails, the error is logged and work continues;
                        // FileWriter in append mode can still create the file.
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                Log.e(LOG_TAG + " - createNewFile", e.toString());
                            }
                        }

                        try {
                            boolean older = false;
                            // KITKAT is API 19. On it and older, logcat is run once with -d, which
                            // dumps and exits. Every copied line is followed by a line with the
                            // copy time, not the time the entry was logged.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                older = true;
                            }

                            if (older) {
                                Process
                                        process =
                                        Runtime.getRuntime().exec("logcat -dv uk.co.zenvovik.premierleague:E");
                                BufferedReader
                                        bufferedReader =
                                        new BufferedReader(new InputStreamReader(process.getInputStream()));

                                // Append mode keeps earlier dumps in the file.
                                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

                                String line = "";

                                while ((line = bufferedReader.readLine()) != null) {
                                    buf.append(line);
                                    buf.newLine();
                                    buf.append(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) + " (LOG ENTRY TIME)");
                                    buf.newLine();
                                }
                                buf.close();
                            } else {
                                // Newer versions start a logcat process that writes and rotates
                                // the file itself; the service neither waits for it nor keeps a
                                // handle to it. -v time adds a timestamp to each entry, and
                                // getLogFilter's text is passed as the filter.
                                String command[] = new String[]{
                                        "logcat",
                                        "-v",
                                        "time",
                                        "-f",
                                        file.getAbsolutePath(),
                                        "-r",
                                        Integer.toString(500),
                                        "-n",
                                        Integer.toString(10),
                                        getLogFilter()
                                }; // this means store 10 files collectively making 5MB

                                Runtime.getRuntime().exec(command);
                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG + " - writeLog", e.toString());
                        }
                    }
                }, "WriteLogcatLogs");
        logsThread.start();
    }

    /**
     * Each Tag:S entry sets that tag to silent, so the listed tags are left out of the log file
     * while other tags keep their default level.
     */
    private String getLogFilter() {
        String LOG_TAG_FILTER =
                "InjectionManager:S " +
                        "OpenGLRenderer:S " +
                        "System.out:S " +
                        "art:S " +
                        "cutils-trace:S " +
                        "dex2oat:S " +
                        "libEGL:S " +
                        "libc:S " +
                        "ViewRootImpl:S " +
                        "AbsListView:S " +
                        "MotionRecognitionManager:S " +
                        "mali_winsys:S " +
                        "google-breakpad:S ";

        return LOG_TAG_FILTER;
    }

    private Context getContext() {
        return this;
    }

    /**
     * Callbacks from the network test worker. Both network changes are broadcast, but only
     * onOnline acts, and only when the last update found the device offline.
     */
    private NetworkConnectionStateListener networkConnectionStateListener = new NetworkConnectionStateListener() {
        public boolean stopThread = false;

        @Override
        public void onOnline() {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                 "Application.NETWORK_CONNECTED");
            // offline is set only by update(), so after a network loss it stays false until an
            // update pass runs; an onOnline before such a pass does not trigger update().
            if (offline) {
                update();
            }
        }

        @Override
        public void onOffline() {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
                                                 "Application.NETWORK_DISCONNECTED");
        }

        // Returns the service's stopNetworkListenerThread, which onDestroy sets.
        @Override
        public boolean threadShouldStop() {
            return stopNetworkListenerThread;
        }
    };

    /**
     * Body of the 30-minute schedule. It runs on the scheduler's single thread, so update() here
     * competes with receiver calls through the inUpdate guard.
     */
    Runnable updateJob = new Runnable() {
        public void run() {
            Log.i(LOG_TAG, "update - Auto update");
            update();
            Log.i(LOG_TAG, "update - Auto update done");
        }
    };
}

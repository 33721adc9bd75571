/*
 * Holds the string constants used as intent actions and extra keys across the app, plus static
 * helpers that build an Intent from an action and optional extras and send it. Each
 * sendBroadcastMessage overload delivers through LocalBroadcastManager, so only receivers
 * registered with that in-process manager see the message. sendOrderedBroadcastMessage goes
 * through the Context as a system ordered broadcast limited to holders of PERM_PRIVATE. A sender
 * pairs an action constant with extra-key constants from this class, and the receiver reads each
 * extra back by the same constant and with the getter that matches the overload used. The class
 * holds no mutable state; the manager singleton is looked up on every call.
 */
package uk.co.zenvovik.premierleague.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * All members are static. Receivers match intents by exact equality of the action string, so the
 * text before the dot is only part of the value and two constants with equal text would be the
 * same action.
 */
public class BroadcastHelper {
	
	/**
	 * Status and result actions come first, mixed with extra keys such as AD_MOB_SECRET_KEY or
	 * SOUND_FILE_ID; whether a constant is an action or a key depends only on where callers use
	 * it.
	 */
	public static final String USER_UPDATED = "UpdateService.USER_UPDATED";
	public static final String USER_IS_LOGGED = "UpdateService.USER_IS_LOGGED";
	public static final String AD_MOB_SECRET_KEY_ACQUIRED = "UpdateService.AD_MOB_SECRET_KEY_ACQUIRED";
	public static final String SHARE_LINK_ACQUIRED = "UpdateService.SHARE_LINK_ACQUIRED";
	public static final String USER_TOKEN_CHANGED = "UpdateService.USER_TOKEN_CHANGED";
	public static final String USER_LOGOUT_DONE = "UpdateService.USER_LOGOUT_DONE";
	public static final String REGISTRATION_FAILED = "UpdateService.REGISTRATION_FAILED";
	public static final String VALIDATION_FAILED = "UpdateService.VALIDATION_FAILED";
	public static final String STICKERS_PLACED_SUCCESSFULLY = "UpdateService.STICKERS_PLACED_SUCCESSFULLY";
	public static final String DATABASE_UPDATED = "UpdateService.DATABASE_UPDATED";
	/**
	 * These values use a different prefix from the neighbouring constants but are matched the same
	 * way, as whole strings.
	 */
	public static final String IMAGE_DOWNLOADED = "ImageService.IMAGE_DOWNLOADED";
	public static final String STICKER_IMAGE_DOWNLOAD_STARTED = "ImageService.STICKER_IMAGE_DOWNLOAD_STARTED";
	public static final String PLAY_SOUND = "SoundService.PLAY_SOUND";
	/**
	 * Keys for Serializable payloads sent through the Serializable overload must be read back with
	 * getSerializableExtra and cast by the receiver.
	 */
	public static final String WC_TABLE_DATA_SERIALIZABLE = "UpdateService.WC_TABLE_DATA_SERIALIZABLE";
	public static final String ALL_STICKER_WALL_DATA_SERIALIZABLE = "UpdateService.ALL_STICKER_WALL_DATA_SERIALIZABLE";
	public static final String INVITATION_COUNT = "UpdateService.INVITATION_COUNT";
	/**
	 * A key for a value put through the Parcelable overload is read back with getParcelableExtra.
	 */
	public static final String LW_GAME_DATA_PARCELABLE = "UpdateService.LW_GAME_DATA_PARCELABLE";
	/**
	 * If this key is used with the ArrayList overload, its elements must be Parcelable, because
	 * that overload stores the list with putParcelableArrayListExtra.
	 */
	public static final String LEGAL_DATA_ARRAY = "UpdateService.LEGAL_DATA_ARRAY";
	public static final String OFFLINE_MODE = "UpdateService.OFFLINE_MODE";
	public static final String SHOULD_UPDATE_MAIN_SCREEN_COUNT = "UpdateService.SHOULD_UPDATE_MAIN_SCREEN_COUNT";
	public static final String SET_MULTIPLE_PROFILE_NOTIFICATION = "UpdateService.SET_MULTIPLE_PROFILE_NOTIFICATION";
	public static final String CANCEL_MULTIPLE_PROFILE_NOTIFICATION = "UpdateService.CANCEL_MULTIPLE_PROFILE_NOTIFICATION";
	/**
	 * The ADD_PRIORITY_IMAGE_* keys are extra names that are meant to travel together in one
	 * intent; each receiver reads the ones it needs by these exact constants.
	 */
	public static final String ADD_PRIORITY_IMAGE_REQUEST= "UpdateService.ADD_PRIORITY_IMAGE_REQUEST";
	public static final String ADD_PRIORITY_IMAGE_CROP_WIDTH= "UpdateService.ADD_PRIORITY_IMAGE_CROP_WIDTH";
	public static final String ADD_PRIORITY_IMAGE_CROP_HEIGHT= "UpdateService.ADD_PRIORITY_IMAGE_CROP_HEIGHT";
	public static final String ADD_PRIORITY_IMAGE_CROP_X= "UpdateService.ADD_PRIORITY_IMAGE_CROP_X";
	public static final String ADD_PRIORITY_IMAGE_CROP_Y= "UpdateService.ADD_PRIORITY_IMAGE_CROP_Y";
	public static final String ADD_PRIORITY_IMAGE_P_URL= "UpdateService.ADD_PRIORITY_IMAGE_P_URL";
	public static final String ADD_PRIORITY_IMAGE_P_PATH= "UpdateService.ADD_PRIORITY_IMAGE_P_PATH";
	public static final String ADD_PRIORITY_IMAGE_STICKER_VERSION= "UpdateService.ADD_PRIORITY_IMAGE_STICKER_VERSION";
	public static final String SOUND_FILE_ID= "PlaySoundData.SOUND_FILE_ID";
	/**
	 * The value here does not spell out the constant's name, so code must refer to the constant
	 * and never retype the string.
	 */
	public static final String STICKER_WALL_SERIALIZABLE = "UpdateService.WALL_SERIALIZABLE";
	public static final String IMAGE_NAME_ID = "ImageDownloaded.IMAGE_NAME_ID";
	public static final String AD_MOB_CUSTOM_KEY= "UpdateService.AD_MOB_CUSTOM_KEY";
	public static final String AD_MOB_TYPE = "UpdateService.AD_MOB_TYPE";
	public static final String AD_MOB_SECRET_KEY = "UpdateService.AD_MOB_SECRET_KEY";
	public static final String AD_MOB_REPORT_SENT_SUCCESSFULLY = "UpdateService.AD_MOB_REPORT_SENT_SUCCESSFULLY";
	public static final String RESPONSE_GET_INVITATIONS = "UpdateService.RESPONSE_GET_INVITATIONS";
	public static final String RESPONSE_GET_WC_TABLE_DATA = "UpdateService.RESPONSE_GET_WC_TABLE_DATA";
	public static final String RESPONSE_SEND_INVITATIONS = "UpdateService.RESPONSE_SEND_INVITATIONS";
	public static final String RESPONSE_LW_CREATE_GAME = "UpdateService.RESPONSE_LW_CREATE_GAME";
	public static final String RESPONSE_LW_PLAY_GAME = "UpdateService.RESPONSE_LW_PLAY_GAME";
	public static final String RESPONSE_LW_GET_ASSETS = "UpdateService.RESPONSE_LW_GET_ASSETS";
	public static final String RESPONSE_LEGAL_DATA = "UpdateService.RESPONSE_LEGAL_DATA";
	public static final String RESPONSE_TAP_GAME_INVITE = "UpdateService.RESPONSE_TAP_GAME_INVITE";
	public static final String RESPONSE_DW_GET_ALL_CREST_DATA = "UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA";
	public static final String RESPONSE_DW_GET_CREST_DATA = "UpdateService.RESPONSE_DW_GET_CREST_DATA";
	public static final String RESPONSE_DW_UPDATE_CREST_DATA = "UpdateService.RESPONSE_DW_UPDATE_CREST_DATA";
	public static final String RESPONSE_DW_UPDATE_CREST_LIST_DATA = "UpdateService.RESPONSE_DW_UPDATE_CREST_LIST_DATA";
	public static final String RESPONSE_DELETE_FRIEND = "UpdateService.RESPONSE_DELETE_FRIEND";
	/**
	 * Actions from here down carry a different prefix from the ones above; only the full string
	 * matters for matching.
	 */
	public static final String FRIEND_SEARCH_RESULT_UPDATED = "DatabaseUpdated.FRIEND_SEARCH_RESULT_UPDATED";
	
	public static final String FRIENDS_UPDATED = "DatabaseUpdated.FRIENDS_UPDATED";
	public static final String FRIENDS_REQUESTS_UPDATED = "DatabaseUpdated.FRIENDS_REQUESTS_UPDATED";
	public static final String OFFERS_UPDATED = "DatabaseUpdated.OFFERS_UPDATED";
	public static final String NOTIFICATIONS_UPDATED = "DatabaseUpdated.NOTIFICATIONS_UPDATED";
	public static final String ALBUMS_UPDATED = "DatabaseUpdated.ALBUMS_UPDATED";
	public static final String USER_INFO_UPDATED = "DatabaseUpdated.USER_INFO_UPDATED";
	public static final String USER_BASIC_INFO_UPDATED = "DatabaseUpdated.USER_BASIC_INFO_UPDATED";
	public static final String FRIEND_STICKERS_UPDATED = "DatabaseUpdated.FRIEND_STICKERS_UPDATED";
	public static final String FRIEND_STICKERS_NEEDED = "DatabaseUpdated.FRIEND_STICKERS_NEEDED";
	public static final String NEW_BAG_UPDATED = "DatabaseUpdated.NEW_BAG_UPDATED";

	//database updated actions extras
	public static final String UPDATED_ID = "DatabaseUpdated.UPDATED_ID";
	/**
	 * Key whose value differs in prefix from the actions around it; receivers read it by the
	 * constant.
	 */
	public static final String STICKER_IMAGE_COUNTER = "ImageDownloaded.STICKER_IMAGE_COUNTER";
	public static final String USER_STICKERS_UPDATED = "DatabaseUpdated.USER_STICKERS_UPDATED";
	public static final String STICKERS_UPDATED = "DatabaseUpdated.STICKERS_UPDATED";
	
	//update service actions extras
	public static final String SHARE_LINK_TYPE = "UpdateService.SHARE_LINK_TYPE";
	/**
	 * Extra keys read by the code that handles the UpdateService-prefixed requests; senders must
	 * put them under exactly these strings.
	 */
	public static final String SHARE_LINK_RESULT_DATA = "UpdateService.SHARE_LINK_RESULT_DATA";
	public static final String SHARE_LINK_ID = "UpdateService.SHARE_LINK_ID";
	public static final String STICKER_ID = "UpdateService.STICKER_ID";
	public static final String SEND_INVITATIONS_EMAIL_LIST = "UpdateService.SEND_INVITATIONS_EMAIL_LIST";
	/**
	 * The stored text differs from the constant name, since FRIENDS became FRIEND, so always use
	 * the constant.
	 */
	public static final String FRIENDS_SEARCH_QUERY_ID = "UpdateService.FRIEND_SEARCH_QUERY_ID";
	public static final String FRIEND_REQUEST_MAIL_ID = "UpdateService.FRIEND_REQUEST_MAIL_ID";
	public static final String LEGAL_DATA_SID = "UpdateService.LEGAL_DATA_SID";
	public static final String CREST_ID = "UpdateService.CREST_ID";
	public static final String ALBUM_ID = "UpdateService.ALBUM_ID";
	/**
	 * The key's text differs from its short constant name; a receiver reading a typed "MOVE"
	 * string would find nothing.
	 */
	public static final String MOVE = "UpdateService.TAP_GAME_MOVE";
	public static final String OPPONENT_MAIL = "UpdateService.TAP_GAME_OPPONENT_MAIL";
	public static final String SID1 = "UpdateService.TAP_GAME_SID1";
	public static final String SID2 = "UpdateService.TAP_GAME_SID2";

	//broadcast action strings
	public static final String REQUEST_NEW_BAG = "Application.REQUEST_NEW_BAG";
	public static final String REQUEST_BUY_STICKER = "Application.REQUEST_BUY_STICKER";
	public static final String REQUEST_BUY_BAG = "Application.REQUEST_BUY_BAG";
	public static final String REQUEST_CHANGE_USER_DETAILS = "Application.REQUEST_CHANGE_USER_DETAILS";
	public static final String REQUEST_CHANGE_USER_PICTURE = "Application.REQUEST_CHANGE_USER_PICTURE";
	public static final String REQUEST_TOKEN_VALIDATION = "Application.REQUEST_TOKEN_VALIDATION";
	public static final String REQUEST_UPDATE_USER_INFO_BASIC = "Application.REQUEST_UPDATE_USER_INFO_BASIC";
	public static final String REQUEST_SEND_DEVICE_TOKEN = "Application.REQUEST_SEND_DEVICE_TOKEN";
	public static final String REQUEST_SEND_FIREBASE_TOKEN = "Application.REQUEST_SEND_FIREBASE_TOKEN";
	public static final String REQUEST_SEND_FACEBOOK_TOKEN = "Application.REQUEST_SEND_FACEBOOK_TOKEN";
	public static final String REQUEST_LOGOUT = "Application.REQUEST_LOGOUT";
	public static final String REQUEST_GET_PLAYER_RANKINGS = "Application.REQUEST_GET_PLAYER_RANKINGS";
	public static final String REQUEST_LOGIN = "Application.REQUEST_LOGIN";
	public static final String REQUEST_REGISTER_USER = "Application.REQUEST_REGISTER_USER";
	public static final String BG_REQUEST_BURN_STICKERS = "Application.BG_REQUEST_BURN_STICKERS";
	public static final String BG_REQUEST_GET_ALL_COACHES = "Application.BG_REQUEST_GET_ALL_COACHES";
	public static final String BG_RESPONSE_BURN_STICKERS = "Application.BG_RESPONSE_BURN_STICKERS";
	public static final String BG_RESPONSE_GET_ALL_COACHES = "Application.BG_RESPONSE_GET_ALL_COACHES";
	public static final String BG_GAME_DATA_PARCELABLE = "Application.BG_GAME_DATA_PARCELABLE";
	public static final String RESPONSE_GET_PLAYER_RANKINGS = "Application.RESPONSE_GET_PLAYER_RANKINGS";
	public static final String RESPONSE_BUY_STICKER = "Application.RESPONSE_BUY_STICKER";
	public static final String PLAYER_RANKING_DATA_SERIALIZABLE = "Application.PLAYER_RANKING_DATA_SERIALIZABLE";
	public static final String NETWORK_CONNECTED = "Application.NETWORK_CONNECTED";
	public static final String NETWORK_DISCONNECTED = "Application.NETWORK_DISCONNECTED";
	public static final String DEVICE_TOKEN_REQUEST_SUCCESSFUL = "Application.DEVICE_TOKEN_REQUEST_SUCCESSFUL";
	public static final String FIREBASE_TOKEN_REQUEST_SUCCESSFUL = "Application.FIREBASE_TOKEN_REQUEST_SUCCESSFUL";
	public static final String DEVICE_TOKEN = "Application.DEVICE_TOKEN";
	public static final String DEVICE_TOKEN_TYPE = "Application.DEVICE_TOKEN_TYPE";
	public static final String FIREBASE_TOKEN = "Application.FIREBASE_TOKEN";
	public static final String FACEBOOK_TOKEN = "Application.FACEBOOK_TOKEN";
	public static final String SILVER_COINS_AMOUNT = "Application.SILVER_COINS_AMOUNT";
	public static final String GOLD_COINS_AMOUNT = "Application.GOLD_COINS_AMOUNT";
	public static final String PURCHASE_BUY_STICKER_TYPE = "Application.PURCHASE_BUY_STICKER_TYPE";
	public static final String INAPP_PURCHASE_BUY_STICKER_REQUEST = "Application.INAPP_PURCHASE_BUY_STICKER_REQUEST";
	public static final String INAPP_PURCHASE_BUY_STICKER_RESPONSE = "Application.INAPP_PURCHASE_BUY_STICKER_RESPONSE";
	public static final String INAPP_PURCHASE_CONFIRM_REQUEST = "Application.INAPP_PURCHASE_CONFIRM_REQUEST";
	public static final String INAPP_PURCHASE_CONFIRM_RESPONSE = "Application.INAPP_PURCHASE_CONFIRM_RESPONSE";
	public static final String INAPP_PURCHASE_ID = "Application.INAPP_PURCHASE_ID";
	public static final String INAPP_PURCHASE_SKU = "Application.INAPP_PURCHASE_SKU";
	public static final String INAPP_PURCHASE_RECORD = "Application.INAPP_PURCHASE_RECORD";
	public static final String INAPP_PURCHASE_TOKEN = "Application.INAPP_PURCHASE_TOKEN";
	public static final String DUPLICATES_AMOUNT = "Application.DUPLICATES_AMOUNT";
	public static final String A1_FIELD = "Application.A1_FIELD";
	public static final String A2_FIELD = "Application.A2_FIELD";
	public static final String B1_FIELD = "Application.B1_FIELD";
	public static final String B2_FIELD = "Application.B2_FIELD";
	/**
	 * These two actions use the full package as a prefix instead of a component name; the value is
	 * still matched as one whole string.
	 */
	public static final String REQUEST_STICKERS_UPDATE = "uk.co.zenvovik.premierleague.STICKERS_UPDATE";
	public static final String REQUEST_GENERAL_UPDATE = "uk.co.zenvovik.premierleague.GENERAL_UPDATE";
	public static final String REQUEST_PLACE_STICKERS = "UpdateService.REQUEST_PLACE_STICKERS";
	public static final String REQUEST_PLACE_ALL_STICKERS = "UpdateService.REQUEST_PLACE_ALL_STICKERS";
	public static final String REQUEST_PLACE_ALL_ALBUM_STICKERS = "UpdateService.REQUEST_PLACE_ALL_ALBUM_STICKERS";
	public static final String REQUEST_ACCEPT_FRIEND = "UpdateService.REQUEST_ACCEPT_FRIEND";
	public static final String REQUEST_REJECT_FRIEND = "UpdateService.REQUEST_REJECT_FRIEND";
	public static final String REQUEST_DELETE_FRIEND = "UpdateService.REQUEST_DELETE_FRIEND";
	public static final String REQUEST_CANCEL_FRIEND = "UpdateService.REQUEST_CANCEL_FRIEND";
	public static final String REQUEST_FRIEND_STICKERS = "UpdateService.REQUEST_FRIEND_STICKERS";
	public static final String REQUEST_ADD_FRIEND = "UpdateService.REQUEST_ADD_FRIEND";
	public static final String REQUEST_SEARCH_FRIENDS = "UpdateService.REQUEST_SEARCH_FRIENDS";
	public static final String REQUEST_GET_INVITATIONS_WITH_UPDATE = "UpdateService.REQUEST_GET_INVITATIONS_WITH_UPDATE";
	public static final String REQUEST_GET_INVITATIONS_NO_UPDATE = "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE";
	public static final String REQUEST_SEND_INVITATIONS = "UpdateService.REQUEST_SEND_INVITATIONS";
	public static final String REQUEST_ACCEPT_OFFER = "UpdateService.REQUEST_ACCEPT_OFFER";
	public static final String REQUEST_REJECT_OFFER = "UpdateService.REQUEST_REJECT_OFFER";
	public static final String REQUEST_CANCEL_OFFER = "UpdateService.REQUEST_CANCEL_OFFER";
	public static final String REQUEST_ADD_OFFER = "UpdateService.REQUEST_ADD_OFFER";
	public static final String REQUEST_ADD_NFC_OFFER = "UpdateService.REQUEST_ADD_NFC_OFFER";
	/**
	 * An error action paired with the ERROR_CODE and ERROR_ID extra keys declared further down.
	 */
	public static final String REQUEST_ERROR = "AnyRequest.REQUEST_ERROR";
	public static final String REQUEST_AD_MOB_CREATE = "UpdateService.REQUEST_AD_MOB_CREATE";
	public static final String REQUEST_AD_MOB_REPORT = "UpdateService.REQUEST_AD_MOB_REPORT";
	public static final String REQUEST_NO_WI_FI_DIALOG = "UpdateService.REQUEST_NO_WI_FI_DIALOG";
	public static final String REQUEST_SHARE_LINK = "UpdateService.REQUEST_SHARE_LINK";
	public static final String CLOSE_NO_WI_FI_DIALOG = "Application.CLOSE_NO_WI_FI_DIALOG";
	public static final String NO_WI_FI_DIALOG_RESULT = "Application.NO_WI_FI_DIALOG_RESULT";
	public static final String USERNAME_ID = "RequestLogin.USERNAME_ID";
	public static final String MAIL_ID = "RequestLogin.MAIL_ID";
	public static final String PASSWORD_ID = "RequestLogin.PASSWORD_ID";
	/**
	 * Passed as the receiverPermission in sendOrderedBroadcastMessage, so the system delivers
	 * those ordered broadcasts only to receivers granted this permission.
	 */
	public static final String PERM_PRIVATE = "uk.co.zenvovik.premierleague.PRIVATE";
	public static final String NEW_USERNAME_ID = "ChangeUserRequest.NEW_USERNAME_ID";
	public static final String NEW_USER_IMAGE_PATH_ID = "ChangeUserRequest.NEW_USER_IMAGE_PATH_ID";
	public static final String NEW_PASSWORD_ID = "ChangeUserRequest.NEW_PASSWORD_ID";
	public static final String OLD_PASSWORD_ID = "ChangeUserRequest.OLD_PASSWORD_ID";
	/**
	 * These two keys are carried on REQUEST_ERROR broadcasts; as strings from the map overloads
	 * they are read with getStringExtra.
	 */
	public static final String ERROR_CODE = "AnyRequest.ERROR_CODE";
	public static final String ERROR_ID = "AnyRequest.ERROR_ID";
	/**
	 * The value ends in RESULT_ID rather than RESULT_VALUE_ID; refer to the constant, not the
	 * text.
	 */
	public static final String NO_WI_FI_DIALOG_RESULT_VALUE_ID = "NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID";
	/**
	 * The stored text has no underscore between GAME and INVITE, unlike the constant name, so a
	 * hand-typed filter string would not match.
	 */
	public static final String REQUEST_TAP_GAME_INVITE = "UpdateService.REQUEST_TAP_GAMEINVITE";
	public static final String REQUEST_TAP_GAME_SEND_FIELDS = "UpdateService.REQUEST_TAP_GAME_SEND_FIELDS";
	public static final String REQUEST_TAP_GAME_QUIT = "UpdateService.REQUEST_TAP_GAME_QUIT";
	public static final String REQUEST_TAP_GAME_SEND_MOVE = "UpdateService.REQUEST_TAP_GAME_SEND_MOVE";
	public static final String REQUEST_TAP_GAME_SEND_STICKERS = "UpdateService.REQUEST_TAP_GAME_SEND_STICKERS";
	public static final String REQUEST_LW_CREATE_GAME = "UpdateService.REQUEST_LW_CREATE_GAME";
	public static final String REQUEST_LW_PLAY_GAME = "UpdateService.REQUEST_LW_PLAY_GAME";
	public static final String REQUEST_LW_GET_ASSETS = "UpdateService.REQUEST_LW_GET_ASSETS";
	public static final String REQUEST_GET_WC_TABLE_DATA = "UpdateService.REQUEST_GET_WC_TABLE_DATA";
	public static final String REQUEST_LEGAL_DATA = "UpdateService.REQUEST_LEGAL_DATA";
	public static final String REQUEST_TAP_GAME_GET_STATUS = "UpdateService.REQUEST_TAP_GAME_GET_STATUS";
	public static final String REQUEST_DW_GET_ALL_CREST_DATA = "UpdateService.REQUEST_DW_GET_ALL_CREST_DATA";
	public static final String REQUEST_DW_GET_CREST_DATA = "UpdateService.REQUEST_DW_GET_CREST_DATA";
	public static final String REQUEST_DW_UPDATE_CREST_DATA = "UpdateService.REQUEST_DW_UPDATE_CREST_DATA";
	public static final String REQUEST_DW_UPDATE_CREST_LIST_DATA = "UpdateService.REQUEST_DW_UPDATE_CREST_LIST_DATA";

	//tap game request and response data
	public static final String TAP_REQUEST_DATA = "uk.co.zenvovik.premierleague.TAP_REQUEST_DATA";
	public static final String TAP_RESPONSE_DATA = "Application.TAP_RESPONSE_DATA";
	public static final String GAME_ID = "Application.GAME_ID";

	/**
	 * Actions for accepting or rejecting a tap request; like every constant here they are plain
	 * strings with no delivery rules of their own.
	 */
	public static final String REJECT_TAP_REQUEST_ACTION = "uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION";
	public static final String ACCEPT_TAP_REQUEST_ACTION = "uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION";
	
	/**
	 * Notification-display actions share the package prefix; which helper sends them decides
	 * whether they go out locally or system-wide.
	 */
	public static final String ACTION_SHOW_GENERAL_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_GENERAL_NOTIFICATION";
	public static final String ACTION_SHOW_MATE_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_MATE_NOTIFICATION";
	public static final String ACTION_SHOW_OFFER_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_OFFER_NOTIFICATION";
	public static final String ACTION_SHOW_NEW_BAG_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION";
	public static final String ACTION_SHOW_TAP_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_TAP_NOTIFICATION";
	public static final String ACTION_SHOW_TAP_REQ_NOTIFICATION = "uk.co.zenvovik.premierleague.SHOW_TAP_REQ_NOTIFICATION";

	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s broadcast message string action
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s) {
		// The intent has no component or extras, so delivery depends only on receivers whose
		// IntentFilter lists this exact action.
		Intent intent = new Intent();
		intent.setAction(s);
		// LocalBroadcastManager.sendBroadcast queues the intent for receivers in this process and
		// returns whether any matched; that boolean is ignored here.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s broadcast message string action
	 * @param map extras map to put in intent
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s, HashMap<String, String> map) {
		// The map must not be null here, because keySet is called on it directly; only the ordered
		// variant below checks for null.
		Intent intent = new Intent();
		intent.setAction(s);
		Set<String> keys = map.keySet();
		Iterator<String> i = keys.iterator();
		while(i.hasNext()) {
			String key = i.next();
			// Values are stored as String extras, so a map {ERROR_CODE: "401"} yields an intent
			// where getStringExtra(ERROR_CODE) returns "401"; a null value stores a null String
			// under the key.
			intent.putExtra(key, map.get(key));
		}
		// Iteration order of the HashMap does not matter, because all extras are on the intent
		// before it is sent.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s action
	 * @param extra extra name
	 * @param serializable serializable parcel
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s, final String extra, final Serializable serializable) {
		// A caller whose argument type is both Serializable and Parcelable makes overload
		// resolution ambiguous at compile time and has to cast to pick this method or the next
		// one.
		Intent intent = new Intent();
		intent.setAction(s);
		// The receiver gets this value back with getSerializableExtra under the same extra name.
		intent.putExtra(extra, serializable);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s action
	 * @param extra extra name
	 * @param parcelable parcelable parcel
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s, final String extra, final Parcelable parcelable) {
		// Chosen when the static type of the argument is Parcelable; the receiver reads it with
		// getParcelableExtra.
		Intent intent = new Intent();
		intent.setAction(s);
		intent.putExtra(extra, parcelable);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	}

	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s action
	 * @param extra extra name
	 * @param list parcelable array list parcel
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s, final String extra, final ArrayList list) {
		// An ArrayList argument is also Serializable, but Java picks this overload because
		// ArrayList is the more specific parameter type.
		Intent intent = new Intent();
		intent.setAction(s);
		// The raw ArrayList is accepted with an unchecked conversion, so element types are not
		// checked when compiling; receivers read the list with getParcelableArrayListExtra.
		intent.putParcelableArrayListExtra(extra, list);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Send broadcast message method -- sends as local broadcast
	 * @param s action
	 * @param extra extra name
	 * @param i extra int
	 * @param context context
	 * */
	public static void sendBroadcastMessage(Context context, final String s, final String extra, final int i) {
		// An int argument matches this overload exactly, ahead of the boxing conversion needed for
		// Serializable.
		Intent intent = new Intent();
		intent.setAction(s);
		// The receiver reads it with getIntExtra(extra, default) and gets the default when the key
		// is absent.
		intent.putExtra(extra, i);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Send ordered broadcast message method
	 * receivers need the private permission to get these broadcasts
	 * @param s action
	 * @param map extras map
	 * @param context context
	 * */
	public static void sendOrderedBroadcastMessage(Context context, final String s, HashMap<String, String> map) {
		// The Intent(String) constructor sets the action, the same as setAction in the local
		// overloads.
		Intent intent = new Intent(s);
		// A null map is accepted and yields an intent with just the action.
		if(map!=null) {
			Set<String> keys = map.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext()) {
				String key = i.next();
				intent.putExtra(key, map.get(key));
			}
		}
		// The broadcast goes through the system, not LocalBroadcastManager, so receivers
		// registered only with the local manager never see it. Receivers get it one at a time in
		// priority order, each able to change the result or abort. It starts with result code
		// Activity.RESULT_OK and null data and extras. Because the result receiver and scheduler
		// are null, this method collects no final result.
		context.sendOrderedBroadcast(intent, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
	}

}

/*
 * Shared base for the app's screens: it starts the background update service on resume, listens on
 * the in-process LocalBroadcastManager for network, no-Wi-Fi-dialog and subclass-chosen actions,
 * and routes each to a handler. It also holds helpers for Facebook sharing and friend invitations,
 * Firebase analytics events, and image download requests sent to UpdateService as local
 * broadcasts. Subclasses must implement the abstract callbacks and call registerReceiver and
 * unregisterReceiver around the span in which they want broadcasts. Sticker picture paths are
 * mapped to list positions by a background task, so a later image-ready call can refresh only the
 * matching adapter row.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;

public abstract class BaseActivity extends FragmentActivity {
	
	/**
	 * Guards registerReceiver and unregisterReceiver so the receiver is added at most once and
	 * removed only when it was added.
	 */
	private boolean baseBroadcastReceiverIsRegistered = false;
	private static String LOG_TAG = BaseActivity.class.getName();
	/**
	 * Holds the same list object the subclass passed to registerReceiver, not a copy; actions
	 * added to that list afterwards pass the dispatch check below but were never put in the
	 * IntentFilter, so they are not delivered.
	 */
	protected List<String> mCustomBroadcastActions = new ArrayList<>();
	protected List<StickerImageHelper> mStickerImageHelpers = new ArrayList<>();
	protected FirebaseAnalytics mFirebaseAnalytics;
	protected SharedPreferences mSharedPref;
	protected IntroManager mIntroManager;

	protected static final String STICKERS_ARRAY = "stickersArray";
	protected static final String EXCHANGE_ID = "exchangeId";
	protected static final String CANCELED_EXCHANGE_ID = "canceledExchangeId";
	protected static final String FRIEND_ID = "friendId";

	/**
	 * The four fixed actions are tested before the custom list, so a custom action with the same
	 * string as one of them goes to the fixed handler and never reaches
	 * customBroadcastActionReceived.
	 */
	private BroadcastReceiver baseBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (broadcastAction.equals("Application.NETWORK_CONNECTED"))
				connectionStateChanged(true);
			else if (broadcastAction.equals("Application.NETWORK_DISCONNECTED"))
				connectionStateChanged(false);
			else if (broadcastAction.equals("UpdateService.REQUEST_NO_WI_FI_DIALOG"))
				displayNoWiFiDialog();
			else if (broadcastAction.equals("Application.CLOSE_NO_WI_FI_DIALOG"))
				closeNoWiFiDialog();
			else if (mCustomBroadcastActions.contains(broadcastAction))
				customBroadcastActionReceived(intent);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mSharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        mIntroManager = IntroManager.getInstance(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Passing a null message to setNdefPushMessage disables NFC Beam pushes from this
        // activity; devices without NFC return a null adapter and skip this.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.setNdefPushMessage(null, this);
        }
		// Runs on every resume, but startService only launches UpdateService when ServiceTools
		// reports it is not already running.
		startService();
		mSharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
		mIntroManager = IntroManager.getInstance(this);
		// Cleared here and set in onPause, so isPause() reports whether the activity is between
		// onPause and the next onResume.
		isPause = false;

    }

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	protected abstract void connectionStateChanged(boolean isConnected);

	protected abstract void customBroadcastActionReceived(Intent intent);

	/**
	 * Registers the local receiver for the default actions plus the given ones.
	 * 
	 * @param actions
	 *            : the list of other received actions that aren't already set.
	 */
	protected synchronized void registerReceiver(List<String> actions) {
		// Only the first call takes effect; further calls are ignored, including their action
		// lists, until unregisterReceiver resets the flag.
		if (!baseBroadcastReceiverIsRegistered) {
			mCustomBroadcastActions = actions;
			IntentFilter baseFilter = new IntentFilter();
			baseFilter.addAction("Application.NETWORK_CONNECTED");
			baseFilter.addAction("Application.NETWORK_DISCONNECTED");
			baseFilter.addAction("UpdateService.REQUEST_NO_WI_FI_DIALOG");
			baseFilter.addAction("Application.CLOSE_NO_WI_FI_DIALOG");
			for (String action : actions) {
				baseFilter.addAction(action);
			}
			LocalBroadcastManager.getInstance(this).registerReceiver(baseBroadcastReceiver, baseFilter);
			baseBroadcastReceiverIsRegistered = true;
		}
	}

	protected void unregisterReceiver() {
		if (baseBroadcastReceiverIsRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(baseBroadcastReceiver);
			baseBroadcastReceiverIsRegistered = false;
		}
	}

	/**
	 * Any exception from the running check or from starting the service is logged and swallowed,
	 * so a failed start never interrupts onResume.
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
	 * At most one no-Wi-Fi dialog per activity: displayNoWiFiDialog returns early while it is
	 * showing, and closeNoWiFiDialog nulls it so the next request builds a new one.
	 */
	private AlertDialog alertDialog;

	private void displayNoWiFiDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}
		// The dialog is shown only when StickersApplication.isBaseActivityRunning returns true for
		// this activity; otherwise the request is dropped.
		if (StickersApplication.isBaseActivityRunning(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

			builder.setTitle(R.string.no_wifi_dialog_title);
			// Not cancelable, so the dialog closes only through a button's CLOSE broadcast, which
			// every registered BaseActivity receives and handles with closeNoWiFiDialog.
			builder.setCancelable(false);
			final Context finalContext = this;
			// The positive button reports "false" in the result broadcast and the negative button
			// reports "true"; receivers of NO_WI_FI_DIALOG_RESULT read the value under
			// NO_WI_FI_DIALOG_RESULT_ID.
			builder.setPositiveButton(R.string.no_wifi_positive_action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", Boolean.FALSE.toString());
					Log.i(LOG_TAG, "No wi fi Dialog sending " + Boolean.FALSE.toString());
					BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", data);
					BroadcastHelper.sendBroadcastMessage(finalContext, "Application.CLOSE_NO_WI_FI_DIALOG");
				}
			});
			builder.setNegativeButton(R.string.no_wifi_negative_action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", Boolean.TRUE.toString());
					Log.i(LOG_TAG, "No wi fi Dialog sending " + Boolean.TRUE.toString());
					BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", data);
					BroadcastHelper.sendBroadcastMessage(finalContext, "Application.CLOSE_NO_WI_FI_DIALOG");
				}
			});
			builder.setMessage(R.string.no_wifi_dialog_question);
			Log.i(LOG_TAG, "No wi fi Dialog displayed ");
			alertDialog = builder.show();
		}
	}

	private void closeNoWiFiDialog() {
		if (alertDialog != null) {
			Log.i(LOG_TAG, "No wi fi Dialog dismissed ");
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	protected abstract void notifyAdapterItemChanged(int position);

	/**
	 * Finds the first helper whose path equals picturePath, with -1 meaning none. Since
	 * AddStickerImageTask keeps only the first position per path, stickers [a, b, a] give helpers
	 * (0, a) and (1, b), so an update for a refreshes only row 0.
	 */
	protected void updateStickerImage(String picturePath) {
		int itemPosition = -1;
		for (StickerImageHelper helper : mStickerImageHelpers) {
			if (helper.getStickerImage().equals(picturePath)) {
				itemPosition = helper.getStickerPosition();
				break;
			}
		}
		if (itemPosition != -1) {
			final int finalItemPosition = itemPosition;
			// The adapter is notified through runOnUiThread, so this method may be called from a
			// background thread.
			runOnUiThread(new Runnable() {
				public void run() {
					notifyAdapterItemChanged(finalItemPosition);
				}
			});
		}
	}

	public boolean isIntroRunning() {
        // Reads the "intro_running" flag from the "stickersSharedPrefs" file, false when never
        // written.
        return mSharedPref.getBoolean("intro_running", false);
    }

	public void showcaseDialogTutorial(IntroData data) {
        mIntroManager.showIntro(data);
    }

	protected void addStickerImagePaths(List<Sticker> stickerList) {
		// The list is copied into a CopyOnWriteArrayList first, so the background task iterates a
		// snapshot that later changes to the caller's list cannot affect.
		new AddStickerImageTask().execute(new AddStickerImageTaskInput(new CopyOnWriteArrayList<>(stickerList)));
	}

	protected void removeNotification(int id) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public void sendFriendInvitations(View view) {
		// open the friend invitation screen
		Intent inviteIntent = new Intent();
		inviteIntent.setClass(this, InviteFriendsActivity.class);
		startActivity(inviteIntent);
	}

	public void shareWithFacebook(View view) {
		List<CharSequence> charSequenceList = new ArrayList<>();
		charSequenceList.add(getResources().getString(R.string.send_message_option));
		charSequenceList.add(getResources().getString(R.string.post_to_fb_option));
		charSequenceList.add(getResources().getString(R.string.cancel_button));
		// The chosen entry is later identified by comparing its text with the same string
		// resources, not by its index.
		final CharSequence[] items = charSequenceList.toArray(new CharSequence[charSequenceList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
		builder.setTitle(getResources().getString(R.string.share_fb_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getResources().getString(R.string.send_message_option))) {
					MessageDialog messageDialog = new MessageDialog(BaseActivity.this);
					// When the message dialog cannot show link content, a market: URI opens the
					// store listing; if no activity handles that scheme, the web store page is
					// opened instead.
					if (MessageDialog.canShow(ShareLinkContent.class)) {
						ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://www.share-site.example/share.html")).build();
						MessageDialog.show(BaseActivity.this, shareLinkContent);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
						}
					}
				} else if (items[item].equals(getResources().getString(R.string.post_to_fb_option))) {
					ShareDialog shareDialog = new ShareDialog(BaseActivity.this);
					// If the share dialog cannot show link content, nothing happens and the menu
					// just closes.
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://www.share-site.example/share.html")).build();
						ShareDialog.show(BaseActivity.this, shareLinkContent);
					}
				} else if (items[item].equals(getResources().getString(R.string.cancel_button))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	public void updatePendingInvitationsBadge(DatabaseManager inDbManager, TextView inPendingInviteTextView) {
		int pendingInvitations = inDbManager.countInvitations();

		// A positive count is shown as its number, for example 3 shows "3"; zero hides the badge
		// with INVISIBLE, which keeps its layout space.
		if (pendingInvitations > 0) {
			inPendingInviteTextView.setText(String.valueOf(pendingInvitations));
			inPendingInviteTextView.setVisibility(View.VISIBLE);
		} else {
			inPendingInviteTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * First refreshes the badge from the local database, then, with a current access token,
	 * fetches the friend list asynchronously. The success, parse-failure and no-token paths each
	 * send REQUEST_GET_INVITATIONS_NO_UPDATE, so listeners always get a completion signal.
	 */
	public void getInvites(final DatabaseManager inDbManager, TextView inPendingInviteTextView) {
		if (inPendingInviteTextView != null)
			updatePendingInvitationsBadge(inDbManager, inPendingInviteTextView);

		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray jsonArray, GraphResponse response) {
					try {
						ArrayList<Invitation> fbInvitations = new ArrayList<>();
						// Any missing field or parse error abandons the whole batch. The database
						// is then left unchanged, but the broadcast is still sent.
						JSONArray dataArray = response.getJSONObject().getJSONArray("data");
						// for each contact...
						for (int i = 0; i < dataArray.length(); i++) {
							Invitation currentContact = new Invitation();
							currentContact.setFbId(((JSONObject) dataArray.get(i)).getString("id"));
							currentContact.setUsername(((JSONObject) dataArray.get(i)).getString("name"));
							currentContact.setImageUrl(((JSONObject) dataArray.get(i)).getJSONObject("picture").getJSONObject("data").getString("url"));
							currentContact.setIsFBContact(true);
							fbInvitations.add(currentContact);
						}
						// update the list of Invitations
						inDbManager.updateFBInvitations(fbInvitations);
						BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
								"UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
					} catch (Exception e) {
						e.printStackTrace();
						BroadcastHelper.sendBroadcastMessage(getApplicationContext(),
								"UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
					}
				}
			});
			Bundle parameters = new Bundle();
			// Restricts the Graph response to these fields; the callback reads id, name and
			// picture.data.url from each entry.
			parameters.putString("fields", "id,name,link,picture");
			request.setParameters(parameters);
			request.executeAsync();
		} else {
			BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
		}
	}


	/**
	 * A request is sent only for stickers with a non-empty picture path whose file is not found by
	 * FileUtils.fileExistsInImageFolder.
	 */
	public void checkStickerImages(List<Sticker> stickerList, ImageRequest.ImagePriority priority, ImageRequest.RequestClassification requestClassification) {
		for (Sticker s : stickerList) {
			if (!s.getPicturePath().isEmpty() && !FileUtils.fileExistsInImageFolder(s.getPicturePath(), true)) {
				// image not stored locally yet: request it with priority
				sendPrioritizedImageRequest(s);
			}
		}
	}

	public void sendPrioritizedImageRequest(Sticker sticker) {
		// The empty-path check is repeated here, so this method can be called directly for any
		// sticker.
		if (!sticker.getPicturePath().isEmpty()) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("UpdateService.ADD_PRIORITY_IMAGE_P_PATH", sticker.getPicturePath());
			data.put("UpdateService.ADD_PRIORITY_IMAGE_P_URL", sticker.getPictureURL());
			// Empty crop values are sent as "0"; for example a crop X of "" becomes "0" while
			// "120" is sent unchanged.
			data.put("UpdateService.ADD_PRIORITY_IMAGE_CROP_X", sticker.getPictureCropX().equals("") ? "0" : sticker.getPictureCropX());
			data.put("UpdateService.ADD_PRIORITY_IMAGE_CROP_Y", sticker.getPictureCropY().equals("") ? "0" : sticker.getPictureCropY());
			data.put("UpdateService.ADD_PRIORITY_IMAGE_CROP_WIDTH", sticker.getPictureCropWidth().equals("") ? "0" : sticker.getPictureCropWidth());
			data.put("UpdateService.ADD_PRIORITY_IMAGE_CROP_HEIGHT", sticker.getPictureCropHeight().equals("") ? "0" : sticker.getPictureCropHeight());
			data.put("UpdateService.ADD_PRIORITY_IMAGE_STICKER_VERSION", String.valueOf(sticker.getVersion()));
			BroadcastHelper.sendBroadcastMessage(this, "UpdateService.ADD_PRIORITY_IMAGE_REQUEST", data);
		}
	}

	protected void sendAnalyticsSelectContentEvent(String inContentType, String inItemId, String inItemName) {
		Bundle bundle = new Bundle();
		// Null item id or name are left out of the bundle; the content type is always added.
		if (inItemId != null) {
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, inItemId);
		}
		if (inItemName != null) {
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, inItemName);
		}
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, inContentType);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	protected void sendCustomAnalyticsEvent(String inEventName, HashMap<String, String> inParameters) {
		Bundle bundle = new Bundle();
		// A null parameter map logs the event with an empty bundle; otherwise every entry is added
		// as a string parameter.
		if (inParameters != null) {
			for (String key : inParameters.keySet()) {
				bundle.putString(key, inParameters.get(key));
			}
		}
		mFirebaseAnalytics.logEvent(inEventName, bundle);
	}


	/**
	 * Pairs a sticker's list position with its picture path for updateStickerImage lookups.
	 */
	protected class StickerImageHelper {

		private int mStickerPosition;
		private String mStickerImage;

		public StickerImageHelper(int inStickerPosition, String inStickerImage) {
			mStickerPosition = inStickerPosition;
			mStickerImage = inStickerImage;
		}

		public int getStickerPosition() {
			return mStickerPosition;
		}

		public String getStickerImage() {
			return mStickerImage;
		}

		/**
		 * Equality and hashCode use only the image path and ignore the position, so contains() in
		 * AddStickerImageTask treats two stickers sharing a picture as the same helper.
		 */
		@Override
		public boolean equals(Object inObject) {
			if (inObject == this) {
				return true;
			}

			if (!(inObject instanceof StickerImageHelper)) {
				return false;
			}

			StickerImageHelper castedObject = (StickerImageHelper) inObject;

			return getStickerImage().equals(castedObject.getStickerImage());
		}

		@Override
		public int hashCode() {
			return getStickerImage().hashCode();
		}
	}

	protected class AddStickerImageTask extends AsyncTask<AddStickerImageTaskInput, Integer, List<StickerImageHelper>> {

		@Override
		protected synchronized List<StickerImageHelper> doInBackground(AddStickerImageTaskInput... inAddStickerImageTaskInput) {
			List<StickerImageHelper> stickerImageHelpers = new ArrayList<>();
			int position = 0;
			for (Sticker sticker : inAddStickerImageTaskInput[0].getStickerList()) {
				StickerImageHelper helper = new StickerImageHelper(position, sticker.getPicturePath());
				if (!stickerImageHelpers.contains(helper)) {
					stickerImageHelpers.add(helper);
				}
				position++;
			}

			return stickerImageHelpers;
		}

		@Override
		protected void onPostExecute(List<StickerImageHelper> inStickerImageHelpers) {
			mStickerImageHelpers.clear();
			mStickerImageHelpers.addAll(inStickerImageHelpers);
		}
	}

	protected class AddStickerImageTaskInput {

		/**
		 * A copy-on-write list, so iterating it in doInBackground is not affected by concurrent
		 * writes to it.
		 */
		CopyOnWriteArrayList<Sticker> mStickerList;

		public AddStickerImageTaskInput(CopyOnWriteArrayList<Sticker> inStickerList) {
			mStickerList = inStickerList;
		}

		public List<Sticker> getStickerList() {
			return mStickerList;
		}
	}

	/**
	 * True for any active, connected network, not only Wi-Fi.
	 */
	public boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	private boolean isPause;
	public boolean isPause(){
		return isPause;
	}



	@Override
	public void onBackPressed(){
		goBack();
	}

	public void goBack(View view){
		goBack();
	}
	/**
	 * Default behaviour simply finishes this activity.
	 */
	protected void goBack(){
		finish();
	}


}

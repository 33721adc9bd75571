/*
 * Shows a screen for inviting friends, filled from the local database as two sections, Facebook
 * contacts and suggested contacts, each under a header row made up on the spot. The user can
 * toggle single rows and send those, or invite every listed contact at once. Either way, sending
 * is a broadcast that carries a list of emails, and the results come back as broadcasts handled in
 * customBroadcastActionReceived. mInvitationList is shared with the adapter and rebuilt in place
 * by generateInvitationList. The mIniviteAll flag decides whether a successful send closes the
 * screen or refreshes the list.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.InvitationListAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class InviteFriendsActivity extends BaseActivity implements IClickableRecycler, IActivityWithBusyIndicator {

	private Button mSendFriendRequestButton;
	private RelativeLayout mInviteAllButton;
	private RecyclerView mInvitationListView;
	private InvitationListAdapter mInvitationListAdapter;
	/**
	 * This is the list handed to the adapter in initializeControls, so it is cleared and refilled
	 * in place, then the adapter is notified.
	 */
	private List<Invitation> mInvitationList = new ArrayList<Invitation>();
	/**
	 * Rows toggled by addSelectedData; the send button is enabled only while this list is
	 * non-empty.
	 */
	private ArrayList<Invitation> mSelectedInvitations = new ArrayList<Invitation>();
	private DatabaseManager dbManager;
	private User mUser;
	private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.InviteFriendsActivity";
	private ProgressDialog mProgressDialog;
	/**
	 * Set by inviteAllFriends; while true, the invite-all button stays hidden when new invitations
	 * arrive. A successful send then closes the screen, and error code 30 resets it to false.
	 */
	private boolean mIniviteAll;

	@Override
	protected void notifyAdapterItemChanged(int position) {
		if (mInvitationListAdapter != null) {
			mInvitationListAdapter.notifyItemChanged(position);
		}
	}

	@Override
	protected void customBroadcastActionReceived(Intent intent) {
		String actionString = intent.getAction();

		if (actionString.equals("UpdateService.RESPONSE_SEND_INVITATIONS")) {
			showProgress(false);

			Toast toast = Toast.makeText(this, R.string.invite_success, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			updateInvitationsList();

		} else if (actionString.equals("AnyRequest.REQUEST_ERROR")) {
			// The error code arrives as a string extra and is parsed here; only code 30 is
			// handled, and any other code leaves the screen as it is.
			int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
			if (errorCode == 30) {
				showProgress(false);

				Toast toast = Toast.makeText(this, R.string.invite_error, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				mInviteAllButton.setVisibility(View.VISIBLE);
				mIniviteAll = false;
				Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
			}
		} else if (actionString.equals("UpdateService.RESPONSE_GET_INVITATIONS")) {
			generateInvitationList();

			// An empty list hides the invite-all button; a non-empty one shows it unless an
			// invite-all is still pending.
			if (mInvitationList.isEmpty()) {
				mInviteAllButton.setVisibility(View.INVISIBLE);
			} else if (!mIniviteAll) {
				mInviteAllButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs after a successful send. In invite-all mode the activity just finishes; otherwise the
	 * sent selection is cleared, the send button disabled and the rows reloaded.
	 */
	private void updateInvitationsList() {
		if (mIniviteAll) {
			finish();
			return;
		}

		mSelectedInvitations.clear();
		mSendFriendRequestButton.setEnabled(false);
		generateInvitationList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_friends);

		dbManager = DatabaseManager.getInstance(getApplicationContext());
		mUser = dbManager.getUser();

		// With no stored user the screen closes before any view or receiver is set up.
		if (mUser == null) {
			finish();
			return;
		}

		BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.CANCEL_MULTIPLE_PROFILE_NOTIFICATION");

		// Controls come first, so the adapter exists when generateInvitationList notifies it and
		// the buttons exist for the visibility checks below.
		initializeControls();
		generateInvitationList();

		// On a fresh start nothing is selected yet, so the send button starts disabled.
		if (mSelectedInvitations.isEmpty()) {
			mSendFriendRequestButton.setEnabled(false);
		}

		if (mInvitationList.isEmpty()) {
			mInviteAllButton.setVisibility(View.INVISIBLE);
		} else {
			mInviteAllButton.setVisibility(View.VISIBLE);
		}

		// The receiver is registered before getInvites runs, so the RESPONSE_GET_INVITATIONS
		// answer is caught and rebuilds the list.
		registerReceiver(getBroadcastActions());
		getInvites(dbManager, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		// The progress dialog is dismissed before super.onDestroy so it does not outlive the
		// activity.
		dismissBusyIndicator();

		super.onDestroy();
	}

	/**
	 * Builds the rows in order: Facebook header, Facebook invitations, suggested header, suggested
	 * invitations. A section with no entries gets no header. For example, 2 Facebook and 1
	 * suggested give 5 rows: header, fb1, fb2, header, s1.
	 */
	private void generateInvitationList() {

		mInvitationList.clear();
		ArrayList<Invitation> fbInvitationList = dbManager.getFBInvitations(false);
		ArrayList<Invitation> suggestedInvitationList = dbManager.getSuggestedInvitations();

		if (!fbInvitationList.isEmpty()) {
			// Add header
			Invitation invitation = new Invitation();
			// Header rows do not come from the database, so each rebuild gives them a fresh random
			// int id.
			invitation.setInvitationId(UUID.randomUUID().hashCode());
			invitation.setIsFBContact(true);
			invitation.setIsHeader(true);
			mInvitationList.add(invitation);

			Iterator<Invitation> iterator = fbInvitationList.iterator();
			while (iterator.hasNext()) {
				Invitation invitationData = iterator.next();

				// Only the final Facebook row is marked last, and only when a suggested section
				// follows it.
				if (!iterator.hasNext() && !suggestedInvitationList.isEmpty()) {
					invitationData.setLast(true);
				}

				mInvitationList.add(invitationData);
			}
		}

		if (!suggestedInvitationList.isEmpty()) {
			// Add header
			Invitation invitation = new Invitation();
			invitation.setInvitationId(UUID.randomUUID().hashCode());
			invitation.setIsFBContact(false);
			invitation.setIsHeader(true);
			mInvitationList.add(invitation);

			for (Invitation invitationData : suggestedInvitationList) {
				mInvitationList.add(invitationData);
			}
		}

		// Posted with runOnUiThread so the adapter is notified on the main thread whichever thread
		// calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInvitationListAdapter != null) {
					mInvitationListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initializeControls() {
		mInviteAllButton = (RelativeLayout) findViewById(R.id.invite_button_wrapper);
		mSendFriendRequestButton = (Button) findViewById(R.id.send_friend_request_button);
		mInvitationListView = (RecyclerView) findViewById(R.id.friends_list_view);

		mInvitationListAdapter = new InvitationListAdapter(this, mInvitationList, this);
		// RecyclerView needs stable ids set before the adapter is attached and has observers, so
		// this must stay ahead of setAdapter.
		mInvitationListAdapter.setHasStableIds(true);
		mInvitationListView.setAdapter(mInvitationListAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mInvitationListView.setLayoutManager(layoutManager);

		mInvitationListView.setHasFixedSize(true);
		mInvitationListView.setItemAnimator(new DefaultItemAnimator());

		mInvitationListView.setDrawingCacheEnabled(true);
		// Keeps up to 20 off-screen item views ready for reuse.
		mInvitationListView.setItemViewCacheSize(20);
		mInvitationListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}

	@Override
	public void onItemClick(View view, int position) {
	}

	@Override
	public void onItemLongClick(View view, int position) {
	}

	@Override
	protected void connectionStateChanged(boolean isConnected) {
	}

	private List<String> getBroadcastActions() {

		List<String> filter = new ArrayList<String>();
		filter.add("UpdateService.RESPONSE_SEND_INVITATIONS");
		filter.add("UpdateService.RESPONSE_GET_INVITATIONS");
		filter.add("AnyRequest.REQUEST_ERROR");

		return filter;
	}

	public void inviteAllFriends(View view) {
		// Collects the email of every non-header row currently shown and broadcasts them in a
		// single request. The flag is set first so the response handlers know this was an
		// invite-all.
		mIniviteAll = true;
		mInviteAllButton.setVisibility(View.INVISIBLE);
		showProgress(true);

		ArrayList<String> inviteList = new ArrayList<String>();

		for (Invitation invitationData : mInvitationList) {
			if (!invitationData.isHeader()) {
				inviteList.add(invitationData.getEmail());
			}
		}

		BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_SEND_INVITATIONS",
				"UpdateService.SEND_INVITATIONS_EMAIL_LIST", inviteList);
	}

	/**
	 * Sends only the selected rows. The button is enabled only while the selection is non-empty,
	 * so the list is not empty when clicked.
	 */
	public void sendFriendRequests(View view) {
		showProgress(true);

		ArrayList<String> inviteList = new ArrayList<String>();

		for (Invitation invitationData : mSelectedInvitations) {
			inviteList.add(invitationData.getEmail());
		}

		BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_SEND_INVITATIONS",
				"UpdateService.SEND_INVITATIONS_EMAIL_LIST", inviteList);
	}

	@Override
	public List<Invitation> getSelectedInvitationData() {
		return mSelectedInvitations;
	}

	@Override
	public List<Sticker> getSelectedStickerData() {
		return null;
	}

	@Override
	public SelectedDataPostAction addSelectedData(int position) {
		// This starting value is always overwritten, because the branch below either removes the
		// item or adds it.
		SelectedDataPostAction result = SelectedDataPostAction.ACTION_BLOCKED;
		Invitation item = mInvitationList.get(position);

		// Toggles the row at this position by Invitation equality. Tapping the same position twice
		// gives ACTION_ADD, then ACTION_REMOVE, and disables the send button again.
		if (mSelectedInvitations.contains(item)) {
			mSelectedInvitations.remove(item);
			result = SelectedDataPostAction.ACTION_REMOVE;
		} else {
			mSelectedInvitations.add(item);
			result = SelectedDataPostAction.ACTION_ADD;
		}

		if (mSelectedInvitations.isEmpty()) {
			mSendFriendRequestButton.setEnabled(false);
		} else {
			mSendFriendRequestButton.setEnabled(true);
		}

		return result;
	}

	private void showProgress(boolean status) {
		if (status) {
			setBusyIndicator();
		} else {
			dismissBusyIndicator();
		}
	}

	@Override
	public void setBusyIndicator() {
		// Each call creates a new dialog, after dismissing the previously created one.
		dismissBusyIndicator();
		mProgressDialog = WidgetsUtils.createProgressDialog(this);
	}

	@Override
	public void dismissBusyIndicator() {
		// The field is not cleared after dismiss, so later calls dismiss the same dialog again
		// until setBusyIndicator replaces it.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void dismissBusyIndicatorForInactivity() {
	}
}

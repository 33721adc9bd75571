/*
 * Fetches the pending friend requests for a session token through GetHttpRequest. The reply's
 * friendRequests array becomes FriendRequest objects, each with a request id and sender and
 * receiver Contacts. parseResultString uses the status on the finished listener to decide between
 * building this list and building an HttpError. getFriendRequests exposes the list afterwards.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class FriendRequestsRequest extends GetHttpRequest {

    private final static String HTTPAddressSuffix = "userFriendRequests?token=";


    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_FRIEND_REQUESTS_TEXT = "friendRequests";
    private static final String JSON_REQUEST_ID_TEXT = "requestID";
    private static final String JSON_SENDER_TEXT = "sender";
    private static final String JSON_RECEIVER_TEXT = "receiver";
    private static final String JSON_USERNAME_TEXT = "username";
    private static final String JSON_EMAIL_TEXT = "email";
    private static final String JSON_IMAGE_TEXT = "image";
    private static final String JSON_IMAGE_FULL_TEXT = "imageFull";

    /**
     * Assigned a fresh list only on a success reply; error replies leave it as it was, which is
     * null for a new request.
     */
    private ArrayList<FriendRequest> friendRequests;

    public FriendRequestsRequest(String token) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix + token);
    }



    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            // The list is assigned before the array is read, so if an element throws midway the
            // field keeps the requests added before that element.
            friendRequests = new ArrayList<>();
            JSONObject root = new JSONObject(result);
            JSONArray jsonArray = root.getJSONArray(JSON_FRIEND_REQUESTS_TEXT);
            for (int index = 0; index < jsonArray.length(); index ++) {
                FriendRequest friendRequest = new FriendRequest();

                // Each array element is cast to JSONObject, so a non-object element throws
                // ClassCastException rather than JSONException.
                String requestId = ((JSONObject) jsonArray.get(index)).getString(JSON_REQUEST_ID_TEXT);
                friendRequest.setRequestId(requestId);

                JSONObject sender = ((JSONObject) jsonArray.get(index)).getJSONObject(JSON_SENDER_TEXT);
                Contact senderContact = new Contact();
                // The Contact is attached before its fields are filled, but the FriendRequest
                // joins the list only at the end of the iteration. A missing username, email or
                // image therefore drops that whole element and stops the loop with a
                // JSONException.
                friendRequest.setSender(senderContact);
                senderContact.setUsername(sender.getString(JSON_USERNAME_TEXT));
                senderContact.setEmail(sender.getString(JSON_EMAIL_TEXT));
                senderContact.setImage(sender.getString(JSON_IMAGE_TEXT));
                // imageFull is optional for both sender and receiver; when it is absent the
                // Contact keeps its default for that field.
                try {
                    senderContact.setImageFull(sender.getString(JSON_IMAGE_FULL_TEXT));
                } catch (JSONException je) {}

                JSONObject receiver = ((JSONObject) jsonArray.get(index)).getJSONObject(JSON_RECEIVER_TEXT);
                Contact receiverContact = new Contact();
                friendRequest.setReceiver(receiverContact);
                receiverContact.setUsername(receiver.getString(JSON_USERNAME_TEXT));
                receiverContact.setEmail(receiver.getString(JSON_EMAIL_TEXT));
                receiverContact.setImage(receiver.getString(JSON_IMAGE_TEXT));
                try {
                    receiverContact.setImageFull(receiver.getString(JSON_IMAGE_FULL_TEXT));
                } catch (JSONException je) {}

                friendRequests.add(friendRequest);
            }
        } else if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject root = new JSONObject(result);
            error = new HttpError();
            error.setMessage(root.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(root.getInt(JSON_STATUS_TEXT));
        }
    }

    @Override
    public boolean shouldExecuteImmediately() {
        return true;
    }

    public ArrayList<FriendRequest> getFriendRequests() {
        return friendRequests;
    }
}

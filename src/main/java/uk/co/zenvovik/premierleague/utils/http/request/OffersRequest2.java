/*
 * Fetches the user's trade offers, with the token appended to the URL as given, and turns a
 * success reply into a list of Offer objects. Each offer carries its id, sender, receiver, status
 * and two sticker lists, one for each side. An error or server-error reply instead fills a new
 * HttpError from its message and status. The request is marked both high priority and to be
 * executed immediately.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class OffersRequest2 extends GetHttpRequest {

    private static final String HTTPAddressSuffix = "V2/userOffers?token=";
    private static final String JSON_STATUS_TEXT = "status";
    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_OFFERS_TEXT = "offers";
    private static final String JSON_ID_TEXT = "id";
    private static final String JSON_SENDER_TEXT = "sender";
    private static final String JSON_RECEIVER_TEXT = "receiver";
    private static final String JSON_TIME_STAMP_TEXT = "timeStamp";
    private static final String JSON_SENDER_STICKERS_TEXT = "senderStickers";
    private static final String JSON_SID_TEXT = "sid";
    private static final String JSON_COUNT_TEXT = "count";
    private static final String JSON_STICKER_STATUS_TEXT = "status";
    private static final String JSON_RECEIVER_STICKERS_TEXT = "receiverStickers";


    private ArrayList<Offer> offers;

    public OffersRequest2(String token) {
        super("http://api.example:8080/app/" + HTTPAddressSuffix+token);
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            // Each parse makes a fresh list, so offers from an earlier reply are not kept.
            // getOffers stays null until a success reply is parsed.
            offers = new ArrayList<Offer>();

            JSONObject jsonMainNode = new JSONObject(result);
            JSONArray offersArray = jsonMainNode.getJSONArray(JSON_OFFERS_TEXT);

            for(int i=0; i<offersArray.length();i++) {

                Offer offer = new Offer();
                offer.setOfferId(((JSONObject) offersArray.get(i)).getString(JSON_ID_TEXT));
                offer.setSender(((JSONObject) offersArray.get(i)).getString(JSON_SENDER_TEXT));
                offer.setReceiver(((JSONObject) offersArray.get(i)).getString(JSON_RECEIVER_TEXT));
                // The status text must match an OfferStatusType constant by its exact name. Any
                // other text makes valueOf throw IllegalArgumentException, which is not a
                // JSONException.
                offer.setStatus(OfferStatusType.valueOf(((JSONObject) offersArray.get(i)).getString(JSON_STATUS_TEXT)));
                // The timeStamp key is not read, so every parsed offer has a null time stamp.
                offer.setTimeStamp(null);

                // Each sender entry is an object with sid and count. For example,
                // {"sid":3,"count":2} becomes a Sticker with id 3 and count 2, added to the sender
                // list.
                JSONArray sendStickers = ((JSONObject) offersArray.get(i)).getJSONArray(JSON_SENDER_STICKERS_TEXT);
                for(int j=0; j<sendStickers.length(); j++) {
                    Sticker sticker = new Sticker();
                    sticker.setStickerId(((JSONObject)sendStickers.get(j)).getLong(JSON_SID_TEXT));
                    sticker.setCount(((JSONObject)sendStickers.get(j)).getLong(JSON_COUNT_TEXT));
                    offer.getSenderStickers().add(sticker);
                }

                // Receiver stickers are read the same way, and an empty array adds nothing to the
                // receiver list.
                JSONArray receiverStickers = ((JSONObject) offersArray.get(i)).getJSONArray(JSON_RECEIVER_STICKERS_TEXT);
                for(int j=0; j<receiverStickers.length(); j++) {
                    Sticker sticker = new Sticker();
                    sticker.setStickerId(((JSONObject)receiverStickers.get(j)).getLong(JSON_SID_TEXT));
                    sticker.setCount(((JSONObject)receiverStickers.get(j)).getLong(JSON_COUNT_TEXT));
                    offer.getReceiverStickers().add(sticker);
                }

                offers.add(offer);
            }
            return;
        }

        // Here status is the top-level field of the error reply, not an offer's status.
        if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject jsonMainNode = new JSONObject(result);

            error = new HttpError();
            error.setMessage(jsonMainNode.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(jsonMainNode.getInt(JSON_STATUS_TEXT));
        }
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    @Override
    public boolean shouldExecuteImmediately() {
        return true;
    }
}

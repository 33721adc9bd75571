/*
 * POSTs a sticker offer to one of two endpoints chosen by OfferSide: MY_OFFER goes to submitFirst,
 * and any other value goes to submitSecond. The JSON body carries the token, the against email,
 * razmenaId, and two arrays of {sid, cnt} entries for the user's and the friend's stickers. Only
 * error responses are parsed, and they become an HttpError. toString gives a readable summary of
 * the same fields.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class SendNfcOfferRequest extends PostHttpRequest {

	private static final String HTTPAddressSuffix1 = "games/nfcRazmena/submitFirst";
	private static final String HTTPAddressSuffix2 = "games/nfcRazmena/submitSecond";

	private static final String JSON_STATUS_TEXT = "status";
	private static final String JSON_MESSAGE_TEXT = "message";
	private static final String JSON_TOKEN_TEXT = "token";
	private static final String JSON_AGAINST_TEXT = "against";
	private static final String JSON_RAZMENA_ID_TEXT = "razmenaId";
	private static final String JSON_SENDER_STICKERS_TEXT = "myOffer";
	private static final String JSON_RECEIVER_STICKERS_TEXT = "hisOffer";
	private static final String JSON_SID_TEXT = "sid";
	private static final String JSON_CNT_TEXT = "cnt";

	private final String mUserToken;
	private final String mAgainstMail;
	private final String mOfferId;
	private final List<Sticker> mUserStickers;
	private final List<Sticker> mFriendStickers;

	public SendNfcOfferRequest(String myToken, OfferSide offerSide,
			String mail, String offerId, List<Sticker> mySelectedStickers,
			List<Sticker> hisStickers) {
		super("http://backend.example:8080/stickers/");
		// The endpoint is fixed in the constructor. Any value other than MY_OFFER, including null,
		// selects submitSecond.
		if (offerSide == OfferSide.MY_OFFER) {
			this.addDataToRequestURL(HTTPAddressSuffix1);

		} else {
			this.addDataToRequestURL(HTTPAddressSuffix2);
		}
		this.mUserToken = myToken;
		this.mAgainstMail = mail;
		this.mOfferId = offerId;
		this.mUserStickers = mySelectedStickers;
		this.mFriendStickers = hisStickers;
	}

	@Override
	public String buildRequestData() throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.put(JSON_TOKEN_TEXT, mUserToken);
		jObject.put(JSON_AGAINST_TEXT, mAgainstMail);
		jObject.put(JSON_RAZMENA_ID_TEXT, mOfferId);

		jObject.put(JSON_SENDER_STICKERS_TEXT,
				createJsonArrayFromList(mUserStickers));
		jObject.put(JSON_RECEIVER_STICKERS_TEXT,
				createJsonArrayFromList(mFriendStickers));
		return jObject.toString();
	}

	private JSONArray createJsonArrayFromList(List<Sticker> stickers)
			throws JSONException {
		JSONArray array = new JSONArray();
		// Both lists must be non-null, because iterating a null list throws NullPointerException,
		// both here and in toString.
		for (Sticker stickerIem : stickers) {
			JSONObject jObject = new JSONObject();
			jObject.put(JSON_SID_TEXT, stickerIem.getStickerId());
			// Each list entry is sent with cnt 1, so a sticker offered twice shows up twice. For
			// example, two stickers with sid 5 give [{"sid":5,"cnt":1},{"sid":5,"cnt":1}].
			jObject.put(JSON_CNT_TEXT, 1);
			array.put(jObject);
		}
		return array;
	}

	@Override
	public void parseResultString(String resultString) throws JSONException {
		if (getRequestFinishedListener().isErrorStatus()
				|| getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jObject.getInt(JSON_STATUS_TEXT));
		}
	}

	@Override
	public String toString() {
		// The ids are joined with ", " after every entry except the last. Ids 3 and 8 give "3, 8",
		// and an empty list gives "".
		StringBuffer userIds = new StringBuffer();
		int i = 0;
		for (Sticker s : mUserStickers) {
			userIds.append(s.getStickerId());
			if (i < mUserStickers.size() - 1) {
				userIds.append(", ");
			}
			i++;
		}

		StringBuffer friendIds = new StringBuffer();
		int j = 0;
		for (Sticker s : mFriendStickers) {
			friendIds.append(s.getStickerId());
			if (j < mFriendStickers.size() - 1) {
				friendIds.append(", ");
			}
			j++;
		}

		return "[token: " + this.mUserToken + "; against: "
				+ this.mAgainstMail + "; razmenaId: " + this.mOfferId
				+ "; User stickers: [" + userIds.toString()
				+ "]; Friend stickers: [" + friendIds.toString() + "]";
	}

}

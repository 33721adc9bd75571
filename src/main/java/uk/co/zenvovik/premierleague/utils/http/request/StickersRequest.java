package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

/**
 * An http request - it can be used to get stickers.
 * 
 */
public class StickersRequest extends GetHttpRequest {

	/**
	 * user's stickers
	 */
	private ArrayList<StickerInfo> stickers;

	/**
	 * Parts of the http request URL
	 */
	private final static String
			// first part of the http request
			HTTPAddressSuffix = "stickers?token=",
			
			/**
			 * Response from the server - json elements
			 */
			// status node
			JSON_STATUS_TEXT = "status",
			// message node
			JSON_MESSAGE_TEXT = "message",
			// version node - the stickers' version
			JSON_VERSION_TEXT = "version",
			// id node
			JSON_ID_TEXT = "id",
			// name node
			JSON_NAME_TEXT = "name",
			// birth node
			JSON_BIRTH_TEXT = "birth",
			// description node
			JSON_DESC_TEXT = "desc",
			// picture node
			JSON_PICTURE_TEXT = "picture",
			// full picture node
			JSON_PICTURE_FULL_TEXT = "pictureFull",
			// low res picture node
			JSON_PICTURE_LOW_RES_TEXT = "pictureLowRes",
			// album id node
			JSON_ALBUM_TEXT = "album",
			// type node
			JSON_TYPE_TEXT = "type",
			// picture detail node
			JSON_PICTURE_DETAIL_TEXT = "pictureDetail",
			// picture url node
			JSON_URL_TEXT = "url",
			// crop info node
			JSON_CROP_TEXT = "crop",
			// sticker's x coordinate node
			JSON_X_COORDINATE_TEXT = "xCoordinate",
			// sticker's y coordinate node
			JSON_Y_COORDINATE_TEXT = "yCoordinate",
			// sticker's width node
			JSON_WIDTH_TEXT = "width",
			// sticker's height node
			JSON_HEIGHT_TEXT = "height",
			// crop credits
			JSON_CREDITS_TEXT = "credits",
			// crop credits location
			JSON_CREDITS_LOC_TEXT = "creditsLoc",
			// crop background node
			JSON_BACKGROUND_TEXT = "background",
			// crop full width node
			JSON_FULL_WIDTH_TEXT = "fullWidth",
			// crop full height node
			JSON_FULL_HEIGHT_TEXT = "fullHeight",
			// sticker id in album node
			JSON_ID_IN_ALBUM_TEXT = "idInAlbum",
			// x coordinate node
			JSON_LEFT_TEXT = "left",
			// y coordinate node
			JSON_TOP_TEXT = "top",
			// sticker number node
			JSON_NUMBER_TEXT = "number",
			// sticker appearances node
			JSON_APPEARANCES_TEXT = "appearances",
			// goals scored node
			JSON_GOALS_TEXT = "goals",
			// yellow cartes given node
			JSON_YELLOW_CARDS_TEXT = "yellowCards",
			// red cartes given node
			JSON_RED_CARTS_TEXT = "redCards",
			// sticker country node
			JSON_COUNTRY_TEXT = "country",
			// number of teams node
			JSON_TEAMS_TEXT = "teams",
			// number of seasons node
			JSON_SEASONS_TEXT = "seasons",
			// number of champions league wins node
			JSON_CHAMPIONS_LEAGUES_TEXT = "championsLeague",
			// number of UEFA cup wins node
			JSON_CUP_UEFA_TEXT = "cupUefa",
			// number of Cup Winners cup wins node
			JSON_CUPS_CUP_TEXT = "cupsCup",
			// number of main league wins node
			JSON_MAIN_LEAGUE_TEXT = "mainLeague",
			// number of leagues wins node
			JSON_LEAGUES_TEXT = "leagues",
			// number of cup0 wins node
			JSON_CUP_0_TEXT = "cup0",
			// number of cup1 wins node
			JSON_CUP_1_TEXT = "cup1",
			// sticker location node
			JSON_LOCATION_TEXT = "location",
			// capacity node
			JSON_CAPACITY_TEXT = "capacity",
			// audio node - audio source url
			JSON_AUDIO_TEXT = "audio",
			// probability type node - sticker probability
			JSON_PROB_TYPE_TEXT = "probType";
	
	/**
	 * A convectional method to request parsing the result string
	 */
	@Override
	public void parseResultString(String resultString) throws JSONException {
		
		stickers = new ArrayList<StickerInfo>();
		if (getRequestFinishedListener().isSuccessStatus()) {
			JSONArray jsonArray = new JSONArray(resultString);
			for (int i=0; i < jsonArray.length(); i++) {

				StickerInfo stickerInfo = new StickerInfo();
				
				// parse the json response and prepare an array of stickers
				stickerInfo.setVersion(((JSONObject)jsonArray.get(i)).getDouble(JSON_VERSION_TEXT));
				stickerInfo.setStickerId(((JSONObject)jsonArray.get(i)).getLong(JSON_ID_TEXT));
				stickerInfo.setName(((JSONObject)jsonArray.get(i)).getString(JSON_NAME_TEXT));
				try { // birth info may not be available
					stickerInfo.setBirth(((JSONObject)jsonArray.get(i)).getLong(JSON_BIRTH_TEXT));
				} catch (JSONException e) {
					// birth info is not available
				}
				try { // description info may not be available
					stickerInfo.setDescription(((JSONObject)jsonArray.get(i)).getString(JSON_DESC_TEXT));
				} catch (JSONException e) {
					// description info is not available
				}
				try { // picture info may not be available
					stickerInfo.setPicture(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_TEXT));
				} catch (JSONException e) {
					// picture info is not available
				}
				try { // picture full info may not be available
					stickerInfo.setPictureFull(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_FULL_TEXT));
				} catch (JSONException e) {
					// picture full info is not available
				}
				try {
					stickerInfo.setPictureLowRes(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_LOW_RES_TEXT));
				} catch (JSONException e) {
					// picture low res info is not available
				}
				try { // album id info may not be available
					stickerInfo.setAlbumId(((JSONObject)jsonArray.get(i)).getLong(JSON_ALBUM_TEXT));
				} catch (JSONException e) {
					// album id is not available
				}
				// type info
				String typeString = ((JSONObject)jsonArray.get(i)).getString(JSON_TYPE_TEXT);
				StickerType type;
				try {
					 type = StickerType.valueOf(typeString);
					 stickerInfo.setType(type);
				} catch (Exception e) {
					// we could not parse the json string
					e.printStackTrace();
				}

				// picture detail info
				JSONObject pictureDetail = ((JSONObject)jsonArray.get(i)).getJSONObject(JSON_PICTURE_DETAIL_TEXT);
				stickerInfo.setPictureURL(pictureDetail.getString(JSON_URL_TEXT));
				// picture crop info
				JSONObject stickerCropInfo = pictureDetail.getJSONObject(JSON_CROP_TEXT);
				try {
					stickerInfo.setPictureCropX(stickerCropInfo.getString(JSON_X_COORDINATE_TEXT));
				} catch (JSONException e) {
					// picture crop x may not be available
				}
				try {
					stickerInfo.setPictureCropY(stickerCropInfo.getString(JSON_Y_COORDINATE_TEXT));
				} catch (JSONException e) {
					// picture crop y may not be available
				}
				try {
					stickerInfo.setPictureCropWidth(stickerCropInfo.getString(JSON_WIDTH_TEXT));
				} catch (JSONException e) {
					// picture crop width may not be available
				}
				try {
					stickerInfo.setPictureCropHeight(stickerCropInfo.getString(JSON_HEIGHT_TEXT));
				} catch (JSONException e) {
					// picture crop height may not be available
				}
				try {
					stickerInfo.setPictureCredits(pictureDetail.getString(JSON_CREDITS_TEXT));
				} catch (JSONException e) {
					// picture credits may not be available
				}
				try {
					stickerInfo.setPictureCreditsLoc(pictureDetail.getString(JSON_CREDITS_LOC_TEXT));
				} catch (JSONException e) {
					// picture credits location may not be available
				}
				try {
					stickerInfo.setPictureBackground(pictureDetail.getString(JSON_BACKGROUND_TEXT));
				} catch (JSONException e) {
					// picture background may not be available
				}
				try {
					stickerInfo.setPictureFullWidth(pictureDetail.getString(JSON_FULL_WIDTH_TEXT));
				} catch (JSONException e) {
					// picture full width may not be available
				}
				try {
					stickerInfo.setPictureFullHeight(pictureDetail.getString(JSON_FULL_HEIGHT_TEXT));
				} catch (JSONException e) {
					// picture full height may not be available
				}
				
				try { // id_in_album info may not be available
					stickerInfo.setIniInAlbum(((JSONObject)jsonArray.get(i)).getString(JSON_ID_IN_ALBUM_TEXT));
				} catch (JSONException e) {
					// id_in_album is not available
				}

				stickerInfo.setLeft(((JSONObject)jsonArray.get(i)).getInt(JSON_LEFT_TEXT));
				stickerInfo.setTop(((JSONObject)jsonArray.get(i)).getInt(JSON_TOP_TEXT));
				try {
					stickerInfo.setNumber(((JSONObject)jsonArray.get(i)).getInt(JSON_NUMBER_TEXT));
				} catch (JSONException e) {
					// number is not available
				}
				
				try {
					stickerInfo.setAppearance(((JSONObject)jsonArray.get(i)).getInt(JSON_APPEARANCES_TEXT));
				} catch (JSONException e) {
					// appearances is not available
				}
				try {
					stickerInfo.setGoals(((JSONObject)jsonArray.get(i)).getInt(JSON_GOALS_TEXT));
				} catch (JSONException e) {
					// goals is not available
				}
				try {
					stickerInfo.setYellowCards(((JSONObject)jsonArray.get(i)).getInt(JSON_YELLOW_CARDS_TEXT));
				} catch (JSONException e) {
					// yellow cards is not available
				}
				try {
					stickerInfo.setRedCards(((JSONObject)jsonArray.get(i)).getInt(JSON_RED_CARTS_TEXT));
				} catch (JSONException e) {
					// red cards is not available
				}
				
				try {
					stickerInfo.setCountry(((JSONObject)jsonArray.get(i)).getString(JSON_COUNTRY_TEXT));
				} catch (JSONException e) {
					// country is not available
				}
				try {
					stickerInfo.setTeams(((JSONObject)jsonArray.get(i)).getInt(JSON_TEAMS_TEXT));
				} catch (JSONException e) {
					// teams is not available
				}
				try {
					stickerInfo.setSeasons(((JSONObject)jsonArray.get(i)).getInt(JSON_SEASONS_TEXT));
				} catch (JSONException e) {
					// seasons is not available
				}
				try {
					stickerInfo.setChampionsLeague(((JSONObject)jsonArray.get(i)).getInt(JSON_CHAMPIONS_LEAGUES_TEXT));
				} catch (JSONException e) {
					// champions league is not available
				}
				try {
					stickerInfo.setCupUefa(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_UEFA_TEXT));
				} catch (JSONException e) {
					// cup uefa is not available
				}
				try {
					stickerInfo.setCupsCup(((JSONObject)jsonArray.get(i)).getInt(JSON_CUPS_CUP_TEXT));
				} catch (JSONException e) {
					// cups cup is not available
				}
				try {
					stickerInfo.setMainLeague(((JSONObject)jsonArray.get(i)).getInt(JSON_MAIN_LEAGUE_TEXT));
				} catch (JSONException e) {
					// main league is not available
				}
				try {
					stickerInfo.setLeagues(((JSONObject)jsonArray.get(i)).getInt(JSON_LEAGUES_TEXT));
				} catch (JSONException e) {
					// leagues is not available
				}
				try {
					stickerInfo.setCup0(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_0_TEXT));
				} catch (JSONException e) {
					// cup0 is not available
				}
				try {
					stickerInfo.setCup1(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_1_TEXT));
				} catch (JSONException e) {
					// cup1 is not available
				}
				
				try {
					stickerInfo.setLocation(((JSONObject)jsonArray.get(i)).getString(JSON_LOCATION_TEXT));
				} catch (JSONException e) {
					// location is not available
				}
				try {
					stickerInfo.setCapacity(((JSONObject)jsonArray.get(i)).getInt(JSON_CAPACITY_TEXT));
				} catch (JSONException e) {
					// capacity is not available
				}
				try {
					stickerInfo.setAudio(((JSONObject)jsonArray.get(i)).getString(JSON_AUDIO_TEXT));
				} catch (JSONException e) {
					// audio is not available
				}
				try {
					stickerInfo.setProbabilityType(ProbabilityType.valueOf(((JSONObject) jsonArray.get(i))
							.getString(JSON_PROB_TYPE_TEXT)));
				} catch (Exception e) {
					// ProbabilityType is not available
				}

				stickers.add(stickerInfo);
			}
			return;
		}
		if (getRequestFinishedListener().isErrorStatus() || getRequestFinishedListener().isServerErrorStatus()) {
			JSONObject jsonObject = new JSONObject(resultString);
			error = new HttpError();
			error.setMessage(jsonObject.getString(JSON_MESSAGE_TEXT));
			error.setAcctualHttpStatus(jsonObject.getInt(JSON_STATUS_TEXT));
		}
	}

	/**
	 * Create the request for the user's stickers
	 * 
	 * @param token user's token
	 */
	public StickersRequest(String token) {
		
		// init the request part
		super("http://api.example:8080/app/" + HTTPAddressSuffix + token);
	}

	/**
	 * GET user's stickers
	 * 
	 * @return user stickers
	 */
	public ArrayList<StickerInfo> getStickers() {
		return stickers;
	}

	/**
	 * This request should execute immediately.
	 */
	@Override
	public boolean shouldExecuteImmediately() {
		return true;
	}
}

/*
 * Loads sticker metadata bundled in the app's assets into an in-memory map. Callers can then check
 * whether a named sticker exists there at a given version. getInstance returns one shared, lazily
 * created instance. parseStickers must run before canUseFromAssets can return true. parseStickers
 * reads a JSON array from stickers/stickers.txt, turns each element into a StickerInfo and stores
 * it under a hashed picture name ending in ".jpg", the same form canUseFromAssets expects. When
 * the "download_completed" preference is true, parsing is skipped and the map stays empty.
 */
package uk.co.zenvovik.premierleague.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;

public class StickerManager
{

	/* Constants for the JSON */

	private static final String JSON_VERSION_TEXT = "version";
	/**
	 * Keys of each sticker object in the assets JSON. The crop keys live in the nested crop
	 * object, and the picture credit, background and full-size keys live in pictureDetail.
	 */
	private static final String JSON_NAME_TEXT = "name";
	private static final String JSON_ID_TEXT = "id";
	private static final String JSON_BIRTH_TEXT = "birth";
	private static final String JSON_LOCATION_TEXT = "location";
	private static final String JSON_NUMBER_TEXT = "number";
	private static final String JSON_APPEARANCES_TEXT = "appearances";
	private static final String JSON_GOALS_TEXT = "goals";
	private static final String JSON_SEASONS_TEXT = "seasons";
	private static final String JSON_TEAMS_TEXT = "teams";
	private static final String JSON_TYPE_TEXT = "type";
	private static final String JSON_DESC_TEXT = "desc";
	private static final String JSON_PICTURE_TEXT = "picture";
	private static final String JSON_PICTURE_FULL_TEXT = "pictureFull";
	private static final String JSON_PICTURE_LOW_RES_TEXT = "pictureLowRes";
	private static final String JSON_ALBUM_TEXT = "album";
	private static final String JSON_PICTURE_DETAIL_TEXT = "pictureDetail";
	private static final String JSON_URL_TEXT = "url";
	private static final String JSON_CROP_TEXT = "crop";
	private static final String JSON_X_COORDINATE_TEXT = "xCoordinate";
	private static final String JSON_Y_COORDINATE_TEXT = "yCoordinate";
	private static final String JSON_WIDTH_TEXT = "width";
	private static final String JSON_HEIGHT_TEXT = "height";
	private static final String JSON_CREDITS_TEXT = "credits";
	private static final String JSON_CREDITS_LOC_TEXT = "creditsLoc";
	private static final String JSON_BACKGROUND_TEXT = "background";
	private static final String JSON_FULL_WIDTH_TEXT = "fullWidth";
	private static final String JSON_FULL_HEIGHT_TEXT = "fullHeight";
	private static final String JSON_YELLOW_CARDS_TEXT = "yellowCards";
	private static final String JSON_RED_CARTS_TEXT = "redCards";
	private static final String JSON_COUNTRY_TEXT = "country";
	private static final String JSON_CHAMPIONS_LEAGUES_TEXT = "championsLeague";
	private static final String JSON_CUP_UEFA_TEXT = "cupUefa";
	private static final String JSON_CUPS_CUP_TEXT = "cupsCup";
	private static final String JSON_MAIN_LEAGUE_TEXT = "mainLeague";
	private static final String JSON_LEAGUES_TEXT = "leagues";
	private static final String JSON_CUP_0_TEXT = "cup0";
	private static final String JSON_CUP_1_TEXT = "cup1";
	private static final String JSON_CAPACITY_TEXT = "capacity";
	private static final String JSON_ID_IN_ALBUM_TEXT = "idInAlbum";
	private static final String JSON_LEFT_TEXT = "left";
	private static final String JSON_TOP_TEXT = "top";
	private static final String JSON_AUDIO_TEXT = "audio";
	private static final String JSON_PROB_TYPE_TEXT = "probType";

	//---------------------------------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------------------------------

	private SharedPreferences mSharedPref;
	/**
	 * Keyed by the hashed name built in parseStickers plus ".jpg". It is only filled by
	 * parseStickers, so it is empty until that runs.
	 */
	private HashMap<String, StickerInfo> mStickerMap = new HashMap<>();
	private Context mContext;
	/**
	 * One instance per process. It keeps the Context passed on the first getInstance call, and
	 * later calls ignore their argument.
	 */
	private static StickerManager instance;

	private StickerManager(Context context)
	{
		mContext = context;
		// Holds only the download_completed flag that parseStickers checks.
		mSharedPref = mContext.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that two threads calling at once cannot create two instances.
	 */
	public synchronized static StickerManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new StickerManager(context);
		}
		return instance;
	}

	/**
	 * Parse the stickers json into the hashmap.
	 */
	public void parseStickers()
	{
		// Once this flag is set, the map is not filled, and canUseFromAssets answers false for
		// every sticker.
		boolean downloadCompleted = mSharedPref.getBoolean("download_completed", false);
		if (!downloadCompleted)
		{
			try
			{
				InputStream is = mContext.getAssets().open("stickers/stickers.txt");
				// The buffer is sized by available() and filled by a single read call. The bytes
				// are then decoded with the platform's default charset.
				int size = is.available();

				byte[] buffer = new byte[size];

				is.read(buffer);

				is.close();

				String json = new String(buffer);
				JSONArray jsonArray = new JSONArray(json);

				// Each element must be a JSON object with version, id, name, type, pictureDetail
				// (with url and crop), left and top. If any of these is missing, a JSONException
				// reaches the outer catch and parsing stops. Entries added before that stay in the
				// map, and no later entry is added.
				for (int i = 0; i < jsonArray.length(); i++)
				{
					StickerInfo stickerInfo = new StickerInfo();
					stickerInfo.setVersion(((JSONObject)jsonArray.get(i)).getDouble(JSON_VERSION_TEXT));
					stickerInfo.setStickerId(((JSONObject)jsonArray.get(i)).getLong(JSON_ID_TEXT));
					stickerInfo.setName(((JSONObject)jsonArray.get(i)).getString(JSON_NAME_TEXT));
					// Optional fields are each read in their own try. If one is absent or has the
					// wrong type, the setter is skipped and the StickerInfo keeps its default for
					// that field.
					try
					{
						stickerInfo.setBirth(((JSONObject)jsonArray.get(i)).getLong(JSON_BIRTH_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setDescription(((JSONObject)jsonArray.get(i)).getString(JSON_DESC_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPicture(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureFull(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_FULL_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureLowRes(((JSONObject)jsonArray.get(i)).getString(JSON_PICTURE_LOW_RES_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setAlbumId(((JSONObject)jsonArray.get(i)).getLong(JSON_ALBUM_TEXT));
					}
					catch (JSONException e)
					{ }
					// The type key is required, but a name that is not a StickerType constant is
					// only logged, and the sticker is kept without a type.
					String name = ((JSONObject)jsonArray.get(i)).getString(JSON_TYPE_TEXT);
					try
					{
						stickerInfo.setType(StickerType.valueOf(name));
					}
					catch (Exception localException)
					{
						localException.printStackTrace();
					}
					// pictureDetail and its url are required. The crop object inside it is
					// required too, but each crop field is optional and read as a string.
					JSONObject jsonPicture = ((JSONObject)jsonArray.get(i)).getJSONObject(JSON_PICTURE_DETAIL_TEXT);
					stickerInfo.setPictureURL(jsonPicture.getString(JSON_URL_TEXT));
					JSONObject jsonCrop = jsonPicture.getJSONObject(JSON_CROP_TEXT);
					try
					{
						stickerInfo.setPictureCropX(jsonCrop.getString(JSON_X_COORDINATE_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureCropY(jsonCrop.getString(JSON_Y_COORDINATE_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureCropWidth(jsonCrop.getString(JSON_WIDTH_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureCropHeight(jsonCrop.getString(JSON_HEIGHT_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureCredits(jsonPicture.getString(JSON_CREDITS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureCreditsLoc(jsonPicture.getString(JSON_CREDITS_LOC_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureBackground(jsonPicture.getString(JSON_BACKGROUND_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureFullWidth(jsonPicture.getString(JSON_FULL_WIDTH_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setPictureFullHeight(jsonPicture.getString(JSON_FULL_HEIGHT_TEXT));
					}
					catch (JSONException e)
					{ }

					try
					{
						stickerInfo.setIniInAlbum(((JSONObject)jsonArray.get(i)).getString(JSON_ID_IN_ALBUM_TEXT));
					}
					catch (JSONException e)
					{ }

					// left and top are required, unlike the statistics fields that follow.
					stickerInfo.setLeft(((JSONObject)jsonArray.get(i)).getInt(JSON_LEFT_TEXT));
					stickerInfo.setTop(((JSONObject)jsonArray.get(i)).getInt(JSON_TOP_TEXT));

					try
					{
						stickerInfo.setNumber(((JSONObject)jsonArray.get(i)).getInt(JSON_NUMBER_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setAppearance(((JSONObject)jsonArray.get(i)).getInt(JSON_APPEARANCES_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setGoals(((JSONObject)jsonArray.get(i)).getInt(JSON_GOALS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setYellowCards(((JSONObject)jsonArray.get(i)).getInt(JSON_YELLOW_CARDS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setRedCards(((JSONObject)jsonArray.get(i)).getInt(JSON_RED_CARTS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCountry(((JSONObject)jsonArray.get(i)).getString(JSON_COUNTRY_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setTeams(((JSONObject)jsonArray.get(i)).getInt(JSON_TEAMS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setSeasons(((JSONObject)jsonArray.get(i)).getInt(JSON_SEASONS_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setChampionsLeague(((JSONObject)jsonArray.get(i)).getInt(JSON_CHAMPIONS_LEAGUES_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCupUefa(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_UEFA_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCupsCup(((JSONObject)jsonArray.get(i)).getInt(JSON_CUPS_CUP_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setMainLeague(((JSONObject)jsonArray.get(i)).getInt(JSON_MAIN_LEAGUE_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setLeagues(((JSONObject)jsonArray.get(i)).getInt(JSON_LEAGUES_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCup0(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_0_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCup1(((JSONObject)jsonArray.get(i)).getInt(JSON_CUP_1_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setLocation(((JSONObject)jsonArray.get(i)).getString(JSON_LOCATION_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setCapacity(((JSONObject)jsonArray.get(i)).getInt(JSON_CAPACITY_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						stickerInfo.setAudio(((JSONObject)jsonArray.get(i)).getString(JSON_AUDIO_TEXT));
					}
					catch (JSONException e)
					{ }
					try
					{
						// Every failure here is silently ignored, including a missing key or an
						// unknown ProbabilityType name.
						stickerInfo.setProbabilityType(ProbabilityType.valueOf(((JSONObject)jsonArray.get(i)).getString(JSON_PROB_TYPE_TEXT)));
					}
					catch (Exception localException)
					{ }
					// The key is EncryptingHelper.md5 of the picture URL and sticker id, plus
					// ".jpg". A later entry with the same URL and id replaces the earlier one, and
					// running parseStickers again overwrites the keys it already stored.
					mStickerMap.put(EncryptingHelper.md5(stickerInfo.getPictureURL(), stickerInfo.getStickerId()) + ".jpg", stickerInfo);
				}
			}
			catch (Exception e)
			{
				// Catches I/O errors, malformed JSON and missing required keys alike, and leaves
				// the map holding whatever was parsed before the failure.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to check if we can use the sticker from the assets folder.
	 *
	 * @param md5StickerName
	 * @param version
	 * @return 'true' if the sticker exists and the version is identical in the stickers.txt
	 */
	public boolean canUseFromAssets(String md5StickerName, double version)
	{
		// Exact double comparison: a stored version of 1.0 matches 1.0 but not 1.1. An unknown
		// name, or a map left empty, gives false.
		StickerInfo stickerInfo = mStickerMap.get(md5StickerName);
		return stickerInfo != null && stickerInfo.getVersion() == version;
	}

}

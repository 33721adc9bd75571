/*
 * Fetches three leaderboards in one GET and flattens them into a single PlayerRank list. The
 * user's own entry comes first, with position 0 and type MY_OWN, followed by the friends, country
 * and world boards in that order. getPlayerRankList sorts each board by points from high to low,
 * numbers it from 1 and gives first to third place markers. Errors while parsing a success body
 * become JSONException, and error statuses fill the inherited error field.
 */
package uk.co.zenvovik.premierleague.utils.http.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.model.ContactRanking;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.RankType;
import uk.co.zenvovik.premierleague.utils.http.basic.HttpError;

public class GetPlayerRankingRequest extends GetHttpRequest {


    private static final String HTTPAddressSuffix = "ranking/getRanking?token=";

    private static final String JSON_MESSAGE_TEXT = "message";
    private static final String JSON_STATUS_TEXT = "status";

    private static final String JSON_USER_TEXT = "user";
    private static final String JSON_USER_ID_TEXT = "userId";
    private static final String JSON_USERNAME_TEXT = "username";
    private static final String JSON_COUNTRY_TEXT = "country";
    private static final String JSON_URL_TEXT = "cUrl";
    private static final String JSON_POINT_TEXT = "point";
    private static final String JSON_FRIENDS_TEXT = "friends";
    private static final String JSON_WORLD_TEXT = "world";

    private ArrayList<PlayerRank> mPlayerRanks;


    public GetPlayerRankingRequest(String accessToken) {
        super("http://backend.example:8080/app/" + HTTPAddressSuffix + accessToken);
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        mPlayerRanks = new ArrayList<PlayerRank>();
        if (getRequestFinishedListener().isSuccessStatus()) {

            try {
                JSONObject json = new JSONObject(result);
                // The user object holds the caller's own data and also the friends board; the
                // country and world boards sit at the top level.
                JSONObject userJsonObject = json.getJSONObject(JSON_USER_TEXT);

                PlayerRank me = new PlayerRank();
                me.setUserId(userJsonObject.getString(JSON_USER_ID_TEXT));
                me.setUsername(userJsonObject.getString(JSON_USERNAME_TEXT));
                me.setCountry(userJsonObject.getString(JSON_COUNTRY_TEXT));
                me.setcUrl(userJsonObject.getString(JSON_URL_TEXT));
                me.setPoint(userJsonObject.getInt(JSON_POINT_TEXT));
                me.setRankType(RankType.MY_OWN);
                // Position 0 sets the user's own entry apart from board entries, which are
                // numbered from 1.
                me.setPosition(0);
                mPlayerRanks.add(me);
                // Kept so that board entries for the same user can be given the points from the
                // user object.
                int myPoint = me.getPoint();
                String myUserId = me.getUserId();

                JSONArray mFriendsJsonArray = userJsonObject.getJSONArray(JSON_FRIENDS_TEXT);
                mPlayerRanks.addAll(getPlayerRankList(mFriendsJsonArray, RankType.FRIENDS, myUserId, myPoint));

                // Country and world are each an object whose "friends" array holds that board's
                // players.
                JSONObject countryUserJsonObject = json.getJSONObject(JSON_COUNTRY_TEXT);
                JSONArray countryFriendsJsonArray = countryUserJsonObject.getJSONArray(JSON_FRIENDS_TEXT);
                mPlayerRanks.addAll(getPlayerRankList(countryFriendsJsonArray, RankType.COUNTRY, myUserId, myPoint));

                JSONObject worldUserJsonObject = json.getJSONObject(JSON_WORLD_TEXT);
                JSONArray worldFriendsJsonArray = worldUserJsonObject.getJSONArray(JSON_FRIENDS_TEXT);
                mPlayerRanks.addAll(getPlayerRankList(worldFriendsJsonArray, RankType.WORLD, myUserId, myPoint));

            } catch (Exception e) {
                // Any failure is rethrown as JSONException with the original message, and
                // mPlayerRanks keeps the entries added before it.
                throw new JSONException(String.valueOf(e.getMessage()));
            }


        } else if (getRequestFinishedListener().isErrorStatus()
                || getRequestFinishedListener().isServerErrorStatus()) {
            JSONObject response = new JSONObject(result);

            error = new HttpError();
            error.setMessage(response.getString(JSON_MESSAGE_TEXT));
            error.setAcctualHttpStatus(response.getInt(JSON_STATUS_TEXT));
        }

    }

    /**
     * Builds one board: reads each entry, drops any element that fails to parse, tags the rest
     * with rankType, then sorts and numbers them. For example, points 40, 90 and 70 sort to 90, 70
     * and 40, with positions 1, 2 and 3 and rankings FIRST_PLACE, SECOND_PLACE and THIRD_PLACE; a
     * fourth entry would get NONE.
     */
    private Collection<? extends PlayerRank> getPlayerRankList(
            JSONArray mFriendsJsonArray, RankType rankType, String myUserId, int myPoint) {

        ArrayList<PlayerRank> list = new ArrayList<PlayerRank>();
        for (int i = 0; i < mFriendsJsonArray.length(); i++) {
            try {
                PlayerRank rank = new PlayerRank();
                rank.setUserId(((JSONObject) mFriendsJsonArray.get(i))
                        .getString(JSON_USER_ID_TEXT));
                rank.setUsername(((JSONObject) mFriendsJsonArray.get(i))
                        .getString(JSON_USERNAME_TEXT));
                rank.setCountry(((JSONObject) mFriendsJsonArray.get(i))
                        .getString(JSON_COUNTRY_TEXT));
                rank.setcUrl(((JSONObject) mFriendsJsonArray.get(i))
                        .getString(JSON_URL_TEXT));
                rank.setPoint(((JSONObject) mFriendsJsonArray.get(i))
                        .getInt(JSON_POINT_TEXT));

                // For my own entry, use my own points
                if (rank.getUserId().equals(myUserId)) {

                    // Overriding the points before the sort makes the user's place in each board
                    // follow the points from the user object.
                    rank.setPoint(myPoint);
                }

                rank.setRankType(rankType);
                list.add(rank);

            } catch (Exception e) {
            }
        }
        // Collections.sort is stable, so players with equal points keep the order the server sent
        // them in.
        Collections.sort(list, new Comparator<PlayerRank>() {
            @Override
            public int compare(PlayerRank o1, PlayerRank o2) {
                return o2.getPoint() - o1.getPoint();
            }
        });

        // Positions and rankings follow the list index only, so tied players still get different
        // numbers and markers.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setPosition((i + 1));
            if (i == 0)
                list.get(i).setContactRanking(ContactRanking.FIRST_PLACE);
            else if (i == 1)
                list.get(i).setContactRanking(ContactRanking.SECOND_PLACE);
            else if (i == 2)
                list.get(i).setContactRanking(ContactRanking.THIRD_PLACE);
            else
                list.get(i).setContactRanking(ContactRanking.NONE);
        }
        return list;
    }

    /**
     * Null before a parse; after a successful one, it holds the user's own entry at index 0
     * followed by the friends, country and world boards.
     */
    public ArrayList<PlayerRank> getPlayerRanks() {
        return mPlayerRanks;
    }

    @Override
    public boolean shouldExecuteImmediately() {
        return true;
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }
}

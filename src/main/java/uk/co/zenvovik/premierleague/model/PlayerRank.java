/*
 * Holds one player's entry in a ranking: user id, name, country, a cUrl string, points, position,
 * ranking kind and a contact-ranking value. The copy constructor duplicates an entry under a
 * different RankType. Equality needs both the user id and the rank type to match, so one user can
 * appear once per ranking kind in a set. Sorting uses the username ignoring case, while hashing
 * uses only the upper-cased user id.
 */
package uk.co.zenvovik.premierleague.model;

import java.io.Serializable;

public class PlayerRank implements Serializable, Comparable<PlayerRank> {

    private int id;
    private String userId = "";
    private String username = "";
    private String country = "";
    private String cUrl = "";
    private int point;
    private RankType rankType = RankType.NONE;
    private ContactRanking contactRanking = ContactRanking.NONE;
    private int position;
    /**
     * Not copied by the copy constructor, so a copy starts with false.
     */
    private boolean actualUserInRankings;

    public PlayerRank(){

    }

    /**
     * Copies every other field from mainInfo and substitutes newRankType, giving the same player
     * under another ranking kind.
     */
    public PlayerRank(PlayerRank mainInfo, RankType newRankType){
        id = mainInfo.getId();
        userId = mainInfo.getUserId();
        username = mainInfo.getUsername();
        country = mainInfo.getCountry();
        cUrl = mainInfo.getcUrl();
        point = mainInfo.getPoint();
        rankType = newRankType;
        contactRanking = mainInfo.getContactRanking();
        position = mainInfo.getPosition();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getcUrl() {
        return cUrl;
    }

    public void setcUrl(String cUrl) {
        this.cUrl = cUrl;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public RankType getRankType() {
        return rankType;
    }

    public void setRankType(RankType rankType) {
        this.rankType = rankType;
    }

    public ContactRanking getContactRanking() {
        return contactRanking;
    }

    public void setContactRanking(ContactRanking contactRanking) {
        this.contactRanking = contactRanking;
    }

    public boolean isActualUserInRankings() {
        return actualUserInRankings;
    }

    public void setActualUserInRankings(boolean actualUserInRankings) {
        this.actualUserInRankings = actualUserInRankings;
    }

    @Override
    public int compareTo(PlayerRank o) {
        // A null argument sorts before this entry, returning 1 rather than throwing.
        if (o == null) {
            return 1;
        }
        // Upper-casing both names makes "alice" and "Alice" compare as 0. "bob" against "Alice" is
        // positive, because B follows A.
        return this.getUsername().toUpperCase().compareTo(o.getUsername().toUpperCase());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof PlayerRank)) {
            return false;
        }

        PlayerRank playerRank = (PlayerRank)obj;
        String userId1 = this.getUserId().toUpperCase();
        String userId2 = playerRank.getUserId().toUpperCase();
        RankType rankType1 = this.getRankType();
        RankType rankType2 = playerRank.getRankType();
        // Rank types are compared by their int codes. For example, user "u1" under FRIENDS and
        // "U1" under FRIENDS are equal, but "u1" under WORLD differs from both.
        if (!userId1.equals(userId2) || rankType1.getValue() != rankType2.getValue()) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Leaving out rankType keeps the hash consistent with equals. Equal entries share an
        // upper-cased user id and so a hash, while one user's FRIENDS and WORLD copies share a
        // bucket but stay distinct.
        return this.getUserId().toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        // Returns only the username, so lists and adapters that print the object show the name.
        return this.username;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

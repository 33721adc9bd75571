/*
 * Holds a user account as a mutable bean: login details, silver and gold credit balances, image
 * fields, timer values, a push token and a set of version counters. The constructor gives every
 * field a default, and the getters and setters read and write the fields directly with no
 * validation. Nothing in the class ties one field to another, so callers must keep related values,
 * such as the version counters, consistent themselves.
 */
package uk.co.zenvovik.premierleague.model;

/**
 * No equals or hashCode override exists, so two User objects with the same id stay distinct in
 * sets and maps and are equal only when they are the same instance.
 */
public class User
{
    private long id;
    private String username;
    private String email;
    private String password;
    private String token;
    /**
     * Silver and gold balances are kept separately and both start at -1.
     */
    private long creditsSilver;
    private long creditsGold;
    private String image;
    private String imagePath;
    /**
     * timeLeft and everyNMin both start at -1; this class neither computes nor updates them over
     * time.
     */
    private long timeLeft;
    private long everyNMin;
    private String nextBag;
    /**
     * Seven separate version counters follow, each starting at -1 and each set on its own.
     */
    private long version;
    private long stickerVersion;
    private long offersVersion;
    private long friendsVersion;
    private long friendsRequestVersion;
    private long notificationVersion;
    private long mainVersion;
    private String pushyToken;

    /**
     * Every long field starts at -1 and every String at an empty string, so no getter returns null
     * on a fresh object.
     */
    public User() {
        id = -1;
        username = "";
        email = "";
        password = "";
        token = "";
        creditsSilver = -1;
        creditsGold = -1;
        image = "";
        imagePath = "";
        timeLeft = -1;
        everyNMin = -1;
        nextBag = "";
        version = -1;
        stickerVersion = -1;
        offersVersion = -1;
        friendsVersion = -1;
        friendsRequestVersion = -1;
        notificationVersion = -1;
        mainVersion = -1;
        pushyToken = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getCreditsSilver() {
        return creditsSilver;
    }

    /**
     * The parameter is named credits, but only the silver balance is written; setCreditsGold
     * writes the gold one.
     */
    public void setCreditsSilver(long credits) {
        this.creditsSilver = credits;
    }

    public long getCreditsGold() {
        return creditsGold;
    }

    public void setCreditsGold(long credits) {
        this.creditsGold = credits;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public long getEveryNMin() {
        return everyNMin;
    }

    public void setEveryNMin(long everyNMin) {
        this.everyNMin = everyNMin;
    }

    public String getNextBag() {
        return nextBag;
    }

    public void setNextBag(String nextBag) {
        this.nextBag = nextBag;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getStickerVersion() {
        return stickerVersion;
    }

    public void setStickerVersion(long stickerVersion) {
        this.stickerVersion = stickerVersion;
    }

    public long getOffersVersion() {
        return offersVersion;
    }

    public void setOffersVersion(long offersVersion) {
        this.offersVersion = offersVersion;
    }

    public long getFriendsVersion() {
        return friendsVersion;
    }

    public void setFriendsVersion(long friendsVersion) {
        this.friendsVersion = friendsVersion;
    }

    public long getFriendsRequestVersion() {
        return friendsRequestVersion;
    }

    public void setFriendsRequestVersion(long friendsRequestVersion) {
        this.friendsRequestVersion = friendsRequestVersion;
    }

    public long getNotificationVersion() {
        return notificationVersion;
    }

    public void setNotificationVersion(long notificationVersion) {
        this.notificationVersion = notificationVersion;
    }

    public long getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(long mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getPushyToken() {
        return pushyToken;
    }

    public void setPushyToken(String pushyToken) {
        this.pushyToken = pushyToken;
    }

}
